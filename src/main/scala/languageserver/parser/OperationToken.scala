package languageserver.parser

import kiv.parser.{Location, PreOp, SourceLocation, ZeroLocation}

/** An operation used in an expression; op.op is the operation that type inference chose. */
case class OperationToken(location: Location, op: PreOp) extends KIVToken {
  override def locations: List[Location] = SourceLocation.known(op.locs) match {
    case Nil => List(location)
    case locs => locs
  }
  def kind: String = "operation"
  def stringPresentation: String = op.opsym.name
}

object OperationToken {
  /** The token stands at the first written part of the operation. */
  def apply(op: PreOp): OperationToken =
    OperationToken(SourceLocation.known(op.locs).headOption.getOrElse(op.location.getOrElse(ZeroLocation)), op)
}
