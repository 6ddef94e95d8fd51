package kiv.spec

import kiv.expr.{Ap, Binder, Expr, Op, Xov}
import kiv.signature.GlobalSig
import kiv.lemmabase.{Lemmabase, Speclemmabase}

trait SplitspecSpec {
  self: Spec =>

  /**
   * The specification split into its parts (see Swai) with the recursive definitions that its
   * axioms give (in the unit specname with its base and the bases of the subspecifications;
   * withsubsp: also for the subspecifications).
   */
  def splitspec(specname: String, base: Lemmabase, subbases: List[Speclemmabase], withsubsp: Boolean): List[Swai] = ???

  /**
   * The recursively defined operations of the specification's own axioms with their recursion
   * position (counted from 1). An axiom (under preconditions) f(t1, ..., tn) = t, f(t1, ..., tn)
   * <-> phi, or (not) f(t1, ..., tn) defines f. Position i is a recursion position of f if in
   * each axiom defining f the argument ti is a variable, a constant or an operation applied to
   * variables, and each call of f in the preconditions and right sides of these axioms has as its
   * i-th argument a proper subterm of ti (and there is such a call). The first such position is
   * given: e.g. for the axioms len([]) = 0 and len(a + x) = len(x) + 1 the result is (len, 1).
   */
  def splitspec0: List[(Op, Int)] = {
    def defining(seq: kiv.proof.Seq): Option[(Op, List[Expr], List[Expr])] = seq.suc match {
      case List(fma0) =>
        val fma = if (fma0.negp) fma0.fma else fma0
        val (lhs, rest) =
          if (fma.eqp) (fma.term1, List(fma.term2))
          else if (fma.equivp) (fma.fma1, List(fma.fma2))
          else (fma, Nil)
        if (lhs.app && lhs.fct.instopp && !GlobalSig.is_predef_op(lhs.fct.rawop))
          lhs.fct.rawop match {
            case op: Op => Some((op, lhs.termlist, rest ::: seq.ant))
            case _ => None
          }
        else None
      case _ => None
    }
    def calls(op: Op, e: Expr): List[List[Expr]] = e match {
      case Ap(f, args) =>
        val own = if (f.instopp && f.rawop == op) List(args) else Nil
        own ::: calls(op, f) ::: args.flatMap(calls(op, _))
      case b: Binder => calls(op, b.body)
      case _ => Nil
    }
    def patternp(op: Op, t: Expr): Boolean = t match {
      case _: Xov => true
      case Ap(c, cargs) => c.instopp && c.rawop != op && cargs.forall(_.xovp)
      case c => c.instopp && c.rawop != op
    }
    val defs = topNamedPLAxioms.flatMap(th => defining(th.theoremseq))
    val ops = defs.map(_._1).distinct
    ops.flatMap { op =>
      val opdefs = defs.filter(_._1 == op).map { case (_, args, rest) => (args, rest.flatMap(calls(op, _))) }
      val arity = opdefs.head._1.length
      val recpos = (1 to arity).find { i =>
        opdefs.forall(_._1.length == arity) &&
          opdefs.exists(_._2.nonEmpty) &&
          opdefs.forall { case (args, reccalls) =>
            val ti = args(i - 1)
            patternp(op, ti) &&
              reccalls.forall(cargs => cargs.length == arity && cargs(i - 1) != ti && cargs(i - 1).subtermp(ti))
          }
      }
      recpos.map(i => (op, i)).toList
    }
  }
}
