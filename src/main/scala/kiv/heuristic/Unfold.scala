/*
 * Builds, for every procedure whose body is sequential, a list of entries describing each call or
 * opaque loop-like statement the body can reach, with the path conditions leading to it and the
 * variables changed before it. machine_prog walks a program as a work list from left to right.
 * restrict_machine drops conditions on changed variables and records those variables as blocked,
 * while subst_machine rewrites conditions back through assignments. init_h_unfold stores the
 * machines under the heuristic key "unfold". h_unfold_generic reads them back;
 * seq_should_be_called then tests each main formula whose leading statement is callable against
 * its procedure's entries and picks one position, which heu_switch turns into a "call left" or
 * "call right" step.
 */
package kiv.heuristic

import kiv.expr.{Expr, PAp, PExpr, Xov}
import kiv.expr.Allvars.allvars_exprlist
import kiv.expr.Exprfuns.mkneg
import kiv.expr.FormulaFct.{mk_conjunction, mk_t_f_anyneg, mk_t_f_neg}
import kiv.expr.Vars.vars_exprlist
import kiv.kivstate.{Devinfo, Options}
import kiv.prog._
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.proof.TreeConstrs.mkseq
import kiv.proofreuse.Callinfo
import kiv.rule.{Fmaloc, Fmapos, Fmaposarg, Leftloc, Oktestres, Rightloc}
import kiv.rule.CallRule.call_is_possible
import kiv.signature.DefNewSig.new_xov_list
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo, PLSimplifier, Structseq}
import kiv.heuristic.HeuristicSwitch._
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}
import kiv.util.Primitive.{FlatMap, detunion_eq, detunionmap, detunionmap_eq, disjoint_eq, find}
import kiv.util.Typeerror

/* Goal for applying recursive procedures */

/* call rule, unfold machines, must call, strong must call */

object Unfold {
  
  /**
   * For each entry, keeps only the conditions whose variables are disjoint from vars and prepends
   * vars to the blocked list. Example: conditions [x > 0, y = 1] restricted by [x] become [y = 1],
   * and x becomes blocked.
   */
  def restrict_machine(ma: List[UnfoldCallentry], vars: List[Xov]): List[UnfoldCallentry] = {
      ma map (tri =>  tri match {
                      case UnfoldCallentry(unfoldconds, unfoldblockedvars, unfoldcall) =>
                        UnfoldCallentry(unfoldconds filter (phi => disjoint_eq(phi.vars, vars)),
                                         vars ::: unfoldblockedvars, unfoldcall)})
  }

  /**
   * Rewrites every condition by substituting terms for vars, so a condition stated after an
   * assignment is expressed in the state before it; the blocked variables and the call itself are
   * kept as they are.
   */
  def subst_machine(ma: List[UnfoldCallentry], vars: List[Xov], terms: List[Expr]): List[UnfoldCallentry] = {
      ma map (tri => tri match {
                     case UnfoldCallentry(unfoldconds, unfoldblockedvars, unfoldcall) =>
                       UnfoldCallentry(unfoldconds map (phi => phi.subst(vars, terms, false, false)),
                                        unfoldblockedvars, unfoldcall)})
  }


