/*
 * Lays out proof trees and Ntrees as node-and-line diagrams and sends them to the tree dialog. The
 * pptree/updatetree entry points copy options into object-level flags. paint_tree_internal then
 * looks up the stored PTTreeinfo, offers pruning through check_treeheight and calls
 * paint_tree_internal2. That runs make_pt, setup and place for relative positions, converts them
 * to pixels in paint_maptree, sends the TreeData and stores the result. All counters, sizes and
 * reuse markers are mutable fields of this object, so one paint must finish before the next
 * starts; collapse, focus and rule marking later work on the stored layout.
 */
package kiv.gui

import kiv.communication.{LineData, NodeData, RectangleData, TreeData, TreeDataBegin, TreeDataData, TreeDataUpdate}
import kiv.communication.ContextNode
import kiv.instantiation.Instlist
import kiv.latex.NodeCoords
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.rule._
import scala.collection.mutable
import kiv.util.Basicfuns._
import kiv.util.Destrfuns._
import kiv.util.Primitive._
import kiv.util.StringFct
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.simplifier._
import kiv.kivstate.Options
import PaintTreeBasic._
import kiv.printer.Prettyprint.{lformat, xformat}



object PaintTree {

  /**
   * Fetches the dialog from DialogFactory anew on each call.
   */
  def theJkivDialog : JKIVDialogInterface = DialogFactory.getInstance()

  /**
   * When set, the layout and paint steps print trace lines to standard output.
   */
  var debug = false

  /*
   needed in setup:
   relheight:    absolute height of tree in relative coordinates
   relwidth:     absolute width of tree in relative coordinates
   (i.e. maximal offset %+% relative coordinate length)
   relative means here measured in the number of nodes
   */
  var _rel_height_ = 0;
  var _rel_width_ = 0;

  /*
   important: goal_no is the number of nodes (conclusion and premises)
   - every comment has a goal number (if a comment exists)
   - if a new comment is created in 'make-pt', the content is the
   current 'goalno'
   */

  var _goal_no_ = 0 // goal numbers are needed to access the comments
  /**
   * Pre-order counterpart of the goal number: make_pt_complex takes the conclusion's number before
   * visiting children, and make_pt_maxheight skips ahead by the pruned subtree's node count. This
   * is the number shown when nodes are numbered.
   */
  var _seq_no_ = 0
  //number of goalnodes of last tree
  var _old_goal_no_ = 0
  /*
   premno:  number of premise starting from 0
   */
  var _prem_no_ = 0
  // _prem_ginfos_ is a global var storing the proof infos for every premise
  var _prem_ginfos_ = Nil : List[Goalinfo]
  var _old_prem_ginfos_ = Nil : List[Goalinfo]
  /**
   * First 1-based premise index at which the old and new Goalinfo lists differ (from
   * first_different_goalinfo). make_pt reuses an old node only when that node's premno is below
   * this index.
   */
  var _prem_ginfo_change_at_premno_ = -1

  /*
   reusethisproof:       a flag if the proof tree has been changed or not
   stillunchanged:       to indicate that the proof tree hasn't been changed so far
   (first change yields the premise this change takes place at)
   */
  var _still_unchanged_ = false
  var _first_changed_node_goalno_ = 0
  /**
   * Upper end of the changed goal-number range. compute_abs_values raises it when a node moves or
   * its displayed data changed, and on an update only nodes and lines inside the range are
   * emitted.
   */
  var _last_changed_node_goalno_ = 0

  // _height_changed_ is a flag which tells whether the height of the
  // real_tree changed
  var _height_changed_ = true

  // initialized in init_paint_tree to the value of _still_unchanged_
  var _reuse_this_proof_ = true

  /**
   * Copied from the redraw argument. It makes make_pt's reuse test compare goal numbers against
   * _collapse_pnode_ instead of comparing tree identity.
   */
  var _redraw_ = true

  /**
   * Node being collapsed or expanded by tree_collapse, set only for the duration of that redraw.
   * While it is set, compute_abs_values takes focus coordinates from this node alone.
   */
  var _collapse_pnode_ : PTNode = null
  var _collapsed_processed_ = false

  /**
   * Set while make_pt_complex visits the subtrees of an expanded node, so closed branches below it
   * are not collapsed automatically. It is restored after the children.
   */
  var _expand_ : Boolean = false

  // vars to get absolute coordinates of selected sequent
  // _curpremno_ is set at start, _curpremno_x_ and _curpremno_y_ after paint_tree_internal2
  var _curpremno_ = 0

  var _curpremno_x_ = 0
  var _curpremno_y_ = 0

  /**
   * True until compute_abs_values has found the node to focus for _curpremno_.
   */
  var _looking_for_curpremno_abs_coords_ = false
  /**
   * Premise number that get_abs_coords_for_premno searches for; focus_proof_tree sets it.
   */
  var _premno_to_find_ = 0

  /**
   * Parameters of the paint in progress; paint_tree_internal replaces them before layout starts.
   */
  var _params_ = new PTParams(true, false, false, false)

  /**
   * Root PTNode of the most recent layout.
   */
  var tree_nodes :PTNode = null

  var minpos = 0

  var numseqwin = 1
  var maxtreepath : List[Int] = Nil
  var _abbrev_ = false
  var _symbexec_ = false
  var _current_ = false

 //set by param
  var _show_local_simprules_ = false

  // node and distance sizes, set by init_paintvars
  var _nw_ = 0
  var _nh_ = 0
  var _dw_ = 0
  var _dh_ = 0
  /**
   * Sums, halves and quarters (halved with floor) are cached so abs_x, abs_y and the node adders
   * need no size arithmetic per node.
   */
  var _nw_plus_dw_ = 0
  var _nh_plus_dh_ = 0
  var _nw2_ = 0
  var _nh2_ = 0
  var _nw4_ = 0
  var _nh4_ = 0
  var _dw2_ = 0
  var _dh2_ = 0
  var _lw_ = 0
  var _lw2_ = 0
  /**
   * Reversed orientation: abs_y then measures from the window height, and lines attach at the
   * opposite node edges.
   */
  var _rev_ = false

  // treeinfo table (client side)

  var treeinfomap : mutable.Map[Int,PTTreeinfo] = mutable.Map.empty

  /**
   * Returns null rather than failing for an unknown id.
   */
  def find_treeinfonull(id : Int) : PTTreeinfo = synchronized{
    if (treeinfomap.isDefinedAt(id))
      treeinfomap(id)
    else null
  }

  def add_treeinfo(ti : PTTreeinfo) : Unit = synchronized{
    treeinfomap += (ti.id -> ti)
  }

  def delete_treeinfo(id : Int) : Unit = synchronized{
    treeinfomap -= id
    
  }

  /**
   * Returns -1 for an empty table, otherwise whichever key the map yields first.
   */
  def get_some_treeinfoid : Int = synchronized{
    if (treeinfomap.isEmpty) -1 else treeinfomap.head._1
  }

  def all_treeinfoids : List[Int] = synchronized{
    treeinfomap.keys.toList
  }

  /**
   * Throws fail for an unknown id; several callers wrap it in orl to get a default instead.
   */
  def find_treeinfo(id : Int) : PTTreeinfo = {
    val ti = find_treeinfonull(id)
    if (ti == null) throw fail else ti
  }

  def find_treeinfo_bag(id : Int) : Option[PTTreeinfo] = {
    val ti = find_treeinfonull(id)
    if (ti == null) None else Some(ti)
  }

