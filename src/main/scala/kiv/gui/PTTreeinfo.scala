/*
 * Tracks the state of one displayed proof tree and turns pointer positions and arrow-key moves
 * into node selection, answering each with GUI events sent through DialogFactory. The case class
 * methods hand off to the companion object, which reads layout sizes from params and the node
 * position list and current selection from support. A selection runs from find_node to a highlight
 * rectangle, then node info, and optionally a printed sequent with markings. supp.lastpos holds
 * the selected (x, y, node) entry, and each node's displayed flag is set alongside it.
 * print_sequent_single writes global pretty-printer settings before every print.
 */
package kiv.gui

import kiv.communication._
import kiv.proof._
import kiv.rule._
import kiv.util._
import kiv.printer.Prettyprint._

case class PTTreeinfo(var id: Int,
                      var params: PTParams,
                      var support: PTSupport,
                      var tree: PTTree,
                      var ginfos: List[Goalinfo],
                      var curpremno: Int,
                      var curpremno_x: Int,
                      var curpremno_y: Int,
                      var abbrev: Boolean,
                      var symbexec: Boolean,
                      var wait_mode: Boolean,
                      var current: Boolean,
                      var hidden: Boolean,
                      var painted: Boolean) extends KivType {
  /**
   * Looks up the node under pixel (treex, treey) and shows its sequent in the tree window.
   */
  def print_sequent(treex: Int, treey: Int) {
    PTTreeinfo.print_ext_sequent(this, treex, treey)
  }

  def print_nosequent(treex: Int, treey: Int) {
    PTTreeinfo.print_nosequent(this, treex, treey)
  }
  /**
   * Passing null makes print_newsequent look up the node from the coordinates.
   */
  def print_newsequent(treex: Int, treey: Int) {
    PTTreeinfo.print_newsequent(this, treex, treey, null)
  }

  def tree_view_sequent(inNewWindow: Boolean) {
    PTTreeinfo.view_sequent(this, inNewWindow)
  }
  def tree_show_history() {
    PTTreeinfo.show_history(this)
  }

  def tree_show_goalinfo() {
    PTTreeinfo.show_goalinfo(this)
  }

  /**
   * Does nothing.
   */
  def tree_quit() {}


  def move_rect(direction: String, show: Boolean) {  PTTreeinfo.move_rect(this, direction, show) }

  def request_popup() { PTTreeinfo.request_popup_menu(this)}

  def set_hidden(hid: Boolean) {
    hidden = hid
  }
}

object PTTreeinfo {
  val empty_treeinfo = new PTTreeinfo(0, null, null, null, List(), 0, 0, 0, false, false, false, false, false, true)
  val emptyargisrightonelist : List[String] = List("assign right")

  /**
   * Uses the node width and height as the hit box for every entry of the position list.
   */
  def find_node(x: Int, y: Int, params: PTParams, supp: PTSupport): (Int, Int, PTNode) = {
    val wi = params.nodewidth
    val hei = params.nodeheight
    nearest_position(x, y, wi, hei, supp.poslist)
  }

  /**
   * Returns the first entry in list order whose box strictly contains the point, not the closest
   * one, or null if none does. Example: an entry at (10, 20) with xdist 30 and ydist 15 matches
   * (25, 30), since 15 and 10 are inside. It does not match (10, 30), because xval 0 is not
   * greater than 0.
   */
  def nearest_position(x: Int, y: Int, xdist: Int, ydist: Int, poslist: List[(Int, Int, PTNode)]): (Int, Int, PTNode) = {
    def nearest_position_impl(x: Int, y: Int, poslist: List[(Int, Int, PTNode)]): (Int, Int, PTNode) = {
      var minpos: (Int, Int, PTNode) = null
      var li = poslist
      while ((li != Nil) && (minpos == null)) {
        val xval: Int = x - li.head._1
        val yval: Int = y - li.head._2
        if ((xval > 0) && (yval > 0) && (xval < xdist) && (yval < ydist)) minpos = li.head
        li = li.tail
      }
      minpos
    }

    nearest_position_impl(x, y, poslist)
  }



