/*
 * Implements sequent rules that remove a leading nondeterministic or, or a leading choose
 * statement, from a dynamic-logic formula in the antecedent or succedent. Each rule has a plain
 * test and rule that search one side, and argument forms that take an explicit formula position;
 * the plain or rules find a position and then call the argument form. The modify functions rewrite
 * one formula and are handed to the generic generators of RuleGenerator, which apply them at that
 * position. The side together with the operator (box, strong diamond or diamond) picks the shape
 * of the result.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.signature._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

import kiv.rule.RuleIO._
import kiv.rule.RuleGenerator._


object ChooseRule {

  /* ----------------------------- or rules ------------------------------------- */
 
  /* or l and r */

  def or_splitr_test_phi(phi: Expr): Boolean =
    // Box and strong-diamond formulas qualify; modify_dl_or_fun turns them into two formulas on
    // the succedent and into one conjunction on the antecedent.
    if (phi.boxp || phi.sdiap) {
      val prg = phi.leading_seq_stm_phi
      prg.porp || prg.itlporp
    } else false

  def or_splitl_test_phi(phi: Expr): Boolean =
    // Only diamonds qualify, the counterpart of or_splitr_test_phi; modify_dl_or_fun turns them
    // into two formulas on the antecedent and into one disjunction on the succedent.
    if (phi.diap) {
      val prg = phi.leading_seq_stm_phi
      prg.porp || prg.itlporp
    } else false
  
  /**
   * Replaces the leading or by each branch in turn, so phi1 and phi2 keep the rest of the formula.
   * leftp is true for the antecedent. When the diamond flag equals leftp (diamond on the left, box
   * on the right), both formulas are returned separately. A non-diamond on the left gives
   * Con(phi1, phi2), and a diamond on the right gives Dis(phi1, phi2). Example: [a or b] q on the
   * right gives [a] q and [b] q.
   */
  def modify_dl_or_fun(leftp: Boolean)(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] =
  {
    val phi = phi0.asInstanceOf[WPFma]
    val alpha = phi.leading_seq_stm_phi
    // Raises Typeerror before prog1 and prog2 are read if the leading statement is neither kind of
    // or.
    if (!alpha.porp && !alpha.itlporp) throw Typeerror(List("Program is not a (program) or in modify_dl_or_fun"))
    val phi1 = phi.repl_leading_stm_wpfma(Some(alpha.prog1))
    val phi2 = phi.repl_leading_stm_wpfma(Some(alpha.prog2))
    if (phi.diap == leftp) List(phi1, phi2)
    else if (leftp) List(Con(phi1, phi2)) else List(Dis(phi1, phi2))
  }

  def or_r_test[A,B](seq: Seq, goalinfo: A, devinfo: B): Testresult =
    if (seq.suc.exists(or_splitl_test_phi)) Oktestres else Notestres
  def or_split_r_test[A,B](seq: Seq, goalinfo: A, devinfo: B): Testresult = 
    if (seq.suc.exists(or_splitr_test_phi)) Oktestres else Notestres      

  def or_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // && binds tighter than ||. So this accepts an empty argument with a nonzero main succedent
    // formula number whose first succedent formula qualifies, or a right-side formula position
    // whose formula qualifies.
    if (arg.emptyargp && goalinfo.sucmainfmano != 0 && or_splitl_test_phi(seq.suc.head) || arg.fmaposargp && arg.thefmapos.theloc.rightlocp &&
      orl(or_splitl_test_phi(seq.select_fpos(arg.thefmapos)), false)) Oktestres else Notestres

  def or_split_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = 
    if (arg.emptyargp && goalinfo.sucmainfmano != 0 && or_splitr_test_phi(seq.suc.head) || arg.fmaposargp && arg.thefmapos.theloc.rightlocp &&
      orl(or_splitr_test_phi(seq.select_fpos(arg.thefmapos)), false)) Oktestres else Notestres

  def or_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // false makes modify_dl_or_fun treat the formula as a succedent formula.
    gen_rule_arg_nosplit(Rightloc, "or right", modify_dl_or_fun(false)_)(seq, goalinfo, testres, devinfo, arg)

  def or_split_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = 
    // The rewrite is the same as in or_r_rule_arg; what it produces depends on which test chose
    // the position.
    gen_rule_arg_nosplit(Rightloc, "or split right", modify_dl_or_fun(false)_)(seq, goalinfo, testres, devinfo, arg)
  
  def or_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult  = {
    // get_position picks a succedent formula passing the diamond test; it becomes a right-side
    // Fmaposarg, so one code path serves both entry points.
    val pos = get_position(seq.suc, "or right", or_splitl_test_phi)
    val the_pos = Fmapos(Rightloc, pos)
    or_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  def or_split_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = get_position(seq.suc, "or split right", or_splitr_test_phi)
    val the_pos = Fmapos(Rightloc, pos)
    or_split_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  /**
   * On the antecedent the roles swap. or left looks for a box or strong diamond, which becomes a
   * conjunction; or split left looks for a diamond, which is split into two formulas.
   */
  def or_l_test[A,B](seq: Seq, goalinfo: A, devinfo: B): Testresult =
    if (seq.ant.exists(or_splitr_test_phi)) Oktestres else Notestres
  def or_split_l_test[A,B](seq: Seq, goalinfo: A, devinfo: B): Testresult =
    if (seq.ant.exists(or_splitl_test_phi)) Oktestres else Notestres      

  def or_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // The same precedence applies as in or_r_test_arg, but it checks the antecedent and left-side
    // positions.
    if (arg.emptyargp && goalinfo.antmainfmano != 0 && or_splitr_test_phi(seq.ant.head) || arg.fmaposargp && arg.thefmapos.theloc.leftlocp &&
      orl(or_splitr_test_phi(seq.select_fpos(arg.thefmapos)), false)) Oktestres else Notestres

  def or_split_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp && goalinfo.antmainfmano != 0 && or_splitl_test_phi(seq.ant.head) || arg.fmaposargp && arg.thefmapos.theloc.leftlocp &&
      orl(or_splitl_test_phi(seq.select_fpos(arg.thefmapos)), false)) Oktestres else Notestres

  def or_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // true marks the antecedent side for modify_dl_or_fun.
    gen_rule_arg_nosplit(Leftloc, "or left", modify_dl_or_fun(true)_)(seq, goalinfo, testres, devinfo, arg)

  def or_split_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_arg_nosplit(Leftloc, "or split left", modify_dl_or_fun(true)_)(seq, goalinfo, testres, devinfo, arg)

  def or_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = get_position(seq.ant, "or left", or_splitr_test_phi)
    val the_pos = Fmapos(Leftloc, pos)
    or_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  def or_split_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = get_position(seq.ant, "or split left", or_splitl_test_phi)
    val the_pos = Fmapos(Leftloc, pos)
    or_split_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
  }

  /* ------------------------------------- choose ------------------------------------------------------------------------ */
  
  def dl_choose_pred(phi: Expr, devinfo: Devinfo) = phi.WPFmap && (phi.leading_seq_stm_phi.choosep || phi.leading_seq_stm_phi.itlchoosep)

  /**
   * Rewrites a leading choose with variables xs, condition psi, body alpha and alternative beta.
   * Each result entry is a formula together with xs and their new names newxs, passed on to
   * gen_rule_rename_arg_nosplit. Entries whose xs are bound by a quantifier inside the formula
   * carry empty lists. Side and operator give four shapes: left diamond, left box or strong
   * diamond, right box or strong diamond, right diamond.
   */
  def modify_dl_choose_fun(leftp: Boolean): (Expr, Seq, Devinfo) => List[(Expr, List[Xov], List[Xov])] =
    (phi0: Expr, restseq: Seq, devinfo: Devinfo) => {
    val phi = phi0.asInstanceOf[WPFma]
    // phi1 is phi with the choose removed, the remainder that follows it; mkcprogfma later puts
    // alpha in front of it.
    val phi1 = phi.repl_leading_stm_wpfma(None)
    val exceptions1 = phi.exceptions
    val choose = phi.leading_seq_stm_phi
    val chooseType = choose.typ
    val xs = choose.choosevl
    val psi = choose.simplebxp
    val alpha = choose.prog
    val beta = choose.prog2
    // forbs holds all variables of phi and of the rest of the sequent and is passed as the
    // forbidden set for the new names.
    val forbs = detunion_eq(phi.allvars, restseq.allvars)
    val newxs = Variables.get_new_static_vars_if_needed(xs, detunion_eq(phi.vars, restseq.vars), forbs, devinfo, true)
    // Only the remainder and the exception formulas are renamed from xs to newxs; alpha itself is
    // not renamed here.
    val new_phi1 = phi1.replace(xs, newxs, true)
    val new_exceptions1 = exceptions1.map(_.replace(xs, newxs, true))
    val new_phi = ProgFct.mkcprogfma(phi)(alpha, new_phi1, new_exceptions1)
    val new_beta = phi.repl_leading_stm_wpfma(Some(beta))
    // deltapsi is conjoined with psi or its negation in every case. psi.deltaEpsilon._2 supplies
    // the (thrown operation, condition) pairs from which the throw cases are built, each using a
    // Throw0 of the choose's type.
    val deltapsi = psi.delta
    if (leftp) {
      // Left side with a diamond (neither box nor strong diamond): the alpha case, the beta case
      // and the throw cases are separate entries.
      if (!phi.boxp && !phi.sdiap) {
        val alpha_case_fma = FormulaFct.mk_t_f_con(deltapsi, FormulaFct.mk_t_f_con(psi, new_phi))
        val beta_case_fma = FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_all(xs,
                  FormulaFct.mk_t_f_con(deltapsi, FormulaFct.mk_t_f_neg(psi))), new_beta)
        val epsilon_of_psi = psi.deltaEpsilon._2
        val throw_disjunction = FormulaFct.mk_t_f_disjunction(epsilon_of_psi.map{case (thrown_op,exception_condition) => 
          val throwfma = phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op,chooseType)))
          FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_ex(xs,exception_condition),throwfma)})
        // The beta entry is dropped when beta is abort, leaving two entries instead of three; only
        // the alpha entry carries xs and newxs.
        List((alpha_case_fma, xs, newxs)) :::
          (if (beta.abortp) Nil else List((beta_case_fma, List[Xov](), List[Xov]()))) :::
          List((throw_disjunction, List[Xov](), List[Xov]()))
      } else
      {
        // Left side with a box or strong diamond: all cases are joined into one conjunction, and
        // xs is bound by quantifiers, so no renaming pair is passed.
        val epsilon_of_psi = psi.deltaEpsilon._2
        val throw_conjunction = FormulaFct.mk_t_f_conjunction(epsilon_of_psi.map{case (thrown_op,exception_condition) => 
          val throwfma = phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op,chooseType)))
          FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_ex(xs,exception_condition),throwfma)})
        val alpha_case_fma = FormulaFct.mk_t_f_all(xs, FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(deltapsi, psi), new_phi))
        val beta_case_fma = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_all(xs,  FormulaFct.mk_t_f_con(deltapsi, FormulaFct.mk_t_f_neg(psi))), new_beta)
        List((FormulaFct.mk_t_f_conjunction(List(alpha_case_fma,beta_case_fma,throw_conjunction)), List[Xov](), List[Xov]()))
      }
    }
    else
      // Right side with a box or strong diamond: each case is its own entry, two plus one per
      // thrown-operation pair, so two pairs give four entries. Only the alpha implication leaves
      // xs free and carries xs and newxs.
      if(phi.boxp || phi.sdiap){
        val alpha_case_fma = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(deltapsi, psi), new_phi)
        val beta_case_fma = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_all(xs, FormulaFct.mk_t_f_con(deltapsi, FormulaFct.mk_t_f_neg(psi))), new_beta)
        val epsilon_of_psi = psi.deltaEpsilon._2
        val throw_prems = epsilon_of_psi.map {
          case (thrown_op, exception_condition) =>
            val throwfma = phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op,chooseType)))
            val fma = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_ex(xs, exception_condition), throwfma)
            (fma, List[Xov](), List[Xov]())
        }
        List((alpha_case_fma, xs, newxs)) ::: List((beta_case_fma, List[Xov](), List[Xov]())) ::: throw_prems
      } else {
        // Right side with a diamond: one disjunction of the alpha, beta and throw cases, with xs
        // existentially bound in the alpha case.
        val epsilon_of_psi = psi.deltaEpsilon._2
        val throw_disjunction = FormulaFct.mk_t_f_disjunction(epsilon_of_psi.map{case (thrown_op,exception_condition) => 
          val throwfma = phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op,chooseType)))
          FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_ex(xs,exception_condition),throwfma)})
        val alpha_case_fma = FormulaFct.mk_t_f_ex(xs, FormulaFct.mk_t_f_con(deltapsi, FormulaFct.mk_t_f_con(psi, new_phi)))
        // Unlike new_beta, this beta also has its program renamed from xs to newxs, and it is
        // followed by the renamed remainder and exceptions.
        val fully_renamed_beta =
          ProgFct.mkcprogfma(phi)(beta.replace_prog(xs, newxs, true), new_phi1, new_exceptions1)
        // An aborting beta contributes false, so only the alpha and throw cases can make the
        // disjunction true.
        val beta_case_fma = if(beta.abortp) GlobalSig.false_op else FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_all(xs,
            FormulaFct.mk_t_f_con(deltapsi, FormulaFct.mk_t_f_neg(psi))), fully_renamed_beta)
        List((FormulaFct.mk_t_f_dis(alpha_case_fma, FormulaFct.mk_t_f_dis(beta_case_fma, throw_disjunction)), xs, newxs))
      }
  }

  def dl_choose_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    // The four choose tests reuse the generic side tests with dl_choose_pred, which accepts a
    // formula passing WPFmap whose leading statement is choose or itlchoose.
    gen_test_arg_right(dl_choose_pred)(seq, goalinfo, devinfo, arg)

  def dl_choose_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg_left(dl_choose_pred)(seq, goalinfo, devinfo, arg)

  def dl_choose_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_right(dl_choose_pred)(seq, goalinfo, devinfo)

  def dl_choose_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    gen_test_left(dl_choose_pred)(seq, goalinfo, devinfo)

  def dl_choose_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    // false selects the succedent shapes of modify_dl_choose_fun; the generator receives the
    // formulas with their xs/newxs pairs.
    gen_rule_rename_arg_nosplit(Rightloc, "choose right", modify_dl_choose_fun(false))(seq, goalinfo, testres, devinfo, arg)

  def dl_choose_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_rename_arg_nosplit(Leftloc, "choose left", modify_dl_choose_fun(true))(seq, goalinfo, testres, devinfo, arg)

  def dl_choose_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    // gen_rule_right is given the rule name, dl_choose_pred and dl_choose_r_rule_arg, so the plain
    // rule and the argument rule share one rewrite.
    gen_rule_right("choose right", dl_choose_pred, dl_choose_r_rule_arg)(seq, goalinfo, testres, devinfo)

  def dl_choose_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_left("choose left", dl_choose_pred, dl_choose_l_rule_arg)(seq, goalinfo, testres, devinfo)

  def update_dl_choose_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    // Both sides use the same generic goal-info update.
    generic_update_fun(tree, goalinfo, rulerestarg)

  def update_dl_choose_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
    generic_update_fun(tree, goalinfo, rulerestarg)
  
}