  /**
   * Unknown ids are ignored. The entry is removed before the dialog is told, and the dialog is
   * told only when the tree was painted.
   */
  def close_tree(id : Int) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if (treeinfobag.isDefined)
    {
      val treeinfo = treeinfobag.get
      delete_treeinfo(id)
      if (treeinfo.painted)
        DialogFct.tree_close(id)
    }
  }


  /**
   * The hidden flag makes later repaint_tree calls return at once; the dialog is told only for
   * painted trees.
   */
  def hide_tree(id : Int) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if (treeinfobag.isDefined)
    {
      val treeinfo = treeinfobag.get
      treeinfo.hidden = true
      if (treeinfo.painted)
        DialogFct.tree_hide(id)
    }
  }

  /**
   * A stored tree that was never painted is sent in full through repaint_tree instead of just
   * being shown.
   */
  def open_tree(id : Int) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if (treeinfobag.isDefined)
    {
      val treeinfo = treeinfobag.get
      treeinfo.hidden = false
      if (treeinfo.painted)
        DialogFct.tree_open(id)
      else
        repaint_tree(treeinfo)
    }
  }

  /* ginfos can be nil */
  
  def pptree(tree : PTTree, id: Int, title : String, current : Boolean, curpremno : Int,
             ginfos : List[Goalinfo], options : Options) : Int = {
    pptree(tree, id, title, current, curpremno, ginfos, options, false)
  }

  /**
   * Two options are inverted: lemma names show unless 'Tree: no lemma names.' is set, and
   * _reverse_ is true unless 'Tree: reverse.' is set. Id 0 asks for a fresh id. Any exception is
   * printed with its stack trace and turned into fail; otherwise the painted id is returned.
   */
  def pptree(tree : PTTree, id: Int, title : String, current : Boolean, curpremno : Int,
             ginfos : List[Goalinfo], options : Options, wait_mode : Boolean) : Int = {
    _current_ = current
    _abbrev_ = bool_option("Tree: collapse closed branches", options)
    _show_local_simprules_ = bool_option("Tree: Show local simprules.", options)
    _symbexec_ = bool_option("Tree: collapse symbolic execution.", options)
    _show_lemma_names_ = !bool_option("Tree: no lemma names.", options)
    _number_nodes_ = bool_option("Tree: number nodes.", options)
    _reverse_ = !bool_option("Tree: reverse.", options)
    try
    {
      paint_tree_internal(tree, if (id == 0) new_tree_id() else id, title, ginfos,
        curpremno, false, null, wait_mode, false, bool_option("Tree: no reuse.", options),
        bool_option("Tree: don't open window.", options))
    } catch
    {
      case e : Throwable => {
        println("Painting tree did not work: " + e);
        e.printStackTrace();
        throw fail;
      }
    }
  }

  /**
   * Paints with collapsing off, no Goalinfos and no waiting, under a fresh id that also appears in
   * the title.
   */
  def pp_painttree( tree : Tree ) : Int = {
    val id = new_tree_id()
    pptree_no_options(tree, id, " Tree " + id + " ", Nil, false, false, 0, false, false, false)
  }

  /**
   * Unlike pptree, takes the flags from arguments and always shows local simprule premises as
   * nodes.
   */
  def pptree_no_options(tree : PTTree, id : Int, title : String, ginfos : List[Goalinfo], abbrev : Boolean, collapse_symbexec : Boolean,
                        curpremno : Int, current : Boolean, wait_mode : Boolean, dont_reuse_p_nodes : Boolean) : Int = {
    _abbrev_ = abbrev
    _current_ = current
    _symbexec_ = collapse_symbexec
    _show_local_simprules_ = true
    paint_tree_internal(tree, if (id == 0) new_tree_id() else id, title, ginfos, curpremno,
      false, null, wait_mode, false, dont_reuse_p_nodes, false)
  }

  /**
   * Ntree variant: passes ntree = true and leaves _current_ false.
   */
  def ppntree(tree : PTTree, id: Int, title : String,
              ginfos : List[Goalinfo], abbrev : Boolean, collapse_symbexec : Boolean, curpremno : Int) : Int = {
    _abbrev_ = abbrev
    _symbexec_ = collapse_symbexec
    _current_ = false
    paint_tree_internal(tree, if (id == 0) new_tree_id() else id, title,
      ginfos, curpremno, true, null, false, false, false, false)
  }

  /**
   * find_treeinfo runs first, so an id with no stored layout fails inside orl and the call returns
   * 0 without painting. Failures while painting also end in 0, after being printed.
   */
  def updatetree(tree : PTTree, id: Int, title : String, current : Boolean, curpremno : Int,
                 ginfos : List[Goalinfo], options : Options) : Int = {
    //the function may fail, so return a default value in that case
    _current_ = current
    _abbrev_ = bool_option("Tree: collapse closed branches", options)
    _show_local_simprules_ = bool_option("Tree: Show local simprules.", options)
    _symbexec_ = bool_option("Tree: collapse symbolic execution.", options)
    _show_lemma_names_ = !bool_option("Tree: no lemma names.", options)
    _number_nodes_ = bool_option("Tree: number nodes.", options)
    _reverse_ = !bool_option("Tree: reverse.", options)
    if(debug) println("updatetree with seq?:" + tree.seqp)
    orl({
      find_treeinfo(id)
      try   {
        if (debug) println("painttreeinternal")
        paint_tree_internal(tree, if (id == 0) new_tree_id() else id, title, ginfos,
          curpremno, false, null, false, false, false, false)
      }
      catch
      {
        case e : Throwable => {println("Updating tree did not work: " + e);            e.printStackTrace();  throw fail;}
      }},  0 )
  }

  /**
   * Same as updatetree for Ntrees, but keeps the other option flags unchanged and prints nothing
   * on failure.
   */
  def updatentree(tree : PTTree, id: Int, title : String,  ginfos : List[Goalinfo], abbrev : Boolean, collapse_symbexec : Boolean,
                  curpremno : Int) : Int = {
    _abbrev_ = abbrev
    _symbexec_ = collapse_symbexec
    //the function may fail, so return a default value in that case
    orl({
      find_treeinfo(id)
      paint_tree_internal(tree, if (id == 0) new_tree_id() else id, title, ginfos,
        curpremno, true, null, false, false, false, false)
        }, 0)
  }

  /* Routines for translating between the temporary abstract tree
   representation and the communication format for the prooftree analysis.

   Temporary tree representation:
   Sequent: atomic tree
   Rule: complex tree with subtrees: List of trees
   */

  def paint_a_tree(tree : PTTree, title : String) : Int = {
    // Uses a fresh id, no Goalinfos, focus premise 0 and proof-tree mode.
    paint_tree_internal(tree, new_tree_id(), title, Nil, 0, false)
  }

  /**
   * Copies node and gap sizes into the cached fields. It must run before abs_x, abs_y or any add_*
   * call, since those read only the cached values.
   */
  def init_paintvars( node_width : Int, node_height : Int, dist_width : Int, 
                      dist_height : Int, line_width : Int, reverse : Boolean, 
                      latex : Boolean ) : Unit = {

    _nw_ = node_width
    _nw2_ = floor(node_width, 2)
    _nw4_ = floor(node_width,4) 
    _nh_ = node_height
    _nh2_ = floor(node_height, 2)
    _nh4_ = floor(node_height,4)
    _dw_ = dist_width
    _nw_plus_dw_ = _nw_ + _dw_
    _dw2_ = floor(dist_width, 2)
    _dh_ = dist_height
    _nh_plus_dh_ = _nh_ + _dh_
    _dh2_ = floor(dist_height, 2)
    _lw_ = line_width
    _lw2_ = floor(line_width, 2)
    _rev_ = reverse
    _latex_ = latex
  }

  /**
   * Resends a stored layout without recomputing it. Clearing _reuse_this_proof_ makes
   * add_lines_nodes_tree emit every node, text and line, and TreeDataBegin asks for a full window.
   * Focus comes from the coordinates stored with the tree, and node info is sent only for Tree
   * instances that have a selection.
   */
  def repaint_tree( treeinfo : PTTreeinfo ) : Unit = {
    // for repainting of previously painted trees
    if (treeinfo.hidden)
      return
    val id = treeinfo.id
    val params = treeinfo.params
    val supp = treeinfo.support
    val slp = supp.lastpos
    val tree = treeinfo.tree

    val wait_mode = treeinfo.wait_mode
    val current = treeinfo.current
    val nodes = supp.nodes
    val win_width = params.windowwidth
    val win_height = params.windowheight
    val win_size = params.windowsize
    val title = params.title
    val x_offset = win_size._3
    val y_offset = win_size._4
    val node_width = params.nodewidth
    val node_height = params.nodeheight
    val dist_width = params.distwidth
    val dist_height = params.distheight
    val line_width = params.linewidth
    val reverse = params.reverse
    val latex = params.latex
    val proof = true
    val (curx, cury) = (treeinfo.curpremno_x, treeinfo.curpremno_y)
    val maxy = nodes.aby
      
    if (debug){println("Calling repaint_tree")}
    init_paintvars(node_width, node_height, dist_width, dist_height, line_width,
      reverse, latex)
    _reuse_this_proof_ = false // force repaint
    val tinfo = treeinfo

    val treedata = TreeData(current, nodes.closed, id, win_width, win_height, maxy,
      curx, cury, line_width, title, tinfo,
      TreeDataBegin(false, _color_list_))
    
    if (debug){println("Calling add_lines_nodes_tree")}
    add_lines_nodes_tree(treedata,nodes,nodes,x_offset,y_offset,params)
    if(slp != null)
      treedata.rectangle = compute_rectangle(id, (slp._1, slp._2), _nw_, _nh_, _dw_, _dh_)
    else
      treedata.rectangle = null
    treedata.dowait = wait_mode
    treedata.focus_x = curx
    treedata.focus_y = cury
    DialogFct.send_tree(treedata)	
    treeinfo.painted = true
    if(slp != null && tree.isInstanceOf[Tree])
    {
      PTTreeinfo.send_node_info(id, slp, params);
    }
  }
  
  /**
   * Recomputes the layout with the stored parameters and redraw = true, which changes make_pt's
   * reuse rule. The focus premise is reset to 0, and ntree mode is chosen from the stored tree's
   * class.
   */
  def redraw_and_paint_tree( treeinfo : PTTreeinfo ) : Int = {
    _current_ = treeinfo.current
    paint_tree_internal(
      treeinfo.tree, treeinfo.id, treeinfo.params.title,
      treeinfo.ginfos, 0, treeinfo.tree.isInstanceOf[Ntree[_]],
      treeinfo.params, false, true, false, false)
  }

  
  def paint_tree_internal(tree : PTTree, id: Int, title : String,
    ginfos : List[Goalinfo], curpremno : Int, ntree : Boolean) : Int = {          
    paint_tree_internal(tree, id, title,
      ginfos, curpremno, ntree, null, false, false, false, false)
  }

  /**
   * Looks up the stored layout (unless dont_reuse_p_nodes) and picks parameters in the order
   * explicit, stored, new. It may return early. check_treeheight then yields null (dialog failed,
   * turned into fail), None (paint the whole tree) or a pruned subtree with its Goalinfos and
   * path. Old nodes count as reusable only if the collapse settings match those stored.
   */
  def paint_tree_internal(tree : PTTree, id: Int, title : String,
    ginfos : List[Goalinfo], curpremno : Int, ntree : Boolean,
    parms : PTParams, wait_mode : Boolean, redraw : Boolean,
    dont_reuse_p_nodes : Boolean, dont_open_window : Boolean) : Int = {            
    this.numseqwin = 0

    var stored_tree = if (dont_reuse_p_nodes) null
    else orl(find_treeinfo(id), null)

    val params = if (parms != null) parms
    else {
      if (stored_tree != null) { stored_tree.params }
      else { new PTParams(_show_lemma_names_,_reverse_,
        _latex_, _number_nodes_) }
    }

    // Must be zero here because all_prems_closed counts premises from _prem_no_.
    _prem_no_ = 0;

    //if all prems are closed switch off collapsing
    if(all_prems_closed(tree.premno, ginfos))
      _abbrev_ = false

      
    // The next condition means repainting is unnecessary as the tree 
    // has already been painted previously and since then has not changed.
    if(stored_tree != null && !redraw && (tree eq stored_tree.tree) && ginfos == stored_tree.ginfos) 
    {     
      // Only the title changed: rename the open window, or send the stored layout if it was never
      // painted. Either way the id is returned.
      if (title != params.title) {
        params.title = title
        stored_tree.current = _current_
        if (stored_tree.painted)
          DialogFct.rename_tree_window(id, title)
        else
          repaint_tree(stored_tree)
      }
      return id
    }

      params.title = title  
      _params_ = params
    
      // exit loop: Tree too big
    
      val res = check_treeheight(tree, ginfos, _params_)
      
      var supp = if (stored_tree != null) stored_tree.support else null
      
      var old_tree_reusable = if (stored_tree == null) false
      else (_abbrev_ == stored_tree.abbrev && _symbexec_ == stored_tree.symbexec)

      if (res == null) throw fail;
      if (res.isEmpty)
        paint_tree_internal2(tree, id, title,
          ginfos, curpremno, Nil, supp, old_tree_reusable,
          stored_tree, wait_mode, redraw, dont_open_window)
      else
        paint_tree_internal2(res.get._1, id, title,
          res.get._2, curpremno, res.get._3, supp, old_tree_reusable,
          stored_tree, wait_mode, redraw, dont_open_window)

  }

  /**
   * Builds the PTNode layout and sizes the window. If the size is below the map limits, or the
   * user confirms, it sends the tree and stores it; declining closes the tree and fails.
   */
  def paint_tree_internal2(tree : PTTree, id: Int, title : String,
                           ginfos : List[Goalinfo], curpremno : Int, treepath : List[Int],
                           supp0 : PTSupport,
                           old_tree_reusable : Boolean,
                           stored_tree : PTTreeinfo,
                           wait_mode : Boolean, redraw : Boolean, dont_open_window : Boolean) : Int = {
    tree_nodes = paint_the_tree(tree, _params_, ginfos, stored_tree,
      if (supp0 != null ) supp0.nodes else null, old_tree_reusable, curpremno, redraw)

    val win_size = get_init_size(_params_,true)
    val win_width = win_size._1
    val win_height = win_size._2
    val proof = true

    _params_.windowwidth = win_width
    _params_.windowheight = win_height

    if (win_width < _max_map_width_ && win_height < _max_map_height_ ||
      DialogFct.read_confirm(lformat("The window will have the size ~A x ~A.~2%Really draw the tree?", win_width, win_height))) {
      if (!_params_.reverse)
        _height_changed_ = false;
      if (!proof)
        _reuse_this_proof_ = false;
      // Without reuse, the whole old goal-number range counts as changed.
      if (!_reuse_this_proof_) {
        _first_changed_node_goalno_ = 1
        _last_changed_node_goalno_ = _old_goal_no_
      }
      
      var supp = if (supp0 == null ) PTSupport.default_support else supp0
      supp.nodes = tree_nodes;
      supp.treepath = treepath;
      // Keeps the oldest entries of the previous position list: with 10 entries and the first
      // change at goal 4, drop(10 + 1 - 4) leaves 3. compute_abs_values prepends, so the list's
      // tail holds the earliest-visited nodes.
      supp.poslist =
        if (supp0 != null && !_height_changed_)
          supp0.poslist.drop(supp0.poslist.length+1 - _first_changed_node_goalno_)
        else
          Nil;

      // supp is updated, 'cause paint_maptree needs supp.lastpos

      val treedata = paint_maptree( tree_nodes, id, win_size, _params_, supp, title, proof,
        _first_changed_node_goalno_, wait_mode, dont_open_window,
        tree, ginfos, curpremno);

      DialogFct.send_tree(treedata)

      // Tells the dialog about the selected node, if any, after the tree itself has been sent.
      if (supp.lastpos != null)
        PTTreeinfo.send_node_info(id, supp.lastpos, _params_)
 
      // Stored after sending, together with the focus coordinates found by compute_abs_values.
      store_treeinfo(id, _params_, supp, tree, ginfos, wait_mode, curpremno)
      id
    }
    else { close_tree(id); throw fail }
  }

  var tree_id = 0
  
  /**
   * Ids start at 1 and only increase, so no id is handed out twice.
   */
  def new_tree_id() : Int = {
    tree_id += 1;
    tree_id
  }

  /**
   * Replaces any entry with the same id. The stored _abbrev_ and _symbexec_ later decide in
   * paint_tree_internal whether these nodes may be reused.
   */
  def store_treeinfo( id:Int, par:PTParams, supp:PTSupport, tree:PTTree,ginfos: List[Goalinfo],
    wait_mode : Boolean, curpremno : Int) : Int = {
    add_treeinfo(PTTreeinfo(id, par, supp, tree, ginfos, curpremno, _curpremno_x_, _curpremno_y_, _abbrev_, _symbexec_, wait_mode, _current_, false, true))
    id
  }

  /**
   * Prefixes the selected node's treepos with the pruning path, giving a path into the unpruned
   * tree. Returns null if nothing is selected and fails for an unknown id.
   */
  def last_selection_path(id : Int) : List[Int] = {
    val info = find_treeinfo(id)
    val supp = info.support
    val lp = supp.lastpos
    if (lp != null) append(supp.treepath, lp._3.treepos) else null
  }

  /**
   * Returns 0 for an unknown id or when nothing is selected.
   */
  def last_selection_premno(id : Int) : Int = {
    val infobag = find_treeinfo_bag(id)
    if (infobag.isEmpty) 0
    else {
      val info = infobag.get
      val supp = info.support
      val lp = supp.lastpos
      if (lp != null) lp._3.premno else 0
    }
  }


  /**
   * Asks only for Tree instances taller than maxtreeheight. The buttons prune at 5 plus the
   * smaller of the second-highest branch and the limit, at the limit, or at full height. A
   * positive answer becomes the new maxtreeheight (make_pt then cuts at that depth) and None is
   * returned. The -100 button, offered when there is one Goalinfo per premise, cuts along the path
   * to the highest branch instead. A failed dialog gives null.
   */
  def check_treeheight(tree : PTTree , ginfos : List[ Goalinfo ], params : PTParams) : Option[(PTTree, List[Goalinfo], List[Int])] = {
    val hi2 = tree_height2(tree)
    val hi = hi2._1
    val n = hi2._2
    val mh = params.maxtreeheight
    val m = n.min(mh)

    if (hi>mh && tree.isInstanceOf[Tree]) {
      val text = lformat("The tree has a height of ~A nodes~%~\n                (the second highest branch has ~A nodes).~%~\n                This means the tree may be too large to print.~2%~\n                Select the maximum height of the tree to print~%~\n                or enter the height yourself.", hi, n)
      val xbuts : List[(String,Int)] =
        if (ginfos.nonEmpty && ginfos.length == tree.premno)
        {
            List((lformat("Display last 100 steps."), -100))
        }
        else Nil
      val buts = append(
        List((lformat("Prune tree at height ~A.", 5+m), 5 + m),
             (lformat("Prune tree at height ~A.", mh), mh),
             (lformat("Display complete tree."), hi)), xbuts)

      
      orl[Option[(PTTree, List[Goalinfo], List[Int])]]({ val res = OutputFunctions.print_buttonlist_2("Paint Tree", text, buts)
          val num = res
          val no = num
          if(no > 0) { params.maxtreeheight = no; None } //a positive answer restricts the height of the painted tree
          else {
            val thepath = hi2._3
            // Keeps all but the last 100 steps of the path to the highest branch: a 130-step path
            // keeps its first 30, and a path shorter than 100 gives Nil.
            val prunepath = if (thepath.length+no < 0) Nil else subseq(thepath, 0, thepath.length + no) 
            val res1 = tree.asInstanceOf[Tree].divide_tree(prunepath)
            val ptree : PTTree = res1._2._1
            val premno = ptree.premno
            val leftno = res1._2._2
            // The premises left of the cut select the matching slice of Goalinfos, so the pruned
            // tree's premises keep their own infos.
            val newinfos = subseq(ginfos, leftno, leftno + premno)
            Some((ptree, newinfos, prunepath))
          }
        }
        , null)
    } 
    else None
  }

  /**
   * Follows the path from the root, one child index per step, looking each child up with get.
   */
  def tree_select( tree : PTTree, path : List[Int]) : PTTree =
    if(path != Nil){
      val tree1 = get(path.head, tree.subtr)
      tree_select(tree1, path.tail)
    } else tree


  /**
   * Builds the one-line argument text shown next to nodes. Cases are tried in order: a Fmaposarg
   * with a null position is not handled by the first case, and Emptyarg is matched by reference.
   * Terms and formulas are printed one line wide at 80.
   */
  def pp_rulearg_short(arg : Rulearg) : String = {
    arg match {
      case fa : Fmaposarg if fa.thefmapos != null => {
        val pos = fa.thefmapos.thepos
        val pparg = lformat("~A", pos)
        pparg
      }
      case ta : Termarg => {
        val term = ta.theterm
        val pparg = lformat("for ~A", Prettyprint.xpp_one_line(term, 80))
        pparg
      }
      case va : Varwithvarseqsarg => {
        val qvar = va.varwithvarseqsvar
        val pparg = lformat("for ~A", Prettyprint.xpp_one_line(qvar, 80))
        pparg
      }
      case va : Vararg => {
        val qvar = va.thevar
        val pparg = lformat("for ~A", Prettyprint.xpp_one_line(qvar, 80))
        pparg
      }
      case fa : Fmaposlistarg => {
        val fposses = fa.thefmaposlist
        val pparg = lformat("(~{~A~^,~})",
          fposses.map(x => lformat("~A:~A", if (x.theloc.leftlocp) "l" else "r", x.thepos)))
        pparg
      }
      case sl : kiv.rule.Substlistarg => {
        val suli = sl.substlist
        val pparg = lformat("with ~A", Prettyprint.xpp_one_line(suli :: Nil, 80))
        pparg
      }
      case pa : Progarg => ""
      case ihypa : Indhyparg => {
        val indv = ihypa.indvar
        xformat("for ~A", indv)
      }
      case fa : kiv.rule.Fmaarg => {
        val fml = fa.thefma
        xformat("~A", Prettyprint.xpp_one_line(fml, 80))
      }
      case a if arg eq Emptyarg => ""
      case ea : kiv.rule.Exrarg => {
        val fpos = ea.exrpos
        val qinput = ea.exrquant
        if (qinput.quanttermlistp)
          lformat("~A with ~A", fpos.thepos,
            Prettyprint.xpp_one_line(qinput.thequanttermlist, 80))
        else if (qinput.extquanttermlistp) {
          val pp1 = lformat("(~A) with ~A", if (qinput.discardp) "d" else "k",
            Prettyprint.xpp_one_line(qinput.thequanttermlist, 80))
          pp1
        }
        else {
          val pp1 = lformat(" ~A", fpos.thepos)
          pp1
        }
      }
      case ca : kiv.rule.Casedarg => {
        val fpos = ca.casedpos
        val ints = ca.casedints
        lformat("~A ~A (~{~A~^,~})", if (fpos.theloc.leftlocp) "left" else "right", fpos.thepos, ints
        )
      }
      case ia : kiv.rule.Intboolarg => {
        val i = ia.intboolint
        lformat("~A", i)
      }
      case na : kiv.rule.Namearg => {
        val name = na.thename
        lformat("~A", name)
      }
      case la : ApplyLemmaarg =>
        pp_lem_with_inst(la.applylemmaoptspecinst, la.applylemmaname, Some(la.applylemmainst))

      case rw : Rewritearg =>
        pp_lem_with_inst(rw.rewriteoptspecinst, rw.rewritelemmaname, Some(rw.rewriteinst))

      case rg : kiv.rule.IlvRglemmaarg =>
        pp_lem_with_inst(rg.optspecinst_l, rg.lemmaname_l, None) + " " +
          pp_lem_with_inst(rg.optspecinst_r, rg.lemmaname_r, None)

      case aci : kiv.rule.ACIRewritearg =>
        pp_lem_with_inst(aci.rewriteoptspecinst, aci.rewritelemmaname, Some(aci.rewriteinst))

      case arg : kiv.rule.Fmafmaposarg =>
        Prettyprint.xpp_one_line(arg, 80)

      case annr : kiv.rule.Annotationrulearg =>
        Prettyprint.xpp_one_line(annr, 80)

      case arg : kiv.rule.Vdinductionarg =>
        Prettyprint.xpp_one_line(arg, 80)

       case a : kiv.rule.Fmalistarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Varlistarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Vartermarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.VarGenwithvarseqsarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Fmaposargarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Intsarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Prooflemmaarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.TermGenarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Rulearglist => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Whileinvariantarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.SeqSubstarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Whileinvariantextarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Inserteqarg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.RgParCompLemmaArg => Prettyprint.xpp_one_line(a, 80)
       case a : kiv.rule.Termlistarg => Prettyprint.xpp_one_line(a, 80)
    }
  }


  /**
   * With a spec the result reads ' L from S(I) with ...', including the leading space, and the
   * parenthesised part appears only for a non-empty instance name. Without a spec it is just the
   * lemma name plus the substitution text.
   */
  def pp_lem_with_inst(optspecinst : Option[(String,String)], lemname : String, optinst : Option[Instlist]) : String = {
      val ppsuli =
        if (optinst.isEmpty) ""
        else " with " + Prettyprint.xpp_one_line(optinst.get.subst.toList, 80)
      optspecinst match {
        case None => lemname + ppsuli
        case Some((specname, instname)) =>
          " " + lemname + " from " + specname +
          (if (instname == "") "" else "(" + instname + ")") + ppsuli
      }
    }


  /**
   * Unwraps rules recorded as TL left, TL right or TL. A well-formed argument is a two-element
   * list of an Intsarg and a list headed by a Namearg. The result is that name with the inner
   * list's second element, or Emptyarg when the inner list has one element. Malformed arguments
   * are reported on standard error and returned unchanged.
   */
  def real_rulename_and_arg(rule : String, arg : Rulearg) : (String, Rulearg) = {
    if (rule != "TL left" && rule != "TL right" && rule != "TL")
        (rule, arg)
      else if (!arg.rulearglistp) (rule, arg) else {
        if (rule == "TL")
          System.err.println("Warning: Illegal old rule named TL found")
        val argli = arg.therulearglist
        if (!(argli.length == 2 && argli(0).intsargp && argli(1).rulearglistp)) {
          System.err.println("Illegal rulearg for TL: " + arg)
          return (rule, arg)
        }

        val argli2 = argli(1).therulearglist
        if (argli2 == Nil || !argli2.head.nameargp) {
          System.err.println("Illegal rulearg for TL: " + arg)
          return (rule, arg)
        }
         
        
        if (argli2.length != 2)
          System.err.println("Warning: Not sure what to do with rulearglist of length != 2 in real_rulename_and_arg")
        (argli2.head.thename, if (argli2.length == 1) Emptyarg else argli2(1))
      }
  }


  /**
   * Builds the long description shown for a node: rule, heuristic and argument, then one section
   * per kind of rule recorded in the history extras. Each global section is followed by its local
   * counterpart, taken from the local simprule premises. Kinds with no entries give empty
   * sections, and only the rewrite sections are sorted.
   */
  def pp_comment(com : Comment, localsimps : List[(kiv.proof.Seq,Goalinfo)]) : String = {
    if (com == null || !com.isInstanceOf[Cosicomment])
      return "The comment contains nothing interesting."
    val hist = com.comhist
    val rule0 = hist.histrulename
    val heu = hist.histheuname
    val arg0 = hist.histrulearg
    val (rule, arg) = real_rulename_and_arg(rule0, arg0)  // handles hist-entries 
    // for old TL-rules left, right, TL.
    val pprule = 
      // Shows the unwrapped name and keeps the recorded TL form in parentheses.
      if(!List("TL", "TL left", "TL right").contains(rule0)) rule else rule + " (" + rule0 + ")"
    val xtra = hist.histextras
    val pparg = Prettyprint.xpp(arg)

    val simps = xtra.filter(x => x.concretesimprulesp)
    // Flattens the concrete simp rule lists of all extras, keeping their order.
    val all = simps.foldLeft(List() : List[Csimprule])((a,b) => a ::: b.theconcretesimprules);
    
    val rewrites = all.filter(x => x.isrewritep)
    // Local rewrites come from premises whose goal type info marks a local simp rule, with or
    // without a feature. Each is wrapped as a named rule with an empty spec and instance.
    val lrewrites = FlatMap((seqgi : (kiv.proof.Seq, Goalinfo)) => {val gti = seqgi._2.goaltypeinfo
                                                 if(gti.localsimptypeinfop)
                                                   List(Csimpnamedseq("","", gti.thelemmagtinfo, seqgi._1))
                                                 else
                                                   if(gti.localsimptypeinfowithfeaturep)
                                                     List(Csimpnamedseqwithfeature("","", 
                                                                                   gti.thelemmagtinfo, seqgi._1, gti.thefeature))
                                                   else Nil}, localsimps)

    
    val forws = all.filter(c => c.csimpforwardp || c.csimpnamedforwardp)
    val lforws = FlatMap((seqgi : (kiv.proof.Seq, Goalinfo)) => {val gti = seqgi._2.goaltypeinfo
                                              if(! gti.localforwardtypeinfop)  Nil
                                              else List(Csimpnamedforward("", "", gti.thelemmagtinfo, seqgi._1))}, localsimps)
    val elims = all.filter(x => x.csimpelimp)
    val lelims = FlatMap((seqgi : (kiv.proof.Seq, Goalinfo)) => {val gti = seqgi._2.goaltypeinfo
                                              if(! gti.localelimtypeinfop)  Nil
                                              else List(Csimpelim(seqgi._1))}, localsimps)
    val decls = all.filterType[CsimpDeclaration]
    val ldecls = FlatMap((seqgi : (kiv.proof.Seq, Goalinfo)) => {val gti = seqgi._2.goaltypeinfo
                                              if(! gti.localdecltypeinfop) Nil
                                              else List(CsimpDeclaration(gti.theusedpre,gti.theuseddecl))}, localsimps)
    val gens = all.filter(x => x.csimpgenp).map(x => (x.thecsimpgen))
    val lgens = FlatMap((seqgi : (kiv.proof.Seq, Goalinfo)) => {val gti = seqgi._2.goaltypeinfo
                                             if(! gti.localgentypeinfop) Nil
                                             else List(gti.theusedgen)}, localsimps)

    val nprds = all.filter(x => x.csimplesspredp).map(x => x.thecsimplesspred)
    val lnprds = FlatMap((seqgi : (kiv.proof.Seq, Goalinfo)) => {val gti = seqgi._2.goaltypeinfo
                                              if(! gti.locallessprdtypeinfop) Nil
                                              else List(gti.theusedlessprd)}, localsimps)

    val nassertions = all.filterType[CsimpAssertion]
    val eliminations = elims.map(x => x.thecsimpseq)

    // Global rewrites name the spec, the optional instance and the rule; feature variants add the
    // feature in parentheses.
    val pprews = rewrites.map(c =>
                              if (c.csimpseqp)
                                Prettyprint.xpp(c.thecsimpseq)
                              else if(c.csimpseqwithfeaturep)
                                Prettyprint.xpp(c.thecsimpseq) + " (" + c.thefeature + ")"
                              else if(c.csimpnamedseqp)
                              xformat("From ~A~A ~A: ~A", c.thecsimpspec,
                                      if (c.thecsimpinst == "") ""
                                      else lformat(" (~A)", c.thecsimpinst),
                                      c.thecsimpname, c.thecsimpseq)
                              else
                                xformat("From ~A~A ~A: ~A", c.thecsimpspec,
                                        if (c.thecsimpinst == "") ""
                                        else lformat(" (~A)", c.thecsimpinst),
                                        c.thecsimpname, c.thecsimpseq) + " (" + c.thefeature + ")")
    val pplrews  = lrewrites.map(c => {
                                   if (c.csimpseqp) Prettyprint.xpp(c.thecsimpseq)
      if(c.csimpseqwithfeaturep)
        Prettyprint.xpp(c.thecsimpseq) + " (" + c.thefeature + ")"
      else if(c.csimpnamedseqp)
        xformat("~A: ~A", c.thecsimpname, c.thecsimpseq) 
                                   else 
                                     xformat("~A: ~A", c.thecsimpname, c.thecsimpseq) + " (" + c.thefeature + ")"})
    val ppforws = forws.map(c =>
                            if (c.csimpforwardp)
                              Prettyprint.xpp(c.thecsimpseq)
                            else
                              xformat("From ~A~A ~A: ~A", c.thecsimpspec,
                                      if (c.thecsimpinst == "") ""
                                      else " (" + c.thecsimpinst + ")",
                                      c.thecsimpname, c.thecsimpseq))
    val pplforws  = lforws.map(c => 
                                 if (c.csimpforwardp) Prettyprint.xpp(c.thecsimpseq) 
                                 else xformat("~A: ~A", c.thecsimpname, c.thecsimpseq))
    // Prints each well-founded predicate with its argument types joined by a times sign.
    val ppnprds = nprds.map(x => xformat("~A : ~{~A~^ \u00d7 ~}", x, x.typ.typelist))
    val pplnprds = lnprds.map(x => xformat("~A : ~{~A~^ \u00d7 ~}", x, x.typ.typelist))

    val pprew =  if (rewrites != Nil)
                 xformat("Used simplifier rules:~2%~{~A~%~}~%", pprews.sortWith(_<_))
                else ""
    val pplrew =  if (lrewrites != Nil)
                  xformat("Used local simplifier rules:~2%~{~A~%~}~%", pplrews.sortWith(_<_))
                 else ""
    val ppforw = if(forws != Nil)
                 xformat("Used forward rules:~2%~{~A~%~}~2%",  ppforws)
                 else ""
    val pplforw = if(lforws != Nil)
                  xformat("Used local forward rules:~2%~{~A~%~}~2%",  pplforws)
                 else ""
    val ppelim = if(elims != Nil)
                 xformat("Used elimination rules:~2%~{~A~%~}~2%",  elims )
                 else ""
    val pplelim =  if(lelims != Nil)
                   xformat("Used local elimination rules:~2%~{~A~%~}~2%",  lelims )
                 else ""
    val ppdecl = if(decls != Nil)
                 xformat("Used declarations:~2%~{~A~%~}~2%",  decls) else ""
    val ppldecl = if(ldecls != Nil)
                  xformat("Used local declarations:~2%~{~A~%~}~2%",  ldecls) else ""
    val ppgen = if(gens != Nil)
                xformat("Used induction principles:~2%~{~A~%~}~2%",  gens) else ""
    val pplgen = if(lgens != Nil)
                 xformat("Used local induction principles:~2%~{~A~%~}~2%",  lgens) else ""
    val ppnprd =  if(nprds != Nil)
                  xformat("Used well-founded predicates:~2%~{~A~%~}~2%",  ppnprds) else ""
    val pplnprd =  if(lnprds != Nil)
                   lformat("Used local well-founded predicates:~2%~A~2%",  pplnprds) else ""
    val ppnassertions = if(nassertions != Nil)
                        xformat("Used assertions:~2%~{~A~%~}~2%",
                                nassertions.map(a => lformat("~A :- ~A", a.label, a.thecsimpassertion))) else ""
    lformat("Rule: ~A~2%Heuristic: ~A~2%Rule arg: ~A~2%~A~A~A~A~A~A~A~A~A~A~A~A~A",
            pprule, heu, pparg, pprew, pplrew, ppforw, pplforw, ppelim, 
            pplelim, ppdecl, ppldecl, ppgen, pplgen, ppnprd, pplnprd, ppnassertions)
  }

  //Short comment for a node
  def get_short_comment(pnode : PTNode, params : PTParams) : String = {
    val tree = pnode.real_tree
    val str =
      if (tree.seqp) {
        if (pnode.ginfo != null) goalinfo_text(pnode.ginfo)
        else if (pnode.text != null) pnode.text
        else if (pnode.closed) ""
        else lformat("Open goal no. ~A", pnode.premno)
      }
      else {
        val com = tree.comment
        com match {
          case _ : Cosicomment => {
            val hist = com.comhist
            val rulename = hist.histrulename
            val arg = hist.histrulearg
            val tl_context_rule =
              (rulename == "TL left" || rulename == "TL right" || rulename == "TL") &&
                arg.rulearglistp && arg.therulearglist.head.intsargp &&
                arg.therulearglist.tail.head.rulearglistp
            if (tl_context_rule) {
              val rargli = arg.therulearglist.tail.head.therulearglist
              val name = rargli.head.thename
              if (name == "rewrite" && rargli.tail.nonEmpty && rargli.tail.head.applylemmaargp)
                name + " " + rargli.tail.head.applylemmaname
              else name
            }
            else if (arg.annotationruleargp)
              lformat("~A ~A", arg.rulename, pp_rulearg_short(arg.therulearg))
            else
              lformat("~A ~A", rulename, pp_rulearg_short(arg))
          }
          case _ : Text => com.string
        }
      }
    if (str.length > 1000) {
      if (!tree.seqp && tree.comment.cosicommentp) {
        val argtype = tree.comment.comhist.histrulearg.simpleClassName
        println(lformat("get-short-comment: string with rulearg of type ~A too long: ~A", argtype, str.length))
      }
      else
        println(lformat("get-short-comment: string with too long: ~A", str.length))
    }
    val strfinal = Prettyprint.xpp_one_line(str, 80)
    strfinal
  }

  /**
   * Finds the stored node with this goal number and returns its tree position; any failure,
   * including an unknown id, yields null.
   */
  def get_path_for_node(id : Int, nodeno : Int) : List[Int] =
    orl[List[Int]]({
      val info = find_treeinfo(id)
      val node = find((sp : (Int, Int, PTNode)) => sp._3.p_goalno == nodeno, info.support.poslist)._3
      node.treepos
    }, null)

  /**
   * Returns the window size plus one NodeCoords per stored position, in position-list order; fails
   * for an unknown id.
   */
  def get_tree_coordinates(id : Int) : ((Int, Int), List[NodeCoords]) = {
    val info = find_treeinfo(id)
    val supp = info.support
    val posses = supp.poslist
    val params = info.params
    val win_width = params.windowwidth
    val win_height = params.windowheight
    val coords = posses.map(p => new NodeCoords(p._1, p._2, p._3.p_seqno, p._3.treepos))
    ((win_width, win_height), coords)
  }

  /**
   * Only the first stored entry with that goal number is updated, and unknown ids or numbers are
   * ignored. Nothing is resent to the dialog.
   */
  def update_tree_comment(id : Int, nodeno : Int, newcom : String) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if (treeinfobag.isDefined) {
      val info = treeinfobag.get
      val triopt = info.support.poslist.find(sp => sp._3.p_goalno == nodeno)
      if (triopt.isDefined)
        triopt.get._3.comment = newcom
    }
  }

  /**
   * Closed premises with a null or non-lemma Goalinfo get the spec-lemma colour.
   */
  def get_prem_color(closed : Boolean, prem_info : Goalinfo) : Int =
    if (closed) {
      if (prem_info != null && prem_info.goaltype == Lemmagoaltype) _sequent_lemma_color_
      else _sequent_speclemma_color_
    }
    else _sequent_unfinished_color_

  def get_comment_goalinfo(com : Comment) : Goalinfo =
    if (com.isInstanceOf[Cosicomment]) com.cominfo else null

  /**
   * The local declaration, induction and well-founded checks come first, so they win over the
   * lemma check.
   */
  def pp_goalinfo_type(goalinfo : Goalinfo) : String = {
    if (goalinfo == null) ""
    else {
      val gt = goalinfo.goaltype
      val gti = goalinfo.goaltypeinfo
      if (gti.localdecltypeinfop) "procedure declaration"
      else if (gti.localgentypeinfop) "induction principle"
      else if (gti.locallessprdtypeinfop) "well-founded predicate"
      else if (gt == Lemmagoaltype || gti.localsimptypeinfop || gti.localforwardtypeinfop || gti.localelimtypeinfop) "lemma"
      else if (gt == Speclemmagoaltype) "spec lemma"
      else ""
    }
  }

  /**
   * ginfo must be non-null: pp_goalinfo_type accepts null, but goaltype is read directly here. The
   * result is the type word, a space and the detail, e.g. 'spec lemma N from S (I)'.
   */
  def goalinfo_text(ginfo : Goalinfo) : String = {
    val ty = pp_goalinfo_type(ginfo)
    val gt = ginfo.goaltype
    val gti = ginfo.goaltypeinfo
    val str =
      if (gt == Lemmagoaltype || gti.localsimptypeinfop || gti.localforwardtypeinfop || gti.localelimtypeinfop) {
        if (gti.prooflemmagoaltypeinfop) "" else gti.thelemmagtinfo
      }
      else if (gt == Speclemmagoaltype) {
        if (gti.pllemmagoaltypeinfop) {
          val name = gti.pllemmagtiname
          val spec = gti.pllemmagtispec
          val inst = gti.pllemmagtiinst
          if (inst == "") lformat("~A from ~A", name, spec)
          else lformat("~A from ~A (~A)", name, spec, inst)
        }
        else "pl lemma"
      }
      else lformat("Open goal no. ~D", ginfo.goalno)
    lformat("~A ~A", ty, str)
  }

  /**
   * Short text stored on a premise node: a lemma name, a pl lemma name or an open goal's number;
   * empty for null.
   */
  def pp_prem_info(preminfo : Goalinfo) : String = {
    if (preminfo == null) ""
    else {
      val gt = preminfo.goaltype
      val gti = preminfo.goaltypeinfo
      if (gt == Lemmagoaltype || gti.localsimptypeinfop || gti.localforwardtypeinfop || gti.localelimtypeinfop) {
        if (gti.prooflemmagoaltypeinfop) "" else gti.thelemmagtinfo
      }
      else if (gt == Speclemmagoaltype) {
        if (gti.pllemmagoaltypeinfop) gti.pllemmagtiname else "pl lemma"
      }
      else lformat("~D", preminfo.goalno)
    }
  }

  // premno of the rightmost leaf below the node
  def maxpremno(tree : PTNode) : Int =
    // A null node gives -1 and a node without children gives its own premno.
    if (tree == null) -1
    else {
      val subs = tree.sub_t
      if (subs == null || subs.isEmpty) tree.premno
      else maxpremno(subs.last)
    }

  /**
   * Sequents have height 0; every rule node adds 1 to its tallest child.
   */
  def tree_height(tree : PTTree) : Int =
    if (tree.seqp) 0
    else tree.subtr.foldLeft(0)((x, tr) => x.max(1 + tree_height(tr)))

  // returns: height, height of the second highest branch, path to the highest branch
  def tree_height2(tree : PTTree) : (Int, Int, List[Int]) =
    // Unlike tree_height, a sequent counts as 1. The second height is the largest remaining value
    // among all children's heights and second heights after removing one copy of the maximum.
    // Children (5, second 3) and (4, second 2) give [5,3,4,2]; minus one 5 this leaves 4, so the
    // result is (6, 5, ...).
    if (tree.seqp) (1, 0, Nil)
    else {
      val subres = tree.subtr.map(tree1 => tree_height2(tree1))
      val mhs = subres.map(_._1)
      val m = maxlist(mhs)
      val mp = position(m, mhs)
      val pos = if (mp != 0) 1 + mp else 0
      val res = FlatMap((x : (Int, Int, List[Int])) => List(x._1, x._2), subres)
      val n = maxlist(remove_equal_once(m, res))
      (m + 1,
        if (n == 0) 0 else n + 1,
        if (pos != 0) pos :: get(mp, subres)._3 else Nil)
    }

  /**
   * Example: x = 3, node width 40 and gap 20 give 3*60 + 20 + 20 = 220 pixels; the last term is
   * half a node, rounded up.
   */
  def compute_winwidth(x:Int, nodewidth:Int, distwidth:Int) : Int = {
      x * (nodewidth + distwidth ) + distwidth + (nodewidth+1) / 2
  }

  /**
   * Example: y = 2, node height 30 and gap 10 give 2*40 + 10 + 15 = 105 pixels.
   */
  def compute_winheight(y:Int, nodeheight:Int, distheight:Int)  : Int = {
    y * (nodeheight + distheight) + distheight + (nodeheight+1) / 2
  }

  /**
   * Sizes come from the global defaults, not from params. They are written into params so repaints
   * use the same values. The tuple holds width, height and the two gaps, which later serve as x
   * and y offsets.
   */
  def get_init_size(params: PTParams, addborder : Boolean) : (Int, Int, Int, Int) = {

    val wi = compute_winwidth(params.relx, _node_width_, _dist_width_)
    val hei = compute_winheight(params.rely, _node_height_, _dist_height_)

    params.nodewidth = _node_width_
    params.nodeheight = _node_height_
    params.distwidth = _dist_width_
    params.distheight = _dist_height_
    params.xmapborder = floor(_node_width_, 4)
    params.ymapborder = floor(_node_height_, 4)
    params.linewidth = _line_width_
    params.windowsize = (wi, hei, _dist_width_, _dist_height_)
    params.windowsize
  }

  /**
   * Relative x is in half-cell units (halved with floor). It is then shifted by half a node width
   * for LaTeX, or a quarter otherwise.
   */
  def abs_x(rel_x : Int, offset : Int) : Int =
    floor(rel_x*_nw_plus_dw_,2) +
    (if(_latex_) _nw2_ else _nw4_) + offset

  
  /**
   * Reversed trees measure from the bottom: depth 0 gets the largest y, and each level subtracts
   * one node-plus-gap step. Otherwise y grows with depth from the offset.
   */
  def abs_y(rel_y : Int, offset : Int, height : Int) : Int =
    if(_rev_)
      height - (offset + _nh_ + (if(_latex_) _nh2_ else _nh4_) +
                rel_y*_nh_plus_dh_)
    else 
      rel_y*_nh_plus_dh_ + (if(_latex_) _nh2_ else _nh4_) + 
      offset

  
  /**
   * Sets the cached sizes, computes pixel positions (which may widen the changed range) and takes
   * the first displayed entry of the position list as the selection. It then builds the TreeData
   * with either a full Begin or an Update.
   */
  def paint_maptree( tree:PTNode, id: Int, win_size:(Int, Int, Int, Int),
    params:PTParams, supp:PTSupport, title:String, proof:Boolean,
    first_changed_node_goalno:Int, wait_mode:Boolean, dont_open_window:Boolean,
    real_tree : PTTree, ginfos : List[Goalinfo], curpremno : Int) : TreeData = {

    val win_width = win_size._1
    val win_height = win_size._2
    val x_offset = win_size._3
    val y_offset = win_size._4
    val node_width = params.nodewidth
    val node_height = params.nodeheight
    val dist_width = params.distwidth
    val dist_height = params.distheight
    val line_width = params.linewidth
    val reverse = params.reverse
    val latex = params.latex


    init_paintvars(node_width, node_height, dist_width, dist_height,
      line_width, reverse, latex)

    // The changed range starts empty at the first change; compute_abs_values extends it.
    _last_changed_node_goalno_ = first_changed_node_goalno;

    compute_abs_values(tree, win_height, x_offset, y_offset, supp)
    
    val lastposopt = supp.poslist.find(_._3.displayed)
    supp.lastpos = if (lastposopt.isDefined) lastposopt.get else null

    val maxy = tree.aby

    // An Update message is sent only when this paint reuses the previous layout.
    val update = proof && _reuse_this_proof_

    val tinfo = PTTreeinfo(id, params, supp, real_tree, ginfos, curpremno, _curpremno_x_, _curpremno_y_, _abbrev_, _symbexec_, wait_mode, _current_, false, true)

    // The Update carries the changed goal range and how many goal numbers were added or removed.
    val data : TreeDataData = if(update) TreeDataUpdate(first_changed_node_goalno, _last_changed_node_goalno_, _goal_no_ - _old_goal_no_) else TreeDataBegin(dont_open_window, _color_list_)
    val treedata = TreeData(_current_, tree.closed, id, win_width, win_height, maxy, _curpremno_x_, _curpremno_y_, _params_.linewidth, title, tinfo, data)

    add_lines_nodes_tree(treedata,tree,tree,x_offset,y_offset,params)
    if (debug) println("paint_maptree:(supp.lastpos == null) = " + (supp.lastpos == null).toString)
    if(supp.lastpos != null)
      treedata.rectangle = compute_rectangle(id, (supp.lastpos._1, supp.lastpos._2), _nw_, _nh_, _dw_, _dh_)
    else
      treedata.rectangle = null
    treedata.dowait = wait_mode
    treedata.focus_x = _curpremno_x_
    treedata.focus_y = _curpremno_y_    
    treedata
  }

  def compute_abs_values(tree:PTNode, height:Int, x_offset:Int, y_offset:Int, supp:PTSupport) : Unit = 
    compute_abs_values(tree,height,x_offset,y_offset,supp,false)
  
  def compute_abs_values(tree:PTNode, height:Int, x_offset:Int, y_offset:Int, supp:PTSupport, 
    recursing : Boolean) : Unit =  {
    
    // When reusing, unchanged nodes keep their old pixel position unless the height changed.
    if(! _reuse_this_proof_ || ! tree.unchanged || _height_changed_) {
      val x = abs_x(tree.x, x_offset)
      val y = abs_y(tree.y, y_offset, height)

      val p_no = tree.p_goalno
      // A node beyond the current range widens it when its displayed data changed or its x moved.
      if( p_no > _last_changed_node_goalno_ && (tree.displayed_data_changed  || x != tree.abx)) 
        _last_changed_node_goalno_ = p_no
      
      tree.abx = x
      tree.aby = y
    }
  
    // Children are visited first and the node is prepended afterwards, so after the root call the
    // list's head is the root.
    tree.sub_t.foreach( x => compute_abs_values(x, height, x_offset, y_offset, supp, true) )
    
    supp.poslist = (tree.abx, tree.aby, tree) :: supp.poslist 

    // Focus search. While a collapse node is set, only that node qualifies. Otherwise a node
    // qualifies if it is the root, has premno equal to _curpremno_, or is collapsed with its last
    // premise at least _curpremno_. Since children come first, the first qualifying non-root node
    // wins and ends the search; the root supplies coordinates only when nothing below did.
    if ( (_collapse_pnode_ != null && (_collapse_pnode_ ne tree)) ||
        !_looking_for_curpremno_abs_coords_ || 
        ( tree.premno != _curpremno_ &&
        //If tree is collapsed _curpremno_ may be bigger than tree premno, in that case
        //select coordinates of tree (because the node represents the whole branch).
        (_collapse_pnode_ ne tree) && 
        (!tree.collapsed || 
          _curpremno_ > maxpremno(tree) ) && recursing ) ) {
      
      return
    }
    
    // The focus point is the node's horizontal centre; its y is shifted by half a node height,
    // added when reversed and subtracted otherwise.
    _curpremno_x_ = tree.abx + _nw2_
    
    _curpremno_y_ = tree.aby + (if(_rev_) _nh2_ else - _nh2_)
    
    _looking_for_curpremno_abs_coords_ = ! recursing
  }


  /**
   * When reusing, unchanged subtrees are skipped entirely, since their nodes and lines are on
   * screen already. Otherwise children are processed first. The node itself, its texts and its
   * arrows are emitted only if everything is repainted or its goal number lies in the changed
   * range, while lines to children are always considered.
   */
  def add_lines_nodes_tree(treedata : TreeData, tree:PTNode,
    completetree:PTNode, x_offset:Int, y_offset:Int, params:PTParams): Unit =  {
    if(debug) println("compute_lines_nodes_tree")

    if(!tree.unchanged || ! _reuse_this_proof_) {
      val subtrees = tree.sub_t
      val (x,y) = (tree.abx, tree.aby)
      val nodeno = tree.p_goalno
      val arrowdata = tree.arrowdata
      
  
      subtrees.foreach (x => add_lines_nodes_tree(treedata, x, completetree, x_offset, y_offset, params))
      
      if (!_reuse_this_proof_ || nodeno <= _last_changed_node_goalno_) {
          
        add_node(treedata, nodeno, tree.p_seqno, x, y, tree.nodeform, tree.nodecolor, tree.comment)
        
        if (params.show_lemma_names)
          add_text_above_node(treedata, nodeno, x,  y,  tree.text)
          
        if (params.textnext) 
          add_text_next_to_node(treedata, nodeno, x, y, get_short_comment(tree, params))
          
        if (params.number_nodes)
          add_text_next_to_node(treedata, nodeno, x, y, tree.p_seqno.toString())
          
        // Arrow ends are resolved lazily. An induction-hypothesis arrow starts at this node and a
        // proof-lemma arrow at its first child. The target is looked up by path from the complete
        // root, and this node is then registered in the target's arrowsources.
        if (arrowdata != null) {                   
          if (arrowdata.source == null) {
            val node = if (arrowdata.indhyparrowp) tree
            else if (arrowdata.plemarrowp) subtrees.head
            else 
            {
              lformat("Unexpected case for arrow-type: ~A.", arrowdata.artyp)
             tree
            }
            arrowdata.source = node
          }
            
          if (arrowdata.target == null) {
            val target0 = treepath_get_node(arrowdata.targetpath, completetree)
            if (target0 != null) {
              arrowdata.target = target0;
              target0.arrowsources = tree :: target0.arrowsources
            }
          }
            
          if (arrowdata.target != null && arrowdata.source != null) {
            val target = arrowdata.target;
            val source = arrowdata.source;            
              
            // An arrow touching a collapsed node is not drawn. A collapsed target only loses its
            // link, so it can be resolved again later; a collapsed source drops the arrow
            // entirely.
            if (target.collapsed)
              arrowdata.target = null
              
            if (source.collapsed) {
              arrowdata.source = null;
              tree.arrowdata = null;
              remove_from_arrowsources(tree, target)
            }
              
            if (!target.collapsed && !source.collapsed) {
              val (src_no, src_x, src_y) = (source.p_goalno, source.abx, source.aby)
              val (trg_no, trg_x, trg_y) = (target.p_goalno, target.abx, target.aby)
              val color = arrowdata.color;
              add_proof_lemma_line(treedata, src_no, trg_no, src_x,  
                if (_rev_) src_y + _nw2_ else src_y - _nw2_, 
                trg_x, if(_rev_) trg_y + _nw2_ else trg_y - _nw2_,
                color)
            }
          }
        }
               
        // Incoming arrows are redrawn from the target side, because a source outside the changed
        // range would not emit them itself.
        if (_reuse_this_proof_ && !tree.collapsed) {
          tree.arrowsources.foreach (src => {
            val source = src.arrowdata.source
            val source_no = (if (source != null) source else src).p_goalno
            if (source == null) {
              Predef.println("During reuse of proof lemmas: found a node (node number " 
                  + src.p_seqno + ")\n" +
                   "      without set arrow-source. Using the node itself as source.")
            } 
            if (source != null && !source.collapsed) {
              // if the source node is in the recursion, the line primitive was
              // already invoked above.
              if (_first_changed_node_goalno_ <= source_no && source_no <= _last_changed_node_goalno_) 
              {}
              else
                add_proof_lemma_line(treedata, source_no, nodeno, source.abx,
                   if (_rev_) source.aby + _nw2_ 
                   else source.aby - _nw2_,
                   x, if (_rev_) y+_nw2_ else y-_nw2_, src.arrowdata.color)
            }
          })
        }            
      }  
      add_node_lines(treedata, tree, subtrees, tree.edgecolors);
    }
    if (debug) println("end draw_lines_nodes_tree")
}

