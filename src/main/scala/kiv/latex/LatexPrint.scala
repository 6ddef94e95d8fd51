/*
 * Builds the LaTeX text for proof documentation: a lemma index, the header and new-goal lines for
 * each proof step, premise lists, statistics tables, and the document preamble and closing. Every
 * piece is filled into a Lisp-format-style template through lformat. Names go through
 * LatexSym.latex for display, but label keys use the raw name. The preamble from the header
 * methods must come before the body, and latex_default_trailor must end it.
 */
package kiv.latex

import kiv.project.Unitname
import kiv.proof._
import kiv.util._
import kiv.rule.Rulearg
import kiv.printer.Prettyprint._

object LatexPrint {

  /**
   * Sorts the names with String's < ordering. Each entry shows the escaped name and a \pageref to
   * the label "lemma-" plus the raw name. The entries sit in a three-column multicols block, with
   * the indent set to zero inside a group.
   */
  def latex_lemmaindex(names : List[String]) : String = {
    lformat( "~2%{\\parindent0cm~2%\\begin{multicols}{3}~%" +
             "~{~A~}~%" + 
             "\\end{multicols}}~2%",
             for (x <- names.sortWith( (a,b) => a<b )  )
             yield lformat( "~A, \\pageref{lemma-~A}\\\\~%", 
                         LatexSym.latex(x), x) )
  }

  /**
   * Builds the goal-number line, then a header that reports the goal as closed exactly when
   * new_goals is empty, then the new goals if there are any. A full-width rule ends the text.
   */
  def long_short_print_rule[A,B,C](goal_no : A,
                                   goal : B,
                                   rule_name : String,
                                   heu_name : String,
                                   new_goals : List[Seq],
                                   rest : Rulearg,
                                   oldno : C) : String = {

    // Only these two rule names turn on ind_hyp, which is passed on to the sequent printers.
    val ind_hyp = (if (rule_name == "induction" || rule_name == "apply induction") true else false)
    val h1 = latex_goal_number(goal_no)
    val h2 = latex_goal_header(true,new_goals.isEmpty,rule_name,heu_name,rest)
    val h3 = (if (new_goals.isEmpty) "" else latex_new_goals(ind_hyp,new_goals))
    lformat("~A~A~A~%\\rule{1\\textwidth}{1ex}~2%",h1,h2,h3)
  }

  def latex_goal_header_short(short : Boolean, closed : Boolean, rule_name : String,
                              heu_name : String, arg : Rulearg) : String = {
    // Unlike latex_goal_header, this marks only the interactive heuristic, and only when the rule
    // argument is not empty; every other case gives a bare newline.
    val line = 
      (if (arg.emptyargp) lformat("~%")
       else if (GoalinfoFct.interactive_heu == heu_name) lformat("~%{\\bf Interactive:} ") 
       else lformat("~%"))

    val h1 = line
    val h2 = lformat("Applied {\\bf ~A} ", rule_name)
    val h3 = arg.latex_rest_infos(rule_name)
    val h4 = (if (short) "on the goal "
	      else "on the following goal ")
    val h5 = (if (closed) "and closed it!\\\\" else "\\\\")
    lformat("~A~A~A~A~A",h1,h2,h3,h4,h5)
  }

  def latex_goal_header(short : Boolean, closed : Boolean, rule_name : String,
                        heu_name : String, arg : Rulearg) : String = {
    // The interactive heuristic is labelled in bold and the system heuristic plainly; any other
    // name is printed after "Heuristic".
    val line =
      (if (GoalinfoFct.interactive_heu == heu_name)
	lformat("~%{\\bf Interactive:} ")
       else if (GoalinfoFct.system_heu == heu_name)
	lformat("~%System: ")
       else lformat("~%Heuristic ~D: ", heu_name))
    val h1 = line
    val h2 = lformat("Applied {\\bf ~A} ", rule_name)
    val h3 = arg.latex_rest_infos(rule_name)
    val h4 = if (short) "on the goal " else "on the following goal "
    val h5 = if (closed) lformat("and closed it!~2%") else ""
    lformat("~A~A~A~A~A",h1,h2,h3,h4,h5)
  }


  def latex_new_goals_short(ind_hyp : Boolean, new_goals : List[Seq], rule_name : String) : String = {
    // Only rules named in rulelist_prems_printing list their premises. For the others, the premise
    // count is printed, in words and with a plural suffix, only when it is not exactly one.
    if (rulelist_prems_printing.contains(rule_name) )
      lformat("~A~A",
              lformat("~2%{\\bf and got ~R premise~P.}\\\\~2%",new_goals.length,new_goals.length),
              latex_new_goals_seqlist(ind_hyp,1,new_goals))
    else
      if (new_goals.length == 1) ""
      else lformat("~2%{\\bf and got ~R premise~P.}\\\\~2%",new_goals.length,new_goals.length)
  }

