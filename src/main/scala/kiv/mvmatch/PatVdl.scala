package kiv.mvmatch

import kiv.prog.Vdecl

/** Patterns of lists of variable declarations. */
trait PatVdl extends Pat[List[Vdecl]]
