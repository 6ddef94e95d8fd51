/*
 * Records a sort use at its pretycoloc, named by its pretycosym, so same-named sort tokens count
 * as occurrences.
 */
package languageserver.parser

import kiv.parser.{Location, PreTyCo}

/** A sort used in a type. */
case class SortToken(location: Location, tyco: PreTyCo) extends KIVToken {
  def kind: String = "sort"
  def stringPresentation: String = tyco.pretycosym.name
}

object SortToken {
  def apply(tyco: PreTyCo): SortToken = SortToken(tyco.pretycoloc, tyco)
}
