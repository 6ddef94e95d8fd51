package kiv.spec

import kiv.expr.{Ap, Binder, Expr, Op, Xov}
import kiv.signature.{GlobalSig, Signature}
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList

trait SplitspecSpec {
  self: Spec =>

  /**
   * The specification split into its parts (see Swai) with the recursive definitions that its
   * axioms give (in the unit specname with its base and the bases of the subspecifications;
   * withsubsp: also for the subspecifications, whose parts come first).
   * The specification's own part introduces its top signature; the signature of its axioms holds
   * the operations (total and partial), sorts and free variables of its axioms (the operations of
   * programs in axioms are not collected). Its recursive definitions are those of splitspec0,
   * each with its defining axioms, their left sides, its recursive calls (for each defining axiom the calls in its
   * preconditions and right side, with the preconditions as tests), the other operations the
   * defining axioms call, as rank the number of argument lists of its applications (1), and as
   * residuum the arguments that no defining axiom covers (AxiomsToDefinition; none where it fails).
   */
  def splitspec(specname: String, base: Lemmabase, subbases: List[Speclemmabase], withsubsp: Boolean): List[Swai] = {
    val subparts =
      if (!withsubsp) Nil
      else {
        val subspecs = try speclist catch { case _: kiv.util.Typeerror => Nil }
        subspecs.flatMap(_.splitspec(specname, base, subbases, withsubsp))
      }
    val axioms = top_axioms
    val ops = axioms.flatMap(seq => (seq.ant ::: seq.suc).flatMap(opsof)).distinct
    val vars = axioms.flatMap(_.free).distinct
    val sorts = (ops.map(_.typ) ::: vars.map(_.typ)).flatMap(_.sorts_of_type).distinct
    val axsig = Signature(sorts, ops.filterNot(_.partialopp), Nil, vars, ops.filter(_.partialopp))
    val defs = topNamedPLAxioms.flatMap(th => defining(th.theoremseq).map { case (op, lhs, rest) => (op, lhs, rest, th.theoremseq) })
    val recpos = splitspec0
    def called(op: Op): List[Op] =
      defs.filter(_._1 == op).flatMap(_._3.flatMap(opsof)).distinct.filter(o => o != op && !GlobalSig.is_predef_op(o))
    val gens = try specgens catch { case _: kiv.util.Typeerror => Nil }
    val constrs = gens.flatMap(g => g.genfctlist ::: g.genconstlist.collect { case c: Op => c })
    lazy val axtodef = AxiomsToDefinition(specname, datasortdeflist, gens, specvars,
                                          subbases.constr_rewrites(constrs) ::: base.constr_rewrites_base(constrs))
    val recdefs = recpos.map { case (op, pos) =>
      val opdefs = defs.filter(_._1 == op)
      val reccalls = opdefs.map { case (_, _, rest, seq) => rest.flatMap(calls(op, _)).distinct.map(RecCall(_, seq.ant, Nil)) }
      Swairecdef(DefOp(op), 1, Some(pos), opdefs.map(_._4), opdefs.map(_._2),
                 reccalls, called(op).map(DefOp(_)), kiv.util.Basicfuns.orl(Some(axtodef.nondefpredicate_of_axioms(opdefs.map(_._4))), None))
    }
    subparts ::: List(Swai(top_signature, axsig, recdefs))
  }

  /** An axiom (under preconditions) f(t1, ..., tn) = t, f(t1, ..., tn) <-> phi, or (not) f(t1, ..., tn) defines f: f, the left side, and the right side with the preconditions. */
  private def defining(seq: kiv.proof.Seq): Option[(Op, Expr, List[Expr])] = seq.suc match {
    case List(fma0) =>
      val fma = if (fma0.negp) fma0.fma else fma0
      val (lhs, rest) =
        if (fma.eqp) (fma.term1, List(fma.term2))
        else if (fma.equivp) (fma.fma1, List(fma.fma2))
        else (fma, Nil)
      if (lhs.app && lhs.fct.instopp && !GlobalSig.is_predef_op(lhs.fct.rawop))
        lhs.fct.rawop match {
          case op: Op => Some((op, lhs, rest ::: seq.ant))
          case _ => None
        }
      else None
    case _ => None
  }

  /** The applications of op in e. */
  private def calls(op: Op, e: Expr): List[Expr] = e match {
    case Ap(f, args) =>
      val own = if (f.instopp && f.rawop == op) List(e) else Nil
      own ::: calls(op, f) ::: args.flatMap(calls(op, _))
    case b: Binder => calls(op, b.body)
    case _ => Nil
  }

  /** The operations of e (outside programs). */
  private def opsof(e: Expr): List[Op] = e match {
    case Ap(f, args) => opsof(f) ::: args.flatMap(opsof)
    case b: Binder => opsof(b.body)
    case f if f.instopp => f.rawop match { case op: Op => List(op); case _ => Nil }
    case _ => Nil
  }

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
    def patternp(op: Op, t: Expr): Boolean = t match {
      case _: Xov => true
      case Ap(c, cargs) => c.instopp && c.rawop != op && cargs.forall(_.xovp)
      case c => c.instopp && c.rawop != op
    }
    val defs = topNamedPLAxioms.flatMap(th => defining(th.theoremseq))
    val ops = defs.map(_._1).distinct
    ops.flatMap { op =>
      val opdefs = defs.filter(_._1 == op).map { case (_, lhs, rest) => (lhs.termlist, rest.flatMap(calls(op, _)).map(_.termlist)) }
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
