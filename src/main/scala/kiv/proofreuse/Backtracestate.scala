/*
 * Defines the base of the backtrace states: kind predicates that are all false except
 * backtracestatep, plus accessor groups that throw a Typeerror unless a subclass overrides them. A
 * caller should test readystatep, proofstatep or abortstatep before using the accessors with the
 * matching name prefix.
 */
package kiv.proofreuse
import kiv.util.{KivType, Typeerror}
import kiv.proof.Seq
import kiv.expr.Expr

abstract class Backtracestate extends KivType {
  def backtracestatep = true
  /**
   * The three kind predicates default to false, so a subclass has to override the one for its own
   * kind.
   */
  def readystatep = false
  def proofstatep = false
  def abortstatep = false
  /**
   * Each default failure builds its message from simpleClassName, so a wrong-kind call names the
   * concrete subclass.
   */
  def readystatecondition : List[List[Expr]] = throw Typeerror(List(simpleClassName + ".readystatecondition undefined"))
  def proofstatesequence : Seq = throw Typeerror(List(simpleClassName + ".proofstatesequence undefined"))
  def proofstatecondition : List[List[Expr]] = throw Typeerror(List(simpleClassName + ".proofstatecondition undefined"))
  def proofstateproofp : Boolean  = throw Typeerror(List(simpleClassName + ".proofstateproofp undefined"))
  def proofstatenodeinfo : Nodeinfo  = throw Typeerror(List(simpleClassName + ".proofstatenodeinfo undefined"))
  def proofstatenodeinfolist : List[Nodeinfo] = throw Typeerror(List(simpleClassName + ".proofstatenodeinfolist undefined"))
  def abortstatecondition : List[List[Expr]] = throw Typeerror(List(simpleClassName + ".abortstatecondition undefined"))
  def abortstatenodeinfo : Nodeinfo = throw Typeerror(List(simpleClassName + ".abortstatenodeinfo undefined"))
  def abortstatenodeinfolist : List[Nodeinfo]  = throw Typeerror(List(simpleClassName + ".abortstatenodeinfolist undefined"))
}
