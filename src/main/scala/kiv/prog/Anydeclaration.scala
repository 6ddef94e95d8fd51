package kiv.prog

import kiv.expr._
import kiv.spec.{ApplyMorphismAnydeclaration, Mapping, Sigmap}
import kiv.signature.GlobalSig
import kiv.util.KivType

/**
 * A declaration of a specification: a named procedure declaration, possibly an operation with a
 * contract (Opdeclaration0) or a labelled operation of an automaton (LabOpdecl).
 */
abstract class Anydeclaration extends KivType with ApplyMorphismAnydeclaration {
  def declname: String
  def declprocdecl: Procdecl
  def declcomment: String
  def declproc: Proc = declprocdecl.proc
  def fpl: Fpl = declprocdecl.fpl
  def prog: PExpr = declprocdecl.prog
  def contract: Option[OperationContract] = None
  def optaction: Option[Expr] = None
  def optlabel: Option[String] = None
  /** Where the declaration was parsed and its parsed body; set after construction (copy drops them). */
  var location: kiv.parser.Location = null
  var preprog: kiv.parser.PrePExpr = null

  /** The precondition of the contract; true without one. */
  def pre: Expr = contract.map(_.pre).getOrElse(GlobalSig.true_op)

  /** The same declaration with another procedure declaration. */
  def with_procdecl(procdecl: Procdecl): Anydeclaration

  /** The declaration with its procedure declaration mapped (see Procdecl.apply_mapping). */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Anydeclaration =
    with_procdecl(declprocdecl.apply_mapping(mapping, actvars))

  /** The declaration with its procedure declaration mapped simply (see Procdecl.ap_simplehmap). */
  def ap_simplehmap(hmap: Sigmap): Anydeclaration = with_procdecl(declprocdecl.ap_simplehmap(hmap))
}
