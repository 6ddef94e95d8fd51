package kiv.dataasm.reductions

import kiv.dataasm.assertions.AssertionUtils
import kiv.expr.{PExpr, Xov}
import kiv.instantiation.Substlist
import kiv.prog._
import kiv.prog.LabelOptions.LabelOptions
import kiv.util.Primitive

/** The labelling of the programs of reduced declarations. */
object ProgLabelling {

  /**
   * The prefix that all labels of prog share when their trailing digits are removed (l for the
   * labels l1, l2, l10), if prog has labels and there is one such prefix.
   */
  def findUniqueLabelPrefix(prog: PExpr): Option[String] = {
    val prefixes = AssertionUtils.getLabels(prog, Set[String]()).map(_.reverse.dropWhile(_.isDigit).reverse)
    if (prefixes.size == 1 && prefixes.head.nonEmpty) Some(prefixes.head) else None
  }

  /**
   * The program of procedure proc (with the variables vars) labelled anew with prefix: the labels
   * are prefix1, prefix2, ... in program order. The labels the program has (those of proc) keep
   * their places and get the next number; besides them, with lbloptions Statements each statement
   * (not a sequence or an annotation) gets a label, with Atomics each atomic block. The body of an
   * atomic block is one step and gets no new labels. A new label is a Labeled3 of proc whose variables are vars and the variables
   * bound around it (as SpecAssertions.extractAnnotations makes them).
   */
  def labelProg(prog: PExpr, prefix: String, proc: Proc, vars: List[Xov], lbloptions: LabelOptions): PExpr = {
    var n = 0
    def next(): String = { n += 1; prefix + n }
    def step(p: Prog): Boolean = p match {
      case _: Comp | _: Annotated | _: Labeled3 => false
      case _: Atomic => true
      case _ => lbloptions == LabelOptions.Statements
    }
    def label(pe: PExpr, scope: List[Xov], add: Boolean): PExpr = pe match {
      case Labeled3(_, lproc, act, sl, optprog) if lproc == proc =>
        val lbl = next()
        Labeled3(lbl, lproc, act, sl, optprog.map(inner(_, scope, add)))
      case Annotated(Some(_), act, al, optprog) =>
        val lbl = next()
        Annotated(Some(lbl), act, al, optprog.map(inner(_, scope, add)))
      case p: Prog if add && step(p) =>
        val lbl = next()
        Labeled3(lbl, proc, None, Substlist(scope, scope), Some(inner(p, scope, add)))
      case _ => inner(pe, scope, add)
    }
    def inner(pe: PExpr, scope: List[Xov], add: Boolean): PExpr = pe match {
      case _: Parasg1 => pe
      case Atomic(mt, bxp, aprog) => Atomic(mt, bxp, label(aprog, scope, false))
      case let: AnyLet =>
        let.AnyLet(let.vdl, label(let.prog, Primitive.detunion_eq(scope, let.vdl.map(_.vari)), add))
      case ch: AnyChoose =>
        val sprog = label(ch.prog, Primitive.detunion_eq(scope, ch.choosevl), add)
        ch.AnyChoose(ch.choosevl, ch.simplebxp, sprog, label(ch.prog2, scope, add))
      case fa: Forall => fa.mapsubprogs(label(_, Primitive.detunion_eq(scope, fa.forallvl), add))
      case MatchProg(mvar, cases) =>
        MatchProg(mvar, cases.map(mc => MatchCase(mc.matchPat, label(mc.prog, Primitive.detunion_eq(scope, mc.matchPat.vars), add))))
      case p: Prog => p.mapsubprogs(label(_, scope, add))
      case _ => pe
    }
    label(prog, vars, true)
  }
}
