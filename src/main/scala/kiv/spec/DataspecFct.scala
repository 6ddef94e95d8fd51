package kiv.spec

import kiv.expr.{NumOp, Op, Type}
import kiv.parser.{PreSelector, PreType, SymbolAndLocation}

object DataspecFct {
  def mkselector(selectorfct: Op, selectorcomment: String): Selector = Selector(selectorfct, selectorcomment)

  def mkpreselector(selectorsymloc: SymbolAndLocation, pretype: PreType, prioint: Int, comment: String): PreSelector =
    PreSelector(selectorsymloc, pretype, prioint, comment)

  def mkconstructordef(constructorop: NumOp, selectorlist: List[Selector], constructorcomment: String,
                       optconstructorprd: Option[(Op, String)]): Constructordef =
    Constructordef(constructorop, selectorlist, constructorcomment, optconstructorprd)

  /** A data sort definition (freep: the sort is freely generated; sets are not defined this way). */
  def mkdatasortdef(polysort: Type, constructordeflist: List[Constructordef], datasortcomment: String, freep: Boolean): Datasortdef =
    Datasortdef(polysort, constructordeflist, datasortcomment, None)
}
