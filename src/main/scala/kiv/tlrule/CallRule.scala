/*
 * Replaces a leading procedure call in a temporal formula on either side of a sequent by the
 * call's computed result. tl_call_pred says whether a formula qualifies, and the generic
 * RuleGenerator wrappers use it to find candidate positions for the tests and the argument-free
 * rules. modify_tl_call_fun builds one or more replacement formulas. Each *_rule_arg function
 * turns these into one premise sequent per formula and passes the procedure's declaration on to
 * the simplifier.
 */
package kiv.tlrule

import kiv.rule._
import kiv.kivstate.Devinfo
import kiv.proof.{Seq, Tree, Goalinfo, Text}
import kiv.proof.TreeConstrs.mkvtree
import kiv.prog.{Throw0, Anydeclaration}
import kiv.expr.{Expr, Op, Rgbox0, Rgdia0, Varprogexpr}
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_conjunction, mk_t_f_disjunction, mk_t_f_imp}
import kiv.simplifier.CsimpDeclaration
import kiv.util.{GlobalOptions, Primitive, Basicfuns, Usererror}
import Primitive._
import Basicfuns._
import kiv.tl.TLFct.{compute_call_result, test_callable}
import RuleGenerator._

object CallRule {
  
  def tl_call_pred(phi: Expr, devinfo: Devinfo): Boolean = {
    // Yields true when test_callable completes for phi; the tuple it returns is discarded here.
    // Otherwise orl falls back to false.
    orl(
      {test_callable(phi, devinfo, true, false, true); true},
      false)
  }
  
