package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.simplifier.Datasimpstuff

/**
 * The formulas an instance is compared with, each with its truth value, without duplicates:
 * the diamond formulas (fsdias) apart from the others (fsfmas). The search for instances and
 * substitutions runs on them.
 */
case class Fmalists(fsfmas: List[(Expr, Boolean)], fsdias: List[(Expr, Boolean)]) {

  def find_instances_h(vars: List[Xov], valuedclauses: List[(List[Expr], Int)], simpstuff: Datasimpstuff,
                       options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int,
                       heuristictyp: Heutype, initsubsts: List[Instres]): List[Instres] = ???

  def select_instances(vars: List[Xov], instres: List[Instres], easyrules: (List[Expr], List[(Expr, Boolean)]),
                       simpstuff: Datasimpstuff, options: Options, border: Int): List[Instres] = ???

  def find_substitutions_h(vars: List[Xov], valuedclauses: List[(List[Expr], Int)], simpstuff: Datasimpstuff,
                           options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int,
                           heuristictyp: Heutype, initsubsts: List[Substres]): List[Substres] = ???

  def select_substitutions(vars: List[Xov], substres: List[Substres], easyrules: (List[Expr], List[(Expr, Boolean)]),
                           simpstuff: Datasimpstuff, options: Options, border: Int): List[Substres] = ???
}
