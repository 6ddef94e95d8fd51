package kiv.tlrule

import kiv.expr.{Alw, Dprime, Expr, Laststep, Prime, Xov}
import kiv.expr.FormulaPattern.{Eq, Imp, Neg}

/** Invariants of rely-guarantee formulas. */
object RGInvariant {
  /**
   * The variables the environment leaves unchanged according to the formulas: those x with a
   * conjunct x'' = x' (or x' = x'') in an always formula, also under !last -> ..., in the list.
   */
  def unchangedEnv(fmas: List[Expr]): List[Xov] = {
    val stepfmas = fmas.flatMap {
      case Alw(fma) => fma.split_conjunction.flatMap {
        case Imp(Neg(Laststep), rely) => rely.split_conjunction
        case conj => List(conj)
      }
      case _ => Nil
    }
    stepfmas.flatMap {
      case Eq(Dprime(x), Prime(y)) if x == y => List(x)
      case Eq(Prime(x), Dprime(y)) if x == y => List(x)
      case _ => Nil
    }.distinct
  }
}
