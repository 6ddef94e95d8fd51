package kiv.tlrule

import kiv.expr.{Dprime, Expr, Prime, Xov}
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.expr.FormulaPattern.{Eq, Rgfma}
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.prog.{Apl, Call}
import kiv.proof.{Goalinfo, Seq}
import kiv.printer.Prettyprint
import kiv.util.{Primitive, Typeerror}

/** Rely-guarantee lemmas about procedure calls. */
object RGLemma {
  /**
   * The lemmas (with their specification and instance, None for the current lemma base) that are
   * rely-guarantee lemmas for the call; diap selects the diamond (total correctness) lemmas. A
   * lemma of the current base is left out if using it would make the current proof cyclic.
   */
  def getRgLemmaForCall(call: Call, devinfo: Devinfo, diap: Boolean): List[(Lemmainfo0, Option[(String, String)])] = {
    val base = devinfo.devinfobase
    val sysinfo = devinfo.devinfosysinfo
    val proofname = sysinfo.proofname
    val locallemmas = base.theseqlemmas.filter(linfo =>
      isRgCallLemma(call, linfo, None, diap) && linfo.lemmaname != proofname &&
        !base.lemmas_cyclic_for_current_proofp(List(linfo.lemmaname), proofname))
    val speclemmas = sysinfo.sysdatas.speclemmabases.extract((linfo, specname, instname) => (linfo, specname, instname))
      .filter { case (linfo, specname, instname) => isRgCallLemma(call, linfo, Some((specname, instname)), diap) }
    locallemmas.map(linfo => (linfo, None)) ++
      speclemmas.map { case (linfo, specname, instname) => (linfo, Some((specname, instname))) }
  }

  /**
   * Whether the lemma is a rely-guarantee lemma for the call: a sequent goal whose one succedent
   * formula is a rely-guarantee formula with a call of the same procedure as its program, whose
   * reference and output parameters are distinct variables. A goal with a diamond needs a diamond
   * lemma; for a box a box or a diamond lemma will do.
   */
  def isRgCallLemma(call: Call, lemmainfo: Lemmainfo0, specinst: Option[(String, String)], diap: Boolean): Boolean =
    lemmainfo.lemmagoal.seqgoalp && (lemmainfo.thelemma.suc match {
      case List(phi) if phi.rgdiap || (!diap && phi.rgboxp) =>
        phi.prog match {
          case Call(call.proc, Apl(_, varps, outps)) =>
            val refout = varps ++ outps
            refout.forall(_.xovp) && !Primitive.has_duplicates(refout)
          case _ => false
        }
      case _ => false
    })

  /**
   * The instance of the lemma for the call in the goal: the lemma's reference and output
   * parameters become those of the call, its value parameters are matched against the call's,
   * and the user is asked for what remains open.
   */
  def rg_lemma_find_inst(lemmaname: String, lemseq: Seq, seq: Seq, call: Call, devinfo: Devinfo, goalinfo: Goalinfo,
                         vl: List[Xov], rulename: String): Instlist = {
    val specvars = devinfo.get_unitinfo.unitinfocursig.xovlist
    val Seq(pres0, List(phi0)) = lemseq
    val (pres, phi) = dl_to_rg_lemma(pres0, phi0, seq, specvars)
    val lemma = Seq(pres, List(phi))
    val Rgfma(lem_vl, _, _, _, _, lem_call: Call, _, _) = phi
    val ((subst, _, _), _) =
      AtomicLemma.get_call_lemma_subst(seq, vl, Nil, call, lem_vl, lem_call.apl, pres, lemma, lemmaname,
        goalinfo, devinfo, None, rulename)
    Instlist(subst.suvarlist.zip(subst.sutermlist).toMap, Map.empty)
  }

  /**
   * A lemma about the call as a rely-guarantee lemma (preconditions, formula): a rely-guarantee
   * lemma is taken as it is. The lemmas that reach here are chosen by isRgCallLemma, whose formula
   * is always a rely-guarantee formula; any other lemma is refused.
   */
  def dl_to_rg_lemma(pres: List[Expr], phi: Expr, seq: Seq, specvars: List[Xov]): (List[Expr], Expr) =
    if (phi.RGFmap) (pres, phi)
    else throw Typeerror(List(Prettyprint.xformat("The lemma ~A is no rely-guarantee lemma.", phi)))

  /**
   * A reflexive and transitive relation (over x and x') that contains both the rely (a relation
   * over x' and x'') and the guarantee (over x and x'): the variables that both leave unchanged
   * (x'' = x' in the rely, x' = x in the guarantee) stay unchanged; true if there are none.
   */
  def strongest_reflexive_transitive_union(rely: Expr, guar: Expr): Expr = {
    val relyunchanged = rely.split_conjunction.flatMap {
      case Eq(Dprime(x), Prime(y)) if x == y => List(x)
      case Eq(Prime(x), Dprime(y)) if x == y => List(x)
      case _ => Nil
    }
    val guarunchanged = guar.split_conjunction.flatMap {
      case Eq(Prime(x), y: Xov) if x == y => List(x)
      case Eq(x: Xov, Prime(y)) if x == y => List(x)
      case _ => Nil
    }
    val unchanged = relyunchanged.filter(guarunchanged.contains).distinct
    mk_t_f_conjunction(unchanged.map(x => Eq(Prime(x), x)))
  }
}
