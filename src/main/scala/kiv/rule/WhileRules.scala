/*
 * Builds the sequent-calculus rules for while loops inside program formulas: an invariant rule on
 * the right, omega rules that replace a while by a counted Loop, and while, unwind and exit rules
 * that unfold the loop once or drop it. Each rule comes as a test, which checks for a suitable
 * formula or checks a given argument, and an _arg variant that does the work. A third variant
 * finds a position with RuleIO or RuleGenerator and delegates to the _arg variant. The invariant
 * rule rotates the chosen formula to the head of the succedent and takes the invariant and, when
 * needed, a decreasing bound from the argument or from dialogs. It then renames assigned variables
 * and builds the premises together with extra simplifier data. The other rules pass a function to
 * RuleGenerator's generic left/right builders; that function maps the selected formula to a list
 * of new formulas.
 */
package kiv.rule

import kiv.communication.GenericParserValidator
import kiv.expr.{Ap, Diae, Ex, Expr, ExprConstrs, FormulaFct, FormulaPattern, InstOp, Op, OpExceptionSpecification, Sdiae, SubstRepl, Type, WPFma, Xov}
import kiv.fileio.{GlobalFileDirNames, LoadFct}
import kiv.gui.DialogFct
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint
import kiv.prog.{Asg, Comp, If0, Loop, Parasg1, Throw0, While}
import kiv.prog.ProgFct.mkcprogfma
import kiv.project.Devgraph
import kiv.proof.{Extrafmas, Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.rule.RuleGenerator.{gen_l_rule_arg_nosplit, gen_r_rule_arg_nosplit}
import kiv.signature.{Currentsig, DefNewSig, GlobalSig}
import kiv.simplifier.Csimplesspred
import kiv.util.{ListFct, Parsererror, Primitive, Typeerror}
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.ScalaExtensions._

object WhileRules{


/**********************************************************************************************
inv right
**********************************************************************************************/

def inv_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
	// Succeeds as soon as any succedent formula passes while_r_test_phi; the argument-free form
	// looks at no position.
	if(seq.suc.exists(_.while_r_test_phi)) Oktestres else Notestres

def inv_r_context_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
	// Only a formula-position argument that points into the succedent qualifies; the selection and
	// test are wrapped in orl with false as the fallback.
	if(arg.fmaposargp() && arg.thefmapos.theloc.rightlocp() &&
	   orl(seq.select_fpos(arg.thefmapos).while_r_test_phi, false))
	  Oktestres
	else Notestres
}

/**
 * Fixes missingboundok to false, so a while-invariant argument without a bound is rejected for a
 * formula that needs one.
 */
def inv_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = inv_r_test_arg_ext(seq, goalinfo, devinfo, arg, false)

/**
 * Accepts four argument shapes. A bare formula applies to the first succedent formula, and only
 * when the goal has a main succedent formula that needs no bound. A while-invariant argument with
 * a bound needs a formula that needs a bound; without a bound, the formula must need none, unless
 * missingboundok lets a bound-needing formula pass. A formula-plus-position argument needs a
 * bound-free succedent formula. A plain position needs any formula passing while_r_test_phi.
 */
def inv_r_test_arg_ext(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg, missingboundok: Boolean): Testresult = {
	if(arg.fmaargp() && goalinfo.sucmainfmano != 0 && seq.suc.head.while_r_withoutbound_test_phi ||
	   (arg.whileinvariantargp() || arg.whileinvariantextargp()) && 
	     arg.thefmapos.theloc.rightlocp() &&
	     (arg.whileboundopt.isDefined &&
	        orl(seq.select_fpos(arg.thefmapos).while_r_withbound_test_phi, false) ||
	      arg.whileboundopt.isEmpty &&
	        orl({ val phi = seq.select_fpos(arg.thefmapos)
	              phi.while_r_withoutbound_test_phi ||
	              missingboundok && phi.while_r_withbound_test_phi }, false)) || // a missing bound is allowed if missingboundok
	   (arg.fmafmaposargp() &&
	    arg.thefmapos.theloc.rightlocp() && orl(seq.select_fpos(arg.thefmapos).while_r_withoutbound_test_phi, false) ||
	    arg.fmaposargp() &&
	    orl(seq.select_fpos(arg.thefmapos).while_r_test_phi, false))) Oktestres
	else Notestres
}

/**
 * Shows a selection dialog with the candidate bounds and one extra load button. The validator
 * rejects non-terms and terms whose sort has no well-founded predicate. Free variables outside
 * seqexinvvars only produce a warning that asks for confirmation. Choosing the load button reads a
 * term from the formulas file instead.
 */
def read_bound_plus(seqexinvvars: List[Xov], title: String, lbl: String, buts: List[Tuple2[String,Expr]], prd_sorts: List[Type],
                    sysinfo: Systeminfo, csig: Currentsig): Expr = {
  val file = GlobalFileDirNames.fmas_file_name
  // The term true serves as the marker for the load button: it is compared by equality after the
  // dialog, and stringify prints its label instead of the term.
  val load_but = Ap(GlobalSig.true_op,Nil)
  val load_but_name = Prettyprint.lformat("### Load file '~A' ###",file)
  val buttons = buts ::: List((load_but_name,load_but))
  val res = DialogFct.select_elem(title,lbl,buttons,
                  new GenericParserValidator[Expr](seqexinvvars,csig) {
                    override def validate(str:String) : Tuple2[Expr,String] = {
                      val (e,warning) = super.validate(str)
                      if (! e.termp) throw new Parsererror(List("Your expression is no term."))
                      if (!prd_sorts.contains(e.typ)) throw new Parsererror(List("There is no wellfounded predicate for the sort of your term."))
                      // Free variables of the bound that are neither sequent variables nor
                      // existential invariant variables; when this list is nonempty, the term is
                      // still returned, paired with the warning text.
                      val bad_vars = Primitive.detdifference_eq(e.free,seqexinvvars)
                      if (bad_vars.nonEmpty) (e, Prettyprint.lformat("Your bound~%~A~%contains variables ~%~A~%~\n                         that are neither used in the sequent ~%~\n                         nor exis tentially quantified in the invariant.~%~\n                         Really use this formula?",e,bad_vars))
                      else (e,warning)
                    }
                    override def stringify(e:Expr) = if (load_but==e) load_but_name else super.stringify(e)
                  }
                  ,false)
  // The user chose the load button, so the bound is read from the formulas file in the module
  // directory, and load_term_til_ok repeats the load until it succeeds.
  if (res==load_but) {
    val dir_name = sysinfo.sysdatas.moduledirectory
    val file_name = Prettyprint.lformat("~A~A",dir_name.truename,file)
    LoadFct.load_term_til_ok(file_name,seqexinvvars,csig)
  }
  else res
}

  // Splits a tuple-valued term into its n components. A literal tuple yields its termlist
  // directly; otherwise the k-th component is an application of GlobalSig.mktupsel(k,n), typed
  // from the tuple type to typeargs(k - 1), since k counts from 1. Example: n = 2 and a pair
  // variable x give the two selector applications on x.
  def selterms(e:Expr, n:Int):List[Expr] = {
    if (e.tupp) e.termlist
    else {
      val tupty = e.typ
      (1 to n).toList.map(k => ExprConstrs.mkap(InstOp(GlobalSig.mktupsel(k,n),Type.mkfuntype(List[Type](tupty),tupty.typeargs(k - 1))),List(e)))
    }
  }

  // Builds the lexicographic less formula component by component. For components [a1,a2] and
  // [b1,b2] the result is less(a1,b1) ∨ (a1 = b1 ∧ less(a2,b2)), and each component may itself
  // recurse into a tuple through mkwflesspred. The returned op list is the duplicate-free union of
  // all less predicates used. Both lists must be nonempty and of equal length, because head is
  // taken before the tail is checked.
  def mklexwflesspred(lessPreds:List[Op],selindTerms:List[Expr],selindTermsWithReplVars:List[Expr]):Tuple2[Expr,List[Op]] = {
    val (firstless,firstused) = mkwflesspred(lessPreds,selindTerms.head,selindTermsWithReplVars.head)
    if (selindTerms.tail.isEmpty) (firstless,firstused)
    else {
      val (restless,restused) = mklexwflesspred(lessPreds,selindTerms.tail,selindTermsWithReplVars.tail)
      (FormulaPattern.Dis(firstless,FormulaPattern.Con(FormulaPattern.Eq(selindTerms.head,selindTermsWithReplVars.head),restless)),
         Primitive.detunion_eq(firstused,restused))
    }
  }

  // Takes the first less predicate whose first argument type equals the sort of the bound and
  // builds less(indTerm, indTermWithReplVars), i.e. the current value is below the value held in
  // the fresh copies. The found op is cast to NumOp. With no match, a tuple sort falls back to the
  // lexicographic order over its components; any other sort raises a Typeerror.
  def mkwflesspred(lessPreds:List[Op], indTerm:Expr,indTermWithReplVars:Expr) : Tuple2[Expr,List[Op]]= {
    val ty = indTerm.typ
    val optLessPred = lessPreds.find(a_prd => a_prd.argtypes.head == indTerm.typ)
    if (optLessPred.nonEmpty) (ExprConstrs.mkpred(optLessPred.get.asInstanceOf[kiv.expr.NumOp].toInstOp,List(indTerm,indTermWithReplVars)),List(optLessPred.get))
    else {
      if (!ty.tupletypep) throw Typeerror(List("Unexpected non-tupletype in mkwflesspred"))
      else {
        // lexicographic order 
        val tuplelength = ty.typeargs.length
        val selindTerms = selterms(indTerm,tuplelength)
        val selindTermsWithReplVars = selterms(indTermWithReplVars,tuplelength)
        mklexwflesspred(lessPreds,selindTerms,selindTermsWithReplVars)
      }
    }
  }

/**
 * Labels each candidate bound with its printed form so that it can be offered as a dialog button.
 */
def get_invariant_bound(seqexinvvars: List[Xov], good_bounds: List[Expr], prd_sorts: List[Type], sysinfo: Systeminfo, csig: Currentsig): Expr= {
  val out = for(x <- good_bounds) yield (Prettyprint.xformat("~A",x),x)
  val lbl = "\n                B O U N D   F O R   W H I L E   L O O P\n\nEnter a term that decreases in every iteration of the while loop.\nA wellfounded predicate for the sort of the term must exist."
  val res = read_bound_plus(seqexinvvars,"Wellfounded",lbl,out,prd_sorts,sysinfo,csig)
  res
}

/**
 * Opens the formula editor over the sequent variables and returns the entered invariant.
 */
def read_invariant(seqvars: List[Xov], csig: Currentsig, sysinfo: Systeminfo, base: Lemmabase, dvg: Devgraph): Expr = {
kiv.gui.Edit.read_fma_plus("Invariant","               Enter your invariant.                 ",sysinfo,seqvars,csig,true,true)}

/**
 * Bound data: indLs states that the bound decreased, and indEquation equates the fresh copies with
 * the modified variables. patVars and forbiddenVars already include the fresh copies, and indTerm
 * and used_less_preds go into the rule argument and the simplifier result.
 */
private case class BoundData(indLs:Expr,indEquation:Expr,patVars:List[Xov],forbiddenVars:List[Xov],indTerm:Expr,used_less_preds:List[Op])

def inv_r_rule_arg(seq: Seq, goalInfo: Goalinfo, testResult: Testresult, devInfo: Devinfo, arg: Rulearg): Ruleresult = {
    val unitinfo = devInfo.get_unitinfo
    val systemInfo = unitinfo.unitinfosysinfo
    val csig = unitinfo.unitinfocursig
    val base = devInfo.devinfobase
    // An argument that carries a position selects the formula; any other argument falls back to
    // the first succedent formula.
    val position =
      if(arg.fmaposargp() || arg.fmafmaposargp() || arg.whileinvariantargp() || arg.whileinvariantextargp()) arg.thefmapos 
      else Fmapos(Rightloc, 1)
    // After the rotation, the chosen formula is the succedent head; phi below is read from
    // suc.head, and the remaining succedent is suc.tail.
    val newTree = ListFct.rotate_rule(List(position), seq)
    val newSeq = newTree.prem(1)
    val seqVars = newSeq.vars
    val phi = newSeq.suc.head.asInstanceOf[WPFma]
    // psi is phi with the leading while removed, the formula that must hold once the loop has
    // exited.
    val psi = phi.repl_leading_stm_wpfma(None)
    // Yields the while statement and whether it sits inside a try/catch; that flag, like
    // hasReturns, selects the form of the loop premise.
    val (alpha,inTryCatch) = phi.prog.leading_seq_stm_ext
    val whileType = GlobalSig.unit_type
    val asgv = alpha.asgvars
    // False only for box formulas; it decides whether boundDataOpt is filled and whether the bound
    // conjuncts are added to the invariant.
    val bound_neededp = !phi.boxp

    val body = alpha.prog
    // Every argument kind that carries a formula supplies the invariant; a plain position or an
    // empty argument opens the editor.
    val invariant =
      if(!arg.fmaargp() && !arg.fmafmaposargp() && !arg.whileinvariantargp() && !arg.whileinvariantextargp())
        read_invariant(seqVars, csig, systemInfo, base, devInfo.devinfodvg)
      else arg.thefma
    val bxp0 = alpha.bxp
    // True if either the body or the test has a return type; the loop premise then ends the body
    // with a throw instead of placing the body alone.
    val hasReturns = (!(body.optreturntype == None) || !(bxp0.optreturntype == None))

    // Extra assumption from the extended argument only, with true as the neutral default; its
    // truth also selects the argument kind at the end.
    val assumeInvariant =
      if(arg.whileinvariantextargp()) arg.theassumefma
      else GlobalSig.true_op

    // Forbidden names cover all variables, including bound ones, of the sequent, the assigned
    // variables and the invariant, so no fresh name can clash with them; forbiddenVars2 and
    // patVars2 are never reassigned.
    var forbiddenVars0 = Primitive.detunion_eq(seqVars, Primitive.detunion_eq(asgv, invariant.allvars))
    // Patvars "counts down" to decide which variables we'd rather not use.
    var patVars0 = Primitive.detunion_eq(seqVars, Primitive.detunion_eq(asgv, invariant.vars))

    // Decreasing bound only if phi is not a box
    val boundDataOpt =
      // Box formulas need no termination bound, so no bound data is built.
      if (!bound_neededp) None
      else {
        val data = systemInfo.sysdatas
        val speclembases = data.speclemmabases
        // The less predicates come from the lemma base and the specification lemma bases; the
        // first argument types give the sorts that have a well-founded order.
        val lessPreds = base.get_lprds_from_base ::: speclembases.lprds_of_specbases
        val predSorts = lessPreds.map(a_prd => a_prd.argtypes.head)
        //We also have to consider variables bound by existential quantifiers
        val exInvVars = if (invariant.exp) invariant.vl else Nil

        // use the bound given in the argument if its sort has a well-founded order, else ask the user for one
        val indTerm =
          // The bound from the argument is used only if its sort is one of predSorts; otherwise
          // the user is asked.
          if((arg.whileinvariantargp() || arg.whileinvariantextargp()) && arg.whileboundopt.isDefined &&
             FormulaFct.wftypep(arg.whileboundopt.get.typ,predSorts))
            arg.whileboundopt.get
          else {
            // The message goes to standard error, and the dialog below still runs.
            if((arg.whileinvariantargp() || arg.whileinvariantextargp()) && arg.whileboundopt.isDefined) //only case that reaches this is that arg.whileboundopt.get was wrongly typed
              System.err.println(Prettyprint.lformat("Ignoring bound ~A (no well-founded order found)",arg.whileboundopt.get)) 

            //offer good bound candidates and let the user choose
            val sizeFcts = base.get_sizefcts ::: speclembases.sizefcts_of_specs
            val seqExInvVars = Primitive.detunion_eq(seqVars,exInvVars)
            //good terms need free vars that we may use
            val goodTerms = FormulaFct.get_good_whilebounds(bxp0,alpha.asgvars,seqExInvVars,predSorts,sizeFcts)
            get_invariant_bound(seqExInvVars,goodTerms,predSorts,systemInfo,csig)
          }

        val indTermVars = indTerm.vars
        val indTermAllVars = indTerm.allvars
        val indTermFree = indTerm.free

        // Only free variables of the bound that the loop assigns and that are not existentially
        // bound in the invariant get fresh copies. Example: for the bound n - i with i assigned,
        // modifiedVars = [i], a fresh i' is made, indEquation is i = i', and indLs is less(n - i,
        // n - i').
        val modifiedVars = Primitive.detdifference_eq(Primitive.detintersection_eq(asgv, indTermFree), exInvVars)
        val forbiddenVars = Primitive.detunion_eq(forbiddenVars0, indTermAllVars)
        val patVars = Primitive.detunion_eq(patVars0, indTermVars)

        val newVars = DefNewSig.new_xov_list(modifiedVars, patVars, forbiddenVars, true)
        val indTermWithReplVars = indTerm.replace(modifiedVars, newVars, true)
        val indEquation = kiv.expr.Exprfuns.mk_con_equation(modifiedVars, newVars)
	    val (indLs, used_less_preds) = mkwflesspred(lessPreds,indTerm,indTermWithReplVars)
        // The fresh copies are added to both name lists so that the renaming of assigned variables
        // below cannot reuse them.
        Some(BoundData(indLs, indEquation, Primitive.detunion_eq(patVars, newVars),
                  Primitive.detunion_eq(forbiddenVars, newVars), indTerm, used_less_preds))
      }

    var forbiddenVars2 =
      if (bound_neededp) boundDataOpt.get.forbiddenVars
      else forbiddenVars0
    var patVars2 =
      if (bound_neededp) boundDataOpt.get.patVars
      else patVars0

    // One fresh copy per assigned variable, in the same order as asgv; the old-variable mapping
    // below relies on this index correspondence.
    val newAsgVars = DefNewSig.new_xov_list(asgv, patVars2, forbiddenVars2, true)

    // Determine the renamed gamma and delta
    val newGamma = SubstRepl.repl_exprlist(newSeq.ant, asgv, newAsgVars, true)

    val sucFmaList = newSeq.suc.tail
    // The rest of the succedent is renamed the same way as the antecedent. In the loop premises
    // the context therefore speaks of the values before the loop, while the loop variables
    // themselves stay generalized.
    val newDelta = SubstRepl.repl_exprlist(sucFmaList, asgv, newAsgVars, true)

    // Renaming of formulas with newly introduced variables
    // We use the fact here that newAsgVars and asgv are sorted in the same way
    val oldVars = Primitive.detunion_eq(invariant.oldvars, assumeInvariant.oldvars)
    // Each old-marked variable that the loop assigns maps to its fresh copy at the same index;
    // every other old variable maps to itself.
    val replVars = oldVars.map(oldVar => {
      val pos=Primitive.indexOf_eq(asgv,oldVar)
      if(pos == -1) oldVar else newAsgVars(pos)})
    // Inside the loop, old references point to the fresh copies that keep the pre-loop values. For
    // the first premise, replold maps them to the unrenamed variables of the start state.
    val invariantInLoop = invariant.replold(oldVars, replVars)
    val invariantInit = invariant.replold(oldVars, oldVars)
    val assumeInvariantInLoop = assumeInvariant.replold(oldVars, replVars)
    val assumeInvariantInit = assumeInvariant.replold(oldVars, oldVars)

    // First premise
    val prem1 = TreeConstrs.mkseq(newSeq.ant, FormulaFct.mk_t_f_imp(assumeInvariantInit, invariantInit) :: sucFmaList)

    // conjoin the invariant with the bound condition
    val antInv =
      // The bound equation is conjoined inside an existential invariant, so the quantified
      // variables stay in scope for it.
      if (!bound_neededp) invariantInLoop
      else if (invariantInLoop.exp) Ex(invariantInLoop.vl, FormulaPattern.Con(invariantInLoop.fma, boundDataOpt.get.indEquation))
      else FormulaPattern.Con(invariantInLoop, boundDataOpt.get.indEquation) 
    // In the succedent the invariant carries indLs, so after one run of the body the bound must be
    // below its value held in the fresh copies.
    val sucInv =
      if (!bound_neededp) invariantInLoop
      else if (invariantInLoop.exp) Ex(invariantInLoop.vl, FormulaPattern.Con(invariantInLoop.fma, boundDataOpt.get.indLs))
      else FormulaPattern.Con(invariantInLoop, boundDataOpt.get.indLs)

    // The extra assumption is conjoined in the antecedent but is the premise of an implication in
    // the succedent.
    val fullAntInv = FormulaFct.mk_t_f_con(assumeInvariantInLoop,antInv)
    val fullSucInv = FormulaFct.mk_t_f_imp(assumeInvariantInLoop,sucInv)

    var prems = 
      //bxp is expression
      if (bxp0.exprp) {
	  // For an expression test, the result has three premises and one extra sequent per exception
	  // the test can raise.
	  val bxp = bxp0.asInstanceOf[Expr]
          // bxp.delta is conjoined to the antecedent in both loop-body and exit premises.
          val deltaOfEpsilon = bxp.delta

          // Second premise
          val newAntfma2 = FormulaFct.mk_t_f_con(FormulaPattern.Con(fullAntInv,bxp),deltaOfEpsilon)
          
          // With returns or a try/catch, the body runs inside phi's program context, followed by a
          // throw of a fresh op whose exception spec is fullSucInv, so normal completion of the
          // body must establish the invariant. Otherwise the body alone runs, with fullSucInv as
          // its postcondition.
          val loopInvFma = 
	  if(hasReturns || inTryCatch) {
            // The new op is built from the ops already in phi's exception specs.
            val showInv_rop = GlobalSig.newShowInvRop(phi.exceptions.filterType[OpExceptionSpecification].map(_.op))
            val bodyincontext = phi.prog.repl_leading_stm_nostep(Some(Comp(body,Throw0(showInv_rop,GlobalSig.unit_type))))
            phi.WPFma(bodyincontext, phi.fma, OpExceptionSpecification(showInv_rop,fullSucInv) :: phi.exceptions)
          }
          else phi.WPFma(body,fullSucInv,phi.exceptions)

          // Second premise: invariant, test and context in the antecedent; one run of the body
          // re-establishing the invariant (and the bound decrease) in the succedent.
          val prem2 = TreeConstrs.mkseq(newAntfma2 :: newGamma, loopInvFma :: newDelta)

          // Third premise
          val newAntfma3 = FormulaFct.mk_t_f_con(FormulaPattern.Con(invariantInLoop,FormulaPattern.Neg(bxp)),deltaOfEpsilon)

	  // Third premise: the invariant together with a false test must yield psi, phi without the
	  // loop.
	  val prem3 = TreeConstrs.mkseq(FormulaFct.mk_t_f_con(assumeInvariantInLoop,newAntfma3) :: newGamma, psi :: newDelta)

          //exception premises
	  val epsilon_of_psi = bxp.deltaEpsilon._2
	  val throw_sequents = epsilon_of_psi.map{case (thrown_op, exception_condition) =>
	    val throw_prog_fma = phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op, whileType)))
	    TreeConstrs.mkseq(Nil, FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(exception_condition,invariantInLoop),throw_prog_fma) :: Nil)}
	  
          List(prem1, prem2, prem3) ::: throw_sequents }
      else {        
      // bxp is a program

	val (new_prog, new_exceptions, new_post) =
	  // For a program test, the body is guarded by the test inside its context; with returns or a
	  // try/catch it ends in the invariant throw, and phi's postcondition is unchanged.
	  if(hasReturns || inTryCatch) {
	    val showInv_rop = GlobalSig.newShowInvRop(phi.exceptions.filterType[OpExceptionSpecification].map(_.op))
	    val bodyWithtThrow = If0(bxp0, Comp(alpha.prog,Throw0(showInv_rop,GlobalSig.unit_type)), None)
	    val bodyWithThrowInCtxt = phi.prog.repl_leading_stm_nostep(Some(bodyWithtThrow))
	    (bodyWithThrowInCtxt,OpExceptionSpecification(showInv_rop,fullSucInv) :: phi.exceptions,phi.fma)
	  }
	  else {
	    val sysinfo = devInfo.devinfosysinfo
	    val specvars = sysinfo.sysdatas.dataspec.specvars
	    val pats = seqVars ::: specvars ::: newAsgVars
	    val forbs = seqVars ::: newAsgVars
	    // Fresh boolean variable that avoids the sequent variables and the fresh copies;
	    // specification variables are only added to the pattern names.
	    val new_boolean_var = kiv.expr.Variables.get_new_var_for_type(GlobalSig.bool_type, false, pats, forbs, true)
	    // The program after the while, or None through orl.
	    val optrestprog = orl(Some(phi.prog.repl_leading_stm_nostep(None)),None)
	    // The test is assigned once to the boolean variable. Then either the body runs and Ite
	    // demands fullSucInv, or the rest program runs and Ite demands phi's postcondition, so the
	    // exit case needs no premise of its own.
	    val bodyWithBooleanVar = Comp(Parasg1(List(Asg(new_boolean_var,bxp0))),If0(new_boolean_var,alpha.prog,optrestprog))
	    (bodyWithBooleanVar,  phi.exceptions, FormulaPattern.Ite(new_boolean_var,fullSucInv,phi.fma))
	  }
	val rest_program_seq = TreeConstrs.mkseq(fullAntInv :: newGamma, phi.WPFma(new_prog,new_post,new_exceptions) :: newDelta)

	// only two premises
	List(prem1,rest_program_seq)
      }

      val exceptionsarg = Nil
      val ruleargs = 
	// Records the invariant, the position and the chosen bound (None for box formulas); a non-true
	// assumption selects the extended argument form.
	if(assumeInvariant.truep) Whileinvariantarg(invariant,position, boundDataOpt.map(_.indTerm), exceptionsarg)
	else Whileinvariantextarg(invariant,position, boundDataOpt.map(_.indTerm), exceptionsarg, assumeInvariant)
      val invFmas = if (assumeInvariant.truep) List(invariant) else List(invariant, assumeInvariant)
      // With a bound, the trivial equation indTerm = indTerm is added to the invariant formulas
      // that are passed as extra formulas.
      val extraFmasExprs =       
	if(bound_neededp) 
          invFmas ::: List(FormulaPattern.Eq(boundDataOpt.get.indTerm, boundDataOpt.get.indTerm))
	else 
	  invFmas
            
      val extralesspreds = if(bound_neededp) 
 	// Each less predicate used in the bound formula is wrapped as a Csimplesspred simplifier
 	// entry.
 	boundDataOpt.get.used_less_preds.map(Csimplesspred(_))
      else Nil
      
      // The result refines the original sequent into the computed premises, with the position as
      // rest argument.
      Ruleresult("invariant right",TreeConstrs.mkvtree(seq,prems,Text("invariant right")),Refineredtype,
        ruleargs,
	Fmaposrestarg(position),
	Extrasimplifierresult(extralesspreds,List(Extrafmas(extraFmasExprs))))
      }


