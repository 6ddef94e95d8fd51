package kiv.latex

import kiv.printer.Prettyprint.xpp
import kiv.proof.Seq

trait LatexSequentSeq {
  self: Seq =>

  /**
   * The sequent in LaTeX: the formulas of the antecedent, one a line, then the turnstile and the
   * formulas of the succedent (indhyp: its antecedent holds induction hypotheses, and is headed so).
   * E.g. the sequent x = 0 |- x < 1 gives "\texttt{x = 0}\\ $\vdash$ \texttt{x $<$ 1}".
   */
  def latex_seq(indhyp: Boolean): String = {
    def fmas(l: List[kiv.expr.Expr]): String = l.map(f => "\\texttt{" + LatexSym.latex(xpp(f)) + "}").mkString(",\\\\\n")
    val head = if (indhyp && ant.nonEmpty) "{\\em Induction hypotheses:}\\\\\n" else ""
    head + (if (ant.isEmpty) "" else fmas(ant) + "\\\\\n") + "$\\vdash$ " + fmas(suc)
  }
}
