/*
 * Adds to TheoremList the checks run on theorems loaded from files. adjust_loaded_theorems_ext
 * adjusts each theorem and collects both the flags a theorem cannot be used with and the flexible
 * variables in sequents for which dlseqp holds. check_and_adjust_theorems builds one message from
 * name, sequent, flag and collision problems. When a lemma base is given, it also prints theorems
 * whose symbols already exist in a used sub specification. The check_and_adjust_* wrappers convert
 * thrown errors: Failure is rethrown as a failure, and other errors become a Fileerror or an error
 * dialog.
 */
package kiv.fileio

import kiv.expr._
import kiv.kivstate.Options
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint
import kiv.project.{Devgraph, Unitname}
import kiv.signature.Currentsig
import kiv.kivstate.Systeminfo
import kiv.spec.{Theorem, TheoremList}
import kiv.util._

trait LoadFctTheoremList {
  this: TheoremList =>

  //returns the adjusted theorems and, if some of them are not ok,
  //an error message

  def adjust_loaded_theorems_ext(unitname : Unitname, axioms : Boolean,
                             silentp : Boolean = false) : (List[Theorem], Option[String]) = {
    // adjust_loaded_theorem yields each adjusted theorem with its list of non-ok flags. nonok1
    // keeps the name and flags of those whose list is non-empty. nonok2 lists, for each sequent
    // with dlseqp true, the flexible variables it contains.
    val pairs_thm_nonokflags = theoremlist.map(_.adjust_loaded_theorem)
    val nonok1 = pairs_thm_nonokflags.flatMap(pa => if (!pa._2.isEmpty) Some((pa._1.theoremname,pa._2)) else None)
    val adjthms = Primitive.fsts(pairs_thm_nonokflags)
    val nonok2 = adjthms.flatMap((th:Theorem) => if(th.theoremseq.dlseqp)
      {val flexvs = th.theoremseq.allvars.filter(_.flexiblep)
        if (!flexvs.isEmpty) Some(th.theoremname,flexvs)
      else None} else None)
    // Only the non-empty parts form the message; for example, flag problems without flexible
    // variables use errormsg1 alone. Unless silentp is set, the message is also shown in a dialog.
    // The adjusted theorems are returned even when problems were found.
    val erroropt =
      if (!nonok1.nonEmpty && !nonok2.nonEmpty) None
      else {
        val errormsg1 =
          Prettyprint.lformat(
          "The following ~A in ~A have flags they can't be used with:~2%~{~A~%~}",
          (if (axioms) "axioms"
          else "theorems"),
          unitname.pp_unitname,
        nonok1.map(pa => Prettyprint.lformat("~A: ~{~A~^,~}",pa._1,pa._2)))
        val errormsg2 =
          Prettyprint.lformat("The following ~A in ~A do not involve temporal logic but use flexible variables:~2%~{~A~%~}",
          (if (axioms) "axioms"
          else "theorems"),
          unitname.pp_unitname,
        nonok2.map(pa => Prettyprint.lformat("~A: ~{~A~^,~}",pa._1,pa._2)))
        val errormsg =
          if (nonok1.isEmpty) errormsg2
          else if(nonok2.isEmpty) errormsg1
          else Prettyprint.lformat("~A~2%~A",errormsg1,errormsg2)
          if (!silentp) Basicfuns.print_info("",errormsg)
            Some(errormsg)
        }
        (adjthms, erroropt)}

  /**
   * Drops the message, so callers get the adjusted theorems even if some are not ok. silentp stays
   * false, so the problems are still shown.
   */
  def adjust_loaded_theorems(unitname : Unitname, axioms : Boolean) : List[Theorem] =
    adjust_loaded_theorems_ext(unitname, axioms)._1

  def check_and_adjust_loaded_theorems(uname : Unitname, options : Options,
                                 optbase : Option[Lemmabase],dvg : Devgraph,
                                 usedaxnames : List[String], usedvcnames : List[String]) : Option[String] =
    // Runs the full check with axiomsp false. Failure is rethrown as Basicfuns.fail, and any other
    // throwable is wrapped in a Fileerror.
    try {TheoremList.toTheoremList(theoremlist).
      check_and_adjust_theorems(uname, options, optbase, dvg,false, usedaxnames, usedvcnames)}
    catch {case Failure => throw Basicfuns.fail;
            case e => throw new Fileerror(Nil,e)}