def inv_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
	// Lets RuleIO pick a succedent formula passing while_r_test_phi; the plain position argument
	// then makes inv_r_rule_arg ask for the invariant and, for a non-box formula, for the bound.
	val pos = RuleIO.get_position(seq.suc, "invariant right", _.while_r_test_phi) 
	val the_pos = Fmapos(Rightloc, pos)
	inv_r_rule_arg(seq, goalinfo,testres,devinfo,Fmaposarg(the_pos))
}

/**********************************************************************************************
omega right
**********************************************************************************************/

def omega_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
	// Succeeds if any succedent formula passes omega_r_test_phi.
	if(seq.suc.exists(_.omega_r_test_phi)) Oktestres else Notestres

def omega_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
	// An empty argument applies to the first succedent formula, and only when the goal has a main
	// succedent formula; a position argument must point into the succedent.
	if(arg.emptyargp() && goalinfo.sucmainfmano != 0 && seq.suc.head.omega_r_test_phi ||
	   arg.fmaposargp() && arg.thefmapos.theloc.rightlocp() &&
	     orl(seq.select_fpos(arg.thefmapos).omega_r_test_phi, false))
	  Oktestres
	else Notestres
}

def omega_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
	// The chosen position is wrapped as a position argument for omega_r_rule_arg.
	val pos = RuleIO.get_position(seq.suc, "omega right", _.omega_r_test_phi)
	val the_pos = Fmapos(Rightloc, pos)
	omega_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
}

