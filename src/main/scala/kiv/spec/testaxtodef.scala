package kiv.spec

/** Debugging switches of AxiomsToDefinition. */
object testaxtodef {
  /** print the steps of computing the residue (the predicate where the axioms do not define an operation) */
  var residdebug: Boolean = false
}
