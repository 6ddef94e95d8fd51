package kiv.proof

import kiv.expr.{Expr, Op}
import kiv.prog.Procdecl
import kiv.spec.Gen
import kiv.util.{KivType, Typeerror}

/**
 * What a goal is: an open goal (Nogoaltypeinfo), a premise closed by a lemma, a proof lemma, a
 * spec lemma, or a local simplifier rule of one of the kinds below. goaltype is derived from it.
 */
abstract class Goaltypeinfo extends KivType {
  def goaltype: Goaltype = Lemmagoaltype
  def nogoaltypeinfop(): Boolean = false
  def lemmagoaltypeinfop(): Boolean = false
  def prooflemmagoaltypeinfop(): Boolean = false
  def pllemmagoaltypeinfop(): Boolean = false
  def localsimptypeinfop(): Boolean = false
  def localsimptypeinfowithfeaturep(): Boolean = false
  def localforwardtypeinfop(): Boolean = false
  def localelimtypeinfop(): Boolean = false
  def localdecltypeinfop(): Boolean = false
  def localgentypeinfop(): Boolean = false
  def locallessprdtypeinfop(): Boolean = false
  private def undef(f: String) = throw Typeerror(List(getClass.getSimpleName + "." + f + " undefined"))
  def thelemmagtinfo: String = undef("thelemmagtinfo")
  def thelempath: List[Int] = undef("thelempath")
  def thefeature: String = undef("thefeature")
  def theusedpre: Expr = undef("theusedpre")
  def theuseddecl: Procdecl = undef("theuseddecl")
  def theusedgen: Gen = undef("theusedgen")
  def theusedlessprd: Op = undef("theusedlessprd")
  def pllemmagtiname: String = undef("pllemmagtiname")
  def pllemmagtispec: String = undef("pllemmagtispec")
  def pllemmagtiinst: String = undef("pllemmagtiinst")
}
