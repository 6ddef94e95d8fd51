package kiv.expr

import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * Tests and accessors for the shape of formulas and terms. They are false (or throw) on
 * programs and on everything that does not have the shape.
 */
trait ExprfunsPExpr { self: PExpr =>

  private def apof(op: Expr): Boolean = app && fct == op
  private def apofrop(rop: NumOp): Boolean = app && fct.instopp && (fct.rawop eq rop)

  def truep: Boolean = this == GlobalSig.true_op
  def falsep: Boolean = this == GlobalSig.false_op
  def negp(): Boolean = apof(GlobalSig.not_op)
  def conp: Boolean = apof(GlobalSig.and_op)
  def disp: Boolean = apof(GlobalSig.or_op)
  def impp: Boolean = apof(GlobalSig.imp_op)
  def equivp: Boolean = apof(GlobalSig.equiv_op)
  /** Equation (at any type). */
  def eqp(): Boolean = apofrop(GlobalSig.eq_rop)
  def equp: Boolean = eqp
  /** If-then-else. */
  def itep: Boolean = apofrop(GlobalSig.ite_rop)
  /** Function modification f(x := y). */
  def modfunp: Boolean = app && fct.modfunopp
  /** Negation, of an expression or of a pattern expression application. */
  def anyapp: Boolean = app || papp
  def anynegp: Boolean = anyapp && pfct == GlobalSig.not_op

  /** Formula: an expression of type bool. */
  def fmap: Boolean = exprp && typ == GlobalSig.bool_type
  /** Predicate application: an application of type bool whose function is not a predefined
   * connective, equality or if-then-else. */
  def predp: Boolean = app && typ == GlobalSig.bool_type &&
    !(fct.instopp && GlobalSig.is_predef_op(fct.rawop))
  /** The predicate of a predicate application. */
  def prd: Expr = if (predp) fct else throw Typeerror(List(simpleClassName + ".prd undefined"))
  /** Predicate application with a declared operation as predicate. */
  def oppredp: Boolean = predp && fct.opp
  /** Application of a function (not of type bool). */
  def fcttermp: Boolean = app && typ != GlobalSig.bool_type
  /** Constant: an operation without arguments. */
  def constp: Boolean = instopp && !typ.funtypep
  def numeralp: Boolean = instopp && rawop.numeralp
  /** Predicate application to terms (no formula arguments). */
  def predtermp: Boolean = predp && termlist.forall(_.typ != GlobalSig.bool_type)
  /** Equation between terms (not between formulas). */
  def eqtermp: Boolean = eqp && term1.typ != GlobalSig.bool_type
  /** Sides of an equation (or the arguments of a binary application). */
  def term1: Expr = if (app) termlist.head else throw Typeerror(List(simpleClassName + ".term1 undefined"))
  def term2: Expr = if (app && termlist.length > 1) termlist(1) else throw Typeerror(List(simpleClassName + ".term2 undefined"))

  /** Atomic formula: a formula that is not a propositional connective, a quantifier or a
   * program or temporal formula. */
  def atfmap: Boolean = fmap && !(negp || conp || disp || impp || equivp || itep || allp || exp) && plfmap

  def WPFmap: Boolean = this.isInstanceOf[WPFma]
  def RGFmap: Boolean = this.isInstanceOf[RGFma]
  /** Temporal program formulas, which have a leading statement. */
  def tlprogfmap: Boolean = varprogexprp || rgboxp || rgdiap

  /** Expressions of predicate logic: no programs and no temporal operators (primed variables
   * are allowed). */
  def plfmap(): Boolean = this match {
    case _: Xov | _: InstOp | _: Prime | _: Dprime | _: OldXov => true
    case Ap(f, args) => f.plfmap && args.forall(_.plfmap)
    case q: Binder => q.body.plfmap
    case _ => false
  }
  /** Assertion (e.g. a pre- or postcondition of an action): a formula of predicate logic. */
  def assertionp: Boolean = fmap && plfmap()
  /** Predicate logic with total operations only (no partial operation is applied). */
  def totalplfmap: Boolean = plfmap() && (this match {
    case op: InstOp => !op.partialopp
    case Ap(f, args) => f.totalplfmap && args.forall(_.totalplfmap)
    case b: Binder => b.body.totalplfmap
    case _ => true
  })
  /** Predicate logic without flexible variables. */
  def rigidplfmap: Boolean = plfmap && this.asInstanceOf[Expr].free.forall(!_.flexiblep) &&
    !this.asInstanceOf[Expr].hasprimes
  /** Predicate logic without primed variables. */
  def unprimedplfmap: Boolean = plfmap && !this.asInstanceOf[Expr].hasprimes

