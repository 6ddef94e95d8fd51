package kiv.prog

import kiv.expr.PAp

/**
 * An application is a single statement for the functions of ProgFctPExpr.
 */
trait ProgFctPAp { self: PAp =>
}
