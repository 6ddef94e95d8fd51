/*
 * Renames the variable prevari to renvar, keeping the entry's comment.
 */
package kiv.parser

case class Prevarren(prevari: PreXov, renvar: PreAnyXov, comment: StringAndLocation) extends PreSymren
