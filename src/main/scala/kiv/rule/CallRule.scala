package kiv.rule

import kiv.kivstate.Devinfo
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_imp}
import kiv.expr._
import kiv.gui.OutputFunctions.{format_fmas, print_buttonlist}
import kiv.prog.ProgConstrs.{mkasg, mkcall, mkparasg1, mkreturnasg}
import kiv.prog.ProgFct.{mk_comp_2, mkcprogfma}
import kiv.prog._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.proof._
import kiv.signature.GlobalSig.{nat_add_op, true_op, unit_type}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.{CsimpDeclaration, Csimprule}
import kiv.spec.{Morphism, MorphismConstrs}
import kiv.util.Basicfuns.{orl, print_error_anyfail, print_error_fail}
import kiv.util._
import kiv.util.ScalaExtensions.ListExtensions
import scala.math.BigInt.int2bigInt

object CallRule {


  /* Calculate the delta and epsilon of a list of expressions, which only have the restriction that the previous expressions have no
 * epsilon values of the same operation symbol.
 * Here, the previous expressions are represented by the DeltaFormula previousDeltas, which is thrown in front of the first
 * delta in the list.
 * E.g. calculate delta_epsilon((x=5 ==> throw someexception),
 *                              (x=6 ==> throw anotherexception)),
 * which should yield
 *              x = 5 | (! x = 5 & x=6),
 *              ({} --> someexception,
 *               {! (x = 5)} --> anotherexception)
 * for delta,epsilon. 
 */   

  def deltaEpsilonArglist (previousDeltas : Expr, restList : List[Expr]) : (Expr, List[(Op, Expr)]) = restList match {
    // An empty list leaves previousDeltas unchanged and adds no exceptions, so a call with no
    // arguments starting from true_op yields delta true.
    case Nil => (previousDeltas, Nil)  
    case head :: tail => 
      	val (delHead, epsHead) = head.deltaEpsilon;
      	// Each exception condition of the head is conjoined with the accumulated delta of the
      	// earlier expressions, so it only holds when the expressions before it evaluated without
      	// throwing.
      	val lazyEpsilonHead = epsHead map ((x : (Op, Expr)) => (x._1, mk_t_f_con(previousDeltas, x._2)))
    // The delta is threaded left to right; the returned delta is the conjunction over the whole
    // list, starting from previousDeltas.
    val (fullDelta, furtherEpsilon) = deltaEpsilonArglist(mk_t_f_con(previousDeltas, delHead), tail);
    (fullDelta, Primitive.detunion(lazyEpsilonHead, furtherEpsilon))
  }
   
   /* CALL 
 * applicable if the leading statement is a (bounded) call of one of the given procedures
 * */           
             
   def call_is_possible (the_fma : Expr, procs : List[Proc]) : Boolean = 
     // WPFmap is tested first so leading_seq_stm_phi is only taken on program formulas.
     the_fma.WPFmap &&
      		   { val stm= the_fma.leading_seq_stm_phi 
      			   (stm.callp || stm.bcallp) &&
                 procs.contains(stm.proc) && (
                 //if the proc has a return value, then leadingasg needs to have this call as rhs
                 stm.proc.proctype.resulttype == unit_type ||
                 ( the_fma.prog.toplevel_callasg match { case None => false case Some(asg) => asg.term == stm}))
               }
      		   
   def call_left_test_arg (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    // Positions are 1-based and must lie within the main antecedent formulas.
    if (goalinfo.goaltype != Maingoaltype || !args.fmaposargp || !args.thefmapos.theloc.leftlocp ||
        args.thefmapos.thepos <= 0 || args.thefmapos.thepos > goalinfo.antmainfmano) Notestres
    else { 
      val phi = seq.ant(args.thefmapos.thepos-1)
      val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
      // Only procedures whose declared program is sequential are candidates.
      val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)    
      if (call_is_possible(phi, all_dlprocs)) Oktestres else Notestres
    }
        
   def call_left_test (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = { 
      val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
      val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)    
      val res = goalinfo.goaltype == Maingoaltype &&
  		seq.ant.take(goalinfo.antmainfmano).exists(call_is_possible(_, all_dlprocs))
     	if (res) Oktestres else Notestres
   }
   
