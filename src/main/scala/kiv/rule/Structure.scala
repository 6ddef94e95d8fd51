/*
 * Implements the structural induction proof rule. It collects the generated-by clauses (Gen) of
 * the specification and lemma bases and ranks a sequent's candidate induction variables by how
 * they occur under recursively defined operations. It checks rule arguments and builds one premise
 * per constructor of the chosen clause. The interactive entry structural_induction_rule asks for a
 * variable or term, possibly a clause and extra induction sequents for the other sorts of a
 * multi-sort clause. It then builds a Rulearg and hands it to structural_induction_rule_arg_1
 * (single sort, variable or term) or structural_induction_rule_arg_2 (variable plus sequents for
 * the other sorts). Both paths drop weaker clauses with remove_weaker_gens and end in
 * structural_induction_seqs.
 */
package kiv.rule

import kiv.communication.GenericParserValidator
import kiv.kivstate.Devinfo
import kiv.lemmabase._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.parser.Parse
import kiv.spec.{DefOp, Gen, SpecFct}
import kiv.simplifier.Csimpgen
import kiv.util._
import kiv.util.Basicfuns
import kiv.expr._
import kiv.signature._
import kiv.gui._

import kiv.fileio.{GlobalFileDirNames, LoadFct}

import kiv.gui.OutputFunctions._
import kiv.gui.DialogFct

/**
 * Holds no mutable state; its only values are two sequents parsed once at initialisation and
 * dummyseq, which serve as markers when comparing dialog answers and rule arguments.
 */
object Structure {
  
  // 1. Strukturelle Induktion:

  def is_weaker_gen_of(a_gen :Gen, all_gens : List[Gen]) : Boolean =
    // The inequality test excludes a_gen itself, so a clause never counts as weaker than itself
    // even if is_weaker_gen holds reflexively.
    all_gens.exists(other_gen => a_gen != other_gen && a_gen.is_weaker_gen(other_gen))

  /**
   * A clause is kept only if no other clause in all_gens is stronger. When one is dropped it is
   * also removed from all_gens, so a dropped clause can no longer make later ones look weaker. If
   * A and B are each weaker than the other, A is dropped first and B, now without a rival,
   * survives.
   */
  def remove_weaker_gens_rec(todo:List[Gen], all_gens:List[Gen]) :List[Gen] =
    if(todo.isEmpty) List()
    else if(!is_weaker_gen_of(todo.head, all_gens)) todo.head::remove_weaker_gens_rec(todo.tail, all_gens)
    else remove_weaker_gens_rec(todo.tail, Primitive.remove(todo.head, all_gens))
  
  /**
   * The same list serves as work list and comparison set; surviving clauses keep their input
   * order.
   */
  def remove_weaker_gens(gens:List[Gen]) :List[Gen] =
    remove_weaker_gens_rec(gens, gens)  
    
   
  
  /* Hilfsfunktionen fuer strukturelle Induktion. Eventuell auch als eigene Regeln?*/
  def recposses(e:Expr, recdefs:List[(NumOp, Int)]) = {

  /* recposses_h (e, recpos, collected):
     Aufsammeln aller moeglichen Rekursionspositionen fuer strukturelle Induktion
     collected sind die gesammelten Moeglichkeiten, recpos die Position innerhalb des Terms e
  verkettungen:
   0: keine verkettung notwendig
   1: top-verkettung
  -1: verkettungen verboten
  */
  def recposses_h(e:Expr, recpos:Int, collected:List[(Xov, Int)]) : List[(Xov, Int)] =
    // Each variable occurrence is prepended with the mark inherited from its context, so the
    // result holds one entry per occurrence and duplicates are kept for counting later.
    e match {case Xov(_,_,_) => (e.asInstanceOf[Xov], recpos)::collected
             case InstOp(_,_) => collected
             // After the body is scanned, variables bound by the binder are filtered from the
             // whole accumulated list, including entries collected before this subterm.
             case ass:Binder =>
               val e_ = ass.body
               val collect_ : List[(Xov, Int)] =  recposses_h(e_, recpos, collected)
               collect_.filterNot(pa => ass.vl.contains(pa._1))
             // Variables assigned by the program are filtered out the same way, so only
             // occurrences not changed by the program stay.
             case _:WPFma =>
               val collect_ = recposses_h(e.fma, recpos, collected)
               collect_.filterNot(pa => (e.prog.asgvars).contains(pa._1))
             case RGFma(_,_,_,_,_,_,_,_) => collected
             case Laststep | Blocked => collected
             case LastExc(_)  => collected
             case Prime(_) | Dprime(_) => collected
             case _:UnaryTLFma => recposses_h(e.fma, recpos, collected)
             case _:BinaryTLFma =>
               recposses_h(e.fma2, recpos, recposses_h(e.fma1, recpos, collected))
             case Varprogexpr(_,_) => collected
             // If fc is an instantiated operation listed in recdefs, its recursion position is
             // used, and a listed position of 0 inherits the caller's. The argument at the
             // recursion position is marked 1 and all others -1. If fc is not an instop or the
             // lookup fails, the fallback scans every argument with mark 0. Example: with (f, 1)
             // in recdefs and x at enumerated position 1, f(x, y) yields (x, 1) and (y, -1).
             case Ap(fc, args) =>
               Basicfuns.orl({if(!fc.instopp) Basicfuns.fail
                                    val opdef = Primitive.find((rd:(NumOp, Int)) => rd._1 == fc.rawop, recdefs)
                                    val recpos0 = opdef._2
                                    val recpos1 =  if(recpos0 == 0) recpos else recpos0   // op gegeben durch recposs_spec
                                    if(recpos1 == 0) args.foldLeft(collected){case (coll, x) => recposses_h(x, 0, coll)}
                                    else
                                      Primitive.enumerate(args).foldLeft(collected){ case (coll, pa) => recposses_h(pa._2, if(pa._1 == recpos1) 1 else -1, coll)}},
                             args.foldLeft(collected){case (coll, x) => recposses_h(x, 0, coll)})
             case Numexpr(e) => recposses_h(e, recpos, collected)
             case OldXov(vari) => recposses_h(vari, recpos, collected)
    }

    // Scanning starts with mark 0 and an empty list.
    recposses_h(e, 0, Nil)
  }