  /**
   * The rectangle geometry comes from PaintTree.compute_rectangle, using the node position, node
   * size and spacing.
   */
  def draw_rectangle(id: Int, pos: (Int, Int), wi: Int, hei: Int, distwi: Int, disthei: Int) {
    val rectangle: RectangleData = PaintTree.compute_rectangle(id, pos, wi, hei, distwi, disthei)
    DialogFactory.getInstance().jkiv_send_scala(new DrawRectangleEvent(
      rectangle.treeid, rectangle.xcoord, rectangle.ycoord, rectangle.width, rectangle.height))
  }

  def remove_rectangle(id: Int) {
    DialogFactory.getInstance().jkiv_send_scala(new RemoveRectangleEvent(id))
  }


  /**
   * A null entry sends an all-false info event, which leaves the GUI with no node to act on.
   */
  def send_node_info(id: Int, slp: (Int, Int, PTNode), params: PTParams) {
    if (slp == null) {
      DialogFactory.getInstance().jkiv_send_scala(new TreeNodeInfoEvent(id, false, None, false, false, false, false, false, false, false))
      return
    }
    val slp_pnode = slp._3
    val tree = slp_pnode.real_tree
    // prune is true when the node has a real tree that is not a bare sequent, that is, a rule was
    // applied there.
    val prune = ((tree != null) && (! tree.seqp))
    val ginfo = (slp_pnode.ginfo != null)
    // z marks an open leaf: the node has no subtrees and is not closed.
    val z = ((slp_pnode.sub_t == Nil) & (! slp_pnode.closed))
    val validation = (tree.valtree != null)
    val collapsed = (slp_pnode.collapsed)
    // A node can be collapsed or expanded if it is already collapsed or has children.
    val collapseable = collapsed || (slp_pnode.sub_t != Nil)

    val comment = slp_pnode.comment
    // An empty comment still counts as editable but not as present.
    val has_comment = (comment != null) && (comment != "")
    val editable_comment = (comment != null)
    val opthistory = if (prune && tree.comment.cosicommentp) Some(tree.comment.comhist) else None
    DialogFactory.getInstance().jkiv_send_scala(new TreeNodeInfoEvent(id, prune, opthistory, z, ginfo, validation, collapsed, collapseable,
      has_comment, editable_comment))
  }

  /** param get_fmaposses_from_arg:
    *  given a rulearg, return the formula positions contained therein
    **/
  def get_fmaposses_from_arg(arg: Rulearg): List[Fmapos] =
    // The first matching argument kind wins. List arguments are flattened recursively, and a
    // position-plus-argument contributes its own position before the nested ones. An int-bool
    // argument is read as an antecedent position. Exactly two ints become an antecedent position
    // followed by a succedent position. Any other argument gives an empty list.
    if (arg.fmaposargp) List(arg.thefmapos)
    else if (arg.fmaposargargp) arg.thefmapos :: get_fmaposses_from_arg(arg.therulearg)
    else if (arg.fmafmaposargp) List(arg.thefmapos)
    else if (arg.whileinvariantargp) List(arg.thefmapos)
    else if (arg.whileinvariantextargp) List(arg.thefmapos)
    else if (arg.rulearglistp) Primitive.FlatMap(get_fmaposses_from_arg _, arg.therulearglist)
    else if (arg.fmaposlistargp) arg.thefmaposlist
    else if (arg.inserteqargp) List(arg.inserteqfmapos)
    else if (arg.intboolargp) List(new Fmapos(Leftloc, arg.intboolint))
    else if (arg.casedargp) List(arg.casedpos)
    else if (arg.exrargp) List(arg.exrpos)
    else if (arg.intsargp&&arg.theints.length.equals(2)) List(new Fmapos(Leftloc, arg.theints(0)), new Fmapos(Rightloc,arg. theints(1)))
    else List()