/**********************************************************************************************
omega left
**********************************************************************************************/

def omega_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
	// Succeeds if any antecedent formula passes omega_l_test_phi.
	if(seq.ant.exists(_.omega_l_test_phi)) Oktestres else Notestres

def omega_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
	// The antecedent counterpart of omega_r_test_arg, using antmainfmano and a left location.
	if(arg.emptyargp() && goalinfo.antmainfmano != 0 && seq.ant.head.omega_l_test_phi ||
	   arg.fmaposargp() && arg.thefmapos.theloc.leftlocp() && 
	     orl(seq.select_fpos(arg.thefmapos).omega_l_test_phi, false))
	  Oktestres
	else Notestres
}

/**********************************************************************************************
omega right/left rules
**********************************************************************************************/

def modify_omega_fun(antp: Boolean)(phi0: Expr, restseq: Seq, devinfo: Devinfo): List[Expr] = {
	// Replaces the while by Loop(if test then body, kappa) with a fresh natural-number counter
	// kappa. In the antecedent the result is a diamond of psi and the negated test, with kappa
	// left free. In the succedent a diamond formula becomes the same diamond under ∃ kappa. Any
	// other formula becomes a strong diamond of phi under ∃ kappa.
	val phi = phi0.asInstanceOf[WPFma]
	val whilestm = phi.leading_seq_stm_phi
        val psi = phi.repl_leading_stm_wpfma(None)
        val body = whilestm.prog
        val allvars = Primitive.detunion_eq(phi.allvars,restseq.allvars)
        val vars = Primitive.detunion_eq(phi.vars,restseq.vars)
        // The counter name is based on "n" and avoids every variable of phi and of the rest of the
        // sequent.
        val kappa = DefNewSig.newxov("n",GlobalSig.nat_type, false, vars, allvars, true)
	val originalbxp = whilestm.bxp
	val (loop, bxp) = 
	  //bxp is expression
	  if (originalbxp.exprp) {
	    // For an expression test, the test is evaluated anew on each loop iteration.
	    val bxp = originalbxp.asInstanceOf[Expr]
            val loop = Loop(If0(bxp,body,None), kappa)
	    (loop, bxp)
	  }
	  else {
	    // bxp is program
	    val sysinfo = devinfo.devinfosysinfo
	    val specvars = sysinfo.sysdatas.dataspec.specvars
	    val pats = phi.allvars ::: specvars
	    val forbs = phi.allvars 
	    // For a program test, a fresh boolean variable is assigned once before the Loop and guards
	    // each iteration; it then stands in for the test in the exit condition.
	    val new_boolean_var = kiv.expr.Variables.get_new_var_for_type(GlobalSig.bool_type, false, pats, forbs, true)
            val loop = Comp(Parasg1(List(Asg(new_boolean_var,originalbxp))),Loop(If0(new_boolean_var,body,None),kappa))
	    (loop,new_boolean_var)
	  }
        if(antp) List(Diae(loop, FormulaPattern.Con(psi,FormulaFct.mk_t_f_neg(bxp)),phi.exceptions))
        else if(phi.diap) List(Ex(List(kappa),
           Diae(loop, FormulaPattern.Con(psi,FormulaFct.mk_t_f_neg(bxp)),phi.exceptions)))
        else List(Ex(List(kappa),Sdiae(loop,phi,phi.exceptions)))
}

