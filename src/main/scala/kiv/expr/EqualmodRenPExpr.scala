package kiv.expr

import kiv.rewrite.{ACIList, InstallCode}
import kiv.simplifier.Csimprule

/**
 * Equality up to a renaming of variables: the renaming (variables of this, their counterparts in
 * the other expression) that makes both equal modulo the AC operations of acilist, with the AC
 * rules used.
 */
trait EqualmodRenPExpr { self: PExpr =>
  def equal_mod_renaming(other: PExpr, acilist: ACIList): Option[((List[Xov], List[Xov]), List[Csimprule])] =
    if (this == other) Some(((Nil, Nil), Nil))
    else {
      InstallCode.maybe_install_ac(acilist)
      Acmatch.init_acmatch(Nil, 0)
      this.acmtch_pexpr(other, Map(), Map(), true) match {
        case Some((m, tm)) if tm.forall { case (tv, ty) => tv == ty } && m.values.forall(_.xovp) =>
          val pairs = m.toList.filter { case (x, y) => x != y }
          val targets = pairs.map(_._2)
          if (m.values.toList.distinct.length != m.size) None
          else Some(((pairs.map(_._1), targets.map(_.asInstanceOf[Xov])), Acmatch.get_acmatch_usedrules._1))
        case _ => None
      }
    }

  /** Equal up to a renaming of variables (AC operations not taken into account). */
  def equal_mod_renaming(other: PExpr): Boolean =
    equal_mod_renaming(other, kiv.rewrite.Simpllist.null_acilist).isDefined
}
