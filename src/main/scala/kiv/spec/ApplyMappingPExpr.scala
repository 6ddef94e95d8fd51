package kiv.spec

import kiv.expr.{Expr, InstOp, PExpr, Type}
import kiv.prog.{Let, Prog, Vdecl}
import kiv.signature.GlobalSig
import kiv.util.Typeerror

trait ApplyMappingPExpr {
  self: PExpr =>

  /** The program or expression mapped simply (see ap_simplehmap_prog and Expr.ap_simplehmap). */
  def ap_simplehmap_pexpr(hmap: Sigmap): PExpr = self match {
    case p: Prog => p.ap_simplehmap_prog(hmap)
    case e: Expr => mktuple(e.ap_simplehmap(hmap))
    case _ => throw Typeerror(List("apply mapping: cannot map " + self))
  }

  /**
   * The program or expression mapped (see ap_hmap_prog and Expr.ap_hmap); a boolean expression
   * that needs a program is put into a diamond.
   */
  def ap_hmap_pexpr(hmap: Sigmap): PExpr = self match {
    case p: Prog => p.ap_hmap_prog(hmap)
    case e: Expr =>
      val (optprog, es) = e.ap_hmap(hmap)
      optprog match {
        case None => mktuple(es)
        case Some(prog) if es.length == 1 => ApplyMapping.make_split_dia(prog, es.head)
        case Some(_) => throw Typeerror(List("apply mapping: expression " + e + " is mapped to a program with several results"))
      }
    case _ => throw Typeerror(List("apply mapping: cannot map " + self))
  }

  /** The terms as one: a single term itself, several as a tuple. */
  def mktuple(es: List[Expr]): Expr = es match {
    case List(e) => e
    case Nil => throw Typeerror(List("apply mapping: empty tuple"))
    case _ =>
      val tys = es.map(_.typ)
      kiv.expr.ExprConstrs.mkap(InstOp(GlobalSig.mktupconstr(es.length), Type.mkfuntype(tys, Type.mktupty(tys))), es)
  }

  /** prog in a let of the declarations (prog itself without declarations) */
  def mk_t_f_let(vdl: List[Vdecl], prog: PExpr): PExpr = if (vdl.isEmpty) prog else Let(vdl, prog)
}
