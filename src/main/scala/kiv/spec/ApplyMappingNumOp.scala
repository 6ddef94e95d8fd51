/*
 * Mixed into NumOp, this trait renames an operation under a Morphism and maps it under a Sigmap.
 * ap_hmap_op does the mapping and gives a MapResult-shaped pair. ap_hmap_op_simple and
 * ap_hmap_partialop narrow that pair to a single Op and throw a Typeerror when they cannot.
 * Numerals, being NumOps that are not Op, pass through renaming unchanged and through mapping as
 * their own instance.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.util.{Typeerror, Primitive}
import kiv.module.Isexpr
import Primitive._
import kiv.prog.ProgConstrs._

trait ApplyMappingNumOp { this : NumOp =>

  /** The operations an extended renaming renames the operation to, else its renaming. */
  def apply_extmorphism_numop(mo: Morphism): List[NumOp] = this match {
    // Renaming entries are matched by reference identity of the operation. The first extended
    // renaming found gives all its target operations.
    case op: Op => mo.symrenlist.find(r => r.extoprenp && (r.op eq op)) match {
      case Some(r) => r.renoplist
      case None => List(ap_morphism_numop(mo))
    }
    case _ => List(this)
  }

  /** An operation renamed by the morphism (see Op.ap_morphism_op); numerals stay. */
  def ap_morphism_numop(mo: Morphism): NumOp = this match {
    case op: Op => mo.symrenlist.find(r => r.oprenp && (r.op eq op)) match {
      case Some(r) => r.renop
      case None => op.ap_morphism_op(mo)
    }
    case _ => this
  }

  /**
   * Requires exactly one mapped expression and takes its raw operation as an Op. A program from
   * ap_hmap_op is not checked here and is dropped.
   */
  def ap_hmap_op_simple(hmap : Sigmap) : Op = {
    val r = ap_hmap_op(hmap)
    if (r._2.length != 1) throw Typeerror("ap_hmap_op_simple can only map simple Ops")
    r._2.head.asInstanceOf[PExpr].rawop.asInstanceOf[Op]
  }

  /**
   * The targets come from hmap for an Op, and the operation's own instance for numerals or
   * unmapped operations. Expression targets are returned as they are. A procedure target is
   * accepted only for a constant: it becomes a call with no inputs whose fresh output variables
   * are the result expressions. The programs are chained in target order.
   */
  def ap_hmap_op(hmap : Sigmap) : (Option[PExpr], List[Expr]) = {
    val optmappedop =
      this match
	{case op : Op => hmap.get(op)
	 case nop : NumOp => None}
    val mapops =
      if(optmappedop.isDefined) optmappedop.get
      else List(Isexpr(this.toInstOp))
    val progexprlist =
      for(mapop <- mapops) yield
	if(mapop.isexprp) (None, List(mapop.expr)) else
	if(!mapop.argtypelist.isEmpty) throw
	    Typeerror(List("Internal error: Non-constant operation " + this.opsym.name +
		      " mapped to a procedure outside an application")) else
	{val newvars = hmap.gen_and_add_actvars_for_types(mapop.tartypelist)
	 (Some(mkcall(mapop.proc,Apl(List(),List(),newvars))), newvars)}
    (progexprlist.foldLeft(None:Option[PExpr])(
                 (prg : Option[PExpr], pa : (Option[PExpr], List[Expr])) =>
					kiv.spec.ApplyMapping.mkcompound(prg, pa._1)),
      FlatMapCopy((pa : (Option[PExpr], List[Expr])) => pa._2, progexprlist))
  }

  // Exception operations must map without any program to exactly one instantiated Op, because
  // throw, handlers and exception specifications name a single operation.
  def ap_hmap_partialop(hmap : Sigmap) : Op = {
    val (prg,mappedops) = ap_hmap_op(hmap)
    if(prg.isDefined)
      throw Typeerror("Illegal mapping of partial opertation " + this.opsym.name)
    if(mappedops.length != 1 || !mappedops.head.instopp || !mappedops.head.asInstanceOf[PExpr].rawop.opp)
      throw Typeerror("Illegal mapping of partial opertation " + this.opsym.name)
    mappedops.head.asInstanceOf[PExpr].rawop.asInstanceOf[Op]
  }

}
