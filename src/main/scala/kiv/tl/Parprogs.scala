/*
 * Builds the rules and congruence lemmas for stepping a fair interleaving \|| as vals, so every
 * lemma text is parsed once, when the object is first used. Each rule is a lemma text that
 * par_rule turns into a Tlrule. The step rules get their computed variables from
 * ParprogsFct.par_ilv_stp_sparam, which turns the double-primed variables of the stepping side
 * into fresh statics vl0, with tau0 and phi0. The four first lemmas are paired with hash keys and
 * exported both as strategies and as strategy functions. PrepareToplevel applies par_ilv before
 * the step and the lst, wstp, blck, stp and bstp rules after it, and prepares the formula again
 * after each bstp rule.
 */
package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig.{blck0mv, blckmv, false_op, phi0mv, phimv, tau0mv, tau3mv, taumv, true_op, vl0mv}
import kiv.util.Hashval
import kiv.util.Hashval.{hashval_vl_iparl, hashval_vl_iparlb, hashval_vl_iparr, hashval_vl_iparrb}
import Genrule.primrule_to_rule
import OperatorFct.primr_pmlem
import Param.{Paramfun, sparam_and, sparam_default, sparam_last, sparam_seq, sparam_stp, sparam_stutter}
import ParprogsFct.{par_ilv_stp_sparam, par_sparam_blockedp}
import StrategyFct.{prims_dnf, prims_lem, prims_to_s, prims_to_sfun, s_set_hash}

/**
 * The lemmas of the fair interleaving \|| of programs (those of \||nf are Nfpar's). Its step is
 * written as Nfpar writes that of \||nf: fairness restricts only the infinite runs, so the left
 * or the right side steps (\<|| and \||>, with the other side blocked \||b> and \<||b), and the
 * rest is again a fair interleaving. The step (PrepareToplevel) uses the first lemmas, which
 * bring the stepping side into its dnf, and the split and step rules; the other groups are
 * empty.
 */
object Parprogs {

  /**
   * Every group from here to par_lems is Nil. The fair interleaving adds no context split, context
   * lemma, liveness or safety extraction or plain lemma; only par_first_lems and
   * par_first_lem_funs below hold entries.
   */
  val par_context_splits: List[Tlrule[Tlseq, Tlseq]] = Nil
  val par_ctxtlem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val par_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  /**
   * An extraction entry takes two rules and returns the combined rule; with the list empty,
   * nothing is combined for \||.
   */
  val par_extract_lives: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_extract_lives_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_extract_safes: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_extract_safes_ctxt: List[(Tlrule[Tlseq, Tlseq], Tlrule[Tlseq, Tlseq]) => Tlrule[Tlseq, Tlseq]] = Nil
  val par_first_ctxtlems: List[Strategy[Tlseq, Tlseq]] = Nil
  val par_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = Nil
  val par_lems: List[Strategy[Tlseq, Tlseq]] = Nil

  /** The two sides of a (fair) interleaving change places, as "vl-nfilv com" of Nfpar does for \||nf. */
  val par_ilv_com0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_mlem("ilv com",
    kiv.parser.Parse.parse_patexpr("[: $vl2 | $alpha1 \\|| $alpha2] <-> [: $vl2 | $alpha2 \\|| $alpha1]"))
  /**
   * Rule form of par_ilv_com0. The lemma is symmetric, so a second application restores the
   * original formula.
   */
  val par_ilv_com: Tlrule[Tlseq, Tlseq] = Genrule.primrule_to_rule(par_ilv_com0)

  /**
   * The lemma text is parsed, primr_pmlem builds a named primitive rule, and primrule_to_rule
   * wraps it. The param function computes pattern variables that occur only on the right side,
   * such as $vl0, $tau0 and $phi0; sparam_default serves lemmas that have none. Every caller is a
   * val, so a syntax error in a lemma text surfaces when Parprogs is first accessed.
   */
  private def par_rule(name: String, lem: String, param: Paramfun = sparam_default): Tlrule[Tlseq, Tlseq] =
    primrule_to_rule(primr_pmlem(name, parse_patexpr(lem), param))

