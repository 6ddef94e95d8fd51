package kiv.prog

/**
 * The kind of a labelled operation (LabOpdecl) of an automaton specification.
 */
abstract class LabOperationType
