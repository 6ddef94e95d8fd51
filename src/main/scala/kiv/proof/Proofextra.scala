package kiv.proof

import kiv.expr.{Expr, Xov}
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}

/** Extra information stored with a rule step or a proof. */
abstract class Proofextra extends KivType {
  def concretesimprulesp(): Boolean = false
  def extrafmasp(): Boolean = false
  def theconcretesimprules: List[Csimprule] = throw Typeerror(List(getClass.getSimpleName + ".theconcretesimprules undefined"))
  def theextrafmas: List[Expr] = throw Typeerror(List(getClass.getSimpleName + ".theextrafmas undefined"))
  /** The variables the extra mentions (checked against the signature when a unit is reloaded). */
  def vars: List[Xov] = if (extrafmasp()) theextrafmas.flatMap(_.vars).distinct else Nil
  def pp_proofextra: String = kiv.printer.Prettyprint.xpp(this)
}
