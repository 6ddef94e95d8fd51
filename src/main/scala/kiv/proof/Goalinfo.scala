/*
 * Holds the bookkeeping attached to one goal of a proof tree as an immutable record, together with
 * ready-made starting values for new proofs and lemma goals. Each setter returns a copy with
 * exactly one field replaced, so updates are chained and the original value is never touched. The
 * counts of main formulas are derived from the two main-formula lists rather than stored. Equality
 * compares every field except the two Boolean flags, and a pretty-printer renders all fields as a
 * labelled text block.
 */
package kiv.proof

import kiv.heuristic._
import kiv.kivstate.Indhypinfo
import kiv.printer.{Prepenv, Prepobj, Prettyprint}
import kiv.rule.{UpdateFunctionsGoalinfo, UpdateGoalinfo}
import kiv.util.KivType

/**Goalinfo: stores the information about a goal/node of a proof tree.

 goalno, maxfmaiden, fromrule, goaltreepath: for ordering and renaming
 formulas and goals
 antmainfmano, sucmainfmano: number of main formulas on each side
 antfmainfos, sucfmainfos:   antfmainfos contains the main formulas on
 the antecedent side used in the consistency check.
 sucfmainfos contains the main formulas on the succedent side used in the
 consistency check.
 indhypinfos: information about the induction hypotheses
 appliedindhypp: Boolean whether an induction hypothesis has been applied to this goal so far.

 localheuinfos: local heuristic information stored under a name
*/

case class Goalinfo(
  goalno: Int,
  indhypinfos: List[Indhypinfo],
  antfmainfos: List[Fmainfo0],
  sucfmainfos: List[Fmainfo0],
  maxfmaiden: Int,
  fromrule: Int,
  goaltreepath: Treepath,
  appliedindhypp: Boolean,
  localheuinfos: List[(String, Lheuinfo)],
  goaltypeinfo: Goaltypeinfo,
  donotconsiderp: Boolean) extends KivType with GoalinfoFctGoalinfo with UpdateFunctionsGoalinfo with UpdateGoalinfo {
  /**
   * Each setter rebuilds the record through the constructor, passing all eleven fields in
   * declaration order with only its own argument changed, so a new field must be threaded through
   * every one of these lines.
   */
  def setGoalno(x: Int): Goalinfo = Goalinfo(x, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setIndhypinfos(x: List[Indhypinfo]): Goalinfo = Goalinfo(this.goalno, x, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setAntfmainfos(x: List[Fmainfo0]): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, x, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setSucfmainfos(x: List[Fmainfo0]): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, x, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setMaxfmaiden(x: Int): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, x, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setFromrule(x: Int): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, x, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setGoaltreepath(x: Treepath): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, x, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setAppliedindhypp(x: Boolean): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, x, this.localheuinfos, this.goaltypeinfo, this.donotconsiderp)
  def setLocalheuinfos(x: List[(String, Lheuinfo)]): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, x, this.goaltypeinfo, this.donotconsiderp)
  def setGoaltypeinfo(x: Goaltypeinfo): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, x, this.donotconsiderp)
  def setDonotconsiderp(x: Boolean): Goalinfo = Goalinfo(this.goalno, this.indhypinfos, this.antfmainfos, this.sucfmainfos, this.maxfmaiden, this.fromrule, this.goaltreepath, this.appliedindhypp, this.localheuinfos, this.goaltypeinfo, x)
  /**
   * Recomputed on each call by walking the list, so it always agrees with antfmainfos, for example
   * 3 entries give 3.
   */
  def antmainfmano: Int = antfmainfos.length
  def sucmainfmano: Int = sucfmainfos.length
  /**
   * Shortcut into goaltypeinfo; isMainGoal and pp_goalinfo both read the goal type through it.
   */
  def goaltype: Goaltype = goaltypeinfo.goaltype

  /* appliedindhypp and donotconsiderp are not compared */
  override def equals(that: Any): Boolean = that match {
    case goalinfo: Goalinfo =>
      goalno == goalinfo.goalno && indhypinfos == goalinfo.indhypinfos &&
        antfmainfos == goalinfo.antfmainfos && sucfmainfos == goalinfo.sucfmainfos &&
        maxfmaiden == goalinfo.maxfmaiden && fromrule == goalinfo.fromrule &&
        goaltreepath == goalinfo.goaltreepath && localheuinfos == goalinfo.localheuinfos &&
        goaltypeinfo == goalinfo.goaltypeinfo
    // Any value that is not a Goalinfo, including null, is unequal.
    case _ => false
  }

  /* Prettyprinting of Goalinfos */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_goalinfo(container, pos, this)

