package kiv.util

/**
 * The silent failure of the backtracking functions (Basicfuns.fail, orl, Primitive.tryf, ...):
 * it carries no message and is caught to try the next alternative. One shared instance without
 * a stack trace, since it is thrown and caught very often.
 */
case object Failure extends KIVError(null) {
  override def errorstringlist: List[String] = List("Failure")
  override def fillInStackTrace(): Throwable = this
}
