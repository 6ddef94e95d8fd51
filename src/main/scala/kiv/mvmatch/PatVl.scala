package kiv.mvmatch

import kiv.expr.Xov

/** Patterns of variable lists. */
trait PatVl extends Pat[List[Xov]]