  def check_and_adjust_names_seqs(sysinfo : Systeminfo, base : Lemmabase,
                                dvg : Devgraph, usedaxnames : List[String], usedvcnames : List[String]) =
    {val opterrmsg =
          try {TheoremList.toTheoremList(theoremlist).
                 check_and_adjust_theorems(sysinfo.sysunitname, sysinfo.sysoptions, Some(base), dvg,
                                           false, usedaxnames, usedvcnames)}
          catch {case x => Basicfuns.print_error_anyfail(Prettyprint.lformat("~A",x))}
     if (!opterrmsg.isEmpty) Basicfuns.print_error_anyfail(opterrmsg.get)
    }

//returns string of error messages or None.

  def check_and_adjust_theorems(uname : Unitname, options : Options,
    optbase : Option[Lemmabase], dvg : Devgraph,
    axiomsp : Boolean, usedaxnames : List[String], usedvcnames : List[String]) : Option[String] = {
    // Each problem class gives either an empty list or one formatted message. The non-empty ones
    // are joined with blank lines at the end, and None means no problem was found. The wording
    // uses axiom or lemma according to axiomsp.
    val thms = theoremlist



    //check for duplicate names and illegal chars in thm names
    val unit_name = uname.name;
    val ns = thms map (_.theoremname)
    val illeg_ns = ns. filterNot (LegalNames.legal_name _)
    val dup_names = Primitive.get_duplicates(ns)
    val no_seqs = thms filterNot (n_seq => n_seq.theoremseq.seqp)
    val (n_seqs) = thms filter (n_seq => n_seq.theoremseq.seqp)
    // check_seq runs on every theorem before any report is built. An exception from it therefore
    // leaves this method rather than becoming part of the message.
    thms.foreach(_.theoremseq.check_seq)
    val badflags = TheoremList.toTheoremList(thms).find_bad_used_fors
    val unflags =
      // With acceptunknownfeaturesp set, unknown flags are not reported.
      if (options.acceptunknownfeaturesp) Nil
      else TheoremList.toTheoremList(thms).find_unknown_used_fors
    val out2 = if (illeg_ns.isEmpty) Nil
    else List(Prettyprint.xformat("The ~A names~%~{~A~^, ~}~% of ~A contain illegal characters - legal characters ~ "+
                     "are:~2%~A~2%",
                      if (axiomsp) "axiom" else "lemma",
                      illeg_ns,unit_name,LegalNames.legal_theoremnamechars))
    val out3 = if (no_seqs.isEmpty) Nil else
      List(Prettyprint.xformat("The following ~A of ~A do not contain sequents:~:{~%Name: ~A Comment: ~A~}",
                               if (axiomsp) "axioms" else "lemmas",unit_name,
                               no_seqs.map(x => List(x.theoremname,x.theoremcomment))))
    val out4 = if (dup_names.isEmpty) Nil
    else List(Prettyprint.xformat("The ~A from ~A have duplicate names: ~{~A~^, ~}",
                                  if (axiomsp) "axioms" else "lemmas", unit_name,dup_names))
    val out5 = if (badflags.isEmpty) Nil
    else List(Prettyprint.xformat("The following ~A from ~A can't be used according to their flags:" +
                                  "~{~%~A~}", if (axiomsp) "axioms" else "lemmas", unit_name, badflags))
    // Theorem names equal to one of the axiom or proof obligation names passed in by the caller
    // are reported as collisions.
    val out6 =
      { val x_axnames = Primitive.detintersection(usedaxnames, ns)
        if (x_axnames.isEmpty) Nil else
        List(Prettyprint.xformat("The following lemmas from ~A have names that collide with axiom names:"+
                                 "~{~%~A~}", unit_name, x_axnames))}
    val out7 =
      { val x_vcnames = Primitive.detintersection(usedvcnames, ns)
        if (x_vcnames.isEmpty) Nil else
        List(Prettyprint.xformat("The following lemmas from ~A have names that collide with proof obligation names:"+
                                 "~{~%~A~}", unit_name, x_vcnames))}
    val out8 = if (unflags.isEmpty) Nil
    else List(Prettyprint.xformat("The following ~A from ~A unknown flags:~{~%~A~}~2%~\n"+
                          "                          The following flags are legal:~2%  ~\n"+
                          "                    simplifier rule:       s, ws, as, ss~%~\n"+
                          "                    local simplifier rule: ls, lws, las, lss ~%~\n"+
                          "                    elimination:           e~%~\n"+
                          "                    forward:               f~%~\n"+
                          "                    local forward:         lf%~\n"+
                          "                    cut:                   c%~\n"+
                          "                    local cut:             lc~%~\n"+
                          "                    smt:                   smt,nosmt~%",
                                  if (axiomsp) "axioms" else "lemmas", unit_name,unflags))
    val allouts = (List(out2, out3, out4, out5, out6, out7,out8)).flatten
    // The sub-specification signature check only prints information and never adds to the result.
    // It is skipped when dontwarnaboutsubsignaturep is set or no lemma base is given. It ignores
    // theorems whose sequent is already a lemma in the base.
    if (!options.dontwarnaboutsubsignaturep && !optbase.isEmpty) {
        val lem_seqs = optbase.get.theseqlemmas.map(_.thelemma)
        val x_seqs_li = thms.filterNot(x => lem_seqs.contains(x.theoremseq))
        val lem_subs = TheoremList.toTheoremList(x_seqs_li).check_lemmas_subspec_signature(uname, options, dvg)
        if (!lem_subs.isEmpty) {
          Basicfuns.print_info("Signature check:",
            Prettyprint.xformat("The following theorems use only signature symbols that~%~\n"+
                                       "                                       are already available in the following sub specifications:~2%~\n"+
                                       "                                       ~{~A~^~2%~}~2%You should consider adding the theorems there.",
                                lem_subs.map(lemq_spec =>
                                  Prettyprint.xformat("~A in ~A~2%~A",lemq_spec._1.theoremname,lemq_spec._2,
                                                      lemq_spec._1.theoremseq))))}}
    if (!allouts.isEmpty) Some(allouts.mkString("\n\n")) else None
  }