  def recposses_seq(seq :Seq, recdefs :List[(NumOp,Int)]) :List[(Xov,Int)] =
  	// Antecedent and succedent are scanned in turn and their lists concatenated without removing
  	// duplicates, since occurrence counts drive the ranking.
  	Primitive.FlatMap((x:Expr) => recposses(x,recdefs), seq.ant:::seq.suc)

  /** computes all possible vars as a list of (variable, suitability for
      structural induction) pairs where the mark indicates suitabilty for
      induction red are those which occur with
      +1 : toplevel increments
      0 : no function applications at all
      -1 : toplevel decrements
      good are those of sorts for which a generated-by clause exists
  */
  def all_structural_induction_vars_value(seq : Seq, rds : List[(NumOp, Int)],
                                          forbs : List[Xov], devinfo : Devinfo) : List[((Xov, Int), Boolean)] = {
    // Occurrence marks for every variable of the sequent, used below both for the candidate set
    // and for the counts.
    val rps = recposses_seq(seq, rds)
    val base = devinfo.devinfobase
    val data = devinfo.devinfosysinfo.sysdatas
    val spec = data.dataspec
    val spbases = data.speclemmabases
    val gens = SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::
      base.get_all_gens_from_base
    // Candidates are the distinct variables minus forbs. good_gen_vars pairs each with a Boolean
    // that callers treat as the "good" flag.
    val vs_free = SpecFct.good_gen_vars(Primitive.detdifference_eq(Primitive.distinct_eq(Primitive.fsts(rps)), forbs), gens)
    /* Nun noch gemaess der Haeufigkeit der jeweiligen Inkrements Ordnen. Vorsicht: Beim Bewerten auf
    strukturell imm. Teilausdruecke der Zielformel achten, also im wesentlichen auf Konstantenstopfen. */
    if(vs_free.isEmpty) throw Basicfuns.fail
    else if(vs_free.length == 1) List(((vs_free.head._1, 1), vs_free.head._2))
    else {
      // Score = 4·(mark 1 count) + (mark 0 count) − 9·(mark −1 count). Example: two mark-1
      // occurrences, one mark-0 and one mark-−1 give 8 + 1 − 9 = 0.
      val tris = vs_free.map(v => {
        val co1 = rps.count(pa => (pa._1 == v._1 && 1 == pa._2))
        val co2 = rps.count(pa => (pa._1 == v._1 && 0 == pa._2))
        val co3 = rps.count(pa => (pa._1 == v._1 && -1 == pa._2))
        ((v._1, 4*co1 + co2 - 9*co3), v._2)})
    tris
    }
  }

    /** Selects suitable induction variable; in this case
        -the variable has to be fresh
        -its sort has to be a free generated one
        Among all good variables we select the first with maximum suitabilty
     +1 : toplevel increments
     0 : no function applications at all
     -1 : toplevel decrements
    */
  def best_structural_induction_var(seq : Seq, rds : List[(NumOp, Int)],
                                    forbs : List[Xov], devinfo : Devinfo) : Xov = {
    // Scores and good flags for all candidates; failure of the valuation propagates.
    val pas = all_structural_induction_vars_value(seq, rds, forbs, devinfo)
    val freepas = Primitive.fsts(pas.filter(_._2))
    if (freepas.isEmpty) {
      throw Basicfuns.fail
    }
    else {
      // sortWith is stable, so among equal maximal scores the earliest candidate wins. Example:
      // scores 3 and −2 select the first.
      val max_pa = (freepas.sortWith { case (pa1, pa2) => pa1._2 > pa2._2}).head
      // A best score below zero means every good candidate is mostly decremented, and the
      // selection fails.
      if(max_pa._2 < 0) throw Basicfuns.fail
      else
        max_pa._1
    }
  }


