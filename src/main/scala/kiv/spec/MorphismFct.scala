/*
 * Carries sort renamings (morphisms) and sort mappings over extension-axiom entries and data sort
 * definitions. Applying a morphism keeps one output per input and rejects a sort renamed to a
 * function type. Applying a mapping may expand a sort into a list, and it accepts only a single
 * polymorphic sort. Constructor, selector and set-operation renaming is delegated to their own
 * apply_morphism and apply_mapping methods, and get_op_of_mapres reads one operation back from a
 * mapping result.
 */
package kiv.spec

import kiv.expr.{Op,Expr,PExpr,Xov,Type,TyCo}
import kiv.util.Basicfuns.{fail, print_error_anyfail}
import kiv.prog.Skip
import kiv.util.Primitive
import kiv.printer.Prettyprint

object MorphismFct {

   def apply_morphism_extaxioms(extaxiom_defs: List[(Type, Option[String])], mo: Morphism) =
      // Each entry's type is renamed and paired with its unchanged name; an entry whose renamed
      // type is not a polymorphic sort reaches fail inside the function handed to mapremove.
      Primitive.mapremove((extax: (Type, Option[String])) => {
         val mosort = extax._1 ap_morphism mo
         if(!mosort.polysortp)
            fail
         (mosort, extax._2)
      }, extaxiom_defs)

   def apply_morphism_datasortdefs(dsort_defs: List[Datasortdef], mo: Morphism) : List[Datasortdef] =
      dsort_defs.map(ds => {
         val newtype = ds.polysort.apply_morphism(mo)
         if(!newtype.sortp)
            print_error_anyfail(Prettyprint.xformat("Cannot apply morphism that maps sort to function type on datasortdef defining sort ~A",
                                                    ds.polysort.tyco))
         val newSort = newtype.toSort
         val newConstructordefs = ds.constructordeflist map (_.apply_morphism(mo))
         
         if(ds.datasortsetdefp) {
            // Set operations are renamed one by one, keeping the nested list shape, and stored
            // back as Some; datasortdefs without set operations keep their setops through the
            // plain copy below.
            val newSetSelectors = ds.all_setops_datasortsetdef.get.map(_ map (_ ap_morphism_op mo))
            ds.copy(polysort=newSort.toType, constructordeflist=newConstructordefs,
                    setops = Some(newSetSelectors))            
         } else {
            ds.copy(polysort=newSort.toType, constructordeflist=newConstructordefs)            
         }
      })

   def apply_mapping_extaxioms(extaxiom_defs: List[(Type, Option[String])], sortmap: Map[TyCo, MappedSort]) =
      Primitive.mapremove((tyoptname: (Type, Option[String])) => {
         val newSorts = tyoptname._1.ap_hmap(sortmap)
         // ap_hmap may expand one sort into several, so only a result of exactly one polymorphic
         // sort is kept: a sort mapped to two sorts (length 2) or to none fails.
         if(!(newSorts.length==1 && newSorts.head.polysortp))
            fail
         (newSorts.head, tyoptname._2)
      }, extaxiom_defs)

   def apply_mapping_datasortdefs(dsort_defs: List[Datasortdef],
                                  map: Mapping, gvars: List[Xov], avars: List[Xov]) : List[Datasortdef] =
      Primitive.mapremove((ds: Datasortdef) => {
         val newSorts = ds.polysort.apply_mapping(map)
         if(!(newSorts.length==1 && newSorts.head.polysortp))
            fail
         val newPolySort = newSorts.head
         
         val newConstructordefs = ds.constructordeflist map (_.apply_mapping(map, gvars, avars))
         
         if(ds.datasortsetdefp) {
            val newSetSelectorsOpt = ds.all_setops_datasortsetdef.get.map(_ map(
               e => {
                  val (mprog, mes) = e.toInstOp.apply_mapping(map, gvars, avars)
                  // A set operation survives only if its mapping needs no program (Skip) and
                  // yields exactly one operation; otherwise it becomes None, which flatten drops,
                  // so a group [s1, s2] with s2 mapped to two operations becomes [s1'].
                  if(mprog == Skip && mes.size == 1 && mes.head.opp)
                     Some(mes.head.rawop.asInstanceOf[Op])
                  else None }))
            val newSetSelectors = newSetSelectorsOpt.map(_.flatten)
            ds.copy(polysort=newPolySort, constructordeflist = newConstructordefs,
                    setops = Some(newSetSelectors))            
         } else {
            ds.copy(polysort=newPolySort, constructordeflist = newConstructordefs)            
         }
      }, dsort_defs)

   // the mapping result must be skip together with exactly one instantiated operation
   def get_op_of_mapres(x: (PExpr, List[Expr])) : Op =
      if(x._1.skipp && 1 == x._2.length && x._2.head.instopp)
         x._2.head.rawop.asInstanceOf[Op]
      else
         fail
   
}
