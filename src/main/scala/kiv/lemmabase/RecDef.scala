package kiv.lemmabase

import kiv.expr.{Expr, Xov}
import kiv.simplifier.Csimpseq
import kiv.spec._
import kiv.util.Typeerror

/**
 * Records a defined operation with its rank, optional recursion position, lemma names, calls,
 * grouped recursive calls, called operations and optional residuum.
 */
case class RecDef(defop: AnyDefOp, rank: Int, optrecpos: Option[Int], deflemmas: List[String],
                  calls: List[Expr], reccalls: List[List[RecCall]],
                  calledops: List[AnyDefOp], optresiduum: Option[(Expr, List[Csimpseq])]) {
  /**
   * Maps every component through the morphism and keeps rank, recursion position and lemma names
   * as they are.
   */
  def apply_morphism(morph: Morphism) =
    RecDef(defop.apply_morphism(morph), rank, optrecpos, deflemmas,
      calls.map(_.apply_morphism(morph)),
      reccalls.map(x => x.map(y => y.apply_morphism(morph))),
      calledops.map(_.apply_morphism(morph)),
      ApplyMorphism.apply_morphism_optresiduum(optresiduum, morph))

  // A mapping may turn defop into several ops; one RecDef is built per resulting op,
  // taking the i-th mapped call and reccall for the i-th op.
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[RecDef] = {
    val defops = defop.apply_mapping(mapp, genvars, actvars)
    val len = defops.length
    // An operation that maps to nothing yields no RecDefs, and its calls are never mapped.
    if (len == 0) return List()
    val newreccalls = reccalls.map(x => x.map(y => y.apply_mapping(mapp, genvars, actvars)))
    val newpcalls = calls.map(_.apply_mapping(mapp, genvars, actvars))
    // A mapped call is kept only when its first part reports skipp; otherwise it becomes an empty
    // list, which fails the length check below.
    val newcalls = newpcalls.map(x => if (x._1.skipp) x._2 else List())
    if (newcalls.exists(_.length != len)) throw Typeerror("Length of calls does not fit to length of defops after mapping" :: Nil)
    val newcalledops = calledops.flatMap(_.apply_mapping(mapp, genvars, actvars))
    if (newreccalls.exists(_.exists(_.length != len))) throw Typeerror("Length of reccalls does not fit to length of defops after mapping" :: Nil)
    val newresid = ApplyMapping.apply_mapping_optresiduum(optresiduum, mapp, genvars, actvars)

    // If defop maps to two ops, RecDef 1 takes element 1 of each mapped call list; every RecDef
    // shares the called ops and residuum.
    List.range(0, len).map(i => RecDef(defops(i), rank, optrecpos, deflemmas,
      newcalls.map(_(i)),
      newreccalls.map(x => x.map(y => y(i))), newcalledops, newresid))
  }
}
