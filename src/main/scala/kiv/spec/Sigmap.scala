package kiv.spec

import kiv.expr.{Op, TyCo, Type, Xov}
import kiv.expr.Type.mktupty
import kiv.module.Exprorproc
import kiv.printer.Prettyprint
import kiv.prog.Proc
import kiv.signature.{DefNewSig, PrefixMap}
import kiv.util.{KivType, Typeerror}

import scala.collection.mutable

/**
 * A mapping as it is applied to expressions (see Mapping.toSigMap): the sort, operation and
 * procedure maps, the map of each (generic) variable to the variables it becomes (one per
 * component of its mapped type) and to one variable of the whole tuple type, and the prefix maps
 * for new generic (genprefixmap) and actual (actprefixmap) variables. New variables are added to
 * the variable maps as they are generated.
 */
case class Sigmap(sortmap: Map[TyCo, MappedSort], opmap: Map[Op, List[Exprorproc]], procmap: Map[Proc, Proc],
                  varmap: mutable.HashMap[Xov, List[Xov]], tupmap: mutable.HashMap[Xov, Xov],
                  genprefixmap: PrefixMap, actprefixmap: PrefixMap) extends KivType {

  def get(so: TyCo): Option[MappedSort] = sortmap.get(so)
  def get(op: Op): Option[List[Exprorproc]] = opmap.get(op)

  /**
   * The variables that x is mapped to; an unmapped variable stays itself if the mapping keeps its
   * type (as a mapping of operations only does), else it is an error.
   */
  def getOrElseError(x: Xov): List[Xov] =
    varmap.getOrElse(x, if (x.typ.ap_hmap(sortmap) == List(x.typ)) List(x) else throw Typeerror(List(Prettyprint.lformat("apply mapping: no mapping for variable ~A", x))))

  private def copyprefixmap(pm: PrefixMap): PrefixMap = {
    val res = PrefixMap(Nil, Nil)
    res.prefix_to_typflex ++= pm.prefix_to_typflex
    res.typflex_to_prefixes ++= pm.typflex_to_prefixes
    res.xovsyms ++= pm.xovsyms
    res
  }

  /** A copy whose variable maps can be extended without changing this one. */
  def copyvars: Sigmap =
    copy(varmap = varmap.clone(), tupmap = tupmap.clone(),
         genprefixmap = copyprefixmap(genprefixmap), actprefixmap = copyprefixmap(actprefixmap))

  private def newvar(pm: PrefixMap, typ: Type): Xov = {
    val x = DefNewSig.new_xov("x", typ, false, pm, false, true)
    pm.addforbidden(x)
    x
  }

  /** New actual variables of the given types. */
  def gen_and_add_actvars_for_types(tys: List[Type]): List[Xov] = tys.map(newvar(actprefixmap, _))

  /** New actual variables like the given ones (same prefix, type and flexibility). */
  def gen_and_add_actvars(xs: List[Xov]): List[Xov] =
    xs.map(x => { val nx = DefNewSig.new_xov(x, actprefixmap, false, false); actprefixmap.addforbidden(nx); nx })

  /**
   * A new generic variable of type ty together with the new actual variables it is mapped to
   * (one per component of the mapped type); both maps record it.
   */
  def gen_and_add_varmap(ty: Type): (Xov, List[Xov]) = {
    val x = newvar(genprefixmap, ty)
    val mappedtys = ty.ap_hmap(sortmap)
    val mvars = gen_and_add_actvars_for_types(mappedtys)
    val tupvar = if (mvars.length == 1) mvars.head else newvar(actprefixmap, mktupty(mappedtys))
    varmap += (x -> mvars)
    tupmap += (x -> tupvar)
    (x, mvars)
  }

  def gen_and_add_varmaps_for_types(tys: List[Type]): List[(Xov, List[Xov])] = tys.map(gen_and_add_varmap)

  def gen_and_add_varmaplists(tylis: List[List[Type]]): List[List[(Xov, List[Xov])]] = tylis.map(gen_and_add_varmaps_for_types)
}
