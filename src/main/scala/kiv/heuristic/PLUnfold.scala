package kiv.heuristic

import kiv.expr._
import kiv.expr.FormulaPattern.Eq
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.proof.{Goalinfo, Seq}
import kiv.rewrite.Simpllist
import kiv.rule.{Oktestres, Termarg}
import kiv.signature.DefNewSig.new_xov_list
import kiv.spec.{AnyDefOp, RecCall}
import kiv.printer.Prettyprint //xformat
import kiv.simplifier.UnfoldLemmaEntry
import kiv.util.Typeerror
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import HeuristicSwitch._

object PLUnfold {


  var debugpluf = false

  def leadstorecursion(x : ((AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type]), UnfoldLemmaEntry), seq : Seq, ginfo: Goalinfo,
                               sysinfo : Systeminfo, exprsofseq : List[Expr], sqvars : List[Xov]) : (Boolean, Boolean) = {
    val ufentry = x._2
     val (dop, e, args, tysubst) = x._1
    val ufvs = ufentry.vars
    // Lemma variables that also occur in the sequent are renamed to fresh ones so they cannot
    // capture sequent variables in the test.
    val critvars = detintersection_eq(ufvs, sqvars)
    val newvars = new_xov_list(critvars, sqvars, sqvars, true)
    val cases_impossible_inseq =
      FlatMap2((ocall: Expr, rcalls: List[RecCall]) => rcalls.map(x =>  reccallpossible(e, args, seq, exprsofseq, critvars, newvars, ocall, x, ginfo, sysinfo)),
        ufentry.calls, ufentry.reccalls)

    //if for all possible reccalls in the unfolded definition it can be
    // shown that they lead to a contradiction, unfolding does not lead to recursion;
    // otherwise report whether all of them are in the sequent.
    if (fsts(cases_impossible_inseq).forall(x => x))
        // An empty call list also counts as non-recursive, because forall on an empty list yields
        // true.
        return (true, false)
    else return (false, snds(cases_impossible_inseq).forall(x => x))

  }

  def reccallpossible(e: Expr, curargs: List[List[Expr]], seq: Seq, exprsofseq : List[Expr], critvars : List[Xov], newvars : List[Xov],
                              ocall: Expr, rcall: RecCall, ginfo: Goalinfo, sysinfo : Systeminfo):(Boolean, Boolean) = {
    val ocalledargsflat = ocall.opargsinst._2.flatten
    val curargsflat = curargs.flatten

    // Mismatched argument types or counts make the equations ill-formed, so the call is treated as
    // possible and not in the sequent.
    if (ocalledargsflat.map(_.typ) != curargsflat.map(_.typ)) {
      System.err.println("Warning: params of recursive call disagree in types or length with those of original call")
      return (false, false)
    }

    val renocalledargsflat = ocalledargsflat.map(_.replace(critvars, newvars, false))
    val rentests = rcall.tests.map(_.replace(critvars, newvars, false))
    // The current arguments are equated with the recursive call's arguments, and its tests are
    // added in front of the antecedent (with default infos, so that the goal's infos with an
    // induction hypothesis last fit); if this closes, the call cannot arise.
    val added = Map2((x: Expr, y: Expr) => Eq(x, y), curargsflat, renocalledargsflat) ::: rentests
    val testseq = Seq(added ::: seq.ant, seq.suc)
    // Zero remaining premises means the test sequent was proved.
    if (testseq.predlogic_test(ginfo.setAntfmainfos(added.map(_ => kiv.proof.Fmainfo.default_fmainfo(true)) ::: ginfo.antfmainfos), sysinfo)._1.premno == 0)
        return (true, false)
    //if reccall has its own blocked variables it might lead to nonterminating unfold
    if(!rcall.blockedvars.isEmpty)
       return (false, false)
    // If matching the definition against the call fails, the fallback false is used.
    return (false, orl({
            val instlist = e.acmatch_expr(ocall, Simpllist.null_acilist)._1
            val substrcall = rcall.calledexpr.inst(instlist.subst, instlist.tysubst, false, false)
            exprsofseq.contains(substrcall)
        }, false))
  }


  def h_plunfold(seq : Seq, goalinfo : Goalinfo, devinfo:Devinfo) : Devinfo = {
    // The unfold-once strategy is off here, so the same recursive definition is never chosen again
    // just for being new.
    val optterm = orl(h_plunfold_h(seq, goalinfo, devinfo, true, true, true, false), // rec in seq
                       throw Typeerror(List("unexpected failure")))
    if (optterm.isEmpty) throw fail
    heu_switch("unfold", Some(Termarg(optterm.get._1)), Some(Oktestres), "PLUnfold", seq, goalinfo, devinfo)
  }

    /*   1) If there is a definition in the sequent s.t. the first argument in a top-level position
           is not a recursive call than unfold.

       2) This definition is recursive but a literal appears in the definition that can potentially lead to
            a match for the first argument, i.e. whose  variables can be instantiated (by a matcher)
            to obtain f(S1,...,Sn).

       3) A reccursive call may appear in the sequent.

       4) Take the definition of a topdefop that is not yet unfolded.
       */
      /*Algorithm description:

      Try to obtain arguments such that:
      - For all definitions in rec there are defining equations s.t. for all reccalls in the
        unfolded literal it can be shown that they lead to a contradiction or are in the sequent. 
      OR                        
      - For some definition in rec there is a reccall that can be shown if all args can be matched
        with args appearing in sequent.
*/

  def h_plunfold_h(seq : Seq, goalinfo : Goalinfo, devinfo:Devinfo, unfoldconcrete : Boolean,
                   unfoldifnorec : Boolean, unfoldifrecarg : Boolean, unfoldonce : Boolean) : Option[(Expr,String)] = {
      val sysinfo = devinfo.get_unitinfo.unitinfosysinfo
      val unfoldlemmaht = sysinfo.sysdatas.unfoldlemmas

      val (seqopargsant, seqopargssuc) = seq.opargsrec

      //equations in the antecedent with a variable on one side are filtered out
      val seqopargs = detunion(seqopargsant.filterNot(op_e_arg => {val (_, e, _, _) = op_e_arg;
                              e.eqp && (e.term1.xovp || e.term2.xovp)}), seqopargssuc)
      val exprsofseq = seqopargs.map(_._2)
      val seqdefops = seq.defops
      if(debugpluf) println(Prettyprint.xformat("seqdefops = ~{~A~^, ~}", seqdefops))
      val (usesht, usersofht) = devinfo.get_unitinfo.unitinfosysinfo.sysdatas.defophierarchy
      val topdefops = seqdefops.filter (seqdop => {
       val users = usersofht.getOrElse(seqdop, new collection.mutable.HashSet[AnyDefOp])
       val uses = usesht.getOrElse(seqdop, new collection.mutable.HashSet[AnyDefOp])

       // Keeps a defop only if every user of it in the sequent is also used by it, so mutually
       // recursive groups stay in.
       users.forall (dop2 => (!seqdefops.contains(dop2) || uses.contains(dop2)))
      })

      if(debugpluf) println(Prettyprint.xformat("topdefops = ~{~A~^, ~}", topdefops))

      //consider args at toplevel positions for some (not all defop combinations)
      val topopargs = seqopargs.filter(x =>{val (op, expr, args, _) = x; topdefops.contains(op)})
      //for each arg try to locate defining eq in unfoldht
      val unfoldable = topopargs.flatMap(x => {
          // Lemmas are keyed by operation and number of argument lists.
          val optentry = unfoldlemmaht.get((x._1, x._3.length))
          optentry.map(y => Tuple2(x, y))
         }) //0:argpattern, 1:ufentry
      //then split unfoldable in nonrec and rec
     val (nonrec, rec) = unfoldable.partition(x => x._2.reccalls.forall(_.isEmpty))
      // Non-recursive definitions are unfolded first, whatever flags are given.
      if(!nonrec.isEmpty) return Some((nonrec.head._1._2, "nonrec"))
      if(rec.isEmpty) return None

      if (!unfoldconcrete && !unfoldifnorec && !unfoldifrecarg && !unfoldonce) return None 

      val sqvars = seq.vars
      // Each flag pair is (all recursive calls impossible, all recursive calls found in the
      // sequent).
      val recflags = rec.map(x => leadstorecursion(x, seq, goalinfo, sysinfo, exprsofseq, sqvars))

      if(debugpluf)
        println(Prettyprint.xformat("recflags for ~{~A~^, ~}:~% ~{~A~^, ~}", rec, recflags))

      //prefer to unfold defining equations that do not lead to recursion
      if (unfoldifnorec) {
        val posnonrec = recflags.indexWhere(_._1)
        if (posnonrec != -1) return Some((rec(posnonrec)._1._2, "norec"))
      }

      //try to unfold an equation where all variables in t become instantiated if possible

      if(unfoldconcrete){
         val optconcrete =
           rec.find(x => {
             // Without a recursion position the whole first argument list is checked; otherwise
             // only the argument at that position.
             val optrecpos = x._2.optrecpos
             if (optrecpos.isEmpty){
               (x._1._3.head).forall(x =>
                 x.free.map(x => x.typ).forall(_ != x.typ))
              }
             else {
               // The recursion position is 1-based, hence the minus one.
               List(x._1._3.head(optrecpos.get-1)).forall(x =>
                 x.free.map(_.typ).forall(_ != x.typ))
             }
           })
          if(!optconcrete.isEmpty) return Some((optconcrete.get._1._2,"concrete"))
      }
      //then try matching against the sequent again but weaker (can mean something smaller or just it is in the sequent)
      val posrecinseq = recflags.indexWhere(_._2)
      if (unfoldifrecarg && posrecinseq != -1) return Some((rec(posrecinseq)._1._2, "recinseq"))

      if (!unfoldonce) return None

      //otherwise unfold a recursive definition that was not yet unfolded on this goal

      val alreadyunfolded = orl(
        goalinfo.get_goal_heuristic_info("PLUnfold").cutfmalist, 
        List())

      val unfoldeddefops = orl (
        alreadyunfolded.map(x=> x.opargsinst._1),
        throw Typeerror(List("Interal error: Illegal unfolded expressions in heuristic PLUnfold")))

      // Definitions are compared by operation, so any unfolding of that operation counts.
      val recnotyetunfolded = rec.filterNot(x => unfoldeddefops.contains(x._1._1))
      if (recnotyetunfolded.isEmpty) return None
      return Some((recnotyetunfolded.head._1._2,"once"))
  }
}
