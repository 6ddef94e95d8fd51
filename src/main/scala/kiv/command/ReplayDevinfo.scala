/*
 * Starts a proof replay on the current goal, taking the source proof either from a stored lemma
 * proof loaded by name or from a subtree of a tree window selected by a path.
 * devinput_replay_proof_arg and devinput_replay_subtree prepare the replay tree, its goal infos,
 * an optional variable renaming and an optional morphism, and pass them to devinput_replay_tree.
 * That method stores the per-goal and global Replay heuristic info and then runs the selected
 * heuristics through devinput_heuristic_arg. Each step yields a new Devinfo, so system info
 * changed on the way must be put back into the unit info before the next step reads it.
 */
package kiv.command

import kiv.kivstate.{Devinfo, Goalstate}
import kiv.heuristic.{Lreplayheuinfo0, Replayheuinfo}
import kiv.simplifier.Datasimpstuff
import kiv.proof.{Tree,Treepath,Treeinfo,Proofinfo,Goalinfo,GoalinfoFct}
import kiv.proofreuse.AdjustRenaming
import kiv.spec.Morphism

import kiv.util.Basicfuns._
import kiv.expr.Xov



trait ReplayDevinfo {
   this: Devinfo =>

   
   def devinput_replay_proof_arg(name_or_idtreepath:Either[String,(Int,Treepath)],opt_heus:Option[List[String]]) : Devinfo = {
     var sysinfo = devinfosysinfo
     sysinfo.currentheuristics //force currentheuristics to be initialized
     val devinfo = (
       name_or_idtreepath match {
         // A lemma name begins a fresh proof of that lemma unless a goal is already open; a window
         // selection always keeps the current state.
         case Left(name) => if(sysinfo.sysstate.isInstanceOf[Goalstate]) this
                            else devinput_begin_proof_arg(Beginproofcmdparam(name,false,false,sysinfo.heuristicsoffp,None))
         case Right(_) => this                        
       }
     )
     // Unit info is read from devinfo rather than this, so a proof begun just above is the one
     // seen here.
     val unit_info = devinfo.get_unitinfo
     sysinfo = unit_info.unitinfosysinfo
     if(!sysinfo.sysstate.isInstanceOf[Goalstate]) 
            print_info_fail("Replay proof","Replay has to start with a goal.")
     val (base,tree_info)= (unit_info.unitinfobase,unit_info.unitinfotreeinfo)
     val Treeinfo(c_tree,seq_info) = tree_info
     val sel_number = sysinfo.currentgoal
     val goalinfo = seq_info(sel_number-1)
     // The backtrack point holds the current tree, goal infos and lemma base, so the replay can be
     // undone as one step.
     sysinfo = sysinfo.set_a_backtrackpoint(c_tree,seq_info,base)
     val ((rep_tree,rep_pinfo), path) =
       name_or_idtreepath match {
         case Right((id,treepath)) =>
           // When the id is the current tree window, the replay source is the goal's own proof
           // tree with its live goal infos.
           val currp = id == sysinfo.treewindow
           if (currp) ((c_tree, Proofinfo(seq_info, Nil)), treepath)
           else orl(
             { val ti = devinfo.get_treewininfo(id)
               ((ti.treewintree, ti.treewininfo), treepath)},
             { print_info_anyfail("Tree Replay", "Sorry, I can't find the tree for your window.")})
         case Left(name) =>
           (base.load_lemma_proof_til_ok(None, name), Treepath(Nil))
       }
     val rep_infos = rep_pinfo.proofgoalinfos
     val (real_tree, real_infos) = rep_tree.tree_select_plus(path,rep_infos) //real_tree is possibly pruned subtree
     if (real_tree.seqp) 
        print_info_fail("Replay proof","The proof for replay is only a sequent. Please select a real subtree.")
     // A root whose comment is text or was written by the system heuristic is skipped: replay then
     // starts at its first subtree, and the path gains a trailing 1, so path [2] becomes [2,1].
     val needs_pruningp = real_tree.comment.textp || GoalinfoFct.system_heu==real_tree.comment.comhist.histheuname
     val (used_tree,used_infos) = if (needs_pruningp) (real_tree.subtr.head,real_infos) else (real_tree,real_infos) 
     val tree_path = if (needs_pruningp) Treepath(path.thetreepath:+1) else path
     if (used_tree.seqp) 
        print_info_fail("Replay proof","The proof for replay is only a sequent. Please select a real subtree.") 
     val theorem = c_tree.prem(sel_number)
     val concl_2 = used_tree.concl_2
     //When adjustmorph is not necessary, the following morphism is none.
     //It can be adjusted by optadjustmorph.
     val (used_tree_concl_morph, optadjustmorph) =
        kiv.proofreuse.Replay.adjust_concl_morph(used_tree,unit_info.unitinfocursig,
                                                      sysinfo.sysoptions.replayadjusttopolymorphic)
     // With replay_userenaming on, the renaming is seeded by matching the morphed old conclusion
     // against the selected goal premise; otherwise no renaming is passed.
     val initial_renaming = if(sysinfo.sysoptions.replay_userenaming)
                               Some(AdjustRenaming.init_renaming(used_tree_concl_morph.concl_2,theorem))
                            else None
     // Storing the sysinfo keeps the backtrack point set above; real_tree is still passed even
     // when replay uses its first subtree.
     devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo=sysinfo))
            .devinput_replay_tree(real_tree,real_infos,initial_renaming,
                          optadjustmorph,used_tree_concl_morph, tree_path,used_infos,
                          rep_tree,rep_infos,opt_heus)
   }

   /**
    * Replays a tree whose conclusion needs no adaptation: the renaming maps the free variables to
    * themselves, no morphism is applied, and the same tree and infos fill every tree argument.
    */
   def devinput_replay_subtree(tree:Tree, goalinfos:List[Goalinfo], tree_path:Treepath) : Devinfo = {
     val xovs = tree.concl_2.free
     val initial_renaming = Some((xovs,xovs)) // Initial renaming is always id.
     val optadjustmorph = None : Option[Morphism]  // Not necessary
     devinput_replay_tree(tree,goalinfos,initial_renaming,
                          optadjustmorph,tree, tree_path,goalinfos,
                          tree,goalinfos,None)
   }

   def devinput_replay_tree(tree:Tree, goalinfos:List[Goalinfo],
                            initial_renaming:Option[(List[Xov],List[Xov])],
                            optadjustmorph:Option[Morphism], used_tree_concl_morph:Tree,
                            tree_path:Treepath,used_infos:List[Goalinfo],
                            rep_tree:Tree,rep_infos:List[Goalinfo],opt_heus:Option[List[String]]) : Devinfo = {
     var devinfo: Devinfo = this
     // Changes made to var sysinfo must be stored in var devinfo before returning.
     val unit_info = devinfo.get_unitinfo
     var sysinfo = unit_info.unitinfosysinfo
     val base = unit_info.unitinfobase
     val tree_info = unit_info.unitinfotreeinfo
     val Treeinfo(c_tree, seq_info) = tree_info
     val sel_number = sysinfo.currentgoal
     val goalinfo = seq_info(sel_number-1)
     val heu="Replay"
     val old_heus = sysinfo.currentheuristics
     // Per-goal replay state starts at the conclusion-adjusted tree and its path; the final true
     // is passed to Lreplayheuinfo0 unchanged.
     val initial_lreplayinfo = Lreplayheuinfo0(used_tree_concl_morph, tree_path,
                                               used_infos,initial_renaming,
                                               optadjustmorph,true)
     val new_goalinfo = goalinfo.set_goal_heuristic_info(heu, initial_lreplayinfo)
     val new_seq_info = set(sel_number, new_goalinfo, seq_info)
     val new_treeinfo = Treeinfo(c_tree,new_seq_info)
     val options = sysinfo.sysoptions
     val user_funs = Nil
     // orl turns a failing lookup into None, so a first replay has no earlier global info.
     val old_heuinfo = orl(Some(sysinfo.get_heuristic_info(heu)),None)
     // Old simplifier rules are restored only when replayproofoldsimpp is on and
     // replaystepsoldsimpstrongp is off; every other combination replays with no simp data.
     val thereplaysimpstuff = if(!options.replayproofoldsimpp || options.replaystepsoldsimpstrongp) Datasimpstuff.datanosimp
                              else sysinfo.replayproofwitholdsimprules_simpstuff(rep_tree,rep_infos,base,this)
     // A nested replay keeps the earlier quotient and prepends the proof name, so replaydone [A]
     // while proving B becomes [B, A]; a first replay starts at quotient 0 with just this name.
     val glo_info = if (old_heuinfo.isDefined) {
                      val replayquotient = old_heuinfo.get.replayquotient
                      Replayheuinfo(options,old_heus,replayquotient,sysinfo.proofname::old_heuinfo.get.replaydone,
                                    Nil,thereplaysimpstuff,user_funs)
                    }
                    else Replayheuinfo(options,old_heus,0,List(sysinfo.proofname),Nil,thereplaysimpstuff,user_funs)
     sysinfo = sysinfo.set_heuristic_info(heu,glo_info)
     // Explicit heuristics win; otherwise Replay plus extra heuristics chosen under the Replay
     // heuristic set, or Replay alone.
     val sel_heus = if(opt_heus.isDefined) opt_heus.get
                    else if(sysinfo.sysoptions.replaywithextraheusp) 
                            sysinfo.setCurrentheuristics(Replay.replay_heuristic).select_heuristics_nogoal_xtras(List(heu))
                         else List(heu) 

     // Both the heuristic info and the updated goal infos must be stored before the heuristics
     // run, since devinput_heuristic_arg reads them from the unit info.
     devinfo = devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo=sysinfo, unitinfotreeinfo=new_treeinfo))
     devinfo.devinput_heuristic_arg(sel_heus, Some(false))
   }
}
