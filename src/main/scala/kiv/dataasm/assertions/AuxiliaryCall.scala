package kiv.dataasm.assertions

/**
 * An auxiliary procedure that opens a lock: the openrange of its call inside, and where the lock
 * and key are found among its parameters (see AssertionUtils.analyseAuxiliaryVariables).
 */
case class AuxiliaryCall(openrange: Openrange, variables: Option[VariableMapping])
