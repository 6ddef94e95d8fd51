package kiv.kivstate

import kiv.module.Module
import kiv.prog.Procdecl

/** The data of a module: the module and the procedure declarations of its implementation. */
case class Datamodule(datmodule: Module, datprocdecls: List[Procdecl]) extends Datadata
