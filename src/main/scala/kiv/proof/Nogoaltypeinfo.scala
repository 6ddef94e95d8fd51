package kiv.proof

/** The goal type info of an open (main) goal. */
case object Nogoaltypeinfo extends Goaltypeinfo {
  override def goaltype: Goaltype = Maingoaltype
  override def nogoaltypeinfop(): Boolean = true
}
