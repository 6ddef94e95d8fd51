/*
 * The context-menu argument for several places; ctxt_rules_multiple_menu maps each path to a
 * formula and drops duplicates.
 */
package kiv.command

case class Ctxtmultarg(paths: List[List[Int]], shiftp: Boolean) extends Ctxtarg
