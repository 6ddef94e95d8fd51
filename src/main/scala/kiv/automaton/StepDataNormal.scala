package kiv.automaton

/** A step of a normal operation from label to nextLabel; gsunchanged says it keeps the global state. */
case class StepDataNormal(label: String, nextLabel: String, gsunchanged: Boolean) extends StepData
