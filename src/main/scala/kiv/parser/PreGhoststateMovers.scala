/*
 * An option that lists ghost variables; converting it keeps only the plain PreXov entries and
 * drops every other kind of PreAnyXov.
 */
package kiv.parser

import kiv.spec.{DataASMOption, DataASMOptions}

case class PreGhoststateMovers(ghostvars: List[PreAnyXov]) extends PreDataASMOption {
  def toDataASMOption: DataASMOption = DataASMOptions.GhostMovers(ghostvars collect { case PreXov(x, _) => x })
}
