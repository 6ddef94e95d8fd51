package kiv.spec

import kiv.prog.Proc

/** A procedure mapping with the linearization points of the concrete procedure. */
case class ProcMappingWithLPs(concreteProc: Proc, abstractProc: Proc, linpoints: List[LinPoint]) extends ProcOrProgMapping
