package kiv.spec

import kiv.prog.Proc

trait ApplyMorphismProc {
  self: Proc =>
}
