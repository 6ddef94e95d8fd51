/*
 * Defines rewrite rules for rely-guarantee box ([: ... ]) and diamond (\<: ... \>) formulas whose
 * program is skip, pblocked or abort. Every rule follows one path: a pattern equivalence is parsed
 * once when the object is initialised, turned into a primitive lemma, and wrapped twice. Most
 * lemmas carry a parameter condition; the last-step rules and dia abort do not. The Tlrule wrapper
 * runs the lemma's test function at once but puts its application function behind a thunk. The
 * matching _fun method runs test and application back to back and returns the new state.
 */
package kiv.tl



import kiv.parser
import kiv.signature.GlobalSig

/**
A tlrule carries a hash, a name and a rule function.
The rule function maps a state to a list of (rule name, unit -> state) pairs.
<ul>
<li>Checking for applicability of rule (and generating rule instances) can be separated from rule application
<li>Good for backtracking - only states returned by the rule function can be backtracked into.
<li>Backtracking over arguments possible (if more than one instance was generated)
</ul>
*/
object RGskipabort{
/**
 * For ($Phi; $esl), box skip is equivalent to a single step. If $tau0 holds, the program is not
 * blocked and the next state is last with no exceptional end, then the step must satisfy $Guar and
 * take $INV to $INVp. Under $Rely and $INV -> $INVd, the next state must also satisfy $Phi.
 */
private val parsedvalue5094 = parser.Parse.parse_patexpr(
"""     [: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl)
             <-> (   $tau0 and not blocked and \X (last and not lastexc())
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
/**
 * sparam_and joins two checks: one over the invariant meta-variables for $INV, $INVp and $INVd,
 * and one relating $vl2 to $tau0. Every primr_pmlem rule below reuses this pair unchanged, so a
 * change here must be repeated in each of them.
 */
val excrg_box_skip0 = OperatorFct.primr_pmlem("rgbox skip", parsedvalue5094,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
/**
 * The test function runs when the rule is queried, so matching work happens before any rewrite.
 * The returned list has exactly one entry, whose thunk rewrites only when forced. No second
 * instance ever exists to backtrack into.
 */
val excrg_box_skip = new Tlrule(excrg_box_skip0.primr_hash, excrg_box_skip0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_skip0.primr_testfunc(state)
                (excrg_box_skip0.primr_name, (() => excrg_box_skip0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Skips the named-thunk list and applies the lemma directly. It tests, then applies with that test
 * result, and returns the rewritten state.
 */
def excrg_box_skip_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_skip0.primr_testfunc(state)
  val rulestate = excrg_box_skip0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * The right side is the same as for box skip. $Run appears only on the left, so the rewrite drops
 * it.
 */
private val parsedvalue5095 = parser.Parse.parse_patexpr(
"""     \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl)
             <-> (   $tau0 and not blocked and \X (last and not lastexc())
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
/**
 * Uses the same parameter condition and invariant handling as the box form, so both rewrite alike
 * apart from the operator they match.
 */
val excrg_dia_skip0 = OperatorFct.primr_pmlem("rgdia skip", parsedvalue5095,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
/**
 * Eager test, lazy application and a single-entry list, as for the box form.
 */
val excrg_dia_skip = new Tlrule(excrg_dia_skip0.primr_hash, excrg_dia_skip0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_skip0.primr_testfunc(state)
                (excrg_dia_skip0.primr_name, (() => excrg_dia_skip0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct test-then-apply counterpart of the diamond skip rule.
 */
def excrg_dia_skip_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_skip0.primr_testfunc(state)
  val rulestate = excrg_dia_skip0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * This split form matches a plain $Phi with no $esl and drops the lastexc condition on the next
 * state. The result has two conjuncts: the first asks for $Guar and $INV -> $INVp under the guard.
 * The second repeats the guard, adds those facts plus $Rely and $INV -> $INVd as hypotheses, and
 * concludes \X $Phi, so each conjunct can be proved on its own.
 */
private val parsedvalue5096 = parser.Parse.parse_patexpr(
"""     [: $vl2 | $Rely, $Guar, $INV, skip] $Phi
             <->     ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                 and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
/**
 * Uses the same parameter condition as the unsplit rule, so both need identical invariant and
 * $vl2/$tau0 bindings.
 */
val excrg_box_skip_split0 = OperatorFct.primr_pmlem("rgbox skip split", parsedvalue5096,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_box_skip_split = new Tlrule(excrg_box_skip_split0.primr_hash, excrg_box_skip_split0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_skip_split0.primr_testfunc(state)
                (excrg_box_skip_split0.primr_name, (() => excrg_box_skip_split0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Returns the conjunction state produced by the split lemma.
 */
def excrg_box_skip_split_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_skip_split0.primr_testfunc(state)
  val rulestate = excrg_box_skip_split0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Diamond counterpart of the split rule; $Run again does not survive on the right side.
 */
private val parsedvalue5097 = parser.Parse.parse_patexpr(
"""     \<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> $Phi
             <->    ($tau0 and not blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
val excrg_dia_skip_split0 = OperatorFct.primr_pmlem("rgdia skip split", parsedvalue5097,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
/**
 * Wraps the lemma with one named thunk, like every other Tlrule here.
 */
val excrg_dia_skip_split = new Tlrule(excrg_dia_skip_split0.primr_hash, excrg_dia_skip_split0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_skip_split0.primr_testfunc(state)
                (excrg_dia_skip_split0.primr_name, (() => excrg_dia_skip_split0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of the diamond split lemma.
 */
def excrg_dia_skip_split_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_skip_split0.primr_testfunc(state)
  val rulestate = excrg_dia_skip_split0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * When the current state is last, box skip over ($Phi; $esl) simplifies to true. The premise last
 * is part of the pattern, not a parameter condition.
 */
private val parsedvalue5102 = parser.Parse.parse_patexpr(
"""last -> ([: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl) <-> true)""")
/**
 * prop_primmlem_pre takes only the name and the pattern. No invariant or $vl2/$tau0 check is
 * attached, unlike the primr_pmlem rules above.
 */
val excrg_box_last_skip0 = PropSimp.prop_primmlem_pre("rgbox last skip", parsedvalue5102)
val excrg_box_last_skip = new Tlrule(excrg_box_last_skip0.primr_hash, excrg_box_last_skip0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_last_skip0.primr_testfunc(state)
                (excrg_box_last_skip0.primr_name, (() => excrg_box_last_skip0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Applies the last-step simplification at once.
 */
def excrg_box_last_skip_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_last_skip0.primr_testfunc(state)
  val rulestate = excrg_box_last_skip0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Diamond form of the last-step simplification; it also yields true under last.
 */
private val parsedvalue5103 = parser.Parse.parse_patexpr(
"""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl) <-> true)""")
/**
 * Built without a parameter condition, like its box counterpart.
 */
val excrg_dia_last_skip0 = PropSimp.prop_primmlem_pre("rgdia last skip", parsedvalue5103)
val excrg_dia_last_skip = new Tlrule(excrg_dia_last_skip0.primr_hash, excrg_dia_last_skip0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_last_skip0.primr_testfunc(state)
                (excrg_dia_last_skip0.primr_name, (() => excrg_dia_last_skip0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of the diamond last-skip lemma.
 */
def excrg_dia_last_skip_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_last_skip0.primr_testfunc(state)
  val rulestate = excrg_dia_last_skip0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Same shape as box skip, except the guard needs blocked instead of not blocked. The same
 * guarantee, invariant and $Phi obligations then hold for a blocked step.
 */
private val parsedvalue5094p = parser.Parse.parse_patexpr(
"""     [: $vl2 | $Rely, $Guar, $INV, pblocked] ($Phi; $esl)
             <-> (   $tau0 and blocked and \X (last and not lastexc())
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
/**
 * Reuses the skip rules' parameter condition, so pblocked and skip rules need the same bindings.
 */
val excrg_box_pblocked0 = OperatorFct.primr_pmlem("rgbox pblocked", parsedvalue5094p,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_box_pblocked = new Tlrule(excrg_box_pblocked0.primr_hash, excrg_box_pblocked0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_pblocked0.primr_testfunc(state)
                (excrg_box_pblocked0.primr_name, (() => excrg_box_pblocked0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of box pblocked.
 */
def excrg_box_pblocked_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_pblocked0.primr_testfunc(state)
  val rulestate = excrg_box_pblocked0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Diamond pblocked; the right side equals the box pblocked one, and $Run is dropped.
 */
private val parsedvalue5095p = parser.Parse.parse_patexpr(
"""     \<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> ($Phi; $esl)
             <-> (   $tau0 and blocked and \X (last and not lastexc())
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi))""")
/**
 * Same parameter condition as the box form.
 */
val excrg_dia_pblocked0 = OperatorFct.primr_pmlem("rgdia pblocked", parsedvalue5095p,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_dia_pblocked = new Tlrule(excrg_dia_pblocked0.primr_hash, excrg_dia_pblocked0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_pblocked0.primr_testfunc(state)
                (excrg_dia_pblocked0.primr_name, (() => excrg_dia_pblocked0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of diamond pblocked.
 */
def excrg_dia_pblocked_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_pblocked0.primr_testfunc(state)
  val rulestate = excrg_dia_pblocked0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * Split form for a plain $Phi with a blocked guard. As with skip split, the second conjunct
 * repeats the guard and assumes the guarantee facts before concluding \X $Phi.
 */
private val parsedvalue5096p = parser.Parse.parse_patexpr(
"""     [: $vl2 | $Rely, $Guar, $INV, pblocked] $Phi
             <->     ($tau0 and blocked and \X last -> $Guar and ($INV -> $INVp))
                 and ($tau0 and blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
/**
 * Same parameter condition as the unsplit pblocked rule.
 */
val excrg_box_pblocked_split0 = OperatorFct.primr_pmlem("rgbox pblocked split", parsedvalue5096p,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_box_pblocked_split = new Tlrule(excrg_box_pblocked_split0.primr_hash, excrg_box_pblocked_split0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_pblocked_split0.primr_testfunc(state)
                (excrg_box_pblocked_split0.primr_name, (() => excrg_box_pblocked_split0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Returns the two-conjunct state from the split.
 */
def excrg_box_pblocked_split_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_pblocked_split0.primr_testfunc(state)
  val rulestate = excrg_box_pblocked_split0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Diamond pblocked split; its right side matches the box version.
 */
private val parsedvalue5097p = parser.Parse.parse_patexpr(
"""     \<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> $Phi
             <->    ($tau0 and blocked and \X last -> $Guar and ($INV -> $INVp))
                  and ($tau0 and blocked and \X last and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi)""")
/**
 * Same parameter condition as the other pblocked rules.
 */
val excrg_dia_pblocked_split0 = OperatorFct.primr_pmlem("rgdia pblocked split", parsedvalue5097p,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_dia_pblocked_split = new Tlrule(excrg_dia_pblocked_split0.primr_hash, excrg_dia_pblocked_split0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_pblocked_split0.primr_testfunc(state)
                (excrg_dia_pblocked_split0.primr_name, (() => excrg_dia_pblocked_split0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of diamond pblocked split.
 */
def excrg_dia_pblocked_split_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_pblocked_split0.primr_testfunc(state)
  val rulestate = excrg_dia_pblocked_split0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * Under last, box pblocked over ($Phi; $esl) simplifies to true, as skip does.
 */
private val parsedvalue5102p = parser.Parse.parse_patexpr(
"""last -> ([: $vl2 | $Rely, $Guar, $INV, pblocked] ($Phi; $esl) <-> true)""")
/**
 * Built without a parameter condition.
 */
val excrg_box_last_pblocked0 = PropSimp.prop_primmlem_pre("rgbox last pblocked", parsedvalue5102p)
val excrg_box_last_pblocked = new Tlrule(excrg_box_last_pblocked0.primr_hash, excrg_box_last_pblocked0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_last_pblocked0.primr_testfunc(state)
                (excrg_box_last_pblocked0.primr_name, (() => excrg_box_last_pblocked0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of box last pblocked.
 */
def excrg_box_last_pblocked_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_last_pblocked0.primr_testfunc(state)
  val rulestate = excrg_box_last_pblocked0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Diamond last-pblocked simplification to true.
 */
private val parsedvalue5103p = parser.Parse.parse_patexpr(
"""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> ($Phi; $esl) <-> true)""")
/**
 * Built without a parameter condition.
 */
val excrg_dia_last_pblocked0 = PropSimp.prop_primmlem_pre("rgdia last pblocked", parsedvalue5103p)
val excrg_dia_last_pblocked = new Tlrule(excrg_dia_last_pblocked0.primr_hash, excrg_dia_last_pblocked0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_last_pblocked0.primr_testfunc(state)
                (excrg_dia_last_pblocked0.primr_name, (() => excrg_dia_last_pblocked0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of diamond last pblocked.
 */
def excrg_dia_last_pblocked_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_last_pblocked0.primr_testfunc(state)
  val rulestate = excrg_dia_last_pblocked0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * Box abort unrolls one step. The guard needs only $tau0 and not blocked, with no last
 * requirement. Under \X the right side holds the same box abort formula again, so each application
 * leaves an unchanged copy for the next state.
 */
private val parsedvalue5104 = parser.Parse.parse_patexpr(
"""    [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl)
            <->    $tau0 and not blocked
                -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl))""")
/**
 * Same parameter condition as the skip and pblocked rules.
 */
val excrg_box_abort0 = OperatorFct.primr_pmlem("rgbox abort", parsedvalue5104,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_box_abort = new Tlrule(excrg_box_abort0.primr_hash, excrg_box_abort0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_abort0.primr_testfunc(state)
                (excrg_box_abort0.primr_name, (() => excrg_box_abort0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Returns the one-step unrolled state.
 */
def excrg_box_abort_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_abort0.primr_testfunc(state)
  val rulestate = excrg_box_abort0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * Split form of the abort unrolling. The first conjunct is the guarantee and invariant step. The
 * second assumes it together with $Rely and $INV -> $INVd, then carries the unchanged box abort
 * formula into the next state.
 */
private val parsedvalue5105 = parser.Parse.parse_patexpr(
"""    [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl)
            <->      ($tau0 and not blocked -> $Guar and ($INV -> $INVp))
                 and (   $tau0 and not blocked and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd)
                      -> \X [: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl))""")
/**
 * Same parameter condition as the unsplit abort rule.
 */
val excrg_box_abort_split0 = OperatorFct.primr_pmlem("rgbox abort split", parsedvalue5105,
Param.sparam_and(RGbasic.sparam_exc_invpd(GlobalSig.invmv, GlobalSig.invpmv, GlobalSig.invdmv), 
                  Param.sparam_eqlist(GlobalSig.vl2mv, GlobalSig.tau0mv)))
val excrg_box_abort_split = new Tlrule(excrg_box_abort_split0.primr_hash, excrg_box_abort_split0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_abort_split0.primr_testfunc(state)
                (excrg_box_abort_split0.primr_name, (() => excrg_box_abort_split0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of box abort split.
 */
def excrg_box_abort_split_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_abort_split0.primr_testfunc(state)
  val rulestate = excrg_box_abort_split0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * Diamond abort is replaced by the negation of a box abort that keeps only $vl2. $Rely, $Guar,
 * $INV, $Run, $Phi and $esl all vanish from the result.
 */
private val parsedvalue5106 = parser.Parse.parse_patexpr(
"""    \<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> ($Phi; $esl)  <-> not [: $vl2 | abort ]""")
/**
 * primr_mlem builds the lemma from name and pattern alone, with no parameter condition, unlike box
 * abort.
 */
val excrg_dia_abort0 = OperatorFct.primr_mlem("rgdia abort", parsedvalue5106)
val excrg_dia_abort = new Tlrule(excrg_dia_abort0.primr_hash, excrg_dia_abort0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_abort0.primr_testfunc(state)
                (excrg_dia_abort0.primr_name, (() => excrg_dia_abort0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of diamond abort.
 */
def excrg_dia_abort_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_abort0.primr_testfunc(state)
  val rulestate = excrg_dia_abort0.primr_appfunc(state, rulearg)
  rulestate
}



/**
 * Under last, box abort over ($Phi; $esl) simplifies to true, as for skip and pblocked.
 */
private val parsedvalue5110 = parser.Parse.parse_patexpr(
"""last -> ([: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl) <-> true)""")
/**
 * Built without a parameter condition.
 */
val excrg_box_last_abort0 = PropSimp.prop_primmlem_pre("rgbox last abort", parsedvalue5110)
val excrg_box_last_abort = new Tlrule(excrg_box_last_abort0.primr_hash, excrg_box_last_abort0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_box_last_abort0.primr_testfunc(state)
                (excrg_box_last_abort0.primr_name, (() => excrg_box_last_abort0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of box last abort.
 */
def excrg_box_last_abort_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_box_last_abort0.primr_testfunc(state)
  val rulestate = excrg_box_last_abort0.primr_appfunc(state, rulearg)
  rulestate
}


/**
 * Diamond last-abort simplification to true.
 */
private val parsedvalue5111 = parser.Parse.parse_patexpr(
"""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> ($Phi; $esl) <-> true)""")
/**
 * Built without a parameter condition.
 */
val excrg_dia_last_abort0 = PropSimp.prop_primmlem_pre("rgdia last abort", parsedvalue5111)
val excrg_dia_last_abort = new Tlrule(excrg_dia_last_abort0.primr_hash, excrg_dia_last_abort0.primr_name, 
((state: Tlstate[Tlseq]) => { val rulearg = excrg_dia_last_abort0.primr_testfunc(state)
                (excrg_dia_last_abort0.primr_name, (() => excrg_dia_last_abort0.primr_appfunc(state, rulearg)))::Nil }))
/**
 * Direct application of diamond last abort.
 */
def excrg_dia_last_abort_fun(state : Tlstate[Tlseq]) = {
  val rulearg = excrg_dia_last_abort0.primr_testfunc(state)
  val rulestate = excrg_dia_last_abort0.primr_appfunc(state, rulearg)
  rulestate
}

}
