package kiv.mvmatch

import kiv.prog.ExceptionHandler

/** Patterns of lists of exception handlers. */
trait PatEhl extends Pat[List[ExceptionHandler]]
