/*
 * Adds statistics to a lemma base, so that each method reads the base's own lemmas and lemma
 * directory. It gathers the sequents and simplifier rules each proof used and passes them, with a
 * sequent-to-specification table, to Statistic's formatters. It also writes the LaTeX outputs to
 * three files and sums heuristic, rule, lemma and pattern counts over all lemmas. It builds the
 * summary rows and program counts that Statistic's project tables consume.
 */
package kiv.util
import kiv.lemmabase.{Lemmabase, Lemmagoal, Lemmainfo0, Speclemmabase, Speclemmabasefct}
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.util.ListFct._

trait StatisticLemmabase { this:Lemmabase =>

  /**
   * Folds over all proof infos and puts each lemma info in front of the two sequent lists its
   * proof used. Putting entries in front makes the result the reverse of fold order.
   */
  def load_used_seq_properties_base = {
    this.thelemmas.iterate_over_proofinfos_h[List[(Lemmainfo0,
      List[Seq],List[Seq])]]({case(proof_info,value,linfo)=>
      val res = proof_info.used_seq_properties_of_proofinfo
      (linfo,res._1,res._2) :: value},List(),this.lemmadir)
  }

  /**
   * Same fold as load_used_seq_properties_base, but keeps each proof's flat list of used lemma
   * goals.
   */
  def load_used_properties_flat_base = {
    this.thelemmas.iterate_over_proofinfos_h[List[(Lemmainfo0,
      List[Lemmagoal])]]({case(proof_info,value,linfo) =>
      val res = proof_info.used_properties_proofinfo_flat
      (linfo,res) :: value},List(),this.lemmadir)
  }

  /**
   * Loads the used properties once and builds the sequent-to-specification table once from
   * spec_bases, then gives the same inputs to all three formatters.
   */
  def compute_used_seq_properties_base(spec_bases:List[Speclemmabase])= {
    val used_ps = this.load_used_seq_properties_base
    val specs_ht = Speclemmabasefct.Speclemmabase_To_ht(spec_bases)
    val out1 = Statistic.compute_used_properties_base_to_name(used_ps,specs_ht)
    val out2 = Statistic.compute_used_properties_base_to_simprule(true,used_ps,specs_ht)
    val out3 = Statistic.compute_used_properties_base_to_simprule(false,used_ps,specs_ht)
    (out1,out2,out3)
  }

  /**
   * Writes three LaTeX documents: the file prefix with 1.tex (properties per lemma), 2.tex (short
   * listing by specification) and 3.tex (long listing). Each file is first overwritten with the
   * header and then appended with the body and the trailer, so the header must come first to
   * replace old contents.
   */
  def latex_used_seq_properties_base[A](file:A,spec_bases:List[Speclemmabase]): Unit = {
    val used_ps = this.load_used_seq_properties_base
    val specs_ht = Speclemmabasefct.Speclemmabase_To_ht(spec_bases)

    val out1 = Statistic.latex_used_properties_base_to_name(used_ps,specs_ht)
    val out2 = Statistic.latex_used_properties_base_to_simprule(true,used_ps,specs_ht)
    val out3 = Statistic.latex_used_properties_base_to_simprule(false,used_ps,specs_ht)

    val file1 = lformat("~A1.tex",file)
    val file2 = lformat("~A2.tex",file)
    val file3 = lformat("~A3.tex",file)

    kiv.gui.file.overwrite_til_ok(kiv.latex.LatexPrint.latex_default_header(),file1)
    kiv.gui.file.write_til_ok(out1,file1)
    kiv.gui.file.write_til_ok(kiv.latex.LatexPrint.latex_default_trailor(),file1)

    kiv.gui.file.overwrite_til_ok(kiv.latex.LatexPrint.latex_default_header(),file2)
    kiv.gui.file.write_til_ok(out2,file2)
    kiv.gui.file.write_til_ok(kiv.latex.LatexPrint.latex_default_trailor(),file2)

    kiv.gui.file.overwrite_til_ok(kiv.latex.LatexPrint.latex_default_header(),file3)
    kiv.gui.file.write_til_ok(out3,file3)
    kiv.gui.file.write_til_ok(kiv.latex.LatexPrint.latex_default_trailor(),file3)
  }

