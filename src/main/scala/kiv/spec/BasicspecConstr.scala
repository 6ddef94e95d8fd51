package kiv.spec

import kiv.prog.{Anydeclaration, SpecAssertions}
import kiv.signature.Csignature

object BasicspecConstr {
  /** A basic specification: its declarations with the labelled annotations extracted and the free axioms of its generation clauses. */
  def mkbasicspec(specname: String, csignature: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem],
                  theoremlist: List[Theorem], rawdecllist: List[Anydeclaration], speccomment: String,
                  labassertions: List[LabelRangedAssertions0]): Spec = {
    val (decllist, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions, Nil, Nil)
    val freeaxioms = GenerateAxioms.generate_freeaxioms(csignature.csigtosig, cgenlist.map(_.gen))
    BasicSpec3(specname, csignature, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions,
               speccomment, freeaxioms, speclabels)
  }
}
