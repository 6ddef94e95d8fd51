/*
 * A structured sequent whose formulas each carry their Fmainfo0, held in eight mutable lists:
 * equations, predicates, others and dls, for the antecedent and then the succedent. The d-prefixed
 * operations change these fields in place. The pop and push operations work at the front of a
 * list, the adjoin operations append at the end, and the set operations replace a whole list.
 * pushAnteq, setAntdls and delAnteq return copies and leave this sequent unchanged. Variable
 * queries, find_x1 and printing drop the infos through toStructseq, and toSeqAndGoalinfo turns the
 * sequent back into a Seq and a goal info.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.proof.{Fmainfo0, Goalinfo, Seq}
import kiv.util.KivType

/**
 * A structured sequent (see Structseq) in which every formula travels with its Fmainfo0, so that the
 * goal info of the simplified sequent can be rebuilt. The d-prefixed operations change it in place.
 */
case class StructseqWithFmainfos(var anteqs: List[(Expr, Fmainfo0)], var antpreds: List[(Expr, Fmainfo0)], var antothers: List[(Expr, Fmainfo0)], var antdls: List[(Expr, Fmainfo0)], var suceqs: List[(Expr, Fmainfo0)], var sucpreds: List[(Expr, Fmainfo0)], var sucothers: List[(Expr, Fmainfo0)], var sucdls: List[(Expr, Fmainfo0)]) extends KivType with SimplifyAuxStructseqWithFmainfos {
  /**
   * Each of the eight parts prints as a comma-separated list of formulas, without infos.
   * Semicolons separate the parts of one side, and |- separates the two sides.
   */
  def zpp = kiv.printer.Prettyprint.lformat("~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~} |- " +
    "~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~}", anteqfmas, antpredfmas, antotherfmas, antdlfmas, suceqfmas, sucpredfmas, sucotherfmas, sucdlfmas)
  def anteqfmas: List[Expr] = anteqs.map(_._1)
  def antpredfmas: List[Expr] = antpreds.map(_._1)
  def antotherfmas: List[Expr] = antothers.map(_._1)
  def antdlfmas: List[Expr] = antdls.map(_._1)
  def suceqfmas: List[Expr] = suceqs.map(_._1)
  def sucpredfmas: List[Expr] = sucpreds.map(_._1)
  def sucotherfmas: List[Expr] = sucothers.map(_._1)
  def sucdlfmas: List[Expr] = sucdls.map(_._1)
  /**
   * List.head throws on an empty list, so callers must check first that anteqs is non-empty; the
   * same holds for every dpop operation.
   */
  def dpop_anteq: (Expr, Fmainfo0) = { val x = anteqs.head; anteqs = anteqs.tail; x }
  /**
   * Prepends, so the next dpop_anteq returns exactly this pair.
   */
  def dpush_anteq(x: (Expr, Fmainfo0)): Unit = { anteqs ::= x }
  /**
   * Duplicates are judged by the formula alone, and an existing pair keeps its info. Example: with
   * anteqs [(a,i1)], dadjoinAnteq(a,i2) changes nothing, while dadjoinAnteq(b,i2) gives
   * [(a,i1),(b,i2)].
   */
  def dadjoinAnteq(phi: Expr, finfo: Fmainfo0): Unit = { if (!anteqs.exists(_._1 == phi)) anteqs = anteqs :+ ((phi, finfo)) }
  /**
   * Replaces the whole list rather than adding to it.
   */
  def dset_anteq_plus(x: List[(Expr, Fmainfo0)]): Unit = { anteqs = x }
  def dpop_antpred: (Expr, Fmainfo0) = { val x = antpreds.head; antpreds = antpreds.tail; x }
  def dpush_antpred(x: (Expr, Fmainfo0)): Unit = { antpreds ::= x }
  def dadjoinAntpred(phi: Expr, finfo: Fmainfo0): Unit = { if (!antpreds.exists(_._1 == phi)) antpreds = antpreds :+ ((phi, finfo)) }
  def dset_antpred_plus(x: List[(Expr, Fmainfo0)]): Unit = { antpreds = x }
  def dpop_antother: (Expr, Fmainfo0) = { val x = antothers.head; antothers = antothers.tail; x }
  def dpush_antother(x: (Expr, Fmainfo0)): Unit = { antothers ::= x }
  def dadjoinAntother(phi: Expr, finfo: Fmainfo0): Unit = { if (!antothers.exists(_._1 == phi)) antothers = antothers :+ ((phi, finfo)) }
  def dset_antother_plus(x: List[(Expr, Fmainfo0)]): Unit = { antothers = x }
  def dpop_antdl: (Expr, Fmainfo0) = { val x = antdls.head; antdls = antdls.tail; x }
  def dpush_antdl(x: (Expr, Fmainfo0)): Unit = { antdls ::= x }
  def dadjoinAntdlatEnd(phi: Expr, finfo: Fmainfo0): Unit = { if (!antdls.exists(_._1 == phi)) antdls = antdls :+ ((phi, finfo)) }
  def dset_antdl_plus(x: List[(Expr, Fmainfo0)]): Unit = { antdls = x }
  def dpop_suceq: (Expr, Fmainfo0) = { val x = suceqs.head; suceqs = suceqs.tail; x }
  def dpush_suceq(x: (Expr, Fmainfo0)): Unit = { suceqs ::= x }
  def dadjoinSuceq(phi: Expr, finfo: Fmainfo0): Unit = { if (!suceqs.exists(_._1 == phi)) suceqs = suceqs :+ ((phi, finfo)) }
  def dset_suceq_plus(x: List[(Expr, Fmainfo0)]): Unit = { suceqs = x }
  def dpop_sucpred: (Expr, Fmainfo0) = { val x = sucpreds.head; sucpreds = sucpreds.tail; x }
  def dpush_sucpred(x: (Expr, Fmainfo0)): Unit = { sucpreds ::= x }
  def dadjoinSucpred(phi: Expr, finfo: Fmainfo0): Unit = { if (!sucpreds.exists(_._1 == phi)) sucpreds = sucpreds :+ ((phi, finfo)) }
  def dset_sucpred_plus(x: List[(Expr, Fmainfo0)]): Unit = { sucpreds = x }
  def dpop_sucother: (Expr, Fmainfo0) = { val x = sucothers.head; sucothers = sucothers.tail; x }
  def dpush_sucother(x: (Expr, Fmainfo0)): Unit = { sucothers ::= x }
  def dadjoinSucother(phi: Expr, finfo: Fmainfo0): Unit = { if (!sucothers.exists(_._1 == phi)) sucothers = sucothers :+ ((phi, finfo)) }
  def dset_sucother_plus(x: List[(Expr, Fmainfo0)]): Unit = { sucothers = x }
  def dpop_sucdl: (Expr, Fmainfo0) = { val x = sucdls.head; sucdls = sucdls.tail; x }
  def dpush_sucdl(x: (Expr, Fmainfo0)): Unit = { sucdls ::= x }
  def dadjoinSucdlAtEnd(phi: Expr, finfo: Fmainfo0): Unit = { if (!sucdls.exists(_._1 == phi)) sucdls = sucdls :+ ((phi, finfo)) }
  def dset_sucdl_plus(x: List[(Expr, Fmainfo0)]): Unit = { sucdls = x }
  /**
   * The new pair goes in front of the antecedent equations of the returned sequent.
   */
  def pushAnteq(x: (Expr, Fmainfo0)): StructseqWithFmainfos = copy(anteqs = x :: anteqs)
  def setAntdls(x: List[(Expr, Fmainfo0)]): StructseqWithFmainfos = copy(antdls = x)
  /** Without the first occurrence of the pair among the antecedent equations. */
  def delAnteq(x: (Expr, Fmainfo0)): StructseqWithFmainfos = copy(anteqs = kiv.util.Primitive.remove_equal_once(x, anteqs))
  /** A variable x1 with an antecedent equation x1 = tau or tau = x1. */
  def find_x1(tau: Expr): Option[kiv.expr.Xov] = toStructseq.find_x1(tau)
  /** The sequent without the formula infos. */
  def toStructseq: Structseq = Structseq(anteqfmas, antpredfmas, antotherfmas, antdlfmas, suceqfmas, sucpredfmas, sucotherfmas, sucdlfmas)
  /**
   * Builds a fresh Structseq on every call, so the infos play no part in the result.
   */
  def vars = toStructseq.vars
  def allvars = toStructseq.allvars
  /**
   * The sequent, flattened in the order equations, predicates, others, dls on each side, and the
   * goal info with the formula infos in the same order; with setinfosp false the goal info is
   * returned unchanged.
   */
  def toSeqAndGoalinfo(ginfo: Goalinfo, setinfosp: Boolean): (Seq, Goalinfo) = {
    // The concatenation order here must match the order of the infos given to setAntfmainfos,
    // because formulas and infos are paired only by position. Example: anteqs [(e,i)] and antpreds
    // [(p,j)] give the formulas [e,p] and the infos [i,j].
    val ant = anteqs ::: antpreds ::: antothers ::: antdls
    val suc = suceqs ::: sucpreds ::: sucothers ::: sucdls
    // The formulas are taken from the same concatenated lists as the infos, so both sequences keep
    // equal length and order.
    val seq = Seq(ant.map(_._1), suc.map(_._1))
    (seq, if (setinfosp) ginfo.setAntfmainfos(ant.map(_._2)).setSucfmainfos(suc.map(_._2)) else ginfo)
  }
  /**
   * Printing preparation uses the info-free sequent, so the formula infos never appear in printed
   * output.
   */
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = toStructseq.prep(container, pos, pe)
}

object StructseqWithFmainfos {
  /** None if either argument is None (a closed sequent), else the union. */
  def oknewstrseq_union(ok1: Option[StructseqWithFmainfos], ok2: Option[StructseqWithFmainfos]): Option[StructseqWithFmainfos] =
    // Both arguments must be Some for a union to be formed. For example, Some(s1) and None give
    // None.
    for (s1 <- ok1; s2 <- ok2) yield s1.structseqWithFmainfos_union(s2)
}