  /**
   * Numbers the premises as ordinals, starting at no, and recurses on the tail. Each premise
   * except the last is followed by a separator rule; an empty list gives "".
   */
  def latex_new_goals_seqlist(ind_hyp : Boolean, no : Int, seqlist : List[Seq]) : String =
   if (seqlist.isEmpty) ""
   else
    if (seqlist.tail.isEmpty) lformat("The ~:R premise is :\\\\~2%~A~2%",
                                no,seqlist.head.latex_seq(ind_hyp))
    else lformat("~2%The ~:R premise is :\\\\~2%~A~2%\\_\\hrulefill \\_\\\\~%~A",
           no,seqlist.head.latex_seq(ind_hyp),
           latex_new_goals_seqlist(ind_hyp,no+1,seqlist.tail))

  def latex_new_goals(ind_hyp : Boolean, new_goals : List[Seq]) : String =
   lformat("~2%{\\bf and got the following new goal~P:}~2%\\_\\hrulefill \\_~%~A",
           new_goals.length,LatexSequent.latex_seqlist(ind_hyp, new_goals))

  def latex_goal_number[A](no : A) : String = lformat("~%Working on the {\\bf ~:R} goal.\\\\", no)

  /**
   * Prints nothing when the goal number equals oldno, so repeated steps on the same goal share one
   * line.
   */
  def latex_goal_number_short[A](no : A, oldno : A) : String = if (no == oldno) "" else lformat("~%Working on the {\\bf ~:R} goal.\\\\", no)


  val rulelist_prems_printing : List[String] =
    List("apply induction", "apply lemma")

  val rulelist_concl_printing : List[String] =
    List("call right", "call left", "apply induction", "induction", "contract call")


  def latex_unitnames(unit_names : List[Unitname]) : String =
    // A single unit prints itself. Two units whose head passes anamep print as "Project name
    // (second unit)". Any other list is joined with commas.
    if (1 == unit_names.length) unit_names.head.latex_unitname
    else if (2 == unit_names.length && unit_names.head.anamep)
      lformat("Project ~A (~A)",
              LatexSym.latex(unit_names.head.name),
              unit_names(1).latex_unitname)
      else lformat("~{~A~^, ~}", unit_names)

  def latex_pagerefs[A](strs : List[String], postfix : A) : String = {
    // the sorted result is not used; the references keep the given order
    ListFct.sort_strings(strs)
    // Each pair holds the escaped display text and the label key, which is the raw name followed
    // by postfix.
    val names = for (x <- strs) 
                yield List(LatexSym.latex(x), lformat("~A~A", x, postfix))
    lformat( "{\\parindent0pt~2%" +
             "~:{~A, \\pageref{~A}\\\\~%~}~2%}~%", names)
  }

  def latex_quints[A,B,C,D,E,F](header : A, quints : List[(B,C,D,E,F)]) : String = {
    // Each tuple field is turned into text with ~A and the five are joined with & into one row.
    // The header is inserted as given.
    val quints1 = for (x <- quints) yield List(lformat("~A", x._1), lformat("~A", x._2),
					       lformat("~A", x._3), lformat("~A", x._4), lformat("~A", x._5))
    val li1 = for (x <- quints1) yield lformat("~A & ~A & ~A & ~A & ~A\\~%",x: _*)

    lformat( "\\begin{supertabular}{l|r|r|r|r}~%~\n" +
             "               ~A~%~{~A~}~%~\n" +
             "               \\end{supertabular}~%", header, li1)
  }

  def latex_pp_counts[A,B](header : A, pair_list : List[(B,Int)], latex_inputp : Boolean, rest_print : String) : String = {
    // The total of all counts is the base for every row's percentage; for counts 3 and 1 the total
    // is 4. The result of Statistic.percent is printed as its two parts joined by a dot.
    val no = pair_list.foldLeft(0)((x,y) => x+y._2)
    val pl1 = for (x <- pair_list) yield 
      List((if (latex_inputp) LatexSym.latex(lformat("~A", x._1)) else lformat("~A", x._1)),
	   (if (latex_inputp) LatexSym.latex(lformat("~A", x._2)) else lformat("~A", x._2)),
	   {val res = Statistic.percent(x._2, no);
	    lformat( "~A.~A \\%", res._1, res._2)}, rest_print)
    // rest_print is appended after the row break on every row.
    val li1 = for (x <- pl1) yield lformat("~A & ~A & ~A \\\\~A~%",x: _*)

    lformat( "\\begin{supertabular}{l|r|r}~%~\n" +
             "                   ~A~%~{~A~}~%" +
             "\\end{supertabular}~%", header, li1)
  }

  def latex_twocolumn_header() : String = latex_default_header_plus(",twocolumn", "")

  def latex_default_header() : String = latex_default_header_plus("", "")

  /**
   * Closes the document that the header methods open.
   */
  def latex_default_trailor() : String = "\n\n\\end{document}\n\n"

  def latex_default_header_plus[A,B](other_options : A, other_commands : B) : String =
        "\\documentclass[a4paper]{article}\n\n" +
	"\\usepackage{latexsym,a4wide,logicdefs,amssymb" + other_options + "}\n\n" +
	"\\parindent0cm\n" + other_commands + "\n\n" +
	"\\begin{document}\n\\raggedright\n\n"

}
