/*
 * Lemmabase methods that append lemma infos. The checked step add_lemma_axiom_must_plus_intern
 * fails through show_info_fail when the name is taken, or, for user lemmas, when the sequent is
 * already stored. Otherwise it appends a new Lemmainfo, records the name in addedlemmas and sets
 * basemodifiedp. The batch methods fold or recurse over that step. add_some_theorems and
 * add_lemmas hold the lemma-directory lock and release it in finally. The fast methods skip every
 * check.
 */
package kiv.lemmabase

import kiv.fileio
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Basicfuns.{lockdir_wait, unlockdir}
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.proof.Seq
import kiv.spec.TheoremList._
import kiv.spec.Theorem
import kiv.util.Basicfuns.{orl, show_info_fail}
import kiv.util.{Primitive, StringFct}

trait AddLemmaLemmabase { self: Lemmabase =>      
  def add_lemma_axiom_must_plus_intern(n : String,seq : Seq,lcom : String,
                                       lemma_type : Lemmatype,
                                       simpfeatures : List[String],logp: Boolean) : Lemmabase = { 
    lemmadir
    val lemmas = thelemmas
    val seqlemmas = theseqlemmas
    lformat("~A~A",n,fileio.GlobalFileDirNames.proof_string)
    lformat("~A~A",n,fileio.GlobalFileDirNames.proof_info_string)
    // The name check applies to every lemma type and runs before the sequent check.
    if(lemmas.lemma_name_exists(n)) 
      show_info_fail(xformat("A theorem with name ~A already exists.~%~\n                              This means you can't add another theorem with this name.~2%~A~2%",n,lemmas.get_lemma(n).lemmagoal))
    // A repeated sequent is rejected only for types whose userlemmap is true; other lemmas may
    // share a sequent.
    if(seqlemmas.lemma_seq_exists(seq) && lemma_type.userlemmap)
      show_info_fail(xformat("Your theorem ~2%~A~2% exists already under the name ~A.~%~\n                                                      This means the new name will be discarded.",seq,seqlemmas.find_lemma(seq).lemmaname))
    val new_linfo = AddLemma.create_new_linfo(n,seq,lcom,lemma_type,simpfeatures,logp)
    // The new lemma goes at the end, so insertion order is kept; addedlemmas instead gets the name
    // at its front.
    val newlemmas = lemmas:::List(new_linfo)
    copy(thelemmas = newlemmas, addedlemmas = n::addedlemmas, basemodifiedp = true)     
  }

  def add_lemma_axiom_must_plus(n : String,seq : Seq,lcom : String,lemma_type : Lemmatype,
                                simpfeatures : List[String],logp: Boolean) : Lemmabase = {
    lemmadir
    add_lemma_axiom_must_plus_intern(n,seq,lcom,lemma_type,simpfeatures,logp)
  }

  
  /* add_some_theorems_intern receives a list of theorems to be added.
     it checks their names, eventually generates new names, and 
     adds each one to the lemmabase. 
   */

  def add_some_theorems_intern(prefix : String, in_th_list : List[Theorem], 
                               lemma_type : Lemmatype,  sysinfo : Systeminfo) = {
    // Names are fixed before the fold; any failing add aborts the whole batch, because nothing
    // catches it.
    val th_list = in_th_list.new_names_for_theorems(prefix, thelemmas.lemmanames)
    val logp = sysinfo.sysoptions.loghistoryfortheoremsp
    th_list.foldLeft(this: Lemmabase)( {
      case (ret_base, th) => ret_base.add_lemma_axiom_must_plus_intern(th.theoremname, th.theoremseq, th.theoremcomment, lemma_type, th.theoremusedfors, logp) } )
  }
 
    
  /**
   * Tries the name concat_prefix_zeronum(prefix, no), moving to no+1 while that name exists. A
   * failing add keeps this base and drops the theorem, and the number is still used up.
   */
  def add_some_lemmas_axioms_must_intern(prefix : String,no : Int,th_list : List[Theorem],lemma_type : Lemmatype, logp: Boolean) : Lemmabase = 
    if(th_list.isEmpty) this
    else if(thelemmas.lemma_name_exists(StringFct.concat_prefix_zeronum(prefix, no))) 
      add_some_lemmas_axioms_must_intern(prefix, no+1, th_list,lemma_type, logp)
    else {
      val lem_name = StringFct.concat_prefix_zeronum(prefix, no)
      val new_lemmas = orl(add_lemma_axiom_must_plus_intern(lem_name,th_list.head.theoremseq,th_list.head.theoremcomment,	lemma_type,th_list.head.theoremusedfors, logp),this)
      new_lemmas.add_some_lemmas_axioms_must_intern(prefix,no+1,th_list.tail, lemma_type, logp)
    }

