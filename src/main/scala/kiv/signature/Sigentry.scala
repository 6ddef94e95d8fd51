package kiv.signature

/**
 * An entry of a signature: a sort (TyCo), a type variable, an operation, a numeral, a procedure,
 * a variable or a meta variable. The entry is stored under its symbol entrysym.
 */
trait Sigentry extends DefnewsigSigentry {
  def entrysym: Symbol
  /** True for the built-in type constructors of functions and tuples. */
  def predeftycop: Boolean = false
  /** True for the entries every signature has (bool, the logical operations, ...). */
  def is_predef_sigentry(): Boolean = GlobalSig.is_predef_sigentry(this)
  /** Whether an equal entry is among entries. */
  def memberOf(entries: List[Sigentry]): Boolean = entries.contains(this)
}
