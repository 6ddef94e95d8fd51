package kiv.spec

import kiv.prog.Proc

trait ApplyMappingProc {
  self: Proc =>

  /** The procedure the mapping maps it to, else the procedure with its type mapped. */
  def ap_hmap(hmap: Sigmap): Proc = hmap.procmap.get(this) match {
    case Some(p) => p
    case None =>
      val pt = proctype.ap_hmap(hmap.sortmap)
      if (pt eq proctype) this else Proc(procsym, pt, determp)
  }
}
