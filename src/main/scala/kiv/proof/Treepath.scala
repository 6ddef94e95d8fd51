package kiv.proof

import kiv.util.KivType

/** Path from the root of a proof tree to a node: the list of subtree indices. */
case class Treepath(thetreepath: List[Int]) extends KivType

object Treepath {
  val empty_treepath: Treepath = Treepath(Nil)
}
