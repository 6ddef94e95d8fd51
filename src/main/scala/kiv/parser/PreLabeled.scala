/*
 * A labelled program tree; the token method returns its label.
 */
package kiv.parser

case class PreLabeled(label: StringAndLocation, optaction: Option[PreExpr], subst: PreSubstlist, optprog: Option[PrePExpr]) extends PreProg {
  def token: StringAndLocation = label
}