/**
 * Each step matches the last element of a child's treepos, not its list index: path [2,1] takes
 * the child whose treepos ends in 2, then its child ending in 1. An empty path returns the node
 * even if it is collapsed. A step through a null or collapsed node, or to a missing child, gives
 * null.
 */
def treepath_get_node( tpath : List[Int], tree : PTNode) : PTNode = {
    if (tpath == Nil) tree
    else {
      if (tree == null || tree.collapsed)
        null
      else {
        val cartpath = tpath.head
        val subtrbag = tree.sub_t.find(tnod => cartpath == tnod.treepos.last)
        if (subtrbag.isEmpty) null
        else treepath_get_node(tpath.tail, subtrbag.get)
      }
    }
}

/**
 * Attaches the arrow to the side facing the target. With source x 100 and node width 40, a target
 * at 200 uses source x 140 and target x 200. A target at 50 keeps source x 100 and moves the
 * target end to 90.
 */
def add_proof_lemma_line( td : TreeData, src_no : Int, trg_no : Int, 
    src_x0 : Int, src_y : Int, trg_x0 : Int, trg_y: Int, color : Int) : Unit = {
  if(debug)println("draw_proof_lemma_line")
  val x_plus_nw = src_x0 + _nw_
  val src_x =
      if(trg_x0 >= x_plus_nw) x_plus_nw
      else src_x0
  val trg_x =
      if(trg_x0 < src_x) trg_x0 + _nw_
      else trg_x0
  td.linelist += LineData(src_no, trg_no, true, src_x, src_y, trg_x, trg_y, color)
}
  
