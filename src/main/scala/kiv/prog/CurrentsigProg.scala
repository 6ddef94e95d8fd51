package kiv.prog

import kiv.signature.{Currentsig, CurrentsigPExpr}

/**
 * The signature of a program (see CurrentsigPExpr): the procedures it calls and the signature of
 * its parts.
 */
trait CurrentsigProg { self: Prog =>

  def cursig(sht: Currentsig): Currentsig = {
    val sht1 = self match {
      case Call(proc, _) => proc.cursig(sht)
      case Bcall(proc, _, _) => proc.cursig(sht)
      case Labeled3(_, proc, _, _, _) => proc.cursig(sht)
      case _ => sht
    }
    CurrentsigPExpr.cursig_fields(self, sht1)
  }
}
