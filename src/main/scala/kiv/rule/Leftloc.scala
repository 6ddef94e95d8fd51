/*
 * The antecedent as a formula location; PropRule's side picks seq.ant when leftlocp holds.
 */
package kiv.rule

/** The antecedent. */
case object Leftloc extends Fmaloc {
  override def leftlocp(): Boolean = true
}
