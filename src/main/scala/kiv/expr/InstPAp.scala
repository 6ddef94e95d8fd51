package kiv.expr

trait InstPAp { self: PAp =>
}
