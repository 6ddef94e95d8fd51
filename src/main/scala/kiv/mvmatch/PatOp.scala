package kiv.mvmatch

import kiv.expr.Op

/** Patterns of operations (exceptions). */
trait PatOp extends Pat[Op]