  /**
   * Returns the paths a rule argument points at, later used as rule markings.
   */
  def get_paths_from_arg(rulename: String, arg: Rulearg): List[List[Int]] = {
    val fmaposses = if(arg.emptyargp)
      // An empty argument is guessed from the rule name: "all right" ends with "right" and so
      // gives succedent formula 1. A name ending in neither suffix gives nothing.
      if(MoreStringFct.string_ends_with(rulename, "left")) List(new Fmapos(Leftloc,1))
      else if (MoreStringFct.string_ends_with(rulename, "right")) List(new Fmapos(Rightloc,1))
      else List()
    else get_fmaposses_from_arg(arg)
    // Fallbacks apply only when there are no formula positions. Rewrite arguments supply their own
    // paths. An argument list of at least two elements whose head is an ints argument gives those
    // ints as a single path.
    if(fmaposses.nonEmpty) PaintTreeBasic.fmaposses_to_paths(fmaposses)
    else if(arg.anyrewriteargp) arg.rewritepathsplus._1
    else if (arg.rulearglistp) { val rulearglist = arg.therulearglist; if(rulearglist.nonEmpty && rulearglist.tail.nonEmpty)
      if(rulearglist.head.intsargp) {
        List(rulearglist.head.theints)
      }
      else List()
    else List()
    }
    else List()
  }


  /**
   * Returns the width in characters, the height in lines, the text, the markings and the context
   * tree used to place those markings.
   */
  def print_sequent_single(seq: Seq, com: Comment, gi: Goalinfo, previous_seq: Seq): ((Int,Int,String,List[Marking]), ContextNode) = {

    // These globals are set here and stay in force for any later pretty-printing.
    pp_line_length = PaintTree.sy_sequent_line_length
    PaintTree.pp_tree_abbreviation_mode = true

    var c_tree: ContextNode = null

    // For the null sequent, the goal type info is printed instead (used declaration, used
    // generation, or a well-founded order), and no markings are produced.
    val result = if (seq == Seq.null_seq) {
      val gti: Goaltypeinfo = if (gi != null) gi.goaltypeinfo else null
      val str: String = if(gti == null) { xpp_truncated(seq, 0,PaintTreeBasic._max_sequent_lines_,true) }
        else if (gti.localdecltypeinfop) { val pe = xpp_trunc(gti.theuseddecl, 0,PaintTreeBasic._max_sequent_lines_,true)._1; c_tree = pe.ctxt.ctxttree; pe.out.toString }
        else if (gti.localgentypeinfop) { val pe = xpp_trunc(gti.theusedgen, 0,PaintTreeBasic._max_sequent_lines_,true)._1; c_tree = pe.ctxt.ctxttree; pe.out.toString }
        else if (gti.locallessprdtypeinfop) { xformat("~A : ", List(gti.theusedlessprd)) + xformat("~{~A~^ \u00d7 ~} well-founded", List(gti.theusedlessprd.typ.typelist)) }
      else { val pe = xpp_trunc(seq, 0,PaintTreeBasic._max_sequent_lines_,true)._1; c_tree = pe.ctxt.ctxttree; pe.out.toString }
      val nls = StringFct.countchar('\n', str)
      // A single-line text is as wide as its length; otherwise the full line length is used.
      // Example: "a\nb" has one newline, so w is pp_line_length and h is 2.
      val w = if(nls == 0){str.length} else pp_line_length
      val h = 1 + nls
      (w, h, str, Nil)
    }

    else {
      val mypped = xpp_trunc(seq, 0, PaintTreeBasic._max_sequent_lines_,true)
      val pe = mypped._1
      val truncated = mypped._2
      c_tree = pe.ctxt.ctxttree
      val str = pe.out.toString
      val nls = StringFct.countchar('\n', str)
      val w = if (nls == 0) {
        str.length
      } else pp_line_length
      val h = 1 + nls
      // Formulas present in seq but not in the parent's sequent become paths [0, 0, i] in the
      // antecedent or [1, 0, i] in the succedent. The index i is taken in the current sequent, so
      // duplicate formulas share the first index.
      val changedfmapaths = {
        if (previous_seq == null) Nil else {
          val ant_fmas = seq.ant
          val suc_fmas = seq.suc

          val dant = Primitive.detdifference(ant_fmas, previous_seq.ant)
          val dsuc = Primitive.detdifference(suc_fmas, previous_seq.suc)
          val antpaths = for (phi <- dant) yield List(0, 0, ant_fmas.indexOf(phi))
          val sucpaths = for (phi <- dsuc) yield List(1, 0, suc_fmas.indexOf(phi))
          antpaths ::: sucpaths
        }
      }

      // Applied paths come only from a cosi comment, meaning a rule application with a history.
      val appliedpaths: List[List[Int]] = if(com != null && com.cosicommentp) get_paths_from_arg(com.comhist.histrulename, com.comhist.histrulearg) else Nil
      // The paths are split into three disjoint groups: both changed and applied, only applied,
      // and only changed. Each group gets its own mark kind.
      val bothpaths = Primitive.detintersection(appliedpaths, changedfmapaths)
      val onlyappliedpaths = Primitive.detdifference(appliedpaths, bothpaths)
      val onlychangedpaths = Primitive.detdifference(changedfmapaths, bothpaths)
      // Path warnings are raised only when the print was not truncated.
      val warn = !truncated
      val changedpathsmarkings = PaintTreeBasic.paths_to_markings(onlychangedpaths, c_tree, ChangedMark, warn)
      val changedandlastpathsmarkings = PaintTreeBasic.paths_to_markings(bothpaths, c_tree, RuleChangedMark, warn)
      val lastpathsmarkings = PaintTreeBasic.paths_to_markings(onlyappliedpaths, c_tree, RuleMark, warn)
      val markings = changedpathsmarkings ::: changedandlastpathsmarkings ::: lastpathsmarkings
      (w, h, str, markings)
    }

    (result, c_tree)
  }

