package kiv.prog

import kiv.expr.PAp

/**
 * An application loses the annotations of its parts (RemoveAnnotationsPExpr).
 */
trait RemoveAnnotationsPAp { self: PAp =>
}
