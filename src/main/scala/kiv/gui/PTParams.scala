package kiv.gui

/**
 * The parameters of a drawn tree: the switches (show lemma names, upside down, LaTeX layout,
 * number the nodes), and the sizes that the painter computes: of nodes, gaps, lines, the tree in
 * nodes (relx, rely), the window and its border; the height at which the tree is pruned (at first
 * PaintTreeBasic._max_tree_height_, above which the user is asked) and whether node texts are written next to the nodes.
 */
class PTParams(var show_lemma_names: Boolean, var reverse: Boolean, var latex: Boolean, var number_nodes: Boolean) {
  var title: String = ""
  var nodewidth: Int = 0
  var nodeheight: Int = 0
  var distwidth: Int = 0
  var distheight: Int = 0
  var linewidth: Int = 0
  var relx: Int = 0
  var rely: Int = 0
  var xmapborder: Int = 0
  var ymapborder: Int = 0
  var windowwidth: Int = 0
  var windowheight: Int = 0
  var windowsize: (Int, Int, Int, Int) = (0, 0, 0, 0)
  var maxtreeheight: Int = PaintTreeBasic._max_tree_height_
  var textnext: Boolean = false
}
