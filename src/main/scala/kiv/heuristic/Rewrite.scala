/*
 * Selects lemmas that can serve as strong rewrite rules, stores them once per development under
 * the heuristic key "rewrite", and on each heuristic call picks one instance of such a rule that
 * matches the current sequent. init_h_rewrite must run before h_rewrite, which raises an error
 * when no rewrite info is stored. mk_rewrite_inst finds instantiations by AC-matching the lemma's
 * left side against the sequent's formulas or terms. remove_already_used_inst then drops instances
 * recorded in the goal's Lrewriteinfo, so a goal never gets the same instance twice, and local
 * rules always take priority over spec rules.
 */
package kiv.heuristic

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.printer.{Prettyprint => Pretty}
import kiv.project.Unitname
import kiv.proof.{Goalinfo, Seq}
import kiv.rewrite.ACIList
import kiv.rule.{Oktestres, Rewritearg, Rulearg}
import kiv.util._

trait RewriteExpr { self : Expr =>

  /** test on a single disjunct: below an outer (possibly negated) quantifier the formula must be bxpp **/
  def is_no_inner_quantifier_fma_h : Boolean = {
    // Only one quantifier layer is stripped, with or without a negation in front of it, and
    // whatever remains must satisfy bxpp.
    if (self.allp) self.fma.bxpp
    else if (self.exp) self.fma.bxpp
    else if (self.negp && self.fma.allp) self.fma.fma.bxpp
    else if (self.negp && self.fma.exp) self.fma.fma.bxpp
    else if (self.negp) self.fma.bxpp
    else self.bxpp // phi is a literal without quantifier
  }

  /** main: all disjuncts of all conjuncts **/
  def is_no_inner_quantifier_fma : Boolean =
    // The formula is split into conjuncts and each conjunct into disjuncts, and every resulting
    // disjunct must pass the single-disjunct test.
    Primitive.FlatMap((x : Expr) => x.split_disjunction, self.split_conjunction).forall(_.is_no_inner_quantifier_fma_h)
}

object Rewrite{

  import Pretty._
  import Primitive._
  import Basicfuns._

  /**
   * Decide if lemma can be used as a (strong) rewrite rule
   * @param lem actual lemma
   * @param actspecp is the lemma from the lemma base of the current unit?
   * @return true = good; the rewritten side of an equivalence must satisfy is_no_inner_quantifier_fma **/
  def is_strong_rewrite_seq(lem : Lemmainfo0, actspecp : Boolean) : Boolean = {
    // Only axioms whose goal is a sequent with an empty antecedent and exactly one succedent
    // formula qualify, and that one formula decides the rest.
    lem.is_axiom && lem.lemmagoal.seqgoalp &&
      lem.thelemma.ant.isEmpty && lem.thelemma.suc.length==1 && {
      val simp = lem.thelemma.suc.head
      if (simp.impp) {
        // In the form phi -> (A <-> B), every free variable of the whole lemma must occur in A, so
        // a match on A fixes all variables, and A must not be a weak subterm of B.
        if (simp.fma2.equivp &&
            subsetp_eq(simp.free, simp.fma2.fma1.free) &&
            !simp.fma2.fma1.weak_subtermp(simp.fma2.fma2) &&
            simp.fma2.is_no_inner_quantifier_fma)  //if $phi -> ($A <-> $B) then admit
          true
        else if (simp.fma2.eqp &&
            subsetp_eq(simp.free, simp.fma2.term1.vars) &&
            !simp.fma2.term1.weak_subtermp(simp.fma2.term2))  //if $phi -> $t1 = $t2 then admit
          true
        else
          false
      } else {
        // Simplifier status is read from the local flag for lemmas of the current unit and from
        // the global flag otherwise.
        val simprulep = if (actspecp) lem.is_localsimprule else lem.is_simprule
        // An equivalence that is also a simplifier rule is admitted only when its right side is a
        // conjunction or disjunction, and an equation that is a simplifier rule is never admitted.
        if (simp.equivp && subsetp_eq(simp.free, simp.fma1.free) &&
            !(simprulep && !(simp.fma2.conp || simp.fma2.disp)) &&
            !simp.fma1.weak_subtermp(simp.fma2) &&
            simp.fma2.is_no_inner_quantifier_fma) //simplifier rules only with a conjunction or disjunction on the right
          true
        else if (simp.eqp &&
            subsetp_eq(simp.free, simp.term1.vars) &&
            !simprulep &&
            !simp.term1.weak_subtermp(simp.term2))
          true
        else
          false
      }
    }
  }

