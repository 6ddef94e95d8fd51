package kiv.expr

trait InstExceptionSpecification { self: ExceptionSpecification =>
}
