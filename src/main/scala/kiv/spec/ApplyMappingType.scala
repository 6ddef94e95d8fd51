package kiv.spec

import kiv.expr.{TyAp, TyCo, TyOv, Type}
import kiv.expr.Type.{mkfuntype, mktupty, mktyap}
import kiv.util.Primitive.smapcan

trait ApplyMappingType {
  self: Type =>

  /**
   * The types this type becomes under the sort map: a mapped sort becomes its tuple of target
   * types (with the type variables of the sort instantiated by the mapped arguments), so one type
   * may become several. A function type becomes one function type per mapped result type, over
   * the flattened mapped argument types. An unchanged type is returned itself (eq).
   */
  def ap_hmap(smap: Map[TyCo, MappedSort]): List[Type] = ap_sortmap(so => smap.get(so))

  /** Same as ap_hmap, driven by a list of sort maps. */
  def ap_mapping(sortmaps: List[Sortmap]): List[Type] =
    ap_sortmap(so => sortmaps.find(sm => sm.sort.tyco == so).map(_.toPair._2))

  /**
   * Whether the sort is mapped (by the sort map) to exactly one polymorphic sort, without
   * restriction or equality; an unmapped sort counts as mapped to itself.
   */
  def mappedToSortsWithoutRestrEq(smap: Map[TyCo, MappedSort]): Boolean =
    smap.get(self.tyco) match {
      case None => true
      case Some(ms) => ms.isSimple && ms.maptypelist.length == 1 && ms.maptypelist.head.polysortp
    }

  /** the types the type is mapped to by the mapping */
  def apply_mapping(map: Mapping): List[Type] = ap_hmap(map.sortmap)

  def ap_sortmap(find: TyCo => Option[MappedSort]): List[Type] = this match {
    case _: TyOv => List(this)
    case ty: TyAp if ty.funtypep =>
      val args = ty.typelist
      val margs = smapcan((a: Type) => a.ap_sortmap(find), args)
      val mres = ty.typ.ap_sortmap(find)
      if ((margs eq args) && mres.length == 1 && (mres.head eq ty.typ)) List(this)
      else mres.map(r => if (margs.isEmpty) r else mkfuntype(margs, r))
    case TyAp(tyco, typeargs) =>
      val margs = typeargs.map(a => { val m = a.ap_sortmap(find); if (m.length == 1) m.head else mktupty(m) })
      find(tyco) match {
        case Some(ms) if !ty_is_tuple(tyco) =>
          val subst = ms.typevars.zip(margs).toMap[TyOv, Type]
          if (subst.isEmpty) ms.maptypelist else ms.maptypelist.map(_.typesubst(subst))
        case _ =>
          if (margs.zip(typeargs).forall(p => p._1 eq p._2)) List(this)
          else List(mktyap(tyco, margs))
      }
    case _ => List(this)
  }

  private def ty_is_tuple(tyco: TyCo): Boolean = tyco.tycosym eq kiv.signature.GlobalSig.tuptycosym
}