  /**
  Sortiert gemaess Theorembank und Haeufigkeit der
     einzelnen Inkrements unter Beruecksichtigung der Teilausdruecksbeziehungen
  */
  def sort_structural_induction_vars(seq: Seq, rds: List[(NumOp, Int)], forbs: List[Xov], devinfo: Devinfo) = {
     // A failed valuation becomes an empty list, so this never fails on its own.
     val pas = Basicfuns.orl(all_structural_induction_vars_value(seq, rds, forbs, devinfo), List())
    val (freepas, nonfreepas) = pas.partition(_._2)
    // Good variables come first, then the rest; each group is ordered by descending score, and the
    // scores are kept in the pairs.
    Primitive.fsts(freepas).sortWith(_._2 > _._2)::: Primitive.fsts(nonfreepas).sortWith(_._2 > _._2)
  }

  /**
   * Walks ops in order and emits one premise per operation whose result sort is an induction sort;
   * others are skipped. A constant c yields phi[c/x]. A function yields phi[f(y1..yn)/x] with
   * fresh yi, plus a hypothesis in the antecedent for each yi of an induction sort. Example: for
   * nat with 0 and succ you get phi[0/n] and, for succ(n0), the hypothesis phi[n0/n] above
   * phi[succ(n0)/n].
   */
  def structural_induction_seqs(indvars_with_seqs : List[(Xov, Seq)], ops : List[InstOp], some_vars:List[Xov]) : List[Seq] = {
    // Maps each induction sort to its variable; lookups below go by sort, then by variable to the
    // sequent.
    val sorts_with_indvars = (for(x <- indvars_with_seqs) yield (x._1.typ, x._1))
    val the_sorts = sorts_with_indvars.map(_._1)
    // An empty operation list ends the recursion.
    if(ops.isEmpty) return List()
    val the_fct = ops.head
    if(!the_fct.typ.funtypep){
      if(!the_sorts.contains(the_fct.typ))
	structural_induction_seqs(indvars_with_seqs, ops.tail, some_vars)
      else{
        val ind_var = ListFct.assocsnd(the_fct.typ, sorts_with_indvars)
        val phiseq = ListFct.assocsnd(ind_var, indvars_with_seqs)
        // A constant is substituted directly for the induction variable; no hypotheses are needed.
        val res_phiseq = phiseq.subst_seq(List(ind_var), List(the_fct), false, false)
        res_phiseq::structural_induction_seqs(indvars_with_seqs, ops.tail, some_vars)
      }}
    else {
      val targettype = the_fct.typ.typ
      val argtypes = the_fct.typ.typelist
      if(!the_sorts.contains(targettype))
        structural_induction_seqs(indvars_with_seqs, ops.tail, some_vars)
      else {
        val ind_var = ListFct.assocsnd(targettype, sorts_with_indvars)
        val phiseq = ListFct.assocsnd(ind_var, indvars_with_seqs)
        indvars_with_seqs.map(_._2.seq_to_fma(Nil)) // Eigtl. ist es gar nicht so wichtig, wir haetten ein DL-bpp
         // Fresh argument variables must avoid every variable of the sequent, the induction
         // variable and some_vars, so the substitution cannot capture anything.
         val forbs = phiseq.vars
         val new_vars = Variables.get_new_vars_for_types(argtypes, argtypes.map(_ => false),
                                                                  ind_var::some_vars,
                                                                  forbs, true, true)
         val new_fct = Ap(the_fct,new_vars)
         val psi_vars =
           // Only arguments of an induction sort get hypotheses; for cons(a, l) only l does, the
           // element a does not.
           new_vars.filter(v => the_sorts.contains(v.typ))
         val ind_vars = psi_vars.map(v => ListFct.assocsnd(v.typ, sorts_with_indvars))
         val psis =
           (ind_vars.map(v => { val seq = ListFct.assocsnd(v, indvars_with_seqs)
                                // Turns the sort's sequent into a formula, passing its free
                                // variables other than its own induction variable v.
                                seq.seq_to_fma(Primitive.remove(v, seq.free))}))
         // 1.  Alle Substitionen x/y in psi x und phi y. 2. Ableiten von allen DL-boxed Formeln und 3. Alle Allquantoren voranstellen.
         var all_psis = Primitive.Map3((x:Expr,y:Xov,z:Xov) => x.subst(List(y),List(z),true, false), psis, ind_vars, psi_vars)
         all_psis = all_psis.map{case psi => if (psi.DLexprp) psi else ExprConstrs.mkpall(psi)}
         val res_phiseq = phiseq.subst_seq(List(ind_var),List(new_fct), false, false)
         // Hypotheses are placed before the existing antecedent formulas of the instantiated goal.
         val the_seq = TreeConstrs.mkseq(all_psis:::res_phiseq.ant,res_phiseq.suc)
         the_seq::structural_induction_seqs(indvars_with_seqs, ops.tail, some_vars)
       } }
  }

  // Parsed once; the sequent is offered as the dialog value of a button.
  private val parsedvalue4107 = Parse.parse_seq("|- true", Nil, GlobalSig.empty_sig)
  // Used only as the value of the lemma button: the answer is compared with this sequent by
  // equality to see whether the user wants to pick a lemma.
  private val parsedvalue4105 = Parse.parse_seq("|- false and false and true", Nil, GlobalSig.empty_sig)

