package kiv.rule

import kiv.util.KivType

/** How one side of a parallel composition is abstracted: by a lemma or by explicit formulas. */
abstract class RgProgramAbstraction extends KivType
