package kiv.signature

object SigdefConstrs {
  /** bool with its operations. */
  lazy val bool_sig: Signature =
    Signature(List(GlobalSig.bool_sort), GlobalSig.predef_ops, Nil, List(GlobalSig.bool_var, GlobalSig.flexbool_var), Nil)
  /** Everything every signature has. */
  lazy val predef_sig: Signature = bool_sig
}