  // Asks for an induction sequent for srt. It offers the formulas file (only if it loads and has a
  // free variable of sort srt), a lemma choice and the trivial sequent. Typed sequents are
  // accepted only if one of their free variables has sort srt. The result is paired with srt.
  def read_seq_plus_for_structural_induction(srt:Type, lbl:String, devinfo:Devinfo) : (Seq, Type) = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val base = devinfo.devinfobase
    val dvg = devinfo.devinfodvg
    val lemma_but = parsedvalue4105
    val true_but = parsedvalue4107
    val dir_name = sysinfo.sysdatas.moduledirectory
    val file_name = Prettyprint.lformat("~A~A",dir_name.truename,GlobalFileDirNames.fmas_file_name)
    // Loading is wrapped so a missing or unparsable file yields None instead of failing the rule.
    val psiseq : Option[Seq]= Basicfuns.orl(Some(LoadFct.load_seq_til_ok(file_name,Nil,csig,sysinfo,base,dvg)), None)
    val formulas_file_buts = if(psiseq.isDefined &&
                                (psiseq.get.free.map(_.typ)).contains(srt))
                               List(("from " + GlobalFileDirNames.fmas_file_name +":" , psiseq.get))
      else List()
    val buttons = formulas_file_buts ++ List(("Lemma as an induction sequent", lemma_but), ("\u22A6 true", true_but))
    val res =
      // The validator rejects typed input without a free variable of sort srt, so such a sequent
      // can never come back from the editor.
      DialogFct.select_elem("Sequent",lbl,buttons, new GenericParserValidator[Seq](Nil, csig) { override def validate(str: String) = {
                                                                   val (seq1, warning1) =
                                                                     super.validate(str)
                                                                   if (!seq1.free.map(_.typ).contains(srt)) throw new Parsererror(List(Prettyprint.lformat("Your formula doesn't contain a free variable ~\n" +
                                                                                                                                                                                           "                                  of the sort ~A!", srt)))
                                                                   (seq1, warning1)
      }}, false)
    // Equality with the marker sequent means the lemma button was pressed rather than a real
    // sequent entered.
    if(res == lemma_but){
      val golems =
        // Lemmas for which the function fails are left out: those with invalid signature, a
        // non-sequent goal, or no free variable of sort srt. The list is sorted by name.
        Primitive.mapremove(
          (linfo : Lemmainfo0) =>
            if(linfo.is_siginvalid || !linfo.lemmagoal.seqgoalp) Basicfuns.fail
            else {
              val sorts_of_vars =
                linfo.thelemma.free.map(_.typ)
              if(!sorts_of_vars.contains(srt)) Basicfuns.fail
              else  (linfo.lemmaname, linfo.lemmagoal, linfo.lemmacomment)
            },
          base.theseqlemmas.sortBy(_.lemmaname))
      if(golems.isEmpty)
        Basicfuns.print_error_fail("There are no applicable lemmas.")
      val (_, lemname) =
        IOFunctions.read_lemmaname("Insert which lemma as an induction sequent?",
                                   golems, sysinfo.is_specpt)
      // The chosen name is looked up again in the full lemma list, and the lemma's sequent, not
      // its goal entry, is returned.
      val thelem = LemmainfoList.toLemmainfoList(base.theseqlemmas).get_lemma(lemname).thelemma
      (thelem, srt)
    }
    else (res, srt)
  }

  def ask_for_structural_induction_seq[A,B](srt:Type, already_choosed:List[(A,B)], devinfo:Devinfo) : (Seq, Type) = {
    // Each fold step writes the new entry before the accumulated text, so the latest choice is
    // listed first. Example: [(s1,T1),(s2,T2)] prints T2/s2 above T1/s1.
    val already_choosed_string = already_choosed.foldLeft(" "){case (y,x) =>
      Prettyprint.xformat("For sort ~A:~%" +
                          "~A~%" +
                          "~A", x._2, Prettyprint.xpp_truncated(x._1, 0, 5, false),  y)}
    val text = Prettyprint.xformat("Please enter an induction sequent for the sort ~A. ~%~\n" +
                                   "                            The following induction sequents have already been chosen.~2%" +
                                   "~A", srt, already_choosed_string)
    read_seq_plus_for_structural_induction(srt, text, devinfo)
  }

  // Asks once per sort in order. Each answer is appended to already_choosed before the next
  // question, so later prompts show all earlier choices.
  def ask_for_structural_induction_seqs(srts:List[Type], already_choosed:List[(Seq, Type)], devinfo:Devinfo):List[(Seq, Type)] = {
    if(srts.isEmpty) List()
    else {
      val seqwithsort= ask_for_structural_induction_seq(srts.head, already_choosed, devinfo)
      val new_already_choosed = already_choosed:::List(seqwithsort)
      // Results keep the order of srts, which callers pair with the extra induction variables.
      seqwithsort::ask_for_structural_induction_seqs(srts.tail, new_already_choosed, devinfo)
    }
  }
  
  def ask_for_structural_induction_var(the_seq : Seq, the_sort : Type, free : Boolean) : Xov = {
    val vars = the_seq.free
    val vars_of_the_sort = vars.filter(the_sort == _.typ)
    // One variable of the sort is taken without asking. Otherwise the button index, counted from
    // 1, selects the variable.
    val res = if(vars_of_the_sort.length == 1) 1 else
      print_buttonlist("Induction",Prettyprint.xformat("Select the induction variable in induction sequent ~A!", the_seq),vars_of_the_sort.map(Prettyprint.xformat("~A", _)))._1
    vars_of_the_sort(res-1)
  }

  def structural_induction_test[A](seq:Seq, goalinfo:Goalinfo, devinfo:A) : Testresult = {
    // The rule applies only when the goal has no vd induction hypotheses.
    if((seq.get_vdindhyps(goalinfo)).isEmpty) Oktestres else Notestres
  }

  def structural_induction_test_arg_1(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) : Testresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val data = sysinfo.sysdatas
    val spec = data.dataspec
    val spbases = data.speclemmabases
    val gens =
      SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::
      base.get_all_gens_from_base
    // For a term argument, every variable of the term must be free in the goal.
    val ind_var  = arg.theterm
    if(!Primitive.subsetp(ind_var.vars, seq.free)) return Notestres
    val ind_var_typ = ind_var.typ
    // Tuple types need no generated-by clause and are accepted at once.
    if(ind_var_typ.tupletypep) return Oktestres
    // An explicitly given clause must be one of the collected clauses; this list is not filtered
    // by remove_weaker_gens.
    if(arg.termgenargp && !(gens.contains(arg.thegen)))
      return Notestres
    // Some sort of some clause must match the term's type up to type instantiation.
    if(!gens.exists((a_gen: Gen) => (a_gen.gensortlist.exists((polysort : Type) => (polysort.match_type(ind_var_typ) != None))))) return Notestres
    Oktestres
  }

  // The sequent with an empty antecedent and true as its only succedent formula. In
  // variable-with-sequents arguments it marks a sort for which no real induction sequent was
  // chosen.
  private val dummyseq = Seq(Nil, List(GlobalSig.true_op))

  def structural_induction_test_arg_2(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) : Testresult = {
     // Every failure inside the block becomes Notestres through the fallback.
     Basicfuns.orl({
       val sysinfo = devinfo.devinfosysinfo
       val base = devinfo.devinfobase
       val data = sysinfo.sysdatas
       val spec = data.dataspec
       val spbases = data.speclemmabases
       val gens0 =
         SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::
         base.get_all_gens_from_base
       val gens = remove_weaker_gens(gens0)
       val all_gen_sorts = gens.flatMap(_.gensortlist)
       val the_indvar = arg.varwithvarseqsvar
       val indvar_ok = (seq.free).contains(the_indvar)
       val indvar_type = the_indvar.typ
       val all_used_sos = indvar_type::arg.varwithvarseqsvarseqs.map(_._1.typ)
       // The induction variable and the extra variables must all have different sorts; a repeated
       // sort fails.
       if(Primitive.distinct_eq(all_used_sos) != all_used_sos) Basicfuns.fail
       // Function types, tuple types and type variables have no type constructor to compare, so
       // they fail.
       val all_used_tycos = all_used_sos.map(ty => {if(ty.funtypep || ty.tupletypep || ty.tyovp) Basicfuns.fail
                                                    else ty.tyco})
       // Needs a clause whose set of type constructors equals exactly the set used. Example: t:
       // tree plus one pair for f: forest needs a clause generating precisely tree and forest.
       val the_gen = Primitive.find((a_gen:Gen) =>
         Primitive.set_equal_eq(all_used_tycos, a_gen.gensortlist.map(_.tyco)), gens)
       val the_gen_sos = the_gen.gensortlist
       val gensos_for_vars = all_used_tycos.map(tc =>
         Primitive.find((polysort:Type) => (polysort.tyco == tc), the_gen_sos))
       val tysubst =
         // The clause's sorts must match the used sorts simultaneously; a failed match ends in
         // Notestres.
         Acmatch.mtch_typelist(gensos_for_vars, all_used_sos, Map()) match {
           case None => Basicfuns.fail
           case Some(tysubst) => tysubst }
       val varseqpairs = arg.varwithvarseqsvarseqs
       val varseqpair_oks =
         varseqpairs.map(a_varseqpair =>
           if(!all_gen_sorts.contains(a_varseqpair._1.typ)) false else
             if(a_varseqpair._2.free.contains(
               a_varseqpair._1)) true
             else dummyseq == a_varseqpair._2)
       val varseqpairs_ok = varseqpair_oks.forall(y => y)
       val res = indvar_ok && varseqpairs_ok
       (if(res) Oktestres else Notestres)
     }, Notestres)
   }


  def structural_induction_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) : Testresult = {
    // Goals with vd induction hypotheses are rejected before the argument kind is looked at.
    if((seq.get_vdindhyps(goalinfo)).nonEmpty) return Notestres
    // Term arguments go to the first check and variable-with-sequents arguments to the second; any
    // other kind fails.
    if(!arg.termargp && !arg.termgenargp){
      if(!arg.varwithvarseqsargp && !arg.vargenwithvarseqsargp) Basicfuns.fail
      else structural_induction_test_arg_2(seq, goalinfo, devinfo, arg)}
    else structural_induction_test_arg_1(seq, goalinfo, devinfo, arg)
  }
  // Collects every (clause, type substitution) pair in which a clause sort matches vartyp. Results
  // are prepended, so the list is in reverse clause order, and a clause with two matching sorts
  // appears twice. Callers that take the head therefore default to the last matching clause.
  def find_gens(gens:List[Gen], vartyp:Type) : List[(Gen, Map[TyOv, Type])] ={
    var res : List[(Gen, Map[TyOv, Type])] = Nil
    for(a_gen <-gens){
      for(
        polysort <- a_gen.gensortlist;
        opttysubst = polysort.match_type(vartyp);
        if opttysubst != None){
        res = (a_gen, opttysubst.get)::
          res 
      }
    }
    res
  }

