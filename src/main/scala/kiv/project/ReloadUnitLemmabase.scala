package kiv.project

import kiv.lemmabase._

import kiv.util._
import kiv.util.Basicfuns
import kiv.util.ScalaExtensions._
import kiv.printer.Prettyprint
import kiv.kivstate
import kiv.fileio.GlobalFileDirNames
import kiv.proof.Concretesimprules
import kiv.command.SimplifierCmd
import kiv.signature.Currentsig
import kiv.proof.GoalinfoFct
import kiv.simplifier.CsimpAssertion
import ReloadUnit.changed_labels

trait ReloadUnitLemmabase {
   self : Lemmabase => 
   def update_base_unit(unitname: Unitname, newaxioms: List[Lemmainfo0],
                        newproofobls: List[Lemmainfo0], newtheorems: List[Lemmainfo0], new_sig: kiv.signature.Signature,
                        annotations: List[kiv.spec.LabelAssertions2],
                        options: kivstate.Options, dvg : Devgraph): Unitchange =
   { val dups = Primitive.get_duplicates(newaxioms.map(_.lemmaname) ::: newtheorems.map(_.lemmaname) ::: newproofobls.map(_.lemmaname))
     // Names must be unique across axioms, proof obligations and theorems together.
     if(!dups.isEmpty) Basicfuns.print_error_fail("Unexpected error: New theorem base for " + unitname.pp_unitname + " would have duplicate names " + dups) 
     // Precondition: no old lemma may hold an unsaved proof or proof info, because kept proofs are
     // later read back from the files in lemmadir.
     thelemmas.foreach(oldlinfo => 
                       if(oldlinfo.lemmaproofbag.isEmpty && 
                          oldlinfo.lemmaproofinfobag.isEmpty &&
                          oldlinfo.savetreep != true && oldlinfo.saveinfosp != true){}
                       else Basicfuns.print_error_fail("Internal error. Old lemma " + oldlinfo.lemmaname + " has proof to save")) 
                          
     val newcsig = new_sig.toCurrentsig
     val newlems = new scala.collection.mutable.HashMap[String,Lemmainfo0]()
     val newlemnames = new scala.collection.mutable.HashMap[Lemmagoal,List[String]]
     val toaddlems = new scala.collection.mutable.HashSet[String]

     // Add the new lemmas to the list, check for duplicate lemma names
     // Installe in newlems a map containing the new lemma names and their infos. 
     // Installe in newlemnames a map containing the goal of the lemma and the list of new 
     // names (of new lemmas) associated with that goal. 
    def add_new_lemma(newlem: Lemmainfo0) = 
      { val newname = newlem.lemmaname
        toaddlems += newname
        if(newlems.isDefinedAt(newname)) 
          Basicfuns.print_error_fail(
            Prettyprint.xformat("Lemmaname ~A is used both for ~A~2%~A~2%and ~A~%~A",
                                newname, newlem.lemmatype.pp_lemmatype, newlem.lemmagoal, 
                                newlems(newname).lemmatype.pp_lemmatype, newlems(newname).lemmagoal))
        else {
          newlems += newname -> newlem
          // Copied lemmas and lemmas without a goal are never indexed by goal, so they cannot
          // receive an old proof through goal matching.
          if(!newlem.is_copied_lemma && !newlem.lemmagoal.nogoalp) 
            //goals are stored without labels and assertions
            HashFct.hashtablecons(newlem.lemmagoal.removeLabelsAndAssertions, newlem.lemmaname, newlemnames)
        }
      }
     newaxioms.foreach(add_new_lemma)
     newproofobls.foreach(add_new_lemma)
     newtheorems.foreach(add_new_lemma)

     val lemmas_to_rename = new scala.collection.mutable.HashMap[String,String]()
          
     var invalidlems = Nil:List[(String,String)]
     var siginvalidlems = Nil:List[(String,String)]
     var goalchangedlems = Nil:List[String]
     var deletedlems = Nil:List[String]
     val oldusedlems = new scala.collection.mutable.HashSet[String]()

     //if name is used already, append numbers until it is not anymore
     def new_lemname(name: String, newlems : scala.collection.mutable.HashMap[String,Lemmainfo0]) = 
     { var resname = name
       var i = 0
       // Example: if "foo" is taken, "foo0", "foo1", … are tried. The counter is appended to the
       // base name, not to the previous try.
       while(newlems contains resname){ resname = name + i; i += 1} 
       resname
     }

    //copy an old lemmainfo and make it a user lemma again. Add to newlems
    def add_copied_lemma(newlinfo: Lemmainfo0, oldlinfo: Lemmainfo0) = 
      { //if the new name is not copied, we add the string "copied-" to the lemma name
         // Example: "lem" becomes "copied-lem", or "copied-lem0" if that name is taken too.
         val new_lemmaname0 = (if(newlinfo.is_copied_lemma) "" else "copied-") + newlinfo.lemmaname
         val new_lemmaname = new_lemname(new_lemmaname0, newlems)
         if(oldlinfo.lemmaname != new_lemmaname)
         lemmas_to_rename += oldlinfo.lemmaname->new_lemmaname
         val copiedlinfo = oldlinfo.copy(lemmaname = new_lemmaname, simpfeatures = List("copied"), lemmatype = Userlemma)
         add_new_lemma(copiedlinfo)
      }

    //add proof to newlinfo using the proof of oldlinfo.
    def add_proof(newlinfo: Lemmainfo0, oldlinfo: Lemmainfo0) = 
    { val new_lemmaname = newlinfo.lemmaname
      // Precondition: the target must not have a proof yet, otherwise the run fails.
      if(newlinfo.proofexistsp) Basicfuns.print_error_fail("Trying to add proof to lemma " + newlinfo.lemmaname + " which already has a proof") 
      if(newlinfo.lemmaname != oldlinfo.lemmaname)
      lemmas_to_rename += oldlinfo.lemmaname->new_lemmaname
      // Siginvalid is dropped from the old validity because the proof is now attached to a lemma
      // of the new signature.
      val keptoldvalidity = Primitive.detunion(newlinfo.validity, oldlinfo.validity.filterNot(_ == Siginvalid))
      val newvalidity0 = 
      // When the goal changed, the proof info file is not checked. The lemma is only marked as
      // changed.
      if(newlinfo.lemmagoal != oldlinfo.lemmagoal) {
        invalidlems = (oldlinfo.lemmaname, "goal changed") :: invalidlems
        if(newlinfo.lemmagoal.seqgoalp) Primitive.adjoin(Seqchanged, keptoldvalidity)
        else if(newlinfo.lemmagoal.declgoalp) Primitive.adjoin(Declchanged(Nil), keptoldvalidity)
        else Primitive.adjoin(Seqchanged, keptoldvalidity)
      }
      else keptoldvalidity

      val old_infofilename = oldlinfo.lemmaname + GlobalFileDirNames.proof_info_string
      val newvalidity = 
      if(newlinfo.lemmagoal != oldlinfo.lemmagoal) newvalidity0
      else {
        // The proof info is read under the old lemma name, since renamings take effect only
        // through lemmas_to_rename.
        val pinfo = kiv.lemmabase.Basicfuns.load_proofinfo_til_ok(None, lemmadir.truename + old_infofilename)
        val (concrsr, sigcheck) = pinfo.proofextras.partitionType[Concretesimprules]
        val usedcsimpassertions = concrsr.flatMap(_.theconcretesimprules).filterType[CsimpAssertion]
        val labelswithchangedassertions = changed_labels(usedcsimpassertions, annotations)
        val xovs = sigcheck.map(_.vars)
        val ok = Currentsig.cursig(sigcheck).csig_all_over_csigp(xovs, newcsig, true)
        if(ok && labelswithchangedassertions.isEmpty) newvalidity0
        else {
          invalidlems = (oldlinfo.lemmaname, if(ok) "assertions changed" else "proof siginvalid") :: invalidlems
          // A signature failure takes precedence over changed assertions.
          if(!ok) Primitive.adjoin(Proofsiginvalid, newvalidity0)
          //if ok then proofsiginvalid is not in val.
          else GoalinfoFct.add_to_assertionschanged_h(labelswithchangedassertions, newvalidity0)
        }
      }

      // The proof data comes from the old lemma. The bags are cleared and the save flags are reset
      // because the proof already lives on disk.
      val updnewlinfo = newlinfo.copy(validity = newvalidity,
                                      usedlemmas = oldlinfo.usedlemmas, maingoals = oldlinfo.maingoals,
                                      useractions = oldlinfo.useractions, proofsteps = oldlinfo.proofsteps,
                                      provedp = oldlinfo.provedp, proofexistsp = true,
                                      lemmaproofbag = None, savetreep = false,
                                      lemmaproofinfobag = None, saveinfosp = false,
                                      simpfeatures = if(newlinfo.lemmagoal != oldlinfo.lemmagoal) newlinfo.simpfeatures else oldlinfo.simpfeatures) 
      newlems += new_lemmaname -> updnewlinfo
      // Only a same-name goal change is recorded. These names later mark the users of the lemma as
      // usedchanged.
      if(newlinfo.lemmagoal != oldlinfo.lemmagoal && newlinfo.lemmaname == oldlinfo.lemmaname) goalchangedlems ::= oldlinfo.lemmaname
     
    }

     // Keep an old lemma under a fresh name as a user lemma. If the vars of its goal
     // do not fit the new signature, the goal is dropped and the lemma gets the status Siginvalid.
     def add_old_lemma(oldlinfo: Lemmainfo0) = 
     { val oldlemname = oldlinfo.lemmaname
       // The old name is kept unless a new lemma already uses it.
       val renoldname = new_lemname(oldlemname, newlems)
       if(oldlemname != renoldname) lemmas_to_rename += oldlemname->renoldname 
       val lgoal = oldlinfo.lemmagoal
       val (goal_csig, goal_vars) = (lgoal.currentsig, lgoal.vars)
       
       val (ok,reason) = goal_csig.csig_over_csig_reasonp(goal_vars, newcsig)
       val lemmainfo = 
         if(ok) 
           // On a signature mismatch, the goal is moved into the comment so the lemma survives
           // without a goal.
           oldlinfo.copy(lemmaname = renoldname, lemmatype = Userlemma) //keep old status
         else { siginvalidlems ::= (oldlinfo.lemmaname, reason) 
                //invalid signature but no proof. We can add it as a user lemma
                oldlinfo.copy(lemmaname = renoldname, lemmagoal = oldlinfo.goal_To_nogoal, 
                              lemmatype = Userlemma, lemmacomment = Prettyprint.xformat("~A", lgoal),
                              validity = Siginvalid :: oldlinfo.validity)
              }
       add_new_lemma(lemmainfo)
     }

     //we need to update simpfeatures of a lemma even when it has a proof since the simpfeatures are not replayed. 
     def update_simpflags(newname: String, features: List[String]) = 
      { val newlinfo = newlems.get(newname)
        if(newlinfo.isEmpty) Basicfuns.print_error_fail("Trying to update simpfeatures for nonexistent lemma " + newname)
        val updlinfo = newlinfo.get.copy(simpfeatures = features)
        newlems.update(newname,updlinfo)
     }

     //apply the renamings to the used lemmas and mark lemmas whose used lemmas
     //changed or were deleted as usedchanged (not for axioms)
     def apply_renaming_change(linfo: Lemmainfo0) = 
     { val oldused = linfo.usedlemmas
       val newused = oldused.map(us => lemmas_to_rename.getOrElse(us, us))
       val changed_or_deleted = Primitive.detunion(goalchangedlems, deletedlems)
       val usedchanged = Primitive.detintersection(oldused, changed_or_deleted)
       val isaxiom = linfo.is_axiom
       // Axioms lose any usedchanged entry and never get a new one.
       val oldvalidity = if(isaxiom) linfo.validity.filterNot(_.usedchangedp) else linfo.validity
       val newvalidity = 
       if(usedchanged.isEmpty || isaxiom) oldvalidity
       else { 
         // An existing Usedchanged entry is merged rather than a second one added.
         val usedchangedIdx = oldvalidity.indexWhere(_.usedchangedp)
         if(usedchangedIdx == -1) Usedchanged(usedchanged) :: oldvalidity
         else oldvalidity.updated(usedchangedIdx, Usedchanged(Primitive.detunion(usedchanged, oldvalidity(usedchangedIdx).theusedchanged)))
       }
       linfo.copy(usedlemmas = newused, validity = newvalidity)
     }

     // if oldlinfo has a proof that we keep:
     // we create a new copied lemma if either the old goal is 
     // (a) not contained in newlemnames 
     //     this means that the old goal is not present anymore or was changed to a different goal
     // (b) not copied and the one or all lemmas with this goal are already copied. 
     // (c) If the goal has not changed, then we simply try to reuse the proof.
     val (oldlinfoswithproof, oldlinfoswithoutproof) = thelemmas.partition (oldlinfo => { oldusedlems ++=  oldlinfo.usedlemmas; oldlinfo.proofexistsp })
     val (oldlinfoswithproofnewgoal, oldlinfoswithoutgoal) =
      ListFct.PartitionMap((oldlinfo: Lemmainfo0) =>
      { val newnames0 = newlemnames.getOrElse(oldlinfo.lemmagoal.removeLabelsAndAssertions, Nil)
        // Copied old lemmas are matched only with copied new lemmas, and non-copied ones only with
        // non-copied ones.
        val newnames = if(oldlinfo.is_copied_lemma) newnames0.filter(na => newlems(na).is_copied_lemma) 
                       else newnames0.filterNot(na => newlems(na).is_copied_lemma) 
        if(!newnames.isEmpty) Some((oldlinfo, newnames)) else None}, oldlinfoswithproof)

     // The loop order matters: new_lemname sees the names added by earlier steps, and
     // goalchangedlems must be filled before apply_renaming_change runs.
     oldlinfoswithproofnewgoal.foreach({case (oldlinfo, newnames) => 
       // This is looked up for each old lemma separately, so a proof attached by an earlier old
       // lemma with the same goal is seen here, and this one gets copied instead.
       val newlinfos = newnames.map(newlems)
       val (newax,newrest) = newlinfos.partition (_.is_axiom)
       val oldname = oldlinfo.lemmaname
       
       //if all lemmas are axioms we copy the proof to an axiom. 
       //otherwise if there are theorems or proofobls. we prefer to copy the proof to them.
       //in both cases we prefer the lemma with the old name

       //there are only axioms. We copy the proof onto one of them
       if(newrest.isEmpty) { 
           // Prefer the axiom with the old name, otherwise take the first one.
           val thenewax = newax.find(_.lemmaname == oldname).getOrElse(newax.head)
           add_copied_lemma(thenewax, oldlinfo)
       }
       //if we have new theorems and proofobls we prefer to copy the proof to them.
       else {
         val (hasproof, hasnoproof) = newrest.partition (_.proofexistsp)
         //if one of the new theorems does not have a proof, we copy the proof to it
         if(!hasnoproof.isEmpty) {
           val thehasnoproof = hasnoproof.find(_.lemmaname == oldname).getOrElse(hasnoproof.head)
           add_proof(thehasnoproof, oldlinfo)
         }
         //copy proof to one of the theorems with proof
         else {
           val thehasproof = hasproof.find(_.lemmaname == oldname).getOrElse(hasproof.head)
           add_copied_lemma(thehasproof, oldlinfo) 
         }
       }})

     //old lemmas with proof whose goal has no new lemma
     oldlinfoswithoutgoal.foreach(oldlinfo =>
     { val oldname = oldlinfo.lemmaname
       val optnewlinfo = newlems.get(oldname)
       // Fallback when no goal matches: a new lemma with the same name.
       if(!optnewlinfo.isEmpty){ //if we have something with the same name, we try to use its proof. 
         val newlinfo = optnewlinfo.get
         //a new lemma that is no axiom and has no proof gets the old proof,
         //otherwise the old lemma is copied
         if(!newlinfo.is_axiom && !newlinfo.proofexistsp) add_proof(newlinfo, oldlinfo)
         else add_copied_lemma(newlinfo, oldlinfo)
       }
       //case when the lemma was deleted or the signature is invalid. 
       else add_old_lemma(oldlinfo)})

     // For lemmas without a proof, only simpfeatures are carried over when the goal still exists.
     // Otherwise the lemma is kept only if some old lemma used it.
     oldlinfoswithoutproof.foreach(oldlinfo => 
     { val oldgoal = oldlinfo.lemmagoal.removeLabelsAndAssertions
       val oldname = oldlinfo.lemmaname
       val newnames : List[String] = newlemnames.getOrElse(oldgoal, Nil)
       //there exists a lemma with the same goal (up to labels and assertions)
       if(!newnames.isEmpty) {
         if(newnames.contains(oldname)) update_simpflags(oldname, oldlinfo.simpfeatures)
         else update_simpflags(newnames.head, oldlinfo.simpfeatures)         
       }
       else {
         // if it is used by another lemma, its goal changed, it is kept
         // as an old lemma, or it was deleted
         if(oldusedlems.contains(oldlinfo.lemmaname)) {
           //if new info contain the lemma then the goal changed
           if(newlems.contains(oldname)) goalchangedlems ::= oldname
           else{ if(oldlinfo.lemmagoal.seqgoalp) add_old_lemma(oldlinfo)
                 else deletedlems ::= oldname
           }
         }
       }
     })

     // The renaming is applied only now, when lemmas_to_rename is complete.
     val newlinfos1 = newlems.values.toList
     val newlinfos2 = newlinfos1.map(linfo => apply_renaming_change(linfo))
     val newbase0 = copy(thelemmas = newlinfos2)
     val newbase = 
       // Only spec units get the initial simplifier rules.
       if(unitname.specnamep) SimplifierCmd.add_initial_simplifierrules(dvg.get_spec_dvg(unitname.name), newbase0)
       else newbase0
     // Only the reasons of the siginvalid lemmas are passed on, not their names.
     Unitchange(unitname, this, newbase, lemmas_to_rename, Nil, Primitive.snds(siginvalidlems))
   }
}
