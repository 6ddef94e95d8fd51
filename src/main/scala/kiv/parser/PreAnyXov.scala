package kiv.parser

/** A parse tree that stands for a variable. */
abstract class PreAnyXov extends PreExpr {
  def xovsym: Symbol
  /** Where the variable is written. */
  def xovloc: Location
  /** The symbol without final digits and primes, under which the variable is declared. */
  def prefixsym: Symbol = Symbol(xovsym.name.reverse.dropWhile(c => c.isDigit || c == '`' || c == '\'').reverse match {
    case "" => xovsym.name
    case s => s
  })
}
