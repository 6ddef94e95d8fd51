package kiv.parser

import kiv.util.KivType

/** The kind of a data ASM declaration as written (interface, auxiliary, initialization, ...). */
abstract class PreASMOperationType extends KivType with SourceLocation
