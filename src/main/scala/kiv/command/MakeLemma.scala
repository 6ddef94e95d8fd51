package kiv.command

import kiv.gui.DialogFct

object MakeLemma {
  /**
   * Asks for the name of a new lemma: one of the suggestions (pairs of shown text and name) or a
   * name typed in. A name that exists already is checked by the caller.
   */
  def input_make_lemma_tree_select_new_name_str(text: String, suggestions: List[(String, String)], existing: List[String]): String =
    DialogFct.select_elem("Make lemma", text, suggestions, true)
}
