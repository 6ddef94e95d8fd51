package kiv.prog

/**
 * The procedure only changes ghost variables; its calls are removed.
 */
case object PureGhostProc extends RmGhostProcType
