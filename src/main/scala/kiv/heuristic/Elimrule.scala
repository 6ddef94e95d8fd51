package kiv.heuristic

import kiv.expr.{Expr, Xov}
import kiv.lemmabase.Lemmainfo0
import kiv.util.KivType

/**
 * An elimination rule generated from an elimination lemma: the lemma, the terms it eliminates,
 * the variables of those terms, the new variables replacing them, whether the lemma is in the
 * current lemma base (local), and else the specification and instance it comes from.
 */
case class Elimrule(elimlemmainfo: Lemmainfo0, elimtermlist: List[Expr], elimtermvarlist: List[Xov],
                    elimvarlist: List[Xov], localp: Boolean, elimspecname: String, elimspecinst: String) extends KivType