    def print_ext_sequent(info: PTTreeinfo, x: Int, y: Int) {
      print_ext_sequent(info, x, y, null)
    }
    // With no node under the pointer, any previous highlight is removed and the selection is
    // cleared. Otherwise the selection moves to the new entry before anything is drawn or printed.
    def print_ext_sequent(info: PTTreeinfo, x: Int, y: Int, pos0: (Int, Int, PTNode)) {
    val params = info.params
    val supp = info.support
    val slp = supp.lastpos
    val wi = params.nodewidth
    val hei = params.nodeheight
    val wid = params.distwidth
    val heid = params.distheight

    val pos = if (pos0 != null) pos0 else find_node(x, y, params, supp)

    if (pos == null) {
      if (slp == null) return
      remove_rectangle(info.id)
      slp._3.displayed = false
      supp.lastpos = null
      return
    }
    pos._3.displayed = true
    if (slp != null) slp._3.displayed = false
    supp.lastpos = pos
    draw_rectangle(info.id, (pos._1, pos._2), wi, hei, wid, heid)
    send_node_info(info.id, pos, params)

    val real = pos._3.real_tree
    val gi = pos._3.ginfo
    val seq = real.concl
    // A bare sequent node carries no rule comment, so it gets no rule markings.
    val comm = if(real.seqp) null else real.comment
    val tp = pos._3.treepos
    // The parent's conclusion is reached by dropping the last step of the tree position. The root
    // has no parent, so prevseq stays null and nothing is marked as changed.
    val prevseq = if (tp == Nil) null else PaintTree.tree_select(info.tree, tp.init).concl
    val rname = PaintTree.get_short_comment(pos._3, params)
    val title = params.title
    val valflag = (real.valtree != null)

    val ((width, height, str, markings), ctxttree) = print_sequent_single(seq, comm, gi, prevseq)
    val name = if(title != null && title != "") title
      else "Sequent"

    tree_ext_sequent(info.id, seq, name, if(rname != null) rname else "",  width, height, valflag, str, markings, ctxttree)
  }

  def tree_ext_sequent(id: Int, seq: Seq, name: String, comm: String, width: Int, height: Int, valflag: Boolean, seq_str: String, markings: List[Marking], ctxt: ContextNode) {
    DialogFactory.getInstance().jkiv_send_scala(new ShowTreeSequentEvent(name, id, comm, new Sequent(seq_str, seq, markings, ctxt)))
  }


