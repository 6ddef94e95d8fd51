/*
 * Fills a TokenMap for a sequent document by overriding the KIVTokenBuilder hooks. Variables,
 * sorts, operations and procedures are drawn from the document's parsed expressions, and
 * specification names from its theorems. Each hook inserts one token per item it finds, through
 * insertEntry. The machine-name and label hooks add nothing.
 */
package languageserver.parser

import languageserver.documents._
import kiv.parser._

/**
  * Generate tokens specific to sequent documents
  *
  */
trait KIVTokensSequents extends KIVTokenBuilder { self: KIVSequents =>
  override protected def addVariableTokens(tokenMap: TokenMap): Unit = {
    allDeclaredPreXov.foreach(prexov => insertEntry(DeclaredVariableToken(prexov), tokenMap))
    allUndeclaredPreXov.foreach(prexov => insertEntry(UndeclaredVariableToken(prexov), tokenMap))
  }

  override protected def addSortTokens(tokenMap: TokenMap): Unit = {
    // Sorts come from the type constructors inside every type of every expression. Constructors
    // whose pretycoloc equals ZeroLocation are left out.
    val sequentTypes = allPreExprs.flatMap(_.getAllPreTypes)
    val sequentTycos = sequentTypes.flatMap(_.pretycos)
    sequentTycos.foreach { tyco =>
      if (tyco.pretycoloc != ZeroLocation)
        insertEntry(SortToken(tyco), tokenMap)
    }
  }

  override protected def addOperationTokens(tokenMap: TokenMap): Unit = {
    val sequentOps = allPreExprs.flatMap(_.getAllPreOp)
    sequentOps.foreach { op =>
      // An operation with no location is skipped as well as one at ZeroLocation, because exists is
      // false on None.
      if (op.location.exists(loc => loc != ZeroLocation))
        insertEntry(OperationToken(op), tokenMap)
    }
  }

  override protected def addProcedureTokens(tokenMap: TokenMap): Unit = {
    // Falls back to an empty map when getKIVSpec yields nothing. The map is passed to
    // getAllPreProc for each expression.
    val knownProcs = getKIVSpec.map(_.getKnownProcs).getOrElse(Map())
    val sequentProcs = allPreExprs.flatMap(_.getAllPreProc(knownProcs))
    sequentProcs.foreach { proc =>
      if (proc.location.exists(loc => loc != ZeroLocation))
        insertEntry(ProcedureToken(proc), tokenMap)
    }
  }

  override protected def addSpecificationTokens(tokenMap: TokenMap): Unit = {
    val theoremSpecNames = preTheorems.pretheoremlist.flatMap(getSpecNamesFromTheorem)
    theoremSpecNames.foreach {
      specName => insertEntry(SpecificationNameToken(specName), tokenMap)
    }
  }

  /**
   * Sequent documents contribute no machine-name or label tokens.
   */
  override protected def addMachineNameTokens(tokenMap: TokenMap): Unit = {}
  override protected def addLabelTokens(tokenMap: TokenMap): Unit = {}
}
