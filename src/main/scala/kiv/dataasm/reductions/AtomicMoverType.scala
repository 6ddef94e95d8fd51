/*
 * Computes the mover type of composed programs from the mover types of their parts, for sequence,
 * nondeterministic choice, iteration and parallel composition, plus greatest lower and least upper
 * bounds. The partial operations return None when no mover type results. combineAtomicSeq merges
 * two Atomic blocks into one block running both programs in sequence. Its guard is the first guard
 * conjoined with the second guard moved in front of the first program. The guard is moved either
 * by substituting the first program's last assignments into it, found by walking the flattened
 * program backwards, or by wrapping it in a diamond formula.
 */
package kiv.dataasm.reductions

import kiv.expr.{Expr, PExpr, Xov}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.prog.{Annotated, Asg, BothMover, Casg, Comp, Labeled3, LeftMover, Let, NoMover, Parasg1, Prog, Rasg, RightMover, Rvardecl, Vardecl, Vdecl}
import kiv.util.Primitive.{detdifference_eq, detintersection_eq, detunion_eq}
import kiv.expr.FormulaFct.{mk_conjunction, mk_equation, mk_t_f_con, mk_t_f_imp}
import kiv.prog.{AtomicMoverType, Atomic}
import kiv.util.Basicfuns.fail
import kiv.util.Primitive.{fsts, snds}
import kiv.dataasm.MakeStaticSeq.repl_flexible
import kiv.expr.ExceptionSpecification.default_dia
import kiv.expr.Sdiae
import kiv.util.Basicfuns

import scala.annotation.tailrec

object AtomicMoverType {
  /**
   * Only an Atomic yields a mover type. Anything else gives None, so the Prog and PExpr overloads
   * below also return None.
   */
  def apply(prog: PExpr): Option[AtomicMoverType] = prog match {
    case Atomic(movertype, _, _) => Some(movertype)
    case _ => None
  }

  //Returns the movertype of `first; second`
  def combineSeq(first: AtomicMoverType, second: AtomicMoverType): Option[AtomicMoverType] = (first, second) match {
    // BothMover is neutral, so (BothMover, BothMover) gives BothMover. A right mover followed by a
    // left mover collapses to NoMover. Every pair not listed, such as (LeftMover, RightMover) or
    // (NoMover, RightMover), gives None.
    case (BothMover, second) => Some(second)
    case (first, BothMover) => Some(first)
    case (LeftMover, LeftMover) => Some(LeftMover)
    case (RightMover, RightMover) => Some(RightMover)
    case (RightMover, LeftMover) => Some(NoMover)
    case (RightMover, NoMover) => Some(NoMover)
    case (NoMover, LeftMover) => Some(NoMover)
    case _ => None
  }

  def combineSeq(first: AtomicMoverType, second: Option[AtomicMoverType]): Option[AtomicMoverType] = second match {
    case None => None
    case Some(second) => combineSeq(first, second)
  }

  def combineSeq(first: Prog, second: Prog): Option[AtomicMoverType] = for {
    first <- AtomicMoverType(first)
    second <- AtomicMoverType(second)
    result <- combineSeq(first, second)
  } yield result

  def combineAtomicSeq(first: Atomic, second: Atomic, threadid: Xov, tryInsertAsgs: Boolean): Option[Atomic] = {
    combineSeq(first, second) match {
      case None => None
      case Some(movertype) =>
        // A true guard needs no moving. Only variables that first assigns and that occur free in
        // the guard, other than threadid, can change the guard's value. If there are none, the
        // guard is kept unchanged.
        val secondguard = if(second.simplebxp == GlobalSig.true_op){
          GlobalSig.true_op
        } else {
          val assignedGuardVars = detdifference_eq(detintersection_eq(first.prog.asgvars, second.simplebxp.free), threadid :: Nil)
          if(assignedGuardVars.isEmpty) second.simplebxp
          else if(tryInsertAsgs) Basicfuns.orl(tryCalcAsgInsertGuard(first, second, assignedGuardVars), calcDLGuard(first, second))
          else calcDLGuard(first, second)
        }
        // The merged guard is first's guard conjoined with the moved guard, and the merged program
        // is Comp(first.prog, second.prog).
        Some(Atomic(movertype, mk_t_f_con(first.simplebxp, secondguard), Comp(first.prog, second.prog)))
    }
  }

