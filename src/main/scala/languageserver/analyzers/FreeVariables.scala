/*
 * Checks each quantifier found among the subtrees of a theorem's expressions, warns about every
 * bound variable missing from its body, and drops duplicate warnings.
 */
package languageserver.analyzers

import kiv.parser.{PreAll, PreAnyXov, PreEx, PreExpr, PreTheorem, PreVl1}
import kiv.spec.Spec

/** Warns about quantified variables that are not free in the body of their quantifier. */
object FreeVariables extends Analyzer {
  override def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] =
    theorem.getAllPreExprs.flatMap(_.subtrees).flatMap {
      case PreAll(_, vl, body) => unused(vl, body)
      case PreEx(_, vl, body) => unused(vl, body)
      case _ => Nil
    }.distinct

  private def unused(vl: PreVl1, body: PreExpr): List[Analyzer.Warning] = {
    val bodysyms = body.getAllPreAnyXov.map(_.xovsym).toSet
    // Only symbols are compared, so any body variable with the same name counts as an occurrence,
    // whatever its type.
    vl.vl.collect { case x: PreAnyXov if !bodysyms.contains(x.xovsym) =>
      Analyzer.Warning(x.xovloc, s"Quantified variable '${x.xovsym.name}' does not occur in the body of its quantifier.")
    }
  }
}
