/*
 * Sequent pairing the lists ant and suc, located by their combined span.
 */
package kiv.parser

import kiv.util.KivType

case class PreSeq(ant: PreFl1, suc: PreFl1) extends KivType with SourceLocation
