package kiv.rule

import kiv.expr.Expr
import kiv.instantiation.SubstitutionFct
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text, Tree, TreeConstrs}
import kiv.rewrite.Simpllist

/**
 * Splits a formula of the antecedent that contains an if-then-else term ite(b, t1, t2) (outside
 * binders) into the two cases: b holds and the term is t1, or b does not hold and the term is t2.
 */
object IteSplitLeft extends Rule("ite split left", Set(Maingoaltype)) {

  /** The first if-then-else term in the applications of the expression. */
  def first_ite(e: Expr): Option[Expr] =
    if (e.itep) Some(e)
    else if (e.app) (e.fct :: e.termlist).iterator.map(first_ite).collectFirst { case Some(t) => t }
    else None

  private[rule] def pred(phi: Expr, devinfo: Devinfo): Boolean = first_ite(phi).isDefined

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    split(Leftloc, name)(seq, testres, args)

  /** The split of the formula on the side (of the rule with the name) at its first if-then-else term. */
  private[rule] def split(loc: Fmaloc, name: String)(seq: Seq, testres: Testresult, args: Rulearg): Ruleresult = {
    val fpos = RuleGenerator.getFmaPos(loc, args)
    val phi = seq.select_fpos(fpos)
    val ite = first_ite(phi).getOrElse(throw kiv.util.Typeerror(List("No if-then-else term in the formula")))
    val List(b, t1, t2) = ite.termlist
    def case_fma(t: Expr): Expr = SubstitutionFct.subst_term_checked(List(phi), ite, t, Simpllist.null_acilist)._1.head
    val prem1 = seq.repl(fpos, case_fma(t1))
    val prem2 = seq.repl(fpos, case_fma(t2))
    val prems = List(Seq(b :: prem1.ant, prem1.suc), Seq(prem2.ant, b :: prem2.suc))
    val tree = TreeConstrs.mkvtree(seq, prems, Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }
}
