package kiv.simplifier

import kiv.expr.Expr
import kiv.util.Primitive.subsetp

/** Combining and comparing structured sequents. */
trait SimplifyAuxStructseq { self: Structseq =>
  /** This sequent followed by the other one, part by part. */
  def strseq_append(other: Structseq): Structseq =
    Structseq(anteqs ::: other.anteqs, antpreds ::: other.antpreds, antothers ::: other.antothers, antdls ::: other.antdls, suceqs ::: other.suceqs, sucpreds ::: other.sucpreds, sucothers ::: other.sucothers, sucdls ::: other.sucdls)
  /** The union part by part; formulas of the other sequent that occur here already are left out. */
  def strseq_union(other: Structseq): Structseq =
    Structseq(anteqs ::: other.anteqs.filterNot(anteqs.contains(_)), antpreds ::: other.antpreds.filterNot(antpreds.contains(_)), antothers ::: other.antothers.filterNot(antothers.contains(_)), antdls ::: other.antdls.filterNot(antdls.contains(_)), suceqs ::: other.suceqs.filterNot(suceqs.contains(_)), sucpreds ::: other.sucpreds.filterNot(sucpreds.contains(_)), sucothers ::: other.sucothers.filterNot(sucothers.contains(_)), sucdls ::: other.sucdls.filterNot(sucdls.contains(_)))
  /**
   * This sequent, then the done part reversed, then the new formulas, part by part. With indhypp
   * the last antdl of done (the induction hypothesis) stays out, since it remains in done.
   */
  def strseq_apprevapp(done: Structseq, newstrseq: Structseq, indhypp: Boolean): Structseq =
    Structseq(anteqs ::: done.anteqs.reverse ::: newstrseq.anteqs, antpreds ::: done.antpreds.reverse ::: newstrseq.antpreds, antothers ::: done.antothers.reverse ::: newstrseq.antothers, antdls ::: (if (indhypp) done.antdls.init else done.antdls).reverse ::: newstrseq.antdls, suceqs ::: done.suceqs.reverse ::: newstrseq.suceqs, sucpreds ::: done.sucpreds.reverse ::: newstrseq.sucpreds, sucothers ::: done.sucothers.reverse ::: newstrseq.sucothers, sucdls ::: done.sucdls.reverse ::: newstrseq.sucdls)
  /** Every formula of this sequent is in the same part of the other one. */
  def strseq_subsetp(other: Structseq): Boolean =
    subsetp(anteqs, other.anteqs) &&
    subsetp(antpreds, other.antpreds) &&
    subsetp(antothers, other.antothers) &&
    subsetp(antdls, other.antdls) &&
    subsetp(suceqs, other.suceqs) &&
    subsetp(sucpreds, other.sucpreds) &&
    subsetp(sucothers, other.sucothers) &&
    subsetp(sucdls, other.sucdls)
  /** Equal as sets of formulas, part by part. */
  def strseq_equal(other: Structseq): Boolean = strseq_subsetp(other) && other.strseq_subsetp(this)

  /** A variable x1 with an antecedent equation x1 = tau or tau = x1. */
  def find_x1(tau: Expr): Option[kiv.expr.Xov] =
    anteqs.collectFirst {
      case eq if eq.eqp && eq.term2 == tau && eq.term1.xovp => eq.term1.asInstanceOf[kiv.expr.Xov]
      case eq if eq.eqp && eq.term1 == tau && eq.term2.xovp => eq.term2.asInstanceOf[kiv.expr.Xov]
    }

  /**
   * The sequent is an axiom: an equation t = t in the succedent, or the same literal in antecedent
   * and succedent.
   */
  def axiom_test_strseq: Boolean =
    suceqs.exists(eq => eq.eqp && eq.term1 == eq.term2) ||
    anteqs.exists(suceqs.contains(_)) || antpreds.exists(sucpreds.contains(_)) ||
    antothers.exists(sucothers.contains(_)) || antdls.exists(sucdls.contains(_))
}
