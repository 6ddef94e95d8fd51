package kiv.spec

import kiv.signature.Signature
import kiv.util.{Primitive, Typeerror}
import kiv.printer.Prettyprint.lformat

object RenspecConstr {
  /** The renamed signature (entries renamed to the same entry are kept once). */
  def ren_sig(s: Signature, morphism: Morphism): Signature =
    Signature(s.sortlist.map(tyco => morphism.sortrenlist.find(_.sort.tyco eq tyco).map(_.rentype.tyco).getOrElse(tyco)).distinct,
      s.oplist.map(_.ap_morphism_op(morphism)).distinct, s.proclist.map(_.ap_morphism(morphism)).distinct,
      s.varlist.map(_.ap_morphism_xov(morphism)).distinct, s.poplist.map(_.ap_morphism_op(morphism)).distinct)

  private def ren_labels(spec: Spec, morphism: Morphism): List[LabelVars1] =
    spec.speclabels.map(lv => lv.copy(optproc = lv.optproc.map(_.ap_morphism(morphism)), xovlist = lv.xovlist.map(_.ap_morphism_xov(morphism))))

  private def ren_annotations(spec: Spec, morphism: Morphism): List[LabelAssertions2] =
    spec.annotations.map(la => la.copy(proc = la.proc.ap_morphism(morphism), assertions = la.assertions.map(_.ap_morphism(morphism))))

  /**
   * The specification renspec renamed by the morphism: its signatures, generation clauses, axioms,
   * declarations, machines, labels and annotations with the renamed symbols. The morphism renames
   * every entry whose type its sort renamings change (see the parser's morphisms).
   */
  def mkrenamedspec(specname: String, renspec: Spec, morphism: Morphism, speccomment: String): Spec = {
    val sig = renspec.specsignature
    val rensig = ren_sig(sig, morphism)
    // different entries must keep different names
    def merged[A <: kiv.signature.Sigentry](l: List[A], ren: A => A): List[A] = l.filter(e => l.exists(o => !(o eq e) && ren(o) == ren(e)))
    val mergedentries = merged(sig.oplist ++ sig.poplist, (op: kiv.expr.Op) => op.ap_morphism_op(morphism)) ++
      merged(sig.proclist, (p: kiv.prog.Proc) => p.ap_morphism(morphism)) ++ merged(sig.varlist, (x: kiv.expr.Xov) => x.ap_morphism_xov(morphism))
    if (mergedentries.nonEmpty)
      throw Typeerror(List(lformat("The morphism renames different symbols to the same: ~{~A~^, ~}", mergedentries.map(_.entrysym.name))))
    RenamedSpec5(specname, renspec, renspec.availablesubmachines.map(_.apply_morphism(morphism)), morphism, speccomment,
      ren_sig(renspec.specparamsignature, morphism), renspec.specparamaxioms.map(_.apply_morphism(morphism)),
      renspec.specparamdecls.map(_.ap_morphism(morphism)), rensig,
      renspec.specgens.map(_.apply_morphism(morphism)), renspec.specaxioms.map(_.apply_morphism(morphism)),
      renspec.specdecls.map(_.ap_morphism(morphism)), ren_labels(renspec, morphism), ren_annotations(renspec, morphism))
  }

  /**
   * The parameterized specification actualized by the actual specifications: the morphism renames
   * its parameter to entries of the actual specifications (else a Typeerror) and its target
   * accordingly; the parameter's axioms and declarations give way to those of the actual
   * specifications, which also give the parameter signature.
   */
  def mkactualizedspec(specname: String, parameterizedspec: Spec, actualspeclist: List[Spec], morphism: Morphism,
                       speccomment: String): Spec = {
    if (actualspeclist.isEmpty) throw Typeerror(List("empty list of actual specs", "dynamic type error in mkactualizedspec"))
    val aspec = if (actualspeclist.tail.isEmpty) actualspeclist.head else EnrGenspecConstrs.mk_unionspec("", actualspeclist, "", keepvars = true)
    val asig = aspec.specsignature
    val psig = ren_sig(parameterizedspec.specparamsignature, morphism).novars_signature
    val missing = psig.rawsignature_difference(asig)
    if (!missing.emptysigp)
      throw Typeerror(List(lformat("The following renamed parameter symbols are not in the actual specification: ~A",
        (missing.sortlist ++ missing.oplist ++ missing.proclist ++ missing.poplist).map(_.entrysym.name))))
    val axioms = Primitive.detdifference(parameterizedspec.specaxioms, parameterizedspec.specparamaxioms).map(_.apply_morphism(morphism))
    val decls = Primitive.detdifference(parameterizedspec.specdecls, parameterizedspec.specparamdecls).map(_.ap_morphism(morphism))
    ActualizedSpec5(specname, parameterizedspec, actualspeclist,
      Primitive.detunion(parameterizedspec.availablesubmachines.map(_.apply_morphism(morphism)), aspec.availablesubmachines),
      morphism, speccomment, aspec.specparamsignature, aspec.specparamaxioms, aspec.specparamdecls,
      ren_sig(parameterizedspec.specsignature, morphism).rawsignature_union(asig),
      Primitive.detunion(parameterizedspec.specgens.map(_.apply_morphism(morphism)), aspec.specgens),
      Primitive.detunion(axioms, aspec.specaxioms), Primitive.detunion(decls, aspec.specdecls),
      ren_labels(parameterizedspec, morphism) ++ aspec.speclabels, ren_annotations(parameterizedspec, morphism) ++ aspec.annotations)
  }
}
