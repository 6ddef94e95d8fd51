package kiv.expr

import kiv.parser.Location
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Apl, Call, Precall, Prog}
import kiv.util.Typeerror

/**
 * Precalls resolved to calls: a precall of a procedure symbol becomes the given call of that
 * procedure, its own arguments placed before the call's (the state the procedure accesses).
 */
trait PrecalltocallPExpr { self: PExpr =>

  /** A precall of a symbol that no call has is a Typeerror (at optloc). */
  def precall_to_call(calls: List[Call], optloc: Option[Location]): PExpr = this match {
    case Precall(sym, Apl(vals, vars, outs)) => calls.find(_.proc.procsym == sym) match {
      case Some(Call(proc, apl)) =>
        Call(proc, Apl(vals.map(_.precall_to_call(calls, optloc)) ++ apl.avalueparams, vars ++ apl.avarparams, outs ++ apl.aoutparams))
      case _ => throw Typeerror(xformat("Call of undefined procedure ~A", sym), optloc)
    }
    case p: Prog => p.mapsubprogs(_.precall_to_call(calls, optloc))
    case _ => this
  }
}
