/*
 * Builds the proof rules for a forall statement that leads a temporal program formula. The exit
 * rule drops the statement and states that its condition is false. The unwind rule splits off one
 * instance named by user-chosen terms. Each rule has a succedent and an antecedent variant, and
 * there is also an applicability test for forall-over-call lemmas. Test and rule entry points hand
 * tl_forall_pred and a rule_arg function to RuleGenerator, and each rule_arg picks the
 * exception-aware or the plain modify function by GlobalOptions.tlwithdefinedness. The modify
 * functions return the formulas that take the principal formula's place; for unwind, each becomes
 * its own premise.
 */
package kiv.tlrule

import kiv.communication.SubstlistValidator
import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.Eq
import kiv.gui.DialogFct.select_elem
import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Call, Forall, PrecLeft, Skip, Throw0}
import kiv.prog.ProgConstrs._
import kiv.proof.{Goalinfo, Seq, Text, Tree}
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rule._
import kiv.signature.{Currentsig, DefNewSig, GlobalSig}
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.{GlobalOptions, Stoperror, Usererror}
import Variables._

object ForallRules {

  //tl_forall_exit:  succ: alpha(p), [alpha(p)]not(V v1 .. vn . b) prems: seq |- fma, seq
  // where b is a simple boolean expression.
  def tl_forall_pred(phi: Expr, devinfo: Devinfo) =
    // Holds when the leading statement of phi is a forall statement of either variant accepted by
    // forallp; orl supplies false as the fallback result.
    orl({
      val leadstm = phi.leading_stm_tlphi
      leadstm.forallp(Some(true)) || leadstm.forallp(Some(false))
    }, false)

  /**
   * Exit without definedness yields exactly two formulas: phi with the forall statement removed,
   * and the negated forall condition.
   */
  def modify_tl_forall_exit_fun_nodelta =
    (phi: Expr, restseq: Seq, devinfo: Devinfo) => {
      // Removing the leading statement may fail; the first formula then falls back to
      // mksnx(Laststep).
      val alpha = orl(phi.repl_leading_stm_phi(None, true), mksnx(Laststep))
      val forallstm = phi.leading_stm_tlphi
      val flexvarsbxp = forallstm.simplebxp.vars.filter(_.flexiblep)
      val patsforbs = phi.vars ++ restseq.vars
      // Every flexible variable of the condition gets a static counterpart that clashes with no
      // variable of phi or of the rest of the sequent (both pattern lists are that union). The
      // condition is rewritten over these counterparts, so the negation is stated over values that
      // do not change over time.
      val newstaticvars = get_new_static_vars_if_needed(flexvarsbxp, patsforbs, patsforbs, devinfo)
      val bxpsubst = forallstm.simplebxp.subst(flexvarsbxp, newstaticvars, true, false)
      List(alpha, mkneg(bxpsubst))
    }

