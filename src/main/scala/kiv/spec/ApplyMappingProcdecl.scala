/*
 * Maps a procedure declaration: the procedure itself, every formal parameter list (each variable
 * flattened into its representation variables) and the body. apply_mapping builds the Sigmap over
 * the declaration's own variables, passed both as its variables and as genvars, and picks the
 * simple or the full body mapping with is_simple_hmap. The formal parameter list object is reused
 * when no parameter changed.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.util.Primitive._
import kiv.prog.ProcPdlConstrs._

trait ApplyMappingProcdecl { this : Procdecl =>
  /**
   * Maps the body by ap_hmap_pexpr, so a procedure-mapped operation inside the body turns into
   * calls there.
   */
  def ap_hmap(hmap : Sigmap) : Procdecl = {
    val (prg, fpms) = (this.prog,this.fpl)
    val (valpms,varpms,outpms) = (fpms.fvalueparams, fpms.fvarparams, fpms.foutparams)
    val (sproc, svalp, sprg, svarp, soutp) =
      (proc.ap_hmap(hmap),
       FlatMapCopy((v : Xov) => v.ap_hmap_xov(hmap), valpms),
       prg.ap_hmap_pexpr(hmap),
       FlatMapCopy((v : Xov) => v.ap_hmap_xov(hmap), varpms),
       FlatMapCopy((v : Xov) => v.ap_hmap_xov(hmap), outpms))
    val sfpl =
      if((valpms == svalp) && (varpms == svarp) && (outpms == soutp)) fpms
      else  Fpl(svalp, svarp, soutp)
    mkprocdecl(sproc, sfpl, sprg)
  }

  def apply_mapping (mapping : Mapping, actvars : List[Xov]) : Procdecl = {
    // The declaration's variables are given both as the variables to cover and as genvars.
    val hmap = mapping.toSigMap(this.allvars, this.allvars, actvars)
    val allvs = mapping.varmapli.flatMap(_.mapvarlist):::actvars
    if(ApplyMapping.is_simple_hmap(hmap, mapping.progopli))
      this.ap_simplehmap(hmap)
    else this.ap_hmap(hmap)
  }

  /**
   * Like ap_hmap, except that the body goes through the simple mapping. The parameters are still
   * mapped with ap_hmap_xov and the procedure with ap_hmap.
   */
  def ap_simplehmap(hmap : Sigmap) : Procdecl = {
    val (prg, fpms) = (this.prog,this.fpl)
    val (valpms,varpms,outpms) = (fpms.fvalueparams, fpms.fvarparams, fpms.foutparams)
    val (svalp, sproc, sprg, svarp, soutp) =
      (FlatMapCopy((v : Xov) => v.ap_hmap_xov(hmap), valpms),proc.ap_hmap(hmap),
       prg.ap_simplehmap_pexpr(hmap),
       FlatMapCopy((v : Xov) => v.ap_hmap_xov(hmap), varpms),
       FlatMapCopy((v : Xov) => v.ap_hmap_xov(hmap), outpms))
    val sfpl =
      if((valpms == svalp) && (varpms == svarp) && (outpms == soutp)) fpms
      else  Fpl(svalp, svarp, soutp)
    // on failure the program is mapped once more before the error is rethrown
    try{ mkprocdecl(sproc, sfpl, sprg) } catch { case e : Throwable => prg.ap_simplehmap_pexpr(hmap); val zz = 1; throw e }
  }
}
