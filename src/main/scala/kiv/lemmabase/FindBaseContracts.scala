package kiv.lemmabase

import kiv.prog.Opdeclaration0
import kiv.util.KivType

/**
 * Where the base contracts of contract theorems are found: the specifications (their names) with
 * their operations, in the order they are searched (for a data-ASM refinement the import ASM, then
 * the export ASM).
 */
case class FindBaseContracts(basespecs: List[(String, List[Opdeclaration0])]) extends KivType
