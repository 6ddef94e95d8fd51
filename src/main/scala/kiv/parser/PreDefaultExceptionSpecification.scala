/*
 * An exception specification that holds only one formula fma and names no exception.
 */
package kiv.parser

case class PreDefaultExceptionSpecification(fma: PreExpr) extends PreExceptionSpecification