def omega_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	// Partial application turns the curried modify function into the (formula, rest sequent,
	// devinfo) function that the generic builder expects.
	gen_r_rule_arg_nosplit("omega right", modify_omega_fun(false) _)(seq, goalinfo, testres, devinfo, arg)

def omega_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	gen_l_rule_arg_nosplit("omega left", modify_omega_fun(true) _)(seq, goalinfo, testres, devinfo, arg)

def omega_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
	// Picks an antecedent formula passing omega_l_test_phi and delegates with a left position.
	val pos = RuleIO.get_position(seq.ant, "omega left", _.omega_l_test_phi)
	val the_pos = Fmapos(Leftloc, pos)
	omega_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(the_pos))
}

/**
 * A formula qualifies when it is a program formula whose leading statement is a while.
 */
def dl_while_pred(phi: Expr, devinfo: Devinfo): Boolean = phi.WPFmap && phi.leading_seq_stm_phi.whilep

def dl_while_unw_pred(phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
  // Throws fail on formulas that are not while formulas; a program test yields Notestres.
  if(!phi.WPFmap || !phi.leading_seq_stm_phi.whilep) throw fail
  val stm = phi.leading_seq_stm_phi  
  if (!stm.bxp.exprp) Notestres
  else {
    val bxp = stm.bxp.asInstanceOf[Expr]
    // The result comes from RuleGenerator.logic_test_uniform applied to bxp.delta ∧ bxp.
    val toProveExpr = FormulaFct.mk_t_f_con(bxp.delta,bxp)
    RuleGenerator.logic_test_uniform(toProveExpr, seq, goalinfo, devinfo, true)
  }
}
      
