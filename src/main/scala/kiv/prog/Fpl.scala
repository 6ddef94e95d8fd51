package kiv.prog

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.spec.Morphism
import kiv.util.{KivType, Primitive}

/**
 * Formal parameters of a procedure: value, var and out parameters.
 */
case class Fpl(fvalueparams: List[Xov], fvarparams: List[Xov], foutparams: List[Xov]) extends KivType {

  def allparams: List[Xov] = fvalueparams ::: fvarparams ::: foutparams

  /** The types of the value, var and out parameters, in this order. */
  def procargtypes: (List[Type], List[Type], List[Type]) =
    (fvalueparams.map(_.typ), fvarparams.map(_.typ), foutparams.map(_.typ))

  /** No variable may occur twice among all the formal parameters. */
  def legalp: Boolean = !Primitive.has_duplicates(allparams)

  /** The parameters are renamed with the morphism; each one must map to one variable. */
  def ap_morphism(morphism: Morphism): Fpl = {
    val svals = fvalueparams.map(_.ap_morphism_xov(morphism))
    val svars = fvarparams.map(_.ap_morphism_xov(morphism))
    val souts = foutparams.map(_.ap_morphism_xov(morphism))
    if (svals == fvalueparams && svars == fvarparams && souts == foutparams) this else Fpl(svals, svars, souts)
  }

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_fpl(container, pos, this)
}
