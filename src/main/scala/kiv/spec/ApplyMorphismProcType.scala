/*
 * Renames the value, var and out parameter types and the result type of a procedure type,
 * returning this when none of the three renamed lists nor the result type differ by reference.
 */
package kiv.spec

import kiv.prog._

import kiv.util._

trait ApplyMorphismProcType { self: ProcType =>

  def ap_morphism(morphism: Morphism): ProcType = {
    val ProcType(mvaluepms,mvarpms,moutpms,restyp) = this
    val renmvaluepms = Primitive.smapcar((_: kiv.expr.Type).ap_morphism (morphism), mvaluepms)
    val renmvarpms = Primitive.smapcar((_: kiv.expr.Type).ap_morphism (morphism), mvarpms)
    val renmoutpms = Primitive.smapcar((_: kiv.expr.Type).ap_morphism (morphism), moutpms)
    val renrestype = restyp.ap_morphism (morphism)
    if (mvaluepms.eq(renmvaluepms) && (mvarpms.eq(renmvarpms)) && (moutpms.eq(renmoutpms)) &&
      (restyp.eq(renrestype))) this else ProcType(renmvaluepms,renmvarpms,renmoutpms,renrestype)
  }

}
