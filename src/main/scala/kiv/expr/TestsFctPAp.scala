package kiv.expr

trait TestsFctPAp { self: PAp =>
}