//takes x,y as current but writes above (below) node

def add_text_above_node( td : TreeData, nodeno : Int, x : Int, y : Int, text : String) : Unit = {
  // Null or empty text adds nothing. When reversed, the text keeps the node's y and moves right by
  // the node height; otherwise it sits one and a half node heights (floor) below y.
  if (text != null && text != "")
    td.addTextAboveNode(nodeno,             
      if(_rev_) x + _nh_ else x, 
      if(_rev_) y else y + floor(3*_nh_,2),
      text)
}

def add_text_next_to_node( td : TreeData, nodeno : Int, x : Int, y : Int, text : String) = {
  // The text starts three pixels right of the node, at y plus the node height minus 2.
  if (text != null && text != "") {
    td.addTextNextToNode( nodeno,             
      3 + x + _nw_,
      y + _nh_ - 2,
      text)
  }
}

/**
 * Draws directly through DialogFct instead of adding to a TreeData, so it decorates a tree already
 * sent. The text sits half a node height plus 5 below y.
 */
def draw_text_right_to_node( id:Int, x : Int, y : Int, node_width : Int, 
    node_height : Int, text : String) : Unit = {
    if (text != null && text != "")
      DialogFct.c_draw_string(id, x+node_width+3, y+floor(node_height,2)+5, text)
}

