package kiv.proof

import kiv.instantiation.Substlist

/**
 * A premise closed by a lemma of a (possibly instantiated) specification: the lemma sequent, the
 * substitution, the specification and instance names and the lemma name.
 */
case class Pllemmagoaltypeinfo(pllemmagtiseq: Seq, pllemmagtisubst: Substlist, override val pllemmagtispec: String,
                               override val pllemmagtiinst: String, override val pllemmagtiname: String) extends Goaltypeinfo {
  override def goaltype: Goaltype = Speclemmagoaltype
  override def pllemmagoaltypeinfop(): Boolean = true
}
