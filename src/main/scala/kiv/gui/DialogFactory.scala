package kiv.gui

/**
 * Holds the user interface's implementation of JKIVDialogInterface, which the prover's start
 * registers.
 */
object DialogFactory {
  @volatile private var instance: JKIVDialogInterface = null

  def setInstance(dialog: JKIVDialogInterface): Unit = instance = dialog

  def getInstance(): JKIVDialogInterface =
    if (instance == null) throw new IllegalStateException("No user interface has been registered")
    else instance
}
