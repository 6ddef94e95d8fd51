/*
 * The context-menu argument for one place: a path of side, 0, formula number, then a path inside
 * the formula.
 */
package kiv.command

case class Ctxtbasicarg(path: List[Int], shiftp: Boolean) extends Ctxtarg
