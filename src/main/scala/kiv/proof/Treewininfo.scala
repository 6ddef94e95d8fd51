package kiv.proof

import kiv.util.KivType

/**
 * An extra proof window: its id, whether it shows a proof version, the tree and its proofinfo,
 * the lemma name, whether it is kept open when the others close, and the version.
 */
case class Treewininfo(treewinid: Int, treewinversionp: Boolean, treewintree: Tree, treewininfo: Proofinfo,
                       treewinname: String, treewinkeepp: Boolean, treewinversion: String) extends KivType
