package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, Save, file}
import kiv.kivstate.Devinfo

trait LocksDevinfo {
  self: Devinfo =>

  /**
   * Removes the proved state locks that the units hold: in every unit of the project, the lock
   * paths (chains of units whose proofs use a theorem) that contain one of the units.
   */
  def delete_provedstatelocks_units(lock_units: List[Unitname]): Devinfo = {
    if (lock_units.nonEmpty)
      devinfodvg.devnonlibunits.foreach(u => {
        val dir = unitdir(u)
        val filename = Directory.concdir(Directory.concdir(dir.truename(), GlobalFileDirNames.lemma_subdirectory), "provedstate")
        if (file.file_existsp(filename)) {
          val locks = kiv.gui.file.load_provedstatelocks_til_ok(dir)
          val newlocks = locks.map { case (th, paths) => (th, paths.filterNot(_.exists(lock_units.contains))) }
            .filter(_._2.nonEmpty)
          if (newlocks != locks) Save(newlocks, filename)
        }
      })
    self
  }
}