  // Expresses the guard of second as a diamond formula over the program of first
  private def calcDLGuard(first: Atomic, second: Atomic): Expr = {
    // Each flexible variable of first's program gets a fresh static copy, avoiding those variables
    // and every variable of the guard. The result is an implication: if each flexible variable
    // equals its copy, then a diamond over the renamed program holds for the renamed guard.
    val progVars: List[Xov] = first.prog.allvars.filter(_.flexiblep)
    val forbs = detunion_eq(progVars, second.simplebxp.allvars)
    val staticVars = DefNewSig.new_static_xov_list(progVars, forbs, forbs)
    val replMap = progVars.zip(staticVars).toMap
    val prog = repl_flexible(first.prog, replMap)
    val bxp = second.simplebxp.repl(progVars, staticVars, true)
    val eqs = mk_conjunction(mk_equation(progVars, staticVars))
    mk_t_f_imp(eqs, Sdiae(prog, bxp, default_dia))
  }

  private def tryCalcAsgInsertGuard(first: Atomic, second: Atomic, assignedGuardVars: List[Xov]): Expr = {
    // Each assigned guard variable is resolved through its last assignment, and the results are
    // substituted into the guard together. Variables with no resolvable assignment stay as they
    // are.
    val comps = first.prog.flatten_comp
    val substs = assignedGuardVars flatMap (tryCalcAsgSubst(_, comps.reverse))
    second.simplebxp.subst(fsts(substs), snds(substs), false, false)
  }

  // Searches the reversed program list for the last assignment to xov and returns the substitution for it
  @tailrec
  private def tryCalcAsgSubst(xov: Xov, revprogs: List[PExpr]): Option[(Xov, Expr)] = revprogs match {
    // Programs that do not assign xov are skipped, and Annotated and Labeled3 are unwrapped. For a
    // Parasg1 or a Let, the free variables of the found term are resolved against the earlier
    // programs. For example, with the Parasg1 steps x := y; y := x+1, y resolves to x+1 and then
    // to y+1. Any other assigning construct calls fail.
    case Nil => None
    case (prog :: revprogs) if !prog.asgvars.contains(xov) => tryCalcAsgSubst(xov, revprogs)
    case ((annotated: Annotated) :: revprogs) => tryCalcAsgSubst(xov, annotated.optProg.toList ::: revprogs)
    case ((labeled: Labeled3) :: revprogs) => tryCalcAsgSubst(xov, labeled.optProg.toList ::: revprogs)
    case ((parasg:Parasg1) :: revprogs) =>
      val term = calcAsgSubstTerm(xov, parasg)
      term map (term => (xov, calcSubstTerm(term, revprogs)))
    case ((let:Let) :: revprogs) => calcLetSubstTerm(xov, let) map (term => (xov, calcSubstTerm(term, revprogs)))
    case _ => fail
  }

  private def calcSubstTerm(term: Expr, revprogs: List[PExpr]): Expr = {
    val substs = term.free flatMap (tryCalcAsgSubst(_, revprogs))
    term.subst(fsts(substs), snds(substs), false, false)
  }

  /**
   * The first entry in the list that concerns xov decides. A plain Asg yields its term, while Casg
   * or Rasg of xov call fail.
   */
  private def calcAsgSubstTerm(xov: Xov, parasg: Parasg1): Option[Expr] = {
    parasg.assignlist1.collectFirst{
      case (asg:Asg) if xov == asg.vari => asg.termAsExpr
      case (Casg(`xov`, _)) => fail
      case (Rasg(`xov`)) => fail
    }
  }

  private def calcLetSubstTerm(xov: Xov, let: Let): Option[Expr] = {
    // The last assignment to xov in the let body is found first. Free variables of its term that
    // the let declares are then replaced by their initial terms, and an Rvardecl of such a
    // variable calls fail.
    val letComps = let.prog.flatten_comp
    tryCalcAsgSubst(xov, letComps.reverse) map {
      case (_, letTerm: Expr) =>
        val letSubsts = letTerm.free flatMap (calcVlSubstTerm(_, let.vdl))
        letTerm.subst(fsts(letSubsts), snds(letSubsts), false, false)
    }
  }

