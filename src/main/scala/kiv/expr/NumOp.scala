package kiv.expr

import kiv.signature.{GlobalSig, Sigentry}
import kiv.simplifier.{Csimprule, SimpExpEnv}
import kiv.proofreuse.MakePolymorphicNumOp
import kiv.spec.ApplyMappingNumOp
import kiv.util.{KivType, Typeerror}

/**
 * The raw operations of the signature: declared operations (Op), numerals (Numint) and string
 * constants (Numstring). An InstOp instantiates one at a type. The rewrite code installs the
 * algebraic properties and the rewrite and forward functions in the mutable fields.
 */
abstract class NumOp extends KivType with Sigentry with ApplyMappingNumOp with MakePolymorphicNumOp with Ordered[NumOp] {
  def typ: Type
  def opsym: Symbol
  def entrysym: Symbol = opsym
  def prioint: Int = 0
  def optdomain: Option[Expr] = None
  /** The domain of a partial operation. */
  def domain: Expr = optdomain.getOrElse(throw Typeerror(List(simpleClassName + ".domain undefined")))
  def numint: BigInt = throw Typeerror(List(simpleClassName + ".numint undefined"))
  def numstring: String = throw Typeerror(List(simpleClassName + ".numstring undefined"))

  def opp: Boolean = false
  def numintp: Boolean = false
  def numstringp: Boolean = false
  def numeralp: Boolean = numintp || numstringp
  def totalopp: Boolean = optdomain.isEmpty
  def partialopp: Boolean = optdomain.isDefined
  def eqopp: Boolean = this eq GlobalSig.eq_rop
  def iteopp: Boolean = this eq GlobalSig.ite_rop
  def modfunopp: Boolean = opp && (opsym eq GlobalSig.modfunsym)
  def tupconstropp: Boolean = opp && (opsym eq GlobalSig.tupconstrsym)
  /** Constants have no function type. */
  def constp: Boolean = !typ.funtypep
  /** Predicates are functions into bool, all other functions are fctp. */
  def prdp: Boolean = typ.funtypep && typ.typ == GlobalSig.bool_type
  def fctp: Boolean = typ.funtypep && typ.typ != GlobalSig.bool_type
  /** A partial function (not a predicate). */
  def pfctp: Boolean = partialopp && !prdp
  def argtypes: List[Type] = if (typ.funtypep) typ.typelist else Nil
  def targettype: Type = if (typ.funtypep) typ.typ else typ
  /** An order predicate: a binary predicate on one type named < (used for restrictions). */
  def is_less_pred: Boolean = opp && prdp && opsym.name == "<" && argtypes.length == 2
  /** The function computing results on numerals, attached to the type with setNumfun. */
  def optnumfun: Option[List[Expr] => Expr] = typ.optnumfun

  def toInstOp: InstOp = InstOp(this, typ)

  /** A fixed order of the operations: by symbol, then by type. */
  def compare(other: NumOp): Int = {
    val c = opsym.name.compareTo(other.opsym.name)
    if (c != 0) c else typ.ppty0.compareTo(other.typ.ppty0)
  }

  var is_assocp: Option[Csimprule] = None
  var is_commp: Option[Csimprule] = None
  var has_lidp: Option[(NumOp, Csimprule)] = None
  var has_ridp: Option[(NumOp, Csimprule)] = None
  var is_lcancellative: Option[Csimprule] = None
  var is_rcancellative: Option[Csimprule] = None
  var has_labs: Option[(NumOp, Csimprule)] = None
  var has_rabs: Option[(NumOp, Csimprule)] = None
  var is_reflexive: Option[Csimprule] = None
  var is_irreflexive: Option[Csimprule] = None
  var rwfun: (SimpExpEnv, List[Type], List[Expr]) => Expr = (_, _, _) => null
  var fwfun: (SimpExpEnv, List[Type], List[Expr]) => Expr = (_, _, _) => null

  /** Application of this operation (at any type) to args? */
  private def isapof(e: Expr): Boolean = e.app && e.fct.instopp && (e.fct.rawop eq this)

  /** Flattens nested applications of this (associative) operation in the arguments. */
  def flatten_op(args: List[Expr]): List[Expr] =
    args.flatMap(a => if (isapof(a)) flatten_op(a.termlist) else List(a))

  /** Flattens the arguments of one application: an argument that applies this operation gives its
   * arguments, flattened again. */
  def flatten_a_op(args: List[Expr]): List[Expr] = flatten_op(args)
}
