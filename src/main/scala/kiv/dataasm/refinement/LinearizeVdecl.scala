package kiv.dataasm.refinement

import kiv.prog.Vdecl

trait LinearizeVdecl {
  self: Vdecl =>
}
