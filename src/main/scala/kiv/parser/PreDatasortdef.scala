package kiv.parser

import kiv.util.KivType

/** A data sort definition. */
case class PreDatasortdef(datatyco: PreTyCo, pretypeargs: List[PreType], preconstructordeflist: List[PreConstructorDef], comment: StringAndLocation, freep: Boolean) extends KivType with SourceLocation