  /**
   * Returns pairs of a theorem and the name of a used specification whose signature covers the
   * theorem's sequent together with its variables, as tested by csig_over_csigp. A module name or
   * an empty theorem list gives Nil.
   */
  def check_lemmas_subspec_signature(uname : Unitname, options : Options, dvg : Devgraph) : List[(Theorem,String)] = {
    if (uname.modulenamep || theoremlist.isEmpty) Nil
    else {
      val u_name = uname.name
      val sp = dvg.get_spec_dvg(u_name)
      // Candidates are chosen as follows: none for instantiated or renamed specs. For actualized
      // specs, the using names without the first, unless there is only one. None for an enrichment
      // that adds no signature, constructors or declarations. Otherwise, all using names.
      val used : List[String] = if (sp.instantiatedspecp || sp.renamedspecp) Nil else
                                if (sp.actualizedspecp) {val un = dvg.specusingnames(u_name); if (un.tail.isEmpty) un else un.tail} else
                                if (sp.enrichedspecp &&
                                    kiv.signature.Signature.empty_signature == sp.signature &&
                                    sp.cgenlist.isEmpty && sp.decllist.isEmpty) Nil
                                else dvg.specusingnames(u_name)
      val used_csigs = used.map(x => (dvg.get_spec_dvg(x).currentsig,x))
      val lem_csigs = theoremlist.map(q => (q.theoremseq.currentsig, q.theoremseq.vars, q))
      // Primitive.find picks the first candidate in order whose signature covers the theorem, and
      // mapremove maps each theorem to that pair.
      Primitive.mapremove((a_lem: (Currentsig, List[Xov], Theorem)) => {
        val spe = Primitive.find((sp:(Currentsig,String)) => a_lem._1.csig_over_csigp(a_lem._2, sp._1, true), used_csigs);
        (a_lem._3, spe._2)}, lem_csigs)
      }
    }
}
