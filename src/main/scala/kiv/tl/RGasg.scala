/*
 * Defines rewrite rules for an assignment step inside rely-guarantee box and diamond formulas,
 * each built from a parsed equivalence pattern. Four rules pass their pattern to primr_pmlem with
 * one shared combination of parameter functions covering the invariant metavariables, the
 * assignment, and the continuation $Phi with $esl. The two last-state rules use prop_primmlem_pre
 * with only a name and a pattern. Each primitive rule is exposed twice: as a Tlrule that tests the
 * state and returns one named, deferred application, and as a _fun method that tests and applies
 * at once.
 */
package kiv.tl

import kiv.parser.Parse
import kiv.signature._
import kiv.tl.OperatorFct.primr_pmlem
import kiv.tl.PropSimp.prop_primmlem_pre
import kiv.tl.Param.{LTLMT, sparam_and, sparam_seq}
import kiv.tl.RGbasic.{sparam_exc_phi_esl, sparam_exc_invpd}
import kiv.tl.ExcSeqprogs.sparam_exc_asg

object RGasg {

  /**
   * The left side is the box form over $vl2 with $Rely, $Guar, $INV and the assignment $parasg,
   * applied to $Phi followed by $esl. The right side is one implication: under the $Exc-wrapped
   * step condition, $Guar holds, $INV implies $INVp, and $Rely together with ($INV implies $INVd)
   * gives $Phi0 in the next state.
   */
  private val parsedvalue5084 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $parasg] ($Phi; $esl)
             <-> ($Exc($tau0 and not blocked and \X (last and not lastexc())) -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi0))""")
  val excrg_box_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    // sparam_and joins the parameter for $INV, $INVp and $INVd with a sequence that first handles
    // the assignment metavariables ($parasg, $tau0, $vl2, $Exc) and then relates $Phi and $esl to
    // $Phi0. The three other primr_pmlem rules below repeat this exact construction, so the four
    // stay consistent only while they match.
    primr_pmlem("rgbox assign",  parsedvalue5084,
    sparam_and (sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                sparam_seq(sparam_exc_asg(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv, GlobalSig.Excmv, true, None),
                         sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  /**
   * The rule function calls the test function as soon as it receives a state, but wraps the
   * application in a thunk. The rewrite therefore happens only when the function in the returned
   * single-entry list is invoked, and the rule name in the pair labels that choice.
   */
  val excrg_box_assign = new Tlrule(excrg_box_assign0.primr_hash, excrg_box_assign0.primr_name, (state:Tlstate[Tlseq]) => {
		val rulearg = excrg_box_assign0.primr_testfunc.apply(state)
    (excrg_box_assign0.primr_name, () => excrg_box_assign0.primr_appfunc.apply(state, rulearg)) :: Nil	})
  /**
   * Eager counterpart of excrg_box_assign: it tests and applies in one call and returns the
   * rewritten state rather than a list of named choices.
   */
  def excrg_box_assign_fun(state:Tlstate[Tlseq]):Tlstate[Tlseq] = {
     val rulearg = excrg_box_assign0.primr_testfunc.apply(state)
		val rulestate = excrg_box_assign0.primr_appfunc.apply(state, rulearg)
    rulestate
	}
  /**
   * Diamond variant: the left side adds $Run and uses the \<: \> brackets, while the right side is
   * identical to the box rule's.
   */
  private val parsedvalue5085 = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> ($Phi; $esl)
          <-> ($Exc($tau0 and not blocked and \X (last and not lastexc())) -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi0))""")
