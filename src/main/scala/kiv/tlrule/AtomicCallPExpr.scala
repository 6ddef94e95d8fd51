package kiv.tlrule

import kiv.expr.{Expr, PAp, PExpr, Xov}
import kiv.prog._

/** Atomic call functions on expressions and programs. */
trait AtomicCallPExpr {
  self: PExpr =>

  /** Some statement of the program (the program itself included) satisfies p. */
  private def exists_stm(p: Prog => Boolean): Boolean = {
    def ex(pe: PExpr): Boolean = pe match {
      case prog: Prog =>
        var found = p(prog)
        if (!found) prog.mapsubprogs(sub => { found = found || ex(sub); sub })
        found
      case pa: PAp => ex(pa.pfct) || pa.ptermlist.exists(ex)
      case _: Expr => false
    }
    ex(self)
  }

  /**
   * The program terminates without anything to show: it has no loops, no calls, no choose, no
   * await and no abort.
   */
  def trivially_terminates: Boolean = !exists_stm {
    case _: AnyWhile | _: Loop | _: Pstar | _: Call | _: Bcall | _: Precall | _: AnyChoose | _: Await | Abort => true
    case _ => false
  }

  /** The program throws no exception: it has no throw and calls no procedure (which might throw). */
  def has_no_exceptions: Boolean = !exists_stm {
    case _: Throw0 | _: Call | _: Bcall | _: Precall => true
    case _ => false
  }

  /**
   * The program as a single step, if it is one: skip, a parallel assignment of expressions, or a
   * composition of such (x := t; y := s becomes x, y := t, s[x := t]).
   */
  def transformPExprToStep: Option[PExpr] = self match {
    case Skip => Some(Skip)
    case Parasg1(asgs) if asgs.forall { case Asg(_, t) => t.exprp; case _ => false } => Some(self)
    case Comp(prog1, prog2) =>
      for (s1 <- prog1.transformPExprToStep; s2 <- prog2.transformPExprToStep) yield (s1, s2) match {
        case (Skip, _) => s2
        case (_, Skip) => s1
        case (Parasg1(asgs1), Parasg1(asgs2)) =>
          val asgs1x = asgs1.collect { case a: Asg => a }
          val (xs, ts) = (asgs1x.map(_.vari), asgs1x.map(_.term.asInstanceOf[Expr]))
          val sasgs2 = asgs2.collect { case Asg(x, t) => Asg(x, t.asInstanceOf[Expr].subst(xs, ts, true, false)) }
          Parasg1(asgs1x.filterNot(a => sasgs2.exists(_.vari == a.vari)) ::: sasgs2)
        case _ => Comp(s1, s2)
      }
    case _ => None
  }

  /**
   * Substitution of terms for the variables vars in the program (the formal parameters of a
   * procedure by the actual ones), with vl the variables of the frame.
   */
  def tlsubst_pexpr(vl: List[Xov], vars: List[Xov], terms: List[Expr], trp: Boolean): PExpr =
    self.tlinst(vl, vars.zip(terms).filter { case (x, t) => x != t }.toMap, Map(), false)
}
