/*
 * An integer option: intoptionp is true, and theintoption returns the value instead of throwing.
 */
package kiv.kivstate

case class Intoption(optionname: String, override val theintoption: Int) extends KIVOption {
  override def intoptionp: Boolean = true
}
