package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.expr.Variables
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.util.Primitive.detunion_eq
import kiv.util.Typeerror

/**
 * Quantifier rules. all left and exists right instantiate the quantified variables of a
 * universally quantified antecedent (existentially quantified succedent) formula with terms;
 * all right and exists left replace them by new variables. choice and expand work on the choice
 * operator and on defined symbols.
 */
object Quants {

  /* ---- instantiation: all left, exists right ---- */

  private def inst_test_arg(loc: Fmaloc, quantp: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) { if ((if (loc.leftlocp) seq.ant else seq.suc).exists(quantp)) Oktestres else Notestres }
    else if (arg.exrargp() && arg.exrpos.theloc == loc && arg.exrpos.thepos >= 1 &&
             arg.exrpos.thepos <= (if (loc.leftlocp) seq.ant.length else seq.suc.length)) {
      val phi = seq.select_fpos(arg.exrpos)
      val q = arg.exrquant
      if (!quantp(phi)) Notestres
      else if (q.quantprogp()) Oktestres
      else if (q.thequanttermlist.length == phi.vl.length &&
               q.thequanttermlist.zip(phi.vl).forall { case (t, x) => t.typ == x.typ }) Oktestres
      else Notestres
    }
    else Notestres

  /**
   * The instance of the quantified formula at the argument's position with the given terms; it
   * comes first on its side, and the quantified formula stays unless the input says to discard it.
   */
  private def inst_rule_arg(loc: Fmaloc, name: String)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.exrargp()) throw Typeerror(List("Rule " + name + " needs the terms to instantiate with"))
    val fpos = arg.exrpos
    val phi = seq.select_fpos(fpos)
    val q = arg.exrquant
    if (q.quantprogp()) throw Typeerror(List("Rule " + name + ": instances by a program are given as terms here"))
    val inst = phi.fma.subst(phi.vl, q.thequanttermlist, false, false)
    val discardp = q.extquanttermlistp() && q.discardp
    val prem =
      if (discardp) seq.repl(fpos, inst)
      else if (loc.leftlocp) Seq(inst :: seq.ant, seq.suc) else Seq(seq.ant, inst :: seq.suc)
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text(name))
    Ruleresult(name, tree, Refineredtype, arg, if (discardp) Fmaposrestarg(fpos) else Emptyrestarg, testres)
  }

  def all_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.ant.exists(_.allp)) Oktestres else Notestres
  def all_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = inst_test_arg(Leftloc, _.allp)(seq, goalinfo, devinfo, arg)
  def all_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def all_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    inst_rule_arg(Leftloc, "all left")(seq, goalinfo, testres, devinfo, arg)

  def ex_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.suc.exists(_.exp)) Oktestres else Notestres
  def ex_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = inst_test_arg(Rightloc, _.exp)(seq, goalinfo, devinfo, arg)
  def ex_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def ex_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    inst_rule_arg(Rightloc, "exists right")(seq, goalinfo, testres, devinfo, arg)

  /* ---- new variables: all right, exists left ---- */

  private def skolem_rule_arg(loc: Fmaloc, name: String, quantp: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = if (arg.emptyargp) Fmapos(loc, RuleIO.get_position(if (loc.leftlocp) seq.ant else seq.suc, name, quantp))
               else RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!quantp(phi)) throw Typeerror(List("Rule " + name + " is not applicable to the formula at position " + fpos.thepos))
    val rest = seq.remove_fpos(fpos)
    val forbs = detunion_eq(phi.allvars, rest.allvars)
    val newvl = Variables.get_new_static_vars_if_needed(phi.vl, rest.vars, forbs, devinfo, false)
    val body = phi.fma.replace(phi.vl, newvl, true)
    val tree = TreeConstrs.mkvtree(seq, List(seq.repl(fpos, body)), Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  private def skolem_test_arg(loc: Fmaloc, quantp: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (loc.leftlocp) RuleGenerator.gen_test_arg_left((phi: Expr, d: Devinfo) => quantp(phi))(seq, goalinfo, devinfo, arg)
    else RuleGenerator.gen_test_arg_right((phi: Expr, d: Devinfo) => quantp(phi))(seq, goalinfo, devinfo, arg)

  def all_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.suc.exists(_.allp)) Oktestres else Notestres
  def all_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = skolem_test_arg(Rightloc, _.allp)(seq, goalinfo, devinfo, arg)
  def all_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = all_r_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)
  def all_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    skolem_rule_arg(Rightloc, "all right", _.allp)(seq, goalinfo, testres, devinfo, arg)

  def ex_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.ant.exists(_.exp)) Oktestres else Notestres
  def ex_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = skolem_test_arg(Leftloc, _.exp)(seq, goalinfo, devinfo, arg)
  def ex_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ex_l_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)
  def ex_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    skolem_rule_arg(Leftloc, "exists left", _.exp)(seq, goalinfo, testres, devinfo, arg)

  /* ---- choice, expand ---- */

  def choice_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def choice_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def choice_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def choice_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def choice_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def choice_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def choice_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def choice_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def expand_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def expand_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def expand_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def expand_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  def expand_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def expand_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def expand_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def expand_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

  /* ---- instance search ---- */

  /**
   * Instances for the variables of the quantified formula phi at position pos of the sequent,
   * found by matching against the other formulas (avoiding the given instances already used),
   * and whether one of them closes the goal; with heuristicp only the heuristically good ones.
   */
  def match_quant_subst_both(seq: Seq, pos: Int, phi: Expr, vars: List[Xov], devinfo: Devinfo, used: List[Expr], heuristicp: Boolean): (List[Substlist], Boolean) = ???

  /** As match_quant_subst_both, giving instantiations (with type substitutions). */
  def match_quant_inst_both(seq: Seq, pos: Int, phi: Expr, vars: List[Xov], devinfo: Devinfo, used: List[Expr], heuristicp: Boolean): (List[Instlist], Boolean) = ???
}
