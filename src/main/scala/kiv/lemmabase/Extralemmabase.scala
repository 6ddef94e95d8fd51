package kiv.lemmabase

import kiv.expr.Op
import kiv.util.KivType

/** Extra information that a lemma base holds besides its lemmas. */
abstract class Extralemmabase extends KivType {
  def extralemmabaselistp: Boolean = false
  def noextralemmabasep: Boolean = false
  def specheuinfop: Boolean = false
  def extralemmabaselist: List[Extralemmabase] = throw kiv.util.Basicfuns.fail
  def lessprds: List[Op] = Nil
  def sizeslot: List[Op] = Nil
  def donotuse: List[Op] = Nil

  private def entries: List[Extralemmabase] =
    if (extralemmabaselistp) extralemmabaselist else if (noextralemmabasep) Nil else List(this)

  /** The heuristic info of the specification, or an empty one. */
  def get_specheuinfo_extralemmabase: Extralemmabase =
    entries.find(_.specheuinfop).getOrElse(Specheuinfo(Nil, Nil, Nil, Nil))

  /** The entries of the other base come first; the specheuinfo of this base is kept if the other has none. */
  def merge_extralemmabase(other: Extralemmabase): Extralemmabase = {
    val mine = entries
    val theirs = other.entries
    val merged = theirs ::: mine.filterNot(x => x.specheuinfop && theirs.exists(_.specheuinfop)).filterNot(theirs.contains(_))
    if (merged.isEmpty) Noextralemmabase else Extralemmabaselist(merged)
  }
}