/**
 * Finds the stored node whose treepos equals the path exactly; unknown ids or paths do nothing.
 */
def ppl_draw_text_right_to_node(id : Int, treepath : List[Int], text : String) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if (treeinfobag.isEmpty) {}
    else {
      val treeinfo = treeinfobag.get
      val params = treeinfo.params
      val supp = treeinfo.support
      
      val posses = supp.poslist
      val res = posses.find(treepath ==  _._3.treepos )
      if (res.isDefined) draw_text_right_to_node(id, res.get._1, res.get._2, params.nodewidth, params.nodeheight, text)
    }
}
 
// add_node:  writes also, must be at current x y

def add_node( treedata : TreeData, nodeno: Int, seqno:Int, x : Int, y : Int,
  nodeform: String, color : Int, comment : String) : Unit = {

  if(debug)println("draw_node" + nodeno.toString)
  // The form string picks the shape. The character stored in NodeData ('C', 'c', 'Q', 'q')
  // separates closed, open premise, collapsed closed and collapsed open nodes.
  if (nodeform == _default_nodeform_) 
    add_closed_node(treedata, nodeno, seqno, x, y, color, comment)
  else 
    if (nodeform == _open_premise_form_) 
      add_open_prem_node(treedata, nodeno, seqno, x, y, color, comment)
    else 
      if (nodeform == _collapsed_interactive_step_form_) 
        add_open_collapsed_prem_node(treedata, nodeno, seqno, x, y, color, comment)
      else 
        if (nodeform == _default_collapsed_nodeform_) 
          add_closed_collapsed_node(treedata, nodeno, seqno, x, y, color, comment)
}

// open premise node
def add_open_prem_node(treedata : TreeData, nodeno: Int, seqno : Int, x : Int, y : Int, color : Int, comment : String) : Unit = 
  // Outside LaTeX the box is inset by half a line width on each side and shrunk by one line width,
  // so the border stays inside the node's cell.
  treedata.nodelist +=
    (if (_latex_)
      NodeData( nodeno, seqno, x, y, _nw_, _nh_, color, comment, 'c')
     else
       NodeData( nodeno, seqno,
         x + _lw2_, y + _lw2_, _nw_ - _lw_,
         _nh_ - _lw_, color, comment, 'c')
    )
  
  
// closed node
def add_closed_node(treedata : TreeData, nodeno: Int, seqno:Int, x : Int, y : Int, color : Int, comment : String) : Unit = 
  treedata.nodelist += NodeData(nodeno, seqno, x, y, _nw_, _nh_, color, comment, 'C')
  
//collapsed open node 
def add_open_collapsed_prem_node(treedata : TreeData, nodeno: Int, seqno:Int, x : Int, y : Int, color : Int, comment : String) = {
  // Same inset rule as add_open_prem_node, with shape code 'q'.
  treedata.nodelist += (if (_latex_)
                          NodeData( nodeno, seqno, x, y, _nw_, _nh_, color, comment, 'q')
                        else
                          NodeData(nodeno, seqno,
                                   x + _lw2_, y + _lw2_,
                                   _nw_ - _lw_, _nh_ - _lw_,
                                   color, comment, 'q'))  
}
  
// closed collapsed node
def add_closed_collapsed_node(treedata : TreeData, nodeno: Int, seqno:Int, x : Int, y : Int, color : Int, comment : String) = 
  treedata.nodelist += NodeData( nodeno, seqno, x, y, _nw_, _nh_, color, comment, 'Q')

    
//draws the lines according to the tree-orientation
def add_node_lines(treedata : TreeData, tree:PTNode, subtrees : List[PTNode], colors : List[Int] ) : Unit =  {
  // Pairs each child with its edge colour. When reusing, a line is added only if the parent's goal
  // number is at most the last changed one or the child's lies inside the changed range.
  if (subtrees != Nil) {
    val (x, y) = (tree.abx, tree.aby)
    val (x_plus_half_nw, y_plus_2, src_p_no) = (x + _nw2_, y + 2, tree.p_goalno)
    
    if (_rev_) {
      // Reversed: the line runs from the parent's top centre (y + 2) to the child's bottom centre,
      // less half a line width.
      val nh_minus_half_lw = _nh_ - _lw2_;
      Map2( 
          (subtree: PTNode,  color:Int) =>
            if(! _reuse_this_proof_ || src_p_no <= _last_changed_node_goalno_ || 
               (subtree.p_goalno >= _first_changed_node_goalno_ && subtree.p_goalno <= _last_changed_node_goalno_ ) )
              treedata.linelist += LineData( tree.p_goalno, subtree.p_goalno,  false,
                x_plus_half_nw, y_plus_2,
                subtree.abx+_nw2_, subtree.aby+nh_minus_half_lw,
                color),
          subtrees, colors
      )}
    else {
      // Normal orientation: the line runs from the parent's lower edge to the child's top. LaTeX
      // uses half-height corner points instead of centres.
      val y_plus_node_height = y + (if(_latex_)_nh2_ else _nh_)
      Map2(
          (subtree:PTNode,  color:Int) =>
            if(! _reuse_this_proof_ || src_p_no <= _last_changed_node_goalno_ || 
               (subtree.p_goalno >= _first_changed_node_goalno_ &&
                subtree.p_goalno <= _last_changed_node_goalno_ ) )
              treedata.linelist += LineData(tree.p_goalno, subtree.p_goalno,  false,
                if(_latex_)x else x_plus_half_nw, y_plus_node_height,
                if(_latex_)subtree.abx else subtree.abx + _nw2_,
                if(_latex_)subtree.aby - _nh2_ else subtree.aby + _lw2_,
                color),
          subtrees, colors
      )}
  }
}

/**
 * Searches depth-first, left to right, and returns the first leaf whose premno equals
 * _premno_to_find_, or null.
 */
def get_abs_coords_for_premno(treelist: List[PTNode]): PTNode = 
  treelist match {
    case List() => null
    case (hfst::rest) => {
      val resfst = get_abs_coords_for_premno(hfst)
      if(resfst != null) resfst else get_abs_coords_for_premno(rest)
    }
  }

