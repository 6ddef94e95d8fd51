/*
 * Implements KIVTokenBuilder's collection hooks for pattern documents, filling the per-line token
 * map with variables, sorts, operations, procedures and specification names from the parsed
 * patterns. Sorts, operations and procedures without a real source location are skipped. Machine
 * names and labels add nothing.
 */
package languageserver.parser

import kiv.parser._
import kiv.prog.Proc
import languageserver.documents.KIVPatterns

trait KIVTokensPatterns extends KIVTokenBuilder { this: KIVPatterns =>
  override protected def addVariableTokens(tokenMap: TokenMap): Unit = {
    // Declared variables go in before undeclared ones. Because insertEntry places a token after
    // the last smaller one, a declared token stays ahead of an equal undeclared one.
    for (prexov <- allDeclaredPreXov) insertEntry(DeclaredVariableToken(prexov), tokenMap)
    for (prexov <- allUndeclaredPreXov) insertEntry(UndeclaredVariableToken(prexov), tokenMap)
  }

  override protected def addSortTokens(tokenMap: TokenMap): Unit = {
    val sequentTypes = allPreExprs.flatMap(_.getAllPreTypes)
    val sequentTycos = sequentTypes.flatMap(_.pretycos)
    for (tyco <- sequentTycos) {
      tyco.pretycoloc match {
        // ZeroLocation marks a type constructor with no source position, so there is nothing to
        // highlight.
        case ZeroLocation => // no source location -> do not add
        case _            => insertEntry(SortToken(tyco), tokenMap)
      }
    }
  }

  override protected def addOperationTokens(tokenMap: TokenMap): Unit = {
    val sequentOps = allPreExprs.flatMap(_.getAllPreOp)
    for (op <- sequentOps) {
      op.location match {
        case None | Some(ZeroLocation) =>
        // operation has no source location -> not highlighted
        case _ =>
          insertEntry(OperationToken(op), tokenMap)
      }
    }

  }

  override protected def addProcedureTokens(tokenMap: TokenMap): Unit = {
    // Procedures are resolved against the associated spec's known procedures; without a spec, the
    // map is empty.
    val knownProcs: Map[String, Proc] = getKIVSpec.map(_.getKnownProcs).getOrElse(Map())
    val sequentProcs: List[PreProc] = allPreExprs.flatMap(_.getAllPreProc(knownProcs))
    for (proc <- sequentProcs) {
      proc.location match {
        case None | Some(ZeroLocation) =>
        // procedure has no source location -> not highlighted
        case _ =>
          insertEntry(ProcedureToken(proc), tokenMap)
      }
    }
  }

  override protected def addSpecificationTokens(tokenMap: TokenMap): Unit = {
    // Spec names come straight from each pattern and are inserted without any location check.
    val patternSpecNames = prePatterns.prepatternlist.flatMap(_.specNamesOfPattern)
    for (specName <- patternSpecNames) {
      insertEntry(SpecificationNameToken(specName), tokenMap)
    }
  }

  /**
   * Pattern documents contribute no machine-name or label tokens.
   */
  override protected def addMachineNameTokens(tokenMap: TokenMap): Unit = {}

  override protected def addLabelTokens(tokenMap: TokenMap): Unit = {}
}