  /**
   * Treats alphas as a sequence whose head runs first. Each resulting entry's conditions refer to
   * the state at the start of the list, which is why the rest of the list is analysed first and
   * then restricted or substituted by the effect of the head.
   */
  def machine_prog(alphas: List[PExpr]): List[UnfoldCallentry] = {
      alphas match {
          case Nil => Nil
          case (alpha: Prog) :: ralphas =>  alpha match {

              // The call becomes an unconditional entry. Everything after it is restricted by the
              // top variables of its var and out parameters, because the call may change them; orl
              // reports an error if a parameter has no top variable.
              case call:Call => 
                 val apl = call.apl
                 val topParamVars = orl(apl.avarparams.map(_.top_fctvar) ::: apl.aoutparams.map(_.top_fctvar),
                                        print_error_anyfail("machine-prog: non-accessform in parameters of Call."))
                 UnfoldCallentry(Nil, Nil, call) ::
                 restrict_machine(machine_prog(ralphas), topParamVars)

              case Bcall(_, _, _) =>
                 throw print_error_anyfail("machine-prog: bcall found in the body of a procedure declaration.")

              // Flattening into the work list makes prog1, prog2 and the rest run in order without
              // nesting.
              case Comp(prog1, prog2) =>
                 machine_prog(prog1 :: prog2 :: ralphas)

              // A test that is not a plain expression is put back into the work list of each
              // branch (negated for the else branch), so calls inside it are found. A plain test
              // is added as a condition instead. The statements after the if are analysed once per
              // branch, so their entries appear twice with different conditions.
              case ai: AnyIf =>
                 if (!ai.bxp.exprp) {
                   val ma1 = machine_prog(ai.bxp :: ai.prog1 :: ralphas); val ma2 = machine_prog(mk_t_f_anyneg(ai.bxp) :: ai.prog2 :: ralphas)
                   ma1 ::: ma2
                 } else {
                   val ma1 = machine_prog(ai.prog1 :: ralphas); val ma2 = machine_prog(ai.prog2 :: ralphas)
                   val bxp = ai.bxp.asInstanceOf[Expr]
                   val tri1 = ma1 map (tri => UnfoldCallentry(bxp :: tri.unfoldconds, tri.unfoldblockedvars, tri.unfoldcall))
                   val tri2 = ma2 map (tri => UnfoldCallentry(mk_t_f_neg(bxp) :: tri.unfoldconds, tri.unfoldblockedvars, tri.unfoldcall))
                   tri1 ::: tri2
                 }

              // Example: for x := x + 1 followed by if x > 0 then a call, the call's condition x >
              // 0 becomes x + 1 > 0.
              case Parasg1(assignlist1) =>
                 val ma = machine_prog(ralphas)
                 // Non-assignment items only block their variables; ordinary assignments are
                 // substituted if all right-hand sides are expressions. Otherwise the assigned
                 // variables and those assigned inside the right-hand sides are blocked.
                 val (asgs, rasgs) = assignlist1.partition(_.asgp)
                 val rvli = rasgs map (_ vari); val vli = asgs map (_ vari); val terli0 = asgs map (_ term)
                 if(terli0.forall(_.exprp)) {
                          subst_machine(restrict_machine(ma, rvli), vli, terli0.asInstanceOf[List[Expr]])
                 } else
                 // With a program on a right-hand side, no substitution is possible, so the
                 // variables that those programs assign are blocked as well.
                 restrict_machine(ma, vli ::: rvli ::: detunionmap((x:PExpr) => x.asgvars, terli0))

              // Ordinary declarations with expression initialisers are substituted into the body's
              // entries, other declarations block their variables, and program initialisers are
              // analysed before the body. The statements after the let are analysed separately and
              // restricted by everything the let assigns.
              case let: AnyLet =>
                 val (vds, rvds) = let.vdl.partition(_.vardeclp); val (evds, pvds) = vds.partition(_.term.exprp)
                 val rvli = rvds map (_ vari); val vli = evds map (_ vari);
                 val terli = evds map (_.term.toExpr); val pterli = pvds map(_ term)

                 val ma1 = machine_prog(pterli ::: List(let.prog)); val ma2 = machine_prog(ralphas)
                 subst_machine(restrict_machine(ma1, rvli), vli, terli) ::: restrict_machine(ma2, alpha.asgvars)

              // Each case body is restricted by its pattern variables, since those are bound by
              // the match. The statements after the match are analysed once on their own, without
              // any case condition.
              case MatchProg (_, mcases) => 
                  val mas1 = mcases.flatMap{mcase => 
                                      val ma11 = machine_prog(List(mcase.prog));
                                      restrict_machine(ma11,mcase.matchPat.vars)}
                  val ma2 = machine_prog(ralphas)
                  mas1 ::: restrict_machine(ma2, alpha.asgvars)

              // The loop itself is recorded as an entry. The body followed by the rest is also
              // analysed, restricted by the body's assigned variables, so that calls in the first
              // iteration are seen.
              case aw: AnyWhile =>
                 UnfoldCallentry(Nil, Nil, alpha) ::
                 restrict_machine(machine_prog(aw.prog :: ralphas), aw.prog.asgvars)

              // These statements are not looked into. Each becomes an entry of its own, and the
              // later statements are restricted by what it assigns.
              case Loop(_, _) | IntPar(_, _, _, _, _, _) | Forall(_, _, _, _) | Exprprog(_) | Pblocked =>
                 UnfoldCallentry(Nil, Nil, alpha) ::
                 restrict_machine(machine_prog(ralphas), alpha.asgvars)

              case Skip =>
                 machine_prog(ralphas)

              // Nothing after an abort is reached, so no entries come from the rest of the list.
              case Abort =>
                 Nil

              // Both alternatives are followed by the rest of the list, and their entries are
              // simply joined.
              case por:AnyPor =>
                 val ma1 = machine_prog(por.prog1 :: ralphas); val ma2 = machine_prog(por.prog2 :: ralphas)
                 ma1 ::: ma2

              // Calls in prog are restricted by the chosen variables, and prog2 is kept
              // unrestricted. The rest of the list is analysed without any condition from the
              // choose.
              case choose: AnyChoose =>
                 val ma1a = machine_prog(List(choose.prog)); val ma1b = machine_prog(List(choose.prog2)); val ma2 = machine_prog(ralphas)
                 restrict_machine(ma1a, choose.choosevl) ::: ma1b ::: restrict_machine(ma2, alpha.asgvars)

              // The simple guard of the atomic block becomes an extra condition on every entry of
              // its body and of what follows.
              case atomic: Atomic =>
                 val bxp = atomic.simplebxp
                 val ma = machine_prog(atomic.prog :: ralphas)
                 ma map (tri => UnfoldCallentry(bxp :: tri.unfoldconds, tri.unfoldblockedvars, tri.unfoldcall))

              // The guard must hold before the rest can run, so it is added to every later entry.
              case awt: Await =>
                 val bxp = awt.simplebxp
                 val ma = machine_prog(ralphas)
                 ma map (tri => UnfoldCallentry(bxp :: tri.unfoldconds, tri.unfoldblockedvars, tri.unfoldcall))

              // The optional program is inlined into the work list; with None only the rest is
              // analysed.
              case Annotated(_, _, _, optProg) =>
                 val ma = machine_prog(optProg.toList ::: ralphas)
                 ma

              case Labeled3(_, _, _, _, optProg)=>
                 val ma = machine_prog(optProg.toList ::: ralphas)
                 ma

              case When(prog) =>
                 machine_prog(prog :: ralphas)

              // Handled like a while loop: an entry for the star itself, plus one pass through its
              // body.
              case ps@Pstar(prog) =>
                 UnfoldCallentry(Nil, Nil, ps) ::
                 restrict_machine(machine_prog(prog :: ralphas), prog.asgvars)

              // Only the protected program and the rest are analysed; the catch handlers are not
              // looked into.
              case TryCatch(prog, _) =>
                 machine_prog(prog :: ralphas)
              
              case Throw0(_, _) => Nil

              // A return without a value ends the path; a return with a value analyses that value,
              // then the rest.
              case ReturnProg(_, e) =>
                 e match {
                         case None => Nil
                         case Some(e) => machine_prog(e :: ralphas)
                     }
  
              // These forms must not occur in a procedure body here; meeting one raises a type
              // error.
              case Precall(_, _) | _: AnyPar =>
                 throw Typeerror("Unexpected Program in machine_prog: " + alpha)

              case ReturnAsg(_, body) => machine_prog(body :: ralphas)
            }

          // The arguments are analysed before the rest, and the entries are restricted by the
          // variables that the predicate function assigns.
          case PAp(pfct, ptermlist) :: ralphas =>
             val ma = machine_prog(ptermlist ::: ralphas)
             restrict_machine(ma, pfct.asgvars)

          /* other expressions contain no calls */
          case _ :: ralphas =>
             machine_prog(ralphas)
      }
  }