  /** The operation and the argument lists of a (curried) application of an operation. */
  def opargs: (Op, List[List[Expr]]) =
    if (app) { val (op, args) = fct.opargs; (op, args :+ termlist) }
    else if (instopp && opp) (rawop.asInstanceOf[Op], Nil)
    else throw Typeerror(List(simpleClassName + ".opargs undefined"))

  /** The defined operation (an equation defines the equality of its arguments' type), the
   * argument lists and the instantiation of the operation's type variables of a (curried)
   * application of an operation; fails on any other expression. */
  def opargsinst: (kiv.spec.AnyDefOp, List[List[Expr]], Map[TyOv, Type]) =
    if (app) { val (dop, args, tysubst) = fct.opargsinst; (dop, args :+ termlist, tysubst) }
    else if (instopp && opp) {
      val op = rawop.asInstanceOf[Op]
      if (op eq GlobalSig.eq_rop) (kiv.spec.DefEq(typ.typelist.head), Nil, Map())
      else (kiv.spec.DefOp(op), Nil, op.typ.typematch(typ).getOrElse(Map()))
    }
    else kiv.util.Basicfuns.fail

  /** Term: variables and operations applied to terms, no connectives, quantifiers, programs or
   * temporal operators. */
  def termp: Boolean = this match {
    case _: Xov | _: InstOp => true
    case Ap(f, args) => !(f.instopp && GlobalSig.is_predef_nontuple_op(f.rawop) && !itep) &&
                        f.termp && args.forall(_.termp)
    case _ => false
  }
  /** Boolean expression (a test of programs): a formula of predicate logic without quantifiers. */
  def bxpp: Boolean = fmap && plfmap() && quantifierfreep
  private[expr] def quantifierfreep: Boolean = this match {
    case Ap(f, args) => f.quantifierfreep && args.forall(_.quantifierfreep)
    case _: Binder => false
    case _ => true
  }
  /** The variables whose old values (OldXov) occur. */
  def oldvars: List[Xov] = this match {
    case OldXov(v) => List(v)
    case Ap(f, args) => (f :: args).flatMap(_.oldvars).distinct
    case b: Binder => b.body.oldvars
    case u: UnaryTLFma => u.fma.oldvars
    case b: BinaryTLFma => (b.fma1.oldvars ::: b.fma2.oldvars).distinct
    case _ => Nil
  }

  /** The clauses (disjunctions, as lists of literals) of a conjunctive normal form of the
   * propositional structure of the formula. */
  def fma_to_clauses: List[List[Expr]] = {
    def pos(e: Expr): List[List[Expr]] =
      if (e.truep) Nil
      else if (e.falsep) List(Nil)
      else if (e.conp) pos(e.fma1) ::: pos(e.fma2)
      else if (e.disp) for (c1 <- pos(e.fma1); c2 <- pos(e.fma2)) yield c1 ::: c2
      else if (e.impp) for (c1 <- neg(e.fma1); c2 <- pos(e.fma2)) yield c1 ::: c2
      else if (e.negp()) neg(e.fma)
      else List(List(e))
    def neg(e: Expr): List[List[Expr]] =
      if (e.truep) List(Nil)
      else if (e.falsep) Nil
      else if (e.conp) for (c1 <- neg(e.fma1); c2 <- neg(e.fma2)) yield c1 ::: c2
      else if (e.disp) neg(e.fma1) ::: neg(e.fma2)
      else if (e.impp) pos(e.fma1) ::: neg(e.fma2)
      else if (e.negp()) pos(e.fma)
      else List(List(Ap(GlobalSig.not_op, List(e))))
    pos(this.asInstanceOf[Expr])
  }

  /** Number of symbols of a term. */
  def term_symno: Int = this match {
    case Ap(f, args) => args.foldLeft(f.term_symno)(_ + _.term_symno)
    case q: Binder => q.vl.length + 1 + q.body.term_symno
    case _ => 1
  }
  /** Height of a term. */
  def term_height: Int = this match {
    case Ap(f, args) => 1 + (f :: args).map(_.term_height).max
    case q: Binder => 1 + q.body.term_height
    case _ => 0
  }
}
