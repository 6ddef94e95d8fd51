/*
 * Renames preop to rensym with priority prio; locrenamed is rensym's location.
 */
package kiv.parser

case class Preopren(preop: PreOp, rensym: AnySymAndLocation, prio: Int, comment: StringAndLocation) extends PreAnyOpren {
  def locrenamed: Location = rensym.loc
}