   /* returns the variables of machine, including the ones in fvaluepar */
  def vars_machine(fvaluepar: List[Xov], trili: List[UnfoldCallentry]) = {
      (fvaluepar ::: FlatMap((tri: UnfoldCallentry) => vars_exprlist(tri.unfoldconds):::(tri.unfoldcall.vars), trili)).distinct
  }

   /* builds a list of state-dependent machines, one for each procedure */
  def machine_pdl(apdl: List[Procdecl]): List[UnfoldEntry] = {
       // Procedures with a non-sequential body get no machine. Value and var parameters together
       // form the formal parameters, which are later replaced by actual arguments.
       apdl.flatMap(pd => if (!pd.prog.seqprogp) None
                          else {
                               val trili = machine_prog(List(pd.prog)); val fvaluepar = pd.fpl.fvalueparams:::pd.fpl.fvarparams
                               Some(UnfoldEntry(pd.proc, vars_machine(fvaluepar,trili), fvaluepar,trili))
                          })
  }

  /* builds a list of state-dependent machines, one for each procedure */
  def machine_procdecls(apdl: List[Procdecl]): List[UnfoldEntry] = {
      // Builds the same entries as machine_pdl, in the same way.
      apdl.flatMap(pd => if (!pd.prog.seqprogp) None
                         else {
                               val trili = machine_prog(List(pd.prog)); val fvaluepar = pd.fpl.fvalueparams:::pd.fpl.fvarparams
                               Some(UnfoldEntry(pd.proc, vars_machine(fvaluepar,trili), fvaluepar, trili))
                         })
  }

