package kiv.smt

import kiv.expr.{Op, TyCo, Type}

/** An array sort of the solver (total, indexed by index), with read and write; arrayInstance is the KIV array it comes from. */
case class UnconstrainedArrayInstance(sort: TyCo, index: TyCo, elem: Type, read: Op, write: Op,
                                      arrayInstance: Option[ArrayInstance])
