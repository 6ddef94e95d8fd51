package kiv.gui

import kiv.kivstate.Goalstate
import kiv.kivstate.Nogoalstate
import kiv.kivstate.Noproofstate
import kiv.kivstate.Nounitstate
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint
import kiv.proof.Treewininfo
import kiv.util.Basicfuns
import kiv.util.Primitive
import kiv.util.StringFct

trait OutputFunctionsSysteminfo {
  self: Systeminfo =>

  /**
   * Uses the open window to write a message concerning the proof state [[kiv.kivstate.Systeminfo]].
   *
   * Depending on the proof state the message is preceded by the project directory, by the sysstatustext stored in
   * the Sysinfo, or by the sysstatustext where the `proofinfo` entry is replaced with the current proofname followed
   * by the current open goals, the current goal and the proofsteps conducted so far.
   *
   * @param mess message to be written
   * @see restore_line
   */
  def restore_linex(mess: String) {
    sysstate match {
      case _: Nounitstate => DialogFct.write_status(Prettyprint.lformat("~A ~A", OutputFunctions.get_projectdir, mess))
      case _: Noproofstate => {
        // The status line is the stored texts, then the module name, a space and the message.
        val list: List[String] = Primitive.snds(sysstatustext)
        DialogFct.write_status(StringFct.concat(list :::List(sysdatas.modulename, " ", mess )))
      }
      case _: Goalstate | _: Nogoalstate =>
        // With dontupdatestatusoneachstepp set, the line is rewritten only when the step count is
        // a multiple of 20 (0, 20, 40, ...); on other steps nothing is written, not even mess.
        if (!sysoptions.dontupdatestatusoneachstepp || sysproofsteps % 20 == 0) {
          val dyn_info = Prettyprint.lformat("~A   Open goals: ~A. Current goal: ~A. Proof steps: ~A. ", proofname, sysopengoals, outcurrentgoal, sysproofsteps)

          val strs = sysstatustext map {
            // Only the entry tagged "proofinfo" is replaced by the live proof data; every other
            // entry keeps its stored text, in its original order.
            case (t, e) if t == "proofinfo" => dyn_info
            case (t, e) => e
          }
          DialogFct.write_status(StringFct.concat(strs ::: List(" ", mess)))
        }
    }
  }

  /**
   * Calls [[restore_linex]] with the empty string.
   */
  def restore_line() {
    restore_linex("")
  }


  /**
   * Closes the open tree windows both the one specifically associated with the Systeminfo and the ones contained in
   * proofwindows which are not marked as `treewinkeepp`.
   *
   * @return a new Systeminfo where the `treewindow`-field is set to 0 and the proofwindows-field
   *         now only contains the elements that have been marked as `treewinkeepp`.
   * @see close_treewin in [[DialogFct]]
   */
  def close_treewins: Systeminfo = {
    // 0 stands for no main tree window.
    if (treewindow != 0) {
      DialogFct.close_treewin(treewindow)
    }
    val new_tis = Primitive.mapremove({
      (x: Treewininfo) => if (x.treewinkeepp) x else {
        DialogFct.close_treewin(x.treewinid)
        // The window is closed before failing; the failure is what leaves this entry out of the
        // returned list.
        Basicfuns.fail
      }
    }, proofwindows)
    // Resetting to 0 makes later close or hide calls skip the already closed main window.
    setProofwindows(new_tis).setTreewindow(0)
  }

  /**
   * For the open tree window both the one specifically associated with the Systeminfo and the ones contained in
   * `proofwindows`, `hide_treewin` is called.
   * Open tree windows in `proofwindows` that have been marked by `treewinkeepp` are not hidden.
   *
   * @see hide_treewin in [[DialogFct]] @see close_treewins
   */
  def hide_treewins() {
    if (treewindow != 0) {
      DialogFct.hide_treewin(treewindow)
    }
    // Unlike close_treewins, proofwindows itself is left unchanged.
    proofwindows foreach {
      case x => if (!x.treewinkeepp) {
        DialogFct.hide_treewin(x.treewinid)
      }
    }
  }

}