  /* returns two booleans, the first one says whether the second call is possible, the other whether only this one */
  def unfoldCallentryTest(p:Proc, unfoldCallEntry: UnfoldCallentry, machvars: List[Xov], newmachvars: List[Xov],
                          avalvarparams: List[Expr],  rfvalvarparams: List[Xov], plfmas: List[Expr], allterms: List[Expr],
                          callsinseq: List[PExpr], simpstuff: Datasimpstuff, options: Options,
                          callagainp: Boolean, indhyppresent: Boolean,
                          initialforwardinfo: Forwardsimpinfo) = {
      // Machine variables are renamed to fresh ones so they cannot clash with the sequent. Then
      // the formal parameters are replaced by the actual ones, and the side formulas are added to
      // the conditions.
      val machcondli = unfoldCallEntry.unfoldconds map (phi => phi.replace(machvars, newmachvars, true))
      val blockedvars = unfoldCallEntry.unfoldblockedvars map (ter => ter.replace(machvars, newmachvars, true).asInstanceOf[Xov])
      val thecall = unfoldCallEntry.unfoldcall
      val condli = machcondli.map(x=>x.subst(rfvalvarparams, avalvarparams, false, false)) ::: plfmas
          // Collects the bodies of negated conditions; they become succedent facts for the
          // simplifier context built below. The fold reverses their order.
          val negcondli = condli.foldLeft(List[Expr]())((res, phi) =>
                                                        if(phi.negp) phi.fma:: res else res)
          val (anteqli, antpredli) = (condli.filter(phi => phi.eqp), condli.filter(phi => phi.predp))
          val (suceqli, sucpredli) = (negcondli.filter(phi => phi.eqp), negcondli.filter(phi => phi.predp))

          // If testSeqImpliesPhi completes on the empty sequent and the negated conjunction of all
          // conditions, the path to this entry counts as refuted and both flags are true. A
          // failure is turned into false by orl.
          if(orl({PLSimplifier.testSeqImpliesPhi(mkseq(Nil, Nil), mkneg(mk_conjunction(condli)),
                                                 simpstuff, options, initialforwardinfo, true)
                  true}, false)){
                    (true, true)
          } else
                    // The checks below apply only to call entries whose value arguments are all
                    // expressions. Their arguments are renamed, instantiated and simplified in the
                    // conditions' context; a failed simplification keeps the unsimplified term.
                    if (thecall.callp && thecall.apl.avalueparams.forall(_.exprp)) {
                    val stermli = (thecall.apl.avalueparamsAsExprs:::thecall.apl.avarparams) map(ter => {
                                    val ster = ter.replace(machvars, newmachvars, true).subst(rfvalvarparams, avalvarparams, false, false)
                                    orl(ster.simplify_expr(Structseq(anteqli, antpredli, Nil, Nil, suceqli, sucpredli, Nil, Nil),
                                                           anteqli, true, true, true, simpstuff,
                                                           Forwardsimpinfo.empty_forwardsimpinfo(simpstuff), options)._1, ster)})
                      // Both flags are true when the sequent already contains a call of the same
                      // procedure with exactly these arguments. The identical recursive call, same
                      // procedure with the original arguments, is excluded.
                      if(callsinseq.exists(callinseq =>
                                             thecall.proc == callinseq.proc && (p != thecall.proc || stermli != avalvarparams) &&
                                             stermli == (callinseq.apl.avalueparams ::: callinseq.apl.avarparams)))
                      (true, true)
                      else
                      (callagainp && !(!(indhyppresent) && p == thecall.proc) &&
                                stermli.forall(ter => !disjoint_eq(ter.vars, blockedvars) || allterms.contains(ter)),
                        false)
          } else (false, false)
  }

