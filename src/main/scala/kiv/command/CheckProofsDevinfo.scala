/*
 * Runs the proof check for the current unit and stores its outcome in the theorem base. It warns
 * about bad used lemmas, splits the lemmas by the load status of their used properties, and
 * compares the properties with the spec theorems through check_proofs_used_hidden,
 * check_proofs_seqs and check_proofs_rest. Lemmas whose properties failed to load, that use
 * invalid signature symbols, or that use goals no spec theorem provides are marked invalid. A
 * report dialog appears when anything is found. The base with those lemmas replaced is then saved
 * under a directory lock and put back into the unit info.
 */
package kiv.command

import kiv.lemmabase.{Lemmagoal, Lemmainfo0, LemmainfoList, SpeclemmabaseList}
import kiv.util.{Primitive, ListFct, StringFct}
import kiv.gui.DialogFct
import kiv.printer.Prettyprint._
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns._

trait CheckProofsDevinfo { this : Devinfo =>

  /**
   * The unit info is read once here, and the returned Devinfo is the one holding the saved base.
   */
  def devinput_check_proofs : Devinfo =
  {
  val unit_info = get_unitinfo
  val sysinfo = unit_info.unitinfosysinfo
  val csig = unit_info.unitinfocursig
  val base = unit_info.unitinfobase
  val data = sysinfo.sysdatas
  val spbases = data.speclemmabases
  DialogFct.write_status("Checking proofs ...")
  /**
   * Only the message halves of the pairs are shown, all joined in a single warning window.
   */
  val bad_seqs = Primitive.FlatMap( base.get_bad_used_lemmas _, base.thelemmas)
  val file_string = Primitive.fsts(bad_seqs)
  val bad_strs = Primitive.snds(bad_seqs)
  if(bad_strs.nonEmpty) print_info("READ THIS VERY CAREFULLY",lformat("~{~A~}",bad_strs) )
  //Take winf-pairs. Omit wf. Actually we should sort out defproc goals and put them
  //in the procdecl list with proofinfo nil afterwards. We omit this stuff, their
  //then remain unknown which have to be verified and which are nil.
  val li_err_props = base.get_used_properties_base_complex(csig)
  /**
   * Error triples go to error_linfos as (lemma, status), and the rest stay whole in others. Only
   * others reach the goal comparisons.
   */
  val (error_linfos,others) = ListFct.PartitionMap(
                    (tri: (Lemmainfo0, String, List[List[Lemmagoal]])) =>
                      if(tri._2 != "fail" && tri._2 != "signature") None
                      else Some((tri._1,tri._2)),
                    li_err_props)
  val fail_linfos = error_linfos.flatMap( pa => if(pa._2=="fail") Some(pa._1) else None )
  val siginv_linfos = error_linfos.flatMap( pa => if(pa._2=="signature") Some(pa._1) else None )
  /**
   * Positions 0 to 2 of the used-goal lists feed the simplifier, elimination and forward checks,
   * and positions 3 to 6 feed check_proofs_rest.
   */
  val linfosandprops = others.map( tri => (tri._1,tri._3) )
  val spec_linfos = SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_lemmas_from_specbases
  val hiddensimps = data.hiddensimprules
  val spec_simp_linfos = SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_simprules(hiddensimps)
  /**
   * Spec simplifier rules that get_all_simprules does not return for the hidden-rule data count as
   * hidden.
   */
  val spec_hidden_simp_linfos = Primitive.detdifference( spec_linfos.filter(_.is_simprule), spec_simp_linfos )
  val (spec_seqlems,spec_genlems,spec_decllems,spec_noethlems) = LemmainfoList.toLemmainfoList(spec_linfos).divide_linfos_lemmagoal
  /**
   * This sums the number of used-goal lists per lemma, not the number of goals.
   */
  val num_props = linfosandprops.map( _._2.length ).sum
  DialogFct.write_status(lformat("We have ~A properties to check against ~A theorems.",num_props,spec_linfos.length) )

  /**
   * Use of hidden rules, and rules that remain spec theorems, only affect the report and the
   * view-more button; they invalidate nothing.
   */
  val (no_hidden_usedp,hidden_str) = LemmainfoList.toLemmainfoList(spec_hidden_simp_linfos).check_proofs_used_hidden(linfosandprops)
  val (no_miss_remainsp,miss_nams_seq,check_str_seq_miss,check_str_seq_rem) = LemmainfoList.toLemmainfoList(spec_seqlems).check_proofs_seqs(linfosandprops)
  val (miss_nams_rest, check_str_rest) = CheckProofs.check_proofs_rest(spec_seqlems,spec_genlems,spec_decllems,
                                                                         spec_noethlems,linfosandprops.map(pa => (pa._1,pa._2)))
  val all_nams = miss_nams_seq ::: miss_nams_rest
  /**
   * Invalidated lemmas are found by name among the checked lemmas.
   */
  val miss_linfos = Primitive.fsts(linfosandprops).filter(linfo => all_nams.contains(linfo.lemmaname))

  val no_failsp = fail_linfos.isEmpty
  val no_siginvsp = siginv_linfos.isEmpty
  val invalid_linfos = List(fail_linfos,siginv_linfos,miss_linfos).flatten.map(_.mk_invalid)
  val no_invalidsp = invalid_linfos.isEmpty

  val final_str = lformat("Since we ran in CHECK-ONLY mode,~%~\n                                      the theorem base remains unchanged.")
  val adjust_str = lformat("The theorem base should be adjusted.")
  val noadjust_str = lformat("The theorem base must not be adjusted and~%~\n                                      is therefore left unchanged.")
  val header_str = lformat("CHECK SPEC THEOREMS for ~A~2%",unit_info.unitinfoname.pp_unitname)
  val ok_str = lformat("~%All proofs are still ok.")
  val fail_str = if(no_failsp) "" else lformat("Some error occurred while loading ~\n                                        proofinfos of following lemmas:~%~\n                                        ~{  ~A~}~2%", fail_linfos.map(_.lemmaname))
  val siginv_str = if(no_siginvsp) "" else lformat("The proofs for following lemmas ~\n                                        use invalid signature symbols:~%~\n                                        ~{  ~A~}~2%", siginv_linfos.map(_.lemmaname))
  val check_res_str = check_str_rest + check_str_seq_miss
  /**
   * Adjust appears only when some lemma will be invalidated. View-more appears only when there is
   * remain or hidden-rule text to show.
   */
  val butts = (if(no_invalidsp) Nil else (List(CheckProofs.check_proofs_adjust_string))) :::
              (if(no_miss_remainsp && no_hidden_usedp) Nil else List(CheckProofs.check_proofs_view_rest_string))

  // The header ends with the adjust text when lemmas are invalid and with the no-adjust text
  // otherwise. The extra text is the remain report followed by the hidden-rule report.
  if(!no_invalidsp || !no_miss_remainsp || !no_hidden_usedp){
    val res = if(no_invalidsp) CheckProofs.check_proofs_output_loop(
            StringFct.concat(List(header_str,siginv_str,fail_str,check_res_str,noadjust_str)),
                             butts, StringFct.concat(List(check_str_seq_rem, hidden_str)) ) else
                  CheckProofs.check_proofs_output_loop(
                  StringFct.concat(List(header_str,siginv_str,fail_str,check_res_str,adjust_str)),
                                   butts,
                                   StringFct.concat(List(check_str_seq_rem,hidden_str)) )
  }
  else print_info_anyfail(ok_str,"")

  //Compute the new lemmabase here.
  sysinfo.restore_line
  /**
   * The base is rebuilt and saved whatever the dialog returned, even when invalid_linfos is empty.
   */
  val newbase = base.copy(thelemmas = LemmainfoList.toLemmainfoList(base.thelemmas).subst_some_linfos(invalid_linfos))
  DialogFct.write_status("Saving the theorem base ...")
  // Waits for the lock on the lemma directory. The finally releases it even if saving throws, and
  // newbase.lemmadir equals base.lemmadir because copy changes only thelemmas.
  kiv.lemmabase.Basicfuns.lockdir_wait(base.lemmadir)
  val savebase = try newbase.save_lemmabase(newbase.lemmadir)
                 finally kiv.lemmabase.Basicfuns.unlockdir(base.lemmadir)
  sysinfo.restore_line
  /**
   * The unit info receives savebase, the value returned by the save, and the GUI is then sent the
   * current theorem base.
   */
  val devinfo1 = put_unitinfo(unit_info.copy(unitinfobase = savebase))
  devinfo1.dlg_send_current_theorembase
  devinfo1
  }
}
