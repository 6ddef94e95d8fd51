/*
 * Applies the assert rule to a formula whose leading statement carries assertions, on either side
 * of a sequent. assert_pred decides whether the rule applies. modify_assert_fun turns the formula
 * into two new formulas built from the assume and assert assertions that are in scope.
 * gen_assert_rule_arg builds a two-premise proof step from them. assert_update_fun later rebuilds
 * the goal info of each premise from the stored formula position, and tells the establish case
 * apart by the shape of the second premise.
 */
package kiv.rule

import kiv.expr._
import kiv.prog.Annotated
import kiv.prog.Assertion
import kiv.prog.Labeled3
import kiv.prog.SpecAssertions
import kiv.proof.{Goalinfo, Seq, Tree, TreeConstrs}
import kiv.kivstate.Devinfo
import kiv.rule.AnnotationRule.getAssertionsInScope
import kiv.rule.RuleGenerator._
import kiv.util.Basicfuns.fail
import kiv.util.Typeerror


object AssertRule {
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] = generic_update_fun(tree,goalinfo,restargs)

  // ################### assert ########################
  def assert_pred(e : Expr, devinfo: Devinfo) : Boolean = {
    if (!e.WPFmap) return false
    val stm = e.leading_seq_stm_phi
    val sysinfo=devinfo.devinfosysinfo
    val unitname = sysinfo.sysunitname.name
    // Annotated statements supply their own list, and a Labeled3 statement looks up spec
    // assertions by label, procedure and substitution. Any other statement yields no assertions,
    // so the rule does not apply.
    val assertions:List[Assertion] = stm match {
      case annotated: Annotated =>
        annotated.assertionlist
      case labeled: Labeled3 =>
        SpecAssertions.specassertionsforlabel(labeled.label,labeled.proc,labeled.substlist,devinfo)
      case _ => Nil
    }
    // take only those assertions that are active at the moment,
    // test whether one of these assertions can be an intermediate cut.
    val (assertions_inscope,_) = getAssertionsInScope(devinfo.devinfosysinfo.proofname,unitname,assertions,false)
    // The rule applies once at least one in-scope assertion can serve as a cut.
    if (assertions_inscope.exists(_.anycutassertp)) true else false
  }

  /**
   * With assume A and assert B, the left case yields A ∧ ¬B and A ∧ phi'. The right case yields A
   * → B and (A ∧ B) → phi', where phi' is the formula without the annotation.
   */
  def modify_assert_fun(leftp : Boolean)(phi0 : Expr, restseq : Seq, devinfo: Devinfo) : (List[Expr], Boolean) = 
  {
    val phi = phi0.asInstanceOf[WPFma]
    val stm = phi.leading_seq_stm_phi
    val sysinfo = devinfo.devinfosysinfo
    val unitname = sysinfo.sysunitname.name
    val (optprog,assertions)=stm match {
      case annotated: Annotated => (annotated.optProg,annotated.assertionlist)
      // Any statement other than Annotated raises fail here.
      case _ => throw fail
    }
    // take only those assertions that are active at the moment
    val (assertions_inscope,_) = getAssertionsInScope(sysinfo.proofname,unitname,assertions,false)
    // get cut formula.
    val (assumeformulas,assertformulas) = assertions_inscope.partition(_.assumeassertp)
    // Assume assertions become the hypothesis and all others the claim, each conjoined. For
    // example, asserts p and q with assume r give assertfma p ∧ q and assumefma r.
    val assertfma = FormulaFct.mk_t_f_conjunction(assertformulas.map(_.cutfma))
    // If any non-assume assertion asks to be established, gen_assert_rule_arg builds a different
    // second premise.
    val doestablish = assertformulas.exists(_.establishassertp)
    val assumefma = FormulaFct.mk_t_f_conjunction(assumeformulas.map(_.cutfma))
    // calculate new formula, that is without the Annotated prefix.
    val newphi = if (!optprog.isEmpty) {
      phi match {
	    case Boxe(_,a,e) => Boxe(optprog.get,a,e)
	    case Diae(_,a,e) => Diae(optprog.get,a,e)
   	    case Sdiae(_,a,e) => Sdiae(optprog.get,a,e)
      }
    } else phi.repl_leading_stm_wpfma(None)
    // the first entry in the return tuple is the list of new cuts
    // the second entry says whether the assert should be established
    (if (leftp) List(FormulaFct.mk_t_f_con(assumefma, FormulaFct.mk_t_f_neg(assertfma)),
		          FormulaFct.mk_t_f_con(assumefma,newphi))
    else List(FormulaFct.mk_t_f_imp(assumefma,assertfma),
	          FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(assumefma,assertfma),newphi)), doestablish)
  }

 
  def assert_r_test_arg(seq:Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg:Rulearg) : Testresult =
    gen_test_arg_right(assert_pred)(seq, goalinfo, devinfo, rulearg)

  def assert_l_test_arg(seq:Seq, goalinfo : Goalinfo, devinfo : Devinfo, rulearg:Rulearg) : Testresult =
    gen_test_arg_left(assert_pred)(seq, goalinfo, devinfo, rulearg)

  def assert_r_test(seq:Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    gen_test_right(assert_pred)(seq, goalinfo, devinfo)

    def assert_l_test(seq:Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    gen_test_left(assert_pred)(seq, goalinfo, devinfo)

  def gen_assert_rule_arg(loc : Fmaloc, ruleName : String, modifyFun : (Expr, Seq, Devinfo) => (List[Expr], Boolean)) : RuleArgFun =
    (seq: Seq, goalinfo : Goalinfo, testresult : Testresult,
     devinfo : Devinfo, rulearg:Rulearg) => {
      // The formula position comes from the rule argument, and the formula is rewritten against
      // the sequent with that formula removed.
      val theFmapos = getFmaPos(loc, rulearg)
      val oldexpr = seq.select_fpos(theFmapos)
      val (newexprs, doestablish) = modifyFun(oldexpr, seq.remove_fpos(theFmapos), devinfo)
      // Normally each new formula replaces the old one at the same position, giving one premise
      // per formula.
      val prems = if (!doestablish) {
		newexprs.map((newexpr) => seq.repl(theFmapos, newexpr))
      } else {
		/**
		 * Establishing expects exactly two formulas. The second stands alone in a premise on the
		 * formula's own side, so it must hold without the other formulas of the sequent.
		 */
		val (phi1, phi2) = newexprs match { case List(a, b) => (a, b) }
		List(seq.repl(theFmapos, phi1), if (loc.leftlocp) Seq(List(phi2), Nil) else Seq(Nil, List(phi2)))
      }
      // The position is stored as the rest argument so that the update functions can locate the
      // rewritten formula again.
      val tree = TreeConstrs.mkvtree(seq, prems, new kiv.proof.Text(ruleName))
      Ruleresult(ruleName, tree, Refineredtype, rulearg, Fmaposrestarg(theFmapos), testresult)
    }

  def assert_r_rule_arg(seq:Seq, goalinfo : Goalinfo, testresult : Testresult, 
                devinfo : Devinfo, rulearg:Rulearg) : Ruleresult =
    gen_assert_rule_arg(Rightloc,"assert right", modify_assert_fun(false) _)(seq, goalinfo, testresult, devinfo, rulearg)

  def assert_l_rule_arg(seq:Seq, goalinfo : Goalinfo, testresult : Testresult, 
                devinfo : Devinfo, rulearg:Rulearg) : Ruleresult =
    gen_assert_rule_arg(Leftloc,"assert left", modify_assert_fun(true) _)(seq, goalinfo, testresult, devinfo, rulearg)

  def assert_r_rule(seq:Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = 
      // Delegates to assert_r_rule_arg through gen_rule_right, with assert_pred as the
      // applicability check.
      gen_rule_right("assert right",assert_pred,assert_r_rule_arg)(seq, goalinfo, testresult,devinfo)

  def assert_l_rule(seq:Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult = 
      gen_rule_left("assert left",assert_pred,assert_l_rule_arg)(seq, goalinfo, testresult,devinfo)

  // update:

  def assert_update_fun(tree : Tree, info : Goalinfo, rest : Rulerestarg) : List[Goalinfo] = {
    val thePos = rest.thefmaposrestarg
    // A second premise holding exactly one formula marks the establish case, matching the
    // lone-formula premise built in gen_assert_rule_arg.
    val doestablish = tree.prems(1).ant.length+tree.prems(1).suc.length==1
    // That lone formula must be on the side of the original position: the antecedent for left and
    // the succedent for right.
    if (doestablish && !(thePos.theloc.leftlocp == (tree.prems(1).ant.length==1))) throw Typeerror("Ilegal second premise of assert rule")
    val lng = List.range(1, tree.prems.length+1)
    lng.map((i) =>
	      {
            // copy-info
            val goalinfo = if (i==2 && doestablish) {
              if (thePos.theloc.leftlocp)
		        // Positions are 1-based, hence thepos-1. The establish premise keeps only the info
		        // of the rewritten formula.
		        info.copy(antfmainfos=List(info.antfmainfos(thePos.thepos-1)), sucfmainfos= List())
              else
		        info.copy(antfmainfos=List(), sucfmainfos = List(info.sucfmainfos(thePos.thepos-1)))
            }
            // rotating-info
            else info.rotate_info(List(thePos))
            // Each goal info records which premise of the rule it belongs to, numbered from 1.
            goalinfo.setFromrule(i)
	      }
	    )
  }

  /**
   * Both sides share assert_update_fun, which reads the side from the stored position.
   */
  def update_assert_r_rule(t : Tree, goalinfo : Goalinfo, rest : Rulerestarg) : List[Goalinfo] = assert_update_fun(t,goalinfo,rest) 
  def update_assert_l_rule(t : Tree, goalinfo : Goalinfo, rest : Rulerestarg) : List[Goalinfo] = assert_update_fun(t,goalinfo,rest) 
}