   def call_left_rule_arg (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult = {
     
      val pos = args.thefmapos.thepos 
      val ant_fmas = seq.ant
      val suc_fmas = seq.suc
      val phi = ant_fmas(pos-1)
      val rest_ant = ListFct.remove_element(pos, ant_fmas)
      val procdecls = devinfo.devinfounit.specdecls
      val seqvars = seq.vars
      val seqallvars = seq.allvars
      if (!phi.WPFmap) throw Typeerror(List("Unexpected non-program formula in call."))
      val callfma = phi.asInstanceOf[WPFma]
      val stm0 = callfma.leading_stm_dlphi
      if (!stm0.callp && !stm0.bcallp) throw Typeerror(List("Unexpected non-call in call rule."))
      val hasreturnvalue = stm0.proc.proctype.resulttype != unit_type         

      val (prems, is_recursive, valparams, oneuseddecl) = 
         call_subst_both(callfma, stm0, rest_ant, suc_fmas, true, procdecls, seqvars, seqallvars, devinfo, goalinfo, hasreturnvalue) 
      val res_tree = mkvtree(seq, prems, Text("call left")) 
      new Ruleresult("call left", res_tree, Refineredtype, args,
                     Screstarg(args.thefmapos, is_recursive, valparams), Simplifierresult(oneuseddecl))
   }
            
   def call_left_rule (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
      // Pairs each main formula with its 1-based position.
      val fmas_pos = Primitive.Map2((x : Expr, y : Int) => (x,y), seq.ant.take(goalinfo.antmainfmano), List.range(1,goalinfo.antmainfmano+1))
      val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
      val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)    
      val good_fps = fmas_pos.filter(x => call_is_possible(x._1, all_dlprocs))
      val nas = format_fmas(Primitive.fsts(good_fps))
      // With a single candidate no dialog is shown; this relies on the test having found at least
      // one candidate.
      val res = if (1 == nas.length) 1 else
        print_buttonlist("Call", "Call which formula?", nas)._1
      // res is a 1-based index into good_fps; the stored value is the formula's sequent position.
      val arg = Fmaposarg(Fmapos(Leftloc, good_fps(res-1)._2))
      call_left_rule_arg(seq, goalinfo, testres, devinfo, arg)
   }   
   
   ////call right

   def call_right_test_arg (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult =
    if (goalinfo.goaltype != Maingoaltype || !args.fmaposargp || !args.thefmapos.theloc.rightlocp ||
        args.thefmapos.thepos <= 0 || args.thefmapos.thepos > goalinfo.sucmainfmano) Notestres
    else { 
      val phi = seq.suc(args.thefmapos.thepos-1)
      val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
      val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)    
      if (call_is_possible(phi, all_dlprocs)) Oktestres else Notestres
    }
   
   def call_right_test (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = { 
      val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
      val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)    
      val res = goalinfo.goaltype == Maingoaltype &&
  		seq.suc.take(goalinfo.sucmainfmano).exists(call_is_possible(_, all_dlprocs))
     	if (res) Oktestres else Notestres
   }
   
   
   ////call rule auxiliaries
   
   
   def call_subst_both(callfma : WPFma, stm0 : PExpr, rest_ant : List[Expr], rest_suc : List[Expr], antp : Boolean, procdecls : List[Anydeclaration],
                       seqvars : List[Xov], seqallvars : List[Xov], devinfo : Devinfo, goalinfo : Goalinfo, hasreturnvalue : Boolean)
                       : (List[Seq], Boolean, List[Expr], List[Csimprule]) =
     
     // common to antecedent and succedent case
    // antp : true=antecedent, false=succedent

