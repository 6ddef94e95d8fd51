package kiv.heuristic

import kiv.expr.{Expr, InstOp, Xov}
import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.{Lemmainfo0, SpeclemmabaseList}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.mvmatch.{ApplyPatMatch, Mv, PatAp, PatBoxe, PatConstrs, PatDiae, PatEq, PatExpr}
import kiv.proof._
import kiv.rule.{ACIRewritearg, Anyrule, ApplyLemmaarg, Casedarg, Exrarg, Fmapos, Fmaposarg, Fmaposlistarg, Inserteqarg, Intsarg, Leftloc, Rewritearg, Rightloc, Rulearg}
import kiv.signature.GlobalSig
import kiv.util.{Basicfuns, ListFct, Primitive, Typeerror}


import ListFct.{positions, PartitionMap}

import Primitive.detdifference

import Basicfuns.orl

object PatternHeuristic {

  /** PATTERNS heuristic
    * remove the list of gebundene MVMatch objects from the list:
    * method: instantiate partial instantiation with meta variables')
    */
  def remove_heu_mvs(li: List[(Pattern, Mv.MVMatch)]): List[(Pattern, Mv.MVMatch)] = {
    // The applications only check that the match can be applied. Their results are discarded and
    // the pair is returned as is.
    Primitive.mapremove((x: (Pattern, Mv.MVMatch)) => {
      ApplyPatMatch.apply_patmatch_exprlist(x._1.neededantpatfmas, x._2)
      ApplyPatMatch.apply_patmatch_exprlist(x._1.neededsucpatfmas, x._2)
      x._1.patrulearg.apply_patmatch(x._2)
      x
    }, li)
  }

  /** PATTERNS heuristic
    * one-neg-heu-match returns true if one of the FMAS is matched by phi */
  @scala.annotation.tailrec
  def one_neg_heu_match(patphi: PatExpr, comp_fmas: List[Expr], subst: Mv.MVMatch): Boolean = {
    if(comp_fmas.isEmpty) false else {
      // Every formula is tried against the same subst, so bindings from a failed try never carry
      // over.
      val new_subst = patphi.patmatchp(comp_fmas.head, subst)
      if(new_subst) true else one_neg_heu_match(patphi, comp_fmas.tail, subst)
    }}

  /** PATTERNS heuristic
    * is-neg-heu-match is true if any of the PATPHIS is matched by one of the FMAS
    */
  @scala.annotation.tailrec
  def is_neg_heu_match(neg_fmas: List[PatExpr], comp_fmas: List[Expr], subst: Mv.MVMatch): Boolean = {
    if(neg_fmas.isEmpty) false else {
      if(one_neg_heu_match(neg_fmas.head, comp_fmas, subst)) true else
        is_neg_heu_match(neg_fmas.tail, comp_fmas, subst)
    }}

