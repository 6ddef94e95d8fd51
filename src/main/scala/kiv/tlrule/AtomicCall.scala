/*
 * Implements the temporal-logic rule "tl atomic call". The rule applies when a formula's leading
 * statement is a call to a procedure whose declared body is an Atomic, or is an Atomic that wraps
 * a call. tl_atomic_call_pred decides where the rule applies, using the Atomic's guard. The test
 * and rule entry points hand that predicate to the generic RuleGenerator and TLRuleGenerator
 * drivers. Those drivers call back into modify_tl_atomic_call_fun, which builds the premises. It
 * either inlines a one-step body, or runs the call on static copies of the variables and then
 * assigns the results back to the flexible variables.
 */
package kiv.tlrule

import kiv.expr.{Diae, ExceptionSpecification, Expr, Exprfuns, FormulaFct, FormulaPattern, Op, RGFma, Sdiae, Variables, Varprogexpr, Xov}
import kiv.prog.{Apl, Asg, Atomic, Call, Fpl, Parasg1, Prog, ProgConstrs, ProgFct, Skip, Throw0}
import kiv.rule.{Fmaloc, Notestres, Rightloc, RuleGenerator, Rulearg, Ruleresult, Testresult}
import kiv.proof.Seq
import kiv.util.{Basicfuns, GlobalOptions, Primitive, Usererror}
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.tlrule.TLRuleGenerator.{TLPremise, TlRuleResult}
import kiv.signature.GlobalSig
import kiv.simplifier.CsimpDeclaration
import kiv.spec.{Morphism, Varren}

object AtomicCall {
  /**
   * The guard is passed unchanged to RuleGenerator.logic_test_uniform with its final flag set to
   * true, so the outcome is whatever that test gives for this sequent and goal.
   */
  def isNonblockingAtomic( guard: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    RuleGenerator.logic_test_uniform(
      guard,
      seq,
      goalinfo,
      devinfo,
      true )

  def isAtomicNonblockingCall(call: Call, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult  =
    Basicfuns.orl(
      {
        // The procedure is looked up among the specification's own declarations and its parameter
        // declarations together.
        val decl = ProgFct.get_procdecl_for_name_h(
      devinfo.devinfounit.specspec.get.specdecls ++ devinfo.devinfounit.specspec.get.specparamdecls,
          call.proc)
        val expr = decl.declprocdecl.prog
        expr match {
          case atomic: Atomic =>
            val guard = atomic.simplebxp
            // Formal parameters are replaced by the call's actual arguments, so the guard speaks
            // about the caller's terms; e.g. guard x > 0 with formal x and call p(n + 1) becomes n
            // + 1 > 0.
            val sguard = guard.subst(decl.declprocdecl.fpl.allparams, call.apl.allparamsAsExprs, false, false)
            isNonblockingAtomic(sguard, seq, goalinfo, devinfo)
          // A declared body that is not an Atomic gives Notestres, so the rule is never offered
          // for such calls.
          case _ =>
            Notestres
        }
      },
      Notestres)

  def tl_atomic_call_pred(loc: Fmaloc, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    // On the right side only rely-guarantee box or diamond formulas qualify; elsewhere the formula
    // must be a program formula.
    val blocked = if (loc == Rightloc) !phi.rgboxp && !phi.rgdiap else !phi.varprogexprp
    if (blocked) return Notestres
    Basicfuns.orl(
        phi.leading_stm_tlphi match {
          case call: Call =>
            AtomicCall.isAtomicNonblockingCall(call, seq, goalinfo, devinfo)
          // An Atomic written directly around a call already has its guard in the caller's terms,
          // so no substitution is needed.
          case atomic: Atomic =>
            val guard = atomic.simplebxp
            // An Atomic whose inner program is not a call is left to other rules.
            if (atomic.prog.isInstanceOf[Call])
              isNonblockingAtomic(guard, seq, goalinfo, devinfo)
            else
              Notestres
          case _ =>
            Notestres
        },
      Notestres)
  }

  def tl_atomic_call_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(tl_atomic_call_pred)(x0, x1, x2, x3)
  
  def tl_atomic_call_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(tl_atomic_call_pred)(x0, x1, x2)
  
  /**
   * The rule is built by TLRuleGenerator from modify_tl_atomic_call_fun, and
   * GlobalOptions.tlwithdefinedness is passed in.
   */
  def tl_atomic_call_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) : Ruleresult =
    TLRuleGenerator.gen_tlrule_arg("tl atomic call", modify_tl_atomic_call_fun, GlobalOptions.tlwithdefinedness ) (x0, x1, x2, x3, x4)
  
  def tl_atomic_call_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo) : Ruleresult =
    // The variant without an argument reuses tl_atomic_call_pred to locate the formula and
    // delegates to tl_atomic_call_rule_arg.
    RuleGenerator.gen_rule_both_ext ("tl atomic call", tl_atomic_call_pred, tl_atomic_call_rule_arg) (x0, x1, x2, x3)

