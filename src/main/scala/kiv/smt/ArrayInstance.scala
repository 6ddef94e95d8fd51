package kiv.smt

import kiv.expr.{Op, TyCo, Type}
import kiv.proof.Seq

/**
 * An instance of the array specification: its sort and element type, its operations, and its
 * extensionality axiom.
 */
case class ArrayInstance(instname: String, sort: TyCo, elem: Type, mkarray: Op, read: Op, write: Op, size: Op,
                         extensionalityAxiom: Option[(KIVLemmaName, Seq)])
