/*
 * Builds statistics and reports about theorem bases, rule sets and specifications. The analyse_
 * functions turn simplifier rule containers into Ntree trees whose nodes hold a label, a rule
 * count, a height and the rules stored at that node, and each parent sums its children's counts.
 * The iterate_ helpers load a unit's lemma base from disk and fold a caller's function over its
 * proof infos or proof trees; the counting and rule-search functions are built on them. The other
 * functions group used sequents by specification and render them as LaTeX, print project, program
 * and proof-step tables as fixed-width text, and run the show-info command for a signature symbol.
 */
package kiv.util

import kiv.communication._
import kiv.expr.{NumOp, _}
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.heuristic._
import kiv.kivstate.{Datas, Devinfo}
import kiv.latex._
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList._
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.printer.Prettyprint.xformat
import kiv.prog.Proc
import kiv.project.{Specname, Unitname}
import kiv.proof.{Novalidation, Ntree, Proofinfo, Seq, Tree}
import kiv.proof.GoalinfoList._
import kiv.rewrite.{Cont, Mterm, Mtermcont, Simplcont}
import kiv.rule.{Notestres, Oktestres, Rulearg, Testresult}
import kiv.simplifier.Csimprule
import kiv.spec.Spec
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.ListFct._

object Statistic{

  /**
   * Returns value1/value2 as a percentage, split into its whole part and one decimal digit, by
   * integer division on per-mille. Example: (1,3) gives autom 333 and so (33,3), printed as 33.3.
   * A zero denominator gives (0,0) instead of dividing.
   */
  def percent(value1: Int,value2: Int): (Int,Int) = {
    if(value2==0) (0,0) else{
      val autom = ((1000*value1) / value2)
      val aut1: Int = (autom) / 10
      val aut2 = autom-(10*(aut1))
      (aut1,aut2)
    }
  }
  /**
   * Same split as percent, but for the share of value2 that is not value1. Example: (5,20) gives
   * 1000*15/20 = 750, so (75,0). short_lemma_statistics uses it for automation, taking
   * interactions out of proof steps.
   */
  def not_percent(value1: Int,value2: Int): (Int,Int) = {
    if(value2==0) (0,0) else{
      val autom = ((1000*(value2-value1)) / value2)
      val aut1: Int = (autom) / 10
      val aut2 = autom-(10*aut1)
      (aut1,aut2)
    }
  }
  /**
   * Builds the tree for one labelled container. An Mtermcont contributes its mterm's subtrees and
   * no rules of its own. A Simplcont contributes its rules and their number. Other containers
   * contribute nothing but still count height 1. The count adds the children's counts, and the
   * height is 1 plus the largest of the own height and the child heights. Example: a Simplcont
   * with 3 rules gives count 3 and height 2; an Mtermcont with no subtrees gives count 0 and
   * height 1.
   */
  def analyse_cont(p: (String,Cont)): Ntree[(String,Int,Int,List[Csimprule])] = {
    val cont=p._2
    val sub_res=cont match{
      case Mtermcont(mterm) => mterm.analyse_mterm
      case _ => Nil
    }
    val x_count=cont match{ case Simplcont(simpllist) => simpllist.length case _ => 0 }
    val x_h=cont match{ case Mtermcont(_) => 0 case _ => 1}
    val x_rules=cont match{ case Simplcont(simpllist) => simpllist.map(_.csimprule) case _ => List() }
    // Starts from this node's own rule count so that it and all descendants are summed.
    val sub_count=sub_res.foldLeft(x_count)({case(c,tr)=>c+tr.ntreenode._2})
    // x_h is put in front of the child heights, so maxlist always gets at least one element.
    val sub_hs=1+maxlist(x_h :: sub_res.map({case x=>x.ntreenode._3}))
    Ntree((p._1,sub_count,sub_hs,x_rules),sub_res,Novalidation)
  }

  /**
   * The key of the pair, formatted with ~A, becomes the node label.
   */
  def analyse_oppart[A](op_part: (A,Cont)) =
    analyse_cont((lformat("~A",op_part._1),op_part._2))

  /**
   * Only the first part of the key pair is used as the label; the second is dropped.
   */
  def analyse_varpart[A,B](var_part: ((A,B),Cont)) =
    analyse_cont((lformat("~A",var_part._1._1),var_part._2))

  /**
   * Builds a three-level tree: a "top" root, one node per key in fsts_a_list, and under each the
   * matching list of subtrees. The two lists are matched by position. Each key node sums its
   * subtrees' counts, and its height is 1 plus their maximum. The root does the same over the key
   * nodes. The key nodes carry no rules; the rules stay at the leaves.
   */
  def analyse_rewrite_rules_alist_h[A,B](fsts_a_list: List[A],sub_trees: List[List[Ntree[(String,Int,Int,List[B])]]]): Ntree[(String,Int,Int,List[B])] = {
    val sub_counts=sub_trees.map({case x=>x.foldLeft(0)({case(c,tr)=>c+tr.ntreenode._2})})
    val sub_hs=sub_trees.map({case x=>1+maxlist(x.map({case y=>y.ntreenode._3}))})
    // Map4 walks the key list, counts, heights and subtree lists in step and makes one labelled
    // node per position.
    val trees1=ListFct.Map4[A,Int,Int,List[Ntree[(String,Int,Int,List[B])]],Ntree[(String,Int,Int,List[B])]]({case(x,y,a,z)=>Ntree((lformat("~A",x),y,a,List()),z,Novalidation)},fsts_a_list,sub_counts,sub_hs,sub_trees)
    val co=trees1.foldLeft(0)({case(c,tr)=>c+tr.ntreenode._2})
    val h=1+maxlist(trees1.map({case y=>y.ntreenode._3}))
    val tree=Ntree(("top",co,h,List()),trees1,Novalidation)
    tree
  }
  /**
   * Uses the first components as keys and analyses each entry's Mterm for the subtrees; the B part
   * of each pair is not read.
   */
  def analyse_xrewrite_rules_alist[A,B](a_list: List[(A,(Mterm,B))]): Ntree[(String,Int,Int,List[Csimprule])] =
    analyse_rewrite_rules_alist_h[A,Csimprule](fsts(a_list),a_list.map({case x=>x._2._1.analyse_mterm}))

