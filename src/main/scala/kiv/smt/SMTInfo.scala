package kiv.smt

import kiv.expr.Expr
import kiv.util.KivType

/**
 * What an SMT solver needs besides the formula of an axiom: the patterns and no-patterns of its
 * top quantifier, and the lemmas it depends on (reported instead of it when it is used).
 */
case class SMTInfo(pattern: List[Expr], nopattern: List[Expr], otherDependencies: List[KIVLemmaName]) extends KivType
