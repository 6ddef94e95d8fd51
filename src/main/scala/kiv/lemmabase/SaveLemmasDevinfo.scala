/*
 * Stores the current proof tree and its goal infos as the proof of the selected lemma. Then it
 * saves the unit's base under its directory lock and puts the new base and system info back into
 * the unit.
 */
package kiv.lemmabase

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint

trait SaveLemmasDevinfo { self: Devinfo =>
  /** Stores the current proof as the proof of its lemma (see Lemmabase.update_lemma) and saves the base. */
  def devinput_update_lemma: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    // A proof must be selected; its name picks the lemma.
    if (!sysinfo.current_proofp) kiv.util.Basicfuns.print_error_fail("No proof selected.")
    val name = sysinfo.proofname
    val tree_info = unit_info.unitinfotreeinfo
    val (sysinfo1, base1) =
      unit_info.unitinfobase.update_lemma(name, tree_info.treeinfotree, tree_info.treeinfoinfos, sysinfo)
    val base2 = base1.save_lemmas(List(name), unit_info.unitinfocursig)
    DialogFct.write_status(Prettyprint.lformat("The proof of ~A is saved.", name))
    // The proof now matches the saved one, so it is marked unchanged.
    put_unitinfo(unit_info.copy(unitinfobase = base2, unitinfosysinfo = sysinfo1.setProofunchangedp(true)))
  }
}
