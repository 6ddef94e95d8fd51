/*
 * Builds combined specifications (union, enriched and generic) from component specs that are
 * already built. Each checked entry point (mkunionspec, mkenrichedspec, makegenspec/mkgenspec)
 * first runs the matching CheckEnrGenDataspec check and throws a Typeerror carrying its messages
 * if there are any. Only after that does it assemble the result, so mk_unionspec and mk_genspec do
 * no checking of their own. Assembly folds component signatures together with rawsignature_union
 * and generates free axioms while GlobalSig.withCurrentSig makes a signature with the new part's
 * variables current. It then swaps the variables for their prefix variables and merges axioms,
 * declarations, generators, annotations and labels into an EnrichedSpec4 or GenSpec4.
 */
package kiv.spec

import kiv.parser.PreLabAssertion
import kiv.parser.PreSignature
import kiv.prog.Anydeclaration
import kiv.prog.SpecAssertions
import kiv.prog.TheoremsFromDecls
import kiv.signature.Csignature
import kiv.signature.Signature
import kiv.util.Primitive
import kiv.dataasm.Submachines

import kiv.signature._
import kiv.util._

object EnrGenspecConstrs {
  /**
   * Assembles a union without checking it. Components are only merged: no own signature,
   * generators, axioms or declarations are added, so the csignature and the own lists are empty.
   * With an empty speclist both signatures are the empty signature; otherwise they fold left, so
   * specs A, B, C give (A ∪ B) ∪ C.
   */
  def mk_unionspec(specname: String, speclist: List[Spec],
    speccomment: String, keepvars: Boolean = false): Spec = {
    val newpsig0 = if (speclist.isEmpty) Signature.empty_signature else
      speclist.tail.foldLeft(speclist.head.specparamsignature)((sig, sp) =>
        sig.rawsignature_union(sp.specparamsignature))
    // The parameter signature always loses its variables, whatever keepvars says.
    val newpsig = newpsig0.replvars(List())
    val newsig0 = if (speclist.isEmpty) Signature.empty_signature else
      speclist.tail.foldLeft(speclist.head.specsignature)((sig, sp) => sig.rawsignature_union(sp.specsignature))
    // Variables of the union signature survive only when keepvars is true; mkunionspec passes
    // !remvars here.
    val newsig = if (keepvars) newsig0 else newsig0.replvars(List())
    val annotations = SpecAssertions.annotations_speclist(speclist)
    val speclabels = SpecAssertions.labvars_speclist(speclist)
    // Submachines are concatenated with flatMap, so a submachine offered by two components appears
    // once per component.
    val availablesubmachines = speclist.flatMap(spec => spec.availablesubmachines)

    EnrichedSpec4(specname, speclist, availablesubmachines,
      Csignature.empty_csignature, List(), List(), List(), List(), List(),
        annotations, List(),
      speccomment, List(), newpsig,
      Primitive.detunionmap((x: Spec) => x.specparamaxioms, speclist),
      Primitive.detunionmap((x: Spec) => x.specparamdecls, speclist),
      newsig,
      Primitive.detunionmap((x: Spec) => x.specgens, speclist),
      // das nimmt doppelte raus -
      Primitive.detunionmap((x: Spec) => x.specaxioms, speclist),
      Primitive.detunionmap((x: Spec) => x.specdecls, speclist),
      speclabels
    )
  }

  def mkunionspec(specname: String, speclist : List[Spec],
    speccomment : String, remvars : Boolean) : Spec =
  {
    // Any message from the check aborts, with one extra message appended to name where it was
    // raised. With remvars = true, keepvars becomes false, so the result's signature has no
    // variables.
    val msgs = CheckEnrGenDataspec.check_unionspec(speclist, remvars)
    if (msgs.nonEmpty) throw Typeerror(msgs :+ "dynamic type error in mkunionspec")
    mk_unionspec(specname, speclist, speccomment, !remvars)
  }

