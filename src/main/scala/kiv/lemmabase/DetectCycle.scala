package kiv.lemmabase

import kiv.util.Basicfuns.fail

/** Cycles in the graph of lemmas and the lemmas their proofs use. */
object DetectCycle {
  /**
   * Using the lemmas lem_names in the proof of lemname closes a cycle if lemname is reached from
   * one of them along the uses in graph (lemma name, names it uses). Returns such a path, from the
   * used lemma to lemname; fails if there is no cycle.
   */
  def detect_cycle(lemname: String, lem_names: List[String], graph: List[(String, List[String])]): List[String] = {
    val uses = graph.toMap
    var visited = Set[String]()
    def search(na: String, path: List[String]): Option[List[String]] =
      if (na == lemname) Some((na :: path).reverse)
      else if (visited.contains(na)) None
      else {
        visited += na
        uses.getOrElse(na, Nil).iterator.map(search(_, na :: path)).find(_.isDefined).flatten
      }
    lem_names.iterator.map(search(_, Nil)).find(_.isDefined).flatten.getOrElse(throw fail)
  }

  /** Names of the lemmas among linfos that lie on a cycle of the uses of the lemmas in graphlinfos. */
  def detect_any_circle_lemmas(linfos: List[Lemmainfo0], graphlinfos: List[Lemmainfo0]): List[String] = {
    val graph = graphlinfos.map(x => (x.lemmaname, if (x.weakvalidp) x.usedlemmas else List[String]()))
    val uses = graph.toMap
    linfos.map(_.lemmaname).filter(na =>
      try { detect_cycle(na, uses.getOrElse(na, Nil), graph); true }
      catch { case _: Throwable => false })
  }
}
