package kiv.command

/** The context menus of goals. */
object Context {
  /** the menus for a formula of the goal */
  def cmenu_topfma: List[ContextFct.Ctxtmenu] = ???
  /** the menus for several formulas of the goal */
  def cmenu_topfmas: List[ContextFct.Ctxtmenu] = ???
  /** the entries that are applied without asking */
  def ctxt_dontasklist: List[String] = ???
}
