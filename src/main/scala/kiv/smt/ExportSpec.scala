package kiv.smt

import kiv.expr.{Op, TyCo}
import kiv.lemmabase.Speclemmabase

/**
 * A specification as it is passed to an SMT solver: the lemma bases of all its specifications,
 * its uninterpreted sorts and operations, all its sorts, and the sorts the solver knows as data
 * types, arrays and lists.
 */
case class ExportSpec(specname: String,
                      specbases: List[Speclemmabase],
                      uninterpretedSorts: Set[TyCo],
                      uninterpretedOps: Set[Op],
                      sorts: Set[TyCo],
                      dataTypes: List[OldDatatype],
                      arrayInstances: List[ArrayInstance],
                      unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                      listInstances: List[ListInstance]) {
  def allspecbases: List[Speclemmabase] = specbases
}
