package kiv.tl

import kiv.parser.Parse
import kiv.util.Hashval
import Genrule.r_make
import OperatorFct.primr_mlem

/**
 * The interval temporal logic lemmas with exception specifications.
 */
object ExcITL {

  // The lemma groups of Tlall. The lemmas of ITL carry a rule into the parts of a composition,
  // a tlprefix, a star or a program formula; they speak of whole runs, so they hold as they
  // are when runs may end with an exception. The groups are those of ITL.

  lazy val excitl_context_splits: List[Tlrule[Tlseq, Tlseq]] = ITL.itl_context_splits
  lazy val excitl_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ITL.itl_ctxtlem_funs
  lazy val excitl_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ITL.itl_ctxtlems
  lazy val excitl_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ITL.itl_extract_lives
  lazy val excitl_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ITL.itl_extract_lives_ctxt
  lazy val excitl_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ITL.itl_extract_safes
  lazy val excitl_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = ITL.itl_extract_safes_ctxt
  lazy val excitl_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = ITL.itl_first_ctxtlems
  lazy val excitl_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ITL.itl_first_lem_funs
  lazy val excitl_first_lems: List[Strategy[Tlseq, Tlseq]] = ITL.itl_first_lems
  lazy val excitl_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = ITL.itl_lem_funs
  lazy val excitl_lems: List[Strategy[Tlseq, Tlseq]] = ITL.itl_lems

  /**
   * The end of the first part of a composition is marked, as by the ITL rule: either alpha does
   * not end, or a fresh static marker tau holds exactly at its end. The lemma speaks of where
   * alpha ends, not of how; when alpha ends with an exception, [PL ...]; beta ends there as
   * well (the rules of RGcomp read that from lastexc()), so the ITL lemma holds as it is.
   */
  val excitl_comp_term: Tlrule[Tlseq, Tlseq] = r_make("comp term", (state: Tlstate[Tlseq]) => excitl_comp_term_tst(state))
  def excitl_comp_term_tst(state: Tlstate[Tlseq]): List[(String, () => Tlstate[Tlseq])] = ITL.itl_comp_term.r_func(state)

  /**
   * A first component of a composition whose step ends its run (with definedness, last and not
   * lastexc()): the rest goes on after it, as by ITL's comp step last.
   */
  private val parsedvalue_comp_step_last = Parse.parse_patexpr(
"""    [: $vl2 | [PL tl-dnf($tau, $blck, \X (last and not lastexc()))]; $beta]
                        <-> tl-dnf($tau, $blck, \X [: $vl2 | $beta])""")
  val excitl_comp_step_last_h: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(primr_mlem("comp step last", parsedvalue_comp_step_last))

  /**
   * A first component whose step ends its run with the exception op ends the composition with
   * it: the rest does not run.
   */
  private val parsedvalue_comp_step_exc = Parse.parse_patexpr(
"""    [: $vl2 | [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))]; $beta]
                        <-> tl-dnf($tau, $blck, \X (last and lastexc($op)))""")
  val excitl_comp_step_exc_h: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(primr_mlem("comp step exc", parsedvalue_comp_step_exc))

  /** The variables a program does not assign keep their values, whether it ends with an exception or not. */
  val excitl_varprogexpr_extractvars: Tlrule[Tlseq, Tlseq] = ITL.itl_varprogexpr_extractvars
}