  /**
   * Selects the node under the pointer without printing its sequent.
   */
  def print_nosequent(info: PTTreeinfo, x: Int, y: Int) {
    val params = info.params
    val supp = info.support
    val slp = supp.lastpos
    val wi = params.nodewidth
    val hei = params.nodeheight
    val wid = params.distwidth
    val heid = params.distheight

    val pos = find_node(x, y, params, supp)

    if (pos == null) {
      if (slp == null) return
      remove_rectangle(info.id)
      slp._3.displayed = false
      supp.lastpos = null
      return
    }

    if (slp == null) {
      pos._3.displayed = true
      draw_rectangle(info.id, (pos._1, pos._2), wi, hei, wid, heid)
      supp.lastpos = pos
      send_node_info(info.id, pos, params)
      return
    }
    else if (slp.eq(pos)) return
    else {
      slp._3.displayed = false
      pos._3.displayed = true
      draw_rectangle(info.id, (pos._1, pos._2), wi, hei, wid, heid)
      supp.lastpos = pos
      send_node_info(info.id, pos, params)
    }
  }

  /**
   * Reuses the current selection; nothing happens when no node is selected.
   */
  def view_sequent(info: PTTreeinfo, inNewWindow: Boolean) {
    val supp = info.support
    val slp = supp.lastpos
    if (slp != null) {
      val x = slp._1
      val y = slp._2
      if(!inNewWindow) print_ext_sequent(info, x, y, slp)
      else print_newsequent(info, x, y, slp)
    }
  }


  /**
   * Opens a separate numbered sequent window for the node.
   */
  def print_newsequent(info: PTTreeinfo, x: Int, y: Int, pos0: (Int, Int, PTNode)) {
    val params = info.params
    val supp = info.support
    val pos = if (pos0 != null) pos0 else find_node(x, y, params, supp)
    if (pos == null) return
    val wi = params.nodewidth
    val hei = params.nodeheight

    // The shared window counter is incremented on each call, so each new window gets the next
    // number.
    PaintTree.numseqwin = PaintTree.numseqwin + 1
    val n = PaintTree.numseqwin

    val xk = pos._1
    val yk = pos._2

    val real = pos._3.real_tree
    val gi = pos._3.ginfo
    val tp = pos._3.treepos
    val comm = if(real.seqp) null else real.comment
    val prevseq = if (tp == Nil) null else PaintTree.tree_select(info.tree, tp.init).concl
    val rname = PaintTree.get_short_comment(pos._3, params)
    // The window is placed just right of the node. Example: a node at x 100 with width 60 gives
    // xpos 163.
    val xpos = xk + wi + 3
    val ypos = yk + PaintTreeBasic.floor(hei, 2) + 5
    val valflag = (real.valtree != null)
    val seq = real.concl
    val ((width, height, seqstring, markings), contexttree) = print_sequent_single(seq, comm, gi, prevseq)
    tree_newsequent(info.id, if(rname != null) rname else "", n, xpos, ypos, "CTText", "", valflag, seqstring, seq,markings, contexttree)
  }

  def tree_newsequent(id: Int, name: String, num: Int, x: Int, y: Int, colortext: String, comm: String,
                      valflag: Boolean, seq_str: String, seq: Seq, markings: List[Marking], ctxt: ContextNode) {
     DialogFactory.getInstance().jkiv_send_scala(new ShowNewSequentEvent(name, id, colortext, new Sequent(seq_str, seq, markings, ctxt), "", num,  x, y))
  }



