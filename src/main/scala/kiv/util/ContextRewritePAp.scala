package kiv.util

import kiv.expr.PAp

/**
 * Context rewriting on program applications (mixed into PAp).
 */
trait ContextRewritePAp { self: PAp =>
}
