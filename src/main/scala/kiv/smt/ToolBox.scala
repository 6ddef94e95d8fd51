package kiv.smt

import kiv.expr.{All, Ap, Ex, Expr, InstOp, Lambda, Numexpr, Type, Xov}
import kiv.lemmabase.{Axiomlemma, Lemmainfo, Lemmainfo0, Seqgoal}
import kiv.proof.Seq

/** Helpers for passing sequents to SMT solvers. */
object ToolBox {
  /** A type without functions as arguments or results of functions. */
  def isFOL(ty: Type): Boolean =
    if (ty.funtypep) ty.typelist.forall(t => !t.funtypep) && !ty.typ.funtypep else true

  /** An expression built from first-order operations, variables and quantifiers only. */
  def isFOLExpr(e: Expr): Boolean = e match {
    case x: Xov => !x.typ.funtypep
    case op: InstOp => isFOL(op.typ)
    case Ap(fct, args) => fct.isInstanceOf[InstOp] && isFOL(fct.typ) && args.forall(isFOLExpr)
    case All(vl, fma) => vl.forall(v => !v.typ.funtypep) && isFOLExpr(fma)
    case Ex(vl, fma) => vl.forall(v => !v.typ.funtypep) && isFOLExpr(fma)
    case Numexpr(ne) => isFOLExpr(ne)
    case _ => false
  }

  /** The sequent without the formulas the solver cannot read (programs, temporal and higher-order formulas). */
  def filterHOL(seq: Seq): Seq = Seq(seq.ant.filter(isFOLExpr), seq.suc.filter(isFOLExpr))

  /** Replaces, bottom-up, every subexpression for which replaceFun is defined by its result. */
  def replaceHOL(e: Expr, replaceFun: PartialFunction[Expr, Expr]): Expr = {
    val e1 = e match {
      case Ap(fct, args) => Ap(replaceHOL(fct, replaceFun), args.map(replaceHOL(_, replaceFun)))
      case Lambda(vl, body) => Lambda(vl, replaceHOL(body, replaceFun))
      case All(vl, fma) => All(vl, replaceHOL(fma, replaceFun))
      case Ex(vl, fma) => Ex(vl, replaceHOL(fma, replaceFun))
      case _ => e
    }
    if (replaceFun.isDefinedAt(e1)) replaceFun(e1) else e1
  }

  def replaceHOL(e: Expr): PartialFunction[Expr, Expr] => Expr = replaceFun => replaceHOL(e, replaceFun)

  /** An axiom generated for the solver, with the given patterns and dependencies. */
  def create_smt_linfo(name: String, seq: Seq, smtinfo: SMTInfo = SMTInfo(Nil, Nil, Nil)): Lemmainfo0 =
    Lemmainfo.null_lemmainfo.copy(lemmaname = name, lemmagoal = Seqgoal(seq), lemmatype = Axiomlemma,
                                  smtinfos = Some(smtinfo))
}
