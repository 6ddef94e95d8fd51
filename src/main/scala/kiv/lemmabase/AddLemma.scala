/*
 * Builds Lemmainfo records for the lemma base from a sequent, a theorem, a declaration, a
 * generator or a named operation. Each builder copies Lemmainfo.null_lemmainfo and fills in the
 * name, goal, lemma type and comment. The goal wrapper depends on the source: Seqgoal,
 * Declarationgoal, Gengoal or Noethgoal. Only create_new_linfo can record a history entry.
 * add_some_ft_vcs hands its theorems to Lemmabase.add_some_theorems.
 */
package kiv.lemmabase

import kiv.fileio.GlobalFileDirNames
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint.lformat
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.spec.{Cgen, Theorem}
import kiv.util.MoreStringFct

object AddLemma {
  /**
   * History is Nil when logp is false, and otherwise a single ("created", …) entry; the match only
   * binds that list to a.
   */
  def create_new_linfo(lname : String, seq : Seq, lcom : String, lemma_type : Lemmatype,
                         features : List[String], logp : Boolean) = 
    ((if(!logp) Nil
      else List(("created", LemmainfoFct.lemma_history_string()))) match {case a => Lemmainfo.null_lemmainfo.copy(lemmaname=lname, lemmagoal=Seqgoal(seq), lemmatype=lemma_type, lemmacomment=lcom, simpfeatures=features, lemmahistory=a)})

  /**
   * Keeps the theorem's used-for list as simpfeatures and records no history, unlike
   * create_new_linfo.
   */
  def create_new_theo_linfo(a_theo : kiv.spec.Theorem, lemma_type : Lemmatype) = {
    val the_name = a_theo.theoremname
    val the_seq = a_theo.theoremseq
    val the_comment = a_theo.theoremcomment
    val the_simpfeatures = a_theo.theoremusedfors
    Lemmainfo.null_lemmainfo.copy(lemmaname=the_name, lemmagoal = Seqgoal(the_seq), lemmatype=
                                  lemma_type, lemmacomment=the_comment, 
                                  simpfeatures=the_simpfeatures)
  }

  def create_new_decl_linfo(a_decl : Anydeclaration, lem_type : Lemmatype) = {
    val the_name = a_decl.declname
    val the_procdecl = a_decl.declprocdecl
    val the_comment = a_decl.declcomment
    Lemmainfo.null_lemmainfo.copy(lemmaname=the_name, lemmagoal=Declarationgoal(a_decl.pre, the_procdecl), 
                                  lemmatype=lem_type, lemmacomment=the_comment)
  }

  /**
   * Name choice: a non-empty genname wins; otherwise with several it is "gen-" plus the ASCII form
   * of the first sort's symbol name, which needs a non-empty gensortlist; otherwise it is plain
   * "gen".
   */
  def create_new_gen_linfo(a_cgen : Cgen, several : Boolean, lem_type : Lemmatype) = {
    val the_name =
      if(a_cgen.genname != "") a_cgen.genname
      else if(several) "gen-"+MoreStringFct.opname_to_ascii(a_cgen.gen.gensortlist.head.tyco.sortsym.name)
      else "gen"
    val the_gen = a_cgen.gen
    val the_comment = a_cgen.gencomment
    Lemmainfo.null_lemmainfo.copy(lemmaname=the_name, lemmagoal=Gengoal(the_gen), 
                                  lemmatype=lem_type, lemmacomment=the_comment)
  }

  /**
   * The triple is (name, operation, comment), and the operation becomes a Noethgoal.
   */
  def create_new_lprd_linfo(a_named_lprd : (String, kiv.expr.Op, String) , lem_type : Lemmatype) = {
    val (the_name, the_lprd, the_comment) = a_named_lprd
    lformat("~A~A",the_name,GlobalFileDirNames.proof_string)
    lformat("~A~A",the_name,GlobalFileDirNames.proof_info_string)
    Lemmainfo.null_lemmainfo.copy(lemmaname=the_name, lemmagoal=Noethgoal(the_lprd), lemmatype=lem_type,
                                  lemmacomment=the_comment)    
  }

  /**
   * Adds the theorems as obligation lemmas under the prefix "ft-vc", with the lemma directory
   * locked (lockp is true).
   */
  def add_some_ft_vcs(th_obllist : List[Theorem],base : Lemmabase,sysinfo : Systeminfo) = 
    base.add_some_theorems("ft-vc",th_obllist, Obligationlemma, true, sysinfo)

}