  /** PATTERNS heuristic
    * heu-neg-match computes the list of those simple patterns which are matched by
    *  neither the antecedent nor the succedent */
  def heu_neg_match(lilist: List[(Pattern, Mv.MVMatch)], seq: Seq): List[(Pattern, Mv.MVMatch)] = {

    if(lilist.isEmpty) Nil else {
     // The succedent is checked only when no forbidden antecedent pattern matched. A match on
     // either side drops the pattern.
     val i = is_neg_heu_match(lilist.head._1.forbiddenantpatfmas, seq.ant, lilist.head._2)
      if(i) heu_neg_match(lilist.tail, seq)else {
        val j = is_neg_heu_match(lilist.head._1.forbiddensucpatfmas, seq.suc, lilist.head._2)
        if (!j)lilist.head :: heu_neg_match(lilist.tail, seq)
        else  heu_neg_match(lilist.tail, seq)
      }
    }}
  /** PATTERNS heuristic
    * compute all variants of a pattern phi, i.e., all formulas which are AC-equal to phi
    * if the pattern is no conjunction or disjunction, the list of patterns contains just phi, i.e. '(phi)
    * can only be used if none of the variables of phi are already instantiated
    */
  def allvariants(phi: PatExpr, splitp: Boolean): List[PatExpr] = phi match {
      // Equality is symmetric, so both orientations are tried.
      case PatAp(InstOp(GlobalSig.eq_rop,_), List(patterm1,patterm2)) =>
        List(phi, PatEq(patterm2,patterm1))
      case PatAp(InstOp(GlobalSig.or_rop,_), List(patfma1,patfma2)) =>
        // Only the outermost disjunction is permuted, because the parts are expanded with splitp
        // false. Equations inside still yield both orientations, so each pair of part variants
        // gives 2 orders. For a ∨ (x = y) that makes 4 variants.
        if(splitp) Primitive.FlatMap((phi1:PatExpr) => Primitive.FlatMap((phi2:PatExpr) =>
          List(PatAp(GlobalSig.or_op,List(phi1,phi2)),PatAp(GlobalSig.or_op,List(phi2,phi1))),
          allvariants(patfma2,false)), allvariants(patfma1,false))
        else List(phi)
      case PatAp(InstOp(GlobalSig.and_rop,_), List(patfma1,patfma2)) =>
        if(splitp) Primitive.FlatMap((phi1:PatExpr) => Primitive.FlatMap((phi2:PatExpr) =>
          List(PatAp(GlobalSig.and_op,List(phi1,phi2)),PatAp(GlobalSig.and_op,List(phi2,phi1))),
          allvariants(patfma2,false)), allvariants(patfma1,false))
        else List(phi)
      case PatAp(InstOp(GlobalSig.not_rop,_), List(patfma)) =>
        // splitp is passed through, so a conjunction under a top-level negation or modality is
        // still permuted.
        allvariants(patfma,splitp).map(objs => PatConstrs.mkpatneg(objs))
      case PatDiae(patprog,patfma,exceptions) =>
        allvariants(patfma,splitp).map(psi => PatConstrs.mkpatdia(patprog,psi,exceptions))
      case PatBoxe(patprog,patfma,exceptions) =>
       allvariants(patfma,splitp).map(psi => PatConstrs.mkpatbox(patprog,psi,exceptions))
      case _ => List(phi)
    }

  /** WinPatterns heuristic
    * allvariants-modspec lists all patterns which differ from the given condition by
    * modulo AC and moving around sub-patterns of modalities in the succedent
    */
  def allvariants_modspec(ms:Pattern) : List[Pattern] = {
    // Combines one variant per needed formula. Two antecedent formulas with 2 and 4 variants give
    // 8 antecedent lists, and each is paired with every succedent list.
    val allvsantpatfmas = ListFct.crossproduct(ms.neededantpatfmas.map((phi:PatExpr) => allvariants(phi,true)))
    val allvssucpatfmas = ListFct.crossproduct(ms.neededsucpatfmas.map((phi:PatExpr) =>allvariants(phi,true)))
    val res =
    Primitive.FlatMap((antv:List[PatExpr]) => allvssucpatfmas.map((sucv:List[PatExpr]) =>
      new Pattern(antv,sucv,ms.forbiddenantpatfmas,ms.forbiddensucpatfmas,ms.patrulename,
      if(ms.patrulename != "subst equation") ms.patrulearg
      else {
        // For "subst equation" the argument position is 1-based into the needed antecedent
        // formulas. If the variant at that position differs, e.g. an equation with swapped sides,
        // the argument is rebuilt with rotation on and no paths.
        val patrarg=ms.patrulearg
        val fpos=patrarg.asInstanceOf[Inserteqarg].inserteqfmapos
        if(ms.neededantpatfmas(fpos.thepos-1) != antv(fpos.thepos-1))
          Inserteqarg(fpos,true,patrarg.asInstanceOf[Inserteqarg].inserteqdropp,Nil)
        else patrarg
      }
      ,ms.patunique,ms.patonce)), allvsantpatfmas)
    res
  }

