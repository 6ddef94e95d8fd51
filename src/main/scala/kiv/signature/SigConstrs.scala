/*
 * Plain constructor functions that build a Signature or Csignature, passing the five lists on
 * unchanged and in the same order: sorts, operations, procedures, variables, partial operations.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc

object SigConstrs {
  def mksignature(sorts: List[TyCo], ops: List[Op], procs: List[Proc], vars: List[Xov], pops: List[Op]): Signature =
    Signature(sorts, ops, procs, vars, pops)
  def mkcsignature(sorts: List[(TyCo, String)], ops: List[(NumOp, String)], procs: List[(Proc, String)],
                   vars: List[(Xov, String)], pops: List[(NumOp, String)]): Csignature =
    Csignature(sorts, ops, procs, vars, pops)
}