  /**
   * If the called procedure has no machine, find fails and orl yields (false, false). The flags
   * are conjoined over all entries: results (true, false) and (true, true) give (true, false), and
   * an empty entry list gives (true, true).
   */
  def should_be_calledp(acall:PExpr, machines: List[UnfoldEntry], plfmas: List[Expr], allterms: List[Expr],
                        simpstuff: Datasimpstuff, options: Options,
                        callsinseq: List[PExpr], callagainp: Boolean, indhyppresent: Boolean,
                        initialforwardinfo: Forwardsimpinfo) : (Boolean, Boolean) =
      orl({val p = acall.proc
           val themachine = find((ma: UnfoldEntry) => ma.unfoldproc == p, machines)
           val machvars = themachine.unfoldvars; val fvalvarparams = themachine.unfoldparams
           val trili = themachine.unfoldcallentries

           val avalvarparams = acall.apl.avalueparamsAsExprs:::acall.apl.avarparams

           val avalvars = detunionmap_eq((x:Expr)=>x.vars, avalvarparams)
           val seqvars = detunion_eq(avalvars, vars_exprlist(plfmas))
           val seqallvars = detunion_eq(avalvars, allvars_exprlist(plfmas))
           // Fresh names avoid the variables of the actual arguments and of the side formulas.
           val newmachvars = new_xov_list(machvars, seqvars, seqallvars, true)
           val rfvalvarparams = fvalvarparams.map(ter => ter.replace(machvars, newmachvars, true).asInstanceOf[Xov])
           val boolpairli = trili.map(unfoldCallentryTest(p, _, machvars, newmachvars, avalvarparams,  rfvalvarparams, plfmas, allterms, callsinseq, simpstuff, options, callagainp, indhyppresent, initialforwardinfo))
           boolpairli.foldLeft((true,true))((resboolpair, newboolpair) => (resboolpair._1 && newboolpair._1, resboolpair._2 && newboolpair._2))}
            , (false, false))

  /**
   * Returns the call count recorded for aproc in the first matching Callinfo, or 0 if there is
   * none.
   */
  def noofcalls(aproc: Proc, callinfoli : List[Callinfo]) : Int =
     orl(find((callinf:Callinfo) => aproc == callinf.callname, callinfoli).callno, 0)


