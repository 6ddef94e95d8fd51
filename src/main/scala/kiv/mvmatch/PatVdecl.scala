package kiv.mvmatch

import kiv.prog.Vdecl

/** Patterns of variable declarations (PatVardecl, PatRvardecl). */
trait PatVdecl extends Pat[Vdecl] {
  def patvari: PatExpr
}
