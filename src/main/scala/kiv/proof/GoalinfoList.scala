package kiv.proof

import scala.language.implicitConversions

/** Functions on the goalinfo lists of proofs. */
object GoalinfoList {
  implicit def toGoalinfoList(gis: List[Goalinfo]): GoalinfoList = new GoalinfoList(gis)
}

/** A proof's goalinfos. */
class GoalinfoList(val goalinfos: List[Goalinfo]) {
  /** How often each lemma closes a premise of the proof. */
  def lemmacount: List[(String, Int)] =
    goalinfos.filter(gi => gi.goaltypeinfo.lemmagoaltypeinfop() || gi.goaltypeinfo.pllemmagoaltypeinfop())
      .map(gi => if (gi.goaltypeinfo.lemmagoaltypeinfop()) gi.goaltypeinfo.thelemmagtinfo else gi.goaltypeinfo.pllemmagtiname)
      .groupBy(identity).toList.map { case (n, l) => (n, l.length) }
}
