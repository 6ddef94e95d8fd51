package kiv.mvmatch

import kiv.expr.ExceptionSpecification

/** Patterns of exception specifications (PatOpExceptionSpecification, PatDefaultExceptionSpecification). */
trait PatExceptionSpecification extends Pat[ExceptionSpecification]
