/*
 * Wraps a List[Theorem], reachable through the companion's implicit conversion, to rename theorems
 * and to filter them by their used-for entries. make_unique_theorems cleans names and passes the
 * result to new_names_for_theorems, which assigns new names by position; the find methods only
 * filter.
 */
package kiv.spec

import kiv.fileio.LoadFctTheoremList
import kiv.gui.EditTheoremList
import kiv.latex.LatexSpecificationTheoremList
import kiv.lemmabase.Lemmainfo
import kiv.util.{LegalNames, ListFct, Primitive}

object TheoremList {
  implicit def toTheoremList(theoremlist: List[Theorem]): TheoremList =
    new TheoremList(theoremlist)
}

class TheoremList(val theoremlist: List[Theorem])
    extends LatexSpecificationTheoremList
    with LoadFctTheoremList
    with EditTheoremList {

  def make_unique_theorems(xtra_exs: List[String]): List[Theorem] = {
    val theos =
      theoremlist.map(x =>
        x.setTheoremname(LegalNames.remove_special_characters(x.theoremname)))
    val in_names = theos.map(_.theoremname)
    // The names get_dups_once returns for the cleaned names, plus the caller's extra names, are
    // passed to new_udnames as names to avoid.
    val strs     = ListFct.get_dups_once(in_names) ::: xtra_exs
    TheoremList.toTheoremList(theos).new_names_for_theorems("", strs)
  }

  def new_names_for_theorems(prefix: String, ex_names: List[String]): List[Theorem] = {
    val news = Lemmainfo.new_udnames(prefix, theoremlist.map(_.theoremname), ex_names)
    // Map2 pairs names and theorems by position, so the i-th theorem gets the i-th name from
    // new_udnames.
    Primitive.Map2((x: String, q: Theorem) => q.setTheoremname(x), news, theoremlist)
  }

  def find_bad_used_fors: List[Theorem] =
    // Keeps a theorem only when the second part of partition_usedfors is non-empty.
    theoremlist.filterNot(_.partition_usedfors._2.isEmpty)

  // theorems whose used-for entries include anything outside the known keywords
  def find_unknown_used_fors: List[Theorem] =
    // Dropping empty differences keeps only theorems with at least one entry outside the list
    // below.
    theoremlist.filterNot(n_seq =>
      Primitive
        .detdifference(n_seq.theoremusedfors,
                       List("s",
                            "ls",
                            "as",
                            "ss",
                            "las",
                            "lss",
                            "ws",
                            "lws",
                            "elim",
                            "forward",
                            "localforward",
                            "cut",
                            "localcut",
                            "tl",
                            "cp",
                            "criticalpair",
                            "smt",
                            "nosmt"))
        .isEmpty)

}
