/*
 * Holds the proof-tree view's node sizes, window limits, display flags and color settings, plus
 * helpers that turn formula positions into markings. Init_scaling overwrites the mutable size
 * fields, so drawing code sees scaled sizes only after it has been called. Formula positions
 * become index paths, and each path is resolved against a context tree into a marking. Color
 * indices are derived from positions in _color_list_, and rule names are grouped under those
 * indices.
 */
package kiv.gui

import kiv.communication._
import kiv.util.Basicfuns
import kiv.proof.{Lemmagoaltype, Speclemmagoaltype}
import kiv.rule.Leftloc
import kiv.rule.Rightloc
import kiv.rule.Fmapos
import kiv.proof._

//Contains default sizes and colors. Contains helper-functions for creating markings of the proftree.

/*                         NODE SIZES                              */

object PaintTreeBasic{

    /* rescales node sizes, distances and line widths by the given factor */
    def Init_scaling(scale : Float)=
    {
        // Each product is truncated toward zero by floor(Float); for example, scale 1.5 gives node
        // width 30 and line width 7, because 7.5 is cut down.
        _node_width_ = floor(20*scale)
        _node_height_ = floor (20*scale)
        _dist_width_ =  floor(20*scale)
        _dist_height_ = floor(20*scale)
        _line_width_ = floor(5*scale)
        _max_line_width_ = floor(8*scale)
    }    
 
  /* maximal number of lines displayed per sequent in the proofview */
  val _max_sequent_lines_ = 1000
  /**
   * These start values equal what Init_scaling(1.0) produces, so scale 1.0 restores them.
   */
  var _node_width_ = 20
  var _node_height_ = 20
  var _dist_width_ = 20
  var _dist_height_ = 20             
  var _line_width_ = 5
  var _max_line_width_ = 8
  /* text is directly next to the nodes */
  val _textnexttonodes_ = false

  /*                            MISC                                 */
  val _max_win_height_ = 4000
  val _max_win_width_ = 2000
  val _max_map_height_ = 100000
  val _max_map_width_ = 100000
  val _max_tree_height_ = 1000
  val _min_win_height_ = 159
  val _min_win_width_ = 178
  /**
   * Unlike the vals around them, these flags are vars and can be switched at runtime.
   */
  var _reverse_ = true
  var _latex_ = false
  var _show_lemma_names_ = true
  var _number_nodes_ = false
  val _consider_text_length_ = false
  val _reuse_old_proofs_ = true

  /**
   * Integer division truncates toward zero, so floor(-3, 2) is -1, not -2, and y = 0 throws
   * ArithmeticException.
   */
  def floor(x: Int, y: Int): Int = {
    x / y
  }

  /**
   * toInt truncates toward zero, so floor(-2.5f) is -2 and NaN becomes 0.
   */
  def floor(x: Float): Int = {
    x.toInt
  }

  /**
   * A zero y gives an infinite quotient, which toInt clamps to Int.MaxValue or Int.MinValue; 0/0
   * is NaN and yields 0.
   */
  def floor(x: Double, y: Double): Int = {
    (x / y).toInt
  }

  // positions with any other location give an empty path
  def fmaposses_to_paths(fmaposli: List[Fmapos]): List[List[Int]] =
    // Positions are 1-based, so one is subtracted; for example, Leftloc at position 3 gives
    // List(0, 0, 2) and Rightloc at position 1 gives List(1, 0, 0), with the first element
    // selecting the side.
    fmaposli map ((fmapos: Fmapos) =>
      fmapos.theloc match {
        case Leftloc => List(0, 0, fmapos.thepos - 1)
        case Rightloc => List(1, 0, fmapos.thepos - 1)
        case _ => Nil
      })

  def fmaposses_to_markings(fma_posses: List[Fmapos], ctree: ContextNode, warn: Boolean): List[Marking] = {
    // Every resulting marking uses ChangedMark as its type.
    paths_to_markings(fmaposses_to_paths(fma_posses), ctree, ChangedMark, warn)
  }

  def paths_to_markings(paths: List[List[Int]], c_tree: ContextNode, mt: MarkingType, warn: Boolean): List[Marking] = {
    val res = scala.collection.mutable.ListBuffer[Marking]()
    for (pth <- paths) {
      // Each path is resolved separately against the same context tree, and warn is passed on
      // unchanged.
      val mrk = kiv.printer.PPContext.ctree_select_markings(c_tree, pth, mt, warn)
      // A null selection is dropped, so the result can be shorter than paths while keeping the
      // order of the rest.
      if (mrk != null) res += mrk
    }
    res.toList
  }

//*                         BOOL OPTIONS                              */
def bool_option(name:String, opts:kiv.kivstate.Options): Boolean = {
  // A null option set yields false without searching.
  if (opts == null)
    return false
  else
    // The search takes the first option that is boolean and carries exactly this name, and then
    // reads its bool value.
    return Basicfuns.orl(kiv.util.Primitive.find((opt : kiv.kivstate.KIVOption)=> opt.booloptionp && opt.optionname == name , opts.theoptions).thebooloption, false);
}  
  