  private def calcVlSubstTerm(xov: Xov, vl: List[Vdecl]): Option[(Xov, Expr)] = vl.collectFirst{
    case (vd:Vardecl) if xov == vd.vari => (xov, vd.termAsExpr)
    case (Rvardecl(`xov`)) => fail
  }

  /**
   * For choice, BothMover is neutral and NoMover absorbs. Mixing left and right gives NoMover, so
   * this function is total.
   */
  def combineNondet(first: AtomicMoverType, second: AtomicMoverType): AtomicMoverType = (first, second) match {
    case (BothMover, second) => second
    case (first, BothMover) => first
    case (NoMover, _) => NoMover
    case (_, NoMover) => NoMover
    case (RightMover, RightMover) => RightMover
    case (LeftMover, LeftMover) => LeftMover
    case _ => NoMover
  }

  /**
   * reduce throws on an empty list.
   */
  def combineNondet(movertypes: List[AtomicMoverType]): AtomicMoverType = movertypes reduce[AtomicMoverType] {
    case (x, y) => combineNondet(x, y)
  }

  def combineNondet(first: PExpr, second: PExpr): Option[AtomicMoverType] = for {
    first <- AtomicMoverType(first)
    second <- AtomicMoverType(second)
  } yield combineNondet(first, second)

  /**
   * Iteration is allowed for every mover type except NoMover.
   */
  def combineIter(movertype: AtomicMoverType): Option[AtomicMoverType] = movertype match {
    case NoMover => None
    case movertype => Some(movertype)
  }

  /**
   * Only equal directions or BothMover combine. NoMover, or a mix of left and right, gives None.
   */
  def combinePar(first: AtomicMoverType, second: AtomicMoverType): Option[AtomicMoverType] = (first, second) match {
    case (BothMover, second) => Some(second)
    case (first, BothMover) => Some(first)
    case (RightMover, RightMover) => Some(RightMover)
    case (LeftMover, LeftMover) => Some(LeftMover)
    case _ => None
  }

  /**
   * Starting at BothMover, an empty list gives Some(BothMover). Once the fold reaches None, it
   * stays None.
   */
  def combinePar(movertypes: List[AtomicMoverType]): Option[AtomicMoverType] =
    (movertypes foldLeft[Option[AtomicMoverType]] Some(BothMover))((result, x) => result flatMap (combinePar(_, x)))

  /**
   * In this order BothMover is the top and NoMover the bottom, so two different one-sided types
   * meet at NoMover.
   */
  def greatest_lower_bound(first: AtomicMoverType, second: AtomicMoverType): AtomicMoverType = (first, second) match {
    case (BothMover, second) => second
    case (first, BothMover) => first
    case (first, second) if first == second => first
    case _ => NoMover
  }

  def greatest_lower_bound_opt(movertypes: List[Option[AtomicMoverType]]): Option[AtomicMoverType] = {
    // Any None gives None. An empty list also gives None, through greatest_lower_bound.
    if(movertypes contains None) None
    else greatest_lower_bound(movertypes map (_.get))
  }

  def greatest_lower_bound(movertypes: List[AtomicMoverType]): Option[AtomicMoverType] = {
    if(movertypes.isEmpty) None
    else Some(movertypes reduce greatest_lower_bound)
  }

  /**
   * LeftMover and RightMover join to BothMover. NoMover joined with another type yields that type,
   * for example (NoMover, LeftMover) gives LeftMover.
   */
  def least_upper_bound(first: AtomicMoverType, second: AtomicMoverType): AtomicMoverType = (first, second) match {
    case (BothMover, _) => BothMover
    case (_, BothMover) => BothMover
    case (first, second) if first == second => first
    case (LeftMover, RightMover) => BothMover
    case (RightMover, LeftMover) => BothMover
    case (LeftMover | RightMover, _) => first
    case _ => second
  }

  def least_upper_bound(movertypes: List[AtomicMoverType]): Option[AtomicMoverType] = {
    if(movertypes.isEmpty) None
    else Some(movertypes reduce least_upper_bound)
  }
}
