package kiv.simplifier

import kiv.expr.Expr
import kiv.rewrite.{Forwardrules, Simpllist}
import kiv.util.KivType

/**
 * The simplifier data of a unit: the rewrite rules (installed as rewrite functions), the choice
 * of which side of an equation is substituted, the forward rules, the rule list of an older
 * state if one is kept, and the easy rules (equations and predicates, with their sign) that
 * quantifier instantiation uses.
 */
case class Datasimpstuff(dsimplist: Simpllist,
                         selvt: Selvarterm,
                         forwardrules: Forwardrules,
                         oldsimplist: Option[Simpllist],
                         deasyrules: (List[Expr], List[(Expr, Boolean)]))
  extends KivType with GenerateRulesDatasimpstuff {
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_rawstring("** SIMPLIFIER DATA **", pos)
}

object Datasimpstuff {
  /** No simplifier rules at all. */
  val datanosimp: Datasimpstuff =
    Datasimpstuff(Simpllist.null_simpllist, Selvarterm(Nil, Nil), Forwardrules.null_forwardrules, None, (Nil, Nil))
}