  def mkenrichedspec(specname: String, speclist : List[Spec], csignature : Csignature,
                     cgenlist : List[Cgen], axiomlist : List[Theorem],
                     atheoremlist : List[Theorem], rawdecllist : List[Anydeclaration],
                     speccomment : String,
                     labassertions: List[LabelRangedAssertions0], presignature: Option[PreSignature] = None) : Spec =
  {
    // The new part's signature is derived once for the check and for free-axiom generation.
    // Theorems from declarations are added before the check, so the check sees them too.
    val sig = csignature.csigtosig; 
    val theoremlist = TheoremsFromDecls.add_theorems_from_decls(atheoremlist, rawdecllist)
    val gens  = cgenlist.map(_.gen)
    val msglocs =
      CheckEnrGenDataspec.check_enrichedspec(speclist, sig, gens, axiomlist, theoremlist, rawdecllist, presignature)
    if (msglocs.nonEmpty) throw Typeerror(msglocs)    
    // The parameter signature is inherited only from the components; the new csignature adds
    // nothing to it, and an empty speclist yields the empty signature.
    val newpsig0 = if (speclist.isEmpty) Signature.empty_signature else
      speclist.tail.foldLeft(speclist.head.specparamsignature)((sig1, sp) =>
        sig1.rawsignature_union(sp.specparamsignature))

    // Appending sig makes sigs non-empty, so sigs.head is defined even when speclist is empty.
    val sigs = speclist.map(_.specsignature) :+ sig
    val newsig0a = sigs.tail.foldLeft(sigs.head)((x, y) => x.rawsignature_union(y))
    // Only the new part's variables are kept while free axioms are generated;
    // GlobalSig.withCurrentSig makes this signature current for the generator call.
    val newsig0 = newsig0a.replvars(sig.varlist)

    val freeaxioms_enrichedspec =
      GlobalSig.withCurrentSig(newsig0, () =>
        GenerateAxioms.generate_freeaxioms_enrichedspec(speclist, sig, gens, axiomlist, rawdecllist))

    val newpsig = newpsig0.replvars(List())
    // After generation the variable list becomes the distinct prefix variables of the new part's
    // variables. For variables v1 and v2 with the same prefixvar, spvars holds that prefix
    // variable once.
    val spvars = csignature.csigtosig.varlist.map(_.prefixvar).distinct
    val newsig = newsig0.replvars(spvars)
    
        // The components' annotations and labels are passed in so that extraction can combine them
        // with the new declarations and label assertions. The adapted declarations, not
        // rawdecllist, go into the combined declaration list.
        val (adaptedDecllist, annotations, speclabels) =
          SpecAssertions.extractAnnotations(
         specname, rawdecllist, labassertions,
         SpecAssertions.annotations_speclist(speclist),
         SpecAssertions.labvars_speclist(speclist)
       )

      // todo: adapt axiomlist and theoremlist to new annotation (same as getting ride of <>- and []-Axioms
       val adaptedCompleteSpecdecls = Primitive.detunion(adaptedDecllist,
         Primitive.detunionmap((x: Spec) => x.specdecls, speclist))


    // Unlike the union case, submachines come from Submachines.getSubmachines over the components.
    val availablesubmachines = Submachines.getSubmachines(speclist)

    // Own parts are stored as given: csignature, cgenlist, axiomlist, the extended theoremlist,
    // and both raw and adapted declarations. The combined axioms are the new axioms' sequents,
    // then the free axioms' sequents, then the components' axioms.
    EnrichedSpec4(specname, speclist, availablesubmachines,
      csignature, cgenlist, axiomlist, theoremlist, rawdecllist,
      adaptedDecllist, annotations, labassertions,
      speccomment, freeaxioms_enrichedspec, newpsig,
      Primitive.detunionmap((x : Spec) => x.specparamaxioms, speclist),
      Primitive.detunionmap((x : Spec) => x.specparamdecls, speclist),
      newsig,
      Primitive.detunion(cgenlist.map(_.gen), Primitive.detunionmap((x : Spec) => x.specgens, speclist)),
      // todo: actually we add double elemenents with detunion, so should we with detunionmap
      Primitive.detunion(axiomlist.map(_.theoremseq),
    		  	    Primitive.detunion(freeaxioms_enrichedspec.map(_.theoremseq),
    		  			    Primitive.detunionmap((x:Spec) => x.specaxioms, speclist))),
      adaptedCompleteSpecdecls,
      speclabels
    )
  }

  def makegenspec(specname : String, paramspec : Spec,
                  usedspecs : List[Spec], csignature : Csignature,
                  cgenlist : List[Cgen], axiomlist : List[Theorem],
                  theoremlist : List[Theorem], decllist : List[Anydeclaration],
                  speccomment : String, prelabassertions: List[PreLabAssertion], presignature: Option[PreSignature] = None) : Spec =
  {
    // Label assertions from the parser are bound to specname here, before delegating to mkgenspec.
    val labassertions: List[LabelRangedAssertions0] = prelabassertions.map { x => x.toLabelRangedAssertions(specname) }
    mkgenspec(specname, paramspec, usedspecs, csignature, cgenlist, axiomlist, theoremlist, decllist, speccomment, labassertions, presignature)
  }

