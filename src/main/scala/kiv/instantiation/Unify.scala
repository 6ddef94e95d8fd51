package kiv.instantiation

import kiv.expr.{Ap, Expr, InstOp, PExpr, TyAp, TyOv, Type, Xov}
import kiv.printer.Prettyprint.xformat
import kiv.util.{KivType, Typeerror}
import kiv.util.Basicfuns.fail

/** First-order unification of types and expressions. */
object Unify {

  /** Extends the unifier subst such that it unifies ty1 and ty2 (None if impossible). */
  def unify_types(ty1: Type, ty2: Type, subst: Map[TyOv, Type]): Option[Map[TyOv, Type]] = {
    val t1 = ty1.typesubst(subst)
    val t2 = ty2.typesubst(subst)
    def bind(v: TyOv, t: Type): Option[Map[TyOv, Type]] =
      if (t.typevars.contains(v)) None
      else { val one = Map(v -> t); Some(subst.map { case (w, u) => (w, u.typesubst(one)) } + (v -> t)) }
    (t1, t2) match {
      case _ if t1 == t2 => Some(subst)
      case (v: TyOv, _) => bind(v, t2)
      case (_, v: TyOv) => bind(v, t1)
      case (TyAp(c1, as1), TyAp(c2, as2)) if (c1 eq c2) && as1.length == as2.length =>
        as1.zip(as2).foldLeft(Option(subst)) { case (os, (a1, a2)) => os.flatMap(unify_types(a1, a2, _)) }
      case _ => None
    }
  }

  def unifies_typelist(tys1: List[Type], tys2: List[Type]): Boolean =
    tys1.length == tys2.length &&
      tys1.zip(tys2).foldLeft(Option(Map[TyOv, Type]())) { case (os, (a1, a2)) => os.flatMap(unify_types(a1, a2, _)) }.isDefined

  /** The common type of the given optional types (None if there is none); a Typeerror naming
   * context if two of them do not unify. */
  def unifyopttypes(tys: List[Option[Type]], context: PExpr): Option[Type] = {
    val types = tys.flatten
    if (types.isEmpty) None
    else {
      val su = types.tail.foldLeft(Option(Map[TyOv, Type]()))((os, ty) => os.flatMap(unify_types(types.head, ty, _)))
      su match {
        case Some(s) => Some(types.head.typesubst(s))
        case None => throw Typeerror(List(xformat("Return types ~A in ~A do not unify", types, context)))
      }
    }
  }
  def unifyopttypes(tys: List[Option[Type]])(context: KivType): Option[Type] =
    unifyopttypes(tys, context.asInstanceOf[PExpr])

  /** Applies the unifier to e repeatedly until no bound variable remains. */
  private def applyunifier(e: Expr, unifier: List[(Xov, Expr)]): Expr = {
    val e1 = e.inst(unifier.toMap.filter { case (v, u) => v != u }, Map(), false, false)
    if (e1 == e) e else applyunifier(e1, unifier)
  }

  /** The term bound to x by the unifier (x itself if unbound), with the unifier applied. */
  def bindingof(x: Xov, unifier: List[(Xov, Expr)]): Expr =
    unifier.find(_._1 == x) match {
      case Some((_, t)) => applyunifier(t, unifier)
      case None => x
    }

  /** Extends the unifier so that e1 and e2 become equal, binding only the variables vars. Fails
   * (Basicfuns.fail) if this is impossible. */
  def unify_exprs(e1: Expr, e2: Expr, vars: List[Xov], unifier: List[(Xov, Expr)]): List[(Xov, Expr)] = {
    def walk(e: Expr): Expr = e match {
      case x: Xov => unifier.find(_._1 == x).map(p => walk(p._2)).getOrElse(x)
      case _ => e
    }
    val (t1, t2) = (walk(e1), walk(e2))
    (t1, t2) match {
      case _ if t1 == t2 => unifier
      case (x: Xov, _) if vars.contains(x) && x.typ == t2.typ && !applyunifier(t2, unifier).free.contains(x) => (x, t2) :: unifier
      case (_, x: Xov) if vars.contains(x) && x.typ == t1.typ && !applyunifier(t1, unifier).free.contains(x) => (x, t1) :: unifier
      case (Ap(f1, as1), Ap(f2, as2)) if as1.length == as2.length =>
        (f1 :: as1).zip(f2 :: as2).foldLeft(unifier) { case (u, (a, b)) => unify_exprs(a, b, vars, u) }
      case _ => throw fail
    }
  }
}
