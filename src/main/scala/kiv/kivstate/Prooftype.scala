package kiv.kivstate

import kiv.util.KivType

/** Whether the current proof is one of a module (Modulelemmapt) or of a specification (Predlogiclemmapt). */
abstract class Prooftype extends KivType
case object Modulelemmapt extends Prooftype
case object Predlogiclemmapt extends Prooftype
