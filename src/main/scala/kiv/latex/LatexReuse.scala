/*
 * Builds the LaTeX documents for proof reuse. It supplies headers, trailers and the explanatory
 * text for the marks in a proof tree, and it pairs tree nodes with their mark symbols. The main
 * document pulls in three separately generated files. print_replayed_info writes a whole replay
 * file in order: the header first, then one block per replay record, then the trailer.
 */
package kiv.latex

import kiv.fileio.Directory
import kiv.gui.file
import kiv.printer.Prettyprint
import kiv.proofreuse.Replayinfo
import kiv.util.Primitive

object LatexReuse {

   /**
    * Mark strings placed beside proof tree nodes; the "both" symbol is the mark symbol followed by
    * the not-reused symbol.
    */
   val param_mark_sym       = "*"
   val param_other_sym      = """$\natural$"""
   val param_both_sym       = """*$\natural$"""
   val param_start_sym      = "*"
   val param_stop_sym       = """\dag"""
   val param_start_stop_sym = """\dag *"""
   val param_not_used_sym   = """$\natural$"""


  def replay_header(proof_name : String) =
    LatexPrint.latex_default_header_plus("",Prettyprint.lformat("\\sloppy~%\\pagestyle{myheadings}~%\\markright{~A}", LatexSym.latex(proof_name)))

  def replay_trailer() = LatexPrint.latex_default_trailor

  def reuse_marks_description() = Prettyprint.lformat("""Explanations of marks in the tree: $\\natural$ marks proof steps that stem ~%~
            {\\em not} from reuse, * marks proof steps where something interesting happened ~%~
            (as described below).""")
  def reuse_analyse_marks_description() = Prettyprint.lformat("""\\bigskip~2%Explanations of marks in the tree: $\\natural$ marks proof steps that ~%~
             were {\\em not} reused, * marks the beginning of a proof fragment, \\dag\\ its end.""")

  /* marks associated with nodes of a proof tree for latex. */
  def make_marked_nodes[A](mark_nodes : List[A], not_reuse_nodes : List[A]) : List[(A,String)] = {
    // Nodes in both lists get the combined symbol instead of two entries. Example: mark [a,b] and
    // not-reused [b,c] give (b,both), (a,*), (c,natural), with the combined entries first.
    val both = Primitive.detintersection(mark_nodes, not_reuse_nodes);
    val mark = Primitive.detdifference(mark_nodes, both);
    val nrep = Primitive.detdifference(not_reuse_nodes, both);
    val b1 = both.map((_,param_both_sym));
    val b2 = mark.map((_,param_mark_sym));
    val b3 = nrep.map((_,param_other_sym));
    b1:::b2:::b3
  }

  /**
   * The header defines a \Loch command and puts the title in the running head. The tree and info
   * files each end with a page break, and the sequent file is set in two columns.
   */
  def reuse_main_text[A,B,C,D](title : A, tree_filename : B, info_filename : C, seq_filename : D) : String = {
    val header = LatexPrint.latex_default_header_plus("",Prettyprint.lformat("""\\newcommand{\\Loch}{\\raisebox{-0.25ex}{$\\Boxe$}}~
                             ~%\\sloppy~
                             ~%\\pagestyle{myheadings}~
                             ~%\\markright{~A}~2%""", title));
  Prettyprint.lformat("""~A~%\\input{~A} \\clearpage~
                 ~%\\input{~A} \\clearpage~
                 ~%\\twocolumn~
                 ~%\\input{~A}~
                 ~A""",header,tree_filename,info_filename,
                  seq_filename,LatexPrint.latex_default_trailor)
  }

  /* in: proof_name, infos = list of replay info records that contain
     the latex_replay_info.
    out: true, side effect: all has been printed to a file in dir.
  */

  def print_replayed_info[A](proof_name : String,infos : List[Replayinfo],dir : Directory,sysinfo:A) : Boolean = {
    // The directory's truename and the file name are joined with no separator inserted.
    val file_name = Prettyprint.lformat("~Areplayed-~A.tex", dir.truename, proof_name);
    val header = replay_header(proof_name);
    // The header replaces any previous contents of the file; the writes below add the records and
    // the trailer after it.
    file.overwrite_til_ok(header, file_name);
    for (y <-infos) {
        val printed_info = Prettyprint.lformat("~%~A",y.latex_replay_info(sysinfo));
        file.write_til_ok(printed_info,file_name); }
    val trailer = replay_trailer();
    file.write_til_ok(trailer,file_name);
    // The result is true whenever the writes return.
    true
  }
}
