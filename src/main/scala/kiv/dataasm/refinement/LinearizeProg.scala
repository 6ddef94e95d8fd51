/*
 * Rewrites a program so that each labeled point with a linearization point (LP) also runs the
 * abstract operation. linrize walks every program form and rebuilds it bottom-up; several cases
 * reuse the node itself when their children come back as the same object. At Annotated and
 * Labeled3 nodes it looks the label up in the shared linearization state. A found LP becomes a
 * guarded step that calls the abstract procedure and sets LIN, and sometimes MOD, and
 * buildLinpoint then places that step inside the labeled program. Each used LP is removed from the
 * shared state, which LinearizeProcdecl fills before calling linrize.
 */
package kiv.dataasm.refinement

import kiv.expr.{Expr, PExpr, Xov}
import kiv.instantiation.Substlist
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.expr.Exprfuns.mk_con_equation
import kiv.expr.FormulaFct.mk_t_f_con
import kiv.expr.FormulaPattern.Neg
import kiv.signature.GlobalSig
import kiv.util.Primitive

import kiv.spec.LinPoint
import kiv.util.Typeerror

trait LinearizeProg {
  self : Prog =>

  /**
   * Returns the linearized copy of this program; cases that compare children with eq return this
   * unchanged when nothing below them was rewritten.
   */
  def linrize : Prog =
    this match {
      case Atomic(movertype,simplebxp,prog)  =>
        val sbxp =  simplebxp.linrize;
        val sprog = prog.linrize;
        // Reference equality, not structural: a child that linrize rebuilt forces a new Atomic
        // even if it looks the same.
        if (simplebxp.eq(sbxp)  && prog.eq(sprog)) this
        else Atomic(movertype, sbxp,sprog)
      // Always rebuilt, with no identity check, as are Por, AnyIf, AnyWhile, UnaryProg, AnyLet,
      // Choose and Itlchoose below.
      case Itlpor(prog1,prog2) =>
         val sprog1 = prog1.linrize; 
	 val sprog2 = prog2.linrize;
         Itlpor(sprog1, sprog2)
      case Por(prog1,prog2) => 
         val sprog1 = prog1.linrize; 
	 val sprog2 = prog2.linrize;
         Por(sprog1, sprog2)
      case ai : AnyIf	=> 
         val sbxp = ai.bxp.linrize;
         val sprog1 = ai.prog1.linrize;
         val soptprog2 = ai.optprog2 map (_.linrize); 
         ai.AnyIf(sbxp,sprog1,soptprog2)
      case TryCatch(prog,handlers) =>
         val sprog = prog.linrize
         val shandlers = Primitive.smapcar ((x : ExceptionHandler) => x.linrize,handlers)
         // Handlers are compared with ==, unlike the eq checks elsewhere, so equal but rebuilt
         // handlers still keep this node.
         if (sprog.eq(prog) && handlers == shandlers)  this
         else TryCatch(sprog, shandlers)
      case p:MatchProg =>
        val matchexpr = p.matchVar
        val matchcases = p.matchCases
        val smatchcases = Primitive.smapcar((x:MatchCase)=> {
            x match {
                case MatchCase(pat,prog) => MatchCase(pat,prog.linrize)}
        }, matchcases)
        // Structural comparison of the case lists decides whether a new MatchProg is built.
        if (matchcases != smatchcases) MatchProg(matchexpr,smatchcases)
        else this
      case p : Throw0 => this
      case aw : AnyWhile =>
         val sbxp = aw.bxp.linrize;
         val sprog = aw.prog.linrize;
         aw.AnyWhile(sbxp,sprog)
      case p : UnaryProg =>
         val sprog = p.prog.linrize;
         p.UnaryProg(sprog)
      case Loop(prog,cxp) =>
         val sprog = prog.linrize;
         val scxp = cxp.linrize;
         if (prog.eq(sprog)  && cxp.eq(scxp)) this
         else  Loop(sprog,scxp)
      case Call(proc,apl) =>
         val sapl = apl.linrize
         if (apl.eq(sapl)) this
         else Call(proc,sapl)
      case Bcall(proc,apl,cxp) =>
         val sapl = apl.linrize;
         val scxp = cxp.linrize;
         if (apl.eq(sapl)  && cxp.eq(scxp)) this
         else Bcall(proc,sapl,scxp)
      case p:AnyLet =>
         val svdl = Primitive.smapcar((x:Vdecl)=>x.linrize, p.vdl)
         val sprog = p.prog.linrize;
         p.AnyLet(svdl,sprog)
      case Skip => this
      case Abort => this
      case Choose(choosevl,simplebxp,prog,prog2) =>
         val sbxp = simplebxp.linrize;
         val sprog = prog.linrize;
	 val sprog2 = prog2.linrize
         Choose(choosevl,sbxp,sprog, sprog2)
      case Itlchoose(choosevl,simplebxp,prog,prog2) =>
         val sbxp = simplebxp.linrize;
         val sprog = prog.linrize;
	 val sprog2 = prog2.linrize
         Itlchoose(choosevl,sbxp,sprog, sprog2)
      case Forall(forallvl,simplebxp,prog,orgf) =>
         val sbxp = simplebxp.linrize;
         val sprog = prog.linrize;
         if (simplebxp.eq(sbxp)  && prog.eq(sprog)) this
         else Forall(forallvl,sbxp,sprog,orgf)
      case Pblocked => this
      case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) =>
        val slbl1  = lbl1.linrize; 
        val sprog1 = prog1.linrize;
        val slbl2 = lbl2.linrize;
        val sprog2 = prog2.linrize;
        if (lbl1.eq(slbl1)  && prog1.eq(sprog1) && lbl2.eq(slbl2)  && prog2.eq(sprog2)) this
        else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence);
      case Await(simplebxp) =>
         val sbxp = simplebxp.linrize;
         if (simplebxp.eq(sbxp)) this
         else  Await(sbxp)
      case Exprprog(fma) =>
         val rfma=fma.linrize
         if (fma.eq(rfma)) this
         else  Exprprog(rfma)
      case p : Precall =>
         // Precall has no linearization; reaching one aborts the whole rewrite.
         throw Typeerror("linrize-preprocdeclc undefined" :: Nil)

      case Annotated(optlabel, optaction, assertionlist, optprog) => {
      
        // A None label counts as empty. An empty label skips the LP lookup and only recurses.
        val label = optlabel.getOrElse("");
        if(label.nonEmpty) {

            // At most one LP may belong to a label; zero means the label is only recursed into.
            val lps = linearization.getLinpoint(label);
            if(lps.length > 1) throw Typeerror(xformat("More than one linearization point for label "+label, this))
            linearization.getCurrentMixedProc
             
            if(!lps.isEmpty) {
                
                val lp = lps(0);
               
		val abstrProc = linearization.getAbstrProc(this.proc)
                val sact = optaction map (_.linrize)

                val abstrFpl = linearization.getOldAbstractFpl(this.proc);
                val np = lp.nondetparams;
                val absouts = linearization.getAbsouts; 
                val ain  = linearization.getAin;
                val cin = linearization.getCin;
                // The abstract call gets the abstract inputs, then the abstract value parameters
                // that are not concrete inputs, then the LP's nondeterministic parameters; var
                // parameters are the abstract ones and outputs are absouts.
                val abstr = { 
                  val i = Primitive.detdifference(abstrFpl.fvalueparams, cin);
                  val apl = Apl(ain ::: (i:::np), abstrFpl.fvarparams, absouts);
                  ProgConstrs.mkcall(abstrProc, apl) 
                }
                
                val sprg = {
                  // Three step shapes: readonly LPs set MOD only if the state changed, plain LPs
                  // without MOD are guarded by LIN, and LPs with MOD are guarded by MOD and set
                  // both flags.
                  if(lp.readonly) {
                    // MOD becomes the negated equation between the saved state variables and the
                    // current var parameters, so it turns true exactly when the abstract call
                    // changed one of them.
                    val abstrlincomp = Comp(Comp(abstr,Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op)))),Parasg1(List(Asg(linearization.MOD, Neg(mk_con_equation(linearization.getStateVars, linearization.getMixedVarparams))))));
                    val  ifandsetlin = if(!linearization.getStateVars.isEmpty) {
                      // Binds each state variable to the matching mixed var parameter before the
                      // call, so the equation afterwards compares old with new values.
                      val vdcls = Primitive.Map2((xov : Xov, pe: PExpr)=> Vardecl(xov,pe), linearization.getStateVars, linearization.getMixedVarparams)
                      val sprog = Let(vdcls, abstrlincomp)
                      val ifandsetlin = If0(mk_t_f_con(Neg(linearization.MOD), lp.test), sprog, None)
                      val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
                      // buildLinpoint needs the labeled program; a label with LP but no program
                      // fails on optprog.get.
                      Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
                    }
                    else {
                      val sprog = abstrlincomp
                      val ifandsetlin = If0(mk_t_f_con(Neg(linearization.MOD), lp.test), sprog, None)
                      val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
                      Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
                    }

                    // The value here is the Some returned by the inner if, which the inner
                    // ifandsetlin shadows.
                    ifandsetlin
                  }
                  else if(!linearization.useMod) {
                    val abstrlincomp = Comp(abstr,Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op))))
                    // Without MOD the step runs once per execution: after LIN is set, the guard
                    // not-LIN and test is false.
                    val ifandsetlin = If0(mk_t_f_con(Neg(linearization.LIN), lp.test), abstrlincomp, None);
                    val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
                    Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
                  }
                  else {
                    val abstrlincomp = Comp(abstr,Comp(Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op))),Parasg1(List(Asg(linearization.MOD, GlobalSig.true_op)))))
                    val ifandsetlin = If0(mk_t_f_con(Neg(linearization.MOD), lp.test), abstrlincomp, None);
                    val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
                    Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
                  }
                }
                // Marks the LP as consumed so it cannot be placed a second time.
                linearization.removeLp(lp)
                Annotated(optlabel, sact, assertionlist, sprg)
            }
            else Annotated(optlabel,  optaction map (_.linrize), assertionlist,  optprog map (_.linrize))       
        }
        else {
          val sprog =optprog map (_.linrize) 
          val saction  = optaction map (_.linrize) 
            Annotated(optlabel, saction, assertionlist, sprog)
        }
      }
      // Same construction as Annotated, but the label is always looked up, the result uses the
      // current mixed procedure, and LIN is added to the substitution.
      case Labeled3(label, proc, optaction, substlist:Substlist, optprog) => {
        val vars = substlist.suvarlist
        val ters= substlist.sutermlist

        val lps = linearization.getLinpoint(label);
        if(lps.length > 1) throw Typeerror(xformat("More than one linearization point for label "+label, this))
        val xproc = linearization.getCurrentMixedProc
        if(!lps.isEmpty) {
          val lp = lps(0);
	  val abstrProc = linearization.getAbstrProc(proc)
          val sact = optaction map (_.linrize);
          val abstrFpl = linearization.getOldAbstractFpl(proc);
          // Uses the eq-based difference, where the Annotated case uses detdifference.
          val diffparams = Primitive.detdifference_eq(abstrFpl.fvalueparams, linearization.getCin);
          val ain = linearization.getAin;
          val apl = Apl(ain ::: diffparams ::: lp.nondetparams, abstrFpl.fvarparams, linearization.getAbsouts);
          val abstr = ProgConstrs.mkcall(abstrProc, apl);
          // Only LIN is prepended here, whatever useMod is.
          val substlist1 = Substlist(linearization.LIN::vars, linearization.LIN::ters)

          val sprg1 = {
            if(lp.readonly) {
              val abstrlincomp = Comp(Comp(abstr,Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op)))),Parasg1(List(Asg(linearization.MOD, Neg(mk_con_equation(linearization.getStateVars, linearization.getMixedVarparams))))));
              val  ifandsetlin = if(!linearization.getStateVars.isEmpty) {
                val vdcls = Primitive.Map2((xov : Xov, pe: PExpr)=> Vardecl(xov,pe), linearization.getStateVars, linearization.getMixedVarparams)
                val sprog = Let(vdcls, abstrlincomp)
                val ifandsetlin = If0(mk_t_f_con(Neg(linearization.MOD), lp.test), sprog, None)
                val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
                Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
              }
              else {
                val sprog = abstrlincomp
                val ifandsetlin = If0(mk_t_f_con(Neg(linearization.MOD), lp.test), sprog, None)
                val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
                Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
              }

              ifandsetlin
            }
            else if(!linearization.useMod) {
              val abstrlincomp = Comp(abstr, Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op))))
              val  ifandsetlin = If0(mk_t_f_con(Neg(linearization.LIN), lp.test), abstrlincomp, None);
              val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
              Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))   
            }
            else {
              val abstrlincomp = Comp(abstr,Comp(Parasg1(List(Asg(linearization.LIN, GlobalSig.true_op))),Parasg1(List(Asg(linearization.MOD, GlobalSig.true_op)))))
              val  ifandsetlin = If0(mk_t_f_con(Neg(linearization.MOD), lp.test), abstrlincomp, None);
              val atom = Atomic(NoMover, GlobalSig.true_op,ifandsetlin)
              Some(optprog.get.buildLinpoint(lp, ifandsetlin, atom))
            }
          }
          linearization.removeLp(lp)
          Labeled3(label, xproc,  sact, substlist1, sprg1)
        }
        else {
          val sact = optaction map (_.linrize) 
          val sprg1 = optprog map (_.linrize)
          // Labels without an LP get MOD prepended as well when useMod is set.
          val substlist1 = if (linearization.useMod) Substlist(linearization.LIN::linearization.MOD :: vars, linearization.LIN::linearization.MOD::ters)
          else Substlist(linearization.LIN::vars, linearization.LIN::ters)
          Labeled3(label, xproc, sact, substlist1,  sprg1)
        }
      }
      case ReturnProg(retlabel, retexpr) => {
      	val sexp = retexpr map (_.linrize)
      	// orNull makes two None values compare equal, so a missing return expression keeps this
      	// node.
      	if(retexpr.orNull.eq(sexp.orNull)) this
      	else ReturnProg(retlabel,sexp)
      }
      case ReturnAsg(optXov, body) => {
      	val sbody = body.linrize
      	if(sbody.eq(body)) this
      	else ReturnAsg(optXov, sbody)
      }
      case p:Parasg1 => {
	val sassignlist = Primitive.smapcar((x:Assign)=>x.linrize, p.assignlist1)
	if(p.assignlist1.eq(sassignlist)) this else Parasg1(sassignlist)
      }      
      case p : BinaryProg =>
        val sprg1 = p.prog1.linrize;
        val sprg2 = p.prog2.linrize;
        p.BinaryProg(sprg1,sprg2)
    } 

  // Places the LP step inside this labeled program: atom is the step wrapped in an Atomic, while
  // ifandsetlin is used where the surrounding code is already atomic.
  def buildLinpoint(lp : LinPoint, ifandsetlin : If0, atom : Atomic) : Prog =
    this match {
      case Atomic(movertype,simplebxp,prog) =>
	// The step goes first inside the existing atomic block, before the rest of its linearized
	// body.
	Atomic(movertype, simplebxp, Comp(atom, prog.linrize));
      case Itlpor(prog1,prog2) => 
         throw Typeerror(xformat("Or* program ~A is not supported as a linearization point yet", this));
      case Por(prog1, prog2) => 
         throw Typeerror(xformat("Or program ~A is not supported as a linearization point yet", this));
      case If0(bxp, prog1, optprog2) => { 
         //The lp is placed in front of every branch of the program.
         //If the lp test contradicts the condition of a branch, Skip
         //is placed there instead
         val newthen = 
           // Example: with condition x > 0 and LP test not(x > 0) and y = 1, the negated conjuncts
           // are all LP test conjuncts, so the then branch gets Skip.
           Comp(if(bxp.exprp && Primitive.subsetp(bxp.asInstanceOf[Expr].split_conjunction map (_.negate), lp.test.split_conjunction)) Skip else atom,
                prog1.linrize)
         val newelse = {
           if(optprog2.isEmpty) {
             // Here the condition's own conjuncts being among the test's means the test implies
             // the condition, so the else branch cannot linearize and gets Skip.
             Some(if(bxp.exprp && Primitive.subsetp(bxp.asInstanceOf[Expr].split_conjunction, lp.test.split_conjunction)) Skip else atom)
           }
           else {
             Some(Comp(if(bxp.exprp && Primitive.subsetp(bxp.asInstanceOf[Expr].split_conjunction, lp.test.split_conjunction)) Skip else atom,
                       optprog2.get.linrize))
           }
         }
         Itlif0(bxp, newthen, newelse)
      }
      case Itlif0(bxp, prog1, optprog2) => { 
         //If both branches are parallel assignments, the lp is placed atomically
         //around the whole if statement
	 
         if(prog1.parasgp && optprog2.exists(_.parasgp)) { 
	   // The step runs before the if inside one atomic block, so test and branch see the same
	   // state.
	   val resprog = Atomic(NoMover,GlobalSig.true_op, Comp(ifandsetlin,If0(bxp, prog1.linrize, optprog2 map (_.linrize))))
           resprog
         }
         else {
           if(optprog2.isEmpty)
             // With no else branch there is nowhere to put the step for the false case.
             throw Typeerror(xformat("Itlif with empty else branch not supported as a linearization point", this))
           else {
             val sprog1 = Comp(atom, prog1.linrize)
             val sprog2 = Comp(atom, optprog2.get.linrize)
             Itlif0(bxp, sprog1, Some(sprog2))
           }
         }
      }
      case TryCatch(prog, handlers) =>   
         throw Typeerror(xformat("Try program ~A is not supported as a linearization point yet", this));
      case MatchProg(matchexpr, matchcases) =>   
         throw Typeerror(xformat("Match program ~A is not supported as a linearization point yet", this));
      case p : Throw0 =>   
         throw Typeerror(xformat("Throw program ~A is not supported as a linearization point yet", this));
      case w : While =>   
         // A plain While becomes an Itlwhile, with the step run once before the loop.
         Comp(atom, Itlwhile(w.bxp, w.prog.linrize))
      case itlwhile@Itlwhile(bxp, prog) => 
         // For an assignment body the step follows each iteration atomically; otherwise it
         // precedes each iteration.
         if(prog.parasgp) {
           val resprog = Itlwhile(bxp,Atomic(NoMover, GlobalSig.true_op, Comp(prog.linrize, ifandsetlin)))
           resprog
         }
         else 
           Itlwhile(bxp, Comp(atom, prog.linrize))
      case p : UnaryProg =>
         throw Typeerror(xformat("Unary program ~A is not supported as a linearization point yet", this));
      case Loop(prog, cxp) => {
         throw Typeerror(xformat("Loop program ~A is not supported as a linearization point yet", this));
      }
      case anycall@Call(proc,apl) => { 
        // Only procedures listed as atomic may host an LP, because the step is appended inside the
        // same atomic block as the call.
        if(linearization.getAtomicProcs.contains(proc) == false) 
          throw Typeerror(xformat("non-atomic call ~A is not supported as a linearization point", anycall));
        val asg = Comp(anycall, ifandsetlin)
        val resprog = Atomic(NoMover, GlobalSig.true_op, asg)
        resprog
      }
      case Bcall(proc,apl, cxp) => { 
        throw Typeerror(xformat("Bound call ~A is not supported as a linearization point yet", this));
      }
      case let@Let(vdl, prog) => {
        val nextlabel = prog.linrize;
        val sprog = Comp(atom, nextlabel)
        // The declarations are kept and the step follows them, so it can read the new local
        // variables; a Let becomes an Itllet.
        val resprog = Itllet(vdl, sprog)
        resprog
      }
      case itllet@Itllet(vdl, prog) =>  {
        val nextlabel = prog.linrize;
        val sprog = Comp(atom, nextlabel)
        val resprog = Itllet(vdl, sprog)
        resprog
      }
      case Skip => throw Typeerror(xformat("Program ~A is not supported as a linearization point yet", this));
      case Abort => throw Typeerror(xformat("Program ~A is not supported as a linearization point yet", this));
      case Choose(choosevl,simplebxp,prog, prog2) => {
         val sprog = Comp(atom, prog.linrize);
	 val sprog2 = Comp(atom, prog2.linrize);
         // The step is put at the start of both branches.
         Itlchoose(choosevl,simplebxp,sprog,sprog2)
      }
      case Itlchoose(choosevl,simplebxp,prog, prog2) => {
         // If the test mentions chosen variables, the step must follow the choice, and it is put
         // only into the branch where a choice was made.
         if(!Primitive.disjoint(lp.test.free, choosevl)) {
           val sprog = Comp(atom, prog.linrize);
           val sprog2 = prog2.linrize;
           Itlchoose(choosevl,simplebxp,sprog, sprog2)
         }  
         else { //The lp test does not depend on the chosen variables, so the lp is placed before the choose
           val itlch = Itlchoose(choosevl, simplebxp, prog.linrize, prog2.linrize)
           val resprog = Comp(atom, itlch)
           resprog
         }
      }
      case Forall(forallvl,simplebxp,prog,orgf) =>
         throw Typeerror(xformat("Forall program ~A is not supported as a linearization point yet", this));
      case Pblocked => 
         throw Typeerror(xformat("Program ~A is not supported as a linearization point yet", this));
      case IntPar(lbl1,prog1,lbl2,prog2, fair, precedence)=> 
         throw Typeerror(xformat("Parallel program ~A is not supported as a linearization point yet", this));
      case Await(simplebxp) =>
         throw Typeerror(xformat("Program ~A is not supported as a linearization point yet", this));
      case Exprprog(fma) => 
         throw Typeerror(xformat("Exprprog ~A is not supported as a linearization point yet", this));
      case p : Precall => 
         throw Typeerror(xformat("Precall ~A is not supported as a linearization point yet", this));
      case p:Annotated => {
         // A nested label cannot host an LP; linrize handles Annotated and Labeled3 before this is
         // called.
         throw Typeerror(xformat("Internal error: Trying to add LP to ~A", this));
      }
      case p:Labeled3 => {
         throw Typeerror(xformat("Internal error: LP inside label", this));
      }
      case rp@ReturnProg(retlabel, retexpr) => {
        throw Typeerror(xformat("Return program ~A is not supported as a linearization point yet", rp));
      }
      case ra@ReturnAsg(optXov, body) => {
        throw Typeerror(xformat("Prog type ~A is not supported as a linearization point yet", ra));
      }
      case pa:Parasg1 => {
         // The assignment runs first, so the LP test and abstract call see its results, all in one
         // atomic block.
         val asg = Comp(this, ifandsetlin)
         val resprog = Atomic(NoMover, GlobalSig.true_op, asg)
         resprog
      }
      case up : BinaryProg => {
        throw Typeerror(xformat("Prog type ~A is not supported as a linearization point yet", this));
      }
    }
}
