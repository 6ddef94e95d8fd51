package kiv.rule

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, Expr, OpExceptionSpecification}
import kiv.kivstate.Devinfo
import kiv.prog.Throw0
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

/**
 * Executes a leading throw of a program formula in the antecedent: the rest of the program is not
 * run, and the formula becomes the exception formula given for the thrown operation (or the
 * default exception formula; without one, that of the kind of the formula).
 */
object ThrowLeft extends Rule("throw left", Set(Maingoaltype)) {
  private[rule] def pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.leading_seq_stm_phi.throwp

  private[rule] def exception_fma(phi: Expr): Expr = {
    val op = phi.leading_seq_stm_phi.asInstanceOf[Throw0].op
    val specs = phi.exceptions
    specs.collectFirst { case OpExceptionSpecification(o, f) if o == op => f }
      .orElse(specs.collectFirst { case DefaultExceptionSpecification(f) => f })
      .getOrElse(ExceptionSpecification.default(phi).head.fma)
  }

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Leftloc, name, (phi: Expr, rest: Seq, d: Devinfo) => List(exception_fma(phi)))(seq, goalinfo, testres, devinfo, args)
}