  /**
   * Walks the formulas and their call infos in step, numbering positions from pos. It returns each
   * accepted position with its "only" flag. callinfosli must be at least as long as fmali, since
   * head and tail are taken for each formula.
   */
  def fmas_should_be_called(fmali: List[Expr], callinfosli: List[List[Callinfo]],
                            machines: List[UnfoldEntry], plfmas: List[Expr], allterms: List[Expr], pos: Int,
                            simpstuff: Datasimpstuff, options: Options,
                            callsinseq: List[PExpr], callagainp: Boolean, onlymustcallp: Boolean,
                            indhyppresent: Boolean, initialforwardinfo: Forwardsimpinfo, procs: List[Proc]) : List[(Int, Boolean)] = {
     fmali match {
     case Nil => Nil
     case phi::rest =>
        if(! call_is_possible(phi, procs))
          fmas_should_be_called(rest, callinfosli.tail, machines, plfmas, allterms, pos+1, simpstuff, options,
                                callsinseq, callagainp, onlymustcallp, indhyppresent, initialforwardinfo, procs)
        else {
              val thecall = phi.leading_seq_stm_phi
              // Parsed as callagainp || (count == 0 && !onlymustcallp). Example: with callagainp
              // false, a procedure never called on this formula and onlymustcallp false, againp is
              // true.
              val againp = callagainp || noofcalls(thecall.proc, callinfosli.head) == 0 && !onlymustcallp

              val (ok,onlyx) = should_be_calledp(thecall,machines,plfmas, allterms, simpstuff,options,
                                                 callsinseq,againp, indhyppresent,initialforwardinfo)

                 if(ok) (pos,onlyx)::fmas_should_be_called(rest, callinfosli.tail, machines, plfmas, allterms, pos+1, simpstuff, options,
                                                           callsinseq, callagainp, onlymustcallp, indhyppresent, initialforwardinfo, procs)
                 else fmas_should_be_called(rest, callinfosli.tail, machines, plfmas, allterms, pos+1, simpstuff, options,
                                            callsinseq, callagainp, onlymustcallp, indhyppresent, initialforwardinfo, procs)
        }
     }
  }

  /**
   * True when aproc1 has a machine containing a call entry for aproc2. A failed find on either
   * step makes orl return false.
   */
  def callsp(aproc1:Proc,aproc2:Proc,ma: List[UnfoldEntry]) = {
         orl({val thequad = find((x:UnfoldEntry)=> x.unfoldproc == aproc1, ma)
          val thetri = find((tri:UnfoldCallentry)=>tri.unfoldcall.callp && tri.unfoldcall.proc == aproc2, thequad.unfoldcallentries)
          true
         }
         ,false)
  }

  /**
   * A position whose "only" flag is set wins at once. Otherwise the fold starts with the first
   * position and switches whenever the other formula's procedure calls the current choice.
   * Example: f at A, g at B, and g calls f, so B is chosen. An empty list fails.
   */
  def compute_the_best_pos(xposli: List[(Fmaloc,(Int,Boolean))], machines: List[UnfoldEntry], seq: Seq): Fmapos = {
      orl({val xpos = find((xpos1:(Fmaloc, (Int,Boolean))) => xpos1._2._2, xposli)
           Fmapos(xpos._1, xpos._2._1)}
          , {
             val posli = xposli map (xpos => Fmapos(xpos._1, xpos._2._1))
             if(posli.isEmpty) fail
                   else
             posli.tail.foldLeft((posli.head, seq.get_fma_from_fmapos(posli.head).leading_seq_stm_phi.proc)){case ((theselectedpos, theselectedproc), anotherfpos) =>
                                                           val phiprog = seq.get_fma_from_fmapos(anotherfpos).leading_seq_stm_phi
                                                           val anotherproc = phiprog.proc
                                                           if(callsp(anotherproc, theselectedproc, machines)) (anotherfpos,anotherproc)
                                                                   else (theselectedpos, theselectedproc)}._1
      })
  }

