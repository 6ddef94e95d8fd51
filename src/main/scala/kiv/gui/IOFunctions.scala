package kiv.gui

import kiv.fileio.Project
import kiv.kivstate.Systeminfo
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmagoal, LemmainfoList, Lemmainfo0, Speclemmabase, Validstate}
import kiv.printer.Prettyprint
import kiv.proof.{Goalinfo, Seq}
import kiv.project.Unitname
import kiv.util.Failure

/**
 * Formatting of theorems and names for selections, and the selections of theorems. Positions
 * that are returned count from 1.
 */
object IOFunctions {

  /** The goal of a theorem, at most maxlines lines long. */
  def format_goal_trunc(maxlines: Int, goal: Lemmagoal): String =
    if (goal.seqgoalp) Prettyprint.xpp_truncated(goal.goalseq, 0, maxlines, false)
    else Prettyprint.xpp(goal)

  /**
   * A theorem for a selection: its name and its goal (shortened), and its comment if it has one.
   * In a specification's theorem base (specp) the goal is shown in one line.
   */
  private def format_lemmatriple(tri: (String, Lemmagoal, String), specp: Boolean): String = {
    val (name, goal, comment) = tri
    val goalstr = format_goal_trunc(if (specp) 1 else 3, goal)
    if (comment == null || comment == "") Prettyprint.lformat("~A: ~A", name, goalstr)
    else Prettyprint.lformat("~A: ~A (~A)", name, goalstr, comment)
  }

  def format_lemmatriples(tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] =
    tris.map(format_lemmatriple(_, specp))

  def format_lemmanames(linfos: List[Lemmainfo0], specp: Boolean): List[String] =
    format_lemmatriples(linfos.map(linfo => (linfo.lemmaname, linfo.lemmagoal, linfo.lemmacomment)), specp)

  /** The names, separated by commas, perline names per line. */
  def format_names(perline: Int, names: List[String]): String =
    names.grouped(perline max 1).map(_.mkString(", ")).mkString(",\n")

  /** The rows as a table with aligned columns. */
  def format_table(rows: List[List[String]]): String = {
    val ncols = if (rows.isEmpty) 0 else rows.map(_.length).max
    val widths = (0 until ncols).map(i => rows.map(row => if (i < row.length) row(i).length else 0).max)
    rows.map(row => row.zipWithIndex.map { case (cell, i) =>
      if (i == row.length - 1) cell else cell + " " * (widths(i) - cell.length)
    }.mkString(" ")).mkString("\n")
  }

  /** "valid", or the reasons why a theorem's proof is not valid. */
  def format_validstate(validity: List[Validstate]): String =
    if (validity.isEmpty) "valid"
    else validity.map(vs => vs.simpleClassName.toLowerCase).mkString(", ")

  /** Shows the lines, separated by sep, with the title lbl. */
  def print_long_info(lbl: String, sep: String, lines: List[String]): Unit =
    DialogFct.display(lbl, lines.mkString(sep))

  /** Shows the goal in the goal window. */
  def display_goal(seq: Seq, ginfo: Goalinfo, sysinfo: Systeminfo): Unit =
    DialogFct.write_goal_string(Prettyprint.xpp(seq))

  /** Lets the user choose one of the projects; returns its directory. */
  def select_project_dir(projects: List[Project]): String = {
    if (projects.isEmpty) throw Failure
    val pos = OutputFunctions.print_buttonlist("Project", "Select a project.",
      projects.map(pro => Prettyprint.lformat("~A (~A)", pro.name, pro.path)))._1
    projects(pos - 1).path
  }

  /** Lets the user choose one of the theorems; returns its position and name. */
  def read_lemmaname(label: String, tris: List[(String, Lemmagoal, String)], specp: Boolean): (Int, String) = {
    val pos = OutputFunctions.print_buttonlist("Theorem", label, format_lemmatriples(tris, specp))._1
    (pos, tris(pos - 1)._1)
  }

  /**
   * Lets the user choose theorems, directly or by the extra entries prefs (a label, the names it
   * stands for, and whether the user chooses again among these names). Returns the positions
   * chosen (the extra entries first) and the names of the theorems, without repetitions.
   */
  def read_lemmanames_careful(label: String, prefs: List[(String, List[String], Boolean)],
                              tris: List[(String, Lemmagoal, String)], specp: Boolean): (List[Int], List[String]) = {
    val (poss, _) = OutputFunctions.print_multichoice_list(label, prefs.map(_._1) ::: format_lemmatriples(tris, specp))
    val names = poss.flatMap(pos =>
      if (pos <= prefs.length) {
        val (_, prefnames, againp) = prefs(pos - 1)
        if (againp) OutputFunctions.get_selections(label, prefnames) else prefnames
      } else List(tris(pos - prefs.length - 1)._1))
    (poss, names.distinct)
  }

  /** Like read_lemmanames_careful, returning the names; with againp an empty choice is asked again. */
  def read_lemmanames_pre_again(label: String, prefs: List[(String, List[String], Boolean)], againp: Boolean,
                                tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] = {
    var names = read_lemmanames_careful(label, prefs, tris, specp)._2
    while (againp && names.isEmpty) names = read_lemmanames_careful(label, prefs, tris, specp)._2
    names
  }

  /**
   * Lets the user choose one of the specifications' theorem bases; each is shown with the number
   * of entries that rules gives for its bases. A single base is taken without asking if
   * singleokp. Returns its position and name.
   */
  def select_speclemmabase_name[A](bases: List[Speclemmabase], label: String, rules: Instlemmabase => List[A],
                                   singleokp: Boolean): (Int, String) =
    if (bases.isEmpty) throw Failure
    else if (singleokp && bases.length == 1) (1, bases.head.speclbname)
    else {
      val names = bases.map(base => Prettyprint.lformat("~A (~A)", base.speclbname, base.speclbbases.map(rules(_).length).sum))
      val pos = OutputFunctions.print_buttonlist("Specification", if (label == "") "Select the specification." else label, names)._1
      (pos, bases(pos - 1).speclbname)
    }

  /** The information about the theorem name of the base: goal, comment, validity and the units using it. */
  def print_one_linfo_string(name: String, locks: List[(String, List[List[Unitname]])], specp: Boolean,
                             base: Lemmabase): String = {
    val linfo = LemmainfoList.toLemmainfoList(base.thelemmas).get_lemma(name)
    val users = locks.find(_._1 == name).map(_._2).getOrElse(Nil)
    Prettyprint.lformat("~A~2%Comment: ~A~%Validity: ~A~%Used in: ~{~A~^, ~}",
      format_goal_trunc(if (specp) 5 else 10, linfo.lemmagoal), linfo.lemmacomment,
      format_validstate(linfo.validity), users.map(_.map(_.pp_unitname).mkString("/")))
  }
}
