package kiv.spec

import kiv.expr.{NumOp, Op, OpXovConstrs, Type}
import kiv.util.Typeerror
import kiv.parser.{PreSelector, PreType, SymbolAndLocation}

object DataspecFct {
  def mkselector(selectorfct: Op, selectorcomment: String): Selector = Selector(selectorfct, selectorcomment)

  def mkpreselector(selectorsymloc: SymbolAndLocation, pretype: PreType, prioint: Int, comment: String): PreSelector =
    PreSelector(selectorsymloc, pretype, prioint, comment)

  def mkconstructordef(constructorop: NumOp, selectorlist: List[Selector], constructorcomment: String,
                       optconstructorprd: Option[(Op, String)]): Constructordef =
    Constructordef(constructorop, selectorlist, constructorcomment, optconstructorprd)

  /**
   * A data sort definition; with setopsp each selector .f of a constructor has its update operation
   * .f:= (sort × type of .f → sort), made before (as for the state sorts of automata).
   */
  def mkdatasortdef(polysort: Type, constructordeflist: List[Constructordef], datasortcomment: String, setopsp: Boolean): Datasortdef =
    Datasortdef(polysort, constructordeflist, datasortcomment,
      if (!setopsp) None
      else Some(constructordeflist.map(_.selectorlist.map { sel =>
        val sym = Symbol(sel.selectorfct.opsym.name + ":=")
        OpXovConstrs.makecachedop_opt(sym, Type.mkfuntype(List(polysort, sel.selectorfct.typ.typ), polysort))
          .getOrElse(throw Typeerror(List("No update operation " + sym.name + " of the selector " + sel.selectorfct.opsym.name)))
      })))
}
