package kiv.prog

import kiv.expr._
import kiv.spec.{ApplyMapping, Sigmap}

/**
 * Mapping of actual parameters (see ApplyMappingProg). A parameter may be mapped to several
 * terms. Var and out parameters must be distinct variables: other mapped terms are put into new
 * local variables, whose declarations are the first part of the result.
 */
trait ApplyMappingApl { self: Apl =>

  private def map_refparams(varterms: List[Expr], outterms: List[Expr], hmap: Sigmap): (List[Vdecl], List[Xov], List[Xov]) = {
    val (svars, varasgs) = ApplyMapping.split_varparams_vars(varterms, Nil, hmap)
    val (souts, outasgs) = ApplyMapping.split_varparams_vars(outterms, svars, hmap)
    ((varasgs ::: outasgs).map(asg => Vardecl(asg.vari, asg.term)), svars, souts)
  }

  private def result(svals: List[PExpr], vds: List[Vdecl], svars: List[Expr], souts: List[Expr]): Apl =
    if (vds.isEmpty && svals == avalueparams && svars == avarparams && souts == aoutparams) self
    else Apl(svals, svars, souts)

  def ap_simplehmap(hmap: Sigmap): (List[Vdecl], Apl) = {
    val svals = avalueparams.flatMap {
      case e: Expr => e.ap_simplehmap(hmap)
      case p => List(p.ap_simplehmap_pexpr(hmap))
    }
    val (vds, svars, souts) = map_refparams(avarparams.flatMap(_.ap_simplehmap(hmap)), aoutparams.flatMap(_.ap_simplehmap(hmap)), hmap)
    (vds, result(svals, vds, svars, souts))
  }

  def ap_hmap(hmap: Sigmap): (Option[PExpr], List[Vdecl], Apl) = {
    val mapvals = avalueparams.map {
      case e: Expr => e.ap_hmap(hmap)
      case p => (None, List(p.ap_hmap_pexpr(hmap)))
    }
    val mapvars = avarparams.map(_.ap_hmap(hmap))
    val mapouts = aoutparams.map(_.ap_hmap(hmap))
    val optprog = ApplyMapping.mk_compound((mapvals ::: mapvars ::: mapouts).map(_._1))
    val svals: List[PExpr] = mapvals.flatMap(_._2)
    val (vds, svars, souts) = map_refparams(mapvars.flatMap(_._2), mapouts.flatMap(_._2), hmap)
    (optprog, vds, result(svals, vds, svars, souts))
  }
}
