package kiv.prog

import kiv.expr._
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.spec.{LabelAssertions2, LabelRange, LabelRangedAssertions0, LabelVars1, Spec}
import kiv.util.{Basicfuns, Primitive}

/**
 * The assertions of a specification that are attached to labels of its procedures.
 *
 * A labelled annotation `lbl: /* assertions */ prog` in the body of a declared procedure is kept
 * in the program as a Labeled3 that refers to the label; its assertions are kept in the
 * specification (LabelAssertions2), together with the variables of the label (LabelVars1): the
 * formal parameters of the procedure and the local variables bound where the label stands. A
 * Labeled3 substitutes terms for these variables (its substlist).
 */
object SpecAssertions {

  def annotations_speclist(speclist: List[Spec]): List[LabelAssertions2] =
    Primitive.detunionmap((spec: Spec) => spec.annotations, speclist)

  def labvars_speclist(speclist: List[Spec]): List[LabelVars1] =
    Primitive.detunionmap((spec: Spec) => spec.speclabels, speclist)

  /**
   * The assertions for label `label` of procedure proc in the specification of the unit, with
   * the label variables replaced by the terms of substlist.
   */
  def specassertionsforlabel(label: String, proc: Proc, substlist: Substlist, devinfo: Devinfo): List[Assertion] = {
    // the annotations of the specification of the current unit (and its subspecifications)
    val annotations: List[LabelAssertions2] = Basicfuns.orl(devinfo.devinfotopspec.annotations, Nil)
    val subst: Map[Xov, Expr] = substlist.suvarlist.zip(substlist.sutermlist).filter(x => x._1 != x._2).toMap
    annotations.filter(la => la.label == label && la.proc == proc).flatMap(_.assertions).map(a =>
      if (subst.isEmpty) a else a.tlinst(subst, Map()))
  }

  /**
   * Moves the labelled annotations of the declarations into the specification (see above). The
   * assertions of labassertions hold for all labels of their label ranges (from the first to the
   * last label of a range, in the order in which the labels stand in the declarations). Returns
   * the declarations with Labeled3 in place of the labelled annotations, and the annotations and
   * label variables: the given ones of the subspecifications followed by the new ones.
   */
  def extractAnnotations(specname: String, rawdecllist: List[Anydeclaration], labassertions: List[LabelRangedAssertions0],
                         annotations: List[LabelAssertions2], speclabels: List[LabelVars1])
  : (List[Anydeclaration], List[LabelAssertions2], List[LabelVars1]) = {
    val found = scala.collection.mutable.ListBuffer[(Proc, String, List[Xov], List[Assertion])]()

    def extract(pe: PExpr, proc: Proc, scopevars: List[Xov]): PExpr = pe match {
      case Annotated(Some(label), optaction, assertions, optprog) =>
        found += ((proc, label, scopevars, assertions))
        Labeled3(label, proc, optaction, Substlist(scopevars, scopevars), optprog.map(extract(_, proc, scopevars)))
      case lab @ Labeled3(label, lproc, _, _, _) if lproc == proc =>
        found += ((proc, label, scopevars, Nil))
        lab.mapsubprogs(extract(_, proc, scopevars))
      case let: AnyLet =>
        let.mapsubprogs(extract(_, proc, Primitive.detunion_eq(scopevars, let.vdl.map(_.vari))))
      case ch: AnyChoose =>
        val inner = Primitive.detunion_eq(scopevars, ch.choosevl)
        ch.AnyChoose(ch.choosevl, ch.simplebxp, extract(ch.prog, proc, inner), extract(ch.prog2, proc, scopevars))
      case fa: Forall =>
        fa.mapsubprogs(extract(_, proc, Primitive.detunion_eq(scopevars, fa.forallvl)))
      case MatchProg(mvar, cases) =>
        val scases = cases.map(mc => MatchCase(mc.matchPat, extract(mc.prog, proc, Primitive.detunion_eq(scopevars, mc.matchPat.vars))))
        MatchProg(mvar, scases)
      case p: Prog => p.mapsubprogs(extract(_, proc, scopevars))
      case _ => pe
    }

    val decllist = rawdecllist.map(decl => {
      val pd = decl.declprocdecl
      val sprog = extract(pd.prog, pd.proc, pd.fpl.allparams)
      if (sprog eq pd.prog) decl else decl.with_procdecl(pd.copy(prog = sprog))
    })

    val labels = found.toList
    val labelnames = labels.map(_._2)
    // the assertions of a label range hold for all labels from its first to its last label
    def rangelabels(range: LabelRange): List[String] = range match {
      case LabelRange(from, to) =>
        val (i, j) = (labelnames.indexOf(from), labelnames.indexOf(to))
        if (i < 0 || j < 0) Nil else labelnames.slice(i, j + 1)
    }
    val rangeassertions: List[(String, List[Assertion])] = labassertions.flatMap {
      case LabelRangedAssertions0(_, _, ranges, assertions) => ranges.flatMap(rangelabels).map(l => (l, assertions))
    }
    val newannotations = labels.flatMap { case (proc, label, _, assertions) =>
      val all = assertions ::: rangeassertions.filter(_._1 == label).flatMap(_._2)
      if (all.isEmpty) Nil else List(LabelAssertions2(specname, proc, label, all))
    }
    val newlabels = labels.map { case (proc, label, vars, _) => LabelVars1(specname, Some(proc), label, vars) }
    (decllist, Primitive.detunion(annotations, newannotations), Primitive.detunion(speclabels, newlabels))
  }
}