val excrg_dia_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia assign",  parsedvalue5085,
    sparam_and (sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                sparam_seq(sparam_exc_asg(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv, GlobalSig.Excmv, true, None),
                         sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_dia_assign = new Tlrule(excrg_dia_assign0.primr_hash, excrg_dia_assign0.primr_name, (state:Tlstate[Tlseq]) => {
		val rulearg = excrg_dia_assign0.primr_testfunc.apply(state)
    (excrg_dia_assign0.primr_name, () => excrg_dia_assign0.primr_appfunc.apply(state, rulearg)) :: Nil	})
  def excrg_dia_assign_fun(state:Tlstate[Tlseq]):Tlstate[Tlseq] = {
     val rulearg = excrg_dia_assign0.primr_testfunc.apply(state)
		val rulestate = excrg_dia_assign0.primr_appfunc.apply(state, rulearg)
    rulestate
	}
  // Split form: the right side becomes two conjuncts. The first covers a step followed directly by
  // last and requires only $Guar and the $INVp obligation. The second requires the $Exc step
  // condition, the guarantee, invariant preservation and the rely, and then yields $Phi0 in the
  // next state.
  private val parsedvalue5086 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $parasg] ($Phi; $esl)
             <->      ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($Exc($tau0 and not blocked and \X (last and not lastexc())) and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi0)""")
val excrg_box_assign_split0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox assign split",  parsedvalue5086,
    sparam_and (sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                sparam_seq(sparam_exc_asg(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv, GlobalSig.Excmv, true, None),
                         sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_box_assign_split = new Tlrule(excrg_box_assign_split0.primr_hash, excrg_box_assign_split0.primr_name, (state:Tlstate[Tlseq]) => {
		val rulearg = excrg_box_assign_split0.primr_testfunc.apply(state)
    (excrg_box_assign_split0.primr_name, () => excrg_box_assign_split0.primr_appfunc.apply(state, rulearg)) :: Nil	})
  def excrg_box_assign_split_fun(state:Tlstate[Tlseq]):Tlstate[Tlseq] = {
     val rulearg = excrg_box_assign_split0.primr_testfunc.apply(state)
		val rulestate = excrg_box_assign_split0.primr_appfunc.apply(state, rulearg)
    rulestate
	}
  // Diamond counterpart of the split rule, with $Run on the left and the same two-conjunct right
  // side.
  private val parsedvalue5087 = Parse.parse_patexpr("""     \<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> ($Phi; $esl)
              <->     ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($Exc($tau0 and not blocked and \X (last and not lastexc())) and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi0)""")
val excrg_dia_assign_split0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia assign split",  parsedvalue5087,
    sparam_and (sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv),
                sparam_seq(sparam_exc_asg(GlobalSig.parasgmv, GlobalSig.tau0mv, GlobalSig.vl2mv, GlobalSig.Excmv, true, None),
                         sparam_exc_phi_esl(GlobalSig.bigphimv, GlobalSig.eslmv, GlobalSig.bigphi0mv))))
  val excrg_dia_assign_split = new Tlrule(excrg_dia_assign_split0.primr_hash, excrg_dia_assign_split0.primr_name, (state:Tlstate[Tlseq]) => {
		val rulearg = excrg_dia_assign_split0.primr_testfunc.apply(state)
    (excrg_dia_assign_split0.primr_name, () => excrg_dia_assign_split0.primr_appfunc.apply(state, rulearg)) :: Nil	})
  def excrg_dia_assign_split_fun(state:Tlstate[Tlseq]):Tlstate[Tlseq] = {
     val rulearg = excrg_dia_assign_split0.primr_testfunc.apply(state)
		val rulestate = excrg_dia_assign_split0.primr_appfunc.apply(state, rulearg)
    rulestate
	}
  // Guarded by last: in a last state the box formula is equivalent to true, so this rule needs no
  // assignment parameters.
  private val parsedvalue5088 = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $parasg] ($Phi; $esl) <-> true)""")
/**
 * prop_primmlem_pre takes only a name and the pattern, unlike primr_pmlem, which also needs
 * parameter functions.
 */
val excrg_box_last_assign0: Primtlrule[Tlseq, Tlseq,LTLMT] = prop_primmlem_pre ("rgbox last assign",
  parsedvalue5088)
  val excrg_box_last_assign = new Tlrule(excrg_box_last_assign0.primr_hash, excrg_box_last_assign0.primr_name, (state:Tlstate[Tlseq]) => {
		val rulearg = excrg_box_last_assign0.primr_testfunc.apply(state)
    (excrg_box_last_assign0.primr_name, () => excrg_box_last_assign0.primr_appfunc.apply(state, rulearg)) :: Nil	})
  def excrg_box_last_assign_fun(state:Tlstate[Tlseq]):Tlstate[Tlseq] = {
     val rulearg = excrg_box_last_assign0.primr_testfunc.apply(state)
		val rulestate = excrg_box_last_assign0.primr_appfunc.apply(state, rulearg)
    rulestate
	}
  // Diamond form of the last-state rule, which likewise rewrites to true when last holds.
  private val parsedvalue5089 = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $parasg \> ($Phi; $esl) <-> true)""")
val excrg_dia_last_assign0: Primtlrule[Tlseq, Tlseq,LTLMT] = prop_primmlem_pre ("rgdia last assign",
  parsedvalue5089)
  val excrg_dia_last_assign = new Tlrule(excrg_dia_last_assign0.primr_hash, excrg_dia_last_assign0.primr_name, (state:Tlstate[Tlseq]) => {
		val rulearg = excrg_dia_last_assign0.primr_testfunc.apply(state)
    (excrg_dia_last_assign0.primr_name, () => excrg_dia_last_assign0.primr_appfunc.apply(state, rulearg)) :: Nil	})
  // As in every _fun method here, the test result is passed straight into the application
  // function, so the two calls must stay in this order.
  def excrg_dia_last_assign_fun(state:Tlstate[Tlseq]):Tlstate[Tlseq] = {
     val rulearg = excrg_dia_last_assign0.primr_testfunc.apply(state)
		val rulestate = excrg_dia_last_assign0.primr_appfunc.apply(state, rulearg)
    rulestate
	}

}
