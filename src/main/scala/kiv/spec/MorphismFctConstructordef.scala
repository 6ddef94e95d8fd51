/*
 * Renames or maps one constructor definition: its constructor operation, its selectors and its
 * optional predicate. apply_mapping requires each mapped operation to come with a Skip program,
 * and it returns the receiver itself when nothing changed.
 */
package kiv.spec

import kiv.expr._
import kiv.util.Basicfuns
import kiv.util.Primitive._

trait MorphismFctConstructordef { this: Constructordef =>
   def apply_morphism(mo: Morphism) = new Constructordef (
      constructorop.ap_morphism_numop(mo),
      selectorlist map (_.apply_morphism(mo)),
      constructorcomment,
      if (hasprd) Some((constructorprd.ap_morphism_op(mo), constructorprdcomment)) else None
   )
   
   def apply_mapping(map: Mapping, gvars: List[Xov], avars: List[Xov]) : Constructordef = {

      val p_mco = constructorop.toInstOp.apply_mapping(map, gvars, avars)
      if(!p_mco._1.skipp) Basicfuns.fail

      val mco = p_mco._2.head

      if(!mco.instopp && mco.rawop != constructorop) Basicfuns.fail
      
      // A selector can map to several selectors or to none, so the results are concatenated and
      // the number of selectors may change.
      val msellist = FlatMap ((sel: Selector) => sel.apply_mapping(map, gvars, avars), selectorlist)

      val optmprd = if(!hasprd) None else {
         val p_mpr = constructorprd.toInstOp.apply_mapping(map, gvars, avars)
         if(!p_mpr._1.skipp) Basicfuns.fail
         val mpr = p_mpr._2.head
         if(!mpr.instopp || !mpr.rawop.prdp) Basicfuns.fail
         Some((mpr.rawop.asInstanceOf[Op], constructorprdcomment))
      }

      // When constructor, selectors and predicate all compare equal, the original object is
      // returned instead of building a new constructordef.
      if(constructorop == mco.rawop && selectorlist == msellist && optconstructorprd == optmprd)
         this
      else
         DataspecFct.mkconstructordef (
            mco.rawop,
            msellist,
            constructorcomment,
            optmprd)
   }

}
