package kiv.lemmabase

import kiv.expr.OpXovConstrs
import kiv.proof.Seq
import kiv.signature.{GlobalSig, Signature}
import kiv.spec.{RemoveProgops, RenspecConstr, Spec}
import kiv.util.{KivType, Primitive, Typeerror}

/**
 * The lemma base of one instance of a used specification, with the signatures that its top
 * specification and its axioms are stated over, and the recursive definitions found in it.
 */
case class Instlemmabase(instlbname: String,
                         instlbbase: Lemmabase,
                         instlbtopsigs: List[Signature],
                         instlbaxsigs: List[Signature],
                         instlbrecdefs: List[RecDef]) extends KivType

object Instlemmabase {
  /** The base of the current unit seen as an instance without name. */
  def default_instlemmabase(base: Lemmabase): Instlemmabase = Instlemmabase("", base, Nil, Nil, Nil)

  /** The recursive definitions of the parts swais with the names of their axioms' lemmas in base, as the constructor cut names them. */
  def recdefs_of(swais: List[kiv.spec.Swai], base: Lemmabase): List[RecDef] =
    swais.flatMap(_.swai_recdefs).map(x => RecDef(x.defop, x.rank, x.optrecpos,
      x.axioms.flatMap(s => base.theseqlemmas.find(_.thelemma == s).map(_.lemmaname)), x.calls, x.reccalls, x.calledops, x.optresiduum))

  /**
   * The base genbase of the generic specification of spec (an instantiated specification, with its
   * mapping, or an actualized one, with its morphism) seen as the instance spec, named after spec.
   * Each sequent lemma is mapped as the generic's axioms are mapped into spec: under a mapping,
   * each application of an operation mapped to a procedure is first replaced by a quantified
   * variable with its defining equation (RemoveProgops), whose mapping is the procedure's call, and
   * the restrictions of the sorts of the lemma's free variables become assumptions. The
   * signatures of the generic specification's parts (Swai) and its recursive definitions are
   * mapped too. A lemma or recursive definition that cannot be mapped is left out, and so are
   * lemmas that are no sequents and the heuristic infos of the base; the base is never saved.
   */
  def instance_lemmabase(spec: Spec, genbase: Lemmabase): Instlemmabase = GlobalSig.withCurrentSig(spec.specsignature) {
    val genspec = spec.parameterizedspec
    val genvars = genspec.specvars
    val actvars = Primitive.detunion_eq(spec.specvars, OpXovConstrs.predef_vars)
    def mapped[A, B](f: A => List[B])(x: A): List[B] = try f(x) catch { case _: Typeerror => Nil }
    val (mapseq, maprecdef, mapsig): (Seq => List[Seq], RecDef => List[RecDef], (Signature, Boolean) => Signature) =
      if (spec.instantiatedspecp) {
        val m = spec.mapping
        (seq => Seq(seq.ant.map(RemoveProgops.removeProgopsFma(_, genvars, m.progopli)),
                    seq.suc.map(RemoveProgops.removeProgopsFma(_, genvars, m.progopli))).apply_mapping_axiom(m, genvars, actvars),
         _.apply_mapping(m, genvars, actvars),
         (sig, topp) => if (topp) sig.apply_mapping_topsig(m, actvars) else sig.apply_mapping(m, actvars))
      } else (seq => List(seq.apply_morphism(spec.morphism)), rd => List(rd.apply_morphism(spec.morphism)),
              (sig, _) => RenspecConstr.ren_sig(sig, spec.morphism))
    val lemmas = genbase.theseqlemmas.flatMap(mapped((li: Lemmainfo0) =>
      mapseq(li.thelemma).map(seq => li.copy(lemmagoal = Seqgoal(seq), smtinfos = None))))
    val swais = genspec.splitspec(genspec.specname, genbase, Nil, false)
    val recdefs = recdefs_of(swais, genbase)
    Instlemmabase(spec.specname,
      genbase.copy(thelemmas = lemmas, extralemmabase = Noextralemmabase, addedlemmas = Nil, modifiedlemmas = Nil,
                   savelemmasp = false, basemodifiedp = false),
      swais.flatMap(mapped((s: kiv.spec.Swai) => List(mapsig(s.swai_topsig, true)))),
      swais.flatMap(mapped((s: kiv.spec.Swai) => List(mapsig(s.swai_axsig, false)))),
      recdefs.flatMap(mapped(maprecdef)))
  }
}