  def seq_should_be_called(seq: Seq, goalinfo: Goalinfo, machines: List[UnfoldEntry],
                           simpstuff: Datasimpstuff, options: Options,
                           callagainp: Boolean, onlymustcallp: Boolean, procs: List[Proc]): Fmapos = {
       // Only main goals qualify. The main antecedent formulas are the first antmainfmano ones,
       // and the whole succedent counts as main.
       if(goalinfo.goaltype != Maingoaltype) fail
       val mainfmasleft = seq.ant.take(goalinfo.antmainfmano)
       val antcallinfos = goalinfo.antfmainfos.map(_.callinfos)
       val succallinfos = goalinfo.sucfmainfos.map(_.callinfos)
       val mainfmasright = seq.suc
       val allvars = seq.allvars
  /* also exchange initial and indhypdefinition eventually */
       val plfmas = seq.maingoal_get_sides(goalinfo)
       val allterms = seq.terms_of_seq(false, false)
       // Leading statements of every callable formula in the whole sequent, antecedent and
       // succedent, used for the duplicate-call test.
       val callsinseq = (seq.ant:::seq.suc).foldLeft(List[PExpr]())((callsinseq, phi) => if(call_is_possible(phi, procs)) phi.leading_seq_stm_phi :: callsinseq
                                                                                          else callsinseq  )

       // Formulas already forwarded by the "forward" heuristic seed the forward info; if that info
       // is missing, the list is empty.
       val alreadyforwarded  = orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil)
       val initialforwardinfo = Forwardsimpinfo(simpstuff.forwardrules,
                                                        alreadyforwarded)

    // Succedent positions are listed before antecedent positions, so when several have the "only"
    // flag set, the first succedent one is preferred.
    val xposli = fmas_should_be_called(mainfmasright, succallinfos, machines, plfmas, allterms, 1,
                                       simpstuff, options, callsinseq, callagainp, onlymustcallp, goalinfo.indhypp, initialforwardinfo, procs).map((Rightloc,_)) :::
                 fmas_should_be_called(mainfmasleft, antcallinfos, machines, plfmas, allterms, 1,
                                       simpstuff, options, callsinseq, callagainp, onlymustcallp,goalinfo.indhypp, initialforwardinfo, procs).map((Leftloc,_))
    compute_the_best_pos(xposli, machines, seq)
  }
    /* $H unfold
       <Procedure calls>
       Select a call with unfolded program. */

  def init_h_unfold(devinfo: Devinfo):Devinfo = {
    // Machines are built from the procedure declarations of the unit's spec declarations and
    // stored as the "unfold" heuristic info.
    val sysinfo = devinfo.devinfosysinfo
    val all_procdecls = devinfo.devinfounit.specdecls.map(_.declprocdecl)
    val unfoldmachine = machine_pdl(all_procdecls)
    val new_sysinfo = sysinfo.set_heuristic_info("unfold", Unfoldheuinfo(unfoldmachine))

    devinfo.set_devinfosysinfo(new_sysinfo)
  }

  /**
   * Fails on non-main goals, reads the stored machines, and applies the call rule on the chosen
   * side through heu_switch.
   */
  def h_unfold_generic(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, callagainp: Boolean, onlymustcallp: Boolean):Devinfo ={
    if(goalinfo.goaltype != Maingoaltype) fail
    val sysinfo = devinfo.devinfosysinfo
    val machines = sysinfo.get_heuristic_info("unfold").unfoldentries
    val options = sysinfo.sysoptions
    val simpstuff = sysinfo.sysdatas.datasimp
    val procs = devinfo.devinfounit.specdecls.map(_.declprocdecl.proc)
    val fpos = seq_should_be_called(seq, goalinfo, machines,
                                    simpstuff, options, callagainp, onlymustcallp, procs)
    heu_switch(if(fpos.theloc.leftlocp) "call left" else "call right",
                       Some(Fmaposarg(fpos)), Some(Oktestres), "unfold", seq, goalinfo, devinfo)
  }

  /**
   * Default flags: a call may be repeated only for a procedure not yet called on that formula.
   */
  def h_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo):Devinfo = h_unfold_generic(seq, goalinfo, devinfo, false, false)

  /**
   * callagainp true allows repeated calls regardless of the call counts.
   */
  def h_strong_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo):Devinfo = h_unfold_generic(seq, goalinfo, devinfo, true, false)

  /**
   * With onlymustcallp true, againp stays false, so every entry must be refuted or must match a
   * call already in the sequent.
   */
  def h_weak_unfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo):Devinfo = h_unfold_generic(seq, goalinfo, devinfo, false, true)
}
