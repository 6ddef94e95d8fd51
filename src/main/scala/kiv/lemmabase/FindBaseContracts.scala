package kiv.lemmabase

import kiv.util.KivType

/** How the contracts of a data-ASM refinement are found in the base: the names of the operations to look at. */
case class FindBaseContracts(contractops: List[String]) extends KivType
