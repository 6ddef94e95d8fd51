package kiv.lemmabase

import kiv.expr.Op
import kiv.project.Devgraph
import kiv.proof.Seq
import scala.collection.mutable.HashMap

object Speclemmabasefct {
  /** The named axioms of one instance of a specification. */
  case class Instaxbase(instaxname: String, instaxaxioms: List[(String, Seq)])
  /** The named axioms of a specification, one entry per instance. */
  case class Specaxbase(specaxname: String, specaxinstaxs: List[Instaxbase])

  /** The named axioms of the given specifications (one instance each, without name), from the development graph. */
  def namedspecaxioms(specnames: List[String], dvg: Devgraph): List[Specaxbase] =
    specnames.map(specname =>
      Specaxbase(specname, List(Instaxbase("", dvg.get_spec_dvg(specname).top_namedaxioms.map(th => (th.theoremname, th.theoremseq))))))

  /** Maps every sequent lemma of the bases to its lemma info and the names of spec and instance. */
  def Speclemmabase_To_ht(spec_bases: List[Speclemmabase]): HashMap[Seq, (Lemmainfo0, List[String])] = {
    val ht = new HashMap[Seq, (Lemmainfo0, List[String])]
    for (spb <- spec_bases; ib <- spb.speclbbases; linfo <- ib.instlbbase.theseqlemmas)
      ht.getOrElseUpdate(linfo.thelemma, (linfo, List(spb.speclbname, ib.instlbname)))
    ht
  }

  def recdefs_speclemmabase(spec_bases: List[Speclemmabase]): List[RecDef] =
    spec_bases.flatMap(_.speclbbases.flatMap(_.instlbrecdefs))

  /**
   * Keeps only the bases of the actual specifications: actuals pairs a specification name with
   * the names of its instances (all instances if the list is empty).
   */
  def remove_non_actual_speclembases(spec_bases: List[Speclemmabase], actuals: List[(String, List[String])]): List[Speclemmabase] =
    spec_bases.flatMap(spb => actuals.find(_._1 == spb.speclbname).map { case (_, insts) =>
      if (insts.isEmpty) spb else spb.copy(speclbbases = spb.speclbbases.filter(ib => insts.contains(ib.instlbname)))
    })
}
