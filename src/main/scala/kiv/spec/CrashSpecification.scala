package kiv.spec

import kiv.expr.Expr
import kiv.expr.FormulaFct
import kiv.signature.GlobalSig
import kiv.util.KivType

/**
 * How a data ASM crashes: the crash predicate and its domain, whether operations are crash
 * neutral, the synced predicate (true if none), the re-execution restriction (true if none),
 * whether this ASM introduces the synced predicate, the crash data of a refinement (the refined
 * crash predicate and domain, whether it is refined, and the crash invariant, abstraction and
 * restriction) and the recovery procedure.
 */
case class CrashSpecification(crashpred: Option[Expr], crashdomain: Option[Expr], withcrashneutrality: Boolean,
                              syncedpred: Expr, reexecrestriction: Expr, introducingsynced: Boolean,
                              refinedcrashpred: Option[Expr], refinedcrashdomain: Option[Expr], crashrefinedp: Boolean,
                              crashinvariant: Option[Expr], crashabstraction: Option[Expr], crashrestriction: Option[Expr],
                              recoveryproc: Option[ProcRestricted]) extends KivType {

  /** The crash predicate restricted to its domain (true without crash predicate). */
  def getCrashWithDomain: Expr =
    crashpred.map(cp => crashdomain.map(cd => FormulaFct.mk_t_f_con(cd, cp)).getOrElse(cp)).getOrElse(GlobalSig.true_op)

  /** the crash predicate without its domain */
  def getCrashWithoutDomain: Expr = crashpred.getOrElse(GlobalSig.true_op)
  def crashDefined: Boolean = crashpred.isDefined

  def apply_morphism(morphism: Morphism): CrashSpecification = {
    def mo(e: Expr) = e.apply_morphism(morphism)
    CrashSpecification(crashpred.map(mo), crashdomain.map(mo), withcrashneutrality, mo(syncedpred), mo(reexecrestriction),
      introducingsynced, refinedcrashpred.map(mo), refinedcrashdomain.map(mo), crashrefinedp, crashinvariant.map(mo),
      crashabstraction.map(mo), crashrestriction.map(mo), recoveryproc.map(_.apply_morphism(morphism)))
  }
}
