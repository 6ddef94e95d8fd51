package kiv.lemmabase

import scala.collection.mutable.HashMap

object LemmainfoFct {
  /** The date of now, as written into the history of a lemma. */
  def lemma_history_string(): String =
    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())

  /**
   * All lemmas that lem_name uses, directly or through other lemmas, following the first map of
   * the hierarchy (lemma name to the names it uses).
   */
  def trans_uses_hierarchy[A](lem_name: String, lem_hier: (HashMap[String, List[String]], A)): List[String] = {
    val uses = lem_hier._1
    var seen = List[String]()
    var todo = uses.getOrElse(lem_name, Nil)
    while (todo.nonEmpty) {
      val na = todo.head
      todo = todo.tail
      if (!seen.contains(na)) {
        seen = na :: seen
        todo = uses.getOrElse(na, Nil) ::: todo
      }
    }
    seen.reverse
  }
}
