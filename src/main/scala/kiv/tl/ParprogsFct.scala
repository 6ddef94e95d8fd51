package kiv.tl

import kiv.expr.Expr
import kiv.expr.PExpr
import kiv.printer.Prettyprint.lformat
import kiv.prog.{IntPar, PrecLeft, PrecRight, PrecSame, Prog}
import kiv.util.{Basicfuns, Typeerror}
import kiv.mvmatch.{Pat, PatExpr, PatVl}
import kiv.mvmatch.PatPair.toPatPair
import kiv.expr.{FormulaPattern, Xov}
import kiv.expr.ExprConstrs.mkdprime
import kiv.expr.Exprfuns.mkcon
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig.true_op
import kiv.util.Primitive
import Param.{Paramfun, TLMT}

/**
 * The parameter functions of the interleaving lemmas.
 */
object ParprogsFct {

  /**
   * The step of one side of an interleaving: from the step tl-dnf(tau, blck, \X phi) of the
   * program pat the new variables vl0, the step tau0 and the rest phi0. The side's program step
   * (unprimed to primed) is the step of the interleaving, but its environment step ends in the
   * side's own next state, which the interleaving reaches only when the side steps again: the
   * double primed variables of tau become the new static variables vl0 in tau0, and phi0 says
   * that the side's next state has these values (true without double primed variables). vl0
   * avoids the variables of tau, phi and pat; blck must be a blocked flag (Param.TL_blckp).
   */
  def par_ilv_stp_sparam(mblck: Pat[_], mtau: Pat[_], mphi: Pat[_], mpat: Pat[_], mvl0: Pat[_], mtau0: Pat[_], mphi0: Pat[_]): Paramfun =
    Param.mksparam_app(toPatPair((toPatPair((mblck.asInstanceOf[PatExpr], mtau.asInstanceOf[PatExpr])),
                                  toPatPair((mphi.asInstanceOf[PatExpr], mpat.asInstanceOf[PatExpr])))),
                       toPatPair((toPatPair((mvl0.asInstanceOf[PatVl], mtau0.asInstanceOf[PatExpr])), mphi0.asInstanceOf[PatExpr])),
                       par_ilv_stp_app _)

  private def par_ilv_stp_app(in: ((Expr, Expr), (Expr, Expr))): ((List[Xov], Expr), Expr) = {
    val ((blck, tau), (phi, pat)) = in
    if (!Param.TL_blckp(blck)) Basicfuns.fail
    val vs = tau.dprimedvars
    val forbs = Primitive.detunion_eq(Primitive.detunion_eq(tau.vars, phi.vars), pat.vars)
    val vl0 = DefNewSig.new_static_xov_list(vs, forbs, forbs)
    val tau0 = tau.mapping_apply_expr(vs.map(mkdprime).zip(vl0))
    val eqs = vs.zip(vl0).map { case (v, v0) => FormulaPattern.Eq(v, v0) }
    val phi0 = if (eqs.isEmpty) true_op else eqs.reduceRight(mkcon)
    ((vl0, tau0), phi0)
  }

  /**
   * The blocked flag of a step is blocked or not blocked (not true or false).
   */
  def par_sparam_blockedp(mblck: PatExpr): Paramfun =
    Param.mksparam_tst(mblck, (phi: Expr) => phi.blockedp || (phi.negp && phi.fma.blockedp))

  /**
   * The processes of a (nested) interleaving, in the order the user chooses from.
   */
  def tl_split_interleave(prog: Prog): List[Prog] = prog match {
    case ip: IntPar if ip.precedence == PrecSame => split_side(ip.prog1) ::: split_side(ip.prog2)
    case _ => List(prog)
  }

  /** Only an interleaving in which either side may step is split further. */
  private def split_side(pe: PExpr): List[Prog] = pe match {
    case p: Prog => tl_split_interleave(p)
    case _ => throw Typeerror(List(lformat("~A is not a program", pe)))
  }

  /**
   * The interleaving with the process number no (as tl_split_interleave orders them) taking the
   * next step.
   */
  def tl_choose_interleave(no: Int, prog: Prog): Prog = {
    // no counts from 1 (as print_buttonlist does). Each interleaving on the way to the chosen
    // process lets the side that contains it step first; the others stay as they are, so the
    // result has fewer runs than prog.
    def choose(i: Int, pe: PExpr): PExpr = pe match {
      case ip: IntPar if ip.precedence == PrecSame =>
        val n1 = split_side(ip.prog1).length
        if (i < n1) ip.copy(prog1 = choose(i, ip.prog1), precedence = PrecLeft)
        else ip.copy(prog2 = choose(i - n1, ip.prog2), precedence = PrecRight)
      case _ => pe
    }
    if (no < 1 || no > tl_split_interleave(prog).length) Basicfuns.fail
    choose(no - 1, prog).asInstanceOf[Prog]
  }
}
