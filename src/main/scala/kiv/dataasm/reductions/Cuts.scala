package kiv.dataasm.reductions

/** Established cuts are kept (as assumptions), and so are assumptions. */
case object Cuts extends KeptAssertionKind
