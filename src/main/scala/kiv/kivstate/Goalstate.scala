/*
 * The system state of a loaded proof that has a current goal.
 */
package kiv.kivstate

case class Goalstate(cntexp: Boolean) extends Sysstate
