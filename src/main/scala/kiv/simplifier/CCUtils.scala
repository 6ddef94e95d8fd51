package kiv.simplifier

import scala.collection.mutable
import kiv.expr.Expr
import kiv.congruence.{Congruence, ConstantsMap}

/**
 * Holds a map from phis (equations in anteq from current strseq) to the corresponding congruence. Use ccByPhi to
 * add equation to this map.
 * @param cc_by_phi map from ccEqs to congruences
 * @param constantsMap map of constants used when building congruences
 */
case class CCUtils(private val cc_by_phi : mutable.Map[Expr, Congruence], constantsMap: ConstantsMap) {
  /**
   * Returns for a phi with an equation from ccEqs the corresponding congruence class.
   * If the congruence class is not already in `cc_by_phi`, it will be generated from `ccEq` via
   * `Congruence.buildFromCCEqs` and added to `cc_by_phi`.
   *
   * @param ccEq A phi from the set of equations in anteq from current strseq
   */
  def ccByPhi(ccEq : Expr) : Congruence =
    // Congruences are built lazily, one per equation, from that single equation over an empty
    // congruence. They are cached by Expr equality, so an equal equation later reuses the stored
    // congruence.
    cc_by_phi.getOrElseUpdate(
      ccEq,
      Congruence.buildFromCCEqs(Iterator.single(ccEq), constantsMap, Congruence.empty)
    )
}