  def mkgenspec(specname : String, parameterspec : Spec,
                  usedspeclist : List[Spec], csignature : Csignature,
                  cgenlist : List[Cgen], axiomlist : List[Theorem],
                  theoremlist : List[Theorem],
                  decllist : List[Anydeclaration], speccomment : String,
                  labassertions: List[LabelRangedAssertions0], presignature: Option[PreSignature] = None) : Spec =
  {
    // The check runs with remvars = true. presignature is used only by the check and is not passed
    // on to mk_genspec.
    val msgs = CheckEnrGenDataspec.check_genspec(parameterspec,
      usedspeclist, csignature.csigtosig, cgenlist.map(_.gen), axiomlist,
      theoremlist, decllist, presignature, remvars = true)
    if (msgs.nonEmpty) throw Typeerror(msgs)
    mk_genspec(specname, parameterspec, usedspeclist, csignature, cgenlist,
      axiomlist, theoremlist, decllist, speccomment, labassertions)
  }

  def mk_genspec(specname : String, parameterspec : Spec, usedspeclist : List[Spec],
                    csignature : Csignature, cgenlist : List[Cgen], axiomlist : List[Theorem],
                    theoremlist : List[Theorem], rawdecllist : List[Anydeclaration],
                    speccomment : String, labassertions: List[LabelRangedAssertions0]) : Spec =
  {
    val sig = csignature.csigtosig;
    val gens  = cgenlist.map(_.gen)

    // The generic spec sees the parameter spec's full signature plus each used spec's full
    // signature, folded in list order, with its own signature added on top.
    val subsig = usedspeclist.foldLeft(parameterspec.specsignature)((x,y) => x.rawsignature_union(y.specsignature))
    val newsig0a = subsig.rawsignature_union(sig)
    val newsig0 = newsig0a.replvars(sig.varlist)
    val freeaxioms_genspec =
      GlobalSig.withCurrentSig(newsig0, () =>
        GenerateAxioms.generate_freeaxioms_genspec(parameterspec, usedspeclist, sig, gens))

    // For the parameter signature, the parameter spec contributes its full signature, while the
    // used specs contribute only their parameter signatures.
    val newpsig0 = usedspeclist.foldLeft(parameterspec.specsignature)((x,y) => x.rawsignature_union(y.specparamsignature))

    Primitive.detunion_eq(parameterspec.specvars,
                          Primitive.detunionmap_eq((x : Spec) => x.specparamvars, usedspeclist))

    val newpsig = newpsig0.replvars(List())
    val spvars = sig.varlist.map(_.prefixvar).distinct
    val newsig = newsig0.replvars(spvars)

    // Annotations and labels of the parameter spec and the used specs feed extraction, with the
    // parameter spec first.
    val (decllist, annotations, speclabels) =
        SpecAssertions.extractAnnotations(
        specname, rawdecllist, labassertions, 
        SpecAssertions.annotations_speclist(parameterspec :: usedspeclist),
        SpecAssertions.labvars_speclist(parameterspec :: usedspeclist))

    // The combined parameter axioms and declarations take the parameter spec's full axioms and
    // declarations plus the used specs' parameter ones. The combined generators start from the own
    // generators and the parameter spec's, then fold in each used spec's. The combined axioms and
    // declarations add the own axioms, free axioms and extracted declarations to those of the
    // parameter spec and the used specs.
    GenSpec4(specname, parameterspec, usedspeclist,
      Primitive.detunion(parameterspec.availablesubmachines, usedspeclist.flatMap(x => x.availablesubmachines)), 
      csignature, cgenlist, axiomlist, theoremlist, rawdecllist, decllist,
      annotations, labassertions, speccomment,
      freeaxioms_genspec, newpsig,
      Primitive.sdetunion(parameterspec.specaxioms,
                          Primitive.sdetunionmap((x : Spec) => x.specparamaxioms, usedspeclist)),
      Primitive.sdetunion(parameterspec.specdecls,
                          Primitive.sdetunionmap((x : Spec) => x.specparamdecls, usedspeclist)),
      newsig, usedspeclist.foldLeft(Primitive.detunion(cgenlist.map(_.gen), parameterspec.specgens))
              ((x,y) => Primitive.detunion(x, y.specgens)),
      Primitive.sdetunion(Primitive.sdetunionmap((x : Spec) => x.specaxioms, usedspeclist),
                          Primitive.sdetunion(parameterspec.specaxioms,
                                              Primitive.sdetunion(axiomlist.map(_.theoremseq),
                                                                  freeaxioms_genspec.map(_.theoremseq)))),
      Primitive.sdetunion(parameterspec.specdecls,
                          Primitive.sdetunion(Primitive.sdetunionmap((x : Spec) => x.specdecls,
                                                                     usedspeclist),decllist)),
      speclabels
    )
  }

}
