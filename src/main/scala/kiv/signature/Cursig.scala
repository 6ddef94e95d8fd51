package kiv.signature

/**
 * Objects that can add their sorts, operations, procedures and variables to a current signature.
 * The traits that compute this for the kinds of objects all implement this one member, so that
 * an object that is two kinds at once (a variable is an expression and a signature entry) has one
 * definition of it.
 */
trait Cursig {
  def cursig(sht: Currentsig): Currentsig
}
