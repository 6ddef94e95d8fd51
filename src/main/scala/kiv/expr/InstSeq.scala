package kiv.expr

import kiv.printer.Prettyprint
import kiv.proof.{Seq, TreeConstrs}
import kiv.util.{Primitive, Typeerror}

/**
 * Applies expression instantiation to every formula of a sequent.
 */
trait InstSeq{
  this: Seq =>

  def inst_seq1(subst: Map[Xov,Expr],tysubst : Map[TyOv,Type],trp : Boolean,substeqp : Boolean) : Seq =
   {val sant = Primitive.smapcar((fm: Expr) => fm.inst_expr(subst,tysubst,trp,substeqp),ant)
    val ssuc = Primitive.smapcar((fm: Expr) => fm.inst_expr(subst,tysubst,trp,substeqp),suc)
    // If neither formula list changed by reference, the sequent itself is returned.
    if(ant.eq(sant) && suc.eq(ssuc)) return this
    TreeConstrs.mkseq(sant,ssuc)}

  def inst_seq_intern_init(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], substeqp : Boolean) : Seq = {
    // Unlike InstExpr, this filter uses reference inequality. An entry whose term is structurally
    // equal to the variable but is a different object is kept and substituted.
    val rsubst = subst.filter({case(x,ter) => x.ne(ter)})
    if(rsubst.isEmpty && tysubst.isEmpty)
      this
    else
      inst_seq1(rsubst, tysubst, false, substeqp)
  }

  def inst_seq_intern_trace(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], substeqp : Boolean): Seq = {
    val rsubst = subst.filter({case(x,ter) => x.ne(ter)});
    if(rsubst.isEmpty && tysubst.isEmpty)
      this
    else
      inst_seq1(rsubst, tysubst, true, substeqp)
  }

  def inst_seq_intern(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Seq = {
    // Both flags true is not supported, as for expressions.
    if (trp && substeqp)
      throw Typeerror("trace = T?, eq? = T not implemented"::Nil)

    // for those ter with x->ter in subst, test whether x.typ.typesubst(tysubst) = ter.typ
    // if there is an exception, produce appropriate message
    val incorrtypes = subst.flatMap({case(x,ter) =>
      if(x.typ.typesubst(tysubst) != ter.typ) Some((x,ter))
      else None})
    if(!incorrtypes.isEmpty)
      throw Typeerror(Inst.toSortedList(incorrtypes).map(xtau =>
        Prettyprint.lformat("Inst called with ~A -> ~A, where"
          +" the term should have type ~A, but has type ~A",
          xtau._1, xtau._2, xtau._1.typ.typesubst(tysubst), xtau._2.typ)
      )
      )

    if(trp)
      inst_seq_intern_trace(subst,tysubst,substeqp)
    else
      inst_seq_intern_init(subst,tysubst,substeqp)
  }

  /**
   * The function inst substitutes Xovs by expressions.
 *
   * @param  subst The maplet part. It must be a map from Xovs to Exprs so that for every
   *                x, tau: subst(x) = tau, the following holds:
   *                1. x.typ == tau.typ.typesubst(tysubst),
   *                  i.e. types of variables must remain invariant
   *                  under the type substitution;
   *                2. x /= tau
   *                3. x must not contain any schematic type variables or programs
   * @param  tysubst The type substitution part. It must be a map from TyOvs to Types so that for every
*                 alpha,sigma : tysubst(alpha) = sigma, the following holds:
*                  1. alpha /= sigma.
   *                 alpha must not contain any schematic types or programs
   * @param  tracep Must be true, unless you know that the substitution will have no effect.
 *                Has some influence on certain decisons in special cases, like allowing
*                 to substitute flexible variables only with rigid terms.
   * @param  substeqp Must be false, unless you know that the terms instantiated
*                 have very special properties (e.g. are knowed to have atmost flexible
*                 variables as arguments)
   */
  def inst_seq(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], tracep: Boolean, substeqp: Boolean): Seq =
    // Entry point for sequents. It has the same contract as inst on expressions.
    inst_seq_intern(subst, tysubst, tracep, substeqp);
}
