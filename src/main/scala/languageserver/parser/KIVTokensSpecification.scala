/*
 * Fills a TokenMap for a specification document by overriding the KIVTokenBuilder hooks with
 * tokens taken from the parsed specification that getThePreSpec returns. Definitions of sorts,
 * operations, procedures and labels are inserted as token kinds distinct from their references, so
 * one name can appear both as a definition and as a use. When getThePreSpec is None, every hook
 * except the variable hook adds nothing. Locations equal to ZeroLocation are filtered out for
 * sorts, operations and procedures, but not for specification names, machine names or labels.
 */
package languageserver.parser

import languageserver.documents.KIVSpecification
import kiv.parser._

trait KIVTokensSpecification extends KIVTokenBuilder { self: KIVSpecification =>
  override protected def addVariableTokens(tokenMap: TokenMap): Unit = {
    allDeclaredPreXov.foreach(prexov => insertEntry(DeclaredVariableToken(prexov), tokenMap))
    allUndeclaredPreXov.foreach(prexov => insertEntry(UndeclaredVariableToken(prexov), tokenMap))
  }

  override protected def addSortTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
	    case Some(preSpec) =>
        // Sort definitions
        preSpec.toplevelTypeDefs.foreach { typeDef =>
          // A definition with no location, or one at ZeroLocation, is left out. The sort
          // references below test pretycoloc directly instead of an Option.
          if (typeDef.location.exists(loc => loc != ZeroLocation))
            insertEntry(SortDefinitionToken(typeDef), tokenMap)
        }
	      // Sort references
 	      val specTypes = preSpec.toplevelTypes
        val specTycos = specTypes.flatMap(_.pretycos)
        specTycos.foreach { tyco =>
          if (tyco.pretycoloc != ZeroLocation)
            insertEntry(SortToken(tyco), tokenMap)
        }
	    case None => ()
    }
  }

  override protected def addOperationTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // Operation definitions
        preSpec.toplevelOpdefs.foreach { opdef =>
          if (opdef.location.exists(loc => loc != ZeroLocation))
            insertEntry(OperationDefinitionToken(opdef), tokenMap)
        }

        // Operation references
        val specOps = allPreExprs.flatMap(_.getAllPreOp)
        // References are collected from all parsed expressions of the document rather than from
        // preSpec. They are still only added when a spec is present.
        specOps.foreach { op =>
          if (op.location.exists(loc => loc != ZeroLocation))
            insertEntry(OperationToken(op), tokenMap)
        }

      case None => ()
    }
  }

  override protected def addProcedureTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // Procedure definitions exist only when the spec has a signature; otherwise the list is
        // empty.
        val specProcDefs = preSpec.optPresignature.map(_.procdeflist).getOrElse(Nil)
        specProcDefs.foreach { procDef =>
          if (procDef.location.exists(loc => loc != ZeroLocation))
            insertEntry(ProcedureDefinitionToken(procDef), tokenMap)
        }

        // References combine those found in all expressions with those in the spec's declarations.
        // Both lists are resolved against getKnownProcs.
        val specProcs = allPreExprs.flatMap(_.getAllPreProc(getKnownProcs)) ::: preSpec.declarations.flatMap(_.getAllPreProc(getKnownProcs))
        specProcs.foreach { proc =>
          if (proc.location.exists(loc => loc != ZeroLocation))
            insertEntry(ProcedureToken(proc), tokenMap)
        }

      case None => ()
    }
  }

  override protected def addSpecificationTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // Imported specifications
        preSpec.specifications.foreach(specloc =>
          insertEntry(SpecificationNameToken(specloc.strloc), tokenMap)
        )
        // Specifications referenced in theorems
        val theoremSpecNames = preSpec.allPreTheorems.flatMap(getSpecNamesFromTheorem)
        // These names come from every theorem of the spec. They are inserted unfiltered, alongside
        // the imported specification names above.
        theoremSpecNames.foreach {
          specName => insertEntry(SpecificationNameToken(specName), tokenMap)
        }
      case None => ()
    }
  }

  override protected def addMachineNameTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // A data ASM contributes its own name followed by its submachines. A reduced data ASM
        // contributes only its own name, and any other spec kind contributes none. For example, a
        // data ASM with two submachines yields three machine-name tokens.
        val machineNames = preSpec match {
          case dataASM: PreDataASMSpec =>
            dataASM.asmname :: dataASM.submachinelist
          case reducedDataASM: PreReducedDataASMSpec =>
            List(reducedDataASM.asmname)
          case _ =>
            Nil
        }
        machineNames.foreach(machineName =>
          insertEntry(MachineNameToken(machineName), tokenMap))
      case None => ()
    }
  }

  override protected def addLabelTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // Label definitions and label references go in as separate token kinds, each built from
        // the entry's token.
        preSpec.labelDefs.foreach(lblDef =>
          insertEntry(LabelDefToken(lblDef.token), tokenMap))
        preSpec.labelRefs.foreach(lblRef =>
          insertEntry(LabelRefToken(lblRef.token), tokenMap))
      case None => ()
    }
  }
}
