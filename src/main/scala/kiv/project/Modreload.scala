package kiv.project

object Modreload {
  /**
   * Asks whether to save the theorem base after reloading a module, with the infos about the
   * theorems that became siginvalid; fails if not.
   */
  def change_and_save_base_confirm[A](str: String, siginvalidmsgs: List[A]): Unit =
    Reload.reload_specification_confirm(str, siginvalidmsgs)
}