  def strong_rewrite_rules_from_base(unit_name : Unitname, base : Lemmabase) : List[Rulearg] =
    // mapremove keeps the results of calls that do not fail, so fail drops each lemma that is not
    // a strong rewrite rule. Local rules carry None as their spec instance, which h_rewrite later
    // uses to tell them apart from spec rules.
    mapremove((x : Lemmainfo0) => if (is_strong_rewrite_seq(x, true))
                     new Rewritearg(None, x.lemmaname, x.thelemma, new Instlist(Map.empty,Map.empty),false,(Nil,true))
                   else fail, base.theseqlemmas)

  def strong_rewrite_rules_from_baselist(specbase : Speclemmabase) : List[Rulearg] =
    // Every instantiated lemma base of the spec base contributes rules tagged with the pair of
    // spec base name and instance base name.
    FlatMap((ainstlbbase : Instlemmabase) =>
              mapremove((x : Lemmainfo0) => if(is_strong_rewrite_seq(x, false))
                                            new Rewritearg(Some(specbase.speclbname, ainstlbbase.instlbname) , x.lemmaname, x.thelemma, new Instlist(Map.empty,Map.empty),false,(Nil,true))
                                            else fail, ainstlbbase.instlbbase.theseqlemmas),
            specbase.speclbbases)

  def init_h_rewrite(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val unit_name = devinfo.devinfounitname
    // The stored "rewrite" info is reused when get_heuristic_info succeeds; otherwise the local
    // and spec rule lists are computed once and stored.
    val newsysinfo = orl({sysinfo.get_heuristic_info("rewrite"); sysinfo}, //existiert bereits, gut dann nimm das vorhandene
                         {val specbases = sysinfo.sysdatas.speclemmabases

                          val locrw = strong_rewrite_rules_from_base(unit_name, base)
                          val subrw = FlatMap((x:Speclemmabase) => strong_rewrite_rules_from_baselist(x), specbases)

                          sysinfo.set_heuristic_info("rewrite", new Rewriteheuinfo(locrw, subrw))
                         })
    devinfo.set_devinfosysinfo(newsysinfo)
  }

  //collects the instantiations under which the rewrite lemma of arg matches parts of the sequent
  def mk_rewrite_inst[A](seq : Seq, goalinfo : A, arg : Rulearg, acilist : ACIList) : List[(Rulearg,List[Instlist])] = {
    // Only the single succedent formula is read, which is the shape is_strong_rewrite_seq admits.
    val phi = arg.rewriteseq.suc.head
    val lem_name = arg.rewritelemmaname
    val free_vars = seq.free
    val fvlem = phi.free
    val instlists = if (phi.equivp
                        || (phi.impp && phi.fma2.equivp)) { //split and nonsplit strong equiv rewrite
      val at_phi = if (phi.equivp) phi.fma1 else phi.fma2.fma1
      val subst_phi = if (phi.equivp) phi.fma2 else phi.fma2.fma2
      val ats_ant = seq.ant
      val ats_suc = seq.suc
      // Every free variable of the lemma must occur in the matched side; otherwise an error is
      // raised.
      val rv_at = detdifference_eq(fvlem, at_phi.vars)
      if (!rv_at.isEmpty)
        print_error_fail(lformat("restvars not empty in 'mk-rewrite-subst'"))
      val subst_phi_clauses = subst_phi.fma_to_clauses
      val ats_atphi_ant =
        // Antecedent formulas are matched only if every literal in the clause form of the
        // replacement is bxpp, an existential over a bxpp body, or a negated universal over one.
        if (subst_phi_clauses.exists(li =>
                                       li.exists(phi =>
                                                   (!phi.exp || !phi.fma.bxpp) &&
                                                   (!phi.negp || !phi.fma.allp || !phi.fma.fma.bxpp) &&
                                                   !phi.bxpp
                                                 )))
          Nil
        else
          // Only successful matches are kept; a formula that does not match is dropped.
          mapremove((at_ant:Expr) => at_ant.acmatch_expr(at_phi, acilist)._1, ats_ant) // match
      val ats_atphi_suc =
        // This is the dual test for the succedent: each literal may be bxpp, a universal over a
        // bxpp body, or a negated existential over one.
        if (subst_phi_clauses.exists(li =>
                                       li.exists(phi =>
                                                   (!phi.allp || !phi.fma.bxpp) &&
                                                   (!phi.negp || !phi.fma.exp || !phi.fma.fma.bxpp) &&
                                                   !phi.bxpp
                                                 )))
          Nil
        else
          mapremove((at_suc:Expr) => at_suc.acmatch_expr(at_phi, acilist)._1, ats_suc) // match
      ats_atphi_ant ::: ats_atphi_suc
    } else {
      val (t1, t2) = if(phi.eqp) (phi.term1, phi.term2) else (phi.fma2.term1, phi.fma2.term2)
      val v_t1 = t1.vars
      val v_t2 = t2.vars
      val ts_seq = seq.terms_of_seq(false, false)
      val rv_t1 = //really detdifference_eq??
        detdifference_eq(fvlem, v_t1)
      if (!rv_t1.isEmpty)
        print_error_fail(lformat("restvars not empty in 'mk-rewrite-subst'"))
      // Terms are matched only when t2 uses no variable that is absent from t1; otherwise the rule
      // yields no instance.
      if (subsetp_eq(v_t2, v_t1))
        mapremove((t_seq:Expr) => t_seq.acmatch_expr(t1, acilist)._1, ts_seq) // match
      else
        Nil
    }

    // A rule without any match contributes an empty list, so the FlatMap in h_rewrite skips it.
    if (instlists.isEmpty) Nil
    else List((arg,instlists))
  }

