package kiv.spec

import kiv.prog.Proc

trait ApplyMorphismProc {
  self: Proc =>

  /** The procedure renamed by the morphism, else with its type renamed. */
  def ap_morphism(morphism: Morphism): Proc =
    morphism.symrenlist.find(r => r.procrenp && r.proc == this) match {
      case Some(r) => r.renproc
      case None =>
        val pt = proctype.ap_morphism(morphism)
        if (pt eq proctype) this else Proc(procsym, pt, determp)
    }
}
