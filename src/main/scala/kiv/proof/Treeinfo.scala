package kiv.proof

import kiv.util.KivType

/** The current proof tree together with the goalinfos of its premises. */
case class Treeinfo(treeinfotree: Tree, treeinfoinfos: List[Goalinfo]) extends KivType
