package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification, OpExceptionSpecification}
import kiv.spec.ApplyMorphismOperationContract
import kiv.util.KivType

/**
 * The contract of an operation: precondition, guarantee, the guards of its atomic steps,
 * postcondition and the exceptions it may throw.
 */
abstract class OperationContract extends KivType with ApplyMorphismOperationContract {
  def pre: Expr
  def guar: Expr
  def post: Expr
  def atomicguards: List[Expr]
  def exceptions: List[ExceptionSpecification]
  def atomicGuards: List[Expr] = atomicguards
  /** The exceptions the operation throws: those specified for an exception operation. */
  def throws: List[OpExceptionSpecification] = exceptions.collect { case e: OpExceptionSpecification => e }

  /** The contract as first part of an incremental contract whose second part is the same. */
  def increment: OperationContract = IncrementalContract0(pre, guar, post, pre, guar, post, atomicguards, exceptions)

  /** The contract strengthened to the given conditions and guards; the current ones stay as first part. */
  def increment(spre: Expr, sguar: Expr, sguards: List[Expr], spost: Expr): OperationContract =
    IncrementalContract0(pre, guar, post, spre, sguar, spost, atomicguards ::: sguards, exceptions)
}
