package languageserver.analyzers

import kiv.parser.PreTheorem
import kiv.spec.Spec

import scala.util.Try

/**
 * Warns about specifications named in the annotations of a theorem that are neither the
 * specification itself nor one it uses (directly or indirectly). Sequents are not checked, since
 * they come without their specification.
 */
object Annotations extends Analyzer {
  private def specNamesBelow(spec: Spec): Set[String] = {
    def names(s: Spec, acc: Set[String]): Set[String] =
      if (acc.contains(s.specname)) acc
      else Try(s.sub_specs).getOrElse(Nil).foldLeft(acc + s.specname)((a, sub) => names(sub, a))
    names(spec, Set())
  }

  override def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] =
    if (spec == null) Nil
    else {
      val known = specNamesBelow(spec)
      val named = theorem.getAllPreExprs.flatMap(_.getAllPreAnnotations).flatMap(_.assertions.specNames)
      named.filterNot(strloc => known.contains(strloc.str)).map(strloc =>
        Analyzer.Warning(strloc.loc, s"Specification '${strloc.str}' of the annotation is not used by specification '${spec.specname}'."))
    }
}