     { val sysinfo = devinfo.devinfosysinfo
       val lemname = sysinfo.proofname
       val specname = sysinfo.sysunitname.name
      
     // Without a return value the call is removed and phi0 is just the continuation. With one, the
     // whole formula is kept because the call sits inside an assignment that replLeadingProg later
     // rewrites.
     val phi0 = if (hasreturnvalue) callfma else callfma.repl_leading_stm_wpfma(None)  
     val exceptions0 = callfma.exceptions; 
    val (optbound1, cxpvs1, stm1) =
      // A bounded call is rebuilt as a plain call, and the bound's variables become critical; the
      // bound itself is handled when new_stm is built.
      if (stm0.bcallp) (Some(stm0.cxp), stm0.cxp.vars, mkcall(stm0.proc, stm0.apl))
      else (None, Nil, stm0)


     val calledproc = stm1.proc
     val decl0 = ProgFct.get_procdecl_for_name_h_2(procdecls, calledproc)
     val pdecl0 = decl0.declprocdecl  
     val body0 = pdecl0.prog
     val fparams0 = pdecl0.fpl   
     val allvs = Primitive.detunion_eq(fparams0.fvalueparams, 
                                       Primitive.detunion_eq(fparams0.fvarparams, body0.allvars))
     // the global variables of the body (the state of a data ASM's operation) stay as they are
     val globals = Primitive.detdifference_eq(body0.free, fparams0.allparams)
     val (flex1, stat1) = allvs.partition(x => x.flexiblep && !globals.contains(x))
     // Flexible variables of the declaration (parameters and locals) are replaced by static ones;
     // when there are none the declaration is used unchanged.
     val statvs = Variables.get_new_static_vars_if_needed(flex1, seqvars, stat1, devinfo)
     
     val pdecl1 = if(flex1.isEmpty) pdecl0 else pdecl0.apply_varren(flex1, statvs)
     val vars = Primitive.detdifference_eq(pdecl1.prog.vars, globals)
     // All program variables of the declaration except the globals are renamed to names fresh for
     // the sequent, so procedure locals cannot clash with sequent variables.
     val newvars0 = DefNewSig.new_xov_list(vars, seqvars, Nil, true, false)
     val pdecl = 
      pdecl1.apply_varren(vars, newvars0)  
      val body1 = pdecl.prog.removeIrrelevantAssertions(specname, lemname, pdecl.proc)  
      //guard the body with the precondition, if there is one
     val body = if (decl0.pre == true_op) body1
                else {
                                     // The precondition uses the declaration's original names, so
                                     // the same flexible-to-static and fresh renamings are applied
                                     // before guarding the body; outside the precondition the call
                                     // aborts.
                                     val varrens = Primitive.Map2((x : Xov, y : Xov) => MorphismConstrs.mkvarren(x, y, ""), flex1, statvs)  
                                     val mor = Morphism(varrens)
                                     If(decl0.pre.ap_morphism(mor).replace(vars, newvars0, false), body1, Abort)
                 } 
      val fparams = pdecl.fpl   
      val x = fparams.fvalueparams
      val y = fparams.fvarparams
      val z = fparams.foutparams
      val aparams = stm1.apl
      val tau = aparams.avalueparamsAsExprs
      val fu = aparams.avarparams
      val gv = aparams.aoutparams
      // Reference and output actuals must not be flexible; such calls are rejected.
      if ((fu ::: gv).map(_.top_fctvar).exists(_.flexiblep))
          print_error_fail("Flexible variables currently not handled as reference"+
                           " or output parameters of DL-calls")

      val is_recursive =
          pdecl.is_recursive_procedure(procdecls.map(_.declprocdecl))

    // we only substitute variables with non-variables.
     
     
      val (azv0,fugv) = (fu ::: gv).partitionType[Xov]

     val fugvvars = FreeVars.free_exprlist(fugv)

   // the free variables of the exception specifications are added

     val free_vars = Primitive.detunion_eq(
       phi0.free, exceptions0.foldLeft(List[Xov]())(
         (free_vars:List[Xov], frame_free_vars:ExceptionSpecification) =>
           Primitive.detunion_eq(free_vars, frame_free_vars.fma.free)))
     // Critical variables are the formal parameters the body assigns that are also read after the
     // call or while binding it: the bound's variables, free variables of the continuation and
     // exception formulas (minus plain-variable actuals), and variables inside non-variable
     // actuals. Leaving them unrenamed would let the inlined body overwrite values the rest still
     // needs. (Global variables that the body assigns, such as a data ASM's state, stay as they
     // are: the body changes them.)
     val critvars1 = Primitive.detintersection_eq(Primitive.detunion_eq( cxpvs1,
       Primitive.detunion_eq(Primitive.detdifference_eq(free_vars, azv0), fugvvars)),
       Primitive.detintersection_eq(body.asgvars, x ::: y ::: z))

     // A formal/actual pair is dropped when the actual is that same variable and it is not
     // critical, so no trivial equation x = x is generated; the two returned lists stay aligned
     // pairwise.
     val (xyeq,taufueq) = ListFct.FilterNot2((x: Xov, a: Expr) => x==a && !critvars1.contains(x), x ::: y, tau ::: fu)
     val (zeq,gveq) = ListFct.FilterNot2((z:Xov, a:Expr) => z==a && !critvars1.contains(z), z,gv)
     val xyzeq = xyeq ++ zeq 
     val taufugveq = taufueq ++ gveq

     // With a return value every sequent variable counts; without one only the free variables of
     // the remaining sequent and the continuation do. Formals occurring there or in an actual must
     // also be renamed.
     val critvars2 =  if(hasreturnvalue) {Primitive.detintersection_eq(xyzeq, Primitive.detunion_eq( Primitive.detunionmap_eq((_: Expr).free, taufugveq), seqvars ))}
    //without a return value the rest sequent is checked for variable modifications
                           else {val restseqfree = mkseq(rest_ant, phi0 :: rest_suc).free
                                  Primitive.detintersection_eq(xyzeq, Primitive.detunion_eq(Primitive.detunionmap_eq((_: Expr).free, taufugveq), 
                                                                                                   restseqfree))}
     
      val critvars = Primitive.detunion_eq(critvars1, critvars2)    

    // avoid capture and generate new variables for the critvars (x++y++z)
    // the forbidden variables for new variable creation are seqvars, seqallvars and oldstatevars
     val forb_oldstatevars = if(!phi0.DLexprp) Basicfuns.orl(goalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil) else Nil     
     val newvars = 
             // Fresh names must avoid the formals, the sequent variables and, for non-DL formulas,
             // the goal's old-state variables.
             DefNewSig.new_xov_list(critvars, Primitive.detunion_eq(x ::: y ::: z,                  seqvars),
                    Primitive.detunion_eq(x ::: y ::: z, Primitive.detunion_eq(seqallvars,forb_oldstatevars)), true) 
     val rtaufueq = SubstRepl.replace_exprs(taufueq, critvars, newvars, false)
     val rgveq = SubstRepl.replace_exprs(gveq, critvars, newvars, false)
     val rtaufugveq = rtaufueq ++ rgveq
 
     // Builds the conjunction of formal = renamed actual, e.g. formals (x, y) with actuals (a + 1,
     // b) give x = a + 1 & y = b.
     val coneq = Exprfuns.mk_con_equation(xyzeq, rtaufugveq)
     y ::: z
     val rfu = SubstRepl.replace_exprs(fu, critvars, newvars, false)
     val rgv = SubstRepl.replace_exprs(gv, critvars, newvars, false)
     val rfugv = rfu ::: rgv
     val test = 1
     
     //apply all substs on fma
      val phi = phi0.replace(critvars, newvars, false)

       val exceptions = exceptions0.map(_.replace(critvars, newvars, false))
     //the following ones are used for the calculation of delta and epsilon
       val (rtaufudelta, rtaufuepsilon) = deltaEpsilonArglist(true_op, rtaufueq) 
       val (rgvdelta, rgvepsilon) = deltaEpsilonArglist(rtaufudelta, rgveq)

      
      val new_stm : PExpr = optbound1 match {
	    case None => body
	    case Some(boundvar0) => 
          	val boundvar = boundvar0.replace(critvars, newvars, false)
	    		// A bound of zero means no call may be made, so the statement becomes Abort.
	    		if (boundvar == GlobalSig.nat_zero) Abort
	    // simplify boundvar a little in these special cases
	    		else if (boundvar.app && boundvar.fct == GlobalSig.nat_succ_op) {
                              val boundvarpred = boundvar.termlist.head
                              body.bound_calls_of_prog(boundvarpred)
                }
	    		else if (boundvar.app && boundvar.fct == nat_add_op &&
                         boundvar.termlist(1) == new InstOp(ExprConstrs.mknumint(int2bigInt(1), GlobalSig.nat_type), GlobalSig.nat_type)) {
                              val boundvarpred = boundvar.termlist.head
                              body.bound_calls_of_prog(boundvarpred)
                }
	    		else 
                        // General case: abort when the bound is zero, otherwise bound inner calls
                        // by bound -1. This needs an operator named -1 on sort nat; its absence is
                        // reported as a failure.
                        try {
                              val nat_sym = 'nat //TODO goes wrong for something like cdnat, or whatever other name someone wants to use
                              val predop = OpXovConstrs.makeop(Symbol("-1"), Type.mkfuntype(List(Type.mksort(nat_sym).toType), Type.mksort(nat_sym).toType))
                              val predrkappa = ExprConstrs.OpAp(predop, List(boundvar))
   
                              If(Exprfuns.mkeq(boundvar, GlobalSig.nat_zero.toInstOp), Abort, body.bound_calls_of_prog(predrkappa))
                            }
                        catch {case e: Throwable => 
                          throw print_error_anyfail("Bound call rule failed, since predecessor -1: nat -> nat is not avaiable")
                            }
	       }

     val mkD = (the_prog : PExpr, rest_fma : Expr, exceptions : List[ExceptionSpecification]) =>
            mkcprogfma(callfma, the_prog, rest_fma, exceptions)
     
     val restype = calledproc.proctype.resulttype
     
     // The rest of the sequent gets the same renaming as phi, so shared variables stay consistent.
     val srest_ant = rest_ant.map(_.replace(critvars, newvars, false))
     val srest_suc = rest_suc.map(_.replace(critvars, newvars, false))

     val (new_fma, throw_seqs) = 
     if(hasreturnvalue) {
       val new_phi = phi.asInstanceOf[WPFma]
       // A call returning a value must be the right-hand side of a top-level assignment;
       // call_is_possible checks this beforehand.
       val returnvar = new_phi.prog.toplevel_callasg.getOrElse(throw Usererror("Internal error in call rule: call returning a value " +
                                                                                                                              "is not assigned to a variable")
                                                              ).vari	
       val new_leading_prog = mkreturnasg(Some(returnvar), new_stm)     
//calculate the throw-sequents     
       val throw_seqs0 = 
           rtaufuepsilon.map({
             case (throwop, epsilon) => 
             // One extra premise per exception operator the value and reference arguments can
             // raise: conjoined with its condition on the left, implied by it on the right.
             if(antp)  mkseq( mk_t_f_con( (new_phi.repl_leading_stm_wpfma(Some(Throw0(throwop, restype)))), epsilon) :: srest_ant, srest_suc)
             else mkseq(srest_ant, mk_t_f_imp( epsilon, (new_phi.repl_leading_stm_wpfma(Some(Throw0(throwop, restype)))))  :: srest_suc)
           })
           (new_phi.replLeadingProg(new_leading_prog), throw_seqs0)
     }
     else {

       
       val (opt_out_asgs, new_phi, new_exceptions) = 
         if (optbound1 != Some(GlobalSig.nat_zero) && rfugv.nonEmpty) {
           // shift the reference and output arguments into variable/term pairs
           val shifted_rfu_y = y.zip(rfu).map {
             case (ay : Xov, arfu : Expr) =>
               orl(arfu.shift_var_term(ay),
                   throw Typeerror(List("Illegal non-access-form in call")))
           }
           val shifted_gv_z = z.zip(rgv).map {
             case (az : Xov, argv : Expr) =>
               orl(argv.shift_var_term(az),
                   throw Typeerror(List("Illegal non-access-form in call")))
           }
           // When evaluating the output arguments may throw (delta not true), outputs are written
           // back by an explicit parallel assignment after the body instead of being substituted
           // into the continuation.
           val opt_asgs = if (!rgvdelta.truep && shifted_gv_z.nonEmpty) 
                                            Some(mkparasg1(shifted_gv_z.map { case (xov, term) => mkasg(xov, term) })) else None 
           // Reference arguments are always substituted; output arguments only when their delta is
           // true, matching the assignment case above.
           val (subvars, subterms) = (shifted_rfu_y ++ (if (rgvdelta.truep) shifted_gv_z else Nil)).unzip
           val newphi = phi.subst(subvars, subterms, false, false)
           val newexcps = exceptions.map(_.subst_exc(subvars, subterms, false, false))
           (opt_asgs, newphi, newexcps)
      }
      else (None, phi, exceptions)

       val new_leading_prog = mkreturnasg(None, new_stm)

       val new_fma = mkD(mk_comp_2(new_leading_prog :: opt_out_asgs.toList), new_phi, new_exceptions)


       val throw_seqs0 =
          rtaufuepsilon.map({
             case (throwop, epsilon) => 
             if(antp) mkseq( mk_t_f_con( mkcprogfma(phi,Throw0(throwop, restype), new_phi, new_exceptions), epsilon) :: srest_ant, srest_suc)
             else mkseq(srest_ant, mk_t_f_imp(epsilon, mkcprogfma(phi,Throw0(throwop, restype), new_phi, new_exceptions) )  :: srest_suc)
           })     
      (new_fma, throw_seqs0)
     }
  
     // Main premise: antecedent gets delta & equations & new formula; succedent gets delta &
     // equations -> new formula.
     val subst_fmas = if(antp) List(mk_t_f_con( rtaufudelta, mk_t_f_con( coneq,  new_fma))) 
                     else List(mk_t_f_imp( mk_t_f_con( rtaufudelta, coneq), new_fma))

     // The main premise comes first, followed by the exception premises.
     val new_seqs = subst_fmas.map(subst_fma =>
       if(antp) mkseq( subst_fma :: srest_ant,  srest_suc)
       else mkseq( srest_ant,  subst_fma :: srest_suc)) ::: throw_seqs

     (new_seqs, is_recursive, tau, List(CsimpDeclaration(decl0.pre, pdecl0)))
     }
  