  /**
   * Counts each lemma once with count_all_linfo. Components 2 to 5 of those results are merged
   * into heuristic, rule, lemma and pattern totals, and each total is sorted with sort_intpairs.
   * The per-lemma results are returned as well, for printing per lemma.
   */
  def count_all_base = {
    val singles = this.thelemmas.map({case x=>x.count_all_linfo})
    val heus_c = singles.foldLeft(List[(String,Int)]())({case (x,y)=>merge_entries(x,y._2)})
    val rules_c = singles.foldLeft(List[(String,Int)]())({case (x,y)=>merge_entries(x,y._3)})
    val lemma_c = singles.foldLeft(List[(String,Int)]())({case (x,y)=>merge_entries(x,y._4)})
    val mod_c = singles.foldLeft(List[(kiv.heuristic.PatternEntry,Int)]())({case (x,y)=>merge_entries(x,y._5)})
    val s_heu = ListFct.sort_intpairs(heus_c)
    val s_rules = ListFct.sort_intpairs(rules_c)
    val s_lemma = ListFct.sort_intpairs(lemma_c)
    val s_mod = ListFct.sort_intpairs(mod_c)
    ((s_heu,s_rules,s_lemma,s_mod),singles)
  }

  /**
   * Builds a LaTeX itemize summary. The proof obligation, axiom and not-proved items are left out
   * when their count is zero. Automation is the share of proof steps that were not interactions: 5
   * interactions in 20 steps gives "75.0 \%".
   */
  def short_lemma_statistics: String = {
    val lems = this.thelemmas
    val pobs = lems.count(_.mustbeprovedp)
    val axss = lems.count(_.is_axiom)
    val ulems = lems.count(_.is_userlemma)
    val prsteps = lems.foldLeft(0)({case (x,y)=>x+y.proofsteps})
    val ints = lems.foldLeft(0)({case (x,y)=>x+y.useractions})
    val auto = Statistic.not_percent(ints,prsteps)
    val notprfd = lems.count(x => !x.is_axiom && !x.provedp)
    val pobs_t = if(pobs==0) "" else lformat("\\item Proof obligations: ~A~%",pobs)
    val axss_t = if(axss==0) "" else lformat("\\item Axioms: ~A~%",axss)
    val ulem_t = lformat("\\item Theorems: ~A~%",ulems)
    val prst_t = lformat("\\item Proof steps: ~A~%",prsteps)
    val inte_t = lformat("\\item Interactions: ~A~%",ints)
    val auto_t = lformat("\\item Automation: ~A.~A \\%~%",auto._1,auto._2)
    val notp_t = if(notprfd==0) "" else lformat("\\item Not proved: ~A~%",notprfd)
    val out_t = lformat("\\begin{itemize}~%~{~A~}\\end{itemize}~2%",
                        List(pobs_t,axss_t,ulem_t,prst_t,inte_t,auto_t,notp_t))
    out_t
  }

  private type Unitstatistics = (kiv.project.Unitname,Int,Int)

  /**
   * Gets the programs from the sequents of the base's lemmas and counts them, along with the lines
   * of their pretty-printed form.
   */
  def count_base_progs(un:kiv.project.Unitname): Unitstatistics = {
    val b_progs=kiv.prog.ProgFct.get_real_progs_of_seqs(this.theseqlemmas.map({case x=>x.thelemma}))
    val progs_len=kiv.util.MoreStringFct.number_of_lines(kiv.printer.Prettyprint.xpp(b_progs,0))
    (un,b_progs.length,progs_len)
  }

  private type Lemmabasestatistics = (String,Boolean,Boolean,Int,Int,Int,Int)

  /**
   * Gives the row that Statistic.count_all_proofsteps partitions on libp and sums in columns 4 to
   * 7: user theorems, lemmas with a proof, total proof steps and total user actions.
   */
  def lemmabase_statistic(n:String,datap:Boolean,libp:Boolean): Lemmabasestatistics = {
    val linfos = this.thelemmas
    val psteps = linfos.foldLeft(0)((x,y)=>x+y.proofsteps)
    val inters = linfos.foldLeft(0)((x,y)=>x+y.useractions)
    val thms = linfos.count(_.is_userlemma)
    val proofs = linfos.count(_.proofexistsp)
    (n,datap,libp,thms,proofs,psteps,inters)
  }



}
