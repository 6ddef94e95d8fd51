package kiv.prog

import kiv.expr._

trait AllvarsMatchCase { self: MatchCase =>
}