def dl_while_exit_pred(phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
  if(!phi.WPFmap || !phi.leading_seq_stm_phi.whilep) throw fail 
  val stm = phi.leading_seq_stm_phi
  if (!stm.bxp.exprp) Notestres
  else {
    val bxp = stm.bxp.asInstanceOf[Expr]
    // Same as the unwind test but with the negated test: bxp.delta ∧ ¬bxp.
    val toProveExpr = FormulaFct.mk_t_f_con(bxp.delta,kiv.expr.Exprfuns.mkneg(bxp))
    RuleGenerator.logic_test_uniform(toProveExpr, seq, goalinfo, devinfo, true)
  }
}

def modify_dl_while_unwind_fun(inAntecedent: Boolean): (Expr,Seq,Devinfo) => List[Expr] = {
   (phi0, restseq, devinfo) => {
    // Unwind with no case split: the while is replaced by the body followed by the same while.
    val phi = phi0.asInstanceOf[WPFma]
    val whilestm = phi.leading_seq_stm_phi.asInstanceOf[While]   
    val pos = phi.repl_leading_stm_wpfma(Some(Comp(whilestm.prog,whilestm)))
    List(pos)}}

def boxDiasforWhile(stm: While, expr: Expr): Tuple2[Expr,Expr] = {
  // Returns the formula with the while unrolled once, built by mkcprogfma from expr with expr's
  // postcondition and exceptions, paired with that postcondition.
  if (!expr.WPFmap) throw Typeerror(List("Unexpected expression in boxDiasforWhile."))
  val mkD = mkcprogfma(expr) _
  val fma = expr.fma
  (mkD(Comp(stm.prog, stm), fma, expr.exceptions), fma)}