/*    Zielverfeinerung, Unterregelfall 1
   x kommt nicht in p vor. Y: Neue statische Symbole vom Typ von x, Var alpha getrennt von x*/
  def structural_induction_rule_arg_1(seq:Seq, devinfo:Devinfo , arg:Rulearg) : Ruleresult = {

    val sysinfo = devinfo.devinfosysinfo
    val data = sysinfo.sysdatas
    val the_spec = data.dataspec
    val base = devinfo.devinfobase
    val spbases = data.speclemmabases
    val gens0 =
      SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::
      base.get_all_gens_from_base
    val gens = remove_weaker_gens(gens0)
    val spec_vars = the_spec.specvars
    val argument = arg.theterm
    val argtype = argument.typ
    // A static variable is used directly. Any other term gets a fresh variable avoiding the goal's
    // and specification's variables.
    val not_term = argument.statxovp
    val ind_var =
      if(not_term) argument.asInstanceOf[Xov]
      else
        Variables.get_new_var_for_type(argtype, false,
                                       seq.vars:::spec_vars,
                                       seq.vars:::argument.vars, true)
    var (iops, simpresult) =
      // Tuples are treated as generated by their single tuple constructor of matching arity; no
      // simplifier entry is produced.
      if(argtype.tupletypep){
        val op = InstOp(GlobalSig.mktupconstr(argtype.typeargs.length),
                        Type.mkfuntype(argtype.typeargs,argtype))
        (List(op), Simplifierresult(Nil))
      }
      else{
        /* hier etwas genauer: Wir suchen uns einen generated-by-Eintrag, fuer
           den der Typ zum Variablentyp passt. Der liefert dann das Schema,
           nach dem wir die Induktion fahren. Hier kann man sich noch Gedanken
           machen, wenn man nicht genau dieses Schema will: Auf welcher Ebene der
           Hierarchie gibt man das an? Ueber dne Namen des Generated-by Eintrags
           oder ueber den Typ?  */
        val gentysubsts = find_gens(gens, argtype)
        if(gentysubsts.isEmpty) {
          throw Typeerror(List("Internal error: Cannot find generated-by clause for type"+argtype.pp_type))}
        val (the_gen, tysubst) = {
          // With a single match or a plain term argument the head is used; otherwise the clause
          // named in the argument, or the head if it is not among the matches.
          if(gentysubsts.tail.isEmpty || arg.termargp) gentysubsts.head
          else {
            val oldgen = arg.thegen
           gentysubsts.find(_._1 == oldgen).getOrElse(gentysubsts.head)
          }
        }
        // Constants precede functions, and each is instantiated with the type substitution; this
        // order becomes the order of the premises.
        val iops =  (the_gen.genconstlist:::the_gen.genfctlist).map(x =>
          InstOp(x, x.typ.typesubst(tysubst)))
        val csimpgen = Csimpgen(the_gen)
        (iops, Simplifierresult(List(csimpgen)))
      }

    val new_seq =
      if(not_term) seq
      else {
        // For a term t the premise goals carry y = t in the antecedent, so the induction on y
        // speaks about t. Example: induction on f(x) adds y = f(x).
        val e = Exprfuns.mkeq(ind_var, argument)
        TreeConstrs.mkseq(e::seq.ant,seq.suc)
      }

    // The induction variable and the specification variables are excluded when fresh argument
    // variables are chosen.
    val seqs = structural_induction_seqs(List((ind_var, new_seq)), iops,
                                         ind_var::spec_vars)
    val tree = TreeConstrs.mkvtree(seq,seqs,Text("Structural induction"))
    Ruleresult("structural induction",tree,Refineredtype,arg, Emptyrestarg,
               simpresult)
  }

  /*
Zielverfeinerung, Unterregelfall 2
   x vorkommt. Ydann: Neue statische Symbole vom Typ von x, Var alpha getrennt von x
  */
  def structural_induction_rule_arg_2(seq:Seq, devinfo:Devinfo, arg:Rulearg) : Ruleresult = {
    // Only variable-with-sequents arguments are accepted here; other kinds fail with an error
    // message.
    if( !arg.varwithvarseqsargp && !arg.vargenwithvarseqsargp)
      Basicfuns.print_error_anyfail(Prettyprint.lformat("Unknown arg ~A in structural_induction_rule_arg_2", arg))
    else {
      val allfree = seq.free
      val sysinfo = devinfo.devinfosysinfo
      val data = sysinfo.sysdatas
      val the_spec = data.dataspec
      val base = devinfo.devinfobase
      val spbases = data.speclemmabases
      val gens =
        remove_weaker_gens(
        	SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::
      		base.get_all_gens_from_base)
      val ind_var  = arg.varwithvarseqsvar
      val varseqpairs = arg.varwithvarseqsvarseqs
     val indvars_with_seqs = {
       // A flexible induction variable is replaced by a static one. The equation ind_var = new
       // variable is appended at the end of the antecedent, and the induction runs over the static
       // variable.
       if(ind_var.flexiblep){
         val statind_var =
           Variables.get_new_static_vars_if_needed(List(ind_var),
                                                   seq.vars,
                                                   seq.allvars,
                                                   devinfo)(0)
         val stat_seq =
           TreeConstrs.mkseq((seq.ant):+(Exprfuns.mkeq(ind_var, statind_var)), seq.suc)
         (statind_var, stat_seq)::
         varseqpairs
       }
       else (ind_var, seq)::varseqpairs
     }
      val argtype = ind_var.typ
      val gentysubsts = find_gens(gens, argtype)
      if(gentysubsts.isEmpty)
        throw Typeerror(List("Internal error: Cannot find generated-by clause for type"+argtype.pp_type))
      val (the_gen, tysubst) = {
        // A plain variable argument takes the head match; a clause-carrying argument looks up its
        // clause, falling back to the head.
        if(arg.varwithvarseqsargp) gentysubsts.head
        else {
          val oldgen = arg.thegen
          gentysubsts.find(_._1 == oldgen).getOrElse(gentysubsts.head)
        }
      }
      val iops =  (the_gen.genconstlist:::the_gen.genfctlist).map(x =>
           InstOp(x, x.typ.typesubst(tysubst)))
      val spec_vars = the_spec.specvars
      // Extra induction variables and specification variables are excluded when fresh argument
      // variables are chosen.
      val seqs = structural_induction_seqs(indvars_with_seqs, iops,
                                           Primitive.fsts(varseqpairs):::spec_vars)
      val tree = TreeConstrs.mkvtree(seq,seqs,Text("Structural induction"))
      Ruleresult("structural induction",tree,Refineredtype,arg, Emptyrestarg,
                 Simplifierresult(List(Csimpgen(the_gen))))
    }
  }

  /*
Zielverfeinerung, Unterverfeinerung fuer fertige Argumente
   Redundant und doppelt, aber logisch sauber getrennt.
  */
  def structural_induction_rule_arg(seq:Seq,goalinfo:Goalinfo,testres:Testresult,
                                    devinfo:Devinfo, arg:Rulearg) : Ruleresult = {
    // Same dispatch as the applicability test; goalinfo and testres play no part.
    if(!arg.termargp && !arg.termgenargp){
      if(!arg.varwithvarseqsargp && !arg.vargenwithvarseqsargp) Basicfuns.fail
      else
        structural_induction_rule_arg_2(seq, devinfo, arg) }
    else structural_induction_rule_arg_1(seq, devinfo, arg)
  }

  /* Zielvereinerung ohne Argument
   */

  def structural_induction_rule(seq:Seq, goalinfo:Goalinfo, testres:Testresult,
                                devinfo:Devinfo) : Ruleresult = {
    val unitinfo = devinfo.get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    val csig = unitinfo.unitinfocursig
    val the_spec = sysinfo.sysdatas.dataspec
    val base = devinfo.devinfobase
    val spbases = sysinfo.sysdatas.speclemmabases
    val gens0 =
        SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::
        base.get_all_gens_from_base
    val gens = remove_weaker_gens(gens0)
    // Candidate variables suggested by the bases; a failure gives an empty list.
    val all_goos =
      Basicfuns.orl({
        the_spec.structural_induction_vars_from_bases(seq, base, spbases)},
                    List())
         val allrecdefs0 = Speclemmabasefct.recdefs_speclemmabase(
                         sysinfo.sysdatas.speclemmabases)
         // Keeps only defined operations that have a recursion position, as (operation, position)
         // pairs for the ranking.
         val recdefs0 = allrecdefs0.flatMap(x => x.defop match {case DefOp(op) if !(x.optrecpos.isEmpty) => List((op, x.optrecpos.get))
                                                           case _ => Nil})
         val recdefs1 = the_spec.splitspec0
         val pas = // sortiert gemaess Theorembank und Haeufigkeit der
           // einzelnen Inkrements unter Beruecksichtigung der Teilausdruecksbeziehungen
           sort_structural_induction_vars(seq, recdefs0:::recdefs1, Nil, devinfo)
         val goovars = Primitive.fsts(pas)
         // Ranked variables come first, then the remaining base suggestions not already listed.
         val goo_vars = goovars:::Primitive.detdifference_eq(all_goos, goovars)
         val rsorts =
           // Sorts of clauses that generate more than one sort; only variables of such sorts can
           // take the non-simple, multi-sequent induction.
           gens.flatMap(x => if(x.gensortlist.length > 1) x.gensortlist else Nil)
         val mrecp_li = goo_vars.map(x => rsorts.exists(polysort =>
           polysort.match_type(x.typ)!= None))
    // Such variables get two buttons, full and "(simple)"; all others get one simple entry.
    // Example: t of a two-sort clause and n give buttons "t", "t (simple)", "n".
    val sel_li =
      Primitive.FlatMap2((x:Xov, y:Boolean) => if(y) List((x, false, Prettyprint.lformat("~A",x)), (x, true, Prettyprint.lformat("~A (simple)",x)))
                        else List((x, true, Prettyprint.lformat("~A", x))), goo_vars, mrecp_li)
         if(gens.isEmpty) Basicfuns.print_error_anyfail("You can't use structural induction for this goal!")
    val res =
      // Without candidates res is 1, which exceeds the empty button list, so term induction is
      // chosen without a dialog.
      if(goo_vars.isEmpty) 1
      else print_buttonlist("Induction", Prettyprint.lformat("\n"+
                              "       S T R U C T U R A L    I N D U C T I O N\n\n"+
                              "Select your variable or term for structural induction.~A",
                             if(pas.isEmpty || pas.head._2 < 0) " "
                             else Prettyprint.lformat("~%"+
                              "I suggest ~A as induction variable.\n"
                                                        ,pas.head._1)),
                            sel_li.map(_._3):+"term induction")._1
    // The final "term induction" button has index sel_li.length + 1.
    val termp = (res > sel_li.length)
    val ind_var =
      if(!termp) sel_li(res-1)._1
      else
      {
        val gensorts = gens.flatMap(x => x.gensortlist)
        Edit.read_genterm_plus("Induction", "Enter the term for structural induction.",
                               sysinfo, seq.vars, csig, gensorts)
      }
    // Term induction is always simple; only variables chosen by button can take the multi-sequent
    // path.
    val simplep = (if(!termp) sel_li(res-1)._2 else true)
    val indvar_typ = ind_var.typ
         val the_gens =
      // Clauses with a sort matching the induction type; tuples use none.
      if(indvar_typ.tupletypep) Nil
         else gens.filter((a_gen: Gen) => (a_gen.gensortlist).exists((polysort : Type) => (polysort.match_type(indvar_typ) != None)))
    val opt_selgen =
      if(indvar_typ.tupletypep) None
      else
      // With exactly one matching clause no choice is stored, and the argument functions pick it
      // through find_gens. With several, the user chooses by a button index counted from 1.
      if(the_gens.isEmpty) throw Typeerror(List("Internal error: Cannot find generated-by clause for type "+indvar_typ.pp_type))
      else if(the_gens.tail.isEmpty) None 
      else {
        val  ix =
          print_buttonlist("Induction","Select the induction principle for structural induction",
                           the_gens.map(Prettyprint.pp(_)))._1
        Some(the_gens(ix-1))
      }
    // Simple induction goes through the single-sort path with a term argument, carrying the chosen
    // clause if there is one.
    if(simplep){
      val arg =
        if(opt_selgen.isEmpty) Termarg(ind_var)
        else TermGenarg(ind_var, opt_selgen.get)
      structural_induction_rule_arg_1(seq, devinfo, arg)
    }
    else{
      val (the_restsorts, the_genfreep) =
        if(indvar_typ.tupletypep) (Nil, true)
        else{
          val the_gen = if(opt_selgen.isEmpty) the_gens.head else opt_selgen.get
          // The type substitution comes from a clause sort that matches the variable's type. It
          // instantiates all of the clause's sorts, and the induction variable's own sort is then
          // removed from the list.
          val tysubst = Primitive.tryf((polysort:Type) => (polysort.match_type(indvar_typ).getOrElse(Basicfuns.fail)), the_gen.gensortlist)
          val the_sorts =
            the_gen.gensortlist.map(_.typesubst(tysubst))
          (ListFct.remove_element(1+Primitive.indexOf_eq(the_sorts, indvar_typ), the_sorts), the_gen.freep)}
      val restseqs1_with_sorts =
        // One induction sequent is asked for per remaining sort, with the goal itself shown as
        // already chosen for the variable's sort.
        ask_for_structural_induction_seqs(the_restsorts, List((seq, ind_var.typ)), devinfo)
      val all_spec_vars = the_spec.specvars.filterNot(_.flexiblep)
      val rest_ind_vars =
        // Sorts answered with dummyseq get a fresh variable avoiding the static specification
        // variables; otherwise the user picks a variable of that sort in the chosen sequent.
        restseqs1_with_sorts.map(x =>
          if(x._1 == dummyseq) Variables.get_new_var_for_type(x._2,false, all_spec_vars, Nil, true)
          else ask_for_structural_induction_var(x._1, x._2, the_genfreep))
      val varseqpairs = Primitive.Map2((x:(Seq,Type), y:Xov) => (y,x._1), restseqs1_with_sorts, rest_ind_vars)
      val arg =
        if(!opt_selgen.isEmpty)
          // The cast holds because this branch is reached only for variables chosen by button,
          // never for an entered term.
          VarGenwithvarseqsarg(ind_var.asInstanceOf[Xov], opt_selgen.get, varseqpairs)
        else Varwithvarseqsarg(ind_var.asInstanceOf[Xov], varseqpairs)
      structural_induction_rule_arg_2(seq, devinfo, arg)}
  }
 


}