/* Examining the local heuristic info */

  def is_local_simprule: Boolean =
    // True as soon as any one of the listed local heuristic kind tests on goaltypeinfo holds; a
    // goal with no special type info yields false.
    goaltypeinfo.localsimptypeinfop || goaltypeinfo.localsimptypeinfowithfeaturep ||
      goaltypeinfo.localforwardtypeinfop || goaltypeinfo.localforwardtypeinfop || goaltypeinfo.localelimtypeinfop ||
      goaltypeinfo.localdecltypeinfop || goaltypeinfo.localgentypeinfop || goaltypeinfo.locallessprdtypeinfop
  /**
   * Decided only by the goal type, so lemma or local goals are never main goals.
   */
  def isMainGoal: Boolean = goaltype == Maingoaltype
  /**
   * Returns a copy with the counter raised by one, for example 4 becomes 5; the receiver keeps its
   * old value.
   */
  def inc_maxfmaiden: Goalinfo = setMaxfmaiden(1 + maxfmaiden)
  /**
   * Drops the first antecedent entry; the list must be non-empty, because tail on an empty Scala
   * list throws.
   */
  def del_antfmainfos: Goalinfo = setAntfmainfos(antfmainfos.tail)
  def del_sucfmainfos: Goalinfo = setSucfmainfos(sucfmainfos.tail)
  /**
   * Prepends, so the new entry becomes the head that del_antfmainfos would remove next;
   * add_antfmainfo_end appends instead and costs time linear in the list length.
   */
  def add_antfmainfo(finfo: Fmainfo0) = setAntfmainfos( finfo :: antfmainfos)
  def add_antfmainfo_end(finfo: Fmainfo0) = setAntfmainfos(antfmainfos :+ finfo)
  def add_sucfmainfo(finfo: Fmainfo0) = setSucfmainfos( finfo :: sucfmainfos)
  def pp_goalinfo: String =
    // Each ~A placeholder takes the next argument in order, so the labels and the argument list
    // must be kept aligned. The tree path is shown only by its length, and every local heuristic
    // entry is printed by its own pp_local_heuinfo with its name.
    Prettyprint.lformat("\n       goaltype:         ~A\n" +
      "       number of goal:   ~A\n" +
      "       #formulas left:   ~A\n" +
      "       #formulas right:  ~A\n" +
      "       indhyp?           ~A\n" +
      "       max fma ident:    ~A\n" +
      "       from rule:        ~A\n" +
      "       goaltreepath:     [length: ~A]\n" +
      "       applied indhyp?   ~A\n" +
      "       goaltypeinfo:     ~A\n" +
      "       do not consider?  ~A\n" +
      "       local heuinfos:   ~2%~{~A~^~%~}\n", goaltype, goalno, antmainfmano, sucmainfmano, indhypp, maxfmaiden, fromrule, goaltreepath.thetreepath.length, appliedindhypp, goaltypeinfo, donotconsiderp, localheuinfos.map((x) => x._2.pp_local_heuinfo(x._1)))
}

/**
 * Factory values for the goals that start a proof or a lemma, all derived from one default record.
 */
object Goalinfo {
  /** default goal info for starting a proof */
  val default_goalinfo: Goalinfo = Goalinfo(1, Nil, Nil, Nil, 0, 0, Treepath.empty_treepath, false, Nil, Nogoaltypeinfo, false)
  /**
   * Holds the same field values as default_goalinfo.
   */
  val simp_closedinfo: Goalinfo = Goalinfo(1, Nil, Nil, Nil, 0, 0, Treepath.empty_treepath, false, Nil, Nogoaltypeinfo, false)
  /**
   * The two setters touch different fields, so their order does not matter; the result differs
   * from the default only in its lemma type info and fromrule 1.
   */
  def lemma_goalinfo(n: String): Goalinfo = default_goalinfo.setGoaltypeinfo(Lemmagoaltypeinfo(n)).setFromrule(1)
  def speclemma_goalinfo(gti: Goaltypeinfo): Goalinfo = default_goalinfo.setFromrule(1).setGoaltypeinfo(gti)
  def prooflemma_goalinfo(path: List[Int]): Goalinfo = default_goalinfo.setGoaltypeinfo(Prooflemmagoaltypeinfo(path)).setFromrule(1)
  /**
   * Passing 0 to setFromrule keeps the default's value, so only the goal type info changes.
   */
  def localsimp_goalinfo(n: String): Goalinfo = default_goalinfo.setGoaltypeinfo(Localsimptypeinfo(n)).setFromrule(0)
}
