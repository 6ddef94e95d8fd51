package kiv.signature

import kiv.expr.{TyAp, Type}

trait CurrentsigType extends Cursig { this: Type =>
  /** Adds the type constructors of the type; the built-in ones (functions, tuples) are left out. */
  override def cursig(sht: Currentsig): Currentsig = this match {
    case TyAp(tyco, args) =>
      val sht1 = if (tyco.predeftycop) sht else Currentsig.cursig_adjoin(tyco.tycosym, tyco, sht)
      Currentsig.cursig_list((t: Type, cs: Currentsig) => t.cursig(cs), args, sht1)
    case _ => sht
  }
}
