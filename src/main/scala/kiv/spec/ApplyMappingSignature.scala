/*
 * Computes the signature that results from a mapping. apply_mapping collects every symbol that the
 * sort, operation and procedure targets use: an unmapped sort gets an identity MappedSort, and an
 * unmapped operation or procedure is allowed only if its type stays unchanged.
 * apply_mapping_topsig keeps instead the symbols that stay visible. Renamed symbols are replaced
 * by their renamings, mapped ones are dropped, and unmapped ones are kept when their types do not
 * change. Predefined operations are filtered out at the end.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.signature.GlobalSig._
import kiv.signature._
import kiv.module.{Exprorproc, Isexpr}
import kiv.util.Typeerror
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.printer.Prettyprint

trait ApplyMappingSignature { self : Signature =>

    def apply_mapping(mapping : Mapping, avars : List[Xov]) : Signature = {
      val sortmaps =
        for(asort <- sortlist) yield {
          val optsmap = mapping.sortmap.get(asort)
          if(optsmap.isEmpty) {
            // Identity mapping of an unmapped sort: its own polymorphic form, with true_op as both
            // restriction and congruence.
            val polysort = asort.toPolysort
            MappedSort(polysort.typeargs.asInstanceOf[List[TyOv]], List(polysort), true_op, true_op)
          } else optsmap.get}
      val mappedops =
        for(anop <- oplist:::poplist) yield {
          val optmappedops = mapping.opmap.get(anop)
          if(optmappedops.isEmpty) {
            // The sort map may not change the type of an unmapped operation, since it would then
            // have no image.
            if(anop.typ.ap_hmap(mapping.sortmap) == List(anop.typ)) List(Isexpr(anop.toInstOp))
            else throw Typeerror(List(Prettyprint.lformat("apply-mapping-signature:No mapping found for operation ~A~%", anop)))

          } else optmappedops.get}

      val mappedprocs =
        for(aproc <- proclist) yield {
          val optmproc = mapping.procmap.get(aproc)
          if(optmproc.isEmpty) {
             if(aproc.proctype.ap_hmap(mapping.sortmap) == aproc.proctype) aproc
             else throw Typeerror(List(Prettyprint.lformat("apply-mapping-signature:No mapping found for procedure ~A~%", aproc)))
           } else optmproc.get
        }

      // Gathers, starting from an empty Currentsig, all operations and procedures occurring in
      // every operation's targets.
      val opsandvsandprocs =
        Currentsig.cursig_list((x : List[Exprorproc], sht : Currentsig) =>
                      Currentsig.cursig_list((x : Exprorproc, sht : Currentsig) => x.cursig(sht), x, sht),
                     mappedops, Currentsig.empty_currentsig)
      val mapoplist = opsandvsandprocs.totaloplist
      val mappoplist = opsandvsandprocs.partialoplist
      val mapproclist = (mappedprocs ::: opsandvsandprocs.proclist).distinct
      // The sorts are those occurring in any type that some sort maps to.
      val sos = FlatMap((ty : Type) => ty.sorts_of_type, FlatMapCopy((ms : MappedSort) => ms.maptypelist, sortmaps)).distinct
      Signature(sos, mapoplist, mapproclist, Nil, mappoplist)
    }

    def apply_mapping_topsig(mapping : Mapping, avars : List[Xov]) : Signature = {
      val sos = sortlist.flatMap(asort => {
          // A sort renaming wins over a sort mapping. A renamed sort contributes the sorts of its
          // new type, and a mapped sort contributes nothing.
          val optren = mapping.symrenlist.find(symren => symren.sortrenp && (symren.sort.tyco eq asort))
          if(optren.isEmpty) {
            val optsmap = mapping.sortmap.get(asort)
            if(optsmap.isEmpty) List(asort) else Nil
          } else optren.get.asInstanceOf[Sortren].rentype.sorts_of_type }).distinct
      val mapops0 = (oplist:::poplist).flatMap(anop => {
          val optren = mapping.symrenlist.find(symren => (symren.oprenp || symren.extoprenp) && (symren.op eq anop))
        optren match {
          case Some(ren : Opren) => List(ren.renop)
          case Some(ren : Extopren) => ren.renoplist
          case None => val optmap = mapping.opmap.get(anop)
                                      if(optmap.nonEmpty) {
                                        val mapres = optmap.get
                                        // An operation mapped to a single instantiated operation
                                        // keeps its raw operation only when the instance type
                                        // equals that operation's declared type.
                                        if(mapres.length == 1 && mapres.head.isexprp && mapres.head.expr.instopp) {
                                          val iop = mapres.head.expr.asInstanceOf[InstOp]
                                          if(iop.typ != iop.rawop.typ) Nil else List(mapres.head.expr.rawop)
                                        }
                                        else Nil
                                      } else
                                     if(anop.typ.ap_hmap(mapping.sortmap) == List(anop.typ)) {
                                      List(anop)
                                     } else throw Typeerror(List(Prettyprint.lformat("apply-mapping-signature:No mapping found for operation ~A~%", anop)))
          case _ => ???
          }}) .distinct.filterType[Op]
      val mapops = mapops0.filterNot(is_predef_op)
      val (mapoplist, mappoplist) =  mapops.partition(_.totalopp)
      val mapproclist = proclist.flatMap(aproc => {
          val optren = mapping.symrenlist.find(symren => symren.procrenp && (symren.proc eq aproc))
        optren match {
          case Some(ren : Procren) => List(ren.renproc)
          case None => val optmap = mapping.procmap.get(aproc)
                       // A mapped procedure is dropped, and an unmapped one is kept only if its
                       // type is unchanged by the sort map.
                       if(optmap.nonEmpty) Nil else
                     if(aproc.proctype.ap_hmap(mapping.sortmap) == aproc.proctype) {
                      List(aproc)
                     } else throw Typeerror(List(Prettyprint.lformat("apply-mapping-signature:No mapping found for procedure ~A~%", aproc)))
          case _ => ???
          }}) .distinct
    Signature(sos, mapoplist, mapproclist, Nil, mappoplist)
    }

}
