package kiv

/**
 * Conversions that files of the prover import from kiv.util.
 */
package object util {
  /** Java's optional int as a Scala option. */
  implicit def primitiveoption2option(opt: java.util.OptionalInt): Option[Int] =
    if (opt.isPresent) Some(opt.getAsInt) else None
}
