/*
 * Renaming of the variable prevari to the several variables renvars.
 */
package kiv.parser

case class Preextvarren(prevari: PreXov, renvars: List[PreAnyXov], comment: StringAndLocation) extends PreSymren
