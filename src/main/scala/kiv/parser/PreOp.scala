package kiv.parser

import kiv.expr.{InstOp, Op, Type}

/**
 * An operation symbol as written: its symbol, the type written for it (if any), the system type
 * variables of its inferred type, the instances of the signature it may stand for and its
 * locations. op is the operation that type inference chose.
 */
case class PreOp(opsym: Symbol, pretypes: List[PreType], systypes: List[Type], instops: List[InstOp], locs: List[Location]) extends PreExpr {
  var op: Op = instops match {
    case List(InstOp(o: Op, _)) => o
    case _ => null
  }
}
