package kiv.dataasm.reductions

import kiv.util.KivType

/** A kind of assertions that a reduced data ASM keeps with its labels (see KeepLabels). */
abstract class KeptAssertionKind extends KivType
