package kiv.prog

/**
 * What removing ghost code makes of a procedure (RMGhost.calculateRmGhostProcType).
 */
abstract class RmGhostProcType
