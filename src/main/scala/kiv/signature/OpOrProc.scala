package kiv.signature

/** Operations and procedures: the entries that variables must not share a name with. */
trait OpOrProc extends Sigentry