  /**PATTERNS WinPatterns heuristic
    *
    * one-heu-match matches one member from the conjunction of PATPHI's
    *  with one member from the conjunction of FMAS
    * in:
    * patphi : pat-expr
    * restpatphis : list of pat-expr
    * comp-fmas :  list of expressions
    * matches: Mv matching
    * value:
    * list(multiple value)  of (list of pat-expr, list of formula, meta variable matches)
    */
  def one_heu_match(patphi: PatExpr, restpatphis: List[PatExpr], comp_fmas: List[Expr], matches: Mv.MVMatch): List[(List[PatExpr], List[Expr], Mv.MVMatch)] = {
    //apply built-in matching to each pair in distinct order
    val res =
      // The matched formula is removed once from the remaining formulas, so no formula is used by
      // two patterns.
      Primitive.mapremove((comp_fma: Expr) => {
        val newmatches = patphi.patmatch(comp_fma, matches)
        (restpatphis, Primitive.remove_equal_once(comp_fma, comp_fmas), newmatches)
      }, comp_fmas)
    res
  }


  /** WinPatterns heuristic
    * cumulates all possible matches
    */
  def heu_match_h(lilist:List[(List[PatExpr],List[Expr],Mv.MVMatch)]) : List[Mv.MVMatch] = {
    // Worklist search: new partial matches are prepended, so it runs depth first. An entry with no
    // patterns left is a complete match.
    if(lilist.isEmpty) Nil else {
    val (patphis,phis,matches) = lilist.head
    if(patphis.isEmpty) matches :: heu_match_h(lilist.tail)
    else heu_match_h(one_heu_match(patphis.head, patphis.tail, phis, matches) ::: lilist.tail)
  }}

  /**
    * WinPatterns heuristic
    *top level call to match phis against patphis
    */
  def heu_match(match_fmas: List[PatExpr], comp_fmas: List[Expr], matches: Mv.MVMatch): List[Mv.MVMatch] =
    heu_match_h(List((match_fmas, comp_fmas, matches)))

  /**WinPatterns heuristic
    *
    * adjust-matched-condition computes for a condition and a substitution the corresponding list of pat-expr's
    */
  def adjust_matched_condition_old(unmatched_cond :Pattern, subst :Mv.MVMatch): InstPattern =
  //what do to with patunique and patonce
    InstPattern(unmatched_cond.neededantpatfmas, unmatched_cond.neededsucpatfmas, unmatched_cond.forbiddenantpatfmas,
      unmatched_cond.forbiddensucpatfmas, unmatched_cond.patrulename,unmatched_cond.patrulearg.apply_patmatch(subst),
      unmatched_cond.patunique, unmatched_cond.patonce)

  def adjust_matched_condition(unmatched_cond :Pattern ,subst :Mv.MVMatch) : PatternInstance =
    // A failure while instantiating is turned into a Typeerror.
    Basicfuns.orl(PatternInstance(ApplyPatMatch.apply_patmatch_exprlist(unmatched_cond.neededantpatfmas,subst),
                                  ApplyPatMatch.apply_patmatch_exprlist(unmatched_cond.neededsucpatfmas,subst),
                                  unmatched_cond.patrulename, unmatched_cond.patrulearg.apply_patmatch(subst)),
      throw Typeerror(List("Pattern Heuristic: Unexpected failure in adjust_matched_condition")))

