/*
 * Renaming of an operation to several targets; locrenamed is the first target's location, or
 * ZeroLocation when renops is empty.
 */
package kiv.parser

case class Preextopren(preop: PreOp, renops: List[(AnySymAndLocation, Int)], comment: StringAndLocation) extends PreAnyOpren {
  def locrenamed: Location = renops.headOption.map(_._1.loc).getOrElse(ZeroLocation)
}