  /** Either side may step: the left or the right one steps (Nfpar's vl-nfilv). */
  val par_ilv: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilv",
"""    [: $vl2 | $tau1 ::- $alpha \|| $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- $alpha \<|| $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- $alpha \||> $tau2 ::- $beta]""")

  // the stepping side: the left one of \<|| and \||b>, the right one of \||> and \<||b
  val par_ilvl_lem0: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("vl-ilvl lem", parse_patexpr(
"""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \<|| $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \<|| $tau2 ::- $beta] )""")))
  /**
   * For \<||b the stepping side is the right argument: $alpha1 stands after the operator and is
   * rewritten in place, while the blocked left side $beta stays unchanged.
   */
  val par_ilvlb_lem0: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("vl-ilvlb lem", parse_patexpr(
"""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- $alpha2] )""")))
  val par_ilvr_lem0: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("vl-ilvr lem", parse_patexpr(
"""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- $alpha1]
                -> [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- $alpha2] )""")))
  /**
   * For \||b> the stepping side is the left argument, mirroring par_ilvlb_lem0.
   */
  val par_ilvrb_lem0: Primstrategy[Tlseq, Tlseq] = prims_dnf(prims_lem("vl-ilvrb lem", parse_patexpr(
"""   \E ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])
            -> (   [: $vl2 | $tau1 ::- $alpha1 \||b> $tau2 ::- $beta]
                -> [: $vl2 | $tau1 ::- $alpha2 \||b> $tau2 ::- $beta] )""")))

  /**
   * Each key belongs to the operator its lemma matches: iparl with \<||, iparlb with \<||b, iparr
   * with \||>, iparrb with \||b>. Both exported lists are mapped from this one list, so they keep
   * the same order and the same keys.
   */
  private val par_first_prims: List[(Hashval, Primstrategy[Tlseq, Tlseq])] =
    List((hashval_vl_iparl, par_ilvl_lem0), (hashval_vl_iparlb, par_ilvlb_lem0), (hashval_vl_iparr, par_ilvr_lem0),
         (hashval_vl_iparrb, par_ilvrb_lem0))
  /**
   * s_set_hash attaches the operator key to each strategy.
   */
  val par_first_lems: List[Strategy[Tlseq, Tlseq]] = par_first_prims.map { case (h, p) => s_set_hash(h, prims_to_s(p)) }
  val par_first_lem_funs: List[(Hashval, StrategyFct.Tlsfun)] = par_first_prims.map { case (h, p) => (h, prims_to_sfun(p)) }

  // the left side steps (Nfpar's vl-nfilvl rules)
  val par_ilvl_lst_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvl lst",
"""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<|| $tau2 ::- $beta]
             <-> tl-dnf($tau0 and true and $blck0, true, \W true) and [: $vl2 | $beta]""",
    sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * The weak next \W phi splits into two cases: the side ends now (last) or it takes a strong step
   * \X phi. The lst and blck rules then handle the two cases.
   */
  val par_ilvl_wstp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvl wstp",
"""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \W $phi)] \<|| $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, last)] \<|| $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta] """)
  /**
   * A blocked flag of true is split into not blocked and blocked. stp then matches the first case;
   * bstp, through par_sparam_blockedp, accepts blocked or not blocked.
   */
  val par_ilvl_blck_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvl blck",
"""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, true, \X $phi)] \<|| $tau2 ::- $beta]
            <->    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta]
                or [: $vl2 | $tau1 ::- [PL tl-dnf($tau, blocked, \X $phi)] \<|| $tau2 ::- $beta] """)
  /**
   * Passed as mpat: after matching, its variables, including those of the other side $beta and of
   * the scheduling formulas $tau1 and $tau2, are among those the fresh vl0 must avoid.
   */
  private val par_ilvl_pat = parse_patexpr("$tau1 and ($tau2 -> [: $vl2 | $beta])")
  /**
   * par_ilv_stp_app fails unless Param.TL_blckp holds for the first argument, here false_op.
   * Example: for tau = x' = x + 1 and y'' = y', only y is double-primed, so vl0 is one fresh
   * static v0, tau0 = x' = x + 1 and v0 = y', and phi0 = (y = v0). With no double primes, vl0 is
   * empty, tau0 is tau and phi0 is true.
   */
  val par_ilvl_stp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvl stp",
"""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, not blocked, \X $phi)] \<|| $tau2 ::- $beta]
             <-> ex $vl0. tl-dnf(not $tau2 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \|| $tau2 ::- $beta] )""",
    par_ilv_stp_sparam(false_op, taumv, phimv, par_ilvl_pat, vl0mv, tau0mv, phi0mv))
  /**
   * sparam_seq runs sparam_stutter first; the tau3 it produces is the step that par_ilv_stp_sparam
   * then splits, with true_op as the blocked argument. The result is \<||b, in which the right
   * side must step next.
   */
  val par_ilvl_bstp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvl bstp",
"""    [: $vl2 | $tau1 ::- [PL tl-dnf($tau, $blck, \X $phi)] \<|| $tau2 ::- $beta]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- [PL $phi0 and $phi] \<||b $tau2 ::- $beta] """,
    sparam_and(par_sparam_blockedp(blckmv),
               sparam_seq(sparam_stutter(taumv, true_op, tau3mv, true_op),
                          par_ilv_stp_sparam(true_op, tau3mv, phimv, par_ilvl_pat, vl0mv, tau0mv, phi0mv))))

  // the right side steps (Nfpar's vl-nfilvr rules)
  val par_ilvr_lst_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvr lst",