def modify_dl_while_exit_fun(inAntecedent: Boolean): (Expr,Seq,Devinfo) => List[Expr] = {
   (phi0, restseq, devinfo) => {
    // Exit: the leading while is removed, leaving the rest of the program with phi's
    // postcondition.
    val phi = phi0.asInstanceOf[WPFma]
    val whilestm = phi.leading_seq_stm_phi.asInstanceOf[While]   
    val neg = phi.repl_leading_stm_wpfma(None)
    List(neg)}}

def modify_dl_while_fun(leftp: Boolean) : (Expr,Seq,Devinfo) => List[Expr] = {
   (phi0, restseq, devinfo) => {
    val phi = phi0.asInstanceOf[WPFma]
    val whilestm = phi.leading_seq_stm_phi.asInstanceOf[While]   
    // An expression test yields the unrolled case, the exit case and one entry per exception the
    // test can raise; a program test yields a single formula with the while guarded by an If0.
    if (whilestm.bxp.exprp) {
      val whileType = GlobalSig.unit_type
      val pos = phi.repl_leading_stm_wpfma(Some(Comp(whilestm.prog,whilestm)))
      val neg = phi.repl_leading_stm_wpfma(None)
      val bxp = whilestm.bxp.asInstanceOf[Expr]
      if (leftp) {
	val epsilon_of_test = bxp.deltaEpsilon._2 
	// Left side: each exception case is the conjunction of its condition with the program formula
	// that throws that exception.
	val throw_list = epsilon_of_test.map{case (thrown_op, exception_condition) =>
	  val throw_prog_fma = mkcprogfma(phi0)(Throw0(thrown_op,whileType), phi0.fma, phi0.exceptions)
	  FormulaFct.mk_t_f_con(exception_condition,throw_prog_fma)}
        // Left side: the cases are conjunctions of bxp.delta, the test or its negation, and the
        // unrolled or exited formula.
        List(FormulaFct.mk_t_f_conjunction(List(bxp.delta,bxp,pos)),
 	     FormulaFct.mk_t_f_conjunction(List(bxp.delta,kiv.expr.Exprfuns.mkneg(bxp),neg))) ++ throw_list
      }
      else {
	val epsilon_of_test = bxp.deltaEpsilon._2 
	val throw_list = epsilon_of_test.map{case (thrown_op, exception_condition) =>
	  val throw_prog_fma = mkcprogfma(phi0)(Throw0(thrown_op,whileType), phi0.fma, phi0.exceptions)
	  FormulaFct.mk_t_f_imp(exception_condition,throw_prog_fma)}
        // Right side: the same cases as implications, with test and delta as premise of the
        // unrolled or exited formula, and each exception condition implying its throw formula.
        List(kiv.expr.Exprfuns.mkimp(FormulaFct.mk_t_f_con(bxp,bxp.delta),pos),
 	     kiv.expr.Exprfuns.mkimp(FormulaFct.mk_t_f_con(kiv.expr.Exprfuns.mkneg(bxp),bxp.delta),neg)) ++ throw_list
      }}
    else {
      val bxp = whilestm.bxp
      // The program test stays inside the If0; a true test runs the body and then the while again,
      // and a false test with no else branch leaves the while.
      val new_leading_stm = If0(bxp,Comp(whilestm.prog, whilestm),None)
      val newphi = phi.WPFma(new_leading_stm, phi0.fma, phi0.exceptions)
      List(newphi) 
}}}

