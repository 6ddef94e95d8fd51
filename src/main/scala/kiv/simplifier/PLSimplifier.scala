/*
 * Runs the pl simplifier on sequents and single expressions and turns its outcome into a
 * proof-rule result. The PLSimplifier rule entry points either reuse a result stored in the goal's
 * heuristic info or call simplifySequent. simplifySequent converts the sequent to a structured
 * form, simplifies it, and returns a one-step tree plus the rules it used. mk_lemma_tree_plus then
 * splits those rules into ones backed by lemmas of the current base, which become extra premises,
 * and global ones reported in the result. The simplifier debug flags are shared globals, set from
 * the options at the start of each run and cleared afterwards.
 */
package kiv.simplifier

import kiv.expr.Expr
import kiv.gui.DialogFct
import kiv.heuristic.{Elimrule, Lcutinfo}
import kiv.kivstate.Devinfo
import kiv.kivstate.Options
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.Lemmainfo0
import kiv.proof.Seq
import kiv.proof.Tree
import kiv.proof.TreeConstrs.mkvtree
import kiv.proof.Goalinfo
import kiv.proof._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Usererror

import kiv.printer.Prettyprint._

import GlobalSimpOpts._

trait PLSimplifierSeq {
  self: Seq =>

  /**
   * Uses only the stored forward rules, with no already-forwarded formulas and an empty used-rule
   * list; the result pairs the new expression with the rules applied.
   */
  def simplify_expr_simple(tau: Expr, sysinfo: Systeminfo) = {
    //no forward simp, no heuristic-info, ...
    val simpstuff = sysinfo.sysdatas.datasimp
    val opts = sysinfo.sysoptions
    val fwinfo: Forwardsimpinfo = Forwardsimpinfo(simpstuff.forwardrules, List())
    val okstrseq = this.seqToStructseq(false, false);
    val sires : Anystructsimpfmares = okstrseq match {
      // Without a structured sequent, a formula becomes true and any other expression is returned
      // unchanged, with no rules used.
      case None => Structsimpfmares((if(tau.fmap) GlobalSig.true_op else tau), List())
      case Some(strseq) =>
        // If simplification fails, orl's second argument keeps tau unchanged with no used rules.
        orl(tau.do_simplify_fma(false, false, false, strseq.anteqs, strseq, List(), simpstuff, fwinfo, opts),
            Structsimpfmares(tau, List())) }
    sires
  }

