package kiv.rule

import kiv.expr.{Expr, InstOp}
import kiv.proof.Seq
import kiv.signature.Signature

/** Constructor cut functions on sequents. */
trait ConstructorCutFctSeq {
  self: Seq =>

  /** The predicate that an axiom defines recursively and its recursive positions, if any; the
   * axiom is taken as the formula of the sequent. */
  def get_defined_sym_of_recursive_ax(topsig: Signature, genpair: (List[InstOp], List[InstOp])): Option[(Expr, List[Int])] =
    seq_to_fma(Nil).get_defined_sym_of_recursive_axfma(topsig, genpair)
}
