package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.lemmabase.Lemmainfo0
import kiv.util.KivType

/**
 * An elimination rule generated from an elimination lemma: the lemma, the terms it eliminates,
 * the variables of those terms, the new variables replacing them, and whether the lemma is in
 * the current lemma base (local) rather than in a specification.
 */
case class Elimrule(elimlemmainfo: Lemmainfo0, elimtermlist: List[Expr], elimtermvarlist: List[Xov],
                    elimvarlist: List[Xov], localp: Boolean) extends KivType
