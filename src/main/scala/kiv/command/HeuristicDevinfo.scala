/*
 * Manages proof heuristics for a Devinfo: choosing them, switching them on or off, running their
 * initialisers, trying them on the current goal, saving or loading a heuristics file and taking
 * heuristics, options and simplifier entries from config data. The self-type mixes it into
 * Devinfo, so each method returns a Devinfo, either this or an updated copy. devinput_heuristic
 * picks heuristics for the goal, sets a backtrack point and hands the names to
 * devinput_heuristic_arg. That method stores them and, during a proof, runs their initialisers
 * through init_heuristics. devapply_heuristics_check later tries the current heuristics on the
 * selected goal through apply_heuristics.
 */
package kiv.command

import kiv.gui
import kiv.kivstate.ConfigFct
import kiv.kivstate.Devinfo
import kiv.kivstate.KIVOption
import kiv.kivstate.Noproofstate
import kiv.printer.Prettyprint._
import kiv.proof.Goalinfo
import kiv.proof.Goalinfo.default_goalinfo
import kiv.proof.Seq
import kiv.proof.Seq.null_seq
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.Misc._
import kiv.util.Primitive._

trait HeuristicDevinfo { this : Devinfo =>

  def devinput_dlg_send_current_heuristics = {devinfosysinfo.dlg_send_current_heuristics
    fail}

  /**
   * Threads this Devinfo through each heuristic's initialiser (second tuple element) from left to
   * right. If an initialiser throws, the error is reported by the heuristic's name and the rest of
   * the list continues from the Devinfo as it was before that step.
   */
  def init_heuristics[B](heu_list : List[(String, Devinfo => Devinfo, B)]) : Devinfo = {
    if(heu_list.isEmpty) this
    else
      try {((heu_list.head._2)(this)).init_heuristics(heu_list.tail)
      }
      catch {case e : Throwable =>
      print_error("Unexpected error during initialization of heuristic '" + heu_list.head._1 + "'!")
        init_heuristics(heu_list.tail)
      }
  }

  /**
   * Turns the names into entries of allheuristics and stores them with the on/off flag; None keeps
   * the current heuristicsoffp. Outside a proof only sysinfo changes. During a proof the goal info
   * is first reset with adjust_initial_goalinfo, so the initialisers start from it.
   */
  def devinput_heuristic_arg(inp:List[String], optonoffp:Option[Boolean]) : Devinfo =
    {var sysinfo = devinfosysinfo
     val no_proofp = sysinfo.sysstate match {case x:Noproofstate => true case _ => false}
     val onoffp = optonoffp.getOrElse(sysinfo.heuristicsoffp)
     val heus = find_heuristics(inp, sysinfo.allheuristics)
     sysinfo = sysinfo.heuristics_set(onoffp, heus)
     val devinfo1 = set_devinfosysinfo(sysinfo)
     if(no_proofp) devinfo1
     else {val ginfo = devinfo1.devinfogoalinfo
           val new_ginfo = ginfo.adjust_initial_goalinfo
           val devinfo2 = devinfo1.adjust_goalinfo(new_ginfo)  // changes ginfo
           devinfo2.init_heuristics(heus)
          }
    }

