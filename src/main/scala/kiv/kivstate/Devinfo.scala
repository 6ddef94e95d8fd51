/*
 * Holds the state of the development area in one immutable case class, Devinfo. Its thirteen
 * fields carry the development graph, lemma bases, flags, pending commands, configurations,
 * projects and unit bookkeeping, while nearly all of its behaviour comes from the many mixed-in
 * traits. The companion object builds fresh instances with empty lists, no current unit and fixed
 * flag defaults. It also repairs a list of projects one after another by running a command session
 * in each project's directory.
 */
package kiv.kivstate

import kiv.kivstate.StartKIV.start_ncosi
import kiv.communication.{CosiCommand, ExitKIVCommand, FixProjectCommand}
import kiv.fileio.{Project, file}
import kiv.lemmabase.Speclemmabase
import kiv.printer.{Prepenv, Prepobj}
import kiv.project.{Devgraph, Unitname}
import kiv.util.KivType
import java.io.Serializable

/*DOCUMENTATION
Devinfo, the development area.
*/

object Devinfo {

  /**
   * Starts from the default graph for the given name. switchwindowsp and retryp are true, exitp
   * and noninteractivep are false, currentUnit is None and every list is empty.
   */
  def default_devinfo(projectname: String): Devinfo =
    Devinfo(Devgraph.default_devgraph(projectname), List(), true, false, true, false, List(),
            List(), List(), None, List(), List(), List())

  /**
   * Uses the same defaults as default_devinfo, except that the caller supplies the graph,
   * configurations and projects.
   */
  def create_devinfo(dvg: Devgraph,
                     configs: List[(String, List[List[String]])],
                     pros: List[Project]): Devinfo =
    Devinfo(dvg, List(), true, false, true, false, List(),
            configs, pros, None, List(), List(), List())

  /**
   * Handles names front to back and stops at the first failure, so later projects stay untouched.
   * For List(a, b, c), if b fails, c is never visited. An empty list only prints the completion
   * message.
   */
  def FixProjects(projectNames: List[String]) {
    projectNames match {
      case first :: rest =>
        file.cd(first)
        // Each session gets exactly these two commands, the fix and then the exit.
        val coms = List(FixProjectCommand(), ExitKIVCommand())
        val optdevinfo = start_ncosi(coms,true,false)
        // An empty result from start_ncosi counts as a failed fix and ends the recursion.
        if(optdevinfo.nonEmpty) {
          System.err.println(s"Fixed $first.")
          FixProjects(rest)
        } else System.err.println(s"Fixing $first did not work. Stopping.")
      case _ => System.err.println("All projects fixed.")
    }
  }

}

import kiv.gui._
import kiv.util._
import kiv.lemmabase.{AddLemmaDevinfo, BasicfunsDevinfo, BeginProofDevinfo, ChangeDevinfo,
                      CheckLemmabaseDevinfo, CopyLemmaDevinfo, DeleteLemmaDevinfo, RenameLemmasDevinfo,
                      SaveLemmasDevinfo, ShowLemmasDevinfo, TocosiDevinfo, UnlockDevinfo}
import kiv.rule.{ProoflemmaDevinfo, UpdateDevinfo}
import kiv.proof.TreeFctDevinfo
import kiv.fileio.LoadFctDevinfo
import kiv.command._
import kiv.simplifier._
import kiv.proofreuse.{ReusecommandsDevinfo}
import kiv.project._

/**
 * Fields are never reassigned here, so a changed state is a new instance, for example one built
 * with copy. The mixed-in traits supply the commands that work on these fields.
 */
case class Devinfo(devinfodvg: Devgraph,
                   devinfobases: List[(String, List[(String, List[String])], List[Speclemmabase])],
                   devinfoswitchwindowsp: Boolean,
                   devinfoexitp: Boolean, // set to true if development system will be left
                   devinforetryp: Boolean,
                   devinfononinteractivep: Boolean,
                   devinfocurrentcommands: List[(CosiCommand, Boolean)],
                   devinfoconfigs: List[(String, List[List[String]])],
                   devinfoprojects: List[Project],
                   currentUnit : Option[Unitname],
                   devinfounits: List[Unitinfo],
                   devinfochangedspecs: List[Unitname],
                   devinfochangedsequs: List[Unitname]) extends
  KivType with KIV with AddDevinfo with AddLemmaDevinfo with BasicfunsDevinfo with BeginProofDevinfo with
  ChangeDevinfo with CheckLemmabaseDevinfo with CheckProofsDevinfo with ContextDevinfo with
  ControlloopDevinfo with CopyDevinfo with CopyLemmaDevinfo with CounterexampleDevinfo with
  CreateDevinfo with CreateunitDevinfo with CutRulesDevinfo with DatasFctDevinfo with DeleteDevinfo with
  DeleteLemmaDevinfo with DevgraphFctDevinfo with DevinfoFctDevinfo with DevprovedDevinfo with DialogDevinfo
  with EditDevinfo with LoadFctDevinfo with OutputFunctionsDevinfo with ReusecommandsDevinfo with
  ShowDavinciDevinfo with ElimDevinfo with ExitDevinfo with FeaturesDevinfo with ForwardDevinfo with
  GenerateRulesDevinfo with HeuristicDevinfo with HotlemmasDevinfo with HtmlDevinfo with InstallDevinfo
  with RenameLemmasDevinfo with LatexcmdDevinfo with LatexProjectDevinfo with LemmaPopupDevinfo with
  LibraryDevinfo with LoadDevinfo with LockedstateDevinfo with LocksDevinfo with MakeLemmaDevinfo with
  ModreloadDevinfo with PatternsDevinfo with ProoflemmaCmdDevinfo with ProoflemmaDevinfo with
  ProvedstateDevinfo with PrunetreeDevinfo with ReloadDevinfo with ReloadUnitDevinfo with RenameDevinfo with
  ReplayDevinfo with SaveDevinfo with SaveLemmasDevinfo with SelectDevinfo with ShowDevinfo with
  ShowLemmasDevinfo with ShowSeqDevinfo with SimplifierCmdDevinfo with SpecsDevinfo with StatisticDevinfo with
  SubproofDevinfo with SystemCmdsDevinfo with TocosiDevinfo with TreecommentDevinfo with TreeFctDevinfo with
  UninstallDevinfo with UnitDevinfo with UnlockDevinfo with UpdateDevinfo with GoalsDevinfo with
  AddLabelsDevinfo with MiscDevinfo with Serializable
{
  def projectname = devinfodvg.projectname

  /**
   * Shows only the project name rather than the default case-class rendering of all thirteen
   * fields.
   */
  override def toString = "Devinfo(" + devinfodvg.projectname + ")"
  /**
   * The printer hook renders the same short text as a raw string at the given position.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rawstring(toString, pos)

  /**
   * devinfocurrentunit below calls get and throws when no unit is set, so callers should check
   * this first.
   */
  def devinfocurrentunitp = !currentUnit.isEmpty
  def devinfocurrentunit = currentUnit.get

  /**
   * Delegates to generateLemmaVariants_2, which the class gets from one of its mixed-in traits.
   */
  def generateLemmaVariants(theoremname: String, varianttype: String) : kiv.communication.KIVInterface = generateLemmaVariants_2(theoremname, varianttype)
}
