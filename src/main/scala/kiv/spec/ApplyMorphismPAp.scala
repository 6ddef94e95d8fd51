package kiv.spec

import kiv.expr.PAp

trait ApplyMorphismPAp {
  self: PAp =>
}
