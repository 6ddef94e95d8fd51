package kiv.spec

import kiv.prog.{Proc, Prog}

case class ProgMapping(concreteProc: Proc, prog: Prog) extends ProcOrProgMapping
