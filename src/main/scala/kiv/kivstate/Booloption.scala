/*
 * A named boolean option; booloptionp marks it as boolean, and ConfigFct switches it on by copying
 * it with thebooloption true.
 */
package kiv.kivstate

case class Booloption(optionname: String, override val thebooloption: Boolean) extends KIVOption {
  override def booloptionp: Boolean = true
}
