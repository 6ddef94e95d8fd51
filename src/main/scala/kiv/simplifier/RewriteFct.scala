/*
 * Builds and maintains the simplifier's two lookup tables: rewrite entries keyed by Sigentry, and
 * unfold entries keyed by a defined operation with its rank. The generate methods start from an
 * empty table and add the top-level base under empty spec and instance names. They then walk every
 * spec base and each instance base inside it, tagging entries with the names they came from. The
 * adjust_context methods update existing tables by diffing old contents against new ones, removing
 * what disappeared before adding what is new.
 */
package kiv.simplifier

import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmainfo0, RecDef, Speclemmabase}
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature.Sigentry
import kiv.spec.AnyDefOp
import kiv.util.{HashFct, Primitive, Typeerror}
import kiv.util.Basicfuns._

import scala.annotation.tailrec
import scala.collection.mutable.HashMap
import kiv.expr.Exprfuns.{mkeq, mkequiv, mkimp, mkneg}
import kiv.expr.FormulaFct.mk_conjunction
import kiv.expr.Expr

object RewriteFct {

  /**
   * Returns the sequent conds_l |- phi, or conds_l |- (conjunction of conds_r) -> phi when conds_r
   * is non-empty. For terms phi is left = right. For formulas a true or false side is folded away:
   * p with right true gives p, p with right false gives ~p, and an equivalence is built only when
   * neither side is true or false.
   */
  def make_rewrite_seq(conds_l: List[Expr], conds_r: List[Expr],
		       left: Expr, right: Expr) : Seq  = {
    val phi = if(!left.fmap) mkeq(left,right) else
      if(right.truep) left else if(right.falsep) mkneg(left) else
	if(left.truep) right else if(left.falsep) mkneg(right) else
	  mkequiv(left,right)
    val suc_fma = if (conds_r.isEmpty) phi else mkimp(mk_conjunction(conds_r),phi)
    TreeConstrs.mkseq(conds_l,List(suc_fma))
  }

  // Adds (insp true) or removes (insp false) the entries of each (name, norw, sequent) triple,
  // threading the table through the recursion. Each lemma is handled twice: once under the keys
  // from select_rewrite_entries(false) and once under those from select_rewrite_entries(true).
  // Each entry's last field matches the flag it was filed under.
  @tailrec def insertrewritelemmas_h(insp: Boolean,
				     htable : HashMap[Sigentry,List[RewriteLemmaEntry]],
				     name_norw_seq_list : List[(String,Boolean,Seq)],
				     specname : String, instname : String) :
  HashMap[Sigentry,List[RewriteLemmaEntry]] =
    if (name_norw_seq_list.isEmpty) htable else {
      val (name,norw,seq) = name_norw_seq_list.head
      // acirulep holds when the sequent has any of the associativity, commutativity or identity
      // forms; all four flags go into both entries.
      val assocrulep = seq.optget_assocseq.nonEmpty
      val commrulep = seq.optget_commseq.nonEmpty
      val idrulep = seq.optget_idseq.nonEmpty
      val acirulep = assocrulep || commrulep || idrulep
      // The unchanged table is given to orl as the alternative to the block's result.
      var htable1 = orl(
        { val keys = seq.select_rewrite_entries(false)
          val value = RewriteLemmaEntry(specname,instname,name,seq,acirulep,assocrulep,commrulep,idrulep,norw,false)
          if (insp) HashFct.hashtableconss(keys,value,htable) else  HashFct.hashtableremove_equals(keys,value,htable) },
        htable)
      htable1 = orl(
        { val keys = seq.select_rewrite_entries(true)
          val value = RewriteLemmaEntry(specname,instname,name,seq,acirulep,assocrulep,commrulep,idrulep,norw,true)
          if (insp) HashFct.hashtableconss(keys,value,htable1) else  HashFct.hashtableremove_equals(keys,value,htable1) },
        htable1)
      insertrewritelemmas_h(insp,htable1,name_norw_seq_list.tail,specname,instname)
    }

  // A lemma is marked norw when its simplifier features contain the string "norw".
  def insertrewritelemmas(htable : HashMap[Sigentry,List[RewriteLemmaEntry]],
			  base : Lemmabase,specname : String,instname : String) :
  HashMap[Sigentry,List[RewriteLemmaEntry]] =
    insertrewritelemmas_h(true,htable,
			  base.theseqlemmas.map(linfo =>
			    (linfo.lemmaname,linfo.simpfeatures.contains("norw"),linfo.thelemma)),
			  specname,instname)