  /**
   * Each run starts from a fresh SimpUsedEnv seeded with the formulas already forwarded; the
   * result is the tree, used rules, updated goalinfo, forwarded formulas and dropped equations.
   */
  def simplifySequent(ginfo: Goalinfo, simpstuff: Datasimpstuff, opts: kiv.kivstate.Options,
                      initialforwardinfo: Forwardsimpinfo, strongp: Boolean, withCC: Boolean):
      (Tree, List[Csimprule], Goalinfo, List[Expr], List[Expr]) = {
    DialogFct.checkInterrupted()
    // Congruence closure is used when the caller asks for it or the options force it.
    val withCC0 = withCC || opts.alwaysusecongruenceclosurep
    orl({
      val simpusedenv = SimpUsedEnv.emptySimpUsedEnv(initialforwardinfo.alreadyforwardedfmas, true,
                                                     simpstuff.selvt, withCC0)
      simpstuff.dsimplist.maybe_install_rewrite_functions
      initialforwardinfo.theforwardrules.maybe_install_forward_functions
      val simp_res =
       try {
 
	//Set the global debug flags from the options
	simp_debug_success = opts.opt_simp_debug_success
	simp_debug_fail = opts.opt_simp_debug_fail
	simp_debug2 = opts.opt_simp_debug2
        simp_debuggin =  opts.opt_simp_debuggin
        simp_debugging = opts.opt_simp_debugging
        simp_debuginseq = opts.opt_simp_debuginseq 
                                          
	simp_debug_conds_print = opts.opt_simp_debug_conds_print
	simp_debug_conds_rec = opts.opt_simp_debug_conds_rec
	simp_debug_conds_failed = opts.opt_simp_debug_conds_failed
	simp_debug_fwdconds_print = opts.opt_simp_debug_fwdconds_print
	simp_debug_fwdconds_rec = opts.opt_simp_debug_fwdconds_rec
	simp_debug_fwdconds_failed = opts.opt_simp_debug_fwdconds_failed
      
	orl({
	  val ind_hypp = ginfo.indhypinfos.nonEmpty
	  val indhyp_li = if(ind_hypp) List(this.ant.last) else List()
          val free = this.free
	    val seq = this
	    //simplify antecedent and succedent
	    val okstrseq = simpusedenv.seqToStructseqWithFmainfos(seq, ginfo, false, true);
	      
	    val res = 
	      okstrseq match {
		// Without a structured sequent the result carries no new sequent, so the goal gets no
		// premise; the first element, rulesprinted, is later read as the abort flag.
		case None => Some(simpusedenv.rulesprinted, None, simpusedenv.usedrules, simpusedenv.alreadyforwarded,
                                  simpusedenv.dropeqs)
		case Some(newstrseq) => simpusedenv.simplifyStructseqWithFmainfos(newstrseq, ind_hypp,
                                                                                  simpusedenv.simplified)
	      }
	    res
	}, print_error_anyfail(lformat("Unexpected failure in simplify-seq with ~A", this)))
    } catch {
      // A Usererror becomes an ordinary failure, which the outer orl turns into the unchanged
      // sequent, no used rules and the original goalinfo.
      case _: Usererror => fail
    }
    finally {
      
      //Reset global options to be ready for the next start of simplifier. 
      simp_debug_success = false
      simp_debug_fail = false
      simp_debug2 = false
      simp_debuggin = false
      simp_debugging = false
      simp_debuginseq = false
      simp_debug_conds_print = false
      simp_debug_conds_rec = false
      simp_debug_conds_failed = false
      simp_debug_fwdconds_print = false
      simp_debug_fwdconds_rec = false
      simp_debug_fwdconds_failed = false
    }
      if (simp_res.isEmpty) fail
      else {
	val (abortedp, okres_newstrseq, resused, new_fwdfmas, dropeqs) = simp_res.get
	// An aborted run still delivers its partial result; only a warning is shown.
	if(abortedp) {
	  show_info(lformat("Warning: Aborted simplifier because too~%~\n                                         many rules were applied. ~2%~\n                                         Perhaps you have a non-terminating loop.~%~\n                                        (The rules are printed on the terminal.)")) }
	
	val (simp_prem, new_ginfo) = okres_newstrseq match {
	  // No new sequent means the goal is closed: the tree has no premises and the goalinfo is
	  // kept.
	  case None => (List[Seq](), ginfo)
	  case Some(res_newstrseq) =>
	    // Otherwise the simplified sequent is the single premise, with its updated goalinfo.
	    val (prem,newginfo) = res_newstrseq.toSeqAndGoalinfo(ginfo,true)
	    (List(prem), newginfo) }
	
	/**
	 * strongp only changes the rule text recorded in the tree.
	 */
	val pl_com = Text(if(strongp) "strong simplifier" else "simplifier")
	val simptree = mkvtree(this, simp_prem, pl_com)
	(simptree, resused, new_ginfo, new_fwdfmas, dropeqs)
      }
  }, (this, List(), ginfo, initialforwardinfo.alreadyforwardedfmas, List())) }    
	
}

trait PLSimplifierExpr {
  self: Expr =>

  def simplify_expr(rm_strseq: Structseq, ins_eqs: List[Expr], antp: Boolean, discp: Boolean, dlprogp: Boolean,
                    simpstuff: Datasimpstuff, forwardsimpinfo: Forwardsimpinfo, opts: Options) = {
    DialogFct.checkInterrupted()
    // The structured sequent does the work and reports whether it aborted; the returned tuple
    // starts with the new expression and the used rules, as do_simplify_fma reads it.
    val (abortedp, res) = rm_strseq.simplify_expr_ext(this, ins_eqs, antp, discp, dlprogp, simpstuff, forwardsimpinfo, opts)
    if(abortedp) {
      show_info(lformat("Warning: Aborted simplifier because too~%~\n                                   many rules were applied. ~2%~\n                                   Perhaps you have a non-terminating loop.~%~\n                                   (The rules are printed on the terminal.)")) }
    res
  }

