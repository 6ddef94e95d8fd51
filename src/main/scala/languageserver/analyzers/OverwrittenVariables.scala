package languageserver.analyzers

import kiv.parser.{PrePolyXov, PreTheorem, PreXov}
import kiv.spec.Spec

import scala.util.Try

/**
 * Warns about new variables written with a type ("x : T") in a theorem whose name is also a
 * variable of the signature: the declared variable is overwritten there.
 */
object OverwrittenVariables extends Analyzer {
  override def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] = {
    val xovs = theorem.getAllPreExprs.flatMap(_.getAllPreAnyXov)
    val usedDeclared = xovs.collect { case PreXov(xov, _) => xov.xovsym }.toSet
    val specDeclared =
      if (spec == null) Set[Symbol]() else Try(spec.specsignature.varlist.map(_.xovsym).toSet).getOrElse(Set[Symbol]())
    xovs.collect {
      case PrePolyXov(sym, _, loc) if usedDeclared.contains(sym) || specDeclared.contains(sym) =>
        Analyzer.Warning(loc, s"Variable '${sym.name}' of the signature is overwritten by a new variable in theorem '${theorem.theoremname.str}'.")
    }.distinct
  }
}
