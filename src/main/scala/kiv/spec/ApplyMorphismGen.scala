package kiv.spec

import kiv.expr.{NumOp, Op}
import kiv.printer.Prettyprint.xformat

import kiv.util._
import kiv.util.Basicfuns._

trait ApplyMorphismGen { self: Gen =>

  def ap_morphism(morphism: Morphism): Gen = {
    val Gen(gensortlist, genconstlist, genfctlist, freep) = this
    val rensos = gensortlist.map(_.ap_morphism(morphism))
    // Every renamed generated sort must still satisfy polysortp; otherwise the clause cannot be
    // mapped and the call fails.
    if (!rensos.forall(_.polysortp))
      throw(print_error_anyfail(xformat("Illegal application of morphism~%~A~% on inductive clause~%~A", morphism, this)))
    genconstlist.map(_.ap_morphism_numop(morphism))
    Gen(rensos, genconstlist.map(_.ap_morphism_numop(morphism)), genfctlist.map(_.ap_morphism_op(morphism)), freep)
  }

  def apply_morphism(mo: Morphism): Gen = ap_morphism(mo)

  /**
   * This clause says less than other: both generate the same sorts, other's constructors are
   * among this clause's, and this clause is free only if other is.
   */
  def is_weaker_gen(other: Gen): Boolean =
    gensortlist.toSet == other.gensortlist.toSet &&
      other.genconstlist.forall(c => genconstlist.contains(c)) &&
      other.genfctlist.forall(f => genfctlist.contains(f)) &&
      (!freep || other.freep)

  /**
   * The extended variant maps each constructor to a list that is flattened. The constructor lists
   * may therefore grow or shrink, while sorts are checked as above.
   */
  def apply_extmorphism_gen(morphism: Morphism): Gen = {
    val Gen(gensortlist, genconstlist, genfctlist, freep) = this
    val rensos = gensortlist.map(_.ap_morphism(morphism))
    if (!rensos.forall(_.polysortp))
      throw(print_error_anyfail(xformat("Illegal application of morphism~%~A~% on inductive clause~%~A", morphism, this)))
    Gen(rensos, Primitive.FlatMap((co: NumOp) => co.apply_extmorphism_numop(morphism), genconstlist),
      Primitive.FlatMap((fc: Op) => fc.apply_extmorphism_op(morphism), genfctlist), freep)
  }

}
