package kiv.smt

import kiv.expr.{NumOp, Op, TyCo, Type}

/** An instance of the list specification: sort, element type, constructors and selectors, and its sequence operations. */
case class ListInstance(sort: TyCo, elem: Type, empty: NumOp, prepend: Op, first: Op, rest: Op,
                        sequenceOps: Option[SequenceOps])
