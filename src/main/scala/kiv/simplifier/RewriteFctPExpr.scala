package kiv.simplifier

import kiv.expr.PExpr
import kiv.util.Hashval

trait RewriteFctPExpr { self: PExpr =>
  /**
   * The key of a program for filing rules on program formulas (see Hashval): the kind of the
   * program, e.g. "comp", "if", "let", "itllet". An expression gets the key of rw_hash_string_ext.
   */
  def rw_hash_string: Hashval =
    if (exprp) toExpr.rw_hash_string_ext
    else simpleClassName match {
      case "Parasg1" => Hashval("parasg")
      case "TryCatch" => Hashval("try")
      case "If0" => Hashval("if")
      case "Itlif0" => Hashval("itlif")
      case name => Hashval(name.toLowerCase)
    }
}
