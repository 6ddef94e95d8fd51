package kiv.rule

import kiv.expr.{Expr, Exprfuns, FormulaFct}
import kiv.kivstate.Devinfo
import kiv.lemmabase.SpeclemmabaseList
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.signature.GlobalSig

/**
 * Reduces an equation between constructor terms to equations of the arguments: terms of the same
 * constructor of a freely generated sort are equal iff their arguments are, terms of different
 * constructors are never equal.
 */
object ReduceEquation {

  /** The constructor at the top of the term, if it is one of a freely generated sort. */
  private def constructor_of(t: Expr, devinfo: Devinfo): Option[Expr] = {
    val f = if (t.app) t.fct else t
    val gens = SpeclemmabaseList.toSpeclemmabaseList(devinfo.devinfosysinfo.sysdatas.speclemmabases).get_all_gens_from_specbases :::
      devinfo.devinfobase.get_all_gens_from_base
    if (f.instopp && gens.exists(gen => gen.freep && (gen.genconstlist ::: gen.genfctlist).exists(_ == f.rawop))) Some(f) else None
  }

  /** The reduced formula of an equation between constructor terms, None for another formula. */
  private def reduce(phi: Expr, devinfo: Devinfo): Option[Expr] =
    if (!phi.eqp) None
    else (constructor_of(phi.term1, devinfo), constructor_of(phi.term2, devinfo)) match {
      case (Some(c), Some(d)) =>
        if (c.rawop != d.rawop) Some(GlobalSig.false_op)
        else if (!phi.term1.app) Some(GlobalSig.true_op)
        else Some(FormulaFct.mk_t_f_conjunction(phi.term1.termlist.zip(phi.term2.termlist).map { case (s, t) => Exprfuns.mkeq(s, t) }))
      case _ => None
    }

  private def reduce_test(loc: Fmaloc, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (reduce(phi, devinfo).isDefined) Oktestres else Notestres

  def reduce_equation_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(reduce_test)(seq, goalinfo, devinfo)

  def reduce_equation_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(reduce_test)(seq, goalinfo, devinfo, arg)

  def reduce_equation_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both_ext("reduce equation", reduce_test, reduce_equation_rule_arg)(seq, goalinfo, testres, devinfo)

  /** The equation at the argument's position is replaced by its reduced formula. */
  def reduce_equation_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val loc = if (arg.fmaposargp) arg.thefmapos.theloc else Leftloc
    RuleGenerator.gen_rule_arg_nosplit(loc, "reduce equation", (phi: Expr, rest: Seq, d: Devinfo) =>
      List(reduce(phi, d).getOrElse(kiv.util.Basicfuns.fail)))(seq, goalinfo, testres, devinfo, arg)
  }

  def update_reduce_equation_rule(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restarg)
}
