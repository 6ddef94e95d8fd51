package kiv.spec

import kiv.expr.{NumOp, Op, Type, Xov}
import kiv.prog.Proc
import kiv.util.{KivType, Typeerror}

/**
 * One renaming of a morphism: a sort, an operation (to one or several operations), a variable
 * (to one or several variables) or a procedure. The accessors of the other kinds throw.
 */
abstract class Symren extends KivType {
  def comment: String
  def sortrenp: Boolean = false
  def oprenp: Boolean = false
  def extoprenp: Boolean = false
  def varrenp: Boolean = false
  def extvarrenp: Boolean = false
  def procrenp: Boolean = false

  def sort: Type = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def rentype: Type = throw Typeerror(List(simpleClassName + ".rentype undefined"))
  def op: Op = throw Typeerror(List(simpleClassName + ".op undefined"))
  def renop: NumOp = throw Typeerror(List(simpleClassName + ".renop undefined"))
  def renoplist: List[NumOp] = throw Typeerror(List(simpleClassName + ".renoplist undefined"))
  def vari: Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def renvar: Xov = throw Typeerror(List(simpleClassName + ".renvar undefined"))
  def renvarlist: List[Xov] = throw Typeerror(List(simpleClassName + ".renvarlist undefined"))
  def proc: Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def renproc: Proc = throw Typeerror(List(simpleClassName + ".renproc undefined"))

  /** The renaming as a symbol map (a renaming is a map to the renamed symbols). */
  def symrentosymmap: Symmap
}
