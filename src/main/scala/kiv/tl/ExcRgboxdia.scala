/*
 * Builds equivalence rewrite rules for box formulas `[: ... ]` and diamond formulas `\<: ... \>`.
 * Their brackets carry `$Rely`, `$Guar` and `$INV`; diamonds also carry `$Run`. Each rule starts
 * as a pattern string parsed once at object initialisation. `primr_mlem` or `primr_pmlem` turns
 * that pattern into a lemma, optionally with a parameter function that computes extra pattern
 * variables. Each lemma is then exposed twice: as a `Tlrule` that yields one named, deferred
 * application, and as a plain `_fun` that applies it at once. At the end, the object gathers these
 * rules with lemma lists from `RGbasic` into hash-keyed tables, so callers can look up rules by
 * the top-level program construct.
 */
package kiv.tl

import kiv.tl.RGbasic._
import kiv.tl.Param._
import kiv.parser.Parse
import kiv.tl.OperatorFct._
import kiv.util.Hashval._
import kiv.tl.Genrule._
import kiv.signature.GlobalSig._

object ExcRgboxdia {

  private val parsedvalue5027old =
    Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
            <-> (   [: $vl2 | $alpha ] and (last -> not lastexc())
                 -> (          ($Rely and ($INVp -> $INVd))
                         -+-> (last :: $Phi0; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))
                     and ((\G ($Rely and $INV and $INVp)) -> (\F (last or \G not $Run) )))""")
  /**
   * Expansion pattern for a diamond. If the program taken as a formula (`[: $vl2 | $alpha ]`)
   * holds, the rely part (`$Rely`, plus `$INVp` implying `$INVd`) must lead, via `-+->`, to
   * `$Phi0` at `last` together with the guarantee, invariant and `$Run -> not blocked` at each
   * step. A second conjunct demands that, while rely and both invariants hold forever, the run
   * eventually reaches `last` or `$Run` is never true again. `$INVp`, `$INVd` and `$Phi0` do not
   * appear on the left side, so a parameter function must supply them.
   */
  private val parsedvalue5027 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)
            <-> (   [: $vl2 | $alpha ]
                 -> (          ($Rely and ($INVp -> $INVd))
                         -+-> (last :: $Phi0; $Guar and ($INV -> $INVp) and ($Run -> not blocked)))
                     and ((\G ($Rely and $INV and $INVp)) -> (\F (last or \G not $Run) )))""")
  /**
   * `sparam_seq` chains two parameter functions. `sparam_exc_invpd` receives the metavariables for
   * `$INV`, `$INVp` and `$INVd`, and `sparam_exc_phi_esl` receives those for `$Phi`, `$esl` and
   * `$Phi0`. Between them they bind the right-side variables that the left side leaves unbound.
   * The string "rgdia expand" is the name under which the rule is reported.
   */
  val excrg_dia_expand0 =
    primr_pmlem("rgdia expand", parsedvalue5027, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
                         
  /**
   * Wraps the lemma as a `Tlrule` under the lemma's hash and name. When the rule is queried,
   * `primr_testfunc` runs on the state right away. The result is a one-element list pairing the
   * name with a thunk that performs the rewrite only when invoked.
   */
  val excrg_dia_expand = new Tlrule(excrg_dia_expand0.primr_hash, excrg_dia_expand0.primr_name, (state: Tlstate[Tlseq]) => {
    // The test result is computed outside the thunk, so it is captured once and reused by the
    // later application.
    val rulearg = excrg_dia_expand0.primr_testfunc(state)
    // The thunk passes the same state and the captured `rulearg` to `primr_appfunc`. Invoking it
    // twice repeats the application on that same original state.
    List((excrg_dia_expand0.primr_name, () => excrg_dia_expand0.primr_appfunc(state, rulearg)))
  })
  
  /**
   * Applies the rule without the `Tlrule` wrapper: test first, then apply. Tables such as
   * `excrg_split_funs` use this form, storing the function directly instead of a rule object.
   */
  def excrg_dia_expand_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    // Application needs the value computed by the test, so the test step must come first.
    val rulearg = excrg_dia_expand0.primr_testfunc(state)
    val rulestate = excrg_dia_expand0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Box counterpart of the expand pattern. It has the same safety implication but no `$Run`, no
   * `not blocked` guarantee and no liveness conjunct, because box brackets carry no `$Run`.
   */
  private val parsedvalue5028 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi; $esl)
            <-> (   [: $vl2 | $alpha ]
                 -> (     ($Rely and ($INVp -> $INVd))
                     -+-> (last :: $Phi0; $Guar and ($INV -> $INVp)) ))""")
  private val parsedvalue5028old = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($Phi; $esl)
            <-> (   [: $vl2 | $alpha ] and (last -> not lastexc())
                 -> (     ($Rely and ($INVp -> $INVd))
                     -+-> (last :: $Phi0; $Guar and ($INV -> $INVp)) ))""")
  /**
   * Uses the same parameter setup as the diamond expansion, since the right side again introduces
   * `$INVp`, `$INVd` and `$Phi0`.
   */
  val excrg_box_expand0 =
    primr_pmlem("rgbox expand", parsedvalue5028, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
                         
  /**
   * Same `Tlrule` wrapping as for the diamond expansion: the test runs on query, and the
   * application is deferred in a thunk.
   */
  val excrg_box_expand = new Tlrule(excrg_box_expand0.primr_hash, excrg_box_expand0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_expand0.primr_testfunc(state)
    List((excrg_box_expand0.primr_name, () => excrg_box_expand0.primr_appfunc(state, rulearg)))
  })
  
  /**
   * Direct application of "rgbox expand": the test result feeds straight into application on the
   * same state.
   */
  def excrg_box_expand_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_expand0.primr_testfunc(state)
    val rulestate = excrg_box_expand0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Rewrites a diamond as the box with the same `$Rely`, `$Guar`, `$INV` and program, conjoined
   * with a termination obligation. If the program holds and rely with `$INVp -> $INVd` holds
   * forever, then `last` is eventually reached. `$Run` appears only on the left side.
   */
  private val parsedvalue5029 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($phi; $esl)
            <->      [: $vl2 | $Rely, $Guar, $INV, $alpha ] ($phi; $esl)
                 and ([: $vl2 | $alpha ] and (\G ($Rely and ($INVp -> $INVd))) -> \F last)""")
  /**
   * Only `sparam_exc_invpd` is needed here, because `$INVp` and `$INVd` are the only right-side
   * variables absent from the left side.
   */
  val excrg_dia_to_box0 =
    primr_pmlem("rgdia-to-box", parsedvalue5029, sparam_exc_invpd(invmv, invpmv, invdmv))

  /**
   * `Tlrule` form of "rgdia-to-box", built the same way as the others: test on query, deferred
   * application.
   */
  val excrg_dia_to_box = new Tlrule(excrg_dia_to_box0.primr_hash, excrg_dia_to_box0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_to_box0.primr_testfunc(state)
    List((excrg_dia_to_box0.primr_name, () => excrg_dia_to_box0.primr_appfunc(state, rulearg)))
  })
  
  /**
   * Direct application of "rgdia-to-box".
   */
  def excrg_dia_to_box_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_to_box0.primr_testfunc(state)
    val rulestate = excrg_dia_to_box0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Splits a diamond whose program is a choice `[PL $Phi1 or $Phi2]` into the conjunction of two
   * diamonds, one per alternative. All other bracket components stay unchanged in both.
   */
  private val parsedvalue5030 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2] \> ($phi; $esl)
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \> ($phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \> ($phi; $esl)""")
  /**
   * `primr_mlem` takes no parameter function, because every right-side variable is already bound
   * by the left side.
   */
  val excrg_dia_dis0 =
    primr_mlem("rgdia dis", parsedvalue5030)

  /**
   * `Tlrule` form of "rgdia dis". The same rule object is registered in `excrg_splits` under the
   * diamond exprprog hash.
   */
  val excrg_dia_dis = new Tlrule(excrg_dia_dis0.primr_hash, excrg_dia_dis0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_dis0.primr_testfunc(state)
    List((excrg_dia_dis0.primr_name, () => excrg_dia_dis0.primr_appfunc(state, rulearg)))
  })
  
  /**
   * Direct application of "rgdia dis". It is also wrapped below by `rfun_path_starts_with` to form
   * the context variant.
   */
  def excrg_dia_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_dis0.primr_testfunc(state)
    val rulestate = excrg_dia_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Context variant of the choice split. `r_path_starts_with` wraps the rule with path argument 4,
   * and the `_fun` variant below passes the same 4 to `rfun_path_starts_with`. The two must stay
   * in step, because `excrg_context_splits` and `excrg_context_split_funs` list them side by side.
   */
  val excrg_dia_ctxt_dis = r_path_starts_with(excrg_dia_dis, 4)
  /**
   * Function counterpart of `excrg_dia_ctxt_dis`, built from `excrg_dia_dis_fun` with the same
   * path argument 4.
   */
  def excrg_dia_ctxt_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    (rfun_path_starts_with(excrg_dia_dis_fun _, 4))(x0)
 
  /**
   * Box counterpart of the choice split: `[PL $Phi1 or $Phi2]` becomes two boxes joined by `and`.
   */
  private val parsedvalue5031 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]] ($phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] ($phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] ($phi; $esl)""")
  /**
   * No parameter function here either; both sides use only variables bound by the left pattern.
   */
  val excrg_box_dis0 =
    primr_mlem("rgbox dis", parsedvalue5031)

  val excrg_box_dis = new Tlrule(excrg_box_dis0.primr_hash, excrg_box_dis0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_dis0.primr_testfunc(state)
    List((excrg_box_dis0.primr_name, () => excrg_box_dis0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_dis0.primr_testfunc(state)
    val rulestate = excrg_box_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Context variant of "rgbox dis", using the same path argument 4 as the diamond version.
   */
  val excrg_box_ctxt_dis = r_path_starts_with(excrg_box_dis, 4)
  def excrg_box_ctxt_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    (rfun_path_starts_with(excrg_box_dis_fun _, 4))(x0)

  /**
   * Choice as the first component of a sequential composition (`[PL $Phi1 or $Phi2]; $beta`). It
   * splits into two diamonds, each keeping the shared continuation `$beta`.
   */
  private val parsedvalue5032 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \> ($phi; $esl)
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \> ($phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \> ($phi; $esl)""")
  /**
   * Parameterless lemma "rgdia comp dis"; `$beta` is carried over unchanged.
   */
  val excrg_dia_comp_dis0 =
    primr_mlem("rgdia comp dis", parsedvalue5032)

  val excrg_dia_comp_dis = new Tlrule(excrg_dia_comp_dis0.primr_hash, excrg_dia_comp_dis0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_comp_dis0.primr_testfunc(state)
    List((excrg_dia_comp_dis0.primr_name, () => excrg_dia_comp_dis0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_dis0.primr_testfunc(state)
    val rulestate = excrg_dia_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * The prefix list ends in 0 for this rule, whose choice is the first component of the
   * composition. It ends in 1 for the dis2 rules below, where the choice is the second component.
   */
  val excrg_dia_ctxt_comp_dis = r_path_starts_with_prefix(excrg_dia_comp_dis, List(4, 0))
  def excrg_dia_ctxt_comp_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    (rfun_path_starts_with_prefix(excrg_dia_comp_dis_fun _, List(4, 0)))(x0)

  /**
   * Box version of the first-component choice split over `$beta`.
   */
  private val parsedvalue5033 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] ($phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] ($phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] ($phi; $esl)""")
  val excrg_box_comp_dis0 =
    primr_mlem("rgbox comp dis", parsedvalue5033)

  val excrg_box_comp_dis = new Tlrule(excrg_box_comp_dis0.primr_hash, excrg_box_comp_dis0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_comp_dis0.primr_testfunc(state)
    List((excrg_box_comp_dis0.primr_name, () => excrg_box_comp_dis0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_dis0.primr_testfunc(state)
    val rulestate = excrg_box_comp_dis0.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Context variant of "rgbox comp dis" with prefix `List(4, 0)`, matching its diamond
   * counterpart.
   */
  val excrg_box_ctxt_comp_dis = r_path_starts_with_prefix(excrg_box_comp_dis, List(4, 0))
  def excrg_box_ctxt_comp_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    (rfun_path_starts_with_prefix(excrg_box_comp_dis_fun _, List(4, 0)))(x0)

  /**
   * Choice as the second component of the composition (`$beta; [PL $Phi1 or $Phi2]`). It splits
   * into two diamonds that share the leading `$beta`.
   */
  private val parsedvalue5034 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1 or $Phi2] \> ($phi; $esl)
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi1] \> ($phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta; [PL $Phi2] \> ($phi; $esl)""")
  /**
   * Parameterless lemma "rgdia comp dis2". The trailing 0 in the value's name only continues the
   * `0` suffix used for every lemma value here; it is not a path.
   */
  val excrg_dia_comp_dis_20 =
    primr_mlem("rgdia comp dis2", parsedvalue5034)

  val excrg_dia_comp_dis_2 = new Tlrule(excrg_dia_comp_dis_20.primr_hash, excrg_dia_comp_dis_20.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_comp_dis_20.primr_testfunc(state)
    List((excrg_dia_comp_dis_20.primr_name, () => excrg_dia_comp_dis_20.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_comp_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_dis_20.primr_testfunc(state)
    val rulestate = excrg_dia_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Prefix `List(4, 1)` instead of `List(4, 0)`, because the choice here is the second component
   * of the composition.
   */
  val excrg_dia_ctxt_comp_dis_2 = r_path_starts_with_prefix(excrg_dia_comp_dis_2, List(4, 1))
  def excrg_dia_ctxt_comp_dis_2_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    (rfun_path_starts_with_prefix(excrg_dia_comp_dis_2_fun _, List(4, 1)))(x0)

  /**
   * Box version of the second-component choice split.
   */
  private val parsedvalue5035 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1 or $Phi2]] ($phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi1]] ($phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, $beta; [PL $Phi2]] ($phi; $esl)""")
  val excrg_box_comp_dis_20 =
    primr_mlem("rgbox comp dis2", parsedvalue5035)

  val excrg_box_comp_dis_2 = new Tlrule(excrg_box_comp_dis_20.primr_hash, excrg_box_comp_dis_20.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_comp_dis_20.primr_testfunc(state)
    List((excrg_box_comp_dis_20.primr_name, () => excrg_box_comp_dis_20.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_comp_dis_2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_dis_20.primr_testfunc(state)
    val rulestate = excrg_box_comp_dis_20.primr_appfunc(state, rulearg)
    rulestate
  }
  /**
   * Context variant of "rgbox comp dis2"; the prefix `List(4, 1)` matches the diamond dis2 context
   * rule.
   */
  val excrg_box_ctxt_comp_dis_2 = r_path_starts_with_prefix(excrg_box_comp_dis_2, List(4, 1))
  def excrg_box_ctxt_comp_dis_2_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] =
    (rfun_path_starts_with_prefix(excrg_box_comp_dis_2_fun _, List(4, 1)))(x0)

  /**
   * Extra pattern handed to `sparam_exc_quant_esl` for the diamond existential rule. It combines
   * the rely (as a program formula), guarantee, invariant and `$phi` in one expression.
   */
  private val parsedvalue5037 = Parse.parse_patexpr("""[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi""")
  /**
   * An existential over `$vl` inside a diamond's program becomes a universal over `$vl0` outside
   * the diamond. The program body becomes `$Phi0`. Both `$vl0` and `$Phi0` are absent from the
   * left side, so the parameter function must supply them.
   */
  private val parsedvalue5036 = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi] \> ($phi; $esl)
                               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \> ($phi; $esl)""")
  /**
   * `sparam_exc_quant_esl` receives the quantified variables and body (`vlmv`, `bigphimv`), the
   * extra pattern above, `eslmv`, and the target metavariables `vl0mv` and `bigphi0mv` that bind
   * the right side.
   */
  val excrg_dia_ex0 =
    primr_pmlem("rgdia ex", parsedvalue5036,
      sparam_exc_quant_esl(vlmv, bigphimv, parsedvalue5037, eslmv, vl0mv, bigphi0mv))

  val excrg_dia_ex = new Tlrule(excrg_dia_ex0.primr_hash, excrg_dia_ex0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_ex0.primr_testfunc(state)
    List((excrg_dia_ex0.primr_name, () => excrg_dia_ex0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_ex0.primr_testfunc(state)
    val rulestate = excrg_dia_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Same extra pattern as for the diamond rule, kept as a separate value for the box rule.
   */
  private val parsedvalue5039 = Parse.parse_patexpr("""[: $vl2 | [PL $Rely]] and $Guar and $INV and $phi""")
  /**
   * Box existential rule: `[PL ex $vl. $Phi]` in a box becomes `all $vl0.` over the box with
   * program `$Phi0`.
   */
  private val parsedvalue5038 = Parse.parse_patexpr(
    """[:     $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]] ($phi; $esl)
                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] ($phi; $esl)""")
  /**
   * Uses the same parameter function and argument order as "rgdia ex", with the box-specific extra
   * pattern.
   */
  val excrg_box_ex0 =
    primr_pmlem("rgbox ex", parsedvalue5038,
      sparam_exc_quant_esl(vlmv, bigphimv, parsedvalue5039, eslmv, vl0mv, bigphi0mv))

  val excrg_box_ex = new Tlrule(excrg_box_ex0.primr_hash, excrg_box_ex0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_ex0.primr_testfunc(state)
    List((excrg_box_ex0.primr_name, () => excrg_box_ex0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_ex0.primr_testfunc(state)
    val rulestate = excrg_box_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Extra pattern for the composition case. It also includes `;$beta` after the rely program, so
   * the continuation takes part in what the parameter function sees.
   */
  private val parsedvalue5041 = Parse.parse_patexpr("""[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi""")
  /**
   * Existential as the first component of a composition. The universal over `$vl0` moves outside
   * the whole diamond, and `$beta` is kept after `[PL $Phi0]`.
   */
  private val parsedvalue5040 = Parse.parse_patexpr(
    """\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \> ($phi; $esl)
                               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0];$beta \> ($phi; $esl)""")
  /**
   * Built like "rgdia ex", but with the composition-aware extra pattern defined just above.
   */
  val excrg_dia_comp_ex0 =
    primr_pmlem("rgdia comp ex", parsedvalue5040,
      sparam_exc_quant_esl(vlmv, bigphimv, parsedvalue5041, eslmv, vl0mv, bigphi0mv))

  val excrg_dia_comp_ex = new Tlrule(excrg_dia_comp_ex0.primr_hash, excrg_dia_comp_ex0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_comp_ex0.primr_testfunc(state)
    List((excrg_dia_comp_ex0.primr_name, () => excrg_dia_comp_ex0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_ex0.primr_testfunc(state)
    val rulestate = excrg_dia_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Box counterpart of the composition-aware extra pattern, again including `;$beta`.
   */
  private val parsedvalue5043 = Parse.parse_patexpr("""[: $vl2 | [PL $Rely];$beta] and $Guar and $INV and $phi""")
  /**
   * Box version of the existential-in-composition rule: `$vl` bound in the first component becomes
   * `all $vl0.` around the box.
   */
  private val parsedvalue5042 = Parse.parse_patexpr(
    """[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi];$beta] ($phi; $esl)
                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0];$beta] ($phi; $esl)""")
  /**
   * Same parameter layout as "rgdia comp ex", with the box extra pattern.
   */
  val excrg_box_comp_ex0 =
    primr_pmlem("rgbox comp ex", parsedvalue5042,
      sparam_exc_quant_esl(vlmv, bigphimv, parsedvalue5043, eslmv, vl0mv, bigphi0mv))

  val excrg_box_comp_ex = new Tlrule(excrg_box_comp_ex0.primr_hash, excrg_box_comp_ex0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_comp_ex0.primr_testfunc(state)
    List((excrg_box_comp_ex0.primr_name, () => excrg_box_comp_ex0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_ex0.primr_testfunc(state)
    val rulestate = excrg_box_comp_ex0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A diamond whose program is a plain formula `[PL $tau]`. It rewrites to: `$tau` implies the
   * rely/guarantee step formula reaching `last :: $Phi0`, and also `\F last`. The box version
   * lacks the `\F last` conjunct.
   */
  private val parsedvalue5044 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau] \> ($Phi; $esl)
            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp))) and \F last)""")
  /**
   * `sparam_and` combines the invariant parameters with a `sparam_seq` of `sparam_tau` (for
   * `$tau`) and the `$Phi`/`$esl`/`$Phi0` parameters. The other expand rules use only
   * `sparam_seq`.
   */
  val excrg_dia_tau0 =
    primr_pmlem("rgdia tau", parsedvalue5044, sparam_and(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_seq(sparam_tau(taumv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))

  val excrg_dia_tau = new Tlrule(excrg_dia_tau0.primr_hash, excrg_dia_tau0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_tau0.primr_testfunc(state)
    List((excrg_dia_tau0.primr_name, () => excrg_dia_tau0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_tau0.primr_testfunc(state)
    val rulestate = excrg_dia_tau0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Box version of the tau rule: the same implication, without the eventual `last` obligation.
   */
  private val parsedvalue5045 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $tau] ] ($Phi; $esl)
            <-> ($tau -> (($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp))))""")
  /**
   * Parameter setup identical to "rgdia tau".
   */
  val excrg_box_tau0 =
    primr_pmlem("rgbox tau", parsedvalue5045, sparam_and(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_seq(sparam_tau(taumv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))

  val excrg_box_tau = new Tlrule(excrg_box_tau0.primr_hash, excrg_box_tau0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_tau0.primr_testfunc(state)
    List((excrg_box_tau0.primr_name, () => excrg_box_tau0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_tau_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_tau0.primr_testfunc(state)
    val rulestate = excrg_box_tau0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A conjunction program `[PL $tau and $Phi2]` whose left conjunct is `$tau`. The `$tau` is
   * pulled out as a premise, and the diamond keeps only `$Phi2`.
   */
  private val parsedvalue5046 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $tau and $Phi2] \> ($phi; $esl)
            <-> ($tau ->  \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2] \> ($phi; $esl))""")
  /**
   * `sparam_tau(taumv)` is the only parameter function; the right side introduces no other new
   * variables.
   */
  val excrg_dia_con10 =
    primr_pmlem("rgdia con1", parsedvalue5046, sparam_tau(taumv))

  val excrg_dia_con1 = new Tlrule(excrg_dia_con10.primr_hash, excrg_dia_con10.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_con10.primr_testfunc(state)
    List((excrg_dia_con10.primr_name, () => excrg_dia_con10.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_con1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_con10.primr_testfunc(state)
    val rulestate = excrg_dia_con10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Mirror of con1 with `$tau` as the right conjunct (`$Phi1 and $tau`). `$tau` becomes the
   * premise and `$Phi1` stays in the diamond.
   */
  private val parsedvalue5047 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 and $tau] \> ($phi; $esl)
            <-> ($tau ->  \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1] \> ($phi; $esl))""")
  /**
   * Same `sparam_tau` parameter as con1.
   */
  val excrg_dia_con20 =
    primr_pmlem("rgdia con2", parsedvalue5047, sparam_tau(taumv))

  val excrg_dia_con2 = new Tlrule(excrg_dia_con20.primr_hash, excrg_dia_con20.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_con20.primr_testfunc(state)
    List((excrg_dia_con20.primr_name, () => excrg_dia_con20.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_con2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_con20.primr_testfunc(state)
    val rulestate = excrg_dia_con20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Box version of con1: `$tau` is the left conjunct of the program and becomes the premise of the
   * box on `$Phi2`.
   */
  private val parsedvalue5048 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $tau and $Phi2]] ($phi; $esl)
            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]] ($phi; $esl))""")
  /**
   * Box con1 lemma, parameterised only by `sparam_tau`.
   */
  val excrg_box_con10 =
    primr_pmlem("rgbox con1", parsedvalue5048, sparam_tau(taumv))

  val excrg_box_con1 = new Tlrule(excrg_box_con10.primr_hash, excrg_box_con10.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_con10.primr_testfunc(state)
    List((excrg_box_con10.primr_name, () => excrg_box_con10.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_con1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_con10.primr_testfunc(state)
    val rulestate = excrg_box_con10.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Box version of con2: `$tau` is the right conjunct, and `$Phi1` stays in the box.
   */
  private val parsedvalue5049 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 and $tau]] ($phi; $esl)
            <-> ($tau ->   [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]] ($phi; $esl))""")
  val excrg_box_con20 =
    primr_pmlem("rgbox con2", parsedvalue5049, sparam_tau(taumv))

  val excrg_box_con2 = new Tlrule(excrg_box_con20.primr_hash, excrg_box_con20.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_con20.primr_testfunc(state)
    List((excrg_box_con20.primr_name, () => excrg_box_con20.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_con2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_con20.primr_testfunc(state)
    val rulestate = excrg_box_con20.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A diamond whose program is `[PL last]` reduces to `last -> $Phi0`. The rely, guarantee,
   * invariant and run components drop out.
   */
  private val parsedvalue5054 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL last] \> ($Phi; $esl)
            <-> (last -> $Phi0)""")
  /**
   * `sparam_exc_phi_esl` supplies `$Phi0` from `$Phi` and `$esl`; no invariant parameters are
   * needed, since `$INVp` and `$INVd` do not occur.
   */
  val excrg_dia_last0 =
    primr_pmlem("rgdia last", parsedvalue5054, sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))

  val excrg_dia_last = new Tlrule(excrg_dia_last0.primr_hash, excrg_dia_last0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_last0.primr_testfunc(state)
    List((excrg_dia_last0.primr_name, () => excrg_dia_last0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_last_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_last0.primr_testfunc(state)
    val rulestate = excrg_dia_last0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Box version of the `[PL last]` rule, also reducing to `last -> $Phi0`.
   */
  private val parsedvalue5055 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL last] ] ($Phi; $esl)
            <-> (last -> $Phi0)""")
  val excrg_box_last0 =
    primr_pmlem("rgbox last", parsedvalue5055, sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))

  val excrg_box_last = new Tlrule(excrg_box_last0.primr_hash, excrg_box_last0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_last0.primr_testfunc(state)
    List((excrg_box_last0.primr_name, () => excrg_box_last0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_last_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_last0.primr_testfunc(state)
    val rulestate = excrg_box_last0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * A box whose program is `[PL false]` is equivalent to `true`.
   */
  private val parsedvalue5066 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL false] ] ($phi; $esl)
            <-> true""")
  /**
   * Parameterless, because the right side is the constant `true`.
   */
  val excrg_box_false0 =
    primr_mlem("rgbox false", parsedvalue5066)

  val excrg_box_false = new Tlrule(excrg_box_false0.primr_hash, excrg_box_false0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_false0.primr_testfunc(state)
    List((excrg_box_false0.primr_name, () => excrg_box_false0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_false0.primr_testfunc(state)
    val rulestate = excrg_box_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * Diamond version of the `[PL false]` rule, also rewriting to `true`.
   */
  private val parsedvalue5067 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false] \> ($phi; $esl)
            <-> true""")
  val excrg_dia_false0 =
    primr_mlem("rgdia false", parsedvalue5067)

  val excrg_dia_false = new Tlrule(excrg_dia_false0.primr_hash, excrg_dia_false0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_false0.primr_testfunc(state)
    List((excrg_dia_false0.primr_name, () => excrg_dia_false0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_false0.primr_testfunc(state)
    val rulestate = excrg_dia_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  /**
   * `[PL false]` as the first component of a composition also makes the box `true`, whatever
   * `$beta` is.
   */
  private val parsedvalue5068 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta ] ($phi; $esl)
            <-> true""")
  val excrg_box_comp_false0 =
    primr_mlem("rgbox comp false", parsedvalue5068)

  val excrg_box_comp_false = new Tlrule(excrg_box_comp_false0.primr_hash, excrg_box_comp_false0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_comp_false0.primr_testfunc(state)
    List((excrg_box_comp_false0.primr_name, () => excrg_box_comp_false0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_comp_false0.primr_testfunc(state)
    val rulestate = excrg_box_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }

 /**
  * Diamond counterpart: `[PL false]; $beta` inside a diamond gives `true`.
  */
 private val parsedvalue5069 = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \> ($phi; $esl)
            <-> true""")
  val excrg_dia_comp_false0 =
    primr_mlem("rgdia comp false", parsedvalue5069)

  val excrg_dia_comp_false = new Tlrule(excrg_dia_comp_false0.primr_hash, excrg_dia_comp_false0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_comp_false0.primr_testfunc(state)
    List((excrg_dia_comp_false0.primr_name, () => excrg_dia_comp_false0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_comp_false0.primr_testfunc(state)
    val rulestate = excrg_dia_comp_false0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Unwraps a program that is itself a program formula, `[PL [: $vl2 | $alpha]]`, into the box
  // over `$alpha`. The inner and outer `$vl2` must match for the pattern to apply.
  private val parsedvalue5162 = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha]]] ($Phi; $esl) <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)""")
  val excrg_box_exprprog_dual0 =
    primr_mlem("rgbox exprprog dual", parsedvalue5162)

  val excrg_box_exprprog_dual = new Tlrule(excrg_box_exprprog_dual0.primr_hash, excrg_box_exprprog_dual0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_exprprog_dual0.primr_testfunc(state)
    List((excrg_box_exprprog_dual0.primr_name, () => excrg_box_exprprog_dual0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_exprprog_dual0.primr_testfunc(state)
    val rulestate = excrg_box_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Diamond version of the exprprog unwrapping. As with the box version, the inner `$vl2` must
  // equal the outer one.
  private val parsedvalue5163 = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha]] \> ($Phi; $esl) <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)""")
  val excrg_dia_exprprog_dual0 =
    primr_mlem("rgdia exprprog dual", parsedvalue5163)

  val excrg_dia_exprprog_dual = new Tlrule(excrg_dia_exprprog_dual0.primr_hash, excrg_dia_exprprog_dual0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_exprprog_dual0.primr_testfunc(state)
    List((excrg_dia_exprprog_dual0.primr_name, () => excrg_dia_exprprog_dual0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_exprprog_dual0.primr_testfunc(state)
    val rulestate = excrg_dia_exprprog_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

  // A box over a formula program `[PL $phi]` rewrites to `$phi` implying the rely/guarantee step
  // formula ending in `last :: $Phi0`. This matches the box tau rule, except that the parameter
  // setup uses `sparam_seq` without `sparam_tau`.
  private val parsedvalue5164 = Parse.parse_patexpr("""
    [: $vl2 | $Rely, $Guar, $INV, [PL $phi]] ($Phi; $esl)
<-> ($phi -> ($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp)))""")
  // Uses the same `sparam_seq` of invariant and `$Phi`/`$esl` parameters as the expand rules.
  val excrg_box_progexpr_dual0 =
    primr_pmlem("rgbox progexpr dual", parsedvalue5164, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))

  val excrg_box_progexpr_dual = new Tlrule(excrg_box_progexpr_dual0.primr_hash, excrg_box_progexpr_dual0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_progexpr_dual0.primr_testfunc(state)
    List((excrg_box_progexpr_dual0.primr_name, () => excrg_box_progexpr_dual0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_box_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_progexpr_dual0.primr_testfunc(state)
    val rulestate = excrg_box_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Diamond version of the formula-program rule, which adds `\F last` to the obligation.
  private val parsedvalue5165 = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $phi] \> ($Phi; $esl)
                 <-> ($phi -> ($Rely and ($INVp -> $INVd) -+-> (last :: $Phi0; $Guar and ($INV -> $INVp))) and \F last)""")
  val excrg_dia_progexpr_dual0 =
    primr_pmlem("rgdia progexpr dual", parsedvalue5165, sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))

  val excrg_dia_progexpr_dual = new Tlrule(excrg_dia_progexpr_dual0.primr_hash, excrg_dia_progexpr_dual0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_dia_progexpr_dual0.primr_testfunc(state)
    List((excrg_dia_progexpr_dual0.primr_name, () => excrg_dia_progexpr_dual0.primr_appfunc(state, rulearg)))
  })
  
  def excrg_dia_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_dia_progexpr_dual0.primr_testfunc(state)
    val rulestate = excrg_dia_progexpr_dual0.primr_appfunc(state, rulearg)
    rulestate
  }

  // Lemma table. It holds the `RGbasic` box and diamond lemma lists once as they are, then one
  // copy of each per construct hash via `set_hash_stratli`, with box lists using `hashval_rgb_*`
  // and diamond lists using `hashval_rgd_*`. `flatten` merges everything into one list, so a lemma
  // appears once per hash it is registered under. A new construct hash needs both a box and a
  // diamond line here and in the three tables below.
  val excrg_lems = List(excrgb_lems0, excrgd_lems0, set_hash_stratli(excrgb_lems0, hashval_rgb_skip),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_skip),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_abort),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_abort),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_parasg),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_parasg),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_comp),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_comp),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_exprprog),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_exprprog),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_if),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_if),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_itlif),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_itlif),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_while),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_while),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_itlwhile),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_itlwhile),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_call),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_call),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_let),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_let),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_itllet),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_itllet),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_itlchoose),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_itlchoose),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_fullitlchoose),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_fullitlchoose),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_itlpor),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_itlpor),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_await),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_await),
                        set_hash_stratli(excrgb_lems0, hashval_rgb_pstar),
                        set_hash_stratli(excrgd_lems0, hashval_rgd_pstar)).flatten

  // Function-form lemma table, parallel to `excrg_lems`. Here even the base entries go through
  // `pair_hash_stratli`, keyed by `hashval_none`, where `excrg_lems` adds its base lists
  // unchanged. Every entry is then a hash/function pairing.
  val excrg_lem_funs = List(pair_hash_stratli(rgb_lem_funs0, hashval_none), pair_hash_stratli(rgd_lem_funs0, hashval_none),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_skip),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_skip),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_abort),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_abort),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_parasg),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_parasg),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_comp),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_comp),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_exprprog),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_exprprog),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_if),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_if),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlif),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlif),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_while),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_while),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlwhile),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlwhile),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_call),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_call),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_let),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_let),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itllet),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itllet),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlchoose),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlchoose),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_fullitlchoose),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_fullitlchoose),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_itlpor),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_itlpor),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_await),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_await),
                            pair_hash_stratli(rgb_lem_funs0, hashval_rgb_pstar),
                            pair_hash_stratli(rgd_lem_funs0, hashval_rgd_pstar)).flatten

  // Context lemma table, built the same way as `excrg_lems` but from `rgb_ctxtlems0` and
  // `rgd_ctxtlems0`. It covers the same construct hashes in the same order.
  val excrg_ctxtlems = List(rgb_ctxtlems0, rgd_ctxtlems0,
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_skip),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_skip),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_abort),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_abort),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_parasg),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_parasg),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_comp),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_comp),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_exprprog),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_exprprog),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_if),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_if),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlif),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlif),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_while),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_while),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlwhile),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlwhile),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_call),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_call),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_let),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_let),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itllet),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itllet),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlchoose),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlchoose),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_fullitlchoose),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_fullitlchoose),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_itlpor),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_itlpor),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_await),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_await),
                            set_hash_stratli(rgb_ctxtlems0, hashval_rgb_pstar),
                            set_hash_stratli(rgd_ctxtlems0, hashval_rgd_pstar)).flatten

  // Function-form context lemma table. Like `excrg_lem_funs`, it keys its base entries with
  // `hashval_none` before adding one copy per construct hash.
  val excrg_ctxtlem_funs = List(pair_hash_stratli(rgb_ctxtlem_funs0, hashval_none), pair_hash_stratli(rgd_ctxtlem_funs0, hashval_none),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_skip),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_skip),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_abort),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_abort),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_parasg),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_parasg),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_comp),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_comp),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_exprprog),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_exprprog),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_if),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_if),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlif),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlif),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_while),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_while),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlwhile),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlwhile),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_call),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_call),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_let),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_let),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itllet),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itllet),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlchoose),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlchoose),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_fullitlchoose),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_fullitlchoose),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_itlpor),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_itlpor),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_await),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_await),
                                pair_hash_stratli(rgb_ctxtlem_funs0, hashval_rgb_pstar),
                                pair_hash_stratli(rgd_ctxtlem_funs0, hashval_rgd_pstar)).flatten

  // Split rules keyed by construct hash through `r_to_nhr`. The choice splits and the exprprog
  // duals go under the exprprog hashes, and both composition splits under the comp hashes.
  // `hashval_rgb_comp` and `hashval_rgd_comp` each key two entries (dis and dis2), so a lookup by
  // hash can match both.
  val excrg_splits = List(r_to_nhr(hashval_rgb_exprprog, "rgbox dis", excrg_box_dis), r_to_nhr(hashval_rgd_exprprog, "rgdia dis", excrg_dia_dis),
                          r_to_nhr(hashval_rgb_comp, "rgbox comp dis", excrg_box_comp_dis), r_to_nhr(hashval_rgd_comp, "rgdia comp dis", excrg_dia_comp_dis),
                          r_to_nhr(hashval_rgb_comp, "rgbox comp dis2", excrg_box_comp_dis_2), r_to_nhr(hashval_rgd_comp, "rgdia comp dis2", excrg_dia_comp_dis_2),
                          r_to_nhr(hashval_rgb_exprprog, "rgbox exprprog dual", excrg_box_exprprog_dual),
                          r_to_nhr(hashval_rgd_exprprog, "rgdia exprprog dual", excrg_dia_exprprog_dual))                          

  // Function-form split table in the same order as `excrg_splits`, pairing each hash with the
  // corresponding `_fun`. The comp hashes again each appear twice.
  val excrg_split_funs = List((hashval_rgb_exprprog, excrg_box_dis_fun _), (hashval_rgd_exprprog, excrg_dia_dis_fun _),
                              (hashval_rgb_comp, excrg_box_comp_dis_fun _), (hashval_rgd_comp, excrg_dia_comp_dis_fun _),
                              (hashval_rgb_comp, excrg_box_comp_dis_2_fun _), (hashval_rgd_comp, excrg_dia_comp_dis_2_fun _),
                              (hashval_rgb_exprprog, excrg_box_exprprog_dual_fun _),
                              (hashval_rgd_exprprog, excrg_dia_exprprog_dual_fun _))                                

  // Context split rules with the same names and hashes as the first six `excrg_splits` entries.
  // The exprprog dual rules have no context version here.
  val excrg_context_splits = List(r_to_nhr(hashval_rgb_exprprog, "rgbox dis", excrg_box_ctxt_dis), r_to_nhr(hashval_rgd_exprprog,"rgdia dis", excrg_dia_ctxt_dis),
                                  r_to_nhr(hashval_rgb_comp, "rgbox comp dis", excrg_box_ctxt_comp_dis), r_to_nhr(hashval_rgd_comp,"rgdia comp dis", excrg_dia_ctxt_comp_dis),
                                  r_to_nhr(hashval_rgb_comp, "rgbox comp dis2", excrg_box_ctxt_comp_dis_2), r_to_nhr(hashval_rgd_comp,"rgdia comp dis2", excrg_dia_ctxt_comp_dis_2))
                              
  // Function-form context splits, parallel in order and hashes to `excrg_context_splits`.
  val excrg_context_split_funs = List((hashval_rgb_exprprog, excrg_box_ctxt_dis_fun _), (hashval_rgd_exprprog, excrg_dia_ctxt_dis_fun _),
                                      (hashval_rgb_comp, excrg_box_ctxt_comp_dis_fun _), (hashval_rgd_comp, excrg_dia_ctxt_comp_dis_fun _),
                                      (hashval_rgb_comp, excrg_box_ctxt_comp_dis_2_fun _), (hashval_rgd_comp, excrg_dia_ctxt_comp_dis_2_fun _))

  // Pattern handed to `sparam_marker` as the formula it works on: a box with body `$Phi`, in the
  // same shape as the left side of the safe rule.
  private val parsedvalue5167 = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi""")
  // A box becomes a universal over `$vl`: for every `$vl`, if `$tau` eventually holds, the box
  // holds with rely strengthened to `$Rely and not $tau`. Nothing else in the pattern binds `$vl`
  // or `$tau`, so `sparam_marker` must produce them.
  private val parsedvalue5166 = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, $alpha] $Phi
       <-> all $vl. \F $tau -> [: $vl2 | $Rely and not $tau, $Guar, $INV, $alpha] $Phi""")
  // `sparam_marker` receives the box pattern and the metavariables for `$vl` and `$tau`.
  val excrg_box_safe0 =
    primr_pmlem("rgbox safe", parsedvalue5166, sparam_marker(parsedvalue5167, vlmv, taumv))

  // `Tlrule` form of "rgbox safe": test on query, deferred application.
  val excrg_box_safe = new Tlrule(excrg_box_safe0.primr_hash, excrg_box_safe0.primr_name, (state: Tlstate[Tlseq]) => {
    val rulearg = excrg_box_safe0.primr_testfunc(state)
    List((excrg_box_safe0.primr_name, () => excrg_box_safe0.primr_appfunc(state, rulearg)))
  })

  // Direct application of "rgbox safe".
  def excrg_box_safe_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val rulearg = excrg_box_safe0.primr_testfunc(state)
    val rulestate = excrg_box_safe0.primr_appfunc(state, rulearg)
    rulestate
  }

  // the live and safe rules passed in are not used; the safe rule is always excrg_box_safe
  def excrg_box_extract_safe[A, B](live_f: A, safe_f: B) = r_set_name("rgbox extract safe", excrg_box_safe)
  // Context variant: wraps `excrg_box_safe` with `r_path_empty` and renames the result "rgbox
  // extract safe ctxt".
  def excrg_box_extract_safe_ctxt[A, B](live_f: A, safe_f: B) = r_set_name("rgbox extract safe ctxt", r_path_empty(excrg_box_safe))

  // No live-extraction rule builders exist in this object, so both live lists are empty. The
  // explicit type keeps them compatible with the non-empty safe lists.
  val excrg_extract_lives: List[(Tlrule[Tlseq,Tlseq], Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] = List()
  val excrg_extract_lives_ctxt: List[(Tlrule[Tlseq,Tlseq], Tlrule[Tlseq,Tlseq]) => Tlrule[Tlseq,Tlseq]] = List()
  // Single-element list holding a function that takes a live and a safe rule and returns the
  // renamed "rgbox extract safe" rule.
  val excrg_extract_safes = List((live_f:Tlrule[Tlseq,Tlseq], safe_f:Tlrule[Tlseq,Tlseq]) => excrg_box_extract_safe(live_f,safe_f))
  // Context counterpart of `excrg_extract_safes`, wrapping `excrg_box_extract_safe_ctxt`.
  val excrg_extract_safes_ctxt = List((live_f:Tlrule[Tlseq,Tlseq], safe_f:Tlrule[Tlseq,Tlseq]) => excrg_box_extract_safe_ctxt(live_f,safe_f))

} /* end of object ExcRgboxdia */
