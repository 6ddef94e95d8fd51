package kiv.smt

/** A line of the trace an SMT solver writes. */
trait SMTLibLine
