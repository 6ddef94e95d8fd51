package kiv.expr

trait DLTLprogpPAp { self: PAp =>
}
