package kiv.expr

import kiv.prog.{AnyChoose, AnyLet, Forall, MatchProg, Parasg1, Prog, ReturnAsg}

/**
 * The variables a program assigns (asgv, also called asgvars): the targets of its assignments,
 * the (top variables of the) reference and output parameters of its calls and the result
 * variables of return assignments, without the variables local to it (let, choose and forall
 * variables). Expressions assign none.
 */
trait AsgvPExpr { self: PExpr =>

  def asgv: List[Xov] = this match {
    case _: Expr => Nil
    case pa: PAp => pa.papexprs.flatMap(_.asgv).distinct
    case p: Prog =>
      val own: List[Xov] = p match {
        case Parasg1(asgs) => asgs.map(_.vari)
        case ReturnAsg(optx, _) => optx.toList
        case c if c.callp || c.bcallp => (c.apl.avarparams ::: c.apl.aoutparams).map(_.top_fctvar)
        case _ => Nil
      }
      val parts: List[PExpr] = p match {
        case MatchProg(_, cases) => cases.map(_.prog)
        case _ => p.subpexprs
      }
      val local: List[Xov] = p match {
        case let: AnyLet => let.vdl.map(_.vari)
        case ch: AnyChoose => ch.choosevl
        case fa: Forall => fa.forallvl
        case _ => Nil
      }
      (own ::: parts.flatMap(_.asgv)).distinct.filterNot(local.contains)
  }

  def asgvars: List[Xov] = asgv
}
