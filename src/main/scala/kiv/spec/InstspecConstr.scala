/*
 * Builds an instantiated specification from a parameterized specification, its parameter
 * specifications, the actual specifications and a mapping. It first rejects inputs that fail the
 * instantiation check, then derives the target specification covered by the parameters and a
 * single combined actual specification. Under the actual signature it generates the proof
 * obligations (uniform, Noetherian, termination, existence, congruence, export and declaration
 * conditions). It then maps the rest of the parameterized specification onto the actual one and
 * packs everything into an InstantiatedSpec5.
 */
package kiv.spec

import kiv.expr._
import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.proof.Seq
import kiv.signature._
import kiv.util._
import kiv.module._
import kiv.parser.PreMapping

object InstspecConstr {

  /** Creates an instantiated specification
   * @param specname name of the future specification
   * @param parameterspeclist list of parameter specification
   * @param parameterizedspec the parameterized specification that will be instatiated
   * @param actualspeclist list of actual specifications that are used for instatiation
   * @param mapping the mapping used for instantiation
   * @param speccomment comment of the new specification
   * @param premapping optional premapping passed on to the instantiation check
   * @return a instantiated specification, printable and ready for processing
   */
  def mkinstantiatedspec
      (specname : String, parameterspeclist : List[Spec],  parameterizedspec : Spec,
       actualspeclist : List[Spec], mapping : Mapping, speccomment : String,
       premapping : Option[PreMapping] = None)  : InstantiatedSpec5 = {
    // An empty actual list is rejected up front, since aspec and the generator union below rely on
    // at least one actual specification.
    if(actualspeclist.isEmpty)
      throw Typeerror(List("empty list of actual specs","dynamic type error in mkinstantiatedspec"))
    // Every message from the instantiation check is collected, and any nonempty result aborts with
    // a Typeerror carrying all of them.
    val msgs = CheckInstspec.check_instantiatedspec(parameterspeclist, parameterizedspec, actualspeclist, mapping, premapping)
    if(msgs.nonEmpty) throw Typeerror(msgs)
    /* compute instantiated target spec */
    // pspec is the target specification of the mapping with non-parameter locals in parameterized
    val pspec = if(parameterspeclist.isEmpty) parameterizedspec else {
      // Parameter specs for which subspecp against the parameterized spec yields true go to
      // tsubspecs, the rest to psubspecs; a None from subspecp makes get throw.
      val (tsubspecs,psubspecs) = parameterspeclist.partition(_.subspecp(parameterizedspec).get)
      if(psubspecs.isEmpty)
        // When no spec lands in psubspecs, tsubspecs equals the nonempty parameter list, so head
        // is defined; a single spec is used as is, several are unioned.
        if(tsubspecs.tail.isEmpty) tsubspecs.head else
          EnrGenspecConstrs.mk_unionspec("",tsubspecs,"")
      else EnrGenspecConstrs.mk_genspec("",
        if(psubspecs.tail.isEmpty) psubspecs.head else EnrGenspecConstrs.mk_unionspec("",psubspecs,""),
        tsubspecs,Csignature.empty_csignature,Nil,Nil,Nil,Nil,"",Nil)
    }
    /* compute new parameter signature */
    val aspec = if(1 == actualspeclist.length) actualspeclist.head
                else EnrGenspecConstrs.mk_unionspec("",actualspeclist,"",keepvars = true)
    // The parameterized spec's parameter symbols not covered by pspec are renamed through the
    // mapping and then joined with the actual parameter signature.
    val genspecpsig = parameterizedspec.specparamsignature.rawsignature_difference(pspec.specparamsignature).apply_mapping_raw(mapping)
    val newpsig0 = genspecpsig rawsignature_union aspec.specparamsignature
    val actparams = Primitive.FlatMap((_: Xov) apply_extmorphism_xov Morphism(mapping.symrenlist), parameterizedspec.specparamvars)
    val newpsig = newpsig0 replvars Nil
    val targetops = pspec.specops
    // Actual variables plus the predefined ones, which the mapping and condition generators
    // receive as the target variables.
    val actvars = Primitive.detunion_eq(aspec.specvars,OpXovConstrs.predef_vars)

    // Condition generation and mapping run with the combined actual signature installed as the
    // current global signature.
    GlobalSig.withCurrentSig(aspec.specsignature) {
      val (uniform_conds,predvs1) = GenerateConditions.generate_uniform_conditions    (mapping, parameterizedspec.specsignature,  actvars, pspec.specgens,         aspec.specgens)
      val (noethpred_conds,predvs2) = GenerateConditions.generate_noethpred_conditions   (mapping, parameterizedspec.specsignature,  actvars, pspec.specnoethpreds, aspec.specnoethpreds)

      // The mapping is simple when every sort map has the true operation for both restriction
      // expressions and every operation map targets only expressions; other entries count as
      // simple, and for a simple mapping no termination, existence or congruence conditions are
      // generated.
      val simple = mapping.symmaplist.forall{
      case Sortmap(_,_,e1,e2,_) => e1 == GlobalSig.true_op && e2 == GlobalSig.true_op
      case Opmap(_, mapexprorproclist, _) => mapexprorproclist.forall{_.isexprp}
      case _ => true
      }
      val genspecsig = parameterizedspec.specsignature
      val genvars = genspecsig.varlist
      val initialhmap = mapping.toSigMap(Nil,genvars,actvars)
      val termination_conds =      if(simple) Nil else GenerateConditions.generate_term_conditions        (initialhmap, targetops)
      val existence_conds   =      if(simple) Nil else GenerateConditions.generate_existence_conditions   (initialhmap, targetops)
      val congruence_conds  =      if(simple) Nil else GenerateConditions.generate_congruence_conditions  (initialhmap, targetops)

      // Export conditions are pspec's axioms translated into proof obligations; those equal up to
      // renaming to an actual axiom are dropped.
      val all_export_conds  =      pspec.specaxioms flatMap (_ apply_mapping_proofobl(mapping, parameterizedspec.specvars, actvars))
      val aaxioms = aspec.specaxioms
      val export_conds = all_export_conds filterNot (ec => aaxioms exists (_.equal_mod_renaming(ec)))
      val decl_conds        =      GenerateConditions.generate_decl_conditions             (mapping, genvars, pspec.specdecls, actvars)
      val (termination_seqs,existence_seqs,congruence_seqs, uniform_seqs, noethpred_seqs) =
        (termination_conds.map(_.theoremseq),existence_conds.map(_.theoremseq),congruence_conds.map(_.theoremseq), uniform_conds.map(_.theoremseq),
          noethpred_conds.map(_.theoremseq))
      // Theorem sequents of all generated conditions, in this fixed order, are later merged into
      // specaxioms.
      val specconditionseqs =
        termination_seqs:::existence_seqs:::congruence_seqs:::uniform_seqs:::noethpred_seqs:::decl_conds.map(_.theoremseq)

      /* compute the other components of the instantiated specification */
      val genspecmappedsig = genspecsig.rawsignature_difference(pspec.specsignature).apply_mapping_raw(mapping).novars_signature
      val newsig = genspecmappedsig rawsignature_union aspec.specsignature
      // Parameter declarations outside pspec are mapped one by one and adjoined, then unioned with
      // the actual ones; specdecls below follows the same scheme.
      val specparamdecls = Primitive.sdetunion(aspec.specparamdecls,
                                      (Primitive.detdifference( parameterizedspec.specparamdecls,pspec.specparamdecls)).foldLeft(List[Anydeclaration]())(
                                        (decls,x) => Primitive.adjoin(x.apply_mapping(mapping, genvars, actvars),decls)))
      val specdecls = Primitive.sdetunion(aspec.specdecls,
                                 (Primitive.detdifference( parameterizedspec.specdecls, pspec.specdecls)).foldLeft(List[Anydeclaration]())(
                                   (decls,decl1) => Primitive.adjoin(decl1.apply_mapping(mapping, genvars, actvars),decls)))
      // Without parameters the generators are just those of the actual specs. Otherwise the
      // generators of the parameterized spec not owned by a parameter spec are renamed with the
      // symbol renamings. Any renamed one that is weaker than some actual generator is dropped,
      // and the actual generators are appended.
      val specgens  =
        if(parameterspeclist.isEmpty) Primitive.detunionmap(((_: Spec).specgens), actualspeclist) else {
          val gens_gspec   = parameterizedspec.specgens
          val gens_pspec   = Primitive.detunionmap(((_: Spec).specgens), parameterspeclist)
          val gens_gpspec  = Primitive.detdifference(gens_gspec,gens_pspec)
          val mo = Morphism(mapping.symrenlist)
          val agens_gpspec = gens_gpspec map (_ apply_extmorphism_gen mo)
          val gens_aspec   = Primitive.detunionmap(((_: Spec).specgens), actualspeclist)
          val agens_pspec  = agens_gpspec filterNot (agen_pspec => gens_aspec exists (agen_pspec is_weaker_gen _))
          val specgens     = agens_pspec ::: gens_aspec
          specgens}
      // Labels with an empty spec name take the new specname; their optional procedure and
      // variables are translated with initialhmap, and the actual specs' label variables follow.
      val instlabvars  = parameterizedspec.speclabels.map(lv => LabelVars1(if(lv.specname.isEmpty) specname else lv.specname,
        if(lv.optproc.isEmpty) None else Some(lv.optproc.get.ap_hmap(initialhmap)), lv.label, lv.xovlist flatMap (_.ap_hmap_xov(initialhmap))))  ::: SpecAssertions.labvars_speclist(actualspeclist)
      val instannotations  = actualspeclist.flatMap(_.annotations) ::: parameterizedspec.annotations.map(la => LabelAssertions2(la.specname,la.proc.ap_hmap(initialhmap),la.label,la.assertions.map(_.ap_hmap(initialhmap))))
      val specparamaxioms = Primitive.sdetunion(aspec.specparamaxioms,
                                       (Primitive.detdifference( parameterizedspec.specparamaxioms,pspec.specparamaxioms)).foldLeft(List[Seq]())(
                                         (axs,x) => Primitive.sdetunion(axs,x.apply_mapping_axiom(mapping, parameterizedspec.specvars,actvars))))
      // The generated conditions become axioms alongside the actual axioms, the export conditions
      // and the mapped non-parameter axioms.
      val specaxioms = Primitive.sdetunion(Primitive.sdetunion(aspec.specaxioms,
                                                     export_conds),
                                  Primitive.sdetunion(specconditionseqs,
                                             (Primitive.detdifference(parameterizedspec.specaxioms,pspec.specaxioms)).foldLeft(List[Seq]())(
                                               (axs,ax) => Primitive.sdetunion(axs,
                                                                      ax.apply_mapping_axiom(mapping, parameterizedspec.specvars,actvars)))))
      val availablesubmachines = parameterizedspec.availablesubmachines map (_.apply_mapping(mapping, parameterizedspec.specvars, actvars, initialhmap))
      InstantiatedSpec5(specname, parameterspeclist,parameterizedspec,actualspeclist,availablesubmachines,mapping,speccomment,
        newpsig,specparamaxioms,specparamdecls,termination_conds,existence_conds,congruence_conds,uniform_conds,export_conds,
        decl_conds, noethpred_conds, newsig,specgens,specaxioms,specdecls,instlabvars,instannotations)
    }
  }

}
