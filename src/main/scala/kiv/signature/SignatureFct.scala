package kiv.signature

import kiv.module.Module

object SignatureFct {
  /** Makes the signature the module's procedures are written over the current signature. */
  def set_moduleimportsig(mod: Module): Unit = DefNewSig.setcurrentsig(mod.implspecsignature)
}
