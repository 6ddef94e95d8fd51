package kiv.module

import kiv.expr.{Expr, Type}
import kiv.prog.Proc
import kiv.signature.Currentsig
import kiv.util.{KivType, Typeerror}

/**
 * The target of an operation in a mapping: an expression (Isexpr) or a procedure (Isproc).
 */
abstract class Exprorproc extends KivType {
  def isexprp: Boolean = false
  def isprocp: Boolean = false
  def expr: Expr = throw Typeerror(List("Exprorproc.expr undefined for " + this))
  def proc: Proc = throw Typeerror(List("Exprorproc.proc undefined for " + this))
  /** the argument types of the target */
  def argtypelist: List[Type]
  /** the result types of the target (one per result value) */
  def tartypelist: List[Type]
  /**
   * The types that the target stands for: the type of a closed expression, or for a procedure
   * one type per output (a function type from its inputs). None for an expression with free
   * variables.
   */
  def typelist_of_eop: Option[List[Type]]
  def cursig(sht: Currentsig): Currentsig
}
