package kiv.communication

import kiv.expr.Xov
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.signature.Currentsig
import kiv.util.Parsererror

import scala.reflect.ClassTag

/**
 * Parses the input (an expression, sequent, program, ... as T asks) over the signature csig,
 * with the variables vars predefined, and accepts it if it is a T. Subclasses add their own
 * checks on the parsed value.
 */
class GenericParserValidator[T: ClassTag](vars: List[Xov], csig: Currentsig) extends SimpleInputValidator[T] {
  override def validate(input: String): (T, String) =
    Parse.parse_any(input, vars, csig) match {
      case value: T => (value, "")
      case value => throw Parsererror(Prettyprint.lformat("Your input ~A is no ~A.", value,
        implicitly[ClassTag[T]].runtimeClass.getSimpleName))
    }

  override def stringify(input: T): String = Prettyprint.xpp(input)
}
