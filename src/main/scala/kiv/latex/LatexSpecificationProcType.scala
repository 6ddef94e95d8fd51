/*
 * Renders a procedure's signature in LaTeX in two layouts, a tabular row and an inline form. Value
 * parameters are joined with $\times$, var and out parameter groups appear only when nonempty, and
 * a unit result type is omitted.
 */
package kiv.latex

import kiv.prog._

import kiv.printer.Prettyprint._
import kiv.signature.GlobalSig

trait LatexSpecificationProcType {
  this : ProcType =>

  /**
   * Value parameters go in one column; var, out and result share the next. Example: values
   * [nat,nat], out [bool], unit result gives "& nat $\times$ nat & : bool".
   */
  def latex_procdef_proctype_tab =
  {val lvals = lformat("~{~A~^ $\\times$ ~}",
                       mvalueparams.map(_.latex_basictype));
      val lvars = if (mvarparams.isEmpty) "" else
                  lformat(": ~{~A~^ $\\times$ ~}", mvarparams.map(_.latex_basictype));
      val louts = if (moutparams.isEmpty) "" else
                  lformat(": ~{~A~^ $\\times$ ~}", moutparams.map(_.latex_basictype));
      val lres = if (resulttype == GlobalSig.unit_type) "" else " -> " + resulttype.latex_basictype;
      lformat("& ~A & ~A", lvals, lvars + louts + lres)
  }

  /**
   * The " : " after the values is always printed. Example: values [nat], no var or out parameters,
   * result int gives "nat :  -> int".
   */
  def latex_procdef_proctype =
  {val lvals = lformat("~{~A~^$\\times$ ~}",
                       mvalueparams.map(_.latex_basictype));
      val lvars = if (mvarparams.isEmpty) "" else
                  lformat("~{~A~^ $\\times$ ~}", mvarparams.map(_.latex_basictype));
      val louts = if (moutparams.isEmpty) "" else
                  lformat(" : ~{~A~^ $\\times$ ~}", moutparams.map(_.latex_basictype));
      val lres = if (resulttype == GlobalSig.unit_type) "" else " -> " + resulttype.latex_basictype;
      lformat("~A : ~A~A~A", lvals, lvars, louts, lres)
  }

}
