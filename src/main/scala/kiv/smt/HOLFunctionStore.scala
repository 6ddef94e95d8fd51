package kiv.smt

import kiv.expr.{Op, OpXovConstrs, TyCo, Type}
import kiv.signature.GlobalSig
import scala.collection.mutable

/**
 * The first-order symbols that stand for higher-order ones: a sort for each function type, an
 * application function "@" per function type, a modification function per function type, and a
 * constant for each operation used as a function value. newfunSortsMap records the function
 * sorts added since the last resetNew.
 */
class HOLFunctionStore {
  val funSortsMap: mutable.Set[(TyCo, (List[Type], Type))] = mutable.LinkedHashSet()
  val newfunSortsMap: mutable.Set[(TyCo, (List[Type], Type))] = mutable.LinkedHashSet()
  val funConstantsMap: mutable.Map[Op, Op] = mutable.LinkedHashMap()
  private val applyFunsMap: mutable.Map[(List[Type], Type), Op] = mutable.LinkedHashMap()
  private val modifyFunsMap: mutable.Map[(List[Type], Type), Op] = mutable.LinkedHashMap()

  def this(other: HOLFunctionStore) = {
    this()
    funSortsMap ++= other.funSortsMap
    newfunSortsMap ++= other.newfunSortsMap
    funConstantsMap ++= other.funConstantsMap
    applyFunsMap ++= other.applyFunsMap
    modifyFunsMap ++= other.modifyFunsMap
  }

  def resetNew(): Unit = newfunSortsMap.clear()

  def functionSorts: mutable.Set[TyCo] = funSortsMap.map(_._1)
  def applyFuns: mutable.Set[Op] = mutable.LinkedHashSet() ++ applyFunsMap.values
  def functionConstants: mutable.Set[Op] = mutable.LinkedHashSet() ++ funConstantsMap.values

  /** The sort standing for a function type (the sort itself for other types); registers nothing. */
  def TypeToSort(ty: Type): TyCo =
    if (ty.funtypep) TyCo(Symbol("(" + TypeToFOLType(ty).pp_type + ")"), 0) else ty.toSort

  /** The first-order type for ty: function types in it become their sorts; registers nothing. */
  def TypeToFOLType(ty: Type): Type =
    if (ty.funtypep) TyCo(Symbol("(" + Type.mkfuntype(ty.typelist.map(TypeToFOLType), TypeToFOLType(ty.typ)).pp_type + ")"), 0).toType
    else ty

  /** As TypeToFOLType, but the function sorts met are registered. */
  def TypeToFOL_addfunSorts(ty: Type): Type =
    if (ty.funtypep) {
      val argtys = ty.typelist.map(TypeToFOL_addfunSorts)
      val resty = TypeToFOL_addfunSorts(ty.typ)
      val sort = TypeToSort(ty)
      val entry = (sort, (argtys, resty))
      if (!funSortsMap.contains(entry)) { funSortsMap += entry; newfunSortsMap += entry }
      sort.toType
    } else ty

  /** The constant that stands for the operation op used as a function value. */
  def applyFunctionConstant(op: Op): Op =
    funConstantsMap.getOrElseUpdate(op, {
      val sort = TypeToFOL_addfunSorts(op.typ)
      OpXovConstrs.mkcachedop(Symbol("@-" + op.opsym.name), sort, 0, None)
    })

  /** The application function @ : (function sort, arguments) -> result of the function type. */
  def applyFun(argtys: List[Type], resty: Type): Op = {
    val folargs = argtys.map(TypeToFOL_addfunSorts)
    val folres = TypeToFOL_addfunSorts(resty)
    applyFunsMap.getOrElseUpdate((folargs, folres), {
      val sort = TypeToSort(Type.mkfuntype(argtys, resty)).toType
      OpXovConstrs.mkcachedop(Symbol("@"), Type.mkfuntype(sort :: folargs, folres), 0, None)
    })
  }

  /** The modification function : (function sort, arguments, new value) -> function sort. */
  def modifyFun(argtys: List[Type], resty: Type): Op = {
    val folargs = argtys.map(TypeToFOL_addfunSorts)
    val folres = TypeToFOL_addfunSorts(resty)
    modifyFunsMap.getOrElseUpdate((folargs, folres), {
      val sort = TypeToFOL_addfunSorts(Type.mkfuntype(argtys, resty))
      OpXovConstrs.mkcachedop(Symbol("modify"), Type.mkfuntype(sort :: folargs ::: List(folres), sort), 0, None)
    })
  }
}