  def do_simplify_fma(antp: Boolean, discp: Boolean, dlprogp: Boolean, ins_eqs: List[Expr], rm_strseq: Structseq,
                      used_fmas: List[Csimprule], simpstuff: Datasimpstuff, forwardsimpinfo: Forwardsimpinfo,
                      opts: Options): Anystructsimpfmares = {
    val (newphi, newusedrules, _, _) = simplify_expr(rm_strseq, ins_eqs, antp, discp, dlprogp, simpstuff, forwardsimpinfo, opts)
    // Rules used in this step are appended after the ones passed in as used_fmas.
    Structsimpfmares(newphi, used_fmas ::: newusedrules)
  }
}

trait PLSimplifierTree {
  self: Tree =>

  /**
   * The returned tree's premises are the goals of the local lemmas followed by this tree's own
   * premises; the goalinfos match those lemma premises, and global rules are returned separately.
   */
  def mk_lemma_tree_plus(all_used_simps: List[Csimprule], rulena: String,
			 base: Lemmabase, sysinfo: Systeminfo) : (Tree, List[Goalinfo], List[Csimprule]) = {
  /**
   * Removing duplicates means a rule used several times is classified only once.
   */
  val used_simps = all_used_simps.distinct
  val datas = sysinfo.sysdatas
  val cursimplems = datas.datacurrentsimps.map(_.seq)
  val curforwlems = datas.datacurrentforwards
  /**
   * mapremove drops the entries whose function fails, so only non-local elimination rules count as
   * current.
   */
  val curelimlems = mapremove((er: Elimrule) => if(!er.localp) er.elimlemmainfo.thelemma else fail, datas.elimrulelist)
  /**
   * Copied lemmas are never taken as sources of local rules.
   */
  val the_lems = base.thelemmas.filterNot(x => x.is_copied_lemma)
 val (seqlems, other_lems) = the_lems.partition(x => x.lemmagoal.seqgoalp)
 val decllems = other_lems.filter(_.lemmagoal.declgoalp)
 val genlems =  other_lems.filter(_.lemmagoal.gengoalp)
 val noethlems = other_lems.filter(_.lemmagoal.noethgoalp)
var used_local : List[(Lemmainfo0, Goalinfo)] = List()
  var used_global : List[Csimprule] = List()
  // All local premises share this goalinfo with fromrule 0 and differ only in the goal type info,
  // which names the lemma.
  val lem_ginfo = Goalinfo.default_goalinfo.setFromrule(0)
  used_simps.foreach(csimprule =>
    csimprule match {
      // A sequent rule is global when its sequent is a current simplifier lemma. Otherwise it is
      // local if a sequent lemma has that goal sequent, and global if none does. Prepending builds
      // both lists in reverse order.
      case _ : Csimpseq | _ : Csimpnamedseq
	    => val sq = csimprule.thecsimpseq
	       if(cursimplems.contains(sq)) used_global = csimprule :: used_global
	       else seqlems.find(_.lemmagoal.goalseq==sq) match {
		    case None => used_global = csimprule :: used_global
		    case Some(linfo) =>
		      val ac = (linfo, lem_ginfo.setGoaltypeinfo(Localsimptypeinfo(linfo.lemmaname)))
				  used_local = ac :: used_local }
      // Same lookup, but the goal type info also keeps the rule's feature.
      case _ : Csimpseqwithfeature | _ : Csimpnamedseqwithfeature
	    => val sq = csimprule.thecsimpseq
	       if(cursimplems.contains(sq)) used_global = csimprule :: used_global
	       else seqlems.find(_.lemmagoal.goalseq==sq) match {
		    case None => used_global = csimprule :: used_global
		    case Some(linfo) =>
		      val ac = (linfo,
			    lem_ginfo.setGoaltypeinfo(Localsimptypeinfowithfeature(linfo.lemmaname, csimprule.thefeature)))
				  used_local = ac :: used_local }
      case _ : Csimpforward | _ : Csimpnamedforward
            => val sq = csimprule.thecsimpseq
	       // Forward rules are checked against the current forward lemmas instead.
	       if(curforwlems.contains(sq)) used_global = csimprule :: used_global
	       else seqlems.find(_.lemmagoal.goalseq==sq) match {
		    case None => used_global = csimprule :: used_global
		    case Some(linfo) =>
		      val ac = (linfo, lem_ginfo.setGoaltypeinfo(Localforwardtypeinfo(linfo.lemmaname)))
				  used_local = ac :: used_local }		  
      case csimpelim: Csimpelim
            => val sq = csimpelim.thecsimpseq
	       // Elimination rules are checked against the non-local elimination lemmas collected
	       // above.
	       if(curelimlems.contains(sq)) used_global = csimpelim :: used_global
	       else seqlems.find(_.lemmagoal.goalseq==sq) match {
		    case None => used_global = csimpelim :: used_global
		    case Some(linfo) =>
		      val ac = (linfo, lem_ginfo.setGoaltypeinfo(Localelimtypeinfo(linfo.lemmaname)))
				  used_local = ac :: used_local }
      case csimpdecl : CsimpDeclaration
             => val pre = csimpdecl.thecsimppre
	        val decl = csimpdecl.thecsimpdecl
	        // A declaration lemma must match both goalpre and goaldecl.
	        decllems.find(pllem => pllem.lemmagoal.goalpre==pre && pllem.lemmagoal.goaldecl==decl) match {
		    case None =>
		      used_global = csimpdecl :: used_global
		    case Some(linfo) =>
		      val ac = (linfo, lem_ginfo.setGoaltypeinfo(Localdeclarationtypeinfo(linfo.lemmaname, pre, decl)))
			      used_local = ac :: used_local 
		  }
      case csimpgen: Csimpgen
             => val gn = csimpgen.thecsimpgen
		// Gen and lesspred rules match gen and noeth lemmas on that single goal part.
		genlems.find(_.lemmagoal.goalgen==gn) match {
		    case None => used_global = csimpgen :: used_global
		    case Some(linfo) =>
		      val ac = (linfo, lem_ginfo.setGoaltypeinfo(Localgentypeinfo(linfo.lemmaname, gn)))
			      used_local = ac :: used_local }
      case csimplesspred: Csimplesspred
	    => val pr = csimplesspred.thecsimplesspred
	       noethlems.find(_.lemmagoal.goalnoeth==pr) match {
		    case None => used_global = csimplesspred :: used_global
		    case Some(linfo) =>
		       val ac = (linfo, lem_ginfo.setGoaltypeinfo(Locallessprdtypeinfo(linfo.lemmaname, pr)))
			      used_local = ac :: used_local }
      // Assertion rules are never tied to a lemma and always stay global.
      case esimpfct : CsimpAssertion => used_global = esimpfct::used_global }
    )
      //found info on all lemmas which supplied used rules
  val used_lem_nas = used_local.map(x => x._1.lemmaname)
   //build lemma-tree:
   val used_lems = used_local.map(x => x._1.lemmagoal.goal_to_seq)
base.detect_cycle_fail_some(used_lem_nas, sysinfo)
  // Example: two local lemmas and a tree with one premise give three premises, the lemma goals
  // first in used_local order.
  val lem_tree = mkvtree(concl, used_lems:::prems, Text(rulena))
  val lem_infos = used_local.map(x => x._2)
    (lem_tree, lem_infos, used_global)
}  
}

