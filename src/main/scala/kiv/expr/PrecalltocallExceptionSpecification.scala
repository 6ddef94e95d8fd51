/*
 * An empty trait that can only be mixed into ExceptionSpecification; it adds no members.
 */
package kiv.expr

trait PrecalltocallExceptionSpecification { self: ExceptionSpecification =>
}
