/*
 * The state of a loaded proof with no current goal; check_currentproof fails on it.
 */
package kiv.kivstate

case class Nogoalstate(cntexp: Boolean) extends Sysstate