  //CONSTANTS
  /* !!!!!!!!! Please update the constant lists, if new rules are defined and if rule-schemes are added,
               specially newly defined data-type rules or -schemes !!!!!!!!!! */

  val _open_premise_form_ = "open"
  val _interactive_step_form_ = "open"
  val _default_nodeform_ = "closed"
  val _collapsed_interactive_step_form_ = "col-open"
  val _default_collapsed_nodeform_ = "col-closed"


  // List order fixes every index derived below, so reordering or inserting entries shifts all
  // color constants.
  val _color_list_ = List("CTText", "CTClosed", "CTOpen", "CTNode",
    "CTOther", "CTWeak", "CTProofLem", "CTApplyVD",
    "CTSpecial", "CTSpecial1", "CTSpecial2", "CTSpecial3",
    "CTSpecial4", "CTSpecial5")

  // The result is one less than the position returned by Primitive.position for the given name.
  def colorindex(co : String) = kiv.util.Primitive.position(co, _color_list_) - 1

  val _default_color_ = colorindex("CTText")

  val _special_color_ = colorindex("CTSpecial")
  val _special_color_1_ = colorindex("CTSpecial1")
  val _special_color_2_ = colorindex("CTSpecial2")
  val _special_color_3_ = colorindex("CTSpecial3")
  val _special_color_4_ = colorindex("CTSpecial4")
  val _special_color_5_ = colorindex("CTSpecial5")

  val _sequent_finished_color_ = colorindex("CTClosed")
  // Lemma sequents share the finished color, while spec-lemma sequents get the node color instead.
  val _sequent_lemma_color_ = colorindex("CTClosed")
  val _sequent_speclemma_color_ = colorindex("CTNode")
  val _sequent_unfinished_color_ = colorindex("CTOpen")

  val _proof_lemma_line_color_ = colorindex("CTProofLem")
  val _apply_vd_line_color_ = colorindex("CTApplyVD")


  // Each pair maps a color index to the rule names drawn in it. Because this is a val, the
  // tlwithdefinedness check that adds the two tl choose rules runs only once, when the object is
  // first initialized.
  val _rulename_color_list_ : List[(Int, List[String])] = List(
    (colorindex("CTOpen"),
      List(
        "induction", "apply induction", "structural induction",
        "VD induction", "apply VD induction", "invariant right",
        "rg invariant right")),
    (colorindex("CTNode"),
      List(
        "call left", "call right",
        "split right", "case distinction", "cut formula",
        "conjunction right", "equivalence right",
        "disjunction left", "implication left", "equivalence left",
        "tl atomic call", "tl call right", "tl call left",
        "tl ipar split right", "tl ipar split left",
        "tl nfipar split right", "tl nfipar split left")),
    (colorindex("CTClosed"),
      List(
        "all left", "exists right", "all left onevar",
        "exists right onevar", "expand left")),
    (colorindex("CTWeak"), List("weakening", "weaken", "rg weakening")),
    (colorindex("CTOther"), (
      List(
        "while right", "while left", "proc omega left", "proc omega right",
        "omega right", "omega left", "loop right", "loop unwind right",
        "loop exit right", "loop left", "loop unwind left",
        "loop exit left", "execute loop", "execute while",
        "constructor cut",
        "while unwind right", "while unwind left", "while exit right", "while exit left",

        "step",
        "tl unwind", "tl calculate step", "execute",
        "tl or split right", "tl or split left",
        "tl await right", "tl await left",
        "tl while unwind right", "tl while unwind left",
        "tl while* unwind right", "tl while* unwind left",
        "tl while exit right", "tl while exit left",
        "tl while* exit right", "tl while* exit left",
        "tl if positive right", "tl if positive left",
        "tl if negative right", "tl if negative left",
        "tl throw right", "tl throw left",
        "pex step right", "pex step left",
        "tl assign right", "tl assign left",
        "tl skip right", "tl skip left",
        "tl abort right", "tl abort left") :::
      (if (kiv.util.GlobalOptions.tlwithdefinedness) List("tl choose right", "tl choose left") else Nil))),
    (colorindex("CTSpecial"), List()),
    (colorindex("CTSpecial1"), List("assert right", "assert left", "tl assert right", "tl assert left")),
    (colorindex("CTSpecial2"), List()),
    (colorindex("CTSpecial3"), List(
      "tl if right", "tl if left", "tl if* right", "tl if* left",
      "tl while right", "tl while left", "tl while* right", "tl while* left")),
    (colorindex("CTSpecial4"), List()),
    (colorindex("CTSpecial5"), List()))

  // A null goal info counts as not closed; only lemma and spec-lemma goal types count as closed.
  def is_closed_goal(preminfo : Goalinfo) : Boolean = preminfo != null && (preminfo.goaltype == Lemmagoaltype || preminfo.goaltype == Speclemmagoaltype)
}
