/*
 * The state when no unit is selected; it holds only cntexp.
 */
package kiv.kivstate

case class Nounitstate(cntexp: Boolean) extends Sysstate
