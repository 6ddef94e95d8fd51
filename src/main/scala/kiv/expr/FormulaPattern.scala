package kiv.expr

import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * Constructors and extractors for the common shapes of formulas and terms: Con(phi, psi) builds
 * a conjunction, and `case Con(phi, psi)` matches one. Each object over a fixed operation gives
 * that operation as op. The Any* versions work on program expressions (PExpr) as well.
 */
object FormulaPattern {

  private def ap(f: Expr, args: List[Expr]): Expr = Ap(f, args)
  private def isap(e: PExpr, op: Expr, n: Int): Boolean =
    e.app && e.fct == op && e.termlist.length == n
  private def isapof(e: PExpr, rop: NumOp, n: Int): Boolean =
    e.app && e.fct.instopp && (e.fct.rawop eq rop) && e.termlist.length == n

  /** A constant formula (true or false). */
  class Const(theop: => Expr) {
    def op: Expr = theop
    def apply(): Expr = op
    def unapply(e: PExpr): Boolean = e == op
  }
  object True extends Const(GlobalSig.true_op)
  object False extends Const(GlobalSig.false_op)

  /** Application of a fixed unary operation. */
  class Unary(theop: => Expr) {
    def op: Expr = theop
    def apply(a: Expr): Expr = ap(op, List(a))
    def unapply(e: PExpr): Option[Expr] = if (isap(e, op, 1)) Some(e.termlist.head) else None
  }
  /** Application of a fixed binary operation. */
  class Binary(theop: => Expr) {
    def op: Expr = theop
    def apply(a: Expr, b: Expr): Expr = ap(op, List(a, b))
    def unapply(e: PExpr): Option[(Expr, Expr)] =
      if (isap(e, op, 2)) Some((e.termlist.head, e.termlist(1))) else None
  }
  /** Application of a fixed binary operation of a type (matched on its raw operation). */
  class RawBinary(therop: => NumOp, ty: => Type) {
    def rop: NumOp = therop
    def op: Expr = InstOp(rop, rop.typ)
    def apply(a: Expr, b: Expr): Expr = ap(op, List(a, b))
    def unapply(e: PExpr): Option[(Expr, Expr)] =
      if (isapof(e, rop, 2)) Some((e.termlist.head, e.termlist(1))) else None
  }
  class RawUnary(therop: => NumOp) {
    def rop: NumOp = therop
    def op: Expr = InstOp(rop, rop.typ)
    def apply(a: Expr): Expr = ap(op, List(a))
    def unapply(e: PExpr): Option[Expr] = if (isapof(e, rop, 1)) Some(e.termlist.head) else None
  }
  /** Binary predicate or function of the given type recognised by its symbol (for operations
   * that are not predefined). */
  class SymBinary(sym: String, ty: => Type) {
    /** The predicate of the signature with this symbol on two arguments of the type. */
    def op: Expr = {
      val opty = Type.mkfuntype(List(ty, ty), GlobalSig.bool_type)
      OpXovConstrs.makecachedop_opt(Symbol(sym), opty).map(InstOp(_, opty)).getOrElse(
        throw Typeerror(List("operation " + sym + " is not declared")))
    }
    def apply(a: Expr, b: Expr): Expr = ap(op, List(a, b))
    def unapply(e: PExpr): Option[(Expr, Expr)] =
      if (e.app && e.fct.opp && e.fct.opsym.name == sym && e.termlist.length == 2 && e.termlist.head.typ == ty)
        Some((e.termlist.head, e.termlist(1)))
      else None
  }

  object Neg extends Unary(GlobalSig.not_op)
  object Con extends Binary(GlobalSig.and_op) {
    /** The conjunction of the formulas (true for none). */
    def apply(fmas: List[Expr]): Expr = FormulaFct.mkrawconjunction(fmas)
  }
  object Dis extends Binary(GlobalSig.or_op) {
    /** The disjunction of the formulas (false for none). */
    def apply(fmas: List[Expr]): Expr = FormulaFct.mkrawdisjunction(fmas)
  }
  object Imp extends Binary(GlobalSig.imp_op)
  object Equiv extends Binary(GlobalSig.equiv_op)

