/*
 * The state of a selected unit that has no proof loaded.
 */
package kiv.kivstate

case class Noproofstate(cntexp: Boolean) extends Sysstate
