/*
 * Renames variables in a procedure declaration, and turns a mapped declaration into a proof goal
 * by way of its declaration axiom.
 */
package kiv.spec

import kiv.prog.{Procdecl}
import kiv.util.Basicfuns.orl
import kiv.lemmabase.{Lemmagoal, Declarationgoal, Seqgoal}
import kiv.expr.{Xov, Expr}
import kiv.module.GenerateConditions
import kiv.signature.{GlobalSig}
import kiv.util.Primitive

trait MorphismFctProcdecl { this: Procdecl =>

   //Rename the variables vs to renvs in this declaration
   def apply_varren(vs: List[Xov], renvs: List[Xov]) =
     {
	/**
	 * Pairs vs and renvs position by position into variable renamings with an empty third
	 * argument, then applies them all as one morphism.
	 */
	val varrens = Primitive.Map2((x: Xov, y: Xov) => MorphismConstrs.mkvarren(x, y, ""), vs, renvs)
        val mor = Morphism(varrens)
        this.ap_morphism(mor)
     }

   def apply_mapping_procdecl(pre: Expr, mappi: Mapping, gspec: Spec, avars: List[Xov]) : Lemmagoal = {
      val dax = GlobalSig.withCurrentSig(gspec.specsignature.toCurrentsig, 
                     () => GenerateConditions.generate_decl_axiom(pre, this, Nil))

      val mdax = dax.apply_mapping_axiom(mappi, gspec.specvars, avars).head

      // An axiom left unchanged by the mapping yields the declaration goal directly; otherwise the
      // mapped axiom is read back as a declaration, with the plain sequent goal as the alternative
      // passed to orl.
      if(dax == mdax)
         Declarationgoal(pre, this)
      else
         orl({
            val (mpre, mdecl) = mdax.get_procdecl_from_procdeclax
            Declarationgoal(mpre, mdecl)
         }, Seqgoal(mdax))
   }
}
