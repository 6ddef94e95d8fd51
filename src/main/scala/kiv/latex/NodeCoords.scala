package kiv.latex

import kiv.util.KivType

/** A node of a painted proof tree: its position, its goal number and its path in the tree. */
case class NodeCoords(x: Int, y: Int, goalno: Int, path: List[Int]) extends KivType
