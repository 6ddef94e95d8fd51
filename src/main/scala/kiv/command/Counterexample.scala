/*
 * Traces a counterexample for an open goal back up the proof tree toward the root. At each rule
 * application the condition is rewritten so that it speaks about the parent sequent.
 * mk_path_nodeinfos turns a tree path into node infos, listed leaf first. extract_concrete_example
 * walks them and dispatches on each node's rule name to an adjust_condition_* function, which
 * returns a Readystate to keep going, a Proofstate asking for a side proof, or an Abortstate. The
 * condition is a stack of formula lists whose head is the current one; adjust_conditions,
 * simplify_cntrex and check_for_trivial_solution keep it small. eval_the_counter_example,
 * compute_backtrace and verify_counter_info turn the outcome into dialogs and into backtrace,
 * subproof and verify-info commands.
 */
package kiv.command

import kiv.communication.{BacktraceCommand, BeginSubproofCommand, CosiCommand, EvalCounterExampleCommand, VerifyInfoCommand}
import kiv.expr._
import kiv.expr.Exprfuns.{mkcon, mkeq, mkimp}
import kiv.expr.ExprConstrs.mkopap
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction, negate_fmalist}
import kiv.expr.FreeVars.free_exprlist
import kiv.gui.{DialogFct, IOFunctions}
import kiv.gui.OutputFunctions.print_buttonlist
import kiv.instantiation.SubstitutionFct.subst_exprs
import kiv.kivstate.{Devinfo, Options, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.prog.{Prog, While}
import kiv.proof._
import kiv.proof.TreeConstrs.mkseq
import kiv.proofreuse._
import kiv.rule.{ContractExecute, Fmapos, Termarg, Varwithvarseqsarg}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.{Anystructsimpfmares, Csimprule, Datasimpstuff, Forwardsimpinfo, Structsimpfmares}
import kiv.util.{Brancherror, Usererror}
import kiv.util.Basicfuns.{fail, orl, print_confirm, print_error_anyfail, print_error_fail, print_info}
import kiv.util.Primitive.{FlatMap, detdifference_eq, detintersection_eq, detunion, detunion_eq, find, fsts, mapremove, mk_union, snds}

import scala.annotation.tailrec

object Counterexample {

  /**
   * Heuristic names used for counterexample search on dl goals; compared with the pl list below it
   * adds symbolic execution, unfolding, call and dl case handling.
   */
  val dl_cntex_heuristics =
  "cntex batch mode" ::
    "symbolic execution" ::
    "contract and execute" ::
    "use patterns" ::
    "expand tuples" ::
    "split" ::
    "unfold" ::
    "weak unfold" ::
    "calls nonrecursive" ::
    "calls concrete" ::
    "strong simplifier" ::
    "elimination" ::
    "conditional right split" ::
    "conditional left split" ::
    "conditional" ::
    "Quantifier closing" ::
    "axiom cut" ::
    "pl case distinction" ::
    "dl case distinction" ::
    "rewrite" ::
    "give value" ::
    "constructor cut" ::
    "strong weakening" :: Nil

  /**
   * Heuristic names used for counterexample search on pl goals.
   */
  val pl_cntex_heuristics =
  "cntex batch mode" ::
    "strong simplifier" ::
    "Quantifier closing" ::
    "use patterns" ::
    "elimination" ::
    "expand tuples" ::
    "constructor cut" ::
    "axiom cut" ::
    "rewrite" ::
    "pl case distinction" ::
    "give value" ::
    "constructor cut" ::
    "strong weakening" :: Nil

  /**
   * Heuristic names used when verifying dl goals.
   */
  val dl_verify_heuristics =
  "symbolic execution" ::
    "calls concrete" ::
    "calls nonrecursive" ::
    "simplifier" ::
    "use patterns" ::
    "unfold" ::
    "elimination" ::
    "rewrite" ::
    "dl case distinction" ::
    "strong unfold" :: Nil

  /**
   * Heuristic names used when verifying pl goals.
   */
  val pl_verify_heuristics = "simplifier" :: "elimination" :: "rewrite" :: Nil

  /**
   * Returns the first no-1 elements together with the element at position no, counted from 1. For
   * no = 3 and [4, 7, 2, 9] the result is ([4, 7], 2).
   */
  def first_n_1_n_h[A](no: scala.Int, ll: List[A]): (List[A], A) =
    if (1 == no) (List(), ll.head)
    else {
      val res = first_n_1_n_h(no - 1, ll.tail);
      (ll.head :: res._1, res._2)
    }

  /**
   * Fails instead of running off the end of the list when no exceeds its length.
   */
  def first_n_1_n[A](no: Int, ll: List[A]) =
    if (no > ll.length) fail else first_n_1_n_h(no, ll)

  /**
   * Follows the 1-based branch indices in treepth from tree down to a leaf sequent, prepending one
   * Nodeinfo per node, so the result lists the leaf first and the root last. Each inner node gets
   * the path prefix that leads to it. For treepth [2, 1] the root gets [] and continues into its
   * second subtree, the next node gets [2], and the leaf gets [2, 1] with the given ginfo.
   */
  @tailrec
  def mk_path_nodeinfos_h(tree: Tree, treepth: List[Int], pos: Int, ginfo: Goalinfo, nodeinfoli: List[Nodeinfo]): List[Nodeinfo] =
    if (tree.seqp)
      new Nodeinfo(tree.asInstanceOf[Seq], History.default_history, ginfo, new Treepath(treepth), 0) :: nodeinfoli
    else {
      val seq = tree.concl;
      val res = first_n_1_n(pos, treepth);
      val the_treepth = new Treepath(res._1);
      val nxt = res._2;
      // subtr counts from 0 while tree paths count from 1.
      val new_tree = tree.subtr(nxt - 1);
      val comm = tree.comment;
      // Inner nodes take history and goal info from a cosi comment when they have one, otherwise
      // the defaults.
      val ndinfo = if (comm.cosicommentp)
        new Nodeinfo(seq, comm.comhist, comm.cominfo, the_treepth, 0) else
        new Nodeinfo(seq, History.default_history, Goalinfo.default_goalinfo, the_treepth, 0);
      mk_path_nodeinfos_h(new_tree, treepth, 1 + pos, ginfo, ndinfo :: nodeinfoli)
    }

  /**
   * pos starts at 1, the first path index.
   */
  def mk_path_nodeinfos(tree: Tree, treepth: List[Int], ginfo: Goalinfo): List[Nodeinfo] =
    mk_path_nodeinfos_h(tree, treepth, 1, ginfo, List())

  /**
   * True when the first succedent formula is an implication whose consequent is again an
   * implication; adjust_condition_simplifier treats a used simplifier rule of this shape as a real
   * weakening.
   */
  def is_imp_rule(seq: Seq) = {
    val phi = seq.suc.head;
    phi.impp && phi.fma2.impp
  }

  /**
   * Removes the first element satisfying pred and returns it with the rest. Skipped elements are
   * prepended to ergli and so come back reversed: for pred "even" on [1, 3, 4, 5] the result is
   * (4, [3, 1, 5]). Fails when no element matches.
   */
  @tailrec
  def find_del_h[A](pred: A => Boolean, li: List[A], ergli: List[A]): (A, List[A]) =
    if (li.isEmpty) fail
    else if (pred(li.head)) (li.head, ergli ::: li.tail)
    else find_del_h(pred, li.tail, li.head :: ergli)

  def find_del[A](pred: (A => Boolean), li: List[A]) = find_del_h(pred, li, List())

  /**
   * Eliminates variables that are not free in the sequent. It picks an equation x = t with x not
   * in fvseq, substitutes t for x in the constraint and the remaining equations, and drops that
   * equation. Once none is left, find_del fails and orl returns the equations with the constraint
   * appended. Example: eqs [x = 3, y = f(x)], constr p(x, y), fvseq {y} gives [y = f(3), p(3, y)].
   */
  def adjust_conditions_h(constr: Expr, eqs: List[Expr], fvseq: List[Xov]): List[Expr] =
    orl({
      val (eq, eqs1) = find_del(((phi: Expr) => !fvseq.contains(phi.term1)), eqs);
      // Left sides are cast to variables, so equations are expected in the form variable = term.
      val constr1 = constr.subst(List(eq.term1.asInstanceOf[Xov]), List(eq.term2), false, true);
      val eqs2 = subst_exprs(eqs1, List(eq.term1.asInstanceOf[Xov]), List(eq.term2), false, true);
      adjust_conditions_h(constr1, eqs2, fvseq)
    }, eqs :+ constr)

  /**
   * A condition keeps its main constraint last and its equations before it, so con must be
   * non-empty.
   */
  def adjust_conditions(con: List[Expr], seq: Seq): List[Expr]
  = {
    val fvseq = seq.free;
    val eqs = con.init;
    val constr = con.last;
    adjust_conditions_h(constr, eqs, fvseq)
  }

  /**
   * Renames variables that occur free in the condition and are free in seq but not in old_seq. The
   * fresh names are chosen against the free variables of seq and all variables of the condition.
   * In extract_concrete_example seq is the parent sequent and old_seq the child the condition came
   * from, so a child variable that only shares a name with a parent variable stays distinct.
   */
  def adjust_cntrex(conli: List[Expr], seq: Seq, old_seq: Seq): List[Expr] = {
    val fvseq = seq.free;
    val fvold_seq = old_seq.free;
    val fvs = Vars.vars_exprlist(conli);
    val afvs = Allvars.allvars_exprlist(conli);
    val substvars = detintersection_eq(fvs, detdifference_eq(fvseq, fvold_seq));
    val pats = detunion_eq(fvseq, fvs);
    val forbs = detunion_eq(fvseq, afvs);
    val nvars = DefNewSig.new_xov_list(substvars, pats, forbs, true);
    SubstRepl.replace_exprs(conli, substvars, nvars, true)
  }

  /**
   * Replaces each variable that is free in the formulas but not in the sequent by a generator
   * constant of the same type. Constants come from the spec lemma bases first, then the lemma
   * base, and the first matching one wins. A variable whose type has no constant is dropped from
   * the substitution by mapremove and stays as it is.
   */
  def mk_concrete(fmali: List[Expr], seq: Seq, sysinfo: Systeminfo, lbase: Lemmabase): List[Expr] = {
    val fvphi = free_exprlist(fmali)
    val fvseq = seq.free
    val fvdiff = detdifference_eq(fvphi, fvseq);
    if (fvdiff.isEmpty) return fmali

    val types = fvdiff.map(x => x.typ)
    val spbases = sysinfo.sysdatas.speclemmabases
    val genli = (spbases.get_all_gens_from_specbases) ::: (lbase.get_all_gens_from_base)
    val all_consts = genli.flatMap(agen => agen.genconstlist)

    val pali = mapremove((avar: Xov) => {
      val co = find((aconst: NumOp) => aconst.typ == avar.typ, all_consts) //finde konstante mit passendem Typ
      (avar, co.toInstOp)
    }, fvdiff)

    subst_exprs(fmali, fsts(pali), snds(pali), false, false)
  }

  /**
   * Simplifies each formula in turn, with all other formulas (the already simplified ones in
   * done_li plus the rest) as antecedent. The result is built by prepending and comes back
   * reversed: [a, b, c] yields [c', b', a']. If the simplifier call fails, phi is kept unchanged.
   */
  @tailrec
  def simplify_cntrex_h(done_li: List[Expr], phi: Expr, rest_li: List[Expr], simpstuff: Datasimpstuff, fwinfo: Forwardsimpinfo, opts: Options): List[Expr] = {
    val seq = mkseq(done_li ::: rest_li, List())
    val okstrseq = seq.seqToStructseq(true, false)
    val sires: Anystructsimpfmares = orl({
      okstrseq match {
        case None => Structsimpfmares(GlobalSig.true_op, List()) //dh false impliciert alles
        case Some(strseq) => phi.do_simplify_fma(false, false, false, strseq.anteqs, strseq, List(), simpstuff, fwinfo, opts)
      }
    }, Structsimpfmares(phi, List()))
    val new_phi = sires.sffma

    if (rest_li.isEmpty) new_phi :: done_li else simplify_cntrex_h(new_phi :: done_li, rest_li.head, rest_li.tail, simpstuff, fwinfo, opts)
  }

  /**
   * Drops one trailing true before simplifying, using the default options; an empty condition is
   * returned unchanged.
   */
  def simplify_cntrex(con: List[Expr], sysinfo: Systeminfo): List[Expr] = {
    //die true rausschmeissen
    val con1 = if (con.isEmpty || con.last != GlobalSig.true_op) con else con.init
    val simpstuff = sysinfo.sysdatas.datasimp
    val opts = Options.default_options
    val fwinfo = new Forwardsimpinfo(simpstuff.forwardrules, List())

    if (con1.isEmpty) con1 else simplify_cntrex_h(List(), con1.head, con1.tail, simpstuff, fwinfo, opts)
  }

  /**
   * For each equation x = t, renames x everywhere in con to a fresh variable, then prepends the
   * equation. The equation then defines x on its own, while earlier uses refer to the renamed
   * copy. Equations are handled head first and each is prepended, so the last one ends up in
   * front.
   */
  @tailrec
  def append_eqs(eqs: List[Expr], con: List[Expr]): List[Expr] =
    if (eqs.isEmpty) con
    else {
      val phi = eqs.head
      val fvcon = Vars.vars_exprlist(con)
      val allvcon = Allvars.allvars_exprlist(con)
      val nvar = phi.term1.asInstanceOf[Xov]
      val subli = DefNewSig.new_xov_list(List(nvar), fvcon, allvcon, true)
      append_eqs(eqs.tail, phi :: SubstRepl.replace_exprs(con, List(nvar), subli, true))

    }

  /**
   * Returns (proved, disproved). Proved means con ⊢ phi closes, so the condition already implies
   * phi; disproved means phi, con ⊢ closes, so phi contradicts the condition. Only the first
   * premise and the first goal info of each analysed tree are simplified. A goal counts as closed
   * when simplification leaves no premises.
   */
  def check_for_trivial_solution(con: List[Expr], phi: Expr, base: Lemmabase, sysinfo: Systeminfo): (Boolean, Boolean) = {

    val simpstuff = sysinfo.sysdatas.datasimp
    val opts = Options.default_options

    //pruefe ob valide
    val proofseq0 = mkseq(con, List(phi))
    val (ptree, pginfos) = proofseq0.analyse_seq(base, sysinfo)
    val proofseq = ptree.prem(1)
    val pginfo = pginfos.head
    //pruefe ob widerspruechlich
    val disproofseq0 = mkseq(phi :: con, List())
    val (dtree, dginfos) = disproofseq0.analyse_seq(base, sysinfo)
    val disproofseq = dtree.prem(1)
    val dginfo = dginfos.head

    val fwinfo = new Forwardsimpinfo(simpstuff.forwardrules, List())
    val (simptree1, _, ginfo1, _, _) = proofseq.simplifySequent(pginfo, simpstuff, opts, fwinfo, true, false)
    val (simptree2, _, ginfo2, _, _) = disproofseq.simplifySequent(dginfo, simpstuff, opts, fwinfo, true, false)

    val isprovedp = simptree1.premno == 0
    val disprovedp = simptree2.premno == 0

    (isprovedp, disprovedp)
  }

  /**
   * Handles a simplifier step. The concrete simplifier rules recorded in the history extras are
   * collected, and any rule of the is_imp_rule shape makes the step a weakening and raises an
   * error. Otherwise the equations stored under "dropeqs" in the node's goal info are added
   * through append_eqs, and the new condition is pushed on the stack.
   */
  def adjust_condition_simplifier[A, B, C](conli: List[List[Expr]], seq: Seq, ginfo: A, hist: History, nodeinfo: Nodeinfo, nodeli: B, sysinfo: C): Backtracestate = {
    val con = conli.head
    val used_rules = mk_union(mapremove((xtra: Proofextra) => if (xtra.concretesimprulesp) xtra.theconcretesimprules else fail, hist.histextras))
    // find fails when no rule matches, so orl yields false; any match yields true.
    val weakp = orl(
      {
        find((c_simp: Csimprule) => is_imp_rule(c_simp.thecsimpseq), used_rules)
        true
      },
      false)

    if (weakp) print_error_fail(lformat("real weakening in 'adjust-condition-simplifier'"));

    // Without "dropeqs" info the step cannot be traced back, so an error is shown.
    val dropeqs = orl(nodeinfo.nodegoalinfo.get_goal_heuristic_info("dropeqs").cutfmalist,
      print_error_anyfail("no dropeq's in ginfo in 'adjust-condition-simplifier'/\n                               (maybe the proof is too old)"))

    // Each equation is oriented so that a variable stands on the left; equations with no variable
    // side are dropped.
    val eqs = mapremove((phi: Expr) => if (phi.term1.xovp) phi else if (phi.term2.xovp) mkeq(phi.term2, phi.term1) else fail, dropeqs)
    val con1 = append_eqs(eqs, con) //welche von denen sind nicht schon in con?
    Readystate(con1 :: conli)

  }

  /**
   * Handles weakening. The dropped formulas are collected: antecedent ones as they are, succedent
   * ones negated, with positions counted from 1. If the condition implies them the walk continues,
   * and if it contradicts them the walk stops. Otherwise a Proofstate with flag false asks for a
   * new counterexample for con plus the weakened formulas with an empty succedent.
   */
  def adjust_condition_weakening(conli: List[List[Expr]], seq: Seq, ginfo: Goalinfo, hist: History, nodeinfo: Nodeinfo, nodeli: List[Nodeinfo], base: Lemmabase, sysinfo: Systeminfo): Backtracestate = {
    // Steps made by the strong weakening heuristic leave the condition unchanged; its head is
    // pushed again.
    if (hist.histheuname == "strong weakening") return Readystate(conli.head :: conli)
    val con = conli.head;
    val hrulearg = hist.histrulearg
    if (!hrulearg.fmaposlistargp) print_error_anyfail(lformat("no 'fmaposlistarg' in 'adjust-condition-weakening'"))
    val fmaposli = hrulearg.thefmaposlist;
    val antfmas = seq.ant
    val sucfmas = seq.suc
    // The induction hypothesis sits at antecedent position antmainfmano + 1 and is never
    // collected; 0 matches no position when there is no hypothesis.
    val indpos = if (ginfo.indhypp) 1 + ginfo.antmainfmano else 0
    val weak_fmas = mapremove((fmapos: Fmapos) =>
      (fmapos.thepos, fmapos.theloc) match {
        case (pos, loc) =>
          if (loc.leftlocp) {
            if (pos == indpos) fail;
            antfmas(pos - 1)
          }
          else if (loc.rightlocp) sucfmas(pos - 1).negate
          else fail
      }, fmaposli)

    if (weak_fmas.isEmpty) Readystate(con :: conli)
    else {
      val (isprovedp, disprovedp) = check_for_trivial_solution(con, mk_conjunction(weak_fmas), base, sysinfo)
      if (isprovedp) Readystate(con :: conli)
      else if (disprovedp) Abortstate(con :: conli, nodeinfo, nodeli)
      else {
        val proofseq = mkseq(con ::: weak_fmas, List())
        Proofstate(proofseq, con :: conli, false, nodeinfo, nodeli)
      }
    }
  }

  /**
   * Handles "all left" and "exists right". Something is lost only when the instantiation used a
   * term list and discarded the quantified formula. In that case phi, the antecedent formula or
   * the negated succedent one, must follow from the condition. Trivial cases continue or stop;
   * otherwise a Proofstate with flag true asks to prove con ⊢ phi.
   */
  def adjust_condition_quantifier[A](conli: List[List[Expr]], seq: Seq, ginfo: A, hist: History, nodeinfo: Nodeinfo, nodeli: List[Nodeinfo], base: Lemmabase, sysinfo: Systeminfo): Backtracestate = {
    val con = conli.head
    val hrulearg = hist.histrulearg
    if (!hrulearg.exrargp) print_error_anyfail("no 'exrarg' in 'adjust-condition-quantifier'")
    val qinput = hrulearg.exrquant
    if (!qinput.extquanttermlistp || !qinput.discardp) Readystate(con :: conli)
    else {
      val fpos = hrulearg.exrpos
      val (loc, pos) = (fpos.theloc, fpos.thepos)
      val phi = if (loc.leftlocp) seq.ant(pos - 1)
      else if (loc.rightlocp) seq.suc(pos - 1).negate
      else print_error_anyfail("'otherloc' in 'adjust-condition-quantifier'")

       val (isprovedp, disprovedp) = check_for_trivial_solution(con, phi, base, sysinfo)
       if (isprovedp) Readystate(con :: conli)
       else if (disprovedp) Abortstate(con :: conli, nodeinfo, nodeli)
       else {
         val proofseq = mkseq(con, List(phi))
         Proofstate(proofseq, con :: conli, true, nodeinfo, nodeli)
       }
    }
  }

  /**
   * Handles structural induction. The goal info's fromrule tells which premise the path came
   * through. Values up to the number of generator constants select a constant; higher ones select
   * the function at fromrule minus that number, so with 2 constants fromrule 4 picks the second
   * function. The equation v = constant or v = f(fresh variables) is added, where v is the first
   * induction variable of the matching type.
   */
  def adjust_condition_structural_induction[A, B, C](conli: List[List[Expr]], seq: Seq, ginfo: A, hist: History, nodeinfo: Nodeinfo, nodeli: B, base: C, sysinfo: Systeminfo): Backtracestate = {
    val con = conli.head;
    val ind_var: Expr = hist.histrulearg match {
      case targ: Termarg => targ.theterm
      case vsarg: Varwithvarseqsarg => vsarg.varwithvarseqsvar
      case _ => throw Usererror("no such rulearg expected in 'adjust-condition-structural-induction'")
    }
    // The generator is taken from the first concrete simplifier rule in the history extras that
    // carries one.
    val a_gen = orl(find((csrule: Csimprule) => csrule.csimpgenp, FlatMap((xtra: Proofextra) => xtra.theconcretesimprules, hist.histextras)).thecsimpgen,
      throw Usererror("no 'csimpgens' in 'adjust-condition-structural-induction'"))
    val constli = a_gen.genconstlist
    val rule_id = nodeinfo.nodegoalinfo.fromrule
    val ind_vars = hist.histrulearg match {
      case _: Termarg => ind_var.vars
      case vsarg: Varwithvarseqsarg => vsarg.varwithvarseqsvar :: fsts(vsarg.varwithvarseqsvarseqs)
      case _ => throw new Brancherror
    }
    if (rule_id == 0) throw Usererror("no fromruleinfo in 'adjust-condition-structural-induction'")
    val eq = if (rule_id <= constli.length) {
      val the_term = constli(rule_id - 1).toInstOp
      val the_var = find((x: Xov) => x.typ == the_term.typ, ind_vars)
      mkeq(the_var, the_term)
    }
    else {
      val rule_id1 = rule_id - constli.length
      val the_fct = a_gen.genfctlist(rule_id1 - 1)
      val the_spec = sysinfo.sysdatas.dataspec;
      val the_vars = ind_vars ::: the_spec.specvars;
      val some_vars = the_vars
      // Fresh argument variables avoid forbiddenv. That is every variable of the induction term,
      // or the induction variable together with the free variables of the sequent and of each
      // sequent paired with an induction variable.
      val forbiddenv = hist.histrulearg match {
        case _: Termarg => ind_var.allvars
        case vsarg: Varwithvarseqsarg => {
          val indvars_with_flpa = vsarg.varwithvarseqsvarseqs
          val the_fmas = seq.seq_to_fma(List()) :: indvars_with_flpa.map(_._2.seq_to_fma(List()))
          vsarg.varwithvarseqsvar :: free_exprlist(the_fmas)
        }
        case _ => throw new Brancherror
      }
      val new_vars = Variables.get_new_vars_for_types(the_fct.argtypes, the_fct.argtypes.map(_ => false), some_vars, forbiddenv, true)
      val the_term = mkopap(the_fct, new_vars)
      val the_var = find((x: Xov) => x.typ == the_term.typ, ind_vars)
      mkeq(the_var, the_term)
    }

    // If the condition already defines the induction variable by an equation, that variable is
    // renamed in con, so the new equation does not clash with the old one.
    val fvcon = mapremove((phi: Expr) => if (phi.eqp && phi.term1.xovp) phi.term1.asInstanceOf[Xov] else fail, con);
    val con1 = if (ind_var.xovp && fvcon.contains(ind_var.asInstanceOf[Xov])) {
      val substvarli = DefNewSig.new_xov_list(List(ind_var.asInstanceOf[Xov]), fvcon, fvcon, true);
      SubstRepl.replace_exprs(con, List(ind_var.asInstanceOf[Xov]), substvarli, true)
    }
    else con

    Readystate((eq :: con1) :: conli)
  }

  /**
   * Handles insert equation. Only when the rule argument's drop flag is set is anything checked:
   * phi is the antecedent formula at the recorded position. An undecided case yields a Proofstate
   * with flag false for phi, con with an empty succedent.
   */
  def adjust_condition_insert_equation[A](conli: List[List[Expr]], seq: Seq, ginfo: A, hist: History, nodeinfo: Nodeinfo, nodeli: List[Nodeinfo], base: Lemmabase, sysinfo: Systeminfo): Backtracestate = {
    val con = conli.head
    val hrulearg = hist.histrulearg
    if (!hrulearg.inserteqargp) print_error_anyfail("no 'inserteqarg' in 'adjust-condition-insert-equation'")
    else if (!hrulearg.inserteqdropp) Readystate(con :: conli)
    else {
      val phi = seq.ant(hrulearg.inserteqfmapos.thepos - 1)
      val (isprovedp, disprovedp) = check_for_trivial_solution(con, phi, base, sysinfo)
      if (isprovedp) Readystate(con :: conli)
      else if (disprovedp) Abortstate(con :: conli, nodeinfo, nodeli)
      else Proofstate(mkseq(phi :: con, List()), con :: conli, false, nodeinfo, nodeli)
    }
  }

  /**
   * Handles "invariant right" on a sequent whose first succedent formula is a box, diamond or
   * strong diamond over a while loop. fromrule 1 adds ¬eps ∧ ¬phi, the loop-exit case, and asks
   * for a new counterexample when undecided. fromrule 2 always stops. fromrule 3 needs the
   * antecedent conjunction to follow from con and asks for that proof with flag true.
   */
  def adjust_condition_while_right[A, B](conli: List[List[Expr]], seq: Seq, ginfo: A, hist: B, nodeinfo: Nodeinfo, nodeli: List[Nodeinfo], base: Lemmabase, sysinfo: Systeminfo): Backtracestate = {
    val con = conli.head
    val (gamma, eps: Expr, alpha: Prog, phi, delta, exceptions) = seq match {
      case Seq(gam, (Boxe(pse@While(eps, alpha), phi, exc) :: del)) => (gam, eps, alpha, phi, del, exc)
      case Seq(gam, (Diae(pse@While(eps, alpha), phi, exc) :: del)) => (gam, eps, alpha, phi, del, exc)
      case Seq(gam, (Sdiae(pse@While(eps, alpha), phi, exc) :: del)) => (gam, eps, alpha, phi, del, exc)
      case _ => fail
    }
    val from_rule = nodeinfo.nodegoalinfo.fromrule
    if (from_rule == 1) {
      val pphi = mkcon(eps.negate, phi.negate)
      val (isprovedp, disprovedp) = check_for_trivial_solution(con, pphi, base, sysinfo)
      if (isprovedp) Readystate(con :: conli)
      else if (disprovedp) Abortstate(con :: conli, nodeinfo, nodeli)
      else Proofstate(mkseq(pphi :: con, List()), con :: conli, false, nodeinfo, nodeli)
    }
    else if (from_rule == 2) {
      //TODO welche condition? Status Quo:
      Abortstate(con :: conli, nodeinfo, nodeli)
    }
    else if (from_rule == 3) {
      val pphi = mk_conjunction(gamma)
      val (isprovedp, disprovedp) = check_for_trivial_solution(con, pphi, base, sysinfo)
      if (isprovedp) Readystate(con :: conli)
      else if (disprovedp) Abortstate(con :: conli, nodeinfo, nodeli)
      else Proofstate(mkseq(con, List(pphi)), con :: conli, true, nodeinfo, nodeli)
    }
    else print_error_anyfail("not correct 'from-rule' in 'adjust-conditon-while-right'")
  }

  /**
   * Handles the call rules. With one new goal, the walk continues only when the first antecedent
   * and first succedent formulas have equal programs or equal value parameters. Otherwise fromrule
   * 1 stops. Other premises re-execute the call at the recorded positions and continue only if the
   * condition implies the first succedent formula of the result's first premise.
   */
  def adjust_condition_call[A](conli: List[List[Expr]], seq: Seq, ginfo: A, hist: History, nodeinfo: Nodeinfo, nodeli: List[Nodeinfo], base: Lemmabase,
                               sysinfo: Systeminfo, devinfo: Devinfo): Backtracestate = {
    if (hist.newgoalsno == 1) {
      val fmal = seq.ant.head
      val fmar = seq.suc.head
      val Al = fmal.prog
      val Ar = fmar.prog
      val alpha = Al
      val beta = Ar
      val alpha_vals = alpha.apl.avalueparams
      val beta_vals = beta.apl.avalueparams
      val rightp = Al == Ar || alpha_vals == beta_vals
      val con = conli.head
      if (rightp) Readystate(con :: conli)
      else Abortstate(con :: conli, nodeinfo, nodeli)
    }
    else {
      val con = conli.head
      val from_rule = nodeinfo.nodegoalinfo.fromrule
      if (from_rule == 1) Abortstate(con :: conli, nodeinfo, nodeli)
      else {
        val arg = hist.histrulearg
        val pos_list = arg.thefmaposlist
        val rtree = ContractExecute.execute_call(seq, pos_list, devinfo)
        val eqs = rtree.prems.head.suc.head
        val (respa, _) = check_for_trivial_solution(con, eqs, base, sysinfo)
        if (respa) Readystate(con :: conli)
        else Abortstate(con :: conli, nodeinfo, nodeli)

      }
    }
  }

  /**
   * Walks upward from nodepa, a pair of the node just handled and the nodes above it, until no
   * node remains. At each parent the condition is first renamed with adjust_cntrex, then the rule
   * name applied there selects an adjuster; unlisted rules keep the condition. Adjusters get the
   * child node as nodeinfo and the remaining list, parent first, as nodeli. A non-ready state ends
   * the walk at once; a ready one has its head reduced by adjust_conditions against the parent
   * before the next step.
   */
  @tailrec
  def extract_concrete_example(conli: List[List[Expr]], nodepa: (Nodeinfo, List[Nodeinfo]), base: Lemmabase, sysinfo: Systeminfo, devinfo: Devinfo): Backtracestate = {
    if (nodepa._2.isEmpty) Readystate(conli)
    else {
      val (prev_node, nodeli) = nodepa;
      val nodeinfo = nodeli.head;
      val (seq, old_seq, hist, ginfo) = (nodeinfo.nodeseq, prev_node.nodeseq, nodeinfo.nodehist, nodeinfo.nodegoalinfo);
      val rule_str = hist.histrulename
      val adj_conli = adjust_cntrex(conli.head, seq, old_seq) :: conli.tail
      val res =
        if (rule_str == "simplifier")
          adjust_condition_simplifier(adj_conli, seq, ginfo, hist, prev_node, nodeli, sysinfo)
        else if (rule_str == "weakening")
          adjust_condition_weakening(adj_conli, seq, ginfo, hist, prev_node, nodeli, base, sysinfo)
        else if (List("all left", "exists right").contains(rule_str))
          adjust_condition_quantifier(adj_conli, seq, ginfo, hist, prev_node, nodeli, base, sysinfo)
        else if (rule_str == "insert equation")
          adjust_condition_insert_equation(adj_conli, seq, ginfo, hist, prev_node, nodeli, base, sysinfo)
        else if (rule_str == "structural induction")
          adjust_condition_structural_induction(adj_conli, seq, ginfo, hist, prev_node, nodeli, base, sysinfo)
        else if (rule_str == "invariant right")
          adjust_condition_while_right(adj_conli, seq, ginfo, hist, prev_node, nodeli, base, sysinfo)
        else if (List("execute call", "contract call left", "contract call right").contains(rule_str))
          adjust_condition_call(adj_conli, seq, ginfo, hist, prev_node, nodeli, base, sysinfo, devinfo)
        else Readystate(adj_conli);
      if (!res.readystatep) res
      else {
        val adj_res = adjust_conditions(res.readystatecondition.head, seq) :: res.readystatecondition.tail
        extract_concrete_example(adj_res, (nodeli.head, nodeli.tail), base, sysinfo, devinfo)
      }

    }
  }

  /**
   * Returns the number of the first goal whose "goal value" heuristic info is 0, and fails if
   * there is none.
   */
  def get_goal_with_empty_seq_fail(ginfos: List[Goalinfo]): Int =
    if (ginfos.isEmpty) fail
    else orl((if (0 == ginfos.head.get_goal_heuristic_info("goal value").thegoalvalue) ginfos.head.goalno else fail),
      get_goal_with_empty_seq_fail(ginfos.tail))

  /**
   * Prefers the current goal (counted from 1) when its goal value is 0, then the first goal with
   * value 0, else the current goal; lookup failures count as not 0.
   */
  def get_goal_with_empty_seq_or_curgoal(curgoalno: Int, ginfos: List[Goalinfo]): Int =
    if (orl(0 == ginfos(curgoalno - 1).get_goal_heuristic_info("goal value").thegoalvalue, false)) curgoalno
    else orl(get_goal_with_empty_seq_fail(ginfos), curgoalno)

  /**
   * Runs after a counterexample subproof. A closed subproof means the negated goal has no model,
   * so the marked node cannot be passed. Otherwise the chosen subproof goal's antecedent and
   * negated succedent become a condition. That condition is traced to the subproof root, reduced,
   * simplified and shown, and after confirmation it continues the main backtrace from
   * btnodeinfolist.
   */
  def eval_the_counter_example(btcondition: List[List[Expr]], btnodeinfolist: List[Nodeinfo], sptree: Tree, spsysinfo: Systeminfo,
                               spginfos: List[Goalinfo], base: Lemmabase, sysinfo0: Systeminfo,
                               seq_info: List[Goalinfo], c_tree: Tree, devinfo: Devinfo): (List[CosiCommand], Systeminfo) = {

    val finishedp = GoalinfoFct.proof_finishedp(spginfos)
    val cntexinfo = orl(spsysinfo.get_heuristic_info("constructor cut"),
      print_error_anyfail("no 'constructor cut' info in subproof"))

    val datas = spsysinfo.sysdatas
    val simpstuff = datas.datasimp
    // Carries the subproof's constructor cut info and its data over, with the current simplifier
    // list saved as oldsimplist.
    val newsimpstuff = simpstuff.copy(oldsimplist = Some(simpstuff.dsimplist))
    val sysinfo = (sysinfo0.set_heuristic_info("constructor cut", cntexinfo)).setSysdatas(datas.copy(datasimp = newsimpstuff))

    if (finishedp) {
      DialogFct.close_treewin(sysinfo.treewindow)
      val sysinfo1 = c_tree.display_tree(seq_info, sysinfo, true, false, false, true)
      val treepth = btnodeinfolist.head.treepath
      DialogFct.draw_text_right_to_node(sysinfo1.treewindow, treepth.thetreepath, "<--")
      print_info("Counter Example", "Cannot pass that goal!")
      return (List(), sysinfo1)
    }
    else {
      val spgoalno = get_goal_with_empty_seq_or_curgoal(spsysinfo.currentgoal, spginfos)
      val spginfo = spginfos(spgoalno - 1)
      val sptreepth = spginfo.goaltreepath.thetreepath
      val nodeinfoli = mk_path_nodeinfos(sptree, sptreepth, spginfo)
      val nodeinfo = nodeinfoli.head
      val spseq = nodeinfo.nodeseq
      // A non-empty sequent needs the user to confirm that its negation is satisfiable; an empty
      // sequent skips the question.
      if (!spseq.emptyseqp &&
        !print_confirm(xformat("Is the negation of the sequent\n\n~A\n\nsatisfiable ?", spseq)))
        return (List(), sysinfo)
      // The conjunction forms a one-element condition, which adjust_conditions treats as a
      // constraint without equations.
      val con = mk_conjunction(detunion(spseq.ant, negate_fmalist(spseq.suc)))
      val res = extract_concrete_example(List(con) :: List(), (nodeinfoli.head, nodeinfoli.tail), base, sysinfo, devinfo)
      if (!res.readystatep)
        print_error_fail(lformat("failure while backtrace in 'input-eval-counter-example-arg'"))
      val the_seq = sptree.concl
      val new_con = res.readystatecondition.head
      val con1 = adjust_conditions(new_con, the_seq)
      val con2 = simplify_cntrex(con1, sysinfo)
      val sel_number = sysinfo.currentgoal
      // currentgoal 0 means no goal is selected, and the null sequent is shown.
      val (inseq, ginfo) = if (0 == sel_number) (Seq.null_seq, Goalinfo.default_goalinfo)
      else (c_tree.prem(sel_number), seq_info(sel_number - 1))
      IOFunctions.display_goal(inseq, ginfo, sysinfo)
      val nshowp = sysinfo.sysoptions.donotshowcounterexinfop
      val sysinfo1 = if (nshowp) sysinfo else {
        val s1 = c_tree.display_tree(seq_info, sysinfo, true, false, false, false)
        val treepth = btnodeinfolist.head.treepath
        DialogFct.draw_text_right_to_node(s1.treewindow, treepth.thetreepath, "<--")
        s1
      }
      val contp = nshowp ||
        print_confirm(xformat("Condition:\n\n~A\n\nis a counter example for the sequent\n\n~A\n\nShould the counter example be retraced in the proof?", con2, the_seq))

      // The backtrace continues with new_con, not with the simplified con2.
      if (contp) (List(BacktraceCommand(List(new_con), btnodeinfolist)), sysinfo1)
      else (List(), sysinfo1)
    }

  }

  /**
   * Runs the walk and marks where it ended: the root (empty path) for a Readystate, else the head
   * node of the returned list. A ready result becomes an offer to verify con3 ⊢ ¬phi, where phi is
   * the root sequent as one formula. A Proofstate offers three buttons; an Abortstate shows the
   * last condition.
   */
  def compute_backtrace(conli: List[List[Expr]], nodeli: List[Nodeinfo], sysinfo: Systeminfo, seq_info: List[Goalinfo], c_tree: Tree, base: Lemmabase, subproofp: Boolean, devinfo: Devinfo): (List[CosiCommand], Systeminfo) = {
    val res = extract_concrete_example(conli, (nodeli.head, nodeli.tail), base, sysinfo, devinfo);
    val the_treepath = if (res.readystatep) List() else
      if (res.proofstatep) res.proofstatenodeinfolist.head.treepath.thetreepath else
        res.abortstatenodeinfolist.head.treepath.thetreepath

    val sysinfo1 = if (subproofp && sysinfo.sysoptions.donotshowcounterexinfop) sysinfo else {
      DialogFct.close_treewin(sysinfo.treewindow)
      val s1 = c_tree.display_tree(seq_info, sysinfo, true, false, false, true)
      DialogFct.draw_text_right_to_node(s1.treewindow, the_treepath, "<--")
      s1
    }
    res match {
      case _: Readystate => {
        val erg_conli = res.readystatecondition
        val theseq = c_tree.concl;
        val (antli, sucli) = (theseq.ant, theseq.suc);
        // Turns the root sequent into one formula. An empty antecedent gives the succedent
        // disjunction, an empty succedent the negated antecedent conjunction, and otherwise an
        // implication.
        val phi = if (antli.isEmpty) mk_disjunction(sucli) else
          if (sucli.isEmpty) mk_conjunction(antli).negate else
            mkimp(mk_conjunction(antli), mk_disjunction(sucli))
        val con1 = adjust_conditions(erg_conli.head, theseq);
        val con2 = simplify_cntrex(con1, sysinfo1);
        // con3 replaces leftover variables by constants and is simplified again; the dialog shows
        // con2, but con3 is what gets verified.
        val con3 = simplify_cntrex(mk_concrete(con2, theseq, sysinfo1, base), sysinfo);
        val verseq = mkseq(con3, List(phi.negate))
        val verp = print_confirm(xformat("\nCondition:\n\n~A\n\nShould the sequent\n\n~A\n\nbe verified? ", con2, verseq))
        if (verp) {
          val (subproofseq, subproofcmds) = sysinfo1.verify_commandparam(verseq)
          (List(BeginSubproofCommand(subproofseq, subproofcmds), VerifyInfoCommand(erg_conli, List())), sysinfo1)
        }
        else (List(), sysinfo1)
      }
      case Proofstate(proof_seq, proofstatecondition, proofp, _, _) => {
        val lastcon = proofstatecondition.head
        val bres = if (proofp) print_buttonlist("Counterexample", xformat("Should\n\n~A\n\nbe proved", proof_seq),
          List("Proof", "Abort (stops Counterexample)", lformat("Continue (with Counterexample: ~A)", lastcon)))._1
        else print_buttonlist("Counterexample", xformat("Should a (new) counterexample for\n\n~A\n\nbe searched", proof_seq),
          List("new Counterexample", "Abort (stops Counterexample)", lformat("Continue (with Counterexample: ~A)", lastcon)))._1

        // Button 1 with proofp proves proof_seq; without it, button 1 starts a counterexample
        // subproof. Both queue a command that resumes with conli and nodeli once the subproof
        // ends. Button 3 issues a backtrace command with conli and nodeli; any other choice only
        // shows the last condition.
        if (proofp && bres == 1) {
          val (subproofseq, subproofcmds) = sysinfo1.verify_commandparam(proof_seq)
          (List(BeginSubproofCommand(subproofseq, subproofcmds), VerifyInfoCommand(conli, nodeli)), sysinfo1)
        }
        else if (bres == 1) {
          val (subproofseq, subproofcmds) = sysinfo1.counter_commandparam(res.proofstatecondition, res.proofstatenodeinfolist, proof_seq)
          (List(BeginSubproofCommand(subproofseq, subproofcmds), EvalCounterExampleCommand(conli, nodeli)), sysinfo1)
        }
        else if (bres == 3)
          (List(BacktraceCommand(conli, nodeli)), sysinfo1)
        else {
          print_info("Backtrace", xformat("The counterexample for the last goal is:\n\n ~A", lastcon))
          (List(), sysinfo1)
        }

      }
      case Abortstate(abortstatecondition, _, _) => {
        val lastcon = abortstatecondition.head
        print_info("Backtrace", xformat("Cannot pass that node!\n\nThe counterexample for the last goal is:\n\n ~A", lastcon))
        (List(), sysinfo1)
      }
    }
  }

  /**
   * Resumes after a verify subproof. An empty node list means the walk reached the root: a closed
   * subproof shows the counterexample is real, an open one leaves it uncertain. With nodes left, a
   * closed subproof continues the backtrace, and an open one marks the node that cannot be passed.
   */
  def verify_counter_info[A](btcondition: List[List[Expr]], btnodeinfolist: List[Nodeinfo], spginfos: List[Goalinfo], sysinfo: Systeminfo,
                             seq_info: List[Goalinfo], c_tree: Tree, cntrfl: A): (List[CosiCommand], Systeminfo) = {
    val finishedp = GoalinfoFct.proof_finishedp(spginfos)
    val readyp = btnodeinfolist.isEmpty
    if (readyp) {
      finishedp match {
        case true => print_info("Verify", xformat("I'm sorry, but the theorem is not correct!\n\nThe counterexample is:\n\n~A.", cntrfl))
        case _ => print_info("Verify", xformat("I'm not sure, what's wrong\n\nThe counterexample is (possibly):\n\n~A.", cntrfl))
      }
      (List(), sysinfo)
    }
    else {
      if (finishedp)
        (List(BacktraceCommand(btcondition, btnodeinfolist)), sysinfo)
      else {
        val nodeinfo = btnodeinfolist.head
        DialogFct.close_treewin(sysinfo.treewindow)
        val sysinfo1 = c_tree.display_tree(seq_info, sysinfo, true, false, false, true)
        DialogFct.draw_text_right_to_node(sysinfo1.treewindow, nodeinfo.treepath.thetreepath, "<--")
        print_info("Verify", "Cannot pass that node")
        (List(), sysinfo1)
      }
    }
  }

}
