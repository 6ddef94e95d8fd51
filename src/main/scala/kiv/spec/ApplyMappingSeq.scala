package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.proof.Seq
import kiv.signature.GlobalSig

trait ApplyMappingSeq {
  self: Seq =>

  /**
   * The sequent mapped with hmap (simple: without programs); the restrictions of the sorts of its
   * free variables become assumptions.
   */
  def apply_hmap(hmap: Sigmap, simple: Boolean): List[Seq] = {
    def mapfma(f: Expr): Expr = if (simple) f.ap_simplehmap_fma(hmap) else f.ap_hmap_fma(hmap)
    val restrs = self.free.flatMap((x: Xov) =>
      ApplyMapping.restr_for_type(x.typ, Some((x, hmap.getOrElseError(x))), hmap).split_conjunction).filter(_ != GlobalSig.true_op)
    List(Seq(restrs ::: self.ant.map(mapfma), self.suc.map(mapfma)))
  }

  /**
   * The sequent mapped, with the Sigmap used (which holds the variables made for it);
   * proofoblp: its new variables are registered (as for proof obligations).
   */
  def apply_mapping_seq_ext(mapping: Mapping, genvars: List[Xov], actvars: List[Xov], proofoblp: Boolean): (List[Seq], Sigmap) = {
    val hmap = if (proofoblp) mapping.toSigMap_proofobl(self.free, genvars, actvars) else mapping.toSigMap(self.free, genvars, actvars)
    (apply_hmap(hmap, ApplyMapping.is_simple_mapping(mapping.extsymmaplist, mapping.progopli)), hmap)
  }

  /** The sequent mapped simply. */
  def ap_simplehmap(hmap: Sigmap): List[Seq] = apply_hmap(hmap, true)

  /** The axiom mapped (see Expr.apply_mapping). */
  def apply_mapping_axiom(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): List[Seq] =
    apply_hmap(mapping.toSigMap(self.free, genvars, actvars), ApplyMapping.is_simple_mapping(mapping.extsymmaplist, mapping.progopli))

  /** The proof obligation the axiom becomes under the mapping (its new variables are registered). */
  def apply_mapping_proofobl(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): List[Seq] =
    apply_hmap(mapping.toSigMap_proofobl(self.free, genvars, actvars), ApplyMapping.is_simple_mapping(mapping.extsymmaplist, mapping.progopli))
}
