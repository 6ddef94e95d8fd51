package kiv.proof

/** The comment of trees that carry no proof step (e.g. the statistic trees). */
case object Novalidation extends Comment {
  override def novalidationp: Boolean = true
}
