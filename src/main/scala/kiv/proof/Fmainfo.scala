package kiv.proof

/** Constructors of formula infos. */
object Fmainfo {
  /** The info of a new formula without unfolded calls; leftp tells whether it is in the antecedent. */
  def default_fmainfo(leftp: Boolean): Fmainfo0 = Fmainfo0(leftp, Nil)
}
