package kiv.prog

import kiv.expr.PExpr

/**
 * Local variable declarations (let and let*).
 */
trait AnyLet extends Prog {
  /** The same kind of let with other parts; this when all parts are the same objects. */
  def AnyLet(svdl: List[Vdecl], sprog: PExpr): Prog =
    if ((svdl eq vdl) && (sprog eq prog)) this else AnyLet_noeqcheck(svdl, sprog)
  /** The same kind of let with other parts, always a new object. */
  def AnyLet_noeqcheck(svdl: List[Vdecl], sprog: PExpr): Prog
  override def subpexprs: List[PExpr] = vdl.flatMap(vd => if (vd.vardeclp) List(vd.vari, vd.term) else List(vd.vari)) ::: List(prog)
}

object AnyLet {
  def unapply(let: AnyLet): Some[(List[Vdecl], PExpr)] = Some((let.vdl, let.prog))
}
