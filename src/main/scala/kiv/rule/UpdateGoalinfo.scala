package kiv.rule

import kiv.proof.Goalinfo

/** Goalinfo updates after a rule step. */
trait UpdateGoalinfo {
  self: Goalinfo =>
}
