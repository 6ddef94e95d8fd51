package kiv.kivstate

/** The data of a specification unit (which holds nothing besides its specification). */
case object Dataspecdata extends Datadata