   def call_right_rule_arg (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult = {
     
      val pos = args.thefmapos.thepos 
      val ant_fmas = seq.ant
      val suc_fmas = seq.suc
      val phi = suc_fmas(pos-1)
      val rest_suc = ListFct.remove_element(pos, suc_fmas)
      val procdecls = devinfo.devinfounit.specdecls 
      val seqvars = seq.vars
      val seqallvars = seq.allvars
      if (!phi.WPFmap) throw Typeerror(List("Unexpected non-program formula in call."))
      val callfma = phi.asInstanceOf[WPFma]
      val stm0 = callfma.leading_stm_dlphi
      if (!stm0.callp && !stm0.bcallp) throw Typeerror(List("Unexpected non-call in call rule."))
      val hasreturnvalue = stm0.proc.proctype.resulttype != unit_type         

      val (prems, is_recursive, valparams, oneuseddecl) = 
         // The right case passes the whole antecedent and the succedent without the call formula.
         call_subst_both(callfma, stm0, ant_fmas, rest_suc, false, procdecls, seqvars, seqallvars, devinfo, goalinfo, hasreturnvalue) 
      val res_tree = mkvtree(seq, prems, Text("call right"))

      val sysinfo = devinfo.devinfosysinfo
    
      new Ruleresult("call right", res_tree, Refineredtype, args,
                     Screstarg(args.thefmapos, is_recursive, valparams), Simplifierresult(oneuseddecl)) 
   }  
   
   def call_right_rule (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
      val fmas_pos = Primitive.Map2((x : Expr, y : Int) => (x,y), seq.suc.take(goalinfo.sucmainfmano), List.range(1,goalinfo.sucmainfmano+1))
      val all_declis = devinfo.devinfounit.specdecls.map(_.declprocdecl)
      val all_dlprocs = all_declis.filter(_.prog.seqprogp).map(_.proc)    
      val good_fps = fmas_pos.filter(x => call_is_possible(x._1, all_dlprocs))
      val nas = format_fmas(Primitive.fsts(good_fps))
      val res = if (1 == nas.length) 1 else
        print_buttonlist("Call", "Call which formula?", nas)._1
      val arg = Fmaposarg(Fmapos(Rightloc, good_fps(res-1)._2))
      call_right_rule_arg(seq, goalinfo, testres, devinfo, arg)
   }
}
