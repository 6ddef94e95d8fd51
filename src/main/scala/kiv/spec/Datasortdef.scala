package kiv.spec

import kiv.expr.{Ex, Expr, ExprConstrs, Exprfuns, FormulaFct, InstOp, NumOp, Op, TyOv, Type, Variables, Xov}
import kiv.util.KivType

/**
 * The definition of a data sort: the (polymorphic) sort, its constructors, its comment, and for a
 * data sort of sets the set operations (groups of operations).
 */
case class Datasortdef(polysort: Type, constructordeflist: List[Constructordef], datasortcomment: String,
                       setops: Option[List[List[Op]]]) extends KivType {
  def all_setops_datasortsetdef: Option[List[List[Op]]] = setops
  def datasortsetdefp: Boolean = setops.isDefined
  def all_setfcts_datasortsetdef: List[List[Op]] = setops.getOrElse(Nil).map(_.filter(_.totalopp))
  def all_setpops_datasortsetdef: List[List[Op]] = setops.getOrElse(Nil).map(_.filter(_.partialopp))

  /**
   * For the variable paramvar (of an instance of the sort): the formula that it is built with one
   * of the constructors constrs, and the formula that it is built with none of them (by the test
   * predicates where there are, else by an existential equation).
   */
  def get_tests_for_constrs(constrs: List[NumOp], paramvar: Xov, specvars: List[Xov]): (Expr, Expr) = {
    val tysubst = polysort.polysortvars.zip(paramvar.typ.typeargs).toMap[TyOv, Type]
    val tests = constrs.map(c => constructordeflist.find(_.constructorop == c) match {
      case Some(cd) if cd.hasprd =>
        val prd = cd.constructorprd
        ExprConstrs.mkap(InstOp(prd, prd.typ.typesubst(tysubst)), List(paramvar))
      case _ =>
        val ic = InstOp(c, c.typ.typesubst(tysubst))
        if (!ic.typ.funtypep) Exprfuns.mkeq(paramvar, ic)
        else {
          val tyli = ic.typ.typelist
          val newvs = Variables.get_new_vars_for_types(tyli, tyli.map(_ => false), specvars, List(paramvar), true)
          Ex(newvs, Exprfuns.mkeq(paramvar, ExprConstrs.mkap(ic, newvs)))
        }
    })
    (FormulaFct.mk_t_f_disjunction(tests), FormulaFct.mk_t_f_conjunction(tests.map(FormulaFct.mk_t_f_neg)))
  }

  def all_consts_alldatasortdef: List[Op] =
    constructordeflist.filter(_.selectorlist.isEmpty).flatMap(_.constructoroplist)
  def all_fcts_alldatasortdef: List[Op] =
    (constructordeflist.filter(_.selectorlist.nonEmpty).flatMap(cd => cd.constructoroplist ++ cd.selectorlist.map(_.selectorfct).filter(_.totalopp))
      ++ all_setfcts_datasortsetdef.flatten).distinct
  def all_prds_alldatasortdef: List[Op] = constructordeflist.filter(_.hasprd).map(_.constructorprd).distinct
  def all_pops_alldatasortdef: List[Op] =
    (constructordeflist.flatMap(_.selectorlist.map(_.selectorfct).filter(_.partialopp)) ++ all_setpops_datasortsetdef.flatten).distinct
}
