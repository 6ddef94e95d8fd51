package languageserver.analyzers

import kiv.fileio.LoadFct
import kiv.parser.{PreTheorem, StringAndLocation}
import kiv.spec.Spec

/** Warns about flags of theorems and lemma variants ("used for: ...") that KIV does not know. */
object SimplifierFlags extends Analyzer {
  override def checkTheorem(theorem: PreTheorem, spec: Spec): List[Analyzer.Warning] = {
    val flags: List[StringAndLocation] = theorem.preusedfors ++ theorem.prelemmavariants.flatMap(_.variantFlags)
    val (_, illegal) = LoadFct.convert_usedfors_to_internal(flags.map(_.str))
    flags.filter(flag => illegal.contains(flag.str)).map(flag =>
      Analyzer.Warning(flag.loc, s"Unknown simplifier flag '${flag.str}' of theorem '${theorem.theoremname.str}'."))
  }
}
