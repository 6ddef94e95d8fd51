package kiv.prog

/**
 * The procedure has no ghost parameters; its calls stay.
 */
case object PureNonGhostProc extends RmGhostProcType
