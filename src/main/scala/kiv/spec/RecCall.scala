package kiv.spec

import kiv.expr.{Expr, Xov}
import kiv.util.{KivType, Typeerror}

/**
 * A recursive call in a definition: the called expression, the tests under which it is made,
 * and the variables that block unfolding it.
 */
case class RecCall(calledexpr: Expr, tests: List[Expr], blockedvars: List[Xov]) extends KivType {
  def apply_morphism(morph: Morphism): RecCall =
    RecCall(calledexpr.apply_morphism(morph), tests.map(_.apply_morphism(morph)), blockedvars.map(_.ap_morphism_xov(morph)))

  /** one recursive call per expression the called expression is mapped to */
  def apply_mapping(mapp: Mapping, genvars: List[Xov], actvars: List[Xov]): List[RecCall] = {
    val (prog, calls) = calledexpr.apply_mapping(mapp, genvars, actvars)
    if (!prog.skipp) throw Typeerror(List("Recursive call is mapped to a program"))
    val mtests = tests.flatMap(t => t.apply_mapping(mapp, genvars, actvars)._2)
    calls.map(c => RecCall(c, mtests, blockedvars.filter(v => c.free.contains(v))))
  }
}