  /**
   * Shows the rule history of the selected node. Only nodes with an applied rule have one.
   */
  def show_history(info: PTTreeinfo) {
    val params = info.params
    val supp = info.support
    val pos = supp.lastpos
    val ginfos = info.ginfos
    if (pos != null) {
      val pnode = pos._3
      val tree = pnode.real_tree
      if ((tree == null) || (tree.seqp)) return
      else {
        val comm = tree.comment
        var localsimps: List[(Seq, Goalinfo)] = Nil

        if(! PaintTree._show_local_simprules_) {
          val subtrees = tree.subtr
          // The premise offset within the rule's subtrees is the node's premno minus the tree's
          // premno. A negative offset is reported as a user error.
          val prempos = pnode.premno - tree.premno
          if (prempos < 0) throw Usererror(List("illegal negative premno in show_history"))
          localsimps = PaintTree.divide_localsr_realsubtr(prempos, subtrees, ginfos)._1
        }
        val pr_com = PaintTree.pp_comment(comm, localsimps)

        // Window number -1 at (0, 0) with no sequent and no markings is used for text-only
        // windows.
        tree_newsequent(info.id, "History", -1, 0, 0, "CTText", "", false, pr_com, null, Nil, null)
      }
      return
    }
  }

  /**
   * Does nothing unless the selected node has goal info.
   */
  def show_goalinfo(info: PTTreeinfo) {
    val supp = info.support
    val pos = supp.lastpos
    if (pos != null) {
      val pnode = pos._3
      val ginfo = pnode.ginfo
      if (ginfo == null) {
        return
      }
      else {
        val pr_ginfo = ginfo.pp_goalinfo
        tree_newsequent(info.id, "Goalinfo", -1, 0, 0, "CTText", "", false, pr_ginfo, null, Nil, null)
      }
      return
    }
  }


  /**
   * Opens the popup only when a node is selected.
   */
  def request_popup_menu(info: PTTreeinfo) {
    val params = info.params
    val supp = info.support
    val slp = supp.lastpos
    if (slp == null) return

    val tree = slp._3.real_tree
    show_proof_popup(info.id)
  }
  def show_proof_popup(id: Int) {
    DialogFactory.getInstance().jkiv_send_scala(new ShowProofPopupEvent(id))
  }

  // moves the selection from the last selected node to a neighbouring node
  def move_rect(info: PTTreeinfo, direction: String, show: Boolean) {
    // The root is recognised by reference to supp.nodes. Any other node's father is the
    // position-list entry whose tree position equals this node's position minus its last step.
    val supp = info.support
    val pnodes = supp.nodes
    val slp = supp.lastpos
    if (slp != null) {
      val pnode = slp._3
      val sons = pnode.sub_t
      val father =
        if(pnode eq pnodes) null //root now
        else {
          val treepath = pnode.treepos
          val fatherspath = treepath.init
          val fathbag = supp.poslist.find(fatherspath == _._3.treepos)
          if(fathbag.isDefined) fathbag.get._3 else null}
      val fathers_sons = if(father==null) List() else father.sub_t
      val posinfathers_sons = Primitive.position(pnode, fathers_sons)
      val newselpnode =
      // "up" prefers the first son that is not closed, then the first son with no goal info or an
      // open goal, then the first son. It gives null when there are no sons.
      if(direction == "up") sons.find(x => ! x.closed) match {
        case Some(pnode) => pnode
        case None =>
        sons.find((y:PTNode) => (y.ginfo==null) || (! PaintTreeBasic.is_closed_goal(y.ginfo))) match {
          case Some(pnode) => pnode;
          case None => if(sons!=Nil) sons.head else null;}
      }
      else if(direction == "down") father
      else if(direction == "left")
        // "left" and "right" step to the neighbouring son of the father. The root has no father,
        // so it has no siblings to move to.
        if(posinfathers_sons > 0) Basicfuns.get(posinfathers_sons - 1, fathers_sons) else null
      else if(direction == "right")
        if(posinfathers_sons < fathers_sons.length - 1) Basicfuns.get(posinfathers_sons + 1, fathers_sons)
          else null else null
      if(newselpnode != null) {
        // The new selection goes through the pointer path at 5 pixels inside the node's corner, so
        // the strict hit test in nearest_position finds it.
        if(show)
          print_ext_sequent(info, 5 + newselpnode.abx, 5 + newselpnode.aby)
        else
          print_nosequent(info, 5 + newselpnode.abx, 5 + newselpnode.aby)
      }
    }
  }

}
