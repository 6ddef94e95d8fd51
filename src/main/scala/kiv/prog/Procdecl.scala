package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.spec.{ApplyMappingProcdecl, ApplyMorphismProcdecl, MorphismFctProcdecl}
import kiv.dataasm.refinement.{DeterminizeProcdecl, LinearizeProcdecl}
import kiv.util.{Basicfuns, KivType}
import kiv.signature.{Currentsig, CurrentsigPExpr}
import kiv.util.Destrfuns.nreverse

/**
 * Declaration of a procedure: proc(fpl) { prog }.
 */
case class Procdecl(proc: Proc, fpl: Fpl, prog: PExpr) extends KivType
  with ApplyMappingProcdecl with ApplyMorphismProcdecl with MorphismFctProcdecl
  with DeterminizeProcdecl with LinearizeProcdecl {

  def procsym: Symbol = proc.procsym

  /** The signature used by the declaration: the procedure, its parameters and its body. */
  def currentsig: Currentsig =
    (fpl.allparams ::: List(prog)).foldLeft(proc.cursig(Currentsig.empty_currentsig))((cs, x) => CurrentsigPExpr.cursig_any(x, cs))

  /** The formal parameters, then the other variables of the body. */
  lazy val allvars: List[Xov] = nreverse(prog.allvrs(nreverse(fpl.allparams.distinct)))

  private def bodyprog: Option[Prog] = prog match {
    case p: Prog => Some(p)
    case _ => None
  }

  /** The procedure calls itself (directly or through the procedures of pdl). */
  def is_recursive_procedure(pdl: List[Procdecl]): Boolean =
    bodyprog.exists(_.rec_called(Nil, pdl, false).contains(proc))

  /** The procedure calls itself or runs a loop (also in the procedures it calls). */
  def is_recursive_or_while_procedure(pdl: List[Procdecl]): Boolean =
    bodyprog.exists(p => Basicfuns.orl(p.rec_called(Nil, pdl, true).contains(proc), true))

  /** No procedure is called twice in one chain of calls (so the procedure can be unfolded). */
  def is_flat_procedure(pdl: List[Procdecl]): Boolean =
    bodyprog.forall(_.is_flat_stm(List(proc), pdl))

  /** The body is one atomic step. */
  def is_atomic_procedure: Boolean = prog.atomicp

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_procdecl(container, pos, this)
}
