/*
 * Renders types as lowercase sort names and matches a pattern type against an object type,
 * extending a map from type variables to types. A type variable binds on first sight and
 * afterwards must meet the very same type object. A type application needs the same constructor
 * object and, for function types, the same arity; its arguments are then matched in order by the
 * list functions of Acmatch.
 */
package kiv.expr

import kiv.util._
import kiv.signature._
import Acmatch._

trait AcmatchType { self: Type =>
  def mkstring_of_type : String =
    if (funtypep) StringFct.concat (List(mkstring_of_typelist (typelist), "->",
                                    typ.mkstring_of_type))
    else toSort.sortsym.name.toLowerCase

  /**
   * Unlike mkstring_of_type, this wraps function types in < and >, so a function-typed argument
   * inside a type list is enclosed.
   */
  def mkstring_of_basictype : String =
    if (funtypep) StringFct.concat (List("<", mkstring_of_typelist (typelist), "->",
                                    typ.mkstring_of_type, ">"))
    else toSort.sortsym.name.toLowerCase

  def mtch_type(cty : Type, tymatcher : Map[TyOv, Type]) : Option[Map[TyOv, Type]] = 
    this match {
      case ov : TyOv =>
        val optmty = tymatcher.get(ov)
        if(optmty.isEmpty) Some(tymatcher + (ov -> cty)) else
          if(optmty.get eq cty) Some(tymatcher) else None
      case TyAp(tyco, tyli) =>
        if(cty.tyapp && (cty.tyco eq tyco)) {
          if((tyco eq GlobalSig.FunTyCo) && tyli.length != cty.typeargs.length) None
          else Acmatch.mtch_typelist(tyli, cty.typeargs, tymatcher)
        } else None
    }

  def match_type(cty : Type) : Option[Map[TyOv, Type]] = mtch_type(cty, Map())

  /* A Variant of mtch_type, which also returns a boolean, indicating if
   the type substitution has changed. */
  def mtch_type_changed(cty : Type, tymatcher : Map[TyOv, Type]) : (Option[(Map[TyOv, Type], Boolean)]) =
    this match {
      case ov : TyOv =>
        val optmty = tymatcher.get(ov)
        // The flag is true only when a new variable binding was added here.
        if(optmty.isEmpty) Some ((tymatcher + (ov -> cty), true)) else
          if(optmty.get eq cty) Some ((tymatcher, false)) else
            None
      case TyAp(tyco, tyli) =>
        if(cty.tyapp && (cty.tyco eq tyco)) {
          if((tyco eq GlobalSig.FunTyCo) && tyli.length != cty.typeargs.length) None
          else Acmatch.mtch_typelist_changed(tyli, cty.typeargs, tymatcher)
        } else None
    }
}