  def devinput_heuristic : Devinfo =
    {
	 val unit_info = get_unitinfo
     var     sysinfo = unit_info.unitinfosysinfo
	 val     base = unit_info.unitinfobase
	 val     tree_info = unit_info.unitinfotreeinfo
	 val     c_tree    = tree_info.treeinfotree
	 val     seq_info  = tree_info.treeinfoinfos
	 val sel_number = sysinfo.currentgoal
	 /**
	  * Goal number 0 means no goal is selected, so the null sequent and the default goal info are
	  * used. Otherwise prem takes the 1-based number while seq_info is 0-based: goal 3 reads
	  * seq_info(2).
	  */
	 val tree = if(0 == sel_number) null_seq else c_tree.prem(sel_number)
	 val   ginfo = if(0 == sel_number) default_goalinfo else seq_info(sel_number-1)
     val no_proofp = sysinfo.sysstate match {case x:Noproofstate => true case _ => false}
     val sel_heus = if(no_proofp) sysinfo.select_heuristics_nogoal
                    else sysinfo.select_heuristics_all_goals(List[String](),tree,ginfo,seq_info,c_tree)
     // The backtrack point records the tree, goal infos and base before the new heuristics change
     // the state.
     sysinfo = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base)
     val devinfo2 = set_devinfosysinfo(sysinfo)
     devinfo2.devinput_heuristic_arg(sel_heus, Some(false))
    }
  
  
  // tries the heuristics in order until one of them succeeds
  def apply_heuristics (heus:List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                        seq:Seq, goalinfo:Goalinfo) : Devinfo =
   {
    // An empty list fails, so the caller sees failure once every heuristic has failed. orl tries
    // the first heuristic's third function and otherwise recurses on the tail. Failure and
    // Stoperror are rethrown unchanged; any other throwable is printed with the heuristic's name
    // and raised as Usererror. The interrupt check after each attempt lets the user stop the
    // search between heuristics.
    if(heus.isEmpty) fail
    else orl({try { val res = (heus.head._3)(seq, goalinfo, this)
	                gui.DialogFct.checkInterrupted
	                res }
	          catch {case x:Throwable => if(x != Failure && x != Stoperror) {
    		      x.printStackTrace
                  print_error(lformat("The following error occurred in heuristic ~A:~2%~A", heus.head._1, x)); throw Usererror()} else throw x}
             },
    		 {gui.DialogFct.checkInterrupted 
              apply_heuristics(heus.tail,seq,goalinfo)})
   }

  def read_heuristics_file : Devinfo =
    {val unit_info = get_unitinfo
     val sysinfo = unit_info.unitinfosysinfo
     val heunames = sysinfo.read_heuristics_from_file_no_error
     gui.DialogFct.send_unit_own_heuristics_from_file(heunames)
     this
    } //read heuristics from file

  def write_heuristics_file(heunames:List[String]) : Devinfo =
    {val unit_info = get_unitinfo
	 val sysinfo = unit_info.unitinfosysinfo
	 /**
	  * orl with false treats a write that fails as unsuccessful rather than letting the failure
	  * escape.
	  */
	 val success = orl(sysinfo.write_heuristics_into_file(heunames),false)
	 if(!success) print_error("Writing to file 'default-heuristics' not successful!")
	 else gui.DialogFct.send_unit_own_heuristics_from_file(heunames)
	 this
    } //write heunames into file

  def devapply_heuristics_check : Devinfo =
    {
	 val unit_info = get_unitinfo
	 val     sysinfo = unit_info.unitinfosysinfo
     val     base = unit_info.unitinfobase
	 val     tree_info = unit_info.unitinfotreeinfo
	 val     c_tree    = tree_info.treeinfotree
	 val     seq_info  = tree_info.treeinfoinfos
	 val sel_number = sysinfo.currentgoal
	 val seq = if(0 == sel_number) null_seq else c_tree.prem(sel_number)
	 val ginfo = if(0 == sel_number) default_goalinfo else seq_info(sel_number-1)
     val heus = sysinfo.currentheuristics
	 // Heuristics run only when a goal is selected and heuristicsoffp is false; a Usererror from
	 // apply_heuristics turns into fail.
	 if(sysinfo.currentgoal != 0 && !sysinfo.heuristicsoffp)
	  try { apply_heuristics(heus, seq, ginfo) }
	  catch {case _:Usererror => fail }
	 else fail
    } //applies the current heuristics to the current goal

  def devinput_appy_heuristics = 
    devapply_heuristics_check

  /**
   * The outer orl returns this unchanged when anything inside fails, including the empty-config
   * case.
   */
  def configs_adjust_sysinfo =
   orl(
   {var sysinfo = devinfosysinfo
    val configs = sysinfo.sysdatas.dataconfigs
    if(configs.isEmpty) fail
    else
    {var heus = ConfigFct.get_config_heus(configs)
     val opts = ConfigFct.get_config_opts(configs)
     var simps = ConfigFct.get_config_simp(configs)
     // A name that matches a heuristic set expands to that set's members; any other name stays as
     // a one-element list.
     heus = heus.flatMap(x => orl[List[String]](assocsnd(x, kiv.command.HeuristicSets.all_heuristic_sets()), x::List()))
     val ex_heus = find_heuristics(heus, sysinfo.allheuristics)
     val bad_hes = detdifference(heus, ex_heus.map(_._1))
     sysinfo = if(heus.isEmpty) sysinfo else sysinfo.heuristics_set(false, ex_heus)
     var devinfo = set_devinfosysinfo(sysinfo)
     devinfo = if(opts.isEmpty) devinfo else devinfo.devinput_options_arg(opts)
     // An entry is accepted only with more than two words, the first forward or simp and the
     // second add or delete: "simp add lemma" passes, "simp add" is reported. Empty entries are
     // ignored.
     val bad_sis = simps.filterNot(c=> c.isEmpty || (c.length > 2 &&
                                                         List("forward", "simp").contains(c.head) && List("add", "delete").contains(c(1))))
     // Only boolean options count as known, because the fail in the mapping function drops the
     // others. The next line keeps two option names out of the report.
     var bad_ops = detdifference(opts,
      mapremove[KIVOption, String]((o:KIVOption) => if(o.booloptionp) o.optionname else fail, (sysinfo.sysoptions.theoptions)))
     bad_ops = detdifference(bad_ops, List("Add ellipsify command", "Add check signature command"))
     val str_sis = if(bad_sis.isEmpty) "" else lformat(
                                  """I don't understand the following simplifier configs:~%~{     ~A~%~}~%~
                             Currently I only understand 'simp add', 'simp delete', 'forward add', 'forward delete'.~2%""",
                                  bad_sis.map(x=>lformat("~{~A ~}",x)))
     val str_hes = if(bad_hes.isEmpty) "" else lformat("The following heuristics don't exist:~%~{     ~A~%~}~%", bad_hes)
     val str_ops = if(bad_ops.isEmpty) "" else lformat("The following options don't exist:~%~{     ~A~%~}",bad_ops)
     // Each report part is the empty string when nothing is wrong, so the warning lists only the
     // problem kinds that occurred.
     if(!bad_sis.isEmpty || !bad_hes.isEmpty || !bad_ops.isEmpty)
        print_warning_fail(lformat("""Warning: Your config file may contain bogus ~
                                     entries:~2%~A~A~A""", str_sis,str_hes,str_ops))
     devinfo
    }},
  this)

}
