/*
 * Loads the theorems from the module's sequents file, checks and adjusts them against this
 * lemmabase, the devgraph and the unit's signature, and returns them. If the check throws, the
 * user may retry the whole load or the call fails.
 */
package kiv.gui

import kiv.fileio.{GlobalFileDirNames, LoadFct}
import kiv.kivstate.Devinfo
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint.lformat
import kiv.project.Devgraph
import kiv.spec.{Theorem, TheoremList}
import kiv.util.Basicfuns

trait EditLemmabase {
  self: Lemmabase =>  
 
  def load_name_seq_change_plus(sysinfo: Systeminfo, dvg: Devgraph, devinfo: Devinfo):List[Theorem] =  {
    val dir_name = sysinfo.sysdatas.moduledirectory
    lformat("~A~A", dir_name.truename, GlobalFileDirNames.sequents_file_name)
    val csig = devinfo.get_unitinfo.unitinfocursig
    val res = LoadFct.load_theorems_from_sequents_til_ok(Some(this), csig, sysinfo.sysunitname, sysinfo.sysdatas.moduledirectory, sysinfo.sysoptions, dvg, List(), List())
    try {
     // The check's return value is discarded: only an exception matters here, and `res` comes back
     // unchanged.
     TheoremList.toTheoremList(res).check_and_adjust_loaded_theorems_change(sysinfo, this, dvg, devinfo)
     res
    }
    catch {
     // the loaded theorems do not fit: offer to load the file again
     case x =>
       // Each confirmed retry recurses, so the user can keep reloading until the check passes or
       // they decline.
       if (Basicfuns.print_confirm(lformat("~A~2%Try to load the file again?", x))) 
         load_name_seq_change_plus(sysinfo, dvg, devinfo)
       else Basicfuns.fail
    }
  }

}
