/*
 * Exception handler that runs prog for preop; casetoken's location joins the handler's span.
 */
package kiv.parser

case class PreOpHandler(preop: PreOp, prog: PrePExpr, casetoken: StringAndLocation) extends PreExceptionHandler
