package kiv.mvmatch

import kiv.prog.Assign

/** Patterns of the assignments of a parallel assignment (PatAsg, PatRasg, PatCasg). */
trait PatAssign extends Pat[Assign] {
  def patvari: PatExpr
}
