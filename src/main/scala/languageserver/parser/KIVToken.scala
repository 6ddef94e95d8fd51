package languageserver.parser

import kiv.parser.Location
import languageserver.util.Utilities
import org.eclipse.lsp4j.Position

/**
 * A symbol of a parsed document at its place in the text: a variable, sort, operation, procedure,
 * specification, machine or label, as a use or as its definition. Tokens are ordered by their
 * place; two tokens are occurrences of each other if they name the same symbol of the same kind.
 */
abstract class KIVToken extends Ordered[KIVToken] {
  /** Where the token is written (its line is the key of the document's token map). */
  def location: Location

  /** All places of the token (several for operations written in parts, e.g. "if then else"). */
  def locations: List[Location] = List(location)

  /** The kind of symbol: "variable", "sort", "operation", "procedure", "specification", "machine" or "label". */
  def kind: String

  /** The name of the symbol as written. */
  def stringPresentation: String

  def isDefinition: Boolean = false

  def containsPosition(pos: Position): Boolean = locations.exists(Utilities.containsPosition(_, pos))

  def isOccurrenceOf(other: KIVToken): Boolean = kind == other.kind && stringPresentation == other.stringPresentation

  def compare(other: KIVToken): Int = {
    val (l1, l2) = (location, other.location)
    if (l1.line != l2.line) Integer.compare(l1.line, l2.line)
    else if (l1.column != l2.column) Integer.compare(l1.column, l2.column)
    else Integer.compare(l1.length, l2.length)
  }

  override def toString: String = kind + " '" + stringPresentation + "' at " + location
}
