package kiv.prog

/**
 * The procedure has ghost parameters: its calls become calls of proc, whose formal parameters
 * nonghostfpl are the ones of fpl without the ghost variables.
 */
case class GhostRemovableProc(proc: Proc, fpl: Fpl, nonghostfpl: Fpl) extends RmGhostProcType