  // Adds one entry per recursive definition that has a residuum, keyed by (defop, rank);
  // definitions without one are skipped. ht aliases htable, so += mutates the caller's map, and
  // the map returned is that same object. A later recdef with an equal key replaces an earlier
  // one.
  def insertunfoldlemmas(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
			 intlbrecdefs : List[RecDef],specname : String,instname : String) :
  HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] = {
    val ht = htable
    intlbrecdefs.foreach(recdef =>
			   if (recdef.optresiduum.isDefined) {
      // The alternative given to orl throws a Typeerror rather than skipping the definition.
      val params = orl(recdef.calls.map(_.opargs._2),throw Typeerror(List("Internal error in insertunfoldlemmas: opargs fails")))
      ht += ((recdef.defop,recdef.rank) ->
		UnfoldLemmaEntry(specname,instname,recdef.deflemmas,params,
		recdef.optrecpos,recdef.calls,recdef.reccalls,recdef.calledops,
		recdef.optresiduum.get._1,recdef.optresiduum.get._2))
    })
    ht
  }

  // Removes keys under the same residuum filter as insertunfoldlemmas, so only keys that method
  // could have added go. Like that method, it mutates and returns the map passed in.
  def deleteunfoldlemmas(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
			 intlbrecdefs : List[RecDef],
			 spcname : String,instname : String) :
  HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] = {
    val ht = htable
    intlbrecdefs.foreach(recdef =>
			   if (recdef.optresiduum.isDefined) {
      ht -= ((recdef.defop,recdef.rank))
    })
    ht
  }

  // Inserts each instance base's rewrite lemmas, tagged with spcname and that instance's name.
  @tailrec def insertrewriteinstbases( htable : HashMap[Sigentry,List[RewriteLemmaEntry]],
				       instbases : List[Instlemmabase],
				       spcname : String ) :
  HashMap[Sigentry,List[RewriteLemmaEntry]] =
    if(instbases.isEmpty) htable else {
      val lb = instbases.head.instlbbase
      val name = instbases.head.instlbname
      val htable1 = insertrewritelemmas(htable,lb,spcname,name)
      insertrewriteinstbases(htable1,instbases.tail,spcname)
    }

  @tailrec def insertunfoldinstbases(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
				     instbases : List[Instlemmabase],
				     spcname : String) :
  HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] =
    if(instbases.isEmpty) htable else {
      val recdefs = instbases.head.instlbrecdefs
      val name = instbases.head.instlbname
      val htable1 = insertunfoldlemmas(htable,recdefs,spcname,name)
      insertunfoldinstbases(htable1,instbases.tail,spcname)
    }

  // Passes each spec's name down to its instance bases; insertunfoldspecbases does the same for
  // unfold entries.
  @tailrec def insertrewritespecbases(htable : HashMap[Sigentry,List[RewriteLemmaEntry]],
				      specbases : List[Speclemmabase]) :
  HashMap[Sigentry,List[RewriteLemmaEntry]] =
    if(specbases.isEmpty) htable else {
      val name = specbases.head.speclbname
      val bases = specbases.head.speclbbases
      val htable1 = insertrewriteinstbases(htable,bases,name)
      insertrewritespecbases(htable1,specbases.tail)
    }

  @tailrec def insertunfoldspecbases(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
				     specbases : List[Speclemmabase]) :
  HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] =
    if(specbases.isEmpty) htable else {
      val name = specbases.head.speclbname
      val bases = specbases.head.speclbbases
      val htable1 = insertunfoldinstbases(htable,bases,name)
      insertunfoldspecbases(htable1,specbases.tail)
    }

  // Top-level lemmas go in first with empty names, then all spec bases.
  def generate_rewrite_hashtable( base : Lemmabase, specbases : List[Speclemmabase] ) :
  HashMap[Sigentry,List[RewriteLemmaEntry]] = {
    var rewtable : HashMap[Sigentry,List[RewriteLemmaEntry]] = new HashMap()
    rewtable = insertrewritelemmas(rewtable,base,"","")
    rewtable = insertrewritespecbases(rewtable,specbases)
    rewtable
  }

  def generate_unfold_hashtable( toprecdefs : List[RecDef], specbases : List[Speclemmabase] ) :
  HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] = {
    var unfoldtable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] = new HashMap()
    unfoldtable = insertunfoldlemmas(unfoldtable,toprecdefs,"","")
    unfoldtable = insertunfoldspecbases(unfoldtable,specbases)
    unfoldtable
  }

  ////////////////////////////////////////////////////////////////////////
  ///  functionality for adjust_context
  ////////////////////////////////////////////////////////////////////////

  def adjust_context_rewrite_hashtable_base(spec_name : String, inst_name : String, old : Lemmabase,
                                            newvar : Lemmabase, ht : HashMap[Sigentry,List[RewriteLemmaEntry]]) = {
    // Each lemma with a sequent goal becomes the same (name, norw, sequent) triple that
    // insertrewritelemmas builds; other lemmas reach fail.
    val old_linfos = old.thelemmas
    val new_linfos = newvar.thelemmas
    val old_thms = Primitive.mapremove( (linfo: Lemmainfo0) =>
      if(linfo.lemmagoal.seqgoalp) (linfo.lemmaname,linfo.simpfeatures.contains("norw"),linfo.thelemma) else fail, old_linfos)
    val new_thms = Primitive.mapremove( (linfo: Lemmainfo0) =>
      if(linfo.lemmagoal.seqgoalp) (linfo.lemmaname,linfo.simpfeatures.contains("norw"),linfo.thelemma) else fail, new_linfos)
    // Triples compare as a whole. A lemma whose sequent changed under the same name therefore
    // lands in both lists, so its old entries are removed and its new ones inserted.
    val del_thms = Primitive.detdifference(old_thms, new_thms)
    val add_thms = Primitive.detdifference(new_thms, old_thms)
    val ht1 = insertrewritelemmas_h(false, ht, del_thms, spec_name,inst_name)
    insertrewritelemmas_h(true, ht1, add_thms, spec_name,inst_name)
  }

  // Deletion has to run first: a changed definition keeps its (defop, rank) key, so deleting after
  // inserting would drop the newly added entry. Definitions present in both lists stay as they
  // are.
  def adjust_context_unfold_hashtable_recdefs(spec_name : String, inst_name : String,
                                              oldrecdefs : List[RecDef], newrecdefs : List[RecDef],
                                              ht : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry]) = {
    val del_recdefs = Primitive.detdifference(oldrecdefs, newrecdefs)
    val add_recdefs = Primitive.detdifference(newrecdefs, oldrecdefs)
    insertunfoldlemmas(deleteunfoldlemmas(ht, del_recdefs, spec_name, inst_name),
                       add_recdefs, spec_name, inst_name)
  }

  // Only the old base's instance name is read.
  def adjust_context_rewrite_hashtable_instbase(spec_name : String, old : Instlemmabase,
                                          newvar : Instlemmabase, ht : HashMap[Sigentry,List[RewriteLemmaEntry]]) = {
    val inst_name = old.instlbname
    val old_base = old.instlbbase
    val new_base = newvar.instlbbase
    adjust_context_rewrite_hashtable_base(spec_name, inst_name, old_base, new_base, ht)
  }

  def adjust_context_unfold_hashtable_instbase(spec_name : String,
                                               oldib : Instlemmabase, newib : Instlemmabase,
                                               ht : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry]) = {
    val inst_name = oldib.instlbname
    val old_recdefs = oldib.instlbrecdefs
    val new_recdefs = newib.instlbrecdefs
    adjust_context_unfold_hashtable_recdefs(spec_name, inst_name, old_recdefs, new_recdefs, ht)
  }

  // Pairs the old and new instance bases by position through foldLeft2, adjusting the table for
  // each pair under the old spec's name.
  def adjust_context_rewrite_hashtable_specbase(ht : HashMap[Sigentry,List[RewriteLemmaEntry]],
                                                diff_pair : (Speclemmabase,Speclemmabase)) = {
    val spec_name = diff_pair._1.speclbname
    Primitive.foldLeft2((ht1: HashMap[Sigentry,List[RewriteLemmaEntry]], old: Instlemmabase, newvar: Instlemmabase) =>
                          adjust_context_rewrite_hashtable_instbase(spec_name, old, newvar, ht1),
                        ht,diff_pair._1.speclbbases,diff_pair._2.speclbbases)
  }

  def adjust_context_unfold_hashtable_specbase(ht : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
                                               diff_pair : (Speclemmabase,Speclemmabase)) = {
    val spec_name = diff_pair._1.speclbname
    Primitive.foldLeft2((ht1: HashMap[(AnyDefOp,Int),UnfoldLemmaEntry], oldib: Instlemmabase, newib: Instlemmabase) =>
                          adjust_context_unfold_hashtable_instbase(spec_name, oldib, newib, ht1),
                        ht,diff_pair._1.speclbbases,diff_pair._2.speclbbases)
  }

}
