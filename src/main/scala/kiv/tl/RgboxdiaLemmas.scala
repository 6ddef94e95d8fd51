/*
 * Temporal-logic rules for rely-guarantee boxes and diamonds, each built from a pattern that is
 * parsed on first use because every value is lazy. Box and diamond rules come in pairs that differ
 * only in the extra $Run argument of the diamond. Rules made with primr_pmlem take a parameter
 * function that runs on the match and binds meta variables found only on the right side. Rules
 * made with prop_primmlem_pre take none, so their right side must use only variables bound by the
 * left side.
 */
package kiv.tl

import kiv.parser.Parse.parse_patexpr
import kiv.signature.GlobalSig.{alphamv, betamv, invdmv, invmv, invpmv, parasgmv, psimv, tau0mv, vl2mv, vlmv}
import OperatorFct.primr_pmlem
import Param.{LTLMT, sparam_and, sparam_eqlist}
import PropSimp.prop_primmlem_pre

/**
 * Rules of Rgboxdia, read by its functions only when they are used. They are the rules of
 * RGatomic and ExcRgboxdia without exception specifications, formed as the rules of Rgboxdia are
 * formed from their siblings there: the post formula ($Phi; $esl) is $Phi, sparam_exc_invpd is
 * sparam_invpd, and the parameters of the exception specifications fall away.
 */
object RgboxdiaLemmas {
  /** await in a rely-guarantee box (diamond), and with last. */
  lazy val rg_box_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("rgbox awt", parse_patexpr(
    """[: $vl2 | $Rely, $Guar, $INV, await $phi] $Phi
            <->     ($phi and last -> $Phi)
                and (   not $phi and $tau0 and not last and blocked
                     ->     $Guar and ($INV -> $INVp)
                        and (   $Rely and ($INV -> $INVd)
                             -> \X [: $vl2 | $Rely, $Guar, $INV, await $phi] $Phi))"""),
    sparam_and(Rgboxdia.sparam_invpd(invmv, invpmv, invdmv), sparam_eqlist(vl2mv, tau0mv)))
  /**
   * The diamond twin of rg_box_awt0, with the same one-step unfolding and the same parameter
   * function, so $INVp, $INVd and $tau0 are filled exactly as in the box rule; $Run is carried
   * unchanged into the \X successor.
   */
  lazy val rg_dia_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("rgdia awt", parse_patexpr(
    """\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \> $Phi
            <->     ($phi and last -> $Phi)
                and (   not $phi and $tau0 and not last and blocked
                     ->    $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd)
                        -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \> $Phi))"""),
    sparam_and(Rgboxdia.sparam_invpd(invmv, invpmv, invdmv), sparam_eqlist(vl2mv, tau0mv)))
  /**
   * In the last state an await cannot wait, so the box reduces to the implication from its
   * condition to the post formula. No parameter function is needed because $phi and $Phi are both
   * bound by the left side.
   */
  lazy val rg_box_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox last await", parse_patexpr(
    """last -> ([: $vl2 | $Rely, $Guar, $INV, await $phi] $Phi <-> ($phi -> $Phi))"""))
  /**
   * As for the box, the last state drops $vl2, $Rely, $Guar, $INV and $Run, leaving only $phi ->
   * $Phi.
   */
  lazy val rg_dia_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia last await", parse_patexpr(
    """last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, await $phi \> $Phi <-> ($phi -> $Phi))"""))

  /** A formula used as the program of a rely-guarantee box (diamond). */
  lazy val rg_box_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("rgbox progexpr dual", parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, [PL $phi]] $Phi
        <-> ($phi -> ($Rely and ($INVp -> $INVd)) -+-> (last :: $Phi; $Guar and ($INV -> $INVp)))"""),
    Rgboxdia.sparam_invpd(invmv, invpmv, invdmv))
  /**
   * Differs from the box form by the conjunct \F last, so the diamond also requires that the run
   * ends. $INVp and $INVd come from the same sparam_invpd call as in the box rule.
   */
  lazy val rg_dia_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("rgdia progexpr dual", parse_patexpr(
    """\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $phi] \> $Phi
                 <-> ($phi -> ($Rely and ($INVp -> $INVd) -+-> (last :: $Phi; $Guar and ($INV -> $INVp))) and \F last)"""),
    Rgboxdia.sparam_invpd(invmv, invpmv, invdmv))

  /** An atomic block in a rely-guarantee box (diamond). */
  lazy val prg_rgbox_atomic_ptl_rule: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("rgbox atomic", parse_patexpr(
    """ [: $vl2 | $Rely, $Guar, $INV, atomic $phi { $alpha } ] $Phi
                                                     <-> [: $vl2 | $Rely, $Guar, $INV, if* $phi and \<| $beta \|> true then
                                                                                         choose* $vl with $psi in $parasg
                                                                                       else
                                                                                         pblocked; atomic $phi { $alpha } ] $Phi"""),
    Seqprogs.sparam_atomic(vl2mv, alphamv, betamv, vlmv, psimv, parasgmv))
  /**
   * Unfolds one attempt of the atomic block. If $phi holds and $alpha can terminate, a final state
   * is chosen; otherwise the step is pblocked and the block is tried again. sparam_atomic receives
   * the same meta variables as in prg_rgbox_atomic_ptl_rule.
   */
  lazy val prg_rgdia_atomic_ptl_rule: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_pmlem("rgdia atomic", parse_patexpr(
    """ \<: $vl2 | $Rely, $Guar, $INV, $Run, atomic $phi { $alpha } \> $Phi
                                                     <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, if* $phi and \<| $beta \|> true then
                                                                                                choose* $vl with $psi in $parasg
                                                                                              else
                                                                                                pblocked; atomic $phi { $alpha } \> $Phi"""),
    Seqprogs.sparam_atomic(vl2mv, alphamv, betamv, vlmv, psimv, parasgmv))
}
