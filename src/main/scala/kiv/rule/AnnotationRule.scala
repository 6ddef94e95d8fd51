package kiv.rule

import kiv.kivstate.Devinfo
import kiv.expr.Expr
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_conjunction, mk_t_f_imp, mk_t_f_neg}
import kiv.prog.{Annotated, Assertion, Labeled3, ProofScope, SpecAssertions, SpecScope, UniversalScope}
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}
import kiv.util.Typeerror

/**
 * The rules on annotated programs: use the annotation of the leading statement (left, right) or
 * discard it.
 */
object AnnotationRule {

  /**
   * The assertions that hold in the proof of the lemma in the unit (those for every proof, for
   * this proof, or for this unit), and the others; with onlyexplicitp assertions for every proof
   * count only when they name the proof or unit.
   */
  def getAssertionsInScope(proofname: String, unitname: String, assertions: List[Assertion], onlyexplicitp: Boolean): (List[Assertion], List[Assertion]) =
    assertions.partition(_.scope match {
      case UniversalScope => !onlyexplicitp
      case ProofScope(names) => names.contains(proofname)
      case SpecScope(names) => names.contains(unitname)
      case _ => false
    })

  /* ---- annotation left/right: the cut assertions of the leading statement are proved and used ---- */

  /**
   * The formulas of the cut assertions (cut, generalising cut, establish, assume and weak assume)
   * in scope of the leading statement of a program formula: those of an annotated statement, or
   * those that the specification attaches to a label. Nil for other formulas.
   */
  private def annotation_fmas(phi: Expr, devinfo: Devinfo): List[Expr] =
    if (!phi.WPFmap) Nil
    else {
      val sysinfo = devinfo.devinfosysinfo
      val assertions = phi.leading_seq_stm_phi match {
        case annotated: Annotated => annotated.assertionlist
        case labeled: Labeled3 => SpecAssertions.specassertionsforlabel(labeled.label, labeled.proc, labeled.substlist, devinfo)
        case _ => Nil
      }
      getAssertionsInScope(sysinfo.proofname, sysinfo.sysunitname.name, assertions, false)._1.filter(_.anycutassertp).map(_.cutfma)
    }

  private def annotation_pred(phi: Expr, devinfo: Devinfo): Boolean = annotation_fmas(phi, devinfo).nonEmpty

  private def rulename(leftp: Boolean): String = if (leftp) "annotation left" else "annotation right"

  def annotation_test(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (leftp) RuleGenerator.gen_test_left(annotation_pred)(seq, goalinfo, devinfo)
    else RuleGenerator.gen_test_right(annotation_pred)(seq, goalinfo, devinfo)
  def annotation_test_arg(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (leftp) RuleGenerator.gen_test_arg_left(annotation_pred)(seq, goalinfo, devinfo, arg)
    else RuleGenerator.gen_test_arg_right(annotation_pred)(seq, goalinfo, devinfo, arg)
  def annotation_rule(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    if (leftp) RuleGenerator.gen_rule_left(rulename(leftp), annotation_pred, annotation_rule_arg(leftp))(seq, goalinfo, testres, devinfo)
    else RuleGenerator.gen_rule_right(rulename(leftp), annotation_pred, annotation_rule_arg(leftp))(seq, goalinfo, testres, devinfo)

  /**
   * The conjunction cut of the cut assertions of the leading statement (every kind, an assumed one
   * too, is proved here) is shown first and then used, and the annotation is dropped: on the right
   * the formula becomes cut and cut -> phi1, on the left not cut and cut and phi1 (phi1 is the
   * formula without the annotation of its leading statement).
   */
  def annotation_rule_arg(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val loc = if (leftp) Leftloc else Rightloc
    val phi = seq.select_fpos(RuleGenerator.getFmaPos(loc, arg))
    if (!annotation_pred(phi, devinfo)) throw Typeerror(List("The leading statement has no cut assertion in scope"))
    RuleGenerator.gen_rule_arg_nosplit(loc, rulename(leftp), (phi, rest, d) => {
      val cut = mk_t_f_conjunction(annotation_fmas(phi, d))
      val phi1 = phi.remove_leadingannotations
      if (leftp) List(mk_t_f_neg(cut), mk_t_f_con(cut, phi1)) else List(cut, mk_t_f_imp(cut, phi1))
    })(seq, goalinfo, testres, devinfo, arg)
  }

  /* ---- annotation discard: the annotation (or label) of the leading statement is dropped ---- */

  private def discard_pred(loc: Fmaloc, phi: kiv.expr.Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (kiv.util.Basicfuns.orl(phi.remove_leadingannotations != phi, false)) Oktestres else Notestres

  def annotation_discard_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(discard_pred)(seq, goalinfo, devinfo)
  def annotation_discard_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(discard_pred)(seq, goalinfo, devinfo, arg)
  def annotation_discard_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both_ext("annotation discard", discard_pred, annotation_discard_rule_arg)(seq, goalinfo, testres, devinfo)
  /** The formula at the position (either side) without the annotation of its leading statement. */
  def annotation_discard_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp) annotation_discard_rule(seq, goalinfo, testres, devinfo)
    else if (!arg.fmaposargp()) throw kiv.util.Typeerror(List("Rule annotation discard needs a formula position"))
    else RuleGenerator.gen_rule_arg_nosplit(arg.thefmapos.theloc, "annotation discard",
                                            (phi, rest, d) => List(phi.remove_leadingannotations))(seq, goalinfo, testres, devinfo, arg)

  val all_annotation_rules: List[Anyrule] = List(
    RuleWrapper("annotation left", Set(Maingoaltype), annotation_test(true), annotation_rule(true),
      annotation_test_arg(true), annotation_rule_arg(true), RuleGenerator.generic_update_fun),
    RuleWrapper("annotation right", Set(Maingoaltype), annotation_test(false), annotation_rule(false),
      annotation_test_arg(false), annotation_rule_arg(false), RuleGenerator.generic_update_fun),
    RuleWrapper("annotation discard", Set(Maingoaltype), annotation_discard_test, annotation_discard_rule,
      annotation_discard_test_arg, annotation_discard_rule_arg, RuleGenerator.generic_update_fun))
}
