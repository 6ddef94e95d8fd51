package kiv.spec

import kiv.expr.{Expr, Op, Type, Xov}
import kiv.module.Exprorproc
import kiv.prog.Proc
import kiv.util.{KivType, Typeerror}

/**
 * One map of a mapping (actualization): a sort to a tuple of types (with restriction and
 * equality), an operation to expressions or procedures, a variable to variables, or a procedure
 * to a procedure. The accessors of the other kinds throw.
 */
abstract class Symmap extends KivType {
  def comment: String
  def sortmapp: Boolean = false
  def opmapp: Boolean = false
  def varmapp: Boolean = false
  def procmapp: Boolean = false

  def sort: Type = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def maptypelist: List[Type] = throw Typeerror(List(simpleClassName + ".maptypelist undefined"))
  def restrexpr: Expr = throw Typeerror(List(simpleClassName + ".restrexpr undefined"))
  def eqexpr: Expr = throw Typeerror(List(simpleClassName + ".eqexpr undefined"))
  def op: Op = throw Typeerror(List(simpleClassName + ".op undefined"))
  def mapexprorproclist: List[Exprorproc] = throw Typeerror(List(simpleClassName + ".mapexprorproclist undefined"))
  def vari: Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def mapvarlist: List[Xov] = throw Typeerror(List(simpleClassName + ".mapvarlist undefined"))
  def proc: Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def mapproc: Proc = throw Typeerror(List(simpleClassName + ".mapproc undefined"))
}
