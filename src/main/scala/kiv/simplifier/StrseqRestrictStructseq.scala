package kiv.simplifier

import kiv.expr.Expr

/** Removing and adding single formulas; the results are new structured sequents. */
trait StrseqRestrictStructseq { self: Structseq =>
  /** Without the first occurrence of phi among the antecedent equations. */
  def delAnteq(phi: Expr): Structseq = setAnteqs(kiv.util.Primitive.remove_equal_once(phi, anteqs))
  def del_antpred(phi: Expr): Structseq = setAntpreds(kiv.util.Primitive.remove_equal_once(phi, antpreds))
  def del_suceq(phi: Expr): Structseq = setSuceqs(kiv.util.Primitive.remove_equal_once(phi, suceqs))
  def del_sucpred(phi: Expr): Structseq = setSucpreds(kiv.util.Primitive.remove_equal_once(phi, sucpreds))
  def pushAnteq(phi: Expr): Structseq = push_anteq(phi)
  /** Adds phi in front of the antecedent equations unless it is there already; changes this sequent. */
  def dadjoinAnteq(phi: Expr): Unit = if (!anteqs.contains(phi)) anteqs = phi :: anteqs
  def dadjoinAntpred(phi: Expr): Unit = if (!antpreds.contains(phi)) antpreds = phi :: antpreds
  /** Adds phi at the end of the part; changes this sequent. */
  def dset_antother_plus(phi: Expr): Unit = antothers = antothers :+ phi
  def dset_antdl_plus(phi: Expr): Unit = antdls = antdls :+ phi
  def dset_suceq_plus(phi: Expr): Unit = suceqs = suceqs :+ phi
  def dset_sucpred_plus(phi: Expr): Unit = sucpreds = sucpreds :+ phi
  def dset_sucother_plus(phi: Expr): Unit = sucothers = sucothers :+ phi
  def dset_sucdl_plus(phi: Expr): Unit = sucdls = sucdls :+ phi
}