  /**
   * Exit with definedness: besides phi without its leading statement, the negated condition is
   * conjoined with its definedness formula, and one extra formula is added per possible exception.
   */
  def modify_tl_forall_exit_fun =
    (phi: Expr, restseq: Seq, devinfo: Devinfo) => {
      val alpha = orl(phi.repl_leading_stm_phi(None, true), mksnx(Laststep))
      val forallstm = phi.leading_stm_tlphi
      val forallType = GlobalSig.unit_type
      val flexvarsbxp = forallstm.simplebxp.vars.filter(_.flexiblep)
      val patsforbs = phi.vars ++ restseq.vars
      val newstaticvars = get_new_static_vars_if_needed(flexvarsbxp, patsforbs, patsforbs, devinfo)
      val bxpsubst = forallstm.simplebxp.subst(flexvarsbxp, newstaticvars, true, false)
      // deltaEpsilon splits the rewritten condition into a definedness formula and a list of
      // (exception, condition) pairs. For each pair, the leading statement is replaced by skip
      // followed by a throw of that exception, typed with the unit type, and the result is
      // conjoined with the pair's condition.
      val (bxpdelta, epslist) = bxpsubst.deltaEpsilon
      val list = for (opeps <- epslist)
        yield mkcon(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))), true))
      // Result order is exception formulas first, then phi without the statement, then the negated
      // condition with its definedness part. With two exception pairs the list has four formulas;
      // with none it has two, like the plain variant.
      list ::: List(alpha, mkcon(mkneg(bxpsubst), bxpdelta))
    }

  /**
   * Tests with an explicit rule argument, succedent and antecedent; exit and unwind tests all use
   * tl_forall_pred, so both rules are offered for the same formulas.
   */
  def tl_forall_exit_r_test_arg(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo, ruleArgument: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(tl_forall_pred _)(seq, goalInfo, devInfo, ruleArgument)

  def tl_forall_exit_l_test_arg(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo, ruleArgument: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(tl_forall_pred _)(seq, goalInfo, devInfo, ruleArgument)

  /**
   * Variants without a rule argument, using the same predicate for the succedent and the
   * antecedent.
   */
  def tl_forall_exit_r_test(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(tl_forall_pred _)(seq, goalInfo, devInfo)

  def tl_forall_exit_l_test(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(tl_forall_pred _)(seq, goalInfo, devInfo)

  /**
   * The option is read on every application: when set, the exception and definedness formulas are
   * produced; otherwise only the two plain formulas are.
   */
  def tl_forall_exit_r_rule_arg(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo, ruleArgument: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_r_rule_arg_nosplit("tl forall exit right", modify_tl_forall_exit_fun)(seq, goalInfo, testResult, devInfo, ruleArgument)
    else
      RuleGenerator.gen_r_rule_arg_nosplit("tl forall exit right", modify_tl_forall_exit_fun_nodelta)(seq, goalInfo, testResult, devInfo, ruleArgument)

  def tl_forall_exit_l_rule_arg(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo, ruleArgument: Rulearg): Ruleresult =
    if (GlobalOptions.tlwithdefinedness)
      RuleGenerator.gen_l_rule_arg_nosplit("tl forall exit left", modify_tl_forall_exit_fun)(seq, goalInfo, testResult, devInfo, ruleArgument)
    else
      RuleGenerator.gen_l_rule_arg_nosplit("tl forall exit left", modify_tl_forall_exit_fun_nodelta)(seq, goalInfo, testResult, devInfo, ruleArgument)

  /**
   * Interactive entry points pass the display name, the predicate and the matching rule_arg
   * function to RuleGenerator.
   */
  def tl_forall_exit_r_rule(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl forall exit right", tl_forall_pred _, tl_forall_exit_r_rule_arg _)(seq, goalInfo, testResult, devInfo)

  def tl_forall_exit_l_rule(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl forall exit left", tl_forall_pred _, tl_forall_exit_l_rule_arg _)(seq, goalInfo, testResult, devInfo)

  /**
   * Both update functions defer to RuleGenerator's generic update of goal information.
   */
  def update_tl_forall_exit_r_rule(tree: Tree, goalInfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] = RuleGenerator.generic_update_fun(tree, goalInfo, rulerestarg)

  def update_tl_forall_exit_l_rule(tree: Tree, goalInfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] = RuleGenerator.generic_update_fun(tree, goalInfo, rulerestarg)

  /**
   * Unwind without definedness for a given term list: the instance named by the terms is split off
   * and runs in interleaved parallel with a forall over the remaining instances, and leftp selects
   * the antecedent shapes. termlist is paired position by position with the forall variables; zip
   * drops any surplus on either side.
   */
  def modify_tl_forall_unwind_fun_nodelta(leftp: Boolean) =
    (phi: Expr, termlist: List[Expr], restseq: Seq, devinfo: Devinfo) => {
      val forall = phi.leading_stm_tlphi
      val forall_vars = forall.forallvl
      val forall_prog = forall.prog
      val forall_bxp = forall.simplebxp
      val progvl = phi.vl

      val patsforbs = detunion_eq(phi.vars, restseq.vars)
      // Fresh copies of the forall variables, clashing with nothing in phi or the rest of the
      // sequent, name the split-off instance, so it can coexist with the remaining forall that
      // still binds the original names.
      val new_forall_vars = DefNewSig.new_xov_list(forall_vars, patsforbs, patsforbs, true)

      // The instance body is renamed by wrapping it in a program formula over phi's variable list,
      // applying the same replace used for the condition and terms, and taking the program back
      // out.
      val new_forall_prog = mkvarprogexpr(progvl, forall_prog).replace(forall_vars, new_forall_vars, true).prog
      val new_forall_bxp = forall_bxp.replace(forall_vars, new_forall_vars, true)
      val new_termlist = termlist.map(_.replace(forall_vars, new_forall_vars, true))

      val bxp_flex_free = detdifference_eq(forall_bxp.free.filter(_.flexiblep), forall_vars) //make forall_bxp static and not contain any forall_vars
      val patsforbs0 = patsforbs ::: new_forall_vars
      val static_bxp_flex_free = DefNewSig.new_static_xov_list(bxp_flex_free, patsforbs0, patsforbs0)
      val bxp_flex_static_eqs = bxp_flex_free.zip(static_bxp_flex_free).map(fs => Eq(fs._1, fs._2))
      // The remaining forall's condition reads its other flexible variables through static copies,
      // and bxp_flex_static_eqs ties each copy to its flexible variable, so that condition keeps
      // its value at the split point.
      val prem2_forall_bxp = forall_bxp.subst(bxp_flex_free, static_bxp_flex_free, true, false)

      val new_forall_fvars = new_forall_vars.filter(_.flexiblep)
      val new_vl = detunion_eq(progvl, new_forall_fvars)
      // Only the flexible fresh variables join the variable list. unch_vars states that each of
      // them has equal primed and double-primed values; it is placed under always for program
      // formulas and conjoined to the rely for rgbox and rgdia.
      val unch_vars = mk_conjunction(new_forall_fvars.map(v => Eq(mkprime(v), mkdprime(v))))

      // Example: forall variables x, y with terms s, t and fresh copies x0, y0 give vl_eq_termli
      // [x0 = s0, y0 = t0], where s0 and t0 are s and t with x and y renamed. other_vl_dis is then
      // x ≠ s ∨ y ≠ t, meaning some instance other than the chosen one.
      val vl_eq_termli = new_forall_vars.zip(new_termlist).map(vt => mkeq(vt._1, vt._2))
      val other_vl_dis = mk_t_f_disjunction(forall_vars.zip(termlist).map(vt => mkneg(mkeq(vt._1, vt._2))))
      // ex_other_vl says some other instance satisfies the condition, and no_other_vl says none
      // does. Both quantify the original names, leaving the fresh copies free for the chosen
      // instance.
      val ex_other_vl = mkex(forall_vars, mk_t_f_con(other_vl_dis, forall_bxp))
      val no_other_vl = mkall(forall_vars, mk_t_f_imp(other_vl_dis, mkneg(forall_bxp)))

      // The split-off instance interleaves with a forall whose condition is the frozen condition
      // plus other_vl_dis, keeping the original body and annotation. optrgfair.get requires the
      // annotation to be present and throws when it is None.
      val prem2_prog =
        mkintpar(GlobalSig.true_op,
          new_forall_prog,
          GlobalSig.true_op,
          mkforall(forall_vars,
            mk_t_f_con(prem2_forall_bxp, other_vl_dis),
            forall_prog,
            forall.optrgfair),
          forall.optrgfair.get,
          PrecLeft)

      // Every branch yields the same three cases: the instance satisfies the condition, other
      // instances remain, or none remain. For Varprogexpr, the right side proves the condition as
      // its own premise and the other two cases as one disjunction with the renamed variables
      // existentially bound; the left side gives three formulas, the first one the negated
      // condition. For rgbox and rgdia, the left side binds them universally and the right side
      // leaves them free.
      phi match {
        // new_varprogexpr2 continues with the instance and the remaining forall in parallel;
        // new_varprogexpr3 continues with the instance alone, for the case with no other instance
        // left.
        case Varprogexpr(_, prog) =>
          val new_varprogexpr2 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(prem2_prog)))
          val new_varprogexpr3 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_forall_prog)))
          // On the antecedent, the instance with a false condition gets its own premise, so three
          // premises result. On the succedent, the two continuations share one premise as a
          // disjunction, so there are two premises.
          if (leftp)
            List(mk_t_f_conjunction(vl_eq_termli :+ mkneg(new_forall_bxp)),
              mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars))),
              mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars))))
          else
            List(mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli :+ new_forall_bxp)),
              mk_t_f_disjunction(List(
                mkex(new_forall_vars, mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars)))),
                mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars)))))))
        // The rely is strengthened with unch_vars; guarantee, invariant, postcondition and
        // exceptions are kept, and only the leading statement of the program is replaced. The
        // rgdia case below also keeps run.
        case rgbox: Rgbox0 =>
          val rely = rgbox.rely
          val guar = rgbox.guar
          val inv = rgbox.inv
          val prog = rgbox.prog
          val psi = rgbox.fma
          val excs = rgbox.exceptions
          val new_rgbox2 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
            prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgbox3 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          if (leftp)
            List(mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
              mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2)),
              mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3)))
          else
            List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
              mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2),
              mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3))
        case rgdia: Rgdia0 =>
          val rely = rgdia.rely
          val guar = rgdia.guar
          val inv = rgdia.inv
          val run = rgdia.run
          val prog = rgdia.prog
          val psi = rgdia.fma
          val excs = rgdia.exceptions
          val new_rgdia2 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run,
            prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgdia3 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          if (leftp)
            List(mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
              mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2)),
              mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3)))
          else
            List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
              mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2),
              mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3))
        // Any other formula shape is rejected with a Usererror.
        case _ =>
          throw Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
      }
    }

  /**
   * Unwind with definedness: the same split as the plain variant, plus one case per possible
   * exception of the condition, in which the leading statement becomes skip followed by a throw of
   * that exception under the exception's condition.
   */
  def modify_tl_forall_unwind_fun(leftp: Boolean) =
    (phi: Expr, termlist: List[Expr], restseq: Seq, devinfo: Devinfo) => {

      val forall = phi.leading_stm_tlphi
      val forall_vars = forall.forallvl
      val forall_prog = forall.prog
      val forallType = GlobalSig.unit_type
      val forall_bxp = forall.simplebxp
      val progvl = phi.vl

      val patsforbs = detunion_eq(phi.vars, restseq.vars)
      val new_forall_vars = DefNewSig.new_xov_list(forall_vars, patsforbs, patsforbs, true) // renamed away
      val new_forall_prog = mkvarprogexpr(progvl, forall_prog).replace(forall_vars, new_forall_vars, true).prog
      val new_forall_bxp = forall_bxp.replace(forall_vars, new_forall_vars, true)
      val new_termlist = termlist.map(_.replace(forall_vars, new_forall_vars, true))

      val bxp_flex_free = detdifference_eq(forall_bxp.free.filter(_.flexiblep), forall_vars) //make forall_bxp static and not contain any forall_vars
      val patsforbs0 = patsforbs ::: new_forall_vars
      val static_bxp_flex_free = DefNewSig.new_static_xov_list(bxp_flex_free, patsforbs0, patsforbs0)
      val bxp_flex_static_eqs = bxp_flex_free.zip(static_bxp_flex_free).map(fs => Eq(fs._1, fs._2))
      val prem2_forall_bxp = forall_bxp.subst(bxp_flex_free, static_bxp_flex_free, true, false)

      val new_forall_fvars = new_forall_vars.filter(_.flexiblep)
      val new_vl = detunion_eq(progvl, new_forall_fvars)
      val unch_vars = mk_conjunction(new_forall_fvars.map(v => Eq(mkprime(v), mkdprime(v))))

      // Exceptions are taken from the original condition, not from the frozen copy used in the
      // remaining forall.
      val (_, epslist) = forall_bxp.deltaEpsilon
      val vl_eq_termli = new_forall_vars.zip(new_termlist).map(vt => mkeq(vt._1, vt._2))
      val other_vl_dis = mk_t_f_disjunction(forall_vars.zip(termlist).map(vt => mkneg(mkeq(vt._1, vt._2))))
      val ex_other_vl = mkex(forall_vars, mk_t_f_con(other_vl_dis, forall_bxp))
      val no_other_vl = mkall(forall_vars, mk_t_f_imp(other_vl_dis, mkneg(forall_bxp)))

      val prem2_prog =
        mkintpar(GlobalSig.true_op,
          new_forall_prog,
          GlobalSig.true_op,
          mkforall(forall_vars,
            mk_t_f_con(prem2_forall_bxp, other_vl_dis),
            forall_prog,
            forall.optrgfair),
          forall.optrgfair.get,
          PrecLeft)

      phi match {
        case Varprogexpr(_, prog) =>
          // one case per exception of the condition: the leading statement throws it
          val eps_elems =
            epslist.map(opeps => mkcon(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))), true)))
          val new_varprogexpr2 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(prem2_prog)))
          val new_varprogexpr3 = mkvarprogexpr(new_vl, prog.repl_leading_stm_nostep(Some(new_forall_prog)))
          // Example with one exception pair: the antecedent variant yields four premises, the
          // three cases followed by the exception case. The succedent variant stays at two
          // premises, with the exception case as a third disjunct of the second.
          if (leftp)
            List(mk_t_f_conjunction(vl_eq_termli :+ mkneg(new_forall_bxp)),
              mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars))),
              mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars)))) ::: eps_elems
          else
            List(mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli :+ new_forall_bxp)), mk_t_f_disjunction(
              mkex(new_forall_vars, mk_t_f_conjunction(bxp_flex_static_eqs ::: vl_eq_termli ::: List(ex_other_vl, new_varprogexpr2, mkalw(unch_vars)))) ::
              mkex(new_forall_vars, mk_t_f_conjunction(vl_eq_termli ::: List(no_other_vl, new_varprogexpr3, mkalw(unch_vars)))) ::
              eps_elems))
        case rgbox: Rgbox0 =>
          val rely = rgbox.rely
          val guar = rgbox.guar
          val inv = rgbox.inv
          val prog = rgbox.prog
          val psi = rgbox.fma
          val excs = rgbox.exceptions
          // one premise per exception of the condition: the leading statement throws it
          val eps_prems =
            epslist.map(opeps => mkimp(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))), true)))
          val new_rgbox2 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv,
            prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgbox3 = mkrgbox(new_vl, mkcon(rely, unch_vars), guar, inv, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          val delta_prems =
            if (leftp)
              List(mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
                mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2)),
                mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3)))
            else
              List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
                mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgbox2),
                mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgbox3))
          // Exception premises come before the three case premises, unlike the program-formula
          // case where they follow them; with k exception pairs there are k + 3 premises.
          eps_prems ::: delta_prems
        case rgdia: Rgdia0 =>
          val rely = rgdia.rely
          val guar = rgdia.guar
          val inv = rgdia.inv
          val run = rgdia.run
          val prog = rgdia.prog
          val psi = rgdia.fma
          val excs = rgdia.exceptions
          // one premise per exception of the condition: the leading statement throws it
          val eps_prems =
            epslist.map(opeps => mkimp(opeps._2, phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, forallType))), true)))
          val new_rgdia2 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run,
            prog.repl_leading_stm_nostep(Some(prem2_prog)), psi, excs)
          val new_rgdia3 = mkrgdia(new_vl, mkcon(rely, unch_vars), guar, inv, run, prog.repl_leading_stm_nostep(Some(new_forall_prog)), psi, excs)
          val delta_prems =
            if (leftp)
              List(mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp)),
                mkall(new_forall_vars, mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2)),
                mkall(new_forall_vars, mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3)))
            else
              List(mkimp(mk_t_f_conjunction(vl_eq_termli), new_forall_bxp),
                mkimp(mk_t_f_conjunction(bxp_flex_static_eqs ::: (vl_eq_termli :+ ex_other_vl)), new_rgdia2),
                mkimp(mk_t_f_conjunction(vl_eq_termli :+ no_other_vl), new_rgdia3))
          eps_prems ::: delta_prems
        case _ =>
          throw Usererror(List("unexpected formula in modify_tl_itlchoose_fun"))
      }
    }

  def tl_forall_unwind_r_test_arg(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo, ruleArgument: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_right(tl_forall_pred _)(seq, goalInfo, devInfo, ruleArgument)

  def tl_forall_unwind_l_test_arg(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo, ruleArgument: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_left(tl_forall_pred _)(seq, goalInfo, devInfo, ruleArgument)

  def tl_forall_unwind_r_test(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo): Testresult =
    RuleGenerator.gen_test_right(tl_forall_pred _)(seq, goalInfo, devInfo)

  def tl_forall_unwind_l_test(seq: Seq, goalInfo: Goalinfo, devInfo: Devinfo): Testresult =
    RuleGenerator.gen_test_left(tl_forall_pred _)(seq, goalInfo, devInfo)

  /**
   * Opens a selection dialog that lists the suggested substitutions by their printed form. The
   * validator checks entered expressions against forallvl in the current signature, and the chosen
   * substitution is returned.
   */
  def get_unwind_vl_instances(forallvl: List[Xov], choices: List[(String, Substlist)], csig: Currentsig): Substlist = {
    val title = "Forall Unwind Variable Instances"
    val lbl = lformat("Enter an expression for each variable of the forall variable list:\n ~%~A~%", forallvl)
    select_elem(title, lbl, choices, new SubstlistValidator(forallvl, forallvl, csig), false)
  }

  /**
   * Unwind for the formula at loc: chooses the modify function, finds the forall statement of the
   * principal formula, obtains one term per forall variable, and builds one premise per returned
   * formula.
   */
  def tl_forall_unwind_rule_arg(loc: Fmaloc)(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo, ruleArgument: Rulearg): Ruleresult = {
    val rulename = if (loc.rightlocp) "tl forall unwind right" else "tl forall unwind left"
    val modify_fun =
      if (GlobalOptions.tlwithdefinedness) modify_tl_forall_unwind_fun(loc.leftlocp)
      else modify_tl_forall_unwind_fun_nodelta(loc.leftlocp)

    val fpos = RuleGenerator.getFmaPos(loc, ruleArgument)
    val oldexpr = seq.select_fpos(fpos)

    // Both values fail unless the formula is a temporal program formula; the forall is taken as
    // the leading statement of its leading sequential part.
    val forallvl = if (oldexpr.tlprogfmap) oldexpr.leading_seq_stm_phi.leading_stm.forallvl else fail
    val forallbxp = if (oldexpr.tlprogfmap) oldexpr.leading_seq_stm_phi.leading_stm.simplebxp else fail
    // Suggested instances are searched for as witnesses of the existential over the forall
    // variables and their condition, from the other antecedent formulas of the goal.
    val subst_expr = mkex(forallvl, forallbxp)
    // The search sequent keeps the goal's antecedent without the principal formula and has the
    // existential as its only succedent formula, so instances that witness it from the antecedent
    // become suggestions.
    val substseq = mkseq(seq.remove_fpos(fpos).ant, List(subst_expr))

    // abortedp is set when the search for instances was stopped
    val ((substs, closingp), abortedp) = try {
      (if (devInfo.devinfosysinfo.sysoptions.usebasicrulesp) (Nil, false)
       else if (forallvl.isEmpty) (Nil, true)
       else Quants.match_quant_subst_both(substseq, 1, subst_expr, forallvl, devInfo, Nil, false),
       false)
    }
    catch {
      // A stopped search leaves no suggestions and sets abortedp. No search runs when basic rules
      // are selected or the variable list is empty.
      case Stoperror => ((Nil, false), true)
    }

    val csig = devInfo.get_unitinfo.unitinfocursig
    // A term list in the rule argument is used as given, which skips the dialog; otherwise the
    // terms of the substitution the user picks or enters are used.
    val termlist = if (ruleArgument.termlistargp) ruleArgument.thetermlist else
      get_unwind_vl_instances(forallvl, substs.map(sl => (RuleIO.print_substlist_plus(sl, forallvl), sl)), csig).sutermlist

    val newexpr = modify_fun(oldexpr, termlist, seq.remove_fpos(fpos), devInfo)
    // Each formula returned by modify_fun replaces the principal formula in a copy of the goal, so
    // the premise count equals the list length.
    val premises = for (p <- newexpr) yield seq.repl(fpos, p)

    val tree = mkvtree(seq, premises, Text(rulename))
    // Termlistarg records the chosen terms, so a later call given this argument takes them without
    // opening the dialog; Fmaposrestarg records the position.
    Ruleresult(rulename, tree, Refineredtype, Termlistarg(termlist), Fmaposrestarg(fpos), testResult)
  }

  /**
   * The right and left entry points fix loc to Rightloc or Leftloc for the shared rule_arg
   * function.
   */
  def tl_forall_unwind_r_rule(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_right("tl forall unwind right", tl_forall_pred _, tl_forall_unwind_rule_arg(Rightloc) _)(seq, goalInfo, testResult, devInfo)

  def tl_forall_unwind_l_rule(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_left("tl forall unwind left", tl_forall_pred _, tl_forall_unwind_rule_arg(Leftloc) _)(seq, goalInfo, testResult, devInfo)

  def update_tl_forall_unwind_r_rule(tree: Tree, goalInfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalInfo, rulerestarg)

  def update_tl_forall_unwind_l_rule(tree: Tree, goalInfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalInfo, rulerestarg)

  /**
   * Holds for an rgbox or rgdia formula whose leading sequential statement is a forall with a call
   * body and a fourth component present, whose invariant mentions none of the forall variables,
   * and whose call has RG lemmas: exactly one when check_unique_lemma is set, at least one
   * otherwise. The fallback of orl is false.
   */
  def tl_forall_lemma_pred(check_unique_lemma: Boolean)(phi: Expr, devinfo: Devinfo) = {
    orl({
      if (phi.rgboxp || phi.rgdiap) {
        phi.leading_seq_stm_phi match {
          case Forall(forallvl, _, call: Call, Some(_)) =>
            if (detintersection_eq(phi.inv.allvars, forallvl).nonEmpty) fail
            // Whether phi is an rgdia is passed to the lemma lookup along with the call.
            val thms = RGLemma.getRgLemmaForCall(call, devinfo, phi.rgdiap)

            if (check_unique_lemma)
              thms.size == 1
            else
              thms.nonEmpty
          case _ =>
            false
        }
      } else false
    }, false)
  }
}
