package kiv.prog

import kiv.expr._

trait AllvarsMatchCase { self: MatchCase =>

  /** The variables of the pattern, then those of the program. */
  def allvrs(vars: List[Xov]): List[Xov] = prog.allvrs(matchPat.allvrs(vars))
}
