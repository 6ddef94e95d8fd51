package kiv.signature

import kiv.expr.{Type, Xov}

import scala.collection.mutable

/**
 * Book-keeping for the generation of new variables: the prefixes (variable names without their
 * final digits) with their type and flexibility, and the names that must not be used. The prefixes
 * of pats and forbs are recorded, the names of forbs are forbidden.
 */
case class PrefixMap(pats: List[Xov], forbs: List[Xov]) {
  val prefix_to_typflex: mutable.HashMap[Symbol, (Type, Boolean)] = mutable.HashMap()
  val typflex_to_prefixes: mutable.HashMap[(Type, Boolean), List[Xov]] = mutable.HashMap()
  val xovsyms: mutable.HashSet[Symbol] = mutable.HashSet()

  (pats ::: forbs).foreach(x => addpfxvar(x.prefixvar))
  forbs.foreach(x => xovsyms += x.xovsym)

  /** Records the prefix variable pfxv, unless its prefix is known already. */
  def addpfxvar(pfxv: Xov): Unit =
    if (!prefix_to_typflex.contains(pfxv.xovsym)) {
      val tf = (pfxv.typ, pfxv.flexiblep)
      prefix_to_typflex += (pfxv.xovsym -> tf)
      typflex_to_prefixes += (tf -> (typflex_to_prefixes.getOrElse(tf, Nil) :+ pfxv))
    }
  /** Forbids the name of x and records its prefix. */
  def addforbidden(x: Xov): Unit = {
    xovsyms += x.xovsym
    addpfxvar(x.prefixvar)
  }
}
