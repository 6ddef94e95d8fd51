package kiv.prog

import kiv.expr.PAp

/**
 * The called procedures of an application are those of its parts (CalledprocsPExpr).
 */
trait CalledprocsPAp { self: PAp =>
}
