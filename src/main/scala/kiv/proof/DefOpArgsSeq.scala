package kiv.proof

import kiv.expr._
import kiv.signature.GlobalSig
import kiv.spec.{AnyDefOp, DefEq, DefOp}

/**
 * The applications of defined operations in a sequent: for each one the defined operation (an
 * equation counts as the definition of its type's equality), the application, its argument lists
 * and the instantiation of the operation's type variables.
 */
trait DefOpArgsSeq { self: Seq =>

  private def defopargs(e: Expr): Option[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])] = {
    def h(f: Expr, args: List[List[Expr]]): Option[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])] = f match {
      case Ap(g, ts) => h(g, ts :: args)
      case InstOp(rop, _) if rop == GlobalSig.eq_rop => args match {
        case List(a, _) :: _ => Some((DefEq(a.typ), e, args, Map()))
        case _ => None
      }
      case InstOp(rop: Op, ty) if !GlobalSig.is_predef_op(rop) =>
        Some((DefOp(rop), e, args, rop.typ.typematch(ty).getOrElse(Map())))
      case _ => None
    }
    h(e, Nil)
  }

  // the arguments of a (curried) application, without the partial applications themselves
  private def collect_fct(f: Expr): List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])] = f match {
    case Ap(g, args) => collect_fct(g) ::: args.flatMap(collect)
    case _: InstOp => Nil
    case _ => collect(f)
  }

  private def collect(e: Expr): List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])] = e match {
    case Ap(f, args) => defopargs(e).toList ::: collect_fct(f) ::: args.flatMap(collect)
    case _: InstOp => defopargs(e).toList
    case b: Binder => collect(b.body)
    case w: WPFma => collect(w.fma)
    case u: UnaryTLFma => collect(u.fma)
    case b: BinaryTLFma => collect(b.fma1) ::: collect(b.fma2)
    case _ => Nil
  }

  /** The applications of defined operations in the antecedent and in the succedent, outer ones first. */
  def opargsrec: (List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])], List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])]) =
    (ant.flatMap(collect).distinct, suc.flatMap(collect).distinct)

  /** The defined operations applied in the sequent. */
  def defops: List[AnyDefOp] = {
    val (a, s) = opargsrec
    (a ::: s).map(_._1).distinct
  }
}