  /** Equation at the type of its sides. */
  object Eq {
    def op: Expr = InstOp(GlobalSig.eq_rop, GlobalSig.eq_rop.typ)
    def apply(a: Expr, b: Expr): Expr = Ap(GlobalSig.eq_op(a.typ), List(a, b))
    def unapply(e: PExpr): Option[(Expr, Expr)] = if (e.eqp) Some((e.termlist.head, e.termlist(1))) else None
  }
  /** Equations, and equivalences read as equations between formulas. */
  object Equ {
    def unapply(e: PExpr): Option[(Expr, Expr)] =
      if (e.eqp || e.equivp) Some((e.termlist.head, e.termlist(1))) else None
  }
  object Equal {
    def apply(a: Expr, b: Expr): Expr = Eq(a, b)
    def unapply(e: PExpr): Option[(Expr, Expr)] = Eq.unapply(e)
  }
  /** If-then-else at the type of its branches. */
  object Ite {
    def op: Expr = InstOp(GlobalSig.ite_rop, GlobalSig.ite_rop.typ)
    def apply(c: Expr, a: Expr, b: Expr): Expr = Ap(GlobalSig.ite_op(a.typ), List(c, a, b))
    def unapply(e: PExpr): Option[(Expr, Expr, Expr)] =
      if (e.itep) Some((e.termlist.head, e.termlist(1), e.termlist(2))) else None
  }
  /** Predicate application: predicate and arguments. */
  object Pred {
    def unapply(e: PExpr): Option[(Expr, List[Expr])] = if (e.predp) Some((e.fct, e.termlist)) else None
  }
  /** Function modification f(args := v). */
  object FunctionModification {
    def apply(f: Expr, args: List[Expr], v: Expr): Expr = Ap(GlobalSig.mkmodfun_op(f.typ), f :: args ::: List(v))
    def unapply(e: PExpr): Option[(Expr, List[Expr], Expr)] =
      if (e.modfunp) Some((e.termlist.head, e.termlist.tail.init, e.termlist.last)) else None
  }
  /** Program formulas of dynamic logic: program, postcondition, exceptions. */
  object DLFma {
    def unapply(e: PExpr): Option[(PExpr, Expr, List[ExceptionSpecification])] = e match {
      case w: WPFma => Some((w.prog, w.fma, w.exceptions))
      case _ => None
    }
  }
  /** Rely-guarantee formulas (see RGFma). */
  object Rgfma {
    def unapply(e: PExpr): Option[(List[Xov], Expr, Expr, Expr, Option[Expr], PExpr, Expr, List[ExceptionSpecification])] = e match {
      case r: RGFma => RGFma.unapply(r)
      case _ => None
    }
  }

  /** Expressions or pattern applications of the connectives (PAp if an argument is not an Expr). */
  class AnyBinary(theop: => Expr) {
    def op: Expr = theop
    def apply(a: PExpr, b: PExpr): PExpr = (a, b) match {
      case (ea: Expr, eb: Expr) => Ap(op, List(ea, eb))
      case _ => PAp(op, List(a, b))
    }
    def unapply(e: PExpr): Option[(PExpr, PExpr)] =
      if (e.anyapp && e.pfct == op && e.ptermlist.length == 2) Some((e.ptermlist.head, e.ptermlist(1))) else None
  }
  object AnyCon extends AnyBinary(GlobalSig.and_op)
  object AnyDis extends AnyBinary(GlobalSig.or_op)
  object AnyImp extends AnyBinary(GlobalSig.imp_op)
  object AnyNeg {
    def op: Expr = GlobalSig.not_op
    def apply(a: PExpr): PExpr = a match {
      case ea: Expr => Ap(op, List(ea))
      case _ => PAp(op, List(a))
    }
    def unapply(e: PExpr): Option[PExpr] = if (e.anynegp) Some(e.ptermlist.head) else None
  }

  /** Natural numbers. */
  object Nat {
    object PlusOne extends RawUnary(GlobalSig.nat_succ_rop)
    object MinusOne extends RawUnary(GlobalSig.nat_pred_rop)
    object Plus extends RawBinary(GlobalSig.nat_add_rop, GlobalSig.nat_type)
    object Minus extends RawBinary(GlobalSig.nat_sub_rop, GlobalSig.nat_type)
    object Mult extends RawBinary(GlobalSig.nat_mult_rop, GlobalSig.nat_type)
    object Less extends RawBinary(GlobalSig.nat_less_rop, GlobalSig.nat_type)
    object LessEq extends RawBinary(GlobalSig.nat_lesseq_rop, GlobalSig.nat_type)
    object Greater extends SymBinary(">", GlobalSig.nat_type)
    object GreaterEq extends SymBinary("≥", GlobalSig.nat_type)
  }

  /** Strings: + adds a character in front of a string. */
  object String {
    def op: Expr = {
      val opty = Type.mkfuntype(List(GlobalSig.char_type, GlobalSig.string_type), GlobalSig.string_type)
      OpXovConstrs.makecachedop_opt(Symbol("+"), opty).map(InstOp(_, opty)).getOrElse(
        throw Typeerror(List("operation + on strings is not declared")))
    }
    def +(c: Expr, s: Expr): Expr = Ap(op, List(c, s))
  }

  /** Integers. */
  object Int {
    object PlusOne extends RawUnary(GlobalSig.int_succ_rop)
    object MinusOne extends RawUnary(GlobalSig.int_pred_rop)
    object UnaryMinus extends RawUnary(GlobalSig.int_unary_sub_rop)
    object Plus extends RawBinary(GlobalSig.int_add_rop, GlobalSig.int_type)
    object Minus extends RawBinary(GlobalSig.int_sub_rop, GlobalSig.int_type)
    object Mult extends RawBinary(GlobalSig.int_mult_rop, GlobalSig.int_type)
    object Div extends RawBinary(GlobalSig.int_pdiv_rop, GlobalSig.int_type)
    object Mod extends RawBinary(GlobalSig.int_pmod_rop, GlobalSig.int_type)
    object Less extends RawBinary(GlobalSig.int_less_rop, GlobalSig.int_type)
    object LessEq extends RawBinary(GlobalSig.int_lesseq_rop, GlobalSig.int_type)
    object Greater extends RawBinary(GlobalSig.int_greater_rop, GlobalSig.int_type)
    object GreaterEq extends RawBinary(GlobalSig.int_greatereq_rop, GlobalSig.int_type)
  }
}
