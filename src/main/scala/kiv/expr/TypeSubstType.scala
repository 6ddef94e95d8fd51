package kiv.expr

import kiv.signature.GlobalSig

/** Substitution of types for type variables in a type. */
trait TypeSubstType { self: Type =>
  /** The type with the type variables replaced as tysubst says; unchanged types are kept (eq). */
  def typesubst(tysubst: Map[TyOv, Type]): Type =
    if (tysubst.isEmpty) this
    else this match {
      case tv: TyOv => tysubst.getOrElse(tv, tv)
      case TyAp(tyco, args) =>
        val nargs = args.map(_.typesubst(tysubst))
        if (nargs.corresponds(args)(_ eq _)) this
        else if (tyco eq GlobalSig.FunTyCo) GlobalSig.real_funtype(TyAp(tyco, nargs))
        else GlobalSig.real_type(TyAp(tyco, nargs))
    }
  def tysubst(tysubst: Map[TyOv, Type]): Type = typesubst(tysubst)
}
