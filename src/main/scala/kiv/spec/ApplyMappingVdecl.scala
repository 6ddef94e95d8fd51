package kiv.spec

import kiv.prog.Vdecl

trait ApplyMappingVdecl {
  self: Vdecl =>
}
