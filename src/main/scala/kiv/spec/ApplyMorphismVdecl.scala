package kiv.spec

import kiv.prog.Vdecl

trait ApplyMorphismVdecl {
  self: Vdecl =>
}
