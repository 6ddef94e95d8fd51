/*
 * Renames every formula in an operation contract: precondition, guarantee, postcondition, guards
 * and the formula of each thrown exception specification, for both plain and incremental
 * contracts. The exception operations themselves are kept.
 */
package kiv.spec

import kiv.expr.OpExceptionSpecification
import kiv.prog._

trait ApplyMorphismOperationContract { self: OperationContract =>

  def ap_morphism(morphism: Morphism): OperationContract = this match {
    case Contract0(cpre, cguar, cguards, cpost, cthrows) => {
      val guards_morph = cguards.map(_.ap_morphism(morphism))
      // Only OpExceptionSpecification is matched here.
      val throws_morph = cthrows.map{p => p match {
        case OpExceptionSpecification(op, expr) => OpExceptionSpecification(op, expr.ap_morphism(morphism))
      }}
      Contract0(cpre.ap_morphism(morphism), cguar.ap_morphism(morphism), guards_morph, cpost.ap_morphism(morphism), throws_morph)
    }
    // An incremental contract carries two pre/guarantee/post triples, and each of the six formulas
    // is renamed on its own.
    case IncrementalContract0(pre1, guar1, post1, pre2, guar2, post2, cguards, cthrows) => {
      val guards_morph = cguards.map(_.ap_morphism(morphism))
      val throws_morph = cthrows.map{p => p match {
        case OpExceptionSpecification(op, expr) => OpExceptionSpecification(op, expr.ap_morphism(morphism))
      }}
    IncrementalContract0(pre1.ap_morphism(morphism), guar1.ap_morphism(morphism), post1.ap_morphism(morphism), pre2.ap_morphism(morphism), guar2.ap_morphism(morphism), post2.ap_morphism(morphism), guards_morph, throws_morph)
    }

  }

}
