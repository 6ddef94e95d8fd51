/*
 * Exception specification that pairs the expression preop with the expression fma.
 */
package kiv.parser

case class PreOpExceptionSpecification(preop: PreExpr, fma: PreExpr) extends PreExceptionSpecification
