package kiv.spec

import kiv.expr.{Op,Xov}
import kiv.lemmabase.{Lemmagoal, Noethgoal, Seqgoal}
import kiv.signature.GlobalSig
import kiv.module.GenerateConditions
import kiv.util.Basicfuns

trait MorphismFctOp { this: Op =>
   /**
    * Whether this predicate is well-founded in the specification: checked conservatively, it must
    * be one of the known well-founded predicates wfprds (the axioms are not used).
    */
   def is_wellfounded_prd(wfprds: List[Op], spec: Spec, axioms: List[kiv.proof.Seq]): Boolean = wfprds.contains(this)

   /**
    * The operation renamed by the morphism (if renamed to an operation), else with its type
    * renamed (the operation itself if the type stays).
    */
   /** The operations an extended renaming renames the operation to (as operations), else its renaming. */
   def apply_extmorphism_op(mo: Morphism): List[Op] =
     mo.symrenlist.find(r => r.extoprenp && (r.op eq this)) match {
       case Some(r) => r.renoplist.collect { case o: Op => o }
       case None => List(ap_morphism_op(mo))
     }

   def ap_morphism_op(mo: Morphism): Op =
     mo.symrenlist.find(r => r.oprenp && (r.op eq this)) match {
       case Some(r) if r.renop.opp => r.renop.asInstanceOf[Op]
       case _ =>
         val nty = typ.ap_morphism(mo)
         if (nty eq typ) this else kiv.expr.OpXovConstrs.mkcachedop(opsym, nty, prioint, optdomain.map(_.ap_morphism(mo)))
     }

   def apply_mapping_prd(mappi: Mapping, gspec: Spec, avars: List[Xov]) : Lemmagoal = {
      //try to map the predicate to a single noetherian predicate, else map the noetherian induction axiom as a sequent goal
     Basicfuns.orl(
       {
          // The predicate's first argument sort must be a polymorphic sort.
          val so = argtypes.head
          if(!so.polysortp) Basicfuns.fail
          val rso = mappi.map_sort_to_sortlist(so).head
    	  val (mnoethprog, mnoethprds) = toInstOp.apply_mapping(mappi, gspec.specvars, avars)
          // Only a mapping with no program and exactly one instantiated predicate gives a
          // Noethgoal. Anything else falls through to the axiom.
          if(mnoethprog.skipp && mnoethprds.length == 1 && mnoethprds.head.instopp && mnoethprds.head.rawop.prdp)
   	     Noethgoal(mnoethprds.head.rawop.asInstanceOf[Op])
          else
             Basicfuns.fail
       },
       {
   	  val spvars = gspec.specvars
    	  // The induction axiom is built under the specification's signature and then mapped. Only
    	  // the first mapped sequent becomes the goal.
    	  val noethax = GlobalSig.withCurrentSig(gspec.specsignature, () => GenerateConditions.noethind_axiom(this, spvars))
   	  Seqgoal(noethax.apply_mapping_axiom(mappi, spvars, avars).head)
       })
     }
}
