package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.mvmatch.PatExpr
import kiv.mvmatch.PatPair.toPatPair
import kiv.prog.Prog
import kiv.signature.GlobalSig.{alphamv, phimv, vl2mv}
import kiv.parser.Parse.parse_patexpr

/**
 * Lemmas of Seqprogs, read by its rules only when they are used. The while* lemmas follow their
 * while siblings as the if* lemmas follow the if lemmas: without the skip step of while, so the
 * premises hold under \A instead of \A \W. The if forms unfold like the while forms of Seqprogs
 * ("whl", "itlwhl"); [PL last] is the program that takes no step.
 */
object SeqprogsLemmas {

  /** while as an if ("whl if"). */
  def prg_whl_if_lem: PatExpr = parse_patexpr(
    "[: $vl2 | while $phi do $alpha] <-> [: $vl2 | if $phi then {$alpha; while $phi do $alpha} else [PL last]]")

  /** The congruence of while* in its condition ("itlwhl lem 1"). */
  def prg_itlwhl_lem_1_lem: PatExpr = parse_patexpr(
    "   \\A ($Phi1 <-> $Phi2)\n           -> ([: $vl2 | while* $Phi1 do $alpha] -> [: $vl2 | while* $Phi2 do $alpha])")

  /** The congruence of while* in its body ("itlwhl lem 2"). */
  def prg_itlwhl_lem_2_lem: PatExpr = parse_patexpr(
    "   \\A ([: $vl2 | $alpha1] -> [: $vl2 | $alpha2])\n           -> ([: $vl2 | while* $phi do $alpha1] -> [: $vl2 | while* $phi do $alpha2])")

  /** while* as an if* ("itlwhl if"). */
  def prg_itlwhl_if_lem: PatExpr = parse_patexpr(
    "    [: $vl2 | while* $phi do $alpha]\n            <-> [: $vl2 | if* $phi then {[PL not last and [: $vl2 | $alpha]]; while* $phi do $alpha} else [PL last]]")

  /**
   * The frame of a call: the variables of vl2 the call does not write keep their values. The
   * equations come from Seqprogs.prg_call_weaken_tst and are added as ITL's "extract vars" adds
   * those of the variables a program does not assign.
   */
  lazy val prg_call_weaken0: Primtlrule[Tlseq, Tlseq, Param.LTLMT] = OperatorFct.primr_pmlem("call weaken",
    parse_patexpr("[: $vl2 | $alpha] <-> [: $vl2 | $alpha] and \\G $phi"),
    Param.mksparam[(List[Xov], Prog), Expr](toPatPair((vl2mv, alphamv)), phimv, Seqprogs.prg_call_weaken_tst))
}
