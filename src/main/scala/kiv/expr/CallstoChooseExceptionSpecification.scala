/*
 * An empty trait; its self-type lets only ExceptionSpecification mix it in.
 */
package kiv.expr

trait CallstoChooseExceptionSpecification { self: ExceptionSpecification =>
}
