package kiv.dataasm

/**
 * Which formulas of a data ASM a rely, guarantee or invariant consists of: the strengthened ones
 * (given by the user, still to be proved), the established ones (already proved) or all.
 */
abstract class POFormulasOptions