def dl_while_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg) = 
	// All four tests use dl_while_pred as the formula predicate and return the generic builders'
	// results.
	RuleGenerator.gen_test_arg_right(dl_while_pred _)(seq, goalinfo, devinfo, arg)
def dl_while_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg) = 
	RuleGenerator.gen_test_arg_left(dl_while_pred _)(seq, goalinfo, devinfo, arg)
def dl_while_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = 
	RuleGenerator.gen_test_right(dl_while_pred _)(seq, goalinfo, devinfo)
def dl_while_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = 
	RuleGenerator.gen_test_left(dl_while_pred _)(seq, goalinfo, devinfo)

def dl_while_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	// The right variant builds the implication cases, the left variant the conjunction cases.
	gen_r_rule_arg_nosplit("while right", modify_dl_while_fun(false))(seq, goalinfo, testres, devinfo, arg)

def dl_while_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	gen_l_rule_arg_nosplit("while left", modify_dl_while_fun(true))(seq, goalinfo, testres, devinfo, arg)

def dl_while_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
	// These variants let RuleGenerator choose the position with dl_while_pred and then delegate to
	// the _arg variants.
	RuleGenerator.gen_rule_right("while right", dl_while_pred, dl_while_r_rule_arg)(seq, goalinfo, testres, devinfo)