  def modify_tl_call_fun(phi: Expr, restseq: Seq, devinfo: Devinfo, leftp: Boolean): (Anydeclaration, List[Expr]) = {
    val alpha = phi.leading_stm_tlphi
    val seqallvars = restseq.allvars
    val seqvars = restseq.vars
    // topys and topzs are handed unchanged to compute_call_result.
    val (pdecl, topys, topzs) = test_callable(phi, devinfo, true, false, true)
    val sysinfo = devinfo.devinfosysinfo
    val lemname = sysinfo.proofname
    val specname = sysinfo.sysunitname.name
    // Each parameter yields a pair: a delta formula and a list of (operation, epsilon) entries.
    // The deltas are conjoined into fulldelta.
    val deltaepslist = alpha.apl.allparamsAsExprs.map(_.deltaEpsilon)
    val callType = alpha.proc.proctype.resulttype
    
    val fulldelta = mk_t_f_conjunction(fsts(deltaepslist))
    // merge the epsilon lists of all parameters, disjoining entries with the same operation
    val epslist = {
      // Worked example: folding the lists [(a,e1)] and [(a,e2),(b,e3)] gives [(a,e1∨e2),(b,e3)].
      // Operations already collected keep their position, and new ones are appended in the order
      // they first appear.
      def f(base: List[(Op, Expr)], oelems: List[(Op, Expr)]) = {
         val newoelems = oelems.filter(oe => !base.exists(boe => boe._1 == oe._1))
         base.map(boe => {
             val addoe=oelems.find(oe=>boe._1==oe._1)
             if(!addoe.isEmpty) (boe._1,mk_t_f_disjunction(List(boe._2,addoe.get._2)))
             else boe
             }) ::: newoelems
      }
      // Starts from an empty list, so a call with no parameters gives an empty epslist.
      snds(deltaepslist).foldLeft(List[(Op,Expr)]())(f)
    }
    
    // exphi is phi with the leading call replaced by its result; leftp tells compute_call_result
    // which side of the sequent phi is on.
    val exphi = compute_call_result(phi,pdecl,specname,lemname,topys,topzs,seqvars,seqallvars,true, leftp)
    
    // Without definedness, premlist stays Nil, and the result is just the single formula exphi.
    val premlist = if (!GlobalOptions.tlwithdefinedness) Nil else 
      phi match {
        // Gives one formula that is a disjunction. With epslist [(a,e1)] it is (fulldelta ∧ exphi)
        // ∨ (e1 ∧ phi with its leading statement replaced by a throw of a).
        case _: Varprogexpr => {
          val eps_elems = epslist.map(opeps => mk_t_f_con(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1, callType)),true)))
          val delta_elem = mk_t_f_con(fulldelta,exphi)
     	  val expr1 = mk_t_f_disjunction(delta_elem :: eps_elems)
     	  List(expr1)
        }
        // Gives separate implications, which become separate premises. Two epsilon entries give
        // three premises, and the delta premise comes last.
        case _: Rgbox0 => {
          val eps_prems = epslist.map(opeps => mk_t_f_imp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1, callType)),true)))
          val delta_prem = mk_t_f_imp(fulldelta,exphi)
          eps_prems ::: List(delta_prem)
        }
        case _: Rgdia0 => {
          val eps_prems = epslist.map(opeps => mk_t_f_imp(opeps._2,phi.repl_leading_stm_phi(Some(Throw0(opeps._1, callType)),true)))
          val delta_prem = mk_t_f_imp(fulldelta,exphi)
          eps_prems ::: List(delta_prem)
        }
        // With definedness on, only these three formula kinds are handled; any other one raises a
        // Usererror.
        case _ => throw new Usererror(List("unexpected formula in modify_tl_let_fun"))
      }

    if (GlobalOptions.tlwithdefinedness) 
      (pdecl, premlist)
    else 
      (pdecl, List(exphi))
  }
  
  
  /* ---------------------------------------------------------------------------------------- */
  /* call rule 
  *
  * Replaces a leading procedure call in a temporal formula on the
  * left or right side of the sequent by the result of the call.
  */
  
  
  def tl_call_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    // The four tests share tl_call_pred and differ only in sequent side and in whether a position
    // argument is supplied.
    gen_test_arg_right(tl_call_pred)(x0, x1, x2, x3)
  def tl_call_l_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    gen_test_arg_left(tl_call_pred)(x0, x1, x2, x3)
  def tl_call_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_right(tl_call_pred)(x0, x1, x2)
  def tl_call_l_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    gen_test_left(tl_call_pred)(x0, x1, x2)

  def tl_call_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    // The formula at fpos is replaced in a copy of seq once for each formula in reslist, so the
    // tree gets that many premises.
    val fpos = arg.thefmapos
    val drf = seq.select_fpos(fpos)
    val (udecl, reslist) = modify_tl_call_fun(drf, seq, devinfo, false)
    val resseqs = reslist.map(res => seq.repl(fpos, res))
    val tree = mkvtree(seq, resseqs, Text("tl call right"))
    // The precondition and procedure declaration from test_callable are passed to the simplifier
    // through CsimpDeclaration.
    Ruleresult("tl call right", tree, Refineredtype, arg, Fmaposrestarg(fpos), Simplifierresult(List(CsimpDeclaration(udecl.pre, udecl.declprocdecl))))  
  }

  def tl_call_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = arg.thefmapos
    val drf = seq.select_fpos(fpos)
    // Same as the right rule, except that leftp is true, so the result is computed for an
    // antecedent formula.
    val (udecl, reslist) = modify_tl_call_fun(drf, seq, devinfo, true)
    val resseqs = reslist.map(res => seq.repl(fpos, res))
    val tree = mkvtree(seq, resseqs, Text("tl call left"))
    Ruleresult("tl call left", tree, Refineredtype, arg, Fmaposrestarg(fpos), Simplifierresult(List(CsimpDeclaration(udecl.pre, udecl.declprocdecl))))  
  }
  
  
  def tl_call_r_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    // Lets gen_rule_right pick a matching right-side formula via tl_call_pred, then delegates to
    // tl_call_r_rule_arg.
    gen_rule_right("tl call right", tl_call_pred, tl_call_r_rule_arg)(x0, x1, x2, x3)
  
  def tl_call_l_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    gen_rule_left("tl call left", tl_call_pred, tl_call_l_rule_arg)(x0, x1, x2, x3)
 
  /**
   * Both update functions defer entirely to generic_update_fun.
   */
  def update_tl_call_r_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = generic_update_fun(x0, x1, x2)

  def update_tl_call_l_rule(x0: Tree, x1: Goalinfo, x2: Rulerestarg): List[Goalinfo] = generic_update_fun(x0, x1, x2)

}