def get_abs_coords_for_premno(tree: PTNode): PTNode = 
  if (tree.sub_t != List()) get_abs_coords_for_premno(tree.sub_t)
  else {if (tree.premno == _premno_to_find_) tree else null}
  
    


/**
 * Returns the pixel point at the matching node's centre, shifted half a node height as in
 * compute_abs_values. Returns null when the id, its support, its nodes or the premise is missing.
 */
def focus_proof_tree(id : Int, premno : Int): (Int, Int) = { 

  val tree = find_treeinfo_bag(id)
  if (tree.isEmpty) return null
  val supp = tree.get.support
  if (supp == null) return null
  val nodes = supp.nodes

  val params = tree.get.params
  if (nodes == null) return null
  _premno_to_find_ = premno 
  val node = get_abs_coords_for_premno(nodes) 
  if(node == null) return null
  
  (node.abx + floor(params.nodewidth, 2), 
    node.aby + { if(params.reverse) floor(params.nodeheight, 2) else - floor(params.nodeheight, 2) } )

}

/**
 * Line length that pp_sequent applies to the pretty printer.
 */
var sy_sequent_line_length = Prettyprint.pp_line_length

var pp_tree_abbreviation_mode = false

/**
 * Sets the pretty printer's global line length and the abbreviation flag, leaving both set
 * afterwards. Premises for local declarations or induction principles print the used object, and
 * well-founded predicates print a one-line type with no context tree. All others print the
 * conclusion, truncated to _max_sequent_lines_. Trailing newlines are trimmed.
 */
def pp_sequent(real:PTTree, params: PTParams, gi : Goalinfo) : (String, ContextNode) =
{
  Prettyprint.pp_line_length = sy_sequent_line_length
  pp_tree_abbreviation_mode = true
  var c_tree : ContextNode = null
  val str0 = 
    if(gi == null) ""
    else
    {
      val gti = gi.goaltypeinfo
      val strx = 
        if(gti.localdecltypeinfop)
        {
          val pe = Prettyprint.xpp_trunc(gti.theuseddecl, 0, _max_sequent_lines_ , true)._1
          c_tree = pe.ctxt.ctxttree
          pe.out.toString
        }
        else if(gti.localgentypeinfop)
        {
          val pe = Prettyprint.xpp_trunc(gti.theusedgen, 0, _max_sequent_lines_ , true)._1
          c_tree = pe.ctxt.ctxttree
          pe.out.toString
        }
        else if(gti.locallessprdtypeinfop)
        {
          xformat("~A : ", List(gti.theusedlessprd)) + xformat("~{~A~^ \u00d7 ~} well-founded", List(gti.theusedlessprd.typ.typelist))
        }
        else
        {
          ""
        }
      if(strx != "") StringFct.string_right_trim("\n",  strx)
      else strx
    }
  val str1 = if(gi != null) 
    if(str0 != "") str0
    else
    {
      val pe = Prettyprint.xpp_trunc(real.concl, 0, _max_sequent_lines_ , true)._1
      c_tree = pe.ctxt.ctxttree; 
      StringFct.string_right_trim("\n", pe.out.toString)
    }
  else
  {
    val pe = Prettyprint.xpp_trunc(real.concl, 0, _max_sequent_lines_ , true)._1
    c_tree = pe.ctxt.ctxttree;
    StringFct.string_right_trim("\n", pe.out.toString)
  }
  (str1, c_tree)
  
}

/**
 * Grows the node box on every side by the smaller of half the gap and a quarter of the node size,
 * so the frame stays within half the gap.
 */
def compute_rectangle(id : Int, pos : (Int,Int), wi : Int, hei : Int, distwi : Int, disthei : Int) : RectangleData = {
  val wi1 = floor(distwi,2).min(floor(wi,4))
  val hei1 = floor(disthei,2).min(floor(hei,4))
  val (x,y) = (pos._1 - wi1, pos._2 - hei1)
  val (s,t) = (wi + 2*wi1, hei + 2*hei1)
  RectangleData(id,x,y,s,t)
}


  // Annotation rule arguments are coloured by their wrapped rule name. The first colour entry
  // whose name list contains the rule wins; otherwise the default colour is used.
  def get_node_color(comment : Comment) : Int = {
    
    if (!comment.cosicommentp) _default_color_
    else { 
      val rule =  
        comment.comhist.histrulearg match {
          case ann : Annotationrulearg => ann.rulename
          case _ => comment.comhist.histrulename 
      }
      val rulecolor = _rulename_color_list_.find(x => x._2.contains(rule))
      if (rulecolor.isDefined) rulecolor.get._1 else _default_color_
    }  
  }

  // Always null, so non-collapsed rule nodes carry no text.
  def get_node_text(comment : Comment) : String = null
  
  // Interactive steps get their own form, collapsed or not. Every other node, including those with
  // non-Cosi comments, gets a default form.
  def get_node_form(comment : Comment, collapsed : Boolean) : String =  
    if (comment.cosicommentp) {
      val heu = comment.comhist.histheuname
      if (heu == "Interactive")
        if (collapsed) _collapsed_interactive_step_form_ else _interactive_step_form_
      else if (collapsed) _default_collapsed_nodeform_ else _default_nodeform_
    }
    else if (collapsed) _default_collapsed_nodeform_ else _default_nodeform_

  // Applies f to each node before its children (pre-order).
  def map_pnode_tree(f:PTNode=>Unit, pnode : PTNode) : Unit = {
    f(pnode)
    pnode.sub_t.foreach(x => map_pnode_tree(f, x))
  }
  
  
  // Toggles the selected node: a collapsed node is expanded, and a node with children is collapsed
  // together with every node below it. A plain leaf is left alone. During the redraw
  // _collapse_pnode_ names the node, so reuse and focus centre on it; it is cleared afterwards.
  def tree_collapse(id : Int) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if( treeinfobag.isDefined)
    {
      val treeinfo = treeinfobag.get
      val supp = treeinfo.support
      val pos = supp.lastpos
      if(pos != null) {
        val pnode = pos._3
        if(pnode.collapsed || pnode.sub_t == Nil) {
          if (pnode.collapsed) {
            pnode.setExpanded
            _collapse_pnode_ = pnode
            _collapsed_processed_ = false
            redraw_and_paint_tree(treeinfo)
            _collapse_pnode_ = null
          }
        }
        else {
          map_pnode_tree(x=> x.setCollapsed, pnode)
          _collapse_pnode_ = pnode
          _collapsed_processed_ = false
          redraw_and_paint_tree(treeinfo)
          _collapse_pnode_ = null
        }
      }
    }
  }
  
  // Same toggle for symbolic-execution collapsing, using the separate collapsedSymbolicExec state.
  def tree_collapse_symbexec(id : Int) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if( treeinfobag.isDefined)
    {
      val treeinfo = treeinfobag.get
      val supp = treeinfo.support
      val pos = supp.lastpos
      if(pos != null) {
        val pnode = pos._3
        if(pnode.collapsedSymbolicExec || pnode.sub_t == Nil) {
          if (pnode.collapsedSymbolicExec) {
            pnode.setExpanded
            _collapse_pnode_ = pnode
            _collapsed_processed_ = false
            redraw_and_paint_tree(treeinfo)
            _collapse_pnode_ = null
          }
        }
        else {
          map_pnode_tree(x=> x.setCollapsedSymbolicExec, pnode)
          _collapse_pnode_ = pnode
          _collapsed_processed_ = false
          redraw_and_paint_tree(treeinfo)
          _collapse_pnode_ = null
        }
      }
    }
  }
  
  // Marks the nodes of a stored tree whose rule is in the list; unknown ids do nothing.
  def mark_rules_tree_id(rules : List[String], id : Int) : Unit = {
    val treeinfobag = find_treeinfo_bag(id)
    if( treeinfobag.isDefined)
    {
      val info = treeinfobag.get
      mark_rules_tree_pnode_params(rules, id, info.support.nodes, info.params)
    }
  }

  // Returns empty for sequents and non-Cosi comments. Only a rule recorded as plain TL is
  // unwrapped, and only when its argument has the shape real_rulename_and_arg expects; otherwise
  // the recorded name is returned.
  def tree_rule_name( tree : PTTree) : String = {
    if (tree.seqp || !tree.comment.cosicommentp ) "" else {
      val hist = tree.comment.comhist
      val rulena = hist.histrulename
      if (rulena != "TL") rulena
      else {
        val arg = hist.histrulearg
        if (!arg.rulearglistp) rulena
        else if ((arg.therulearglist.length != 2) || 
                 !arg.therulearglist(0).intsargp || !arg.therulearglist(1).rulearglistp) rulena
        else if (arg.therulearglist(1).therulearglist.isEmpty  ||
                 !arg.therulearglist(1).therulearglist.head.nameargp) rulena
        else arg.therulearglist(1).therulearglist.head.thename
       }
    }
  }

  // Worklist traversal over rule nodes. Names are added with adjoin, so each appears once;
  // sequents contribute nothing.
  def get_tree_rules( tree  : PTTree) : List[String] = { 
    if (tree.seqp) Nil
    else {
      var res = List[String]()
      var todo = List[PTTree](tree)
      while(todo != Nil) {
        val tr = todo.head
        todo = todo.tail
        if(! tr.seqp)
        {
          res = adjoin(tree_rule_name(tr), res)
          todo = append(tr.subtr, todo)
        }
      }
      res
    }
  }

  // Draws a star right of every node, at any depth, whose real tree's rule is selected, using the
  // stored pixel positions.
  def mark_rules_tree_pnode_params(rules : List[String], id : Int, ts : PTNode, params : PTParams) : Unit = {
    if (rules.contains(tree_rule_name(ts.real_tree)))
      draw_text_right_to_node(id, ts.abx, ts.aby, params.nodewidth, params.nodeheight, "*")
    ts.sub_t.foreach(x => mark_rules_tree_pnode_params(rules, id, x, params))
  }

  
  // Offers the sorted rule names of the stored tree and marks the chosen ones. It ends with fail
  // in every case, including an unknown id.
  def select_and_mark_rules_tree(id : Int) = {
    val treeinfobag = find_treeinfo_bag(id)
    if( treeinfobag.isDefined)
    {
      val info = treeinfobag.get
      val params = info.params
      val supp = info.support
      val ts = supp.nodes
      val tree = info.tree
      val all_rules = get_tree_rules(tree).sortWith(_<_)
      val all_pairs = all_rules.map(x=>(x,x))
      
      val sel_rules = 
        if (all_rules != Nil)
          DialogFct.select_set("Select rules to mark.", "Mark Rules", all_pairs)
        else Nil
      if (sel_rules != Nil)
        mark_rules_tree_pnode_params(sel_rules, id, ts, params)      
    }
    throw fail
  }
  
 def paint_the_tree( tree : PTTree, params : PTParams, prem_ginfos : List[Goalinfo],
                      stored_tree : PTTreeinfo,  oldtree_node : PTNode, old_tree_reusable : Boolean,
                      curpremno :  Int, redraw : Boolean) : PTNode = {
    /* tree is the internal tree representation as delivered by the pt-constructors.
     - the tree y-coordinates are assigned in a separate traversal after the
     x coordinates of all nodes have been assigned to allow recomputations
     important invariant for the analysis of old trees: an unchanged pt-node has an unchanged subtree
     */
    init_paint_tree(old_tree_reusable, prem_ginfos, stored_tree, curpremno, redraw)
    if (debug)println("Starting make_pt")
    // make_pt builds or reuses nodes and sets relative y, setup computes the margin lists, and
    // place turns the offsets into x.
    val res0 = make_pt(tree, oldtree_node, Nil, 0, params)
    val res1 = setup(res0)
    if (debug) {
      println("res1.l_m = " + res1.l_m.toString())
      println("res1.r_m = " + res1.r_m.toString())
      println("res1.x = " + res1.x.toString())
      if (res1.sub_t != Nil) {println("res1[1].l_m = " + res1.sub_t.head.l_m.toString())
        println("res1[1].r_m = " + res1.sub_t.head.r_m.toString())
        println("res1[1].x = " + res1.sub_t.head.x.toString())
        if (res1.sub_t.tail != Nil) {println("res1[2].l_m = " + res1.sub_t.tail.head.l_m.toString())
          println("res1[2].r_m = " + res1.sub_t.tail.head.r_m.toString())
          println("res1[2].x = " + res1.sub_t.tail.head.x.toString())}}}

    if (debug)println("Starting place")
    val res = place(res1)  //x-coords
    if (debug)println("Finished place")
    // res is tree with x,y
    _rel_height_ = res.height                   
    // The widest x found by place is halved and increased by 1 to give relx. A changed number of
    // levels sets _height_changed_, so every y is recomputed.
    _rel_width_ = floor(2*_rel_width_ + 1, 2)
    params.relx = floor(_rel_width_, 2) + 1
    if(params.rely != _rel_height_) {
      params.rely = _rel_height_
      _height_changed_ = true
    }
    res
  }

  // Returns the 1-based index of the first position where the lists differ. Old [a,b,c] and new
  // [a,b,d] from i = 1 give 3; if one list is a prefix of the other, the result is one past the
  // shorter length.
  def first_different_goalinfo(oldginfos : List[Goalinfo], ginfos : List[Goalinfo], i : Int) : Int = {
    (oldginfos, ginfos) match {
      case (hoh::toh, hnh::tnh) if (hoh == hnh) => first_different_goalinfo(toh, tnh, i+1)
      case _ => i
    }
  }

  /* set up some globals */
  def init_paint_tree(old_tree_reusable : Boolean, prem_ginfos : List[Goalinfo], stored_tree : PTTreeinfo, curpremno : Int, redraw : Boolean) : Unit = {
    val same = true
    _rel_height_ = 0
    _rel_width_ = 0
    // The stored root's goal number is the highest goal number of the old layout.
    _old_goal_no_ = if (stored_tree != null) stored_tree.support.nodes.p_goalno else 0
    _goal_no_ = 0
    _seq_no_ = 0
    _prem_no_ = 0
    _first_changed_node_goalno_ = 0
    // Reuse needs both the global switch and matching collapse settings.
    _still_unchanged_ = _reuse_old_proofs_ && old_tree_reusable
    _reuse_this_proof_ = _still_unchanged_
    _height_changed_ = false
    _prem_ginfos_ = prem_ginfos
    _old_prem_ginfos_ = if (stored_tree != null) stored_tree.ginfos else Nil
    _curpremno_ = curpremno

    // Focus starts from the stored coordinates; compute_abs_values overwrites them when it finds a
    // node.
    _curpremno_x_ = if(same && stored_tree != null ) stored_tree.curpremno_x  else 0
    _curpremno_y_ =  if(same && stored_tree != null) stored_tree.curpremno_y else 0

    _looking_for_curpremno_abs_coords_ = true

    _redraw_ = redraw
    _prem_ginfo_change_at_premno_ = first_different_goalinfo(_old_prem_ginfos_, _prem_ginfos_, 1)
    _expand_ = false
  }

  
  // Checks premises _prem_no_ + nr down to _prem_no_ + 1 in the Goalinfo list: for _prem_no_ = 2
  // and nr = 3 it checks 5, 4 and 3. Zero premises count as closed, and a list that is too short
  // counts as not closed.
  def all_prems_closed(nr : Int, prem_ginfos : List[Goalinfo]) : Boolean = {
    if (nr == 0) true
    else 
    {
      if (_prem_no_ + nr > prem_ginfos.length) false
      else 
      {
        if (!is_closed_goal(get(_prem_no_ + nr , prem_ginfos)))
          false
        else 
            all_prems_closed(nr-1, prem_ginfos)
      }
    }
  }
  
  // Without reuse, or without an old node, every node counts as changed.
  def displayed_data_change(oldtree_node : PTNode, form : String, color : Int, close_mark: Boolean, text : String) : Boolean = {
    if(_reuse_this_proof_ && oldtree_node != null)
      !(form == oldtree_node.nodeform && color == oldtree_node.nodecolor && 
          close_mark == oldtree_node.closed && text == oldtree_node.text)
    else true
    
  }
  // Gives the node an arrow when its rule is apply VD induction (type 1, with a VD induction
  // argument) or apply/insert proof lemma (type 2), pointing to the tree path in the argument. An
  // existing PTArrow is updated in place. Losing the arrow detaches it from its old target and
  // returns null.
  def arrowdata_for(tree : PTTree, oldnode : PTNode, params : PTParams) : PTArrow = {
    val com = tree.comment
    val comhist = if (com.cosicommentp) com.comhist else null
    val histrulename = if (comhist != null) comhist.histrulename else null
    val histruleargs = if (comhist != null) comhist.histrulearg else null

    val apply_vd = comhist != null &&(histrulename == "apply VD induction") && histruleargs.vdinductionargp
    val apply_plem = comhist != null && (histrulename == "apply proof lemma" || 
                          histrulename == "insert proof lemma")
    val arrowtype = if(apply_vd) 1 else if(apply_plem) 2 else 0
    val hasarrow = apply_vd || apply_plem
    val old_arrowdata = if (oldnode != null) oldnode.arrowdata else null
    val oldhasarrow = old_arrowdata != null
   
    //if the current comment was changed, the sources are recomputed
    val oldcomhist = if (oldnode != null && comhist != null &&
                         !oldnode.real_tree.seqp){
      val oldcom = oldnode.real_tree.comment
      if (oldcom != null) oldcom.comhist else null      
    }
    else null

    val tpath = if(apply_vd) histruleargs.theints else if(apply_plem) histruleargs.thetreepath else Nil
    // line color depending on rule
    val color = if(histrulename == "apply VD induction") _apply_vd_line_color_ else _proof_lemma_line_color_
    
    if(hasarrow && oldhasarrow) {      
      // Paths are compared by reference, so an equal but newly built list counts as a new target.
      // The same path object keeps the target but resets the source if the history changed.
      if(tpath eq old_arrowdata.targetpath) {
        old_arrowdata.artyp = arrowtype
        old_arrowdata.color = color
        if(comhist != oldcomhist ) old_arrowdata.source = null
        old_arrowdata
      }
      else {
        if (old_arrowdata.target != null) remove_from_arrowsources(oldnode, old_arrowdata.target)
        old_arrowdata.target = null
        old_arrowdata.targetpath = tpath
        old_arrowdata.artyp = arrowtype
        old_arrowdata.color = color
        old_arrowdata.source = null
        old_arrowdata
      }
    }
    else 
      if(!hasarrow && oldhasarrow) {
        if (old_arrowdata.target != null) remove_from_arrowsources(oldnode, old_arrowdata.target)
        null
      }
      else 
        if(hasarrow && !oldhasarrow)
          PTArrow(tpath, null, null, arrowtype, color)
        else null
  }

  // Removes every occurrence of srcnode, compared by reference.
  def remove_from_arrowsources(srcnode : PTNode, trgnode : PTNode) : Unit = {
    trgnode.arrowsources = delete_if(x => x eq srcnode, trgnode.arrowsources)
  }

  // Walks the subtree in post-order. Each node with a resolved target is removed from that
  // target's arrowsources, but the arrowdata fields themselves stay.
  def clear_subtrees_arrow_targets_sources(node : PTNode) : Unit = {
    node.sub_t.foreach(node => clear_subtrees_arrow_targets_sources(node))
    if(node.arrowdata != null) {
      val target = node.arrowdata.target
      if (target != null) remove_from_arrowsources(node, target)
    }
  }

  // Cosi comments whose text is normalize yield an empty string.
  def get_comment_from_tree(tree : PTTree) = 
    if(tree.seqp)
     ""
    else
      if(tree.comment == null)
        ""
      else if(tree.comment.textp) tree.comment.string
      else 
      {
        val str = tree.comment.comtext
        if (str == "normalize") ""
        else str
      }

