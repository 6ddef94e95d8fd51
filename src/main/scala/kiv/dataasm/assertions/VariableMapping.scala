package kiv.dataasm.assertions

/**
 * Where the lock (lock/volume/owner) and the key of an assertion are found among the parameters
 * of an auxiliary procedure: the kind of parameter (0 = out, 1 = value, 2 = var, -1 = none) and
 * the index in that parameter list (-1 = none).
 */
case class VariableMapping(var lockParameterType: Int, var lockIndex: Int, var keyParameterType: Int, var keyIndex: Int)
