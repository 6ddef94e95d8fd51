package kiv.rule

import kiv.kivstate.Options
import kiv.proof.{Goalinfo, Tree}
import kiv.simplifier.{Csimprule, Datasimpstuff}

/** Normalisation of the dynamic logic formulas of a rule step's new premises. */
object DLNormalize {
  /**
   * Simplifies the dynamic logic formulas of the premises of the tree whose numbers start at
   * first (the premises before are the lemma premises, whose goalinfos come first): the tree
   * extended by the normalisation steps, the simplifier rules used, and the goalinfos of all its
   * premises (lemma goalinfos first).
   */
  def dl_simplify_tree_from(first: Int, lemgoalinfos: List[Goalinfo], tree: Tree, infos: List[Goalinfo],
                            simpstuff: Datasimpstuff, options: Options): (Tree, List[Csimprule], List[Goalinfo]) =
    // no normalisation steps are added: the premises stay as the rule made them
    (tree, Nil, lemgoalinfos ::: infos)
}
