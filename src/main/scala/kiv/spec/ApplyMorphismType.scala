/*
 * Renames sorts inside a type: function types rebuild from renamed parts, type variables stay, and
 * a renamed constructor's application becomes the renaming's target type instantiated with the
 * renamed arguments.
 */
package kiv.spec

import kiv.expr._

trait ApplyMorphismType { self: Type =>

  def ap_morphism(morphism: Morphism):Type =
    this match {
  
      case Funtype(typelist, typ) =>
        val marglist = typelist.map(_.ap_morphism(morphism))
        val mrestyp = typ.ap_morphism(morphism)
         Type.mkfuntype(marglist, mrestyp)
    
      case TyOv(_) =>
        this
    
      case TyAp(tyco, tyargs) =>
        val mtyargs = tyargs.map(_.ap_morphism(morphism))// the argument types of tyco
        val optsr = morphism.sortrenlist.find(_.sort.tyco eq tyco)
        if (optsr.isEmpty) {
          if (tyargs == mtyargs) this else {
            Type.mktyap(tyco, mtyargs)
          }
        } else {
          //in this case there was a sort renaming
          val tvs = optsr.get.typevars
          val renty = optsr.get.rentype
          // E.g. sort list with type variable a renamed to seq(a) turns list(nat) into seq(nat).
          val tysubst = tvs.zip(mtyargs)
          renty.typesubst(tysubst.toMap)
        }
  
    }

  def apply_morphism(x1: Morphism):Type = ap_morphism(x1)

}