  /** WinPatterns heuristic
    * heu-cond-match is called recursively changing the condition
    * until it matches the sequent.
    * returns the matched pattern (the original one, with abstract objects)
    * the instanciated one (with the substitution) that matched the sequent
    * and the substitution
    */
  @scala.annotation.tailrec
  def heu_cond_match(int_cond: Pattern, vint_conds :List[Pattern],
                     seq: Seq, already_tried_conditions:  List[PatternEntry]):
  (Pattern, Pattern,Mv.MVMatch) = {
    // Failing here lets heu_condition_match go on with the next condition.
    if(vint_conds.isEmpty) throw Basicfuns.fail
    else {
      val vint_cond = vint_conds.head
      // The succedent is matched first from an empty match. Each result is then extended over the
      // antecedent, so both sides share their bindings.
      val sucmatcheslist = heu_match(vint_cond.neededsucpatfmas, seq.suc, Mv.newMVMatch)
      val matcheslist = heu_match_h(sucmatcheslist.map((suc_match: Mv.MVMatch) =>
        (vint_cond.neededantpatfmas, seq.ant, suc_match)))
      val res3 = remove_heu_mvs(matcheslist.map((x: Mv.MVMatch) => (vint_cond, x)))
      val res4 = heu_neg_match(res3, seq)
      // Instances are built from the original condition int_cond, not the variant, so they compare
      // with the recorded instances.
      val res5 = res4.filterNot((a_cond_pair: (Pattern,Mv.MVMatch)) =>
      already_tried_conditions.contains(adjust_matched_condition(int_cond,a_cond_pair._2)))
      if(res5.nonEmpty)(int_cond,res5.head._1,res5.head._2)
      else heu_cond_match(int_cond, vint_conds.tail, seq, already_tried_conditions)
    }
  }

  /** WinPatterns heuristic
    * heuristic-condition-match is given a list of conditions which are tried
    * one after the other
    */
  def heu_condition_match(conditions : List[Pattern], seq: Seq,
                          already_tried : List[PatternEntry]) : (Pattern,Pattern,Mv.MVMatch) = {
    if(conditions.isEmpty) throw Basicfuns.fail
    else {
      val int_cond = conditions.head
      // Conditions recorded whole because of patonce are skipped entirely.
      if(already_tried.contains(int_cond))
        heu_condition_match(conditions.tail,seq,already_tried)
      else Basicfuns.orl(heu_cond_match(int_cond, allvariants_modspec(int_cond), seq,
        already_tried), heu_condition_match(conditions.tail, seq, already_tried))
    }
  }

  /**
   * An empty instance name is left out. Some(("S", "I")) gives "specification S[I]".
   */
  def specstring(optspecinst:Option[(String,String)]) : String = optspecinst match{
    case None => "toplevel specification"
    case Some((specna,instna)) => s"specification ${specna}" + (if(instna != "") s"[${instna}]" else "")
  }

