/*
 * Adds a match case's signature: pattern first, then its program.
 */
package kiv.signature

import kiv.prog.MatchCase

trait CurrentsigMatchCase { this: MatchCase =>
  def cursig(sht: Currentsig): Currentsig = prog.cursig(matchPat.cursig(sht))
}
