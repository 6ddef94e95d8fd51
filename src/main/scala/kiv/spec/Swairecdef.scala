package kiv.spec

import kiv.expr.Expr
import kiv.proof.Seq
import kiv.simplifier.Csimpseq
import kiv.util.KivType

/**
 * A recursive definition found in the axioms of a specification (see kiv.lemmabase.RecDef, which
 * names the lemmas instead of holding the axioms).
 */
case class Swairecdef(defop: AnyDefOp, rank: Int, optrecpos: Option[Int], axioms: List[Seq], calls: List[Expr],
                      reccalls: List[List[RecCall]], calledops: List[AnyDefOp],
                      optresiduum: Option[(Expr, List[Csimpseq])]) extends KivType
