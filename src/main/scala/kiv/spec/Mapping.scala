/*
 * Turns a specification mapping of sorts, operations, procedures and variables into a Sigmap. A
 * Mapping lazily splits its extended symbol maps by kind. toSigMap and toSigMap_proofobl pass
 * those maps to adjust_varmaps_hmap, which decides how each variable is renamed under the mapped
 * sorts. The proof-obligation variant also checks variables against GlobalSig and registers the
 * ones it keeps.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.OpXovConstrs.mkcachedxov
import kiv.expr.Type.mktupty
import kiv.module.Exprorproc
import kiv.prog.Proc
import kiv.latex.LatexSpecificationMapping
import kiv.printer.{Prepobj, Prepenv, Prettyprint}
import kiv.signature.{PrefixMap, GlobalSig, DefNewSig}
import kiv.util.{Usererror, ScalaExtensions, Primitive, ListFct, KivType, Typeerror}

import scala.collection.mutable

import ScalaExtensions._

object Mapping {

  /**
   * toFlexVar capitalizes only the first letter and marks the result flexible, so "xY" becomes
   * "XY". toStatVar lowercases the whole name and marks it static, so "XY" becomes "xy".
   */
  def toFlexVar(x: Xov): Xov = mkcachedxov(Symbol(x.xovsym.name.capitalize), x.typ, true)
  def toStatVar(x: Xov): Xov = mkcachedxov(Symbol(x.xovsym.name.toLowerCase), x.typ, false)


  /**
   * A conflict exists only when bad_currents is non-empty and is not exactly the one-element list
   * holding x.
   */
  def has_conflict(x : Xov) : Boolean = {
    val bad = GlobalSig.bad_currents(x)
    if(bad.nonEmpty && bad != List(x)) true else false
  }

  def adjust_varmaps_hmap(sortmap : Map[TyCo, MappedSort], opmap : Map[Op, List[Exprorproc]],
                          procmap : Map[Proc, Proc], varmap : mutable.HashMap[Xov, List[Xov]],
                          vars : List[Xov], genvars : List[Xov], actvars : List[Xov], mk_current : Boolean) : Sigmap = {
    
    // The prefix variables of the varmap keys; they are collected twice, a second time for the
    // membership test below.
    val mappedvars = varmap.keys.toList.map (x => x.prefixvar)
    val mappedprefixvars = mappedvars.map(_.prefixvar)
    val allvars = Primitive.detunion_eq(Primitive.detunion_eq(mappedvars, vars), genvars)
    val genprefixmap = new PrefixMap(allvars, vars)
    // A variable keeps its symbol, retyped to the mapped sort, only if its prefix variable is not
    // explicitly mapped and its type maps to exactly one sort. With mk_current it must also have
    // no conflict, and it is then registered as a current entry.
    val (okidmappedvarmapli, notokidmapped) = ListFct.PartitionMap((x: Xov) => {
      if(Primitive.contains_eq(mappedprefixvars, x.prefixvar)) None
      else {
        val mappedtys = x.typ.ap_hmap(sortmap)
        val mappedx = mkcachedxov(x.xovsym, mktupty(mappedtys), x.flexiblep)
        if(mappedtys.length == 1 && (!mk_current || !has_conflict(mappedx))) {
          if(mk_current) GlobalSig.add_current_entry(mappedx)
          Some (x, mappedx)
        }
        else None
      }
    }, vars)
    val patvars = varmap.values.flatten.toList ++ actvars
    // Fresh names chosen from here on avoid the pattern variables and the variables already kept.
    val actprefixmap = new PrefixMap(patvars, okidmappedvarmapli.map(_._2))
    
    val notokidmappedvarmapli =
      for (x <- notokidmapped) yield {
        val mappedtys = x.typ.ap_hmap(sortmap)
        // For a single mapped sort, the first target of an explicit map for the prefix variable
        // supplies the symbol; otherwise the original symbol is kept.
        val patsymformappedvar = if(mappedtys.length == 1) {
          val optmvar = varmap.get(x.prefixvar)
          if(optmvar.nonEmpty) optmvar.get.head.xovsym else x.xovsym
        } else x.xovsym
        val mx1 = mkcachedxov(patsymformappedvar, mktupty(mappedtys), x.flexiblep)
        // The symbol is reused if it is still free and has no conflict, and it is then marked
        // forbidden so later variables cannot take it. Otherwise a fresh variable is made.
        val mx = if(!actprefixmap.xovsyms.contains(patsymformappedvar) && (!mk_current ||
          !has_conflict(mx1))) { actprefixmap.addforbidden(mx1); mx1 }
          else DefNewSig.new_xov(mx1, actprefixmap, mk_current, false)
        
        // When the type maps to a tuple of sorts, the variable maps to a list of fresh variables.
        // These are taken from a varmap entry of the same type, and their flexibility is adjusted
        // when only the type matches.
        if(mappedtys.length == 1) (x,List(mx),mx) else {
          // prefer a mapped variable of the same type and flexibility, else any of the same type
          val flatvars = varmap.find(vmap => vmap._1.typ == x.typ && vmap._1.flexiblep == x.flexiblep) match {
            case None =>
              varmap.find(_._1.typ == x.typ) match {
                case None => throw Typeerror("apply mapping: No variable mapped for type " +
                  Prettyprint.xpp(x.typ))
                case Some((_, flatvars)) => if(x.flexiblep) flatvars.map(toFlexVar) else flatvars.map(toStatVar)
              }
            case Some((_, v)) => v
          }
          val mappedvars1 = DefNewSig.new_xov_list(flatvars, actprefixmap, mk_current, false)
          (x, mappedvars1, mx)
        }
    }

    // allvarmaps maps each variable to its list of target variables. alltupmaps maps it to the
    // single, possibly tuple-typed, variable.
    val allvarmaps = okidmappedvarmapli.map(x => (x._1, List(x._2))) ++ notokidmappedvarmapli.map(x => (x._1, x._2))
    val alltupmaps = okidmappedvarmapli ++ notokidmappedvarmapli.map(x => (x._1, x._3))

    Sigmap(sortmap, opmap, procmap, mutable.HashMap(allvarmaps:_*), mutable.HashMap(alltupmaps:_*),
      genprefixmap, actprefixmap)
  }


  /**
   * The extended list is the symbol maps followed by each renaming converted into a symbol map.
   */
  def mkmapping(x : List[Symmap], y : List[Symren]) =
    Mapping(x,y,x ++ y.map(_.symrentosymmap))
}


