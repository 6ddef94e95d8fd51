package kiv.spec

import kiv.signature.{Csignature, SigdefConstrs}

object ComplexspecConstr {
  /** the specification of the booleans (the predefined signature) */
  lazy val BoolSpec: Spec = {
    val sig = SigdefConstrs.bool_sig
    BasicspecConstr.mkbasicspec("bool", Csignature(sig.sortlist.map((_, "")), sig.oplist.map((_, "")), Nil,
      sig.varlist.map((_, "")), Nil), Nil, Nil, Nil, Nil, "", Nil)
  }
}