  /**
   * Makes a two-level tree: a "top" root over one analyse_cont node per entry, labelled with the
   * entry's key. The root's count is the sum of all entry counts.
   */
  def analyse_pred_rules_alist[A](a_list: List[(A,Cont)]): Ntree[(String,Int,Int,List[Csimprule])] = {
    val sub_trees=a_list.map({case x=>analyse_cont((lformat("~A",x._1),x._2))})
    val co=sub_trees.foldLeft(0)({case(c,tr)=>c+tr.ntreenode._2})
    val h=1+maxlist(sub_trees.map({case y=>y.ntreenode._3}))
    val tree=Ntree(("top",co,h,List()),sub_trees,Novalidation)
    tree
  }

  /**
   * Builds the same two-level tree as analyse_pred_rules_alist; the rewrite rules of a Datas are
   * fed through it.
   */
  def analyse_rew_rules_alist[A](a_list: List[(A,Cont)]): Ntree[(String,Int,Int,List[Csimprule])] = {
    val sub_trees=a_list.map({case x=>analyse_cont((lformat("~A",x._1),x._2))})
    val co=sub_trees.foldLeft(0)({case(c,tr)=>c+tr.ntreenode._2})
    val h=1+maxlist(sub_trees.map({case y=>y.ntreenode._3}))
    val tree=Ntree(("top",co,h,List()),sub_trees,Novalidation)
    tree
  }
  def analyse_rewrite_rules_datas(datas: Datas) =
    analyse_rew_rules_alist[NumOp](datas.datasimp.dsimplist.rewrite.toList)
  def iterate_over_proofinfos[A](todo_fun: (Proofinfo,A,Lemmainfo0) => A,init_value: A,module_dir: Directory): A = {
    val dir=Directory(lformat("~A~A",module_dir.truename,GlobalFileDirNames.lemma_subdirectory))
    val base = kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None,dir,true)
    base.thelemmas.iterate_over_proofinfos_h(todo_fun,init_value,base.lemmadir)
  }
  def iterate_over_proofs[A](todo_fun: (Tree,A,Lemmainfo0) => A,init_value: A,module_dir: Directory): A = {
    val dir=Directory(lformat("~A~A",module_dir.truename,GlobalFileDirNames.lemma_subdirectory))
    val base = kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None,dir,true)
    base.thelemmas.iterate_over_proofs_h(todo_fun,init_value,base.lemmadir)
  }

  /**
   * Formats a sequent for a name listing. When the sequent is not in specs_ht, the first and third
   * entries become "???" and the middle one is empty. Otherwise it takes the first three strings
   * of the stored name list, so that list needs at least three entries.
   */
  def pp_used_seq_ht[A,B](seq: A,specs_ht: scala.collection.mutable.HashMap[A,(B,List[String])]): (String,String,String,A) = {
    val v=specs_ht.get(seq)
    if (v.isEmpty) ("???","",  "???",seq)
    else { val v1=v.get; (v1._2.head,v1._2(1),v1._2(2),seq)}
  }
  /**
   * Renders one (sequent, name list, user list) triple as LaTeX. The label is "???" when the first
   * name is empty; otherwise it is the third name, with the second name and a comma in front when
   * the second name is non-empty. With shortp only the label and the sequent are printed.
   * Otherwise the third component follows as a comma-separated list, then a \bigskip.
   */
  def latex_used_seq(tri: (Seq,List[String],List[String]),shortp: Boolean): String = {
    val na=tri._2
    val i=if ("" == na(1)) "" else lformat("~A,",LatexSym.latex(na(1)))
    val pna=if ("" == na.head) "???" else lformat("~A~A",i,LatexSym.latex(na(2)))
    val ps=tri._1.latex_seq(false)
    if(shortp) lformat("~A: ~A~2%",pna,ps)
    else lformat("~A: ~A~2%~{~A~^, ~}~2%\\bigskip~2%",pna,ps,LatexSpecification.latexs(tri._3))
  }



  /**
   * Groups sequents by the specification they come from. A sequent missing from specs_ht gets a
   * name list of three empty_name entries, so it is filed under empty_name. Known sequents are
   * replaced by the stored lemma's sequent and name list. Each triple's third part is the list of
   * names that came with the sequent. The result's order is the HashMap's iteration order, not
   * input order.
   */
  def sort_seqs_to_specs(seqs_ns: List[(Seq,List[String])],specs_ht: scala.collection.mutable.HashMap[Seq,(Lemmainfo0,List[String])]): List[(String,List[(Seq,List[String],List[String])])] = {
    val ht=new scala.collection.mutable.HashMap[String,List[(Seq,List[String],List[String])]]
    // map is used only to fill ht; the list of true values is thrown away.
    seqs_ns.map({case seq_n=>
      val v=specs_ht.get(seq_n._1)
      val vali=if (v.isEmpty) (seq_n._1,List(GlobalFileDirNames.empty_name,
        GlobalFileDirNames.empty_name,GlobalFileDirNames.empty_name),
        seq_n._2)
      else { val v1=v.get; (v1._1.thelemma,v1._2,seq_n._2)}
      val spec_name=vali._2.head
      val res=ht.getOrElse(spec_name,Nil)
      // Triples are added with adjoin to the list already gathered for the same specification.
      val nres=adjoin(vali,res)
      ht+=(spec_name -> nres)
      true
    })
    ht.toList
  }

  /**
   * Groups the sequents each lemma used (second component of used_ps) and the simplifier rules it
   * used (third component) by specification. Groups with no entries are dropped, and each group is
   * sorted by the third string of its name list. The shortp argument is not read.
   */
  def compute_used_properties_base_to_simprule[A](shortp:A,used_ps: List[(Lemmainfo0,List[Seq],List[Seq])],specs_ht: scala.collection.mutable.HashMap[Seq,(Lemmainfo0,List[String])]) = {
    // resort_pairs turns the per-lemma pairs into (sequent, lemma names) pairs, which
    // sort_seqs_to_specs expects.
    val splems_ns=ListFct.resort_pairs(used_ps.map({case x=>(x._1.lemmaname,x._2)}))
    val simpru_ns=ListFct.resort_pairs(used_ps.map({case x=>(x._1.lemmaname,x._3)}))
    val splems_as=sort_seqs_to_specs(splems_ns,specs_ht)
    val simpru_as=sort_seqs_to_specs(simpru_ns,specs_ht)
    val splems_s0=splems_as.filterNot({case x=>x._2.isEmpty})
    val simpru_s0=simpru_as.filterNot({case x=>x._2.isEmpty})
    val splems_s=splems_s0.map({case x=>(x._1,x._2.sortWith({case (t1,t2)=>t1._2(2) < t2._2(2)}))})
    val simpru_s=simpru_s0.map({case x=>(x._1,x._2.sortWith({case (t1,t2)=>t1._2(2) < t2._2(2)}))})
    (splems_s,simpru_s)
  }

  /**
   * Does the same grouping as compute_used_properties_base_to_simprule but without the sort inside
   * each group. Each group is printed under a bold "Specification" heading using latex_used_seq,
   * and the two sections are joined under "Spec theorems" and "Simplifier rules".
   */
  def latex_used_properties_base_to_simprule(shortp:Boolean,used_ps: List[(Lemmainfo0,List[Seq],List[Seq])],specs_ht: scala.collection.mutable.HashMap[Seq,(Lemmainfo0,List[String])]) = {
    val splems_ns=ListFct.resort_pairs(used_ps.map({case x=>(x._1.lemmaname,x._2)}))
    val simpru_ns=ListFct.resort_pairs(used_ps.map({case x=>(x._1.lemmaname,x._3)}))
    val splems_as=sort_seqs_to_specs(splems_ns,specs_ht)
    val simpru_as=sort_seqs_to_specs(simpru_ns,specs_ht)
    val splems_s=splems_as.filterNot({case x=>x._2.isEmpty})
    val simpru_s=simpru_as.filterNot({case x=>x._2.isEmpty})
    val splems_t=lformat("~:{{\\bf Specification ~A:}~2%~A~}",splems_s.map({case y=>List(LatexSym.latex(y._1),StringFct.concat(y._2.map(latex_used_seq(_,shortp))))}))
    val simpru_t=lformat("~:{{\\bf Specification ~A:}~2%~A~}",simpru_s.map({case y=>List(LatexSym.latex(y._1),StringFct.concat(y._2.map(latex_used_seq(_,shortp))))}))
    val out=lformat("Spec theorems: ~3%~A~3%Simplifier rules: ~3%~A~3%",splems_t, simpru_t)
    out
  }

  /**
   * For each lemma, formats its two lists of used sequents with pp_used_seq_ht and keeps the lemma
   * name.
   */
  def compute_used_properties_base_to_name[A,B](used_ps: List[(Lemmainfo0,List[A],List[A])],specs_ht: scala.collection.mutable.HashMap[A,(B,List[String])]) =
    used_ps.map({case x=>(x._1.lemmaname,x._2.map(pp_used_seq_ht(_,specs_ht)),x._3.map(pp_used_seq_ht(_,specs_ht)))})

  /**
   * One LaTeX paragraph per lemma: its name, then both used-sequent lists rendered through
   * specs_ht, then a \bigskip.
   */
  def latex_used_properties_base_to_name[A](used_ps: List[(Lemmainfo0,List[Seq],List[Seq])],specs_ht: scala.collection.mutable.HashMap[Seq,(A,List[String])]) =
    lformat("~:{~A:\\\\ ~A~2%\\bigskip~2%~}",used_ps.map({case x=>List(LatexSym.latex(x._1.lemmaname),lformat("~{~A~^~2%~}~{~A~^~2%~}",x._2.map(_.latex_used_seq_ht(specs_ht)),x._3.map(_.latex_used_seq_ht(specs_ht))))}))

  /**
   * Step function for iterate_over_proofs. It merges one proof tree's heuristic, rule and pattern
   * counts into the three running count lists; the lemma info is ignored.
   */
  def count_all_fun[A](tree: Tree,heu_rule_count: (List[(String,Int)],List[(String,Int)],List[(PatternEntry,Int)]),linfo: A) = {
    val heus_c=tree.heuscount
    val rules_c=tree.rulescount
    val modspec_c=tree.patternscount
    (merge_entries(heus_c,heu_rule_count._1),
      merge_entries(rules_c,heu_rule_count._2),
      merge_entries(modspec_c,heu_rule_count._3))
  }

  /**
   * Adds up the lemma counts from all proof goal infos of the unit, starting from an empty list.
   */
  def count_lemma_applications(module_dir: Directory) =
    iterate_over_proofinfos[List[(String,Int)]]({case(info,lem_aps,linfo)=>merge_entries(info.proofgoalinfos.lemmacount,lem_aps)},Nil,module_dir)

  /**
   * Gathers, for each lemma whose proof has at least one application of rule_name, the lemma name
   * and the matching subtrees. Lemmas with no match are skipped. Results are put at the front, so
   * the list is in reverse fold order.
   */
  def get_module_rule(rule_name: String,module_name: Directory) =
    iterate_over_proofs[List[(String,List[Tree])]]({case(tree,lems,linfo)=>
      val res=tree.get_tree_rule(rule_name)
      if(res.isEmpty) lems else (linfo.lemmaname,res) :: lems},Nil,module_name)

  /**
   * Makes three LaTeX count tables, for heuristics, rules and lemmas, from the first three
   * components. The fourth component is not printed.
   */
  def print_statistic_one[A,B,C,D](info: (List[(A,Int)],List[(B,Int)],List[(C,Int)],D)): String = {
    val header1=lformat("heuristic & total applications & percentage \\\\ \\hline")
    val header2=lformat("rule          & total applications & percentage \\\\ \\hline")
    val header3=lformat("theorem           & total applications & percentage \\\\ \\hline")
    val heu_c=info._1
    val rul_c=info._2
    val lem_c=info._3
    val modspec_occ_c=info._4
    val heu_texed = LatexPrint.latex_pp_counts(header1,heu_c,true,"")
    val rul_texed = LatexPrint.latex_pp_counts(header2,rul_c,true,"")
    val lem_texed = LatexPrint.latex_pp_counts(header3,lem_c,true,"")
    lformat("~%Heuristic applications:~2%~A~\n" +
      "               ~%Rule applications:~2%~A~\n" +
      "               ~%Lemma applications:~2%~A",
           heu_texed,rul_texed,lem_texed)
  }

  /**
   * Appends a page break, the lemma's LaTeX text and then its count tables to filename, in that
   * order, so each lemma's statistics follow its statement. It always returns true.
   */
  def print_statistic_one_lemma[A,B,C,D](info: (Lemmainfo0,List[(A,Int)],
                                                List[(B,Int)],List[(C,Int)],D),
                                         locks: List[(String,List[List[Unitname]])],is_spec:Boolean,
                                         base: Lemmabase,filename: String): Boolean = {
    val str1 = print_statistic_one((info._2,info._3,info._4,info._5))
    kiv.gui.file.write_til_ok(lformat("\\pagebreak~2%"),filename)
    info._1.latex_one_lemma(base.thelemmas,locks,is_spec,filename)
    kiv.gui.file.write_til_ok(str1,filename)
    true
  }

  /**
   * Axioms are skipped and give false. Other lemmas get a \bigskip and their very short LaTeX form
   * appended to filename, and give true.
   */
  def print_stat_one_lemma[A,B,C,D,E,F](info:(Lemmainfo0,A,B,C,D),locks:E,is_spec:F,base:Lemmabase,filename:String): Boolean = {
    if(info._1.is_axiom) false else{
      kiv.gui.file.write_til_ok(lformat("\\bigskip~2%"),filename)
      info._1.latex_one_lemma_veryshort(base.thelemmas,locks,is_spec,filename)
      true
    }
  }

  /**
   * Pairs each entry with the name of the first sub-signature whose selected list contains it.
   * When find fails, orl falls back to pairing it with spec_name.
   */
  def find_current_sigentries[A,B,C](spec_name:A,xs:List[B],sub_sigs:List[(A,C)],sel:C=>List[B]) =
    xs.map({case x=>orl((x,find[(A,C)]({su_si=>sel(su_si._2).contains(x)},sub_sigs)._1),
                        (x,spec_name))})


  /**
   * Turns one specification's signature tuple into display rows of (printed symbol, specification
   * name, kind, type text). For example, a function prints its type as its argument types joined
   * by " × " followed by " → " and the target type. A variable also shows ",flexible" when it is
   * flexible.
   */
  def create_dvg_sig_one_spec(x:(String, (List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc], List[Op], List[Op]))) = {
    val top_sig:(List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc], List[Op], List[Op]) = x._2
    val spec_name = x._1
    val top_sorts:List[(TyCo,String)] = top_sig._1.map(x=>(x,spec_name))
    val top_consts:List[(Op,String)] = top_sig._2.map(x=>(x,spec_name))
    val top_fcts:List[(Op,String)] = top_sig._3.map(x=>(x,spec_name))
    val top_prds:List[(Op,String)] = top_sig._4.map(x=>(x,spec_name))
    val top_vars:List[(Xov,String)] = top_sig._5.map(x=>(x,spec_name))
    val top_procs:List[(Proc,String)] = top_sig._6.map(x=>(x,spec_name))
    val top_pfcts:List[(Op,String)] = top_sig._7.map(x=>(x,spec_name))
    val top_pprds:List[(Op,String)] = top_sig._8.map(x=>(x,spec_name))

    val sort_strs = top_sorts.map(so=>(kiv.printer.Prettyprint.xpp(so._1,0),xformat("~A",so._2),"sort",""))
    val const_strs = top_consts.map(co=>(kiv.printer.Prettyprint.xpp(co._1,0),xformat("~A",co._2),"constant",xformat("~A",co._1.typ)))
    val fct_strs = top_fcts.map(fo=>(kiv.printer.Prettyprint.xpp(fo._1,0),xformat("~A",fo._2),"function",xformat("~{~A~^ × ~} → ~A", fo._1.argtypes, fo._1.targettype)))
    val prd_strs = top_prds.map(po=>(kiv.printer.Prettyprint.xpp(po._1,0),xformat("~A",po._2),"predicate",xformat("~{~A~^ × ~}", po._1.argtypes)))
    val var_strs = top_vars.map(vo=>(kiv.printer.Prettyprint.xpp(vo._1,0),xformat("~A",vo._2),"variable",xformat("~A~A",vo._1.typ,if(vo._1.flexiblep) ",flexible" else "")))
    val proc_strs = top_procs.map(pr=>(kiv.printer.Prettyprint.xpp(pr._1,0),xformat("~A",pr._2),"procedure",xformat("~A",pr._1.proctype)))
    val pfct_strs = top_pfcts.map(fo=>(kiv.printer.Prettyprint.xpp(fo._1,0),xformat("~A",fo._2),"partial function",xformat("~{~A~^ × ~} → ~A", fo._1.argtypes, fo._1.targettype)))
    val pprd_strs = top_pprds.map(po=>(kiv.printer.Prettyprint.xpp(po._1,0),xformat("~A",po._2),"partial predicate",xformat("~{~A~^ × ~}", po._1.argtypes)))

    // Rows are ordered sorts, constants, functions, predicates, variables, partial functions,
    // partial predicates and procedures, which is not the order of the tuple.
    val all_strs = List(sort_strs,const_strs,fct_strs,prd_strs,var_strs,pfct_strs,pprd_strs,proc_strs).flatten
    all_strs
  }

  /**
   * Keeps the first line as it is. Every later line has its leading spaces removed and is indented
   * by nine spaces. An empty split gives "".
   */
  def commentindent(str:String):String = {
    val strs = MoreStringFct.split_string_into_lines(str)
    if(strs.isEmpty) "" else{
      val new_strs = strs.tail.map(s=>lformat("         ~A", StringFct.string_left_trim(" ",s)))
      StringFct.concat_with_newline(strs.head::new_strs)
    }
  }

  /**
   * Finds the parser abbreviation whose expansion list contains a_expr and describes it. If no
   * entry is found, find fails before the abbreviations are touched, and the caller's orl turns
   * that into "". The abbreviation list is emptied while the sentence is formatted, so the
   * expression is printed with no abbreviations in effect, and then it is restored.
   */
  def find_and_pp_parser_abbreviation(a_expr:Expr):String = {
    val abbs = Parse.get_parser_abbreviations()
    val entry = Primitive.find[(Symbol,List[Expr])]({se=>se._2.contains(a_expr)},abbs)
    Parse.set_parser_abbreviations(List())
    val str = xformat("~A is an abbreviation for ~A~2%",entry._1,a_expr)
    Parse.set_parser_abbreviations(abbs)
    str
  }

  /**
   * Turns an operator priority into a "Prio:" line. For outfix symbols, -1 to 2 mean outprefix,
   * outfix, outinfix and outpostfix. Otherwise 0 prints nothing and 16 means method. For unary
   * functions only 1 (postfix) and -1 (prefix) are legal. Other values from -15 to 15 are infix,
   * with the sign giving the side: -3 gives "infix 3 left" and 5 gives "infix 5 right".
   */
  def pp_prio(prio:Int,outfix:Boolean,unaryfun:Boolean):String = {
    if(outfix) prio match{
      case -1 => "Prio: outprefix\n\n"
      case 0 => "Prio: outfix\n\n"
      case 1 => "Prio: outinfix\n\n"
      case 2 => "Prio: outpostfix\n\n"
      case _ => "Prio: Illegal???\n\n"
    }
    else prio match{
      case 0 => ""
      case 16 => "Prio: method\n\n"
      case 1 if unaryfun => "Prio: postfix\n\n"
      case -1 if unaryfun => "Prio: prefix\n\n"
      case _ if unaryfun => "Prio: Illegal???\n\n"
      case a if a < 0 && a > -16 => s"Prio: infix ${-prio} left\n\n"
      case a if a > 0 && a < 16 => s"Prio: infix ${prio} right\n\n"
      case _ => "Prio: Illegal???\n\n"
    }
  }

  /**
   * Builds the info text for a symbol. It joins the abbreviation line, the kind, type, domain and
   * priority lines, the comment, and a note when the symbol was renamed or actualized in a
   * specification other than its original one.
   */
  def get_comment_for_op(sel_expr:Expr,sym:Expr,spec_name:String,orig_sym:Option[NumOp],orig_spec_name:String,the_spec:Spec): String = {
    val sig = the_spec.top_csignature
    val entry = if(orig_sym.nonEmpty)
      // The comment lists are tried in the order constant, function, partial function, partial
      // predicate, predicate, and the first lookup that succeeds sets the kind. The last entry
      // always succeeds, with an empty kind and an empty comment.
      Some(orl(("constant",Primitive.assoc(orig_sym.get,sig.constcommentlist)),
        ("function",Primitive.assoc(orig_sym.get,sig.fctcommentlist)),
        ("partial function",Primitive.assoc(orig_sym.get,sig.partialfctcommentlist)),
        ("partial predicate",Primitive.assoc(orig_sym.get,sig.partialprdcommentlist)),
        ("predicate",Primitive.assoc(orig_sym.get,sig.prdcommentlist)),
        ("",(orig_sym.get,""))))
    else None
    val abb_str = orl(find_and_pp_parser_abbreviation(sel_expr),"")
    val (ty_str,com_str) = if(entry.nonEmpty){
      val oty = entry.get._1
      val com = entry.get._2._2
      val ty = orig_sym.get.typ
      // The symbol counts as unary when its type is a function type with exactly one argument
      // type; pp_prio needs this to tell prefix or postfix from infix.
      val unaryfunp = (ty.funtypep && ty.typelist.length==1)
      val outfixp = (orig_sym.get.opp && kiv.expr.Outfixsym.outfixsymp(orig_sym.get.opsym))
      (xformat("~A is a ~A in specification ~A.~2%Type: ~A~2%~A~A",orig_sym.get,oty,orig_spec_name,ty,
        if(orig_sym.get.optdomain.isEmpty) "" else xformat("Domain: ~A~2%",orig_sym.get.optdomain.get),
        pp_prio(orig_sym.get.prioint,outfixp,unaryfunp)),
        lformat("comment:~A~2%",if(com=="") " <no comment>" else commentindent(com)))
    } else ("","")
    val x_str = if(spec_name==orig_spec_name) "" else
      xformat("~A, signature entry ~A, ~%is renamed/actualized in ~A.",sym,sym.typ,spec_name)
    StringFct.concat(List(abb_str,ty_str,com_str,x_str))
  }

  /**
   * Show-info command. It takes the symbol from the argument formula: the function of an
   * application, or the operator itself. Any other formula gives a message and a failure. It finds
   * the symbol's specification in the cached signature info, shows its comment with five buttons,
   * and carries out the chosen action on the original specification. Choices 1 and 2 edit or view
   * the specification, 3 opens its sequents file in an editor, 4 queues a work-on-unit command and
   * 5 queues an add-theorem command.
   */
  def showinfo_rule_arg[A,B,C](seq:A, info:B, testres:C, devinfo0:Devinfo,args:Rulearg): Devinfo = {
    val expr = args.thefma
    val e = if(expr.app) expr.fct
    else if(expr.opp) expr
    else print_info_anyfail("### show info for symbol ###",
                            xformat("Sorry, I have no information about ~A.",expr))

    val sym = e
    val dvg = devinfo0.devinfodvg
    val unit_info = devinfo0.devinfounitinfo
    val unit_name = unit_info.unitinfoname
    val sysinfo0 = unit_info.unitinfosysinfo
    val datas = sysinfo0.sysdatas
    val siginfo = sysinfo0.sysdatas.datasiginfo
    val emptyp = siginfo.isEmpty
    // Signature info is computed from the development graph only when none is cached.
    val sysinfo1 = if(emptyp) {
      val curr_op_and_specnames = dvg.get_ops_and_specname(unit_name.name)
      val new_datas = datas.copy(datasiginfo = curr_op_and_specnames)
      sysinfo0.setSysdatas(new_datas)
    } else sysinfo0
    val sysinfo = sysinfo1
    val devinfo = devinfo0.set_devinfosysinfo(sysinfo)
    // Only instantiated operators can be looked up. orl makes a failed lookup give (false,"").
    val (foundp,spec_name) = if(sym.instopp)
                               orl((true,assocsnd(sym.rawop,sysinfo.sysdatas.datasiginfo)),(false,""))
                             else (false,"")

    if(!foundp) {
      print_info("### show info for symbol ###",xformat("Sorry, I cannot find the information for ~A.",sym))
      // When the signature info had just been computed, the updated devinfo is returned so that
      // the cache is kept. When it was already cached, the command fails.
      if(!emptyp) fail else devinfo
    }
    else{
      val (orig_sym,orig_spec_name,the_spec) =
        if(sym.instopp) dvg.get_original_opandspec(sym.rawop,spec_name,sysinfo.sysdatas.datasiginfo)
        else (None,"",dvg.get_spec_dvg(spec_name))
      val samep = spec_name==orig_spec_name
      val the_com = get_comment_for_op(expr,sym,spec_name,orig_sym,orig_spec_name,the_spec)
      // If the dialog fails, (0,""), which matches no button, is used. That case, like choice 3
      // after opening the editor, ends in fail, so the outer orl returns devinfo.
      val res: (Int,String) = orl(kiv.gui.OutputFunctions.print_buttonlist("Show Info",xformat("### show info for symbol ###~2%~A",the_com),
                                                       List("edit specification","view specification","edit sequents",
                                                           "work on unit","add theorem")),
                                  (0,""))
      orl({
        if(res._1==1) devinfo.edit_unit_dvg(Specname(orig_spec_name))
        else if(res._1==2) devinfo.devinput_view_unit_arg(Specname(orig_spec_name))
        else if(res._1==3) {
          val filename = lformat("~A~A",devinfo.unitdir(Specname(orig_spec_name)).truename,
                                 GlobalFileDirNames.sequents_file_name)
          kiv.fileio.file.openEditor(filename)
          fail
        }
        else if(res._1==4) devinfo.add_currentdevcommands(List(WorkOnUnitCommand(Some(Specname(orig_spec_name)))))
        else if(res._1==5) devinfo.add_currentdevcommands(List(AddTheoremUnitCommand(Specname(orig_spec_name))))
        else fail
      },devinfo)
    }
  }

  /**
   * The plain test never applies and the plain rule always fails, so the command works only
   * through the argument variants, whose test always succeeds.
   */
  def showinfo_test[A,B,C](seq:A,info:B,devinfo:C): Testresult = Notestres
  def showinfo_rule[A,B,C,D](seq:A,info:B,testres:C,devinfo:D): Nothing = fail
  def showinfo_test_arg[A,B,C,D](seq:A,info:B,devinfo:C,args:D): Testresult = Oktestres

  /**
   * The combiner passed to ListFct.merge adds the two counts of entries with the same unit name
   * and fails for entries of different units.
   */
  def merge_prog_counts[A](c1:List[Unitstatistics],c2:List[Unitstatistics]): List[Unitstatistics] =
    ListFct.merge[Unitstatistics]({(x,y)=>
      if (x._1==y._1) (x._1,x._2+y._2,x._3+y._3) else fail},c1,c2)

  /**
   * Unit name, number of programs and number of printed program lines.
   */
  private type Unitstatistics = (Unitname,Int,Int)

  /**
   * Prints a table with a totals row "All" first and then one row per unit, marked " (m)" or "
   * (s)" according to modulenamep. The name column is 4 wider than the longest name to leave room
   * for that marker. An empty list gives "".
   */
  def pp_extra_decls_progs(res:List[Unitstatistics]):String = {
    val all_progs = res.map({case x=>x._2}).sum
    val len_progs = res.map({case x=>x._3}).sum
    val max_name = 4+maxlist(res.map({case x=>x._1.name.length}))
    val pp_all = lformat("~VA: ~5D   ~11D",max_name,"All",all_progs,len_progs)
    val pp_text = lformat("~VT  decls   decls-lines   progs   progs-lines",max_name) ::
                       pp_all::res.map({case q=>lformat("~VA: ~5D   ~11D",max_name,
                                                        (if(q._1.modulenamep) lformat("~A (m)",q._1.name)
                                                         else lformat("~A (s)",q._1.name)),q._2,q._3)})
    if(res.isEmpty) "" else
      lformat("Additional declarations and programs:~2%~" +
              "5T~{~A~^~%~5T~}~2%",pp_text)
  }

  /**
   * Specification row: name, two flags, then four numbers that pp_project_statistic prints under
   * the lines, axioms, ops and sorts headings.
   */
  private type Specstatistics = (String,Boolean,Boolean,Int,Int,Int,Int)
  private type Modstatistics = (String,Int,Int,Int)
  private type Dvgstatistics = (List[Specstatistics],List[Specstatistics],List[Modstatistics],List[Modstatistics])

  /**
   * Lays out specification and module rows in two fixed-width sections, with each name column as
   * wide as its longest name. Specifications whose third flag is set get " (l)". When the second
   * flag is set, the axiom count is wrapped in parentheses: 12 becomes "(12)", and otherwise "12 "
   * with a trailing space, so the columns stay aligned.
   */
  def pp_project_statistic(stat_res:Dvgstatistics): String = {
    val spec_res = stat_res._1:::stat_res._2
    val mod_res = stat_res._3:::stat_res._4
    val max_spec = maxlist(spec_res.map({case x=>x._1.length}))
    val max_mod = maxlist(mod_res.map({case x=>x._1.length}))
    val ppmaxspec = lformat("~VT  lines  axioms    ops sorts",max_spec)
    val ppotherspecs = spec_res.map({case q=>
      lformat("~VA~A: ~5D  ~6@A~A  ~4D ~4D",max_spec,q._1,if(q._3) " (l)" else "",q._4,
              if(q._2) lformat("(~D",q._5) else lformat("~D",q._5),if(q._2) ")" else " ",q._6,q._7)})
    val pp_specs = ppmaxspec::ppotherspecs
    val pp_mods = lformat("~VT  lines   socs   procs",max_mod)::
    mod_res.map({case q=>
      lformat("~VA: ~5D   ~4D   ~5D",max_mod,q._1,q._2,q._3,q._4)})
    lformat("Project statistic~2%~\n" +
            "               Specifications:~2%~" +
            "5T~{~A~^~%~5T~}~2%~\n" +
            "               Modules:~2%~" +
            "5T~{~A~^~%~5T~}~2%",pp_specs,pp_mods)
  }

  /**
   * Per-base row: name, the datap and libp flags, then theorems, existing proofs, proof steps and
   * user interactions.
   */
  private type Lemmabasestatistics = (String,Boolean,Boolean,Int,Int,Int,Int)
  private type Unitinfo = (Unitname,Boolean,Boolean,Lemmabase)
  private type Proofstepstatistics = (List[Lemmabasestatistics],List[Lemmabasestatistics],List[Lemmabasestatistics])

  /**
   * Gets a statistics row for each specification base and each module base. The rows are split by
   * the library flag and sorted by name inside each group. Columns 4 to 7 are summed into summary
   * rows. When there are no module bases, only the nonlib specs, lib specs and total rows are
   * kept. The result is the summary rows, then specification rows and module rows, each with
   * non-library rows before library rows.
   */
  def count_all_proofsteps(spec_bases:List[Unitinfo],
                           mod_bases:List[Unitinfo]): Proofstepstatistics = {
    val no_modsp = mod_bases.isEmpty
    val all_specs = spec_bases.map({case tri=>tri._4.lemmabase_statistic(tri._1.name,tri._2,tri._3)})
    val all_mods = mod_bases.map({case tri=>tri._4.lemmabase_statistic(tri._1.name,tri._2,tri._3)})
    val (lib_specs0,nonlib_specs0) = all_specs.partition({case x=>x._3})
    val (lib_mods0,nonlib_mods0) = all_mods.partition({case x=>x._3})
    val lib_specs = lib_specs0.sortWith({case (x,y)=>x._1 < y._1})
    val nonlib_specs = nonlib_specs0.sortWith({case (x,y)=>x._1 < y._1})
    val lib_mods = lib_mods0.sortWith({case (x,y)=>x._1 < y._1})
    val nonlib_mods = nonlib_mods0.sortWith({case (x,y)=>x._1 < y._1})
    val libspec_t = lib_specs.foldLeft(0)({case(x,y)=>x+y._4})
    val nonlibspec_t = nonlib_specs.foldLeft(0)({case(x,y)=>x+y._4})
    val libmod_t = lib_mods.foldLeft(0)({case(x,y)=>x+y._4})
    val nonlibmod_t = nonlib_mods.foldLeft(0)({case(x,y)=>x+y._4})
    val libspec_p = lib_specs.foldLeft(0)({case(x,y)=>x+y._5})
    val nonlibspec_p = nonlib_specs.foldLeft(0)({case(x,y)=>x+y._5})
    val libmod_p = lib_mods.foldLeft(0)({case(x,y)=>x+y._5})
    val nonlibmod_p = nonlib_mods.foldLeft(0)({case(x,y)=>x+y._5})
    val libspec_ps = lib_specs.foldLeft(0)({case(x,y)=>x+y._6})
    val nonlibspec_ps = nonlib_specs.foldLeft(0)({case(x,y)=>x+y._6})
    val libmod_ps = lib_mods.foldLeft(0)({case(x,y)=>x+y._6})
    val nonlibmod_ps = nonlib_mods.foldLeft(0)({case(x,y)=>x+y._6})
    val libspec_is = lib_specs.foldLeft(0)({case(x,y)=>x+y._7})
    val nonlibspec_is = nonlib_specs.foldLeft(0)({case(x,y)=>x+y._7})
    val libmod_is = lib_mods.foldLeft(0)({case(x,y)=>x+y._7})
    val nonlibmod_is = nonlib_mods.foldLeft(0)({case(x,y)=>x+y._7})
    val total_7 = ("total",false,false,nonlibspec_t+nonlibmod_t+libspec_t+libmod_t,
                   nonlibspec_p+nonlibmod_p+libspec_p+libmod_p,
                   nonlibspec_ps+nonlibmod_ps+libspec_ps+libmod_ps,
                   nonlibspec_is+nonlibmod_is+libspec_is+libmod_is)
    val all_nonlib_7 = ("all nonlib",false,false,nonlibspec_t+nonlibmod_t,
                        nonlibspec_p+nonlibmod_p,nonlibspec_ps+nonlibmod_ps,
                        nonlibspec_is+nonlibmod_is)
    val all_lib_7 = ("all lib",false,false,libspec_t+libmod_t,libspec_p+libmod_p,
                     libspec_ps+libmod_ps,libspec_is+libmod_is)
    val all_specs_7 = ("all specs",false,false,libspec_t+nonlibspec_t,libspec_p+nonlibspec_p,
                       libspec_ps+nonlibspec_ps,libspec_is+nonlibspec_is)
    val all_modules_7 = ("all modules",false,false,libmod_t+nonlibmod_t,libmod_p+nonlibmod_p,
                         libmod_ps+nonlibmod_ps,libmod_is+nonlibmod_is)
    val lib_specs_7 = ("lib specs",false,false,libspec_t,libspec_p,libspec_ps,libspec_is)
    val nonlib_specs_7=("nonlib specs",false,false,nonlibspec_t,nonlibspec_p,nonlibspec_ps,nonlibspec_is)
    val lib_mods_7=("lib mods",false,false,libmod_t,libmod_p,libmod_ps,libmod_is)
    val nonlib_mods_7=("nonlib mods",false,false,nonlibmod_t,nonlibmod_p,nonlibmod_ps,nonlibmod_is)
    val all = if(no_modsp) List(nonlib_specs_7,lib_specs_7,total_7)
    else List(total_7,all_nonlib_7,all_lib_7,all_specs_7,all_modules_7,
              nonlib_specs_7,lib_specs_7,nonlib_mods_7,lib_mods_7)
    (all,nonlib_specs:::lib_specs,nonlib_mods:::lib_mods)
  }
  /**
   * Prints one proof-step row with each number right-aligned in six characters; a zero is shown as
   * "-". Library rows get a name field 4 narrower, so that " (l)" ends where the other names do
   * and the colons line up.
   */
  def pp_proofsteps_one_line(q:Lemmabasestatistics,max_len:Int): String = {
    val len = if(q._3) max_len-4 else max_len
    lformat("~VA~A: ~6@A   ~6@A   ~6@A   ~6@A",len,q._1,
            (if(q._3) " (l)" else ""),
            if(q._4==0) "-" else kiv.printer.Prettyprint.pp(q._4,0),
            if(q._5==0) "-" else kiv.printer.Prettyprint.pp(q._5,0),
            if(q._6==0) "-" else kiv.printer.Prettyprint.pp(q._6,0),
            if(q._7==0) "-" else kiv.printer.Prettyprint.pp(q._7,0))
  }
  /**
   * One name width is used for all three sections so that their columns line up. The Modules
   * section is printed only when there are module rows.
   */
  def pp_proofsteps(res:Proofstepstatistics): String = {
    val sum_res = res._1
    val spec_res = res._2
    val mod_res = res._3
    val no_modsp = mod_res.isEmpty
    val max_len = maxlist((sum_res:::spec_res:::mod_res).map({case x=>x._1.length}))
    val pp_sum = lformat("~VTtheorems    proof    steps     user",max_len) :: sum_res.map({
      case q=>pp_proofsteps_one_line(q,max_len)})
    val pp_specs = lformat("~VTtheorems    proof    steps     user",max_len) :: spec_res.map({
      case q=>pp_proofsteps_one_line(q,max_len)})
    val pp_mods = lformat("~VTtheorems    proof    steps     user",max_len) :: mod_res.map({
      case q=>pp_proofsteps_one_line(q,max_len)})
    if(no_modsp) lformat("Proofs~2%~\n" +
                         "               Summary:~2%~" +
                         "5T~{~A~^~%~5T~}~2%~\n" +
                         "               Specifications:~2%~" +
                         "5T~{~A~^~%~5T~}~2%",
                         pp_sum,pp_specs)
    else lformat("Proofs~2%~\n" +
                 "               Summary:~2%~" +
                 "5T~{~A~^~%~5T~}~2%~\n" +
                 "               Specifications:~2%~" +
                 "5T~{~A~^~%~5T~}~2%~\n" +
                 "               Modules:~2%~" +
                 "5T~{~A~^~%~5T~}~2%",
                 pp_sum,pp_specs,pp_mods)
  }


}
