package kiv.dataasm.reductions

/** Invariant assertions are kept (as assumed invariants). */
case object Invariants extends KeptAssertionKind
