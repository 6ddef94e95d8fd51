package kiv.expr

trait AcmatchExceptionSpecification { self: ExceptionSpecification =>
}
