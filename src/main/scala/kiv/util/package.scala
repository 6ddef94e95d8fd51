package kiv

/**
 * Conversions that files of the prover import from kiv.util.
 */
package object util {
  /** Java's optionals of primitive values as Scala options. */
  implicit def primitiveoption2option(opt: java.util.OptionalInt): Option[Int] =
    if (opt.isPresent) Some(opt.getAsInt) else None

  implicit def primitiveoption2option(opt: java.util.OptionalLong): Option[Long] =
    if (opt.isPresent) Some(opt.getAsLong) else None

  implicit def primitiveoption2option(opt: java.util.OptionalDouble): Option[Double] =
    if (opt.isPresent) Some(opt.getAsDouble) else None
}
