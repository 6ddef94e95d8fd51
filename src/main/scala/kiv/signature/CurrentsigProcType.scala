/*
 * Adds the symbols of a procedure type's result type (unless it is unit), then those of its out,
 * var and value parameter types.
 */
package kiv.signature

import kiv.prog.ProcType
import kiv.expr.Type

trait CurrentsigProcType {this: ProcType =>
  def cursig(sht: Currentsig): Currentsig = {
    val sht1 = if (resulttype == GlobalSig.unit_type) sht else resulttype.cursig(sht)
    Currentsig.cursig_list((p:Type,cs:Currentsig)=>p.cursig(cs),mvalueparams,
      Currentsig.cursig_list((p:Type,cs:Currentsig)=>p.cursig(cs),mvarparams,
        Currentsig.cursig_list((p:Type,cs:Currentsig)=>p.cursig(cs),moutparams,sht1)))
  }
}
