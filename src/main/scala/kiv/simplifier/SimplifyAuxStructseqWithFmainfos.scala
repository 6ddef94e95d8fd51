package kiv.simplifier

import kiv.util.Primitive.subsetp

/** Combining and comparing structured sequents with formula infos. */
trait SimplifyAuxStructseqWithFmainfos { self: StructseqWithFmainfos =>
  /** This sequent followed by the other one, part by part. */
  def structseqWithFmainfos_append(other: StructseqWithFmainfos): StructseqWithFmainfos =
    StructseqWithFmainfos(anteqs ::: other.anteqs, antpreds ::: other.antpreds, antothers ::: other.antothers, antdls ::: other.antdls, suceqs ::: other.suceqs, sucpreds ::: other.sucpreds, sucothers ::: other.sucothers, sucdls ::: other.sucdls)
  /** The union part by part; formulas of the other sequent that occur here already are left out. */
  def structseqWithFmainfos_union(other: StructseqWithFmainfos): StructseqWithFmainfos =
    StructseqWithFmainfos(anteqs ::: other.anteqs.filterNot(x => anteqs.exists(_._1 == x._1)), antpreds ::: other.antpreds.filterNot(x => antpreds.exists(_._1 == x._1)), antothers ::: other.antothers.filterNot(x => antothers.exists(_._1 == x._1)), antdls ::: other.antdls.filterNot(x => antdls.exists(_._1 == x._1)), suceqs ::: other.suceqs.filterNot(x => suceqs.exists(_._1 == x._1)), sucpreds ::: other.sucpreds.filterNot(x => sucpreds.exists(_._1 == x._1)), sucothers ::: other.sucothers.filterNot(x => sucothers.exists(_._1 == x._1)), sucdls ::: other.sucdls.filterNot(x => sucdls.exists(_._1 == x._1)))
  /**
   * This sequent, then the done part reversed, then the new formulas, part by part. With indhypp
   * the last antdl of done (the induction hypothesis) stays out, since it remains in done.
   */
  def structseqWithFmaInfos_revappend(done: StructseqWithFmainfos, newstrseq: StructseqWithFmainfos, indhypp: Boolean): StructseqWithFmainfos =
    StructseqWithFmainfos(anteqs ::: done.anteqs.reverse ::: newstrseq.anteqs, antpreds ::: done.antpreds.reverse ::: newstrseq.antpreds, antothers ::: done.antothers.reverse ::: newstrseq.antothers, antdls ::: (if (indhypp) done.antdls.init else done.antdls).reverse ::: newstrseq.antdls, suceqs ::: done.suceqs.reverse ::: newstrseq.suceqs, sucpreds ::: done.sucpreds.reverse ::: newstrseq.sucpreds, sucothers ::: done.sucothers.reverse ::: newstrseq.sucothers, sucdls ::: done.sucdls.reverse ::: newstrseq.sucdls)
  /** Equal as sets of formulas, part by part, ignoring the formula infos. */
  def structseqWithFmainfos_equal(other: StructseqWithFmainfos): Boolean =
    subsetp(anteqfmas, other.anteqfmas) && subsetp(other.anteqfmas, anteqfmas) &&
    subsetp(antpredfmas, other.antpredfmas) && subsetp(other.antpredfmas, antpredfmas) &&
    subsetp(antotherfmas, other.antotherfmas) && subsetp(other.antotherfmas, antotherfmas) &&
    subsetp(antdlfmas, other.antdlfmas) && subsetp(other.antdlfmas, antdlfmas) &&
    subsetp(suceqfmas, other.suceqfmas) && subsetp(other.suceqfmas, suceqfmas) &&
    subsetp(sucpredfmas, other.sucpredfmas) && subsetp(other.sucpredfmas, sucpredfmas) &&
    subsetp(sucotherfmas, other.sucotherfmas) && subsetp(other.sucotherfmas, sucotherfmas) &&
    subsetp(sucdlfmas, other.sucdlfmas) && subsetp(other.sucdlfmas, sucdlfmas)
}
