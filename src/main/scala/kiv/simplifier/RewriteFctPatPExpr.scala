package kiv.simplifier

import kiv.mvmatch.{PatExpr, PatPExpr}
import kiv.util.Hashval

trait RewriteFctPatPExpr { self: PatPExpr =>
  /**
   * The key of a program pattern, as RewriteFctPExpr.rw_hash_string gives it for the programs the
   * pattern matches: the kind of the program ("comp", "if", ...). An expression pattern gets the
   * key of rw_hash_string_ext_patexpr.
   */
  def rw_hash_string_patpexpr: Hashval =
    if (patexprp) self.asInstanceOf[PatExpr].rw_hash_string_ext_patexpr
    else simpleClassName.stripPrefix("Pat") match {
      case "Parasg1" => Hashval("parasg")
      case "TryCatch" => Hashval("try")
      case "If0" => Hashval("if")
      case "Itlif0" => Hashval("itlif")
      case name => Hashval(name.toLowerCase)
    }
}