"""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
             <-> tl-dnf($tau0 and $blck0, true, \W true) and [: $vl2 | $beta]""",
    sparam_and(sparam_stp(taumv, blckmv), sparam_last(taumv, blckmv, tau0mv, blck0mv)))
  /**
   * Mirror of par_ilvl_wstp_h for the right side.
   */
  val par_ilvr_wstp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvr wstp",
"""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, last)]]
                or [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]] """)
  val par_ilvr_blck_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvr blck",
"""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, true, \X $phi)]]
            <->    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
                or [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, blocked, \X $phi)]] """)
  /**
   * Mirror of par_ilvl_pat with the sides swapped; it serves the same purpose of keeping vl0
   * fresh.
   */
  private val par_ilvr_pat = parse_patexpr("($tau1 -> [: $vl2 | $beta]) and $tau2")
  val par_ilvr_stp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvr stp",
"""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, not blocked, \X $phi)]]
             <-> ex $vl0. tl-dnf(not $tau1 and $tau0, not blocked,
                                 \X [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] )""",
    par_ilv_stp_sparam(false_op, taumv, phimv, par_ilvr_pat, vl0mv, tau0mv, phi0mv))
  /**
   * Mirror of par_ilvl_bstp_h; the result is \||b>, in which the left side must step next.
   */
  val par_ilvr_bstp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvr bstp",
"""    [: $vl2 | $tau1 ::- $beta \||> $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. $tau0 and [: $vl2 | $tau1 ::- $beta \||b> $tau2 ::- [PL $phi0 and $phi]]""",
    sparam_and(par_sparam_blockedp(blckmv),
               sparam_seq(sparam_stutter(taumv, true_op, tau3mv, true_op),
                          par_ilv_stp_sparam(true_op, tau3mv, phimv, par_ilvr_pat, vl0mv, tau0mv, phi0mv))))

  // the other side is blocked, the right one steps (Nfpar's vl-nfilvlb rules)
  val par_ilvlb_lst_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvlb lst",
"""    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, true, last)]] <-> false""")
  /**
   * In a plain string literal the backslashes of \|| and \X must be doubled, unlike the
   * triple-quoted lemmas. The pattern is the interleaving that results, used so that vl0 avoids
   * its variables.
   */
  private val par_ilvlb_pat = parse_patexpr("[: $vl2 | $tau1 ::- $beta \\|| $tau2 ::- [PL tl-dnf($tau, $blck, \\X $phi)]]")
  /**
   * Here the matched $blck is the mblck argument, so Param.TL_blckp must hold for the side's own
   * flag, which passes unchanged into the result. The interleaving returns to fair \||.
   */
  val par_ilvlb_stp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvlb stp",
"""    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck, \X [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] )""",
    par_ilv_stp_sparam(blckmv, taumv, phimv, par_ilvlb_pat, vl0mv, tau0mv, phi0mv))
  /**
   * No last case is split off; the right side is that of par_ilvlb_stp_h, with \W read as \X.
   */
  val par_ilvlb_wstp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvlb wstp",
"""    [: $vl2 | $tau1 ::- $beta \<||b $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)]]
             <-> ex $vl0. tl-dnf($tau0, $blck, \X [: $vl2 | $tau1 ::- $beta \|| $tau2 ::- [PL $phi0 and $phi]] )""",
    par_ilv_stp_sparam(blckmv, taumv, phimv, par_ilvlb_pat, vl0mv, tau0mv, phi0mv))

  // the other side is blocked, the left one steps (Nfpar's vl-nfilvrb rules)
  val par_ilvrb_lst_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvrb lst",
"""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, true, last)] \||b> $tau1 ::- $beta] <-> false""")
  /**
   * Same as par_ilvlb_pat with the operand order swapped: here the stepping side is written first,
   * as $tau2.
   */
  private val par_ilvrb_pat = parse_patexpr("[: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \\X $phi)] \\|| $tau1 ::- $beta]")
  val par_ilvrb_stp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvrb stp",
"""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \X $phi)] \||b> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck, \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \|| $tau1 ::- $beta] )""",
    par_ilv_stp_sparam(blckmv, taumv, phimv, par_ilvrb_pat, vl0mv, tau0mv, phi0mv))
  val par_ilvrb_wstp_h: Tlrule[Tlseq, Tlseq] = par_rule("vl-ilvrb wstp",
"""    [: $vl2 | $tau2 ::- [PL tl-dnf($tau, $blck, \W $phi)] \||b> $tau1 ::- $beta]
             <-> ex $vl0. tl-dnf($tau0, $blck, \X [: $vl2 | $tau2 ::- [PL $phi0 and $phi] \|| $tau1 ::- $beta] )""",
    par_ilv_stp_sparam(blckmv, taumv, phimv, par_ilvrb_pat, vl0mv, tau0mv, phi0mv))
}