  def add_some_theorems(prefix : String, th_list : List[Theorem], lemma_type : Lemmatype, lockp : Boolean,  sysinfo : Systeminfo) : Lemmabase = {
    val dir = lemmadir
    // The lock is taken only when lockp is true, and finally releases it even when adding fails.
    if(lockp) lockdir_wait(dir)
    val new_base = try add_some_theorems_intern(prefix,th_list,lemma_type, sysinfo)
                   finally { if(lockp) unlockdir(dir) }
    new_base
  }
  
  /**
   * Replaces thelemmas with the new infos and does not append, so it fits only an empty base.
   * Every lemma is a Userlemma, and the names are merged into addedlemmas by detunion.
   */
  def add_some_lemmas_really_fast_nocheck(th_list : List[Theorem], sysinfo : Systeminfo) = {
    val logp = sysinfo.sysoptions.loghistoryfortheoremsp
    val linfos = for(th <- th_list) yield AddLemma.create_new_linfo(th.theoremname, th.theoremseq,
			   th.theoremcomment, Userlemma, th.theoremusedfors, logp)
    val added = linfos map {_.lemmaname}
    copy(addedlemmas = Primitive.detunion(added, addedlemmas), thelemmas = linfos)
  }
    


  /**
   * A theorem whose add fails is skipped through orl, and the rest of the list is still tried.
   */
  def add_lemmas_intern(th_list : List[Theorem], lemma_type : Lemmatype,  sysinfo : Systeminfo) : Lemmabase = 
    if(th_list.isEmpty) this
    else orl(
	   {val the_th = th_list.head
	    val lem_name = the_th.theoremname
	    val simps = the_th.theoremusedfors
	    val logp = sysinfo.sysoptions.loghistoryfortheoremsp
	    val new_base = add_lemma_axiom_must_plus(lem_name,the_th.theoremseq, the_th.theoremcomment,lemma_type,simps, logp)
	    new_base.add_lemmas_intern(th_list.tail, lemma_type,  sysinfo)
	  },add_lemmas_intern(th_list.tail,lemma_type, sysinfo))

  def add_lemmas(th_list : List[Theorem], doit_fast : Boolean,  sysinfo : Systeminfo) = {
    val dir = lemmadir
    // Always locks, whichever path is chosen below.
    lockdir_wait(dir)
    val logp = sysinfo.sysoptions.loghistoryfortheoremsp
    val new_base =
      try { if(doit_fast) add_some_lemmas_really_fast_nocheck(th_list, sysinfo)
            else add_lemmas_intern(th_list, Userlemma, sysinfo) }
      finally unlockdir(dir)
    new_base
  }

  /**
   * Appends the infos without checks, and addedlemmas is replaced by just these names rather than
   * merged.
   */
  def add_some_linfos_fast_nocheck(linfolist : List[Lemmainfo0]) = {
    val newlinfos = linfolist
    val names = newlinfos map {_.lemmaname}
    copy(addedlemmas = names, thelemmas = thelemmas:::newlinfos)
  }  


}
