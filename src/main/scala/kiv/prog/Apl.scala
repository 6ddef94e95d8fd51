package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.spec.Morphism
import kiv.util.{KivType, Typeerror}

/**
 * Actual parameters of a call: value parameters (expressions or programs), var parameters and out
 * parameters (variables or access forms).
 */
case class Apl(avalueparams: List[PExpr], avarparams: List[Expr], aoutparams: List[Expr])
  extends KivType with AllvarsApl with ACImatchApl with ApplyMappingApl {

  def allparams: List[PExpr] = avalueparams ::: avarparams ::: aoutparams

  /** The value parameters; they must all be expressions. */
  def avalueparamsAsExprs: List[Expr] = avalueparams.map(_.toExpr)

  def allparamsAsExprs: List[Expr] = avalueparamsAsExprs ::: avarparams ::: aoutparams

  /** The var parameters; they must all be variables. */
  def avarxovs: List[Xov] = avarparams.map(asxov)
  /** The out parameters; they must all be variables. */
  def aoutxovs: List[Xov] = aoutparams.map(asxov)

  private def asxov(e: Expr): Xov =
    if (e.xovp) e.asInstanceOf[Xov] else throw Typeerror(List("actual parameter " + e + " is not a variable"))

  /** All parameters are mapped with the morphism. */
  def ap_morphism(morphism: Morphism): Apl = {
    val svals = avalueparams.map(_.ap_morphism(morphism))
    val svars = avarparams.map(_.ap_morphism(morphism))
    val souts = aoutparams.map(_.ap_morphism(morphism))
    if (svals == avalueparams && svars == avarparams && souts == aoutparams) this else Apl(svals, svars, souts)
  }

  /** The parameters linearized (see LinearizeProg). */
  def linrize: Apl = {
    val svals = avalueparams.map(_.linrize)
    val svars = avarparams.map(_.linrize)
    val souts = aoutparams.map(_.linrize)
    if (svals.zip(avalueparams).forall(x => x._1 eq x._2) && svars.zip(avarparams).forall(x => x._1 eq x._2) &&
        souts.zip(aoutparams).forall(x => x._1 eq x._2)) this
    else Apl(svals, svars, souts)
  }

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_apl(container, pos, this)
}
