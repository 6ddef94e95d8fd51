/*
 * The test and the interactive rule search both sides with skipcallp through the both-side
 * helpers, and the interactive rule is handed noninteractiveApply to finish the step.
 * noninteractiveApply takes the side from a position argument, or else searches for it. It turns
 * an empty argument into a concrete position and drops the leading call through
 * gen_rule_arg_nosplit.
 */
package kiv.rule

import kiv.expr.{Expr, WPFma}
import kiv.kivstate.Devinfo
import kiv.prog.ProgFct
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}
import kiv.util.Basicfuns.orl

/**
 * Executes a leading call of a procedure whose body is skip (on either side): the call is
 * dropped. The antecedent is searched first.
 */
object SkipCallRule extends Rule("skip call", Set(Maingoaltype)) {
  /**
   * Holds only for a program formula whose leading statement is a call and whose procedure, looked
   * up by name in the unit's declarations, has skip as its body. orl is given false as its second
   * argument.
   */
  private def skipcallp(phi: Expr, devinfo: Devinfo): Boolean =
    orl(phi.WPFmap && {
      val stm = phi.leading_seq_stm_phi
      stm.callp && ProgFct.get_procdecl_for_name_h_2(devinfo.devinfounit.specdecls, stm.proc).declprocdecl.prog.skipp
    }, false)

  /**
   * loc, seq and goalinfo are unused; the wider signature is the shape the _ext helpers call.
   */
  private def pred(loc: Fmaloc, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (skipcallp(phi, devinfo)) Oktestres else Notestres

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(pred)(seq, goalinfo, devinfo)
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(pred)(seq, goalinfo, devinfo, args)
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both_ext(name, pred, noninteractiveApply)(seq, goalinfo, testres, devinfo)
  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    // A position argument decides the side. Otherwise the antecedent is searched first, so when
    // both sides hold a skip call the left one is executed.
    val loc = if (args.fmaposargp()) args.thefmapos.theloc else if (seq.ant.exists(skipcallp(_, devinfo))) Leftloc else Rightloc
    val arg = if (args.emptyargp) {
      val fmas = if (loc.leftlocp) seq.ant else seq.suc
      // An empty argument is replaced by a position on the chosen side, found by get_position with
      // the same predicate used by the test.
      Fmaposarg(Fmapos(loc, RuleIO.get_position(fmas, name, skipcallp(_, devinfo))))
    } else args
    // Passing None removes the leading statement and keeps the rest of the program, giving one
    // premise.
    RuleGenerator.gen_rule_arg_nosplit(loc, name,
      (phi: Expr, rest: Seq, d: Devinfo) => List(phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)))(seq, goalinfo, testres, devinfo, arg)
  }
}
