package kiv.heuristic

import kiv.expr.{Expr, Exprfuns, FormulaFct}
import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Options, Systeminfo}
import kiv.lemmabase.{DetectCycle, Lemmabase}
import kiv.proof._
import kiv.rewrite.Simpllist
import kiv.rule._
import kiv.signature.DefNewSig
import kiv.simplifier._
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.tryf

object Elimination {

  def test_elim_sideconds[A, B](the_subst_lem:Seq, seq:Seq, mvelimrule:A, substli:B, simpstuff:Datasimpstuff,
                          goalinfo:Goalinfo, opts:Options, initialforwardinfo:Forwardsimpinfo): (A, B) =
  {
    // Only when the lemma's first succedent formula is an implication do its premise conjuncts
    // become conditions; otherwise there are none.
    val present_conds = if (the_subst_lem.suc.head.impp) the_subst_lem.suc.head.fma1.split_conjunction else List[Expr]()
    val prove_preconds = the_subst_lem.ant   //wird noch gebraucht

    //gamma enthaelt die gleichungen und disgleichungen
    val plgam = seq.ant.filter(_.plfmap)
    val gam = plgam.filterNot(_.negp)
    val del = plgam.filter(_.negp).map(_.fma):::seq.suc

    // Every premise conjunct must occur literally in the sequent: negated ones among del, positive
    // ones among gam, with equations accepted in either orientation.
    if (! present_conds.forall(present_cond =>
      if (present_cond.negp)
        if (present_cond.fma.eqp)
          del.contains(present_cond.fma) || del.contains(Exprfuns.mkeq(present_cond.fma.term2,present_cond.fma.term1))
        else
          del.contains(present_cond.fma)
      else
      if (present_cond.eqp)
        gam.contains(present_cond) || gam.contains(Exprfuns.mkeq(present_cond.term2,present_cond.term1))
      else
        gam.contains(present_cond)))
      fail
    else
      //order constraints of mvalgsubst currently not checkable, hopefully also not important
    if (prove_preconds.isEmpty)
      (mvelimrule, substli)
    else {
      val proveseq = TreeConstrs.mkseq(gam, del)
      val phi=FormulaFct.mk_conjunction(prove_preconds)
      PLSimplifier.testSeqImpliesPhi(proveseq, phi, simpstuff, opts, initialforwardinfo, false)
      (mvelimrule, substli) }
  }

