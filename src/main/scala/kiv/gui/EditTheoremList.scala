package kiv.gui

import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint
import kiv.project.Devgraph
import kiv.spec.TheoremList
import kiv.util.{ListFct, Usererror}

/**
 * Checking theorems that the user edited in a file before they go into a theorem base.
 */
trait EditTheoremList { self: TheoremList =>

  /**
   * Throws a Usererror that says what is wrong if the loaded theorems cannot go into the base:
   * names used twice, or unknown or illegal "used for" entries.
   */
  def check_and_adjust_loaded_theorems_change(sysinfo: Systeminfo, base: Lemmabase, dvg: Devgraph, devinfo: Devinfo): Unit = {
    val dups = ListFct.get_dups_once(theoremlist.map(_.theoremname))
    if (dups.nonEmpty)
      throw Usererror(Prettyprint.lformat("The names ~{~A~^, ~} are used for more than one theorem.", dups))
    val unknown = find_unknown_used_fors
    if (unknown.nonEmpty)
      throw Usererror(Prettyprint.lformat("The theorems ~{~A~^, ~} have unknown \"used for\" entries.", unknown.map(_.theoremname)))
    val bad = find_bad_used_fors
    if (bad.nonEmpty)
      throw Usererror(Prettyprint.lformat("The theorems ~{~A~^, ~} have \"used for\" entries that do not fit them.", bad.map(_.theoremname)))
  }
}
