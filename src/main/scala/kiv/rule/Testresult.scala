package kiv.rule

import kiv.proof.Proofextra
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}

/**
 * The result of a rule's test: Notestres if the rule does not apply, else Oktestres or a result
 * that carries what the test found (the simplifier rules it used, extra proof information).
 */
abstract class Testresult extends KivType {
  def oktestresp: Boolean = true
  def simplifierresultp(): Boolean = false
  def extrasimplifierresultp(): Boolean = false
  def proofextrasp(): Boolean = false
  def simpresused: List[Csimprule] = throw Typeerror(List(getClass.getSimpleName + ".simpresused undefined"))
  def simpresproofextras: List[Proofextra] = throw Typeerror(List(getClass.getSimpleName + ".simpresproofextras undefined"))
  def theproofextras: List[Proofextra] = throw Typeerror(List(getClass.getSimpleName + ".theproofextras undefined"))
}