  def select_first_applicable_elim_rule(mvelimrules:List[Elimrule], terms:List[Expr], seq:Seq, sysinfo:Systeminfo, base:Lemmabase, goalinfo:Goalinfo, xovp:Boolean):(Elimrule,Instlist) = {
    val simpstuff = sysinfo.sysdatas.datasimp
    //necessary for proving preconds
    val alreadyforwarded = orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, List[Expr]())
    val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,alreadyforwarded)
    val opts = sysinfo.sysoptions

    //first elim the x,y<-e rules.
    val mvelimrules1 = mvelimrules.filter(mvelimrule => mvelimrule.elimlemmainfo.is_elimrule || (xovp && mvelimrule.elimlemmainfo.is_varelimrule))

    // Rules are tried in list order against every elim term and every sequent term; the first
    // combination that does not fail wins.
    tryf(
      (mvelimrule: Elimrule) => {
          val linfo = mvelimrule.elimlemmainfo
          val mvterms = mvelimrule.elimtermlist
          val tvars = mvelimrule.elimtermvarlist
          val nvars = mvelimrule.elimvarlist

          // For local rules only: the rule is rejected when DetectCycle.detect_cycle fails on the
          // lemma graph, where only strongly valid lemmas contribute their used lemmas as edges;
          // its result is discarded and only the failure counts.
          if (mvelimrule.localp &&
            //prevents the case that the lemma could only be used due to a value from one of its usedlemmas
            //disable only if lemma is identical to conclusion
            //also disable only locally
            //minor bug: if lemma contains a local lemma, then it can lead to a cycle if e.g. the lemma refers to itself
            //             (assume we call this lemma with a formula such that it would be allowed to assume the lemma, and assume there is another, identical lem')
            //             but if it is allowed to assume the lemma here,
            //             then of course it is also allowed to assume it at the place where we applied this rule
            //handle this case, too
            !orl({ DetectCycle.detect_cycle(sysinfo.proofname,
              List(linfo.lemmaname),
              base.thelemmas.map(x=>(x.lemmaname,if (x.strongvalidp) x.usedlemmas else Nil)))
              false },
              true)
          )
            fail
          else ()

          tryf(
            (mvter: Expr) =>
                tryf(
                  (ter: Expr) => {
                      val (inst1,acilist) = ter.acmatch_expr(mvter,Simpllist.null_acilist) //only empty acilist for now.
                      val seqvars = seq.vars //only compute seqvars on demand ?
                      // The binding of the first elim-term variable must be a variable exactly
                      // when xovp is set, so the two passes split the matches.
                      if (xovp == inst1.subst(tvars.head).xovp) {
                        // Fresh names avoid all sequent variables and take the matched type
                        // instantiation.
                        val newvars = DefNewSig.new_xov_list(nvars, seqvars, seqvars, true).map(_.tysubst(inst1.tysubst)) //zwei mal seqvars weil unten noch mal new_xov_list aufgerufen wird und da nicht die selben rauskommen sollen
                        val the_lem = linfo.thelemma
                        val subst = inst1.subst ++ nvars.zip(newvars)
                        val instli = Instlist(subst,inst1.tysubst)
                        val the_subst_lem = the_lem.inst_seq(subst, inst1.tysubst, true, false)
                        test_elim_sideconds(the_subst_lem, seq, mvelimrule, instli, simpstuff, goalinfo, opts, initialforwardinfo) }
                      else
                        fail
                  },
                  terms),
            mvterms)
      },
      mvelimrules)
  }

  def h_elimination_both(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, termsokp:Boolean):Devinfo = {
    val terms = seq.terms_of_seq(true,true)
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val elimrules = sysinfo.sysdatas.elimrulelist
    val opts = sysinfo.sysoptions

    // Tuple selectors go first: only with at most three type arguments and, in var mode, only on a
    // variable argument.
    val applic_tuplesels = terms.filter(ter => ter.is_tuplesel && (termsokp || ter.termlist.head.xovp) && ter.termlist.head.typ.typeargs.length <=3)
    if (!applic_tuplesels.isEmpty) {
      val first_tuplesel = applic_tuplesels.head
      val rulearg = Termarg(first_tuplesel)
      return HeuristicSwitch.heu_switch("apply elim lemma",Some(rulearg),Some(Oktestres),if (termsokp)"elimination" else "var elimination",seq,goalinfo,devinfo) }


    // Variable bindings are tried first; general terms only when termsokp, so var elimination
    // fails if the first pass fails.
    val (elimru,lemma_input) = orl(select_first_applicable_elim_rule(elimrules,terms,seq,sysinfo,base,goalinfo,true),
      if (termsokp) select_first_applicable_elim_rule(elimrules,terms,seq,sysinfo,base,goalinfo,false)
      else
        fail)

    val lem_name = elimru.elimlemmainfo.lemmaname
    val the_lem = elimru.elimlemmainfo.thelemma

    // Local rules carry no specification reference.
    val maybe_spec = if (elimru.localp) None
                     else Some ((elimru.elimspecname,elimru.elimspecinst))

    val rule_arg = ApplyLemmaarg(maybe_spec,lem_name,the_lem,lemma_input,false)
    HeuristicSwitch.heu_switch("apply elim lemma",Some(rule_arg),Some(Oktestres),if (termsokp)"elimination" else "var elimination",seq,goalinfo,devinfo)
  }

  def h_elimination(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo):Devinfo =
    h_elimination_both(seq,goalinfo,devinfo,true)

  def h_elimination_var(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo):Devinfo =
    h_elimination_both(seq,goalinfo,devinfo,false)

}
