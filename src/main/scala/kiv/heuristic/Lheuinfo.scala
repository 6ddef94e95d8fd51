/*
 * Base of the heuristic infos kept per goal: every type predicate answers false and every field
 * accessor throws a Typeerror. Each subclass overrides only its own predicate to true and the
 * accessors of its own fields. A caller therefore tests the predicate before reading a field,
 * since any accessor the subclass does not override throws. lplsimpinfo_to_pl_simplify_result
 * reads the simplifier fields, so it throws on every info except one that overrides them.
 */
package kiv.heuristic

import kiv.expr.{Expr, Op, Xov}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule
import kiv.spec.Morphism
import kiv.util.{KivType, Typeerror}

/** Heuristic information kept with a goal under a name (see Goalinfo.localheuinfos). */
abstract class Lheuinfo extends KivType {
  /**
   * Its type is Nothing, so it fits every accessor's result type; on an Lflaginfo, thename throws
   * with the message "Lflaginfo.thename undefined".
   */
  private def undef(f: String) = throw Typeerror(List(getClass.getSimpleName + "." + f + " undefined"))
  /**
   * Type predicates default to false; a subclass overrides the one naming itself to true.
   */
  def lcutinfop: Boolean = false
  def lcntexinfop: Boolean = false
  def lrewriteinfop: Boolean = false
  def lsimpheuinfop: Boolean = false
  def lnameheuinfop: Boolean = false
  def lgoalvalueinfop: Boolean = false
  def lflaginfop: Boolean = false
  def lquantinstinfop: Boolean = false
  def oldstatevarsinfop: Boolean = false
  def lmodspecheuinfop: Boolean = false
  def modspecstatisticinfop: Boolean = false
  def lplsimplifyinfop: Boolean = false
  def lreplayheuinfo0p: Boolean = false
  /**
   * Field accessors throw through undef unless the subclass stores that field as an override
   * constructor parameter.
   */
  def cutfmalist: List[Expr] = undef("cutfmalist")
  def cutvarlist: List[(Xov, List[Xov])] = undef("cutvarlist")
  def localused: List[Rulearg] = undef("localused")
  def specused: List[Rulearg] = undef("specused")
  def predtestflag: Boolean = undef("predtestflag")
  def simpheuflag: Boolean = undef("simpheuflag")
  def thename: String = undef("thename")
  def thegoalvalue: Int = undef("thegoalvalue")
  def theflag: Boolean = undef("theflag")
  def thelquantinfo: List[(Expr, List[List[Expr]])] = undef("thelquantinfo")
  def oldstatevars: List[Xov] = undef("oldstatevars")
  def lmodspecentries: List[PatternEntry] = undef("lmodspecentries")
  def modspecentry: PatternEntry = undef("modspecentry")
  def lplsimpusedrules: List[Csimprule] = undef("lplsimpusedrules")
  def lplsimpconcl: Seq = undef("lplsimpconcl")
  def lplsimpprems: List[Seq] = undef("lplsimpprems")
  def lplsimpforwarded: List[Expr] = undef("lplsimpforwarded")
  def lplsimpgoalinfo: Goalinfo = undef("lplsimpgoalinfo")
  def lplsimpdropeqs: List[Expr] = undef("lplsimpdropeqs")
  def weakresultp: Boolean = undef("weakresultp")
  def lreplaytree: Tree = undef("lreplaytree")
  def lreplaytreepath: Treepath = undef("lreplaytreepath")
  def lreplaygoalinfos: List[Goalinfo] = undef("lreplaygoalinfos")
  def lreplayoptren: Option[(List[Xov], List[Xov])] = undef("lreplayoptren")
  def lreplayoptmorphism: Option[Morphism] = undef("lreplayoptmorphism")
  def lreplayalmostequal: Boolean = undef("lreplayalmostequal")

  /**
   * True exactly where lreplayheuinfo0p is overridden to true, as Lreplayheuinfo0 does.
   */
  def lreplayheuinfop: Boolean = lreplayheuinfo0p

  /** The precomputed simplifier result as the simplifier returns it (tree, rules, goalinfo, forwarded, dropped equations). */
  def lplsimpinfo_to_pl_simplify_result: (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) =
    (kiv.proof.TreeConstrs.mkvtree(lplsimpconcl, lplsimpprems, kiv.proof.Text("simplifier")), lplsimpusedrules,
     lplsimpgoalinfo, lplsimpforwarded, lplsimpdropeqs)

  /** One line describing the info stored under the name. */
  def pp_local_heuinfo(name: String): String = kiv.printer.Prettyprint.xformat("~A: ~A", name, this)
}
