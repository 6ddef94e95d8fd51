package kiv.rule

import kiv.kivstate.Devinfo
import kiv.prog.{Assertion, ProofScope, SpecScope, UniversalScope}
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree}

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

  def annotation_test(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = ???
  def annotation_test_arg(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = ???
  def annotation_rule(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ???
  def annotation_rule_arg(leftp: Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = ???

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