  def modify_tl_atomic_call_fun(phi: Expr, restseq: Seq, rotgoalinfo: Goalinfo, devinfo: Devinfo): TLRuleGenerator.TlRuleResult = {
    val call0 = phi.leading_stm_tlphi 
    val callType = call0.typ
    // The triple is the call itself, the declaration when one was looked up, and whether the
    // declared body trivially terminates without exceptions. Other shapes are excluded by
    // tl_atomic_call_pred.
    val (call, optuseddecl, trivialtermination) = call0 match {
      case c: Call =>
        val decl = ProgFct.get_procdecl_for_name_h(devinfo.devinfounit.specspec.get.specdecls ++ devinfo.devinfounit.specspec.get.specparamdecls, c.proc)
        val p = decl.declprocdecl.prog
        // tl_atomic_call_pred accepts a bare Call only when its declared body is an Atomic.
        assert(p.isInstanceOf[Atomic])
        val trivialterm = p.prog.trivially_terminates && p.prog.has_no_exceptions
        (c, Some(decl), trivialterm)
      case atomic: Atomic if atomic.prog.isInstanceOf[Call] =>
        (atomic.prog.asInstanceOf[Call], None, false)
      case _ => ???
    }
    val Apl(avalparams0, arefparams, aoutparams) = call.apl
    // Value arguments must all be expressions before they are cast.
    assert(avalparams0.forall(_.exprp))
    val avalparams = avalparams0.map(_.asInstanceOf[Expr])
    val allparams = avalparams:::arefparams:::aoutparams
    // Each argument gives a definedness formula and a list of (exception operation, condition)
    // pairs; fulldelta conjoins all the definedness formulas.
    val deltaepslist = allparams.map(_.deltaEpsilon)
    val fulldelta = FormulaFct.mk_t_f_conjunction(Primitive.fsts(deltaepslist))
    // merge the epsilon conditions belonging to the same exception operation
    val epslist = Primitive.snds(deltaepslist).foldLeft[List[(Op, Expr)]](List.empty)((base, oelems) => {
      // Entries whose operation is already in base are disjoined into base's entry; the others are
      // appended after base. E.g. [(e1,A)] then [(e1,B),(e2,C)] gives [(e1, A or B), (e2, C)].
      val newoelems = oelems.filter(oe => !base.exists(boe => boe._1 == oe._1))
      newoelems.:::(base.map(boe => oelems.find(oe => boe._1 == oe._1) match {
        case Some(addoe) => (boe._1, FormulaFct.mk_t_f_disjunction(List(boe._2, addoe._2)))
        case None        => boe
      }))
    })
    
    val optflexbody = optuseddecl.map(_.declprocdecl.prog.prog)
    // A defined step form means the body is inlined directly; a None here, or the absence of a
    // declaration, leads to the static-copy construction.
    val optoptimizedbody = optflexbody.flatMap(x => x.transformPExprToStep) 
    val (atomicprogprem, oldstatevarsToAdd) =
      if (!optoptimizedbody.isEmpty) {
        val Fpl(fstaticvalparams, fstaticrefparams, fstaticoutparams) = optuseddecl.get.declprocdecl.fpl
        // Formal parameters become the actual arguments in the one-step body, which then replaces
        // the leading statement; no static variables are added.
        val substbody = optoptimizedbody.get.tlsubst_pexpr(phi.vl, fstaticvalparams:::fstaticrefparams:::fstaticoutparams, allparams, true)
        val newprogfma = phi.repl_leading_stm_phi (Some(substbody), true)
        (newprogfma, List())
      } else {
        // Every variable of the formula and the rest of the sequent is forbidden as a name for
        // fresh variables.
        val forbs = phi.allvars ++ restseq.allvars
        var pats = phi.vars ++ restseq.vars
        
        val arefoutparams = arefparams:::aoutparams
        // The assigned variables are the top variables of the reference and output arguments, and
        // they must be among the formula's variables.
        val asgvars = arefoutparams.map(x => x.top_fctvar)
        assert(Primitive.subsetp(asgvars, phi.vl))
        
        val atomicvars = Variables.get_new_static_vars_if_needed(asgvars, pats, forbs, devinfo)
        pats = atomicvars ::: pats
  
        // the body with the call's arguments put in for the formal parameters
        val resflexprog = optflexbody.map(_.tlsubst_pexpr(phi.vl, optuseddecl.get.declprocdecl.fpl.allparams, allparams, true)).getOrElse(call)
        val otherflexvars = resflexprog.allvars.diff(asgvars)
        val resflexprogvars = resflexprog.vars
        // The other variables of the program also get fresh static copies, which must avoid the
        // copies just made.
        val otherstaticvars = Variables.get_new_static_vars_if_needed(otherflexvars, pats, forbs ++ atomicvars, devinfo)
  
        val flex = asgvars ++ otherflexvars
        val static = atomicvars ++ otherstaticvars
        // flex and static are aligned pairwise. Only variables that occur in resflexprog.vars get
        // an equation with their static copy, e.g. x = x0.
        val preconeq = FormulaPattern.Con(for ((x, t) <- flex.zip(static); if (resflexprogvars.contains(x)))
          yield FormulaPattern.Eq(x, t))
        // The morphism renames every flexible variable to its static copy, so the program runs on
        // the values captured before the step.
        val morphism = new Morphism(Primitive.Map2(Varren(_: Xov, _: Xov), flex, static))
        
        val (staticprog, tlasgprog) = if (optuseddecl.isEmpty) {
          // normal atomic call
          
          val staticcall = call.ap_morphism(morphism)
          val Apl(staticvalparams, staticrefparams, staticoutparams) = staticcall.apl
          val asgs = Primitive.Map2({ (asgform: Expr, ter: Expr) =>
            val (x, t) = asgform.shift_var_term(ter);
            Asg(x, t)
          }, arefoutparams, atomicvars)
          val pasg: Prog = if (asgs.isEmpty) Skip else Parasg1(asgs)
          (staticcall, pasg)
        } else {
          // atomic call for procedure with flex body 
          
          val staticbody = resflexprog.ap_morphism(morphism)
          val asgs = Primitive.Map2({ (asgform: Expr, ter: Expr) =>
            val (x, t) = asgform.shift_var_term(ter);
            Asg(x, t)
          }, arefoutparams, atomicvars)
          val pasg: Prog = if (asgs.isEmpty) Skip else Parasg1(asgs)
          (staticbody, pasg)
        }
         
        // For rely-guarantee formulas, the premise is preconeq implies a strong diamond of the
        // static program, and after it the assigned variables take their static results.
        if (phi.RGFmap) {
          val asgs = Primitive.Map2(Asg(_: Xov, _: Expr), asgvars, atomicvars)
          val pasg: Prog = if (asgs.isEmpty) Skip else Parasg1(asgs)
          val newprogfma = phi.repl_leading_stm_phi (Some(pasg), true)
          (FormulaPattern.Imp(preconeq, Sdiae(staticprog, newprogfma, ExceptionSpecification.default_dia)),
           static)
        } else {
          // The non-RG form uses a second set of fresh copies. The diamond equates them with the
          // static program's results, and the formula continues after assigning them to the
          // assigned variables.
          val atomicvars2 = Variables.get_new_static_vars_if_needed(asgvars, pats, forbs ++ atomicvars ++ otherstaticvars, devinfo)
          val asgs = Primitive.Map2(Asg(_: Xov, _: Expr), asgvars, atomicvars2)
          val pasg: Prog = if (asgs.isEmpty) Skip else Parasg1(asgs)
          val newprogfma = phi.repl_leading_stm_phi (Some(pasg), true)
          val posteqs = Exprfuns.mk_raw_con_equation(atomicvars, atomicvars2)
          (FormulaPattern.Con(newprogfma, FormulaPattern.Con(preconeq, Diae(staticprog, posteqs, ExceptionSpecification.default_dia))),
            atomicvars2)
        }
      }
     val premlist =
      if (GlobalOptions.tlwithdefinedness) phi match {
      case _: RGFma =>
        // Each merged exception condition gives a premise: if it holds, the formula continues with
        // the leading statement replaced by skip followed by a throw of that operation.
        val eps_prems = epslist.map(opeps => TLPremise(FormulaFct.mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi (Some(ProgConstrs.mkcomp(Skip, Throw0(opeps._1, callType))), true)), false, false))
        val delta_prem = TLPremise(FormulaFct.mk_t_f_imp(fulldelta, atomicprogprem), false, false, oldstatevarsToAdd)
        eps_prems:::List(delta_prem)
        
      case _: Varprogexpr =>
        // Relies on the shape built for non-RG formulas: Con(newprogfma, Con(preconeq,
        // Diae(staticprog, ...))), so fma2.fma1 is preconeq and fma2.fma2.prog is the static
        // program; a body of one step has no such shape and needs no premise of its termination.
        lazy val coneqandstaticcall = atomicprogprem.fma2
        // These values are lazy because the nested shape is read only when the termination premise
        // below is actually built.
        lazy val staticcallprog = coneqandstaticcall.fma2.prog
        lazy val coneq = coneqandstaticcall.fma1
        val eps_prems = epslist.map(opeps => TLPremise(FormulaFct.mk_t_f_imp(opeps._2, phi.repl_leading_stm_phi (Some(ProgConstrs.mkcomp(Skip, Throw0(opeps._1, callType))), true)), false, false))
        val cont_prem = TLPremise(FormulaFct.mk_t_f_con(fulldelta, atomicprogprem), false, false, oldstatevarsToAdd)
        // The extra premise is dropped when the declared body is one step, or trivially terminates
        // without exceptions and the definedness condition is literally true; trivialtermination
        // is false for Atomic-wrapped calls.
        val delta_prems = if (optoptimizedbody.nonEmpty || trivialtermination && fulldelta.truep) 
            List()
          else
            // The termination premise pairs fulldelta and coneq with a strong diamond of the
            // static program reaching true.
            List(TLPremise(FormulaFct.mk_t_f_neg(FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(fulldelta, coneq), 
                Sdiae(staticcallprog, GlobalSig.true_op, ExceptionSpecification.default_dia))), false, false))
        eps_prems:::(cont_prem::delta_prems)
      case _ =>
        // With definedness on, only rely-guarantee and program formulas are handled; any other
        // formula is reported to the user as an error.
        throw Usererror(List("unexpected formula in atomic call"))
      } else {
        if (phi.RGFmap) {
          List(TLPremise(atomicprogprem, false, false, oldstatevarsToAdd))
        } else {
          // Same shape assumption as the definedness branch: only the non-RG result has the nested
          // Con with the Diae inside (a body of one step trivially terminates).
          lazy val coneqandstaticcall = atomicprogprem.fma2
          lazy val staticcallprog = coneqandstaticcall.fma2.prog
          lazy val coneq = coneqandstaticcall.fma1
          // Without definedness, the main premise comes first, and the termination premise is
          // added only when the declared body is not known to terminate trivially.
          TLPremise(atomicprogprem, false, false, oldstatevarsToAdd) ::
            (if (trivialtermination) Nil else List(TLPremise(FormulaPattern.Imp(coneq, Sdiae(staticcallprog, GlobalSig.true_op, ExceptionSpecification.default_dia)), false, false)))
        }
       
    }
    // When a declaration was used, its precondition and declaration are returned for the
    // simplifier alongside the premises.
    TlRuleResult(premlist, optuseddecl.toList.map(x => CsimpDeclaration(x.pre, x.declprocdecl)))
  }

}
