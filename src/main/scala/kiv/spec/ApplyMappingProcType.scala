/*
 * Maps a procedure type by mapping each parameter type list and the result type, through a sort
 * map (ap_hmap) or a list of sort maps (ap_mapping). A mapped result type that becomes several
 * types is merged by mktupty. When every mapped part is the identical object, the receiver is
 * returned, so an unaffected procedure type keeps its identity.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.util.Primitive._
import kiv.expr.Type.mktupty

trait ApplyMappingProcType{ this : ProcType =>

  // every type may be mapped to several types, so the parameter lists are mapped with smapcan

  def ap_hmap(smap : Map[TyCo,MappedSort]) : ProcType = {
    val mapmvaluepms = smapcan((so : Type) => so.ap_hmap(smap), mvalueparams)
    val mapmvarpms     = smapcan((so : Type) => so.ap_hmap(smap), mvarparams)
    val mapmoutpms     = smapcan((so : Type) => so.ap_hmap(smap), moutparams)
    val mapresty       = mktupty(resulttype.ap_hmap(smap))
    // The comparison is by reference, so a new ProcType is built whenever the mapping returns any
    // new object.
    if((this.mvalueparams eq mapmvaluepms) &&
       (this.mvarparams eq mapmvarpms) &&
       (this.moutparams eq mapmoutpms) &&
       (this.resulttype eq mapresty))
      this else
   new ProcType(mapmvaluepms, mapmvarpms, mapmoutpms, mapresty)
  }

  def ap_mapping(symmaplist : List[Sortmap]) : ProcType = {
    val mapmvaluepms = smapcan((so : Type) => so.ap_mapping(symmaplist), mvalueparams)
    val mapmvarpms   = smapcan((so : Type) => so.ap_mapping(symmaplist), mvarparams)
    val mapmoutpms   = smapcan((so : Type) => so.ap_mapping(symmaplist), moutparams)
    val mapresty     = mktupty(resulttype.ap_mapping(symmaplist))
    if((this.mvalueparams eq mapmvaluepms) &&
        (this.mvarparams eq mapmvarpms) &&
       (this.moutparams eq mapmoutpms) &&
       (this.resulttype eq mapresty))
      this else
   ProcType(mapmvaluepms, mapmvarpms, mapmoutpms, mapresty)
  }

}
