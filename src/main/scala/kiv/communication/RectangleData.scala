package kiv.communication

/**
 * The selection rectangle in the tree window treeid, at (xcoord, ycoord) with the given width and height.
 */
case class RectangleData(treeid: Int, xcoord: Int, ycoord: Int, width: Int, height: Int)
