package kiv.communication

import kiv.expr.Xov
import kiv.instantiation.Substlist
import kiv.printer.Prettyprint
import kiv.signature.Currentsig
import kiv.util.Parsererror

/**
 * Parses a substitution whose variables are among substvars and whose terms may use the
 * variables termvars; every variable must get a term of its type.
 */
class SubstlistValidator(substvars: List[Xov], termvars: List[Xov], csig: Currentsig)
  extends GenericParserValidator[Substlist](termvars, csig) {
  override def validate(input: String): (Substlist, String) = {
    val (subst, warning) = super.validate(input)
    val badvars = subst.suvarlist.filterNot(substvars.contains)
    if (badvars.nonEmpty)
      throw Parsererror(Prettyprint.lformat("The variables ~{~A~^, ~} may not be substituted.", badvars))
    subst.suvarlist.zip(subst.sutermlist).find(vt => vt._1.typ != vt._2.typ) match {
      case Some((x, t)) => throw Parsererror(Prettyprint.lformat("The term ~A has not the type of ~A.", t, x))
      case None =>
    }
    (subst, warning)
  }
}