object PLSimplifier {

  /**
   * Always accepts; the argument is ignored.
   */
  def pl_simplify_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
    Oktestres
  }
  
  def pl_simplify_test(seq: Seq, info: Goalinfo, devinfo: Devinfo): Testresult = {
      Oktestres
  }

  def pl_simplify_rule_arg(withCC: Boolean = false)(seq: Seq, info: Goalinfo, testres: Testresult,
                           devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val simpstuff = sysinfo.sysdatas.datasimp
    val withCC0 = withCC || sysinfo.sysoptions.alwaysusecongruenceclosurep
    // strongp is taken from the system state's cntexp flag.
    val strongp = sysinfo.sysstate.cntexp
      
    // Forward info combines the stored forward rules with the cut formulas under the goal's
    // forward heuristic info, or none if that lookup fails.
    val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,
						 orl(info.get_goal_heuristic_info("forward").cutfmalist, List[Expr]()))
    val (tree, resused, new_ginfo, new_fwdfmas, dropeqs) =
        orl({
	  val lplsimpinfo = info.get_goal_heuristic_info("pl-simplify")
	  val xres = lplsimpinfo.lplsimpinfo_to_pl_simplify_result
	  val (xtree,_,_,_,_) = xres
	  // A stored result is reused only when its conclusion equals seq; a mismatch prints an error
	  // and falls through to a fresh simplifySequent run.
	  if(xtree.concl == seq) xres
	  else print_error_anyfail(lformat("Internal error in pl-simplifier. Sequent~%~A~%~\n                                         delivered by local heuristic-info is not the ~\n                                         sequent~%~A~%~\n                                         to simplify, and therefore will be ignored.",
					xtree.concl, seq)) },
	//If there is no pre-computed pl-simplify result, the simplify-tree is calculated now.
	seq.simplifySequent(info, simpstuff, sysinfo.sysoptions, initialforwardinfo, strongp, withCC0))
   
    //simplification finished, now build a lemma-tree   
    val (lem_tree, used_lems, globused) = tree.mk_lemma_tree_plus(resused, "simplifier", base, sysinfo)
       //Add dropeqs list to goalinfo
    val new_ginfo2 = new_ginfo.set_goal_heuristic_info("dropeqs", Lcutinfo(dropeqs)) 
    // Lemma premises travel with their goalinfos in Simplifierrestarg, global rules in
    // Simplifierresult, and the goalinfo keeps the dropped equations under dropeqs.
    Ruleresult("simplifier", lem_tree, Refineredtype, Emptyarg,
	       Simplifierrestarg(used_lems, new_fwdfmas, new_ginfo2),
               Simplifierresult(globused)) }

  def pl_simplify_rule(withCC: Boolean = false)(seq: Seq, info: Goalinfo, testres: Testresult,
                       devinfo: Devinfo): Ruleresult = {
    val withCC0 = withCC || devinfo.devinfosysinfo.sysoptions.alwaysusecongruenceclosurep
    try pl_simplify_rule_arg(withCC0)(seq, info, testres, devinfo, Emptyarg)
    catch {
      // A Usererror is printed with a Simplifier prefix and turned into a failure.
      case x: Usererror =>
        print_error_anyfail(lformat("Simplifier: ~A.", x))
    }
  }

  def testSeqImpliesPhi(seq: Seq, phi: Expr, simpstuff: Datasimpstuff, opts: kiv.kivstate.Options,
                        initialforwardinfo: Forwardsimpinfo, dlprogp: Boolean): Simplifierresult = {
    // If seq has no structured form, phi counts as true. If simplification fails, phi is kept, so
    // the test fails unless phi is already true. Success returns the rules used.
    val okstrseq = seq.seqToStructseq(false, false)
    val sires : Anystructsimpfmares = orl(
	  okstrseq match {
	    case None => Structsimpfmares(GlobalSig.true_op, List())
	    case Some(strseq) =>
	      phi.do_simplify_fma(false, false, dlprogp, strseq.anteqs, strseq, List(), simpstuff, initialforwardinfo, opts) },
	Structsimpfmares(phi, List()))
    if(sires.sffma.truep) Simplifierresult(sires.sfusedrules)
    else fail }

  def strong_pl_simplify_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
    Oktestres
  }
  
  def strong_pl_simplify_test(seq: Seq, info: Goalinfo, devinfo: Devinfo): Testresult = {
    // The strong simplifier is offered only in counterexample proofs.
    if(devinfo.is_counterexample_proof) Oktestres else Notestres
  }

  def strong_pl_simplify_rule_arg(seq: Seq, info: Goalinfo, testres: Testresult,
                                  devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    // Both strong entry points run the ordinary rule without forced congruence closure; the
    // argument is ignored.
    pl_simplify_rule()(seq, info, testres, devinfo)
  }

  def strong_pl_simplify_rule(seq: Seq, info: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    pl_simplify_rule()(seq, info, testres, devinfo)
  }

}
