package kiv.prog

import kiv.spec.Theorem

/**
 * The theorems of an enrichment that come from its declarations.
 */
object TheoremsFromDecls {

  /**
   * The theorems of the enrichment together with those its declarations bring. A declaration's
   * own proof obligation is its declaration lemma (a Declarationgoal, see AddLemma), so the
   * declarations add no theorems here; the list is returned as it is.
   */
  def add_theorems_from_decls(theoremlist: List[Theorem], rawdecllist: List[Anydeclaration]): List[Theorem] =
    theoremlist
}
