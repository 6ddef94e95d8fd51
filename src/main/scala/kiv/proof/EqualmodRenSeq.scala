package kiv.proof

import kiv.rewrite.Simpllist

/** Equality of sequents up to a renaming of their variables. */
trait EqualmodRenSeq { self: Seq =>

  /** Formula by formula in the given order, with one renaming for the whole sequent. */
  def equal_mod_renaming_no_swap(other: Seq): Boolean =
    ant.length == other.ant.length && suc.length == other.suc.length &&
      seq_to_fma(Nil).equal_mod_renaming(other.seq_to_fma(Nil), Simpllist.null_acilist).isDefined

  def equal_mod_renaming(other: Seq): Boolean = equal_mod_renaming_no_swap(other)
}
