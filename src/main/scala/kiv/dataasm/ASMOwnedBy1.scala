package kiv.dataasm

import kiv.expr.{Expr, Op, Xov}
import kiv.util.KivType

/**
 * The submachine ownee (with its global state guardedstate) is owned by owner; predicate
 * abbreviates the guarantee, if any.
 */
case class ASMOwnedBy1(ownee: Symbol, owner: Expr, guardedstate: List[Xov], predicate: Option[Op]) extends KivType
