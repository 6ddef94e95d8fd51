/*
 * Declares an empty trait, self-typed on ExceptionSpecification, that adds no members.
 */
package kiv.expr

trait RemnumexprExceptionSpecification { self: ExceptionSpecification =>
}
