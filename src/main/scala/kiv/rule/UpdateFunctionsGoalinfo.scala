package kiv.rule

import kiv.proof.Goalinfo

/** Update functions on goalinfos. */
trait UpdateFunctionsGoalinfo {
  self: Goalinfo =>
}