  /** * heu-3-optimize corrects the instantiations the heuristic has found in some cases *
    * in(out) : patrule-arg(new-patrule-arg)
    * work: heuristic allows only for atomic arguments (namedly of type fmapos), while rules allow also for
    * lists (eg fmaposlist or termposlist) and combined (orlists of) arguments (eg instlist and fmapos);
    * heuristic collects all possible atomic instantiations in some cases while in others just returns the first
    * possible atomic instantiation; this function combines atomic args supplied by heuristic and static info
    * supplied by designer of patterns specific to each rule */
  def heu_3_optimize(patrule_name :String, rule_arg: Rulearg, pos_left : List[Int], pos_right : List[Int],
                     all_rules : List[Anyrule], devinfo: Devinfo) : (String,Rulearg) = {
    if(List("call left", "split left", "if left").contains(patrule_name)) {
      // With no matched antecedent formula the first antecedent formula is used.
      if(pos_left.isEmpty) (patrule_name,Fmaposarg(Fmapos(Leftloc,1))) //mit if left vorsicht
      else (patrule_name,Fmaposarg(Fmapos(Leftloc,pos_left(if(rule_arg.emptyargp) 1 else rule_arg.thefmapos.thepos - 1))))
    }else if(List("call right", "split right", "if right").contains(patrule_name)) {
      if(pos_right.isEmpty) (patrule_name,Fmaposarg(Fmapos(Rightloc,1))) //mit if right vorsicht
      else (patrule_name,Fmaposarg(Fmapos(Rightloc,pos_right(if(rule_arg.emptyargp) 1 else rule_arg.thefmapos.thepos - 1))))
    }
    else if(patrule_name == "weakening"){
      // Pattern positions are 1-based into the matched formulas of the same side. With pos_left =
      // List(3, 1), position 2 becomes sequent position 1.
      val weak_posses = rule_arg.thefmaposlist.map((x:Fmapos) =>
      if(x.theloc.leftlocp) Fmapos(Leftloc, pos_left(x.thepos - 1))
      else Fmapos(Rightloc,pos_right(x.thepos - 1)))
       (patrule_name,Fmaposlistarg(weak_posses))
    }
    else if(List("apply lemma","apply rewrite lemma","apply elim lemma").contains(patrule_name)){
      // "apply lemma" rejects rewrite arguments and "apply rewrite lemma" rejects ApplyLemmaarg.
      // "apply elim lemma" accepts either, and any other argument type always fails.
      val (lemmaName:String,
      optspecinst:Option[(String,String)],
      instlist:Instlist) = rule_arg match {
      case lemmaarg:ApplyLemmaarg =>
        if (patrule_name == "apply rewrite lemma")
          throw Typeerror(s"Illegal pattern: Rule ${patrule_name} needs an applylemmaarg.")
        (lemmaarg.applylemmaname, lemmaarg.applylemmaoptspecinst, lemmaarg.applylemmainst)
      case _:Rewritearg | _:ACIRewritearg
      => if (patrule_name == "apply lemma")
        throw Typeerror(s"Illegal pattern: Rule ${patrule_name} needs a rewritearg.")
      (rule_arg.rewritelemmaname, rule_arg.rewriteoptspecinst, rule_arg.rewriteinst)
      case _ => if (patrule_name == "apply rewrite lemma")
        throw Typeerror(s"Illegal pattern: Rule ${patrule_name} needs a rewritearg.")
      else
        throw Typeerror(s"Illegal pattern: Rule ${patrule_name} needs an applylemmaarg.")
    }
    val subst = instlist.subst
    val tysubst = instlist.tysubst
    val sysinfo = devinfo.devinfosysinfo
    // Without a specification instance the lemma comes from the current lemma base. Otherwise the
    // sequent stored in the argument is used, and the specification lemma base only when that
    // sequent is empty.
    val seq = if(optspecinst.isEmpty){
      val lemmaInfo:Lemmainfo0 = devinfo.devinfobase.theseqlemmas.get_lemma(lemmaName)
      lemmaInfo.thelemma
    }else {
      val seq =
        if (patrule_name == "apply lemma") rule_arg.applylemmaseq
        else if (patrule_name == "apply elim lemma") rule_arg.applylemmaseq
        else rule_arg.rewriteseq
      if(seq.emptyseqp == false) seq
      else {
        val speclemmabases:SpeclemmabaseList = sysinfo.sysdatas.speclemmabases
        speclemmabases.get_speclemma_plus (optspecinst.get._1, optspecinst.get._2,lemmaName)
      }
    }
    val free = seq.free
    val suvars = subst.keySet.toList
    // Pairs each substituted variable with the free lemma variable of the same symbol. Variables
    // with no such partner are only reported and stay in the substitution.
    val (xgenx_list,illegalsuvars) = PartitionMap((x:Xov) => {
      val optgenx = free.find((y:Xov) => x.xovsym == y.xovsym)
      optgenx.map((genx:Xov) => (x,genx))
    },suvars)
    if(illegalsuvars.nonEmpty)
      System.err.println(s"Illegal pattern: Substituted variable ${illegalsuvars} are not in lemma" +
        s" ${lemmaName} from ${specstring(optspecinst)}")
    if(tysubst.nonEmpty)
      System.err.println(s"Unexpected nonempty typesubst in pattern for lemma ${lemmaName} from ${specstring(optspecinst)}")
    val adjxgenx_list:List[(Xov,Xov)] =
      // Pairs whose two variables are identical need no renaming. If every pair is identical, the
      // argument is returned unchanged.
      xgenx_list.filter((pa:(Xov,Xov)) => pa._1 != pa._2)
    if(adjxgenx_list.isEmpty) (patrule_name,rule_arg)
    else {
      var finaltysu = tysubst
      adjxgenx_list.foreach((pa:(Xov,Xov)) => {
        val (x,genx) = (pa._1,pa._2)
        val opttysu =
          // Matches the lemma variable's type against the pattern variable's type and threads the
          // type substitution through all pairs. A mismatch fails the whole call.
          genx.typ.mtch_type(x.typ,finaltysu)
        if(opttysu.isEmpty)
          Basicfuns.print_error_anyfail(s"Illegal pattern: Type ${x.typ} of substituted variable ${x.xovsym.name}" +
            s" does not fit to type ${genx.typ} of variable in lemma ${lemmaName} from ${specstring(optspecinst)}")
        else {
          finaltysu = opttysu.get
        }
      })
      var finalsubst = subst
      // Re-keys the substitution: an entry x -> t whose x shares its symbol with a different free
      // lemma variable genx becomes genx -> t, keeping the term. Entries without such a pair stay
      // as they are.
      subst.foreach((pa:(Xov,Expr)) => {
        val (x,ter) = (pa._1,pa._2)
        val optxgenx = adjxgenx_list.find((xgenx:(Xov,Xov)) => xgenx._1  == x)
        if(optxgenx.nonEmpty){
          val genx = optxgenx.get._2
          val ter = subst(x)
          finalsubst = finalsubst - x
          finalsubst = finalsubst + (genx -> ter)
        }
      })
      val finalinst:Instlist = Instlist(finalsubst,finaltysu)
      val rulearg2 = rule_arg match {
          case a:ApplyLemmaarg => a.copy(applylemmainst = finalinst)
          case r:Rewritearg => r.copy(rewriteinst = finalinst)
          case ra:ACIRewritearg => ra.copy(rewriteinst = finalinst)
          case _ => ???
        }
      (patrule_name,rulearg2)
    }
    }else if(List("cut formula","apply induction").contains(patrule_name)) (patrule_name,rule_arg)
    else if(patrule_name == "all left") (patrule_name,Exrarg(Fmapos(Leftloc,pos_left(rule_arg.exrpos.thepos - 1)),rule_arg.exrquant))
    else if(patrule_name == "exists right") (patrule_name,Exrarg(Fmapos(Rightloc,pos_right(rule_arg.exrpos.thepos - 1)),rule_arg.exrquant))
    else if(patrule_name == "subst equation") {
      if(rule_arg.inserteqargp){
        val arg_loc = rule_arg.inserteqfmapos.thepos
        val case_pos = pos_left(arg_loc - 1)
        ("subst equation",Inserteqarg(Fmapos(Leftloc,case_pos),rule_arg.inserteqrotatep,
          rule_arg.inserteqdropp,rule_arg.inserteqpaths))
      }
      else Basicfuns.print_error_anyfail("Internal Error: Unexpected argument type for apply equation~%~\n                                  in pattern heuristic (function heu-3-optimize)")
    }
    else if(patrule_name == "case distinction"){
      val arg_loc = rule_arg.casedpos
      val case_pos = if(arg_loc.theloc.leftlocp) Fmapos(Leftloc,pos_left(arg_loc.thepos - 1))
      else Fmapos(Rightloc,pos_right(arg_loc.thepos -1))
      (patrule_name,Casedarg(case_pos,rule_arg.casedints))
    }
    else if(patrule_name == "execute call")
      (patrule_name,Fmaposlistarg(List(Fmapos(Leftloc,pos_left.head), Fmapos(Rightloc,pos_right.head))))
    else if(patrule_name == "decompose")
      (patrule_name,Intsarg(List(pos_left.head,pos_right.head)))
    else if(patrule_name == "contract call left")
      (patrule_name,Fmaposlistarg(List(Fmapos(Leftloc,pos_left.head), Fmapos(Leftloc,pos_left(1)))))
    else if(patrule_name == "contract call right")
      (patrule_name,Fmaposlistarg(List(Fmapos(Rightloc,pos_right.head), Fmapos(Rightloc,pos_right(1)))))
    else if(List("call left", "if left", "choose left", "loop exit left", "loop unwind left",
             "assign left", "split left", "while exit left", "while unwind left", "expand left",
              "proc omega left").contains(patrule_name))
      (patrule_name, Fmaposarg(Fmapos(Leftloc, pos_left.head)))
    else if(List("call right", "if right", "choose right", "loop exit right","loop unwind right",
             "assign right", "while exit right", "while unwind right", "expand right", "proc omega right").contains(patrule_name))
      (patrule_name, Fmaposarg(Fmapos(Rightloc, pos_right.head)))
    else if(List("structural induction").contains(patrule_name))
      (patrule_name,rule_arg)
    else if(pos_left.isEmpty && pos_right.isEmpty)
      (patrule_name,rule_arg)
    else
    // Any rule not listed above with matched positions fails.
    Basicfuns.print_error_anyfail("Internal Error: Unsupported Rule " + patrule_name +
      " in pattern heuristic (function heu-3-optimize)")
    }
  /** PATTERNS heuristic heu-3-interpret interprets the found pattern match and generates a new goal
    * in and out: see heu-try-specific-rules, except:
    * in: antmatch   : list of all matching gebundene fmas from antecedent
    * *    sucmatch   : list of all matching gebundene fmas from succedent
    * work: heuristic allows only for atomic arguments (namedly of type fmapos), while rules allow also for
    * lists (eg fmaposlist or termposlist) and combined (orlists of) arguments (eg instlist and fmapos);
    * heuristic collects all possible atomic instantiations in some cases while in others just returns the first
    * possible atomic instantiation; this function combines all possible matchings of the atomic args found
    * by the heuristic w and without the aid of static info supplied by designer
    * of patterns specific to each rule to the appropriate rulearg */
  def heu_3_interpret(patrule_name : String, rule_arg : Rulearg, antmatch : List[Expr], sucmatch : List[Expr],
                      all_rules : List[Anyrule], seq: Seq, goalinfo : Goalinfo, devinfo: Devinfo) :
  (Treeinfo,Boolean) = {
    val ant_fmas = seq.ant
    val suc_fmas = seq.suc

    // Each matched formula takes the first position of an equal antecedent formula not already
    // taken, so duplicates get distinct positions. Folding over the reversed list while prepending
    // keeps the order, so pos_left(i) belongs to antmatch(i). For antmatch [A, A] with A twice in
    // the antecedent, the two entries get A's two different positions.
    val pos_left = antmatch.reverse.foldLeft(Nil:List[Int])((foundposs:List[Int],x:Expr) => {
      val newpos = detdifference(positions(x,ant_fmas),foundposs).head
      newpos :: foundposs
    })

    val pos_right = sucmatch.reverse.foldLeft(Nil:List[Int])((foundposs:List[Int],x:Expr) => {
      val newpos = detdifference(positions(x, suc_fmas), foundposs).head
      newpos :: foundposs
    })

    val (rulename,rulearg) = heu_3_optimize(patrule_name,rule_arg,pos_left,pos_right,all_rules,devinfo)
    HeuristicSwitch.heu_switch_apply(rulename,Some(rulearg),None,"use patterns",
      None,false,true,seq,goalinfo,devinfo)
  }

