package kiv.project

import kiv.util.KivType

/** A symbol of a unit's signature as listed in the symbol table: its name, specification, kind and type. */
case class Sigdata(name: String, spec: String, kind: String, typ: String) extends KivType
