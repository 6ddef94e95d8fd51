/*
 * Base of a quantifier rule's input: kind tests default to false and accessors throw Typeerror
 * naming the class, so callers test the kind before reading.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.prog.Prog
import kiv.util.{KivType, Typeerror}

/** The input of a quantifier instantiation (all left, exists right). */
abstract class Quantinput extends KivType {
  def quanttermlistp(): Boolean = false
  def extquanttermlistp(): Boolean = false
  def quantprogp(): Boolean = false
  def thequanttermlist: List[Expr] = throw Typeerror(List(getClass.getSimpleName + ".thequanttermlist undefined"))
  /**
   * Quants reads this only after extquanttermlistp holds, so inputs without it never throw here.
   */
  def discardp: Boolean = throw Typeerror(List(getClass.getSimpleName + ".discardp undefined"))
  def thequantprog: Prog = throw Typeerror(List(getClass.getSimpleName + ".thequantprog undefined"))
}
