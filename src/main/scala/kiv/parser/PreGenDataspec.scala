package kiv.parser

import kiv.util.KivType

/** A generated data specification before it is installed. */
case class PreGenDataspec(specname: StringAndLocation, optparam: Option[SpecAndLocation], usedspeclist: List[SpecAndLocation], predatatycodeflist: List[PreDatasortdef], vardeflist: List[PreSigVar], preaxiomlist: List[PreTheorem], pretheoremlist: List[PreTheorem], predeclarations: List[PreDeclaration]) extends KivType with SourceLocation