  def remove_already_used_inst(pa: (Rulearg, List[Instlist]), usedrws: List[Rulearg]): (Rulearg, List[Instlist]) = {
    val rw_lem = pa._1
    val lem_name = rw_lem.rewritelemmaname
    // Collects the instantiations of every earlier use of a rule with the same lemma name.
    val used_instli = usedrws.flatMap(rwarg => {val x = rwarg.rewritelemmaname; lem_name==x match {case true => Some(rwarg.rewriteinst) case _ => None}})
    val newinstli = pa._2.filterNot((inst: Instlist) => used_instli.contains(inst))
    // Fails when every instantiation was already used, so the caller's mapremove drops the whole
    // rule.
    if(newinstli.isEmpty) fail
    else (rw_lem, newinstli)
  }


  /** main algorithm: given: sequent and goal information
     1. Choose local rewrite rules first, spec rules only if no local ones are applicable
     error if no rewrite Heuinfo available
  **/
  def h_rewrite(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val rwinfo = orl(sysinfo.get_heuristic_info("rewrite"),
                      print_error_anyfail(lformat("no rewrite Heuinfo in h-rewrite")))

    // A goal without rewrite info starts with empty local and spec used-lists.
    val rwginfo = orl(goalinfo.get_goal_heuristic_info("rewrite"), new Lrewriteinfo(Nil, Nil))
    val locrws = rwinfo.localrewriterules
    val specrws = rwinfo.specrewriterules
    val simpstuff = sysinfo.sysdatas.datasimp
    val acilist = simpstuff.dsimplist.acilist
    val loclems = FlatMap((arw:Rulearg) => mk_rewrite_inst(seq, goalinfo, arw, acilist), locrws)
    val speclems = FlatMap((arw:Rulearg) => mk_rewrite_inst(seq, goalinfo, arw, acilist), specrws)
    // loclems/speclems mit schon benutzten aabgleichen
    val good_locs = mapremove((quint:(Rulearg,List[Instlist])) => remove_already_used_inst(quint, rwginfo.localused), loclems)
    val good_specs = mapremove((quint:(Rulearg,List[Instlist])) => remove_already_used_inst(quint, rwginfo.specused), speclems)

    // Takes the first instantiation of the first remaining local rule. Spec rules are considered
    // only when no local rule remains, and fail follows when neither list has a rule left.
    val arg = if(!good_locs.isEmpty) {
      val (rw_arg,instlilist) = good_locs.head
      rw_arg.asInstanceOf[Rewritearg].copy(rewriteinst = instlilist.head)
    }
    else if(!good_specs.isEmpty) {
      val (rw_arg,instlilist) = good_specs.head
      rw_arg.asInstanceOf[Rewritearg].copy(rewriteinst = instlilist.head)
    }
    else
      fail

    //es sollen alle instanzen einer regel verwendet werden, ehe zur naechsten weitergegangen wird
    val nrwginfo = if(arg.rewriteoptspecinst.isEmpty) new Lrewriteinfo(arg::rwginfo.localused, rwginfo.specused)
                   else new Lrewriteinfo(rwginfo.localused, arg::rwginfo.specused)

    // The extended used-list travels in the goal info passed to heu_switch, so the next call on
    // this goal skips this instance.
    HeuristicSwitch.heu_switch("apply rewrite lemma", Some(arg), Some(Oktestres), "rewrite", seq, goalinfo.set_goal_heuristic_info("rewrite", nrwginfo), devinfo)
  }

}
