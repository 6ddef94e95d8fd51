package kiv.proof

import kiv.expr.Expr
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}

/** Extra information stored with a rule step or a proof. */
abstract class Proofextra extends KivType {
  def concretesimprulesp(): Boolean = false
  def extrafmasp(): Boolean = false
  def theconcretesimprules: List[Csimprule] = throw Typeerror(List(getClass.getSimpleName + ".theconcretesimprules undefined"))
  def theextrafmas: List[Expr] = throw Typeerror(List(getClass.getSimpleName + ".theextrafmas undefined"))
  def pp_proofextra: String = kiv.printer.Prettyprint.xpp(this)
}
