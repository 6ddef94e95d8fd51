/*
 * Helpers for the goal-selection command, for collecting lemma names and for library lookups. Goal
 * selection walks the 1-based goal list cyclically from a requested number. It accepts only main
 * goals not flagged donotconsiderp that also pass a predicate, and returns 0 when none qualifies.
 * Library entries are lists of name, kind ("spec" or "module") and project; the lookups match the
 * first two fields and resolve the third through project_directory.
 */
package kiv.util

import scala.annotation.tailrec

import kiv.fileio.{file, Directory, GlobalFileDirNames, Project}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.project.Unitname
import kiv.proof.{Goalinfo, GoalinfoFct, Lemmagoaltype, Maingoaltype, Tree}
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.StringFct._

object Misc {

  /**
   * A sequent node is never a normalize step and a text comment always is one. Otherwise the node
   * needs a cosi comment whose history names the system heuristic.
   */
  def is_normalize_step(tree:Tree) : Boolean =
    if (tree.seqp) false
    else if (tree.comment.textp) true
    else if (!tree.comment.cosicommentp) false
    else GoalinfoFct.system_heu == tree.comment.comhist.histheuname

  /*auxiliaries for command select-goal_________________________*/
  //returns the number of the next good goal
  def select_goal(no:Int, ginfos:List[Goalinfo]) :Int  = select_goal_if(no, {x:Goalinfo=>true},ginfos)

  // searches cyclically from start, wrapping around after maxlen, until stop_at is reached
  @tailrec
  def select_goal_h(stop_at:Int, maxlen:Int, start:Int, testfun:Goalinfo=>Boolean, ginfo:List[Goalinfo]):Int ={
    // Getting back to stop_at means a full cycle found no good goal. Example with 4 goals and goal
    // 3 rejected: 4 is tried, 5 wraps to 1, then 2 is tried, then 3 equals stop_at and 0 results.
    if (stop_at==start) 0
    else {
      if (start>maxlen) select_goal_h(stop_at, maxlen, 1, testfun, ginfo)
      else{
        val goal=ginfo(start-1)
        if (is_good_goal(goal) && testfun(goal)) start
        else select_goal_h(stop_at, maxlen, start+1, testfun, ginfo)
      }
    }
  }

  /**
   * An empty list yields 0. A number of 0 or beyond the list starts at goal 1 and stops when the
   * cycle returns to 1.
   */
  def select_goal_if(no:Int,testfun:Goalinfo=>Boolean,ginfos:List[Goalinfo]) :Int = {
    val maxlen=ginfos.length
    if (maxlen==0) 0
    else if (no == 0 || no>maxlen) {
      val goal=ginfos.head
      if (is_good_goal(goal) && testfun(goal)) 1
      else select_goal_h(1, maxlen, 2, testfun, ginfos)
    }
    else{
      val goal=ginfos(no-1)
      if (is_good_goal(goal) && testfun(goal)) no
      else select_goal_h(no, maxlen, no+1, testfun, ginfos)
    }
  }

  //a good goal is a mainGoal and is not donotconsiderp
  def is_good_goal(goal:Goalinfo) : Boolean = !goal.donotconsiderp && goal.goaltype==Maingoaltype

  /**
   * Lemma goals whose type info is not a proof-lemma entry contribute their lemma name once. Names
   * are prepended, so they come out in reverse order of first appearance.
   */
  @tailrec
  def get_tree_lemma_names_h(infos : List[Goalinfo], result : List[String]): List[String] =
    if(infos.isEmpty) result
    else
      get_tree_lemma_names_h(infos.tail,
        if(infos.head.goaltype == Lemmagoaltype &&
          !infos.head.goaltypeinfo.prooflemmagoaltypeinfop()){
          if(result.contains(infos.head.goaltypeinfo.thelemmagtinfo)) result
          else infos.head.goaltypeinfo.thelemmagtinfo :: result}
        else result)

  def get_tree_lemma_names(infos : List[Goalinfo]): List[String] =
    get_tree_lemma_names_h(infos, List())

  /**
   * For each name, keeps the first triple whose first component equals it, in the order of names.
   * Names without a match are dropped.
   */
  def find_heuristics[B, C] (names : List[String], heu_list : List[(String, B, C)]) : List[(String, B, C)] =
    mapremove ((x : String) => find ( (y : (String, B, C)) => y._1 == x, heu_list), names)

  /**
   * If finding the project or expanding its path fails, errorp true raises an error showing the
   * project list and a stack trace. errorp false prints a notice and returns the empty string.
   */
  def project_directory (pro_name:String, pros:List[Project], errorp:Boolean):String =
    orl(file.expand_filename(find( (x:Project) => x.name == pro_name, pros).path),
    if(errorp) //raiser
      print_error_anyfail(xformat
      ("project-directory: Can't find project ~A in ~%~A~%called from ~A", pro_name, pros, printstacktrace))
    else {println(xformat
    ("""project-directory: Can't find project ~A.~%~
                             Continuing with an empty project directory.""", pro_name)); ""}
    )

  def get_specs_in_libs(libs : List[List[String]]) : List[String] =
    // Only entries with exactly three elements and kind "spec" in the second contribute their
    // name; all others are skipped.
    mapremove ( (x : List[String]) => if(3 != x.length || "spec" != x(1)) fail else x.head, libs)

  def get_mods_in_libs(libs : List[List[String]]) : List[String] =
    mapremove ( (x : List[String]) => if(3 != x.length || "module" != x(1)) fail else x.head, libs)

  def is_lib_in_libs(unit_name : Unitname, libs : List[List[String]]) : Boolean = {
    // The found entry is discarded: success gives true and a failed find gives false.
    orl (
      {val ty = if (unit_name.modulenamep) "module" else "spec"
       val str = unit_name.name
       find((e : List[String]) => (e.length > 1 && e.head == str && e(1) == ty), libs); true},
      false)
  }

  def get_lib_in_libs_project(unit_name : Unitname, libs : List[List[String]]) : String = {
    val ty = if (unit_name.modulenamep) "module" else "spec"
    val str = unit_name.name
    find((e : List[String]) => (e.length > 1 && e.head == str && e(1) == ty), libs)(2)
  }

  def get_lib_in_libs_dir(unit_name : Unitname, libs : List[List[String]],
                          devinfo : Devinfo) : Directory = {
    val ty = if (unit_name.modulenamep) "module" else "spec"
    var str = unit_name.name
    val pro = find((e : List[String]) => (e.length > 1 && e.head == str && e(1) == ty), libs)(2)
    val lib_dir = project_directory(pro, devinfo.devinfoprojects, true)
    // The project comes from element 2 of the entry, and an unknown project raises an error
    // because errorp is true. The result is lib_dir/<module or specs directory>/<unit name>/.
    str = lformat ("~A/", Directory.concdir (lib_dir,
      Directory.concdir
        (if(unit_name.modulenamep) GlobalFileDirNames.default_module_directory
         else GlobalFileDirNames.default_specs_directory, unit_name.name)))
    new Directory(str)
  }
}
