package kiv.mvmatch

trait PatMatchingPatExpr { self: PatExpr =>
}
