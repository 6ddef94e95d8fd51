package kiv.util

/**
 * Mixed into large immutable case classes whose hash is needed often (expressions, types): the
 * structural hash code is computed once, on first use.
 */
trait LazyHashCode {
  private lazy val lazyhashcode: Int = this match {
    case p: Product => scala.util.hashing.MurmurHash3.productHash(p)
    case _ => System.identityHashCode(this)
  }
  override def hashCode(): Int = lazyhashcode
}
