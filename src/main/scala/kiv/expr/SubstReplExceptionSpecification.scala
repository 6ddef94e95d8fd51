package kiv.expr

trait SubstReplExceptionSpecification { self: ExceptionSpecification =>
}
