/*
 * A program tree made from the formula fma, with both a start and an end location.
 */
package kiv.parser

case class PreExprprog(loc: Location, fma: PreExpr, endloc: Location) extends PreProg
