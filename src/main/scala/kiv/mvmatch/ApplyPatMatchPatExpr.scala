package kiv.mvmatch

trait ApplyPatMatchPatExpr { self: PatExpr =>
}
