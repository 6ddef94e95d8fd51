package kiv.spec

import kiv.prog.Proc

trait ApplyMappingProc {
  self: Proc =>
}
