package kiv.expr

import kiv.printer.Prettyprint.xpp
import kiv.prog._

trait LegalpPExpr { self: PExpr =>

  private def duplicates_msg(what: String, vars: List[Expr]): Option[String] = {
    val dups = vars.diff(vars.distinct).distinct
    if (dups.isEmpty) None else Some(what + " " + xpp(self) + " has duplicated variables " + xpp(dups))
  }

  /**
   * None if the program is legal, otherwise a message: a parallel assignment assigns a variable
   * twice, a declaration, choose or forall binds a variable twice, or a call passes a variable
   * twice as var or out parameter (aliasing). The first illegal part found is reported.
   */
  def legalp: Option[String] = {
    val own: Option[String] = self match {
      case Parasg1(asgs) => duplicates_msg("parallel assignment", asgs.map(_.vari))
      case let: AnyLet => duplicates_msg("declaration", let.vdl.map(_.vari))
      case ch: AnyChoose => duplicates_msg("choose", ch.choosevl)
      case Forall(vl, _, _, _) => duplicates_msg("forall", vl)
      case Call(_, apl) => duplicates_msg("call", apl.avarparams ::: apl.aoutparams)
      case Bcall(_, apl, _) => duplicates_msg("call", apl.avarparams ::: apl.aoutparams)
      case _ => None
    }
    if (own.nonEmpty) own
    else self match {
      case _: Expr => None
      case PAp(pfct, ptermlist) => (pfct :: ptermlist).iterator.map(_.legalp).find(_.nonEmpty).flatten
      case prog: Prog =>
        var msg: Option[String] = None
        prog.mapsubprogs { sub => if (msg.isEmpty) msg = sub.legalp; sub }
        msg
      case _ => None
    }
  }
}
