/*
 * Runs a fixed list of analyzers over a specification or over sequents and joins their warnings,
 * grouped by analyzer in list order; within each analyzer, declaration warnings come before axiom
 * warnings.
 */
package languageserver.analyzers

import kiv.parser.{Location, PreSpec, PreTheorem}
import kiv.prog.Anydeclaration
import kiv.spec.{Spec}

trait Analyzer {
  def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] = Nil
  def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Analyzer.Warning] = Nil
}

object Analyzer {
  case class Warning(location: Location, text: String) {
    override def toString: String = text + " " + location.toString
  }

  private val analyzers: List[Analyzer] = List(
    OverwrittenVariables, FreeVariables, SimplifierFlags, Annotations)

  def checkSpecification(spec: Spec, preSpec: PreSpec): List[Warning] = {
    import kiv.spec._

    val decls = spec match {
      // Only these specification kinds have their raw declarations checked; any other kind
      // contributes axiom warnings alone.
      case _: BasicSpec3 | _: GenSpec4 | _: EnrichedSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: ComplexSpec4 => spec.rawdecllist
      case _ => Nil
    }

    val axioms = preSpec.axioms

    analyzers flatMap (analyzer => (
        decls flatMap (analyzer.checkDeclaration(_, spec))) ++
        (axioms flatMap (analyzer.checkTheorem(_, spec)))
      )
  }

  def checkSequents(theorems: List[PreTheorem]): List[Warning] = {
    // Sequents come without a specification, so each analyzer receives null as spec.
    analyzers flatMap (analyzer => theorems flatMap (analyzer.checkTheorem(_, null)))
  }
}
