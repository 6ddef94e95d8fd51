package kiv.expr

import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

/**
 * Equality up to a renaming of variables: the renaming (variables of this, their counterparts in
 * the other expression) that makes both equal, with the AC rules used (none here).
 */
trait EqualmodRenPExpr { self: PExpr =>
  def equal_mod_renaming(other: PExpr, acilist: ACIList): Option[((List[Xov], List[Xov]), List[Csimprule])] =
    if (this == other) Some(((Nil, Nil), Nil))
    else this.acmtch_pexpr(other, Map(), Map(), true) match {
      case Some((m, tm)) if tm.forall { case (tv, ty) => tv == ty } && m.values.forall(_.xovp) =>
        val pairs = m.toList.filter { case (x, y) => x != y }
        val targets = pairs.map(_._2)
        if (m.values.toList.distinct.length != m.size) None
        else Some(((pairs.map(_._1), targets.map(_.asInstanceOf[Xov])), Nil))
      case _ => None
    }

  /** Equal up to a renaming of variables (AC operations not taken into account). */
  def equal_mod_renaming(other: PExpr): Boolean =
    equal_mod_renaming(other, kiv.rewrite.Simpllist.null_acilist).isDefined
}