  /** PATTERNS heuristic
    * init-h-pattern-specific prepares the goal and the development for application of the pattern heuristic
    * in.out devinfo : devinfo */
  def init_h_pattern_specific(devinfo: Devinfo) : Devinfo = {
    //what relevant lemmata
    val sysinfo:Systeminfo = devinfo.devinfosysinfo
    // These lemma names keep "apply lemma" and "apply elim lemma" patterns for them out of
    // h_pattern_specific.
    val users = sysinfo.proofname::(sysinfo.trans_users_of(sysinfo.proofname))
    val new_sysinfo = sysinfo.set_heuristic_info("use patterns",Lemmastoinsertinfo(users))
    devinfo.set_devinfosysinfo(new_sysinfo)
  }

  /** PATTERN heuristic
    * h-pattern-specific is the function called by the bridge.
    * Its "value" is obtained by side effect,
    * namely by modifying the devinfo
    */
  def h_pattern_specific(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    // A missing entry yields an empty list.
    val users = orl(sysinfo.get_heuristic_info("use patterns").thelemmanames,Nil)

    val alr_conds = orl(goalinfo.get_goal_heuristic_info("use patterns").lmodspecentries,Nil)
    val all_entries = sysinfo.sysdatas.patternentries.patternentries
    val entries = all_entries.filterNot((c:Pattern) =>
      (c.patrulename == "apply lemma" || c.patrulename == "apply elim lemma") && c.patrulearg.patlemmaargp &&
      users.contains(c.patrulearg.patthelemmaname))

    val (unm_cond,varunm_cond,mvsubst ) =
      heu_condition_match(entries, seq, alr_conds)

    val new_alr_conds =
      // patunique records only this instance, so the pattern may fire again with other bindings.
      // patonce records the whole pattern, so it never fires again on descendant goals.
      if(varunm_cond.patunique) adjust_matched_condition(unm_cond,mvsubst) :: alr_conds
      else if(varunm_cond.patonce) unm_cond :: alr_conds else alr_conds
    val new_goalinfo = goalinfo.add_to_statistic_lheuinfo("use patterns",Modspecstatisticinfo(unm_cond))
    val subst = varunm_cond.patrulearg.apply_patmatch(mvsubst)
    val (tree_info, stopbuttonpressed) =
      heu_3_interpret(unm_cond.patrulename,subst,
        ApplyPatMatch.apply_patmatch_exprlist(varunm_cond.neededantpatfmas,mvsubst),
        ApplyPatMatch.apply_patmatch_exprlist(varunm_cond.neededsucpatfmas,mvsubst),
        sysinfo.allrulebags,seq,new_goalinfo,devinfo)

    // Every new goal inherits the updated record. It is also stored in the goal info nested inside
    // pl-simplify info, and when that info is absent, orl keeps info1.
    val res_goalinfos =  tree_info.treeinfoinfos.map((info:Goalinfo) => {
      val info1 = info.set_goal_heuristic_info("use patterns", Lmodspecheuinfo(new_alr_conds))
      orl({ val simp_info = info1.get_goal_heuristic_info("pl-simplify")
        val ginfo = simp_info.lplsimpgoalinfo
        val nginfo =ginfo.set_goal_heuristic_info("use patterns", Lmodspecheuinfo(new_alr_conds))
        val new_simp = Lplsimplifyinfo(simp_info.lplsimpusedrules,simp_info.lplsimpconcl,
          simp_info.lplsimpprems,simp_info.lplsimpforwarded,
          nginfo,simp_info.lplsimpdropeqs,simp_info.weakresultp)
        info1.set_goal_heuristic_info("pl-simplify",new_simp)
      }, info1)
    })
    val devinfo0 = devinfo.update_treeinfo(Treeinfo(tree_info.treeinfotree, res_goalinfos), goalinfo.goaltreepath)
    // A pressed stop button is passed on to the devinfo.
    if (stopbuttonpressed) devinfo0.update_devinfo_on_stop else devinfo0
  }
}
