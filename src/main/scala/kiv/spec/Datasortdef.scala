package kiv.spec

import kiv.expr.{Op, Type}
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

  def all_consts_alldatasortdef: List[Op] =
    constructordeflist.filter(_.selectorlist.isEmpty).flatMap(_.constructoroplist)
  def all_fcts_alldatasortdef: List[Op] =
    (constructordeflist.filter(_.selectorlist.nonEmpty).flatMap(cd => cd.constructoroplist ++ cd.selectorlist.map(_.selectorfct).filter(_.totalopp))
      ++ all_setfcts_datasortsetdef.flatten).distinct
  def all_prds_alldatasortdef: List[Op] = constructordeflist.filter(_.hasprd).map(_.constructorprd).distinct
  def all_pops_alldatasortdef: List[Op] =
    (constructordeflist.flatMap(_.selectorlist.map(_.selectorfct).filter(_.partialopp)) ++ all_setpops_datasortsetdef.flatten).distinct
}
