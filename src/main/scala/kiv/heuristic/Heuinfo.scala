/*
 * Heuristic data of several kinds shares one base type: each subclass sets its own kind test to
 * true and overrides just the accessors for its data. Every other accessor throws a Typeerror, so
 * callers check the kind test first (for example cntexheuinfop before free_gens).
 */
package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism
import kiv.util.{KivType, Typeerror}

/** Global heuristic information kept in the system state under a name. */
abstract class Heuinfo extends KivType {
  /**
   * The result type is Nothing, so it fits every accessor; for example, Cntexheuinfo.axcutrulelist
   * throws "Cntexheuinfo.axcutrulelist undefined".
   */
  private def undef(f: String) = throw Typeerror(List(getClass.getSimpleName + "." + f + " undefined"))
  /**
   * All kind tests default to false; each shown subclass (Axcutrulesheuinfo, Cntexheuinfo,
   * Concallsheuinfo) turns on exactly one.
   */
  def replayheuinfop: Boolean = false
  def axcutrulesheuinfop: Boolean = false
  def unfoldheuinfop: Boolean = false
  def rewriteheuinfop: Boolean = false
  def lemmastoinsertinfop: Boolean = false
  def concallsheuinfop: Boolean = false
  def nonreccallsheuinfop: Boolean = false
  def cntexheuinfop: Boolean = false
  def replayoptions: kiv.kivstate.Options = undef("replayoptions")
  def replayoldheuristics: List[(String, kiv.kivstate.Devinfo => kiv.kivstate.Devinfo, (Seq, Goalinfo, kiv.kivstate.Devinfo) => kiv.kivstate.Devinfo)] = undef("replayoldheuristics")
  def replayquotient: Int = undef("replayquotient")
  def replaydone: List[String] = undef("replaydone")
  def replayinfos: List[kiv.proofreuse.Replayinfo] = undef("replayinfos")
  /**
   * Gives back a Heuinfo, which the caller must keep in place of this one.
   */
  def setReplayinfos(infos: List[kiv.proofreuse.Replayinfo]): Heuinfo = undef("setReplayinfos")
  def replaysimpstuff: kiv.simplifier.Datasimpstuff = undef("replaysimpstuff")
  def replayuserfuns: List[String] = undef("replayuserfuns")
  /**
   * Axcutrulesheuinfo overrides this, Concallsheuinfo overrides paramsortlist, and Cntexheuinfo
   * overrides the last three.
   */
  def axcutrulelist: List[(kiv.expr.Type, List[Cutrule])] = undef("axcutrulelist")
  def unfoldentries: List[UnfoldEntry] = undef("unfoldentries")
  def localrewriterules: List[Rulearg] = undef("localrewriterules")
  def specrewriterules: List[Rulearg] = undef("specrewriterules")
  def thelemmanames: List[String] = undef("thelemmanames")
  def paramsortlist: List[kiv.expr.TyCo] = undef("paramsortlist")
  def nonrecproclist: List[(kiv.prog.Proc, Boolean)] = undef("nonrecproclist")
  def specopshierarchy: List[List[Op]] = undef("specopshierarchy")
  def notfree_gens: List[(kiv.spec.Gen, List[Expr])] = undef("notfree_gens")
  def free_gens: List[kiv.spec.Gen] = undef("free_gens")
}
