/*
 * Adds functional update helpers to Systeminfo, each returning a new Systeminfo built through its
 * setters. The helpers cover the proof window list, the keyed sysstatustext entries, open goal and
 * proof step counters, and a named registry of heuristic infos. Setting the current heuristics
 * also notifies the dialog before the state is updated.
 */
package kiv.kivstate

import kiv.gui.DialogFct
import kiv.heuristic._
import kiv.command.HeuristicSets
import kiv.proof._
import kiv.util.{Basicfuns, ListFct, Primitive}

import Basicfuns._
import ListFct._
import DialogFct._

import Primitive._

trait SysteminfoFctSysteminfo{ this: Systeminfo =>

  import HeuristicSets._


   
  /******Sachen fuer die Proof Windows (inklusive Treewindows)*******/

//Returns the Proofwindow with identifier id

  def get_treewininfo_sysinfo(id: Int): Treewininfo =
    // Windows are matched on treewinid alone.
    find((th: Treewininfo) => id == th.treewinid, proofwindows)

//Finds the extra proof window identified by its lem_name, the versionp flag and the version

  def get_extra_proof(lem_name: String, versionp: Boolean, vers: String) : Treewininfo = find((th: Treewininfo) => (versionp == th.treewinversionp && lem_name == th.treewinname &&
		vers == th.treewinversion), proofwindows)

  def get_extra_lemma_proof(lem_name: String) : Treewininfo = get_extra_proof(lem_name, false, "")		
			
  //adds a proof window, replacing any window with the same id
  def add_proofwindow(id: Int, tree: Tree, info: Proofinfo, lem_name: String) : Systeminfo = {
    val wins = proofwindows;
    val treewininfo = Treewininfo(id, false, tree, info, lem_name, false, "");
    // The new window goes at the head and any old entry with the same id is dropped, so ids stay
    // unique.
    val nwins = treewininfo :: wins.filterNot((x: Treewininfo) => id == x.treewinid)
    setProofwindows(nwins)
    
  }

  /************************************/
  /* currently loaded proof           */
  /************************************/
  
  def current_proofp : Boolean = sysstate match {
     // A proof counts as loaded in both Goalstate and Nogoalstate.
     case _ : Goalstate => true
     case _ : Nogoalstate => true
     case _ => false
  }
  
  def is_modulept : Boolean = prooftype == Modulelemmapt

  def is_specpt : Boolean = prooftype == Predlogiclemmapt
  
  /************************************/
  /* sysstatustext stuff  */
  /************************************/  
  
//Adds the message string under the key string in the sysstatustext list 
  def add_to_sysstatustext(idstr: String, value: String) : Systeminfo = {
    val ts = sysstatustext;
    // indexWhere gives -1 when the key is absent, so po is a 1-based position with 0 meaning
    // absent. For example, a key at index 2 gives po 3.
    val po = ts.indexWhere((x: (String, String)) => x._1 == idstr) + 1;
    // An existing key is replaced in place and keeps its position, while a new key is appended at
    // the end.
    val nts = if(0 == po) ts ::: List((idstr, value)) else set(po, (idstr, value), ts)
    setSysstatustext(nts)
  }

  def add_sysstatustext(idstr: String, value: String, pos: Int) : Systeminfo = {
    val ts = sysstatustext;
    val po = ts.indexWhere((x: (String, String)) => x._1 == idstr) + 1;
    val nts = 
      // An existing key is replaced in place and pos is ignored. Otherwise a pos beyond the list
      // length appends the entry, and any other pos inserts it via insert_element.
      if(0 < po) 
        set(po, (idstr, value), ts) 
      else if(pos > ts.length)
         ts ::: List((idstr, value))
      else insert_element(pos, (idstr, value), ts)
    setSysstatustext(nts)
  }

  def remove_sysstatustext(idstr: String) : Systeminfo =    
    setSysstatustext(sysstatustext.filterNot((x: (String, String)) => x._1 == idstr))

  
  /************************************/
  /* set projectstatus, proofstatus   */
  /************************************/

  /*counts the open main goals and adds the proof steps*/

  def adjust_sysinfo(proof_steps: Int, seq_infos : List[Goalinfo]) : Systeminfo = {
    // Only Maingoaltype goals are counted. The open goal count is replaced, not added to, while
    // the steps are added to the running total; for example, 3 steps on top of 10 gives 13.
    val new_open = seq_infos.count(ginfo => ginfo.goaltype == Maingoaltype)
    setProofunchangedp(false).setSysopengoals(new_open).
      setSysproofsteps(proof_steps +
                       sysproofsteps)
  }
  
  
/****definitions for heuristics******/
  
  
    
  def get_heuristic_info(na : String) : Heuinfo = find((x : (String, Heuinfo)) => na == x._1, globalheuinfos)._2
  
  def set_heuristic_info(na : String, value : Heuinfo) : Systeminfo =
  {
    val heulist = globalheuinfos
    // A pos of 0 means the name is absent, so the new entry is prepended. Otherwise the existing
    // entry is replaced in place.
    val pos = position_test((x : (String, Heuinfo)) => na == x._1, heulist)
    if (pos == 0)
      setGlobalheuinfos((na, value) :: heulist)
    else
      setGlobalheuinfos(set(pos, (na, value), heulist))
  }
  
  def remove_heuristic_info(na : String) : Systeminfo = setGlobalheuinfos(globalheuinfos.filterNot(x => na == x._1))
  
  
  /**
   * Heuristics count as disabled when none are selected or when the off flag is set.
   */
  def heuristics_disabledp : Boolean = currentheuristics.isEmpty || heuristicsoffp
  def heuristics_enabledp : Boolean = !heuristics_disabledp

  def heuristics_set(offp: Boolean, li : List[(String, Devinfo => Devinfo, (kiv.proof.Seq, Goalinfo, Devinfo) => Devinfo)]) : Systeminfo =
  {
    // The dialog receives the enabled flag and a set name derived from the heuristic names before
    // the state changes.
    dialog_send_heuristics(!offp, heuristic_set_name(li.map((x : (String, Devinfo => Devinfo, (kiv.proof.Seq, Goalinfo, Devinfo) => Devinfo)) => x._1)))
    setCurrentheuristics(li).setHeuristicsoffp(offp)
  }

}