/**
 * True for Tree nodes whose heuristic is symbolic execution, simplifier, simplify, elimination or
 * use patterns.
 */
def done_by_symb_exec( tree : PTTree) = 
  tree.isInstanceOf[Tree] && tree.comment != null &&
    tree.comment.cosicommentp && { val hist = tree.comment.comhist; 
                                       hist != null && {val heuname = hist.histheuname;
                                                           heuname != null &&
                                                           ((heuname == "symbolic execution") ||
                                                            (heuname == "simplifier") ||
                                                             (heuname == "simplify") ||
                                                        (heuname == "elimination") ||
                                                        (heuname == "use patterns"))}}

//returns: new subtree, number of collapsed nodes

def collapse_symbolic_execution( subtrees : List[PTTree], params:PTParams) : (List[PTTree], Int)= 
{
  // Follows a chain of single-child nodes made by these heuristics and returns the children below
  // the chain with the number of skipped nodes. With [B], where B was simplified to the single
  // sequent C, recursion on [C] gives ([C], 0), so the result is ([C], 1). The list must be
  // non-empty.
  val subtree = subtrees.head
  if(done_by_symb_exec(subtree))
  {
    val subsubtrees = subtree.subtr
    if(subsubtrees.length == 1)
    {
      val subtrees_cnt = collapse_symbolic_execution(subsubtrees, params)
      (subtrees_cnt._1, subtrees_cnt._2 + 1)
    }
    else (subsubtrees, 1)
  }
  else (subtrees, 0)
}

//returns: local simprules to display, flags for the subtrees to ignore

def divide_localsr_realsubtr( premno : Int, tree_list : List[PTTree], ginfos : List[Goalinfo]) : (List[(kiv.proof.Seq, Goalinfo)], List[Boolean]) = 
{
  // Here premno is the 0-based index of the next premise in ginfos, and rule subtrees advance it
  // by their premise count. Sequent children whose Goalinfo is a local simp rule are collected and
  // flagged true; a sequent past the end of ginfos raises Usererror.
  if(tree_list == Nil)
  {
    (Nil, Nil)
  }
  else
  {
    val tree = tree_list.head
    val cdrres = divide_localsr_realsubtr(premno+tree.premno, tree_list.tail, ginfos)
    val (cdrlocalsr, cdrignores) = (cdrres._1, cdrres._2)
    if(tree.seqp && premno >= ginfos.length) throw new Usererror(List("Error: More open goals than goalinfos in divide_localsr_realsubstr"))
    if(tree.seqp && ginfos(premno).is_local_simprule)
      ((tree.asInstanceOf[kiv.proof.Seq], ginfos(premno)) :: cdrlocalsr, true :: cdrignores )
    else (cdrlocalsr, false :: cdrignores)
  }
}

