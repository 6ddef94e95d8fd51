package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.util.Typeerror

/**
 * Functions on programs and program formulas.
 */
object ProgFct {

  /**
   * The program formula of the same kind as fma (box, diamond, strong diamond, rely-guarantee box
   * or diamond, with the same rely, guarantee, ...) with program prog, postcondition phi and
   * exception formulas exceptions.
   */
  def mkprogfma(fma: Expr)(prog: PExpr, phi: Expr, exceptions: List[ExceptionSpecification]): Expr = fma match {
    case _: Boxe => Boxe(prog, phi, exceptions)
    case _: Diae => Diae(prog, phi, exceptions)
    case _: Sdiae => Sdiae(prog, phi, exceptions)
    case r: Rgbox0 => Rgbox0(r.vl, r.rely, r.guar, r.inv, prog, phi, exceptions)
    case r: Rgdia0 => Rgdia0(r.vl, r.rely, r.guar, r.inv, r.run, prog, phi, exceptions)
    case _ => throw Typeerror(List(Prettyprint.lformat("mkprogfma: ~A is no program formula", fma)))
  }

  /** As mkprogfma. */
  def mkcprogfma(fma: Expr)(prog: PExpr, phi: Expr, exceptions: List[ExceptionSpecification]): Expr =
    mkprogfma(fma)(prog, phi, exceptions)

  /** As mkcprogfma(fma)(prog, phi, exceptions); the implicit keeps the two apart after erasure. */
  def mkcprogfma(fma: Expr, prog: PExpr, phi: Expr, exceptions: List[ExceptionSpecification])(implicit d: DummyImplicit): Expr =
    mkprogfma(fma)(prog, phi, exceptions)

  /** The composition of the programs from left to right (nested to the right); skip if there are none. */
  def mk_comp(progs: List[PExpr]): PExpr = progs match {
    case Nil => Skip
    case List(prog) => prog
    case prog :: rest => Comp(prog, mk_comp(rest))
  }

  /** As mk_comp, for programs. */
  def mk_comp_2(progs: List[PExpr]): Prog = mk_comp(progs) match {
    case p: Prog => p
    case pe => throw Typeerror(List(Prettyprint.lformat("mk_comp_2: ~A is no program", pe)))
  }

  /** The composition of the two programs; skips are left out. */
  def mk_compound2(prog1: PExpr, prog2: PExpr): PExpr =
    if (prog1.skipp) prog2
    else if (prog2.skipp) prog1
    else Comp(prog1, prog2)

  /** The composition of the optional programs, prog1 first; None if there is neither. */
  def mk_compound(optprog1: Option[PExpr], optprog2: Option[PExpr]): Option[PExpr] = (optprog1, optprog2) match {
    case (None, _) => optprog2
    case (_, None) => optprog1
    case (Some(prog1), Some(prog2)) => Some(mk_compound2(prog1, prog2))
  }

  /** prog1 before the optional prog2; skips are left out. */
  def mk_compound_pexpr(prog1: PExpr, optprog2: Option[PExpr]): Option[PExpr] = optprog2 match {
    case None => if (prog1.skipp) None else Some(prog1)
    case Some(prog2) => Some(mk_compound2(prog1, prog2))
  }

  /** The optional prog1 before prog2. */
  def mk_compound_pexpr2(optprog1: Option[PExpr], prog2: PExpr): PExpr = optprog1 match {
    case None => prog2
    case Some(prog1) => mk_compound2(prog1, prog2)
  }

  /**
   * The declaration of procedure proc among the declarations (or procedure declarations); a
   * Typeerror if there is none.
   */
  def get_procdecl_for_name_h[D](decls: List[D], proc: Proc): D =
    decls.find(decl => procdecl_of(decl).exists(_.proc eq proc)) match {
      case Some(decl) => decl
      case None => throw Typeerror(List(Prettyprint.lformat("no declaration for procedure ~A", proc)))
    }

  /** The procedure declaration of a declaration or procedure declaration. */
  private def procdecl_of(decl: Any): Option[Procdecl] = decl match {
    case pd: Procdecl => Some(pd)
    case d: Anydeclaration => Some(d.declprocdecl)
    case _ => None
  }

  /**
   * As get_procdecl_for_name_h, but procedures are compared by name.
   */
  def get_procdecl_for_name_h_2(decls: List[Anydeclaration], proc: Proc): Anydeclaration =
    decls.find(decl => (decl.declprocdecl.proc eq proc) || decl.declprocdecl.procsym == proc.procsym) match {
      case Some(decl) => decl
      case None => throw Typeerror(List(Prettyprint.lformat("no declaration for procedure ~A", proc)))
    }

  /**
   * The programs of the program formulas of the sequents, each once.
   */
  def get_real_progs_of_seqs(seqs: List[Seq]): List[PExpr] =
    seqs.flatMap(seq => (seq.ant ::: seq.suc).flatMap(progs_of_fma)).distinct

  private def progs_of_fma(fma: Expr): List[PExpr] =
    if (fma.boxp || fma.diap || fma.sdiap || fma.rgboxp || fma.rgdiap) fma.prog :: progs_of_fma(fma.fma)
    else if (fma.app) fma.termlist.flatMap(progs_of_fma)
    else if (fma.allp || fma.exp) progs_of_fma(fma.fma)
    else Nil
}