def dl_while_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
	RuleGenerator.gen_rule_left("while left", dl_while_pred, dl_while_l_rule_arg)(seq, goalinfo, testres, devinfo)

def update_dl_while_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
      // Goal-info updates for these rules are the generic update.
      RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
def update_dl_while_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
     	RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
  
def dl_while_unw_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg) = 
	// These tests use the _testres builders, because dl_while_unw_pred returns a Testresult rather
	// than a Boolean.
	RuleGenerator.gen_test_arg_right_testres(dl_while_unw_pred _)(seq, goalinfo, devinfo, arg)
def dl_while_unw_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg) = 
	RuleGenerator.gen_test_arg_left_testres(dl_while_unw_pred _)(seq, goalinfo, devinfo, arg)
def dl_while_unw_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = 
	RuleGenerator.gen_test_right_testres(dl_while_unw_pred _)(seq, goalinfo, devinfo)
def dl_while_unw_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = 
	RuleGenerator.gen_test_left_testres(dl_while_unw_pred _)(seq, goalinfo, devinfo)

def dl_while_unw_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	// Both sides use the same unwinding; the side flag is not used by the modify function.
	gen_r_rule_arg_nosplit("while unwind right", modify_dl_while_unwind_fun(false))(seq, goalinfo, testres, devinfo, arg)

def dl_while_unw_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	gen_l_rule_arg_nosplit("while unwind left", modify_dl_while_unwind_fun(true))(seq, goalinfo, testres, devinfo, arg)

def dl_while_unw_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
	// The position is chosen with dl_while_unw_pred, so the unwind is offered only where that test
	// succeeds.
	RuleGenerator.gen_rule_right_testres("while unwind right", dl_while_unw_pred, dl_while_unw_r_rule_arg _)(seq, goalinfo, testres, devinfo)
def dl_while_unw_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
	RuleGenerator.gen_rule_left_testres("while unwind left", dl_while_unw_pred, dl_while_unw_l_rule_arg _)(seq, goalinfo, testres, devinfo)

def update_dl_while_unw_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
        // Generic goal-info update, the same as for the other while rules.
        RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
def update_dl_while_unw_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
     	RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)


def dl_while_exit_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg) = 
	// Exit tests: as for unwind, but the test formula uses the negated loop test.
	RuleGenerator.gen_test_arg_right_testres(dl_while_exit_pred _)(seq, goalinfo, devinfo, arg)
def dl_while_exit_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg) = 
	RuleGenerator.gen_test_arg_left_testres(dl_while_exit_pred _)(seq, goalinfo, devinfo, arg)
def dl_while_exit_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = 
	RuleGenerator.gen_test_right_testres(dl_while_exit_pred _)(seq, goalinfo, devinfo)
def dl_while_exit_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = 
	RuleGenerator.gen_test_left_testres(dl_while_exit_pred _)(seq, goalinfo, devinfo)

def dl_while_exit_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	// Both sides drop the while in the same way.
	gen_r_rule_arg_nosplit("while exit right", modify_dl_while_exit_fun(false))(seq, goalinfo, testres, devinfo, arg)

def dl_while_exit_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
	gen_l_rule_arg_nosplit("while exit left", modify_dl_while_exit_fun(true))(seq, goalinfo, testres, devinfo, arg)

def dl_while_exit_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
	// The position is chosen with dl_while_exit_pred before delegating to the exit _arg variant.
	RuleGenerator.gen_rule_right_testres("while exit right", dl_while_exit_pred, dl_while_exit_r_rule_arg _)(seq, goalinfo, testres, devinfo)
def dl_while_exit_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
	RuleGenerator.gen_rule_left_testres("while exit left", dl_while_exit_pred, dl_while_exit_l_rule_arg _)(seq, goalinfo, testres, devinfo)

def update_dl_while_exit_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
     	// Generic goal-info update for the exit rules.
     	RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
def update_dl_while_exit_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg: Rulerestarg): List[Goalinfo] =
     	RuleGenerator.generic_update_fun(tree,goalinfo,rulerestarg)
}
