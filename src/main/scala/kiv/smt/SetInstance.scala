package kiv.smt

import kiv.expr.{NumOp, Op, TyCo, Type}

/** An instance of the set specification: sort, element type, empty set, insertion and membership. */
case class SetInstance(sort: TyCo, elem: Type, empty: NumOp, insert: Op, member: Op)
