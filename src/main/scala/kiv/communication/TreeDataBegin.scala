package kiv.communication

/**
 * The tree is drawn anew, in a new window unless dont_open_window; colors names the colors that
 * the nodes' and lines' color numbers index.
 */
case class TreeDataBegin(dont_open_window: Boolean, colors: List[String]) extends TreeDataData