//make_pt looks whether the old node can be reused, otherwise
//the node is built for a sequent, a pruned tree or a complex tree

  def make_pt(tree : PTTree, oldtree_node : PTNode, poslist : List[Int], current_height : Int, params:PTParams ) :  PTNode = 
  {
    // Reuse requires that nothing has been rebuilt yet in this traversal. On a redraw an old node
    // is reused when _collapsed_processed_ is set or its goal number is below the collapse node's.
    // Otherwise it must hold the identical tree object with a premise number before the first
    // changed Goalinfo. If not reused, a sequent, a cut at maxtreeheight (depth 0 is the root) or
    // a rule node is built.
    if(_still_unchanged_ && _reuse_this_proof_ && oldtree_node != null &&
       (if(_redraw_) _collapsed_processed_ || oldtree_node.p_goalno < _collapse_pnode_.p_goalno else
          (tree eq oldtree_node.real_tree) && oldtree_node.premno < _prem_ginfo_change_at_premno_))
      make_pt_reuse(tree, oldtree_node, poslist, current_height, params)
    else if (tree.seqp) make_pt_seq(tree, oldtree_node, poslist, current_height, params)
    else if(_params_.maxtreeheight != 0 && _params_.maxtreeheight == current_height)
      make_pt_maxheight(tree, oldtree_node, poslist, current_height, params)
    else make_pt_complex(tree, oldtree_node, poslist, current_height, params)
  }

  //when processing old sequents we have to make only sure that the premise numbers are corrected.
  def make_pt_reuse(tree : PTTree, oldtree_node : PTNode, poslist : List[Int], current_height : Int, params:PTParams ) :  PTNode = 
  {
    oldtree_node.unchanged = true
    oldtree_node.has_unchanged_subtrees = true

    // Counters continue from the old node's numbers, and the premise count advances by the reused
    // tree's premises.
    _goal_no_ = oldtree_node.p_goalno
    _seq_no_ = oldtree_node.p_seqno
    _prem_no_ = _prem_no_ + tree.premno

    oldtree_node
  }
  
  // Each leaf uses one goal, sequence and premise number. An old node object is overwritten in
  // place, losing its children, margins and any outgoing arrow.
  def make_pt_seq(tree : PTTree, oldtree_node : PTNode, poslist : List[Int], current_height : Int, params:PTParams ) :  PTNode = 
  {
     _goal_no_ += 1
     _seq_no_ += 1
     _prem_no_ += 1
     
     if(_still_unchanged_)
     {
       _still_unchanged_ = false
       _first_changed_node_goalno_ = _goal_no_
     }

    val prem_info = if(_prem_no_ <= _prem_ginfos_.length) get(_prem_no_, _prem_ginfos_) else null
    val text = pp_prem_info(prem_info)
    val comment = get_comment_from_tree(tree)

    val close_mark = is_closed_goal(prem_info)
    val color = get_prem_color(close_mark, prem_info)

    val form = _open_premise_form_

    // Width in layout units: 1, or with _consider_text_length_ a third of the text length (floor),
    // at least 1.
    var len = if(_consider_text_length_)1.max(floor(text.length, 3)) else 1

    val display_change = displayed_data_change(oldtree_node, form, color, close_mark, text)

    if(oldtree_node != null) {
      oldtree_node.p_l = len
      oldtree_node.p_goalno = _goal_no_
      oldtree_node.p_seqno = _seq_no_
      oldtree_node.real_tree = tree
      oldtree_node.ginfo = prem_info
      oldtree_node.text = text
      oldtree_node.comment = comment
      oldtree_node.premno = _prem_no_
      oldtree_node.closed = close_mark
      oldtree_node.nodeform = form
      oldtree_node.nodecolor = color
      oldtree_node.edgecolors = Nil
      clear_subtrees_arrow_targets_sources(oldtree_node)
      oldtree_node.sub_t = Nil
      oldtree_node.l_m = Nil
      oldtree_node.r_m = Nil
      oldtree_node.unchanged = false
      oldtree_node.height = 1
      oldtree_node.y = current_height
      oldtree_node.has_unchanged_subtrees = false
      oldtree_node.displayed_data_changed = display_change
      if(oldtree_node.arrowdata != null) {
        val target =   oldtree_node.arrowdata.target
        if(target != null) remove_from_arrowsources(oldtree_node, target)
        oldtree_node.arrowdata = null
      }
      oldtree_node
    }
    else PTNode(len, _goal_no_, _seq_no_, current_height, Nil, poslist, tree, prem_info, text, comment,
      _prem_no_, close_mark, form, color, Nil, 1, null)
  }

  // Replaces a subtree at the height limit with one '### pruned ###' leaf. The sequence and
  // premise counters skip the whole subtree, so numbers after it match the unpruned tree.
  def make_pt_maxheight(tree : PTTree, oldtree_node : PTNode, poslist : List[Int], current_height : Int, params:PTParams ) :  PTNode = 
  {
    val text = "### pruned ###"
    val comment = ""

    val color = _sequent_unfinished_color_
    val form = _open_premise_form_

    val len = if(_consider_text_length_)floor(text.length, 3) else 1
    val display_change = displayed_data_change(oldtree_node, form, color, false, text)
    val arrowdata = arrowdata_for(tree, oldtree_node, params)

    _goal_no_ += 1
    _seq_no_ += tree.ptnodecount
    _prem_no_ += tree.premno

    if(_still_unchanged_) {
      _still_unchanged_ = false
      _first_changed_node_goalno_ = _goal_no_
    }

    if(oldtree_node != null) {
      oldtree_node.p_l = len
      oldtree_node.p_goalno = _goal_no_
      oldtree_node.p_seqno = _seq_no_
      oldtree_node.real_tree = tree
      oldtree_node.ginfo = null
      oldtree_node.text = text
      oldtree_node.comment = comment
      oldtree_node.premno = _prem_no_
      oldtree_node.closed = false
      oldtree_node.nodeform = form
      oldtree_node.nodecolor = color
      oldtree_node.edgecolors = Nil
      oldtree_node.sub_t.foreach(node=>clear_subtrees_arrow_targets_sources(node))
      oldtree_node.sub_t = Nil
      oldtree_node.l_m = Nil
      oldtree_node.r_m = Nil
      oldtree_node.unchanged = false
      oldtree_node.height = 1
      oldtree_node.y = current_height
      oldtree_node.has_unchanged_subtrees = false
      oldtree_node.displayed_data_changed = display_change
      oldtree_node.arrowdata = arrowdata
      oldtree_node
    }
    else PTNode(len, _goal_no_, _seq_no_, current_height, Nil, poslist, tree, null, text,
      comment, _prem_no_, false, form, color,
      Nil, 1, arrowdata)
  }
 
  // Builds a rule node: the sequence number is taken before the children (pre-order), the goal
  // number after them (post-order). A node is collapsed when it was collapsed before, or when
  // collapsing is on, no expanded ancestor exists and all its premises are closed. A collapsed
  // node gets no children and shows its node count as '(N)'.
  def make_pt_complex(tree : PTTree, oldtree_node : PTNode, poslist : List[Int], current_height : Int, params:PTParams ) :  PTNode = 
  {
    _seq_no_ += 1 //for the conclusion node
    val concl_seq_no = _seq_no_
    if(_collapse_pnode_ eq oldtree_node) _collapsed_processed_ = false
    val subtr_nodes = if (oldtree_node != null) oldtree_node.sub_t else Nil
    val expanded = if(oldtree_node == null) false else oldtree_node.expanded
    val old_exp = _expand_
    // An expanded node keeps _expand_ true for its whole subtree until it is restored below.
    if(expanded) _expand_ = expanded

    /*the collapsing of the tree depends on whether all prems below are
     closed or not.*/
    val collapsed = (oldtree_node != null && oldtree_node.collapsed) || (
      _abbrev_ && !_expand_ && all_prems_closed(tree.premno, _prem_ginfos_) && tree.subtr.nonEmpty)

    val subtrees0 = if(collapsed) Nil else tree.subtr

    // Unless local simprules are shown, premise children that are local simprules are flagged to
    // be skipped.
    val ignore_subtrees = if(_show_local_simprules_) make_list(subtrees0.length, false) else divide_localsr_realsubtr(_prem_no_, subtrees0, _prem_ginfos_)._2
    val symbexec_collapse0 =(_symbexec_ || ((oldtree_node != null) && oldtree_node.collapsedSymbolicExec)) &&
      subtrees0.length == 1 && done_by_symb_exec(tree) && !expanded
    val subtrees_collapsecnt =
      if(symbexec_collapse0) collapse_symbolic_execution(subtrees0, _params_)
      else (subtrees0, 0);

    val (subtrees, cnt) = (subtrees_collapsecnt._1, subtrees_collapsecnt._2)
    val symbexec_collapse = symbexec_collapse0 && cnt > 0

    val pl = if(oldtree_node != null) oldtree_node.treepos else poslist
    // One 1 per skipped single-child level keeps the children's treepos equal to their path in the
    // real tree.
    val subposlist = if (symbexec_collapse) append(pl, make_list(cnt, 1)) else pl
    val subs = make_pts(subtrees, ignore_subtrees, subtr_nodes, subposlist, 1, 
                        current_height + 1, params )

    _expand_ = old_exp

    val comm = tree.comment
    val node_color = get_node_color(comm)
    val node_form = get_node_form(comm, collapsed || symbexec_collapse)

    val subtree_nodecount = if(collapsed) 0 else tree.ptnodecount
    // -1 means the children already advanced _prem_no_. Collapsed nodes, and symbolic-execution
    // chains with no children left, add the tree's premise count themselves.
    val subtree_premcount = if(collapsed || (symbexec_collapse && subtrees.isEmpty))  tree.premno else -1
    val node_text = if(collapsed) lformat("(~D)", subtree_nodecount)
    else get_node_text(comm)

    val comment = get_comment_from_tree(tree);

    val ginfo = get_comment_goalinfo(comm)
    // A collapsed node has no child nodes, so its closed state comes from the Goalinfos.
    val subs_closed = if(collapsed) all_prems_closed(tree.premno, _prem_ginfos_) else subs.forall(_.closed)
    val has_unchanged_subs = subs.exists(_.has_unchanged_subtrees)
    // Each edge is coloured by whether its child is closed.
    val edge_colors = subs.map(x => if(x.closed) _sequent_finished_color_  else _sequent_unfinished_color_)
    val new_height = if(subs.isEmpty) 1 else 1 + maxlist(subs.map(_.height))
    val display_change = displayed_data_change(oldtree_node, node_form, node_color, subs_closed, node_text)
    val arrowdata = arrowdata_for(tree, oldtree_node, params)

    if(subtree_premcount != -1) _prem_no_ += subtree_premcount
    _goal_no_ += 1
    if(_still_unchanged_) {
      _still_unchanged_ = false
      _first_changed_node_goalno_ = _goal_no_
    }

    if(oldtree_node != null) {
      oldtree_node.p_l = 1
      oldtree_node.p_goalno = _goal_no_
      oldtree_node.p_seqno = concl_seq_no
      oldtree_node.sub_t = subs
      oldtree_node.real_tree = tree
      oldtree_node.ginfo = ginfo
      oldtree_node.closed = subs_closed
      oldtree_node.nodeform = node_form
      oldtree_node.nodecolor = node_color
      oldtree_node.edgecolors = edge_colors
      oldtree_node.l_m = Nil
      oldtree_node.r_m = Nil
      oldtree_node.text = node_text
      oldtree_node.comment = comment
      oldtree_node.premno = _prem_no_
      oldtree_node.unchanged = false
      oldtree_node.height = new_height
      oldtree_node.y = current_height
      oldtree_node.has_unchanged_subtrees = has_unchanged_subs
      oldtree_node.displayed_data_changed = display_change
      oldtree_node.arrowdata = arrowdata 
      if(collapsed) oldtree_node.setCollapsed
      if(symbexec_collapse) oldtree_node.setCollapsedSymbolicExec
      oldtree_node
    }
    else { 
      val res = PTNode(1, _goal_no_, concl_seq_no, current_height, subs, poslist, tree, ginfo, node_text, comment, _prem_no_,
        subs_closed, node_form, node_color, 
        edge_colors, new_height,arrowdata)
      if(collapsed) res.setCollapsed
      else if(symbexec_collapse) res.setCollapsedSymbolicExec
      res
    }
}
  

  
  // Pairs each subtree by position with the old child node, if any. An old list is updated in
  // place with setHead and setTail and then returned, so its length follows the new subtrees.
  // Flagged subtrees make no node but still use a goal number, a premise number and a position.
  def make_pts(subtrees : List[PTTree], ignore_subtrees : List[Boolean], subtr_nodes : List[PTNode], poslist : List[Int], current_position : Int, current_height : Int, params:PTParams  ) : List[PTNode] = 
    subtrees match {
      
      case Nil => Nil
      case h::t if(ignore_subtrees.head) => {
                                            goalNoStep()
                                            make_pts(t, ignore_subtrees.tail, subtr_nodes, poslist, 1+current_position, current_height, params)}
      case h::t => subtr_nodes match {
        case Nil => { val node = make_pt(h, null, append(poslist,List(current_position)), 
                                           current_height, params )
                          node::make_pts(t, ignore_subtrees.tail, Nil, poslist, current_position + 1, 
                                            current_height, params )
        
              }
        case _ => {setHead(subtr_nodes, make_pt(h, subtr_nodes.head, append(poslist,List(current_position)), 
                                           current_height, params ))
                          setTail(subtr_nodes, make_pts(t, ignore_subtrees.tail, subtr_nodes.tail, poslist, current_position + 1, 
                                            current_height, params))
                          subtr_nodes}
      }}

  // counts an ignored subtree as goal and premise
  private def goalNoStep() : Unit = {
    _goal_no_ += 1
    _prem_no_ += 1;
    if(_still_unchanged_) {
      _still_unchanged_ = false
      _first_changed_node_goalno_ = _goal_no_
    }
  }

  // Post-order: children are set up before their parent. Unchanged nodes keep the margins and
  // offsets from the earlier layout.
  def setup(pt : PTNode) : PTNode = {
    if(debug) println("setup for node " + pt.p_seqno.toString)
    if(! pt.unchanged)
      pt.sub_t match {
        case List() => setup_leaf(pt)
        case h => setup_subtr(pt, pt.sub_t.map(setup(_)))
      }
    pt
  }

  // A leaf of width l spans 0 to l at its own level, and its centre offset is l halved (floor).
  def setup_leaf(pt:PTNode) : PTNode = {
    val l = pt.p_l
    if(debug) println("setup_leaf with " + l.toString + "#")
    pt.f_offset = floor(l, 2)
    pt.l_m = List(0)
    pt.r_m = List(l)
    pt
  }

  // The first son fixes the start, later sons are pushed right of what is already placed, and then
  // the father is centred.
  def setup_subtr(f:PTNode, sl : List[PTNode]) : PTNode = {
    setup_1_son(f,sl.head)
    sl.tail.map(add_son(f, _))
    setup_father_final(f)
  }

  // Makes sure the first son is not left of half the father's width, shifting it right by the
  // shortfall.
  def setup_1_son(f : PTNode, s : PTNode) : Unit = {
    if(debug) println("setup_1_son: " + s.f_offset.toString + "#" + f.p_l.toString + "#")
    if(! s.unchanged) {
      val os = s.f_offset
      val of = floor(f.p_l, 2)
      if(os < of) {
        println("oops in setup_1_son: " + os.toString + "#" + f.p_l.toString + "#")
        shift_tree(s, of - os)
      }
    }
    setup_father_after_adding_node(f,s)
    if(debug) println("finished setup_1_son")
  }

  // Shifts a new son right just enough to clear its left siblings at every common depth. A son
  // with reused subtrees is never shifted less than its previous shift.
  def add_son(f : PTNode, s : PTNode) : Unit = {
    if(debug)println("Starting add_son")
    if(! s.unchanged) {
      // f.r_m.tail drops the father's own level, so depth 1 is compared first.
      val o = offset(f.r_m.tail,s.l_m)
      val o2 =if(s.has_unchanged_subtrees) o.max(s.s_offset) else o
      shift_tree(s, o2)
    }
    setup_father_after_adding_node(f, s)
    if(debug) println("Finished add_son")
  }

  // Returns the smallest shift that puts rs one unit right of ls at every common depth: ls [3,5]
  // and rs [0,1,2] give max(3, 4) + 1 = 5. With no common depth the result is 0.
  def offset(ls : List[Int], rs: List[Int]) : Int = {
    var o = -1
    var restls = ls
    var restrs = rs
    while( restrs != Nil && restls != Nil) {
      o = o.max(restls.head - restrs.head)
      restrs = restrs.tail
      restls = restls.tail
    }
    o + 1
  }


  def setup_father_after_adding_node(f:PTNode, s: PTNode) : Unit =  {
    //set the new margins so they are valid after each son
    if(debug)println("Starting setup_father_after_adding_node")
    // Entry 0 of each margin list is the father's own level, later entries the depths below; an
    // empty father list counts as head 0 on the left and 1 on the right. The left margin keeps
    // earlier sons' values and gains only deeper levels. The right margin takes the new son's
    // values. E.g. l_m [0,0], r_m [1,3] and a son with l_m [4,4], r_m [6,7] give [0,0,4] and
    // [1,6,7].
    val f_l_m = f.l_m
    val f_r_m = f.r_m
    val (lms_f, rms_f, lms_s, rms_s) = (if(f_l_m.isEmpty) Nil else f_l_m.tail, if(f_r_m.isEmpty) Nil else f_r_m.tail, s.l_m, s.r_m)
    val (len_ms_f, len_ms_s) = (lms_f.length, lms_s.length)
    val (f_l_m_car, f_r_m_car) = (if(f_l_m.isEmpty) 0 else f_l_m.head, if(f_r_m.isEmpty) 1 else f_r_m.head)

    if(len_ms_s > len_ms_f)       {
      f.l_m = f_l_m_car :: append(lms_f, lms_s.drop(len_ms_f))
      f.r_m = f_r_m_car :: rms_s
    }
    else        {
      if(len_ms_s < len_ms_f) f.r_m = f_r_m_car :: append(rms_s, rms_f.drop(len_ms_s))
      else f.r_m = f_r_m_car :: rms_s
    }
    if(debug)println("Finished setup_father_after_adding_node")
  }

  // Centres the father over its sons. A first son's left edge 0, last son's right edge 6 and width
  // 1 give offset floor(5, 2), and the father's own level in both margins is rewritten to start
  // there.
  def setup_father_final(f : PTNode) : PTNode = {
    if(debug) println("Starting setup_father_final")
    val subs = f.sub_t
    val l = f.p_l
    val new_f_offset = floor(subs.head.l_m.head + subs.last.r_m.head - l, 2)
    f.f_offset = new_f_offset
    f.l_m = new_f_offset :: f.l_m.tail
    f.r_m = (new_f_offset + l) :: f.r_m.tail
    if(debug)println("Finished setup_father_final")
    f
  }

  // The shift is kept in s_offset, which place_aux adds to x, and is applied to both margins so
  // later comparisons see the moved subtree.
  def shift_tree(pt:PTNode, n:Int) : PTNode = {
    pt.s_offset = n
    //l_m and r_m are shifted by n
    pt.l_m = shift_margin(pt.l_m, n)
    pt.r_m = shift_margin(pt.r_m, n)
    pt
  }

  def shift_margin(ms : List[Int], n : Int) : List[Int] = ms.map(_ + n)
  def place(pt : PTNode) : PTNode = { place_aux(pt, 0); pt }

  // Children are placed from x, the parent's base plus its shift, not from the parent's centred x.
  // Unchanged subtrees are not revisited; their recorded relwidth stands in for their widest x.
  def place_aux(pt : PTNode, x0 : Int) : Unit = {
    if(pt.unchanged)
      _rel_width_ = _rel_width_.max(pt.relwidth)
    else {
      val x = x0 + pt.s_offset
      pt.x = x + pt.f_offset
      _rel_width_ = _rel_width_.max(pt.x)
      pt.sub_t.foreach(place_aux(_, x))
      pt.relwidth = _rel_width_
    }
  }

  // Ntree entry point with a fresh id and no Goalinfos.
  def paint_ntree[T](atree:Ntree[T], title:String) : Int = {
    paint_ntree_internal(atree, new_tree_id(), title, Nil)
  }
  def paint_ntree_internal(atree : PTTree, id: Int, title:String, ginfos:List[Goalinfo]) : Int = {
    paint_tree_internal(atree, id, title, ginfos, 0, true)
  }

  // Starts from 0, so an empty or all-negative list yields 0.
  def maxlist(li:List[Int]) : Int = li.foldLeft(0)(_ max _)
}
