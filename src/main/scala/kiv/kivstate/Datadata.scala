package kiv.kivstate

import kiv.util.KivType

/** What a unit's data hold besides its specification: for a module, the module (Datamodule). */
abstract class Datadata extends KivType
