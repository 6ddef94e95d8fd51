package kiv.proofreuse

import kiv.expr.{ExceptionSpecification, InstOp, NumOp, OpXovConstrs, PExpr, Type, Xov}
import kiv.instantiation.Substlist
import kiv.prog.{Apl, Assign, Proc, Vdecl}
import kiv.util.KivType
import MakePolymorphic._

trait MakePolymorphicPExpr {
  self: PExpr =>

  /**
   * The expression or program with its element sorts and operations made polymorphic (see
   * MakePolymorphic): the types of its variables and operations, its procedures, assignments,
   * declarations and exception specifications; every other part is rebuilt from its parts.
   */
  def mk_polymorphic(elemna: String): this.type = polymorphic_part(this, elemna).asInstanceOf[this.type]

  private def polymorphic_part(part: Any, elemna: String): Any = part match {
    case x: Xov => OpXovConstrs.mkcachedxov(x.xovsym, x.typ.make_polymorphic(elemna), x.flexiblep)
    case InstOp(op, typ) => InstOp(op.make_polymorphic(elemna), typ.make_polymorphic(elemna))
    case ty: Type => ty.make_polymorphic(elemna)
    case op: NumOp => op.make_polymorphic(elemna)
    case p: Proc => mk_polymorphic_proc(p, elemna)
    case apl: Apl => mk_polymorphic_apl(apl, elemna)
    case suli: Substlist => mk_polymorphic_subst(suli, elemna)
    case asg: Assign => mk_polymorphic_assign(asg, elemna)
    case vd: Vdecl => mk_polymorphic_vdecl(vd, elemna)
    case exc: ExceptionSpecification => mk_polymorphic_excs(List(exc), elemna).head
    case l: List[_] => l.map(polymorphic_part(_, elemna))
    case Some(x) => Some(polymorphic_part(x, elemna))
    case (a, b) => (polymorphic_part(a, elemna), polymorphic_part(b, elemna))
    case x: KivType with Product if x.productArity > 0 =>
      val constr = x.getClass.getConstructors.maxBy(_.getParameterCount)
      val parts = x.productIterator.map(polymorphic_part(_, elemna).asInstanceOf[AnyRef]).toList
      if (parts.zip(x.productIterator.toList).forall(p => p._1 eq p._2.asInstanceOf[AnyRef])) x
      else constr.newInstance(parts: _*)
    case _ => part
  }
}
