package kiv.mvmatch

import kiv.expr.ExceptionSpecification

/** Patterns of lists of exception specifications. */
trait PatEsl extends Pat[List[ExceptionSpecification]]
