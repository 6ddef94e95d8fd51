package kiv.mvmatch

/** Patterns of programs. */
trait PatProg extends PatPExpr {
  override def patprogp: Boolean = true
}