case class Mapping(symmaplist : List[Symmap], symrenlist : List[Symren], extsymmaplist : List[Symmap])
  extends KivType with LatexSpecificationMapping with MorphismFctMapping
  {

    // splits the extended symbol maps by kind; anything left over is an error
    private lazy val parts = {
      val (varmaps, restmapping) = extsymmaplist.partitionType[Varmap]
      val (sortmaps, rest2) = restmapping.partitionType[Sortmap]
      val (procmaps, rest3) = rest2.partitionType[Procmap]
      val (opmaps, rest4) = rest3.partitionType[Opmap]
      // Every entry must be a variable, sort, procedure or operation map.
      if(rest4.nonEmpty) throw Usererror("Internal error: Unknown data in mapping")
      
      (varmaps, sortmaps.map(_.toPair).toMap, opmaps.map(_.toPair).toMap, procmaps.map(_.toPair).toMap,
        mutable.HashMap(varmaps.map(_.toPair):_*))
    }
    lazy val varmapli : List[Varmap] = parts._1
    lazy val sortmap = parts._2
    lazy val opmap = parts._3
    lazy val procmap = parts._4
    lazy val varmap : mutable.HashMap[Xov, List[Xov]] = parts._5

    
    def toSigMap(varstomap : List[Xov], genvars : List[Xov], actvars : List[Xov]) : Sigmap =
      Mapping.adjust_varmaps_hmap(sortmap, opmap, procmap, varmap, varstomap, genvars, actvars, false)

    def toSigMap_proofobl(varstomap : List[Xov], genvars : List[Xov], actvars : List[Xov]) : Sigmap =
      Mapping.adjust_varmaps_hmap(sortmap, opmap, procmap, varmap, varstomap, genvars, actvars, true)


    /**
     * Equality compares only symmaplist and symrenlist; extsymmaplist is not compared.
     */
    override def equals(other : Any) =
      if(!other.isInstanceOf[Mapping]) false
      else if(this.asInstanceOf[AnyRef] eq other.asInstanceOf[AnyRef]) true
      else {val o = other.asInstanceOf[Mapping]
        symmaplist == o.symmaplist && symrenlist == o.symrenlist
      }

  /**
   * Collects the operations whose map has at least one procedure among its targets.
   */
  lazy val progopli = for(mp <- symmaplist;
                          if(mp.opmapp && mp.mapexprorproclist.exists(_.isprocp))) yield mp.op

    
  /**
   * Pretty-printing preparation is delegated to the Prepenv.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_mapping(container, pos, this)

}
