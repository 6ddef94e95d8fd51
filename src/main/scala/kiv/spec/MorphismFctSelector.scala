/*
 * Renames a selector's operation by a morphism, or maps it to a list of selectors, one per
 * operation the mapping yields.
 */
package kiv.spec

import kiv.expr._
import kiv.util.Basicfuns

trait MorphismFctSelector { this: Selector =>
   def apply_morphism(mo: Morphism) : Selector = {
      val selop = selectorfct
      DataspecFct.mkselector(selop.ap_morphism_op(mo), selectorcomment)
   }

   def apply_mapping(map: Mapping, gvars: List[Xov], avars: List[Xov]) : List[Selector] = {
      val (mprefi, mselops) = selectorfct.toInstOp.apply_mapping(map, gvars, avars)
      if(!mprefi.skipp) Basicfuns.fail

      // Each mapped result must be an operation; an empty result gives an empty selector list.
      if(!mselops.forall(_.opp)) Basicfuns.fail
      mselops.map(mselop => DataspecFct.mkselector(mselop.rawop.asInstanceOf[Op], selectorcomment))
   }
}
