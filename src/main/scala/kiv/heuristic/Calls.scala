/*
 * Picks which procedure call in a goal's main formulas a call heuristic should unfold, then hands
 * the position and rule name to HeuristicSwitch.heu_switch. Each init_ function runs over the
 * current unit and stores a list under a string key in the system info: parameter sorts, or
 * procedures that are flat, non-recursive, or non-recursive without while, each paired with
 * whether its body is atomic. The matching h_ function reads the list back under the same key.
 * Searches scan succedent positions 1..sucmainfmano first, then antecedent positions
 * 1..antmainfmano, and report failure through Basicfuns.fail.
 */
package kiv.heuristic

import kiv.expr._
import kiv.kivstate.{Datamodule, Devinfo}
import kiv.tlrule.AtomicCall
import kiv.prog._
import kiv.proof._
import kiv.rule.{Fmapos, Fmaposarg, Leftloc, Notestres, Rightloc, Fmaloc, Oktestres}
import kiv.util.Basicfuns

object Calls {

  // true if the terms contain no variables; subterms of a sort in sortli and instopp terms are not inspected
  @scala.annotation.tailrec
  def no_exp(terms : List[Expr], sortli : List[TyCo]) : Boolean =
    if (terms.isEmpty) true
    else if (terms.head.typ.sortp && sortli.contains(terms.head.typ.toSort)) no_exp(terms.tail, sortli)
    else if (terms.head.xovp) false
    else if (terms.head.instopp) no_exp(terms.tail, sortli)
    else no_exp(terms.head.termlist ::: terms.tail, sortli)

  /**
   * Position pos corresponds to flist.head, so flist needs at least max - pos + 1 elements.
   * Returns the first call whose leading statement passes only variable-free value arguments.
   */
  @scala.annotation.tailrec
  def get_good_concrete_call_h(pos : Int, max : Int, left : Fmaloc, flist : List[Expr], paramsortli : List[TyCo]) : Fmapos = {
    if (pos > max) Basicfuns.fail
    else {
      val phi = flist.head
      if (phi.is_call && no_exp(phi.leading_seq_stm_phi.apl.avalueparamsAsExprs, paramsortli)) Fmapos(left, pos)
      else get_good_concrete_call_h(pos + 1, max, left, flist.tail, paramsortli)
    }
  }

  /**
   * The succedent search is passed to orl first and the antecedent search second.
   */
  def get_good_concrete_call(seq : Seq, info : Goalinfo, paramsortli : List[TyCo]) : Fmapos = Basicfuns.orl (
    {get_good_concrete_call_h(1, info.sucmainfmano, Rightloc, seq.suc, paramsortli)},
    {get_good_concrete_call_h(1, info.antmainfmano, Leftloc, seq.ant, paramsortli)})

  /**
   * Stores the parameter sorts of the export specification when the data is a Datamodule.
   * Otherwise it stores Nil, so no_exp skips no subterms.
   */
  def init_h_calls_concrete(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val paramsrts = sysinfo.sysdatas.datadata match {
      case dm : Datamodule => dm.datmodule.exportspec.specparamsorts
      case _ => Nil
    }
    // This key must equal the one read in h_calls_concrete.
    val new_sysinfo = sysinfo.set_heuristic_info("concrete calls", Concallsheuinfo(paramsrts))
    devinfo.set_devinfosysinfo(new_sysinfo)
  }

  def h_calls_concrete(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    // Only main goals are handled; every other goal type fails.
    if (goalinfo.goaltype != Maingoaltype) Basicfuns.fail
    else {
      val sysinfo = devinfo.devinfosysinfo
      val heu_info = sysinfo.get_heuristic_info("concrete calls")
      val paramsrts = heu_info.paramsortlist
      val good_call = get_good_concrete_call(seq, goalinfo, paramsrts)
      // The rule name is chosen only by the side of the chosen call. The result is passed with
      // Oktestres.
      HeuristicSwitch.heu_switch(if (good_call.theloc.leftlocp) "call left" else "call right",
        Some(Fmaposarg(good_call)), Some(Oktestres),
        "concrete calls", seq, goalinfo, devinfo)
    }

  /**
   * Same as h_calls_concrete, but it needs no initialised heuristic info.
   */
  def h_calls_bounded(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    if (goalinfo.goaltype != Maingoaltype) Basicfuns.fail
    else {
      val good_call = get_good_bounded_call(seq, goalinfo)
      HeuristicSwitch.heu_switch(if (good_call.theloc.leftlocp) "call left" else "call right",
        Some(Fmaposarg(good_call)), Some(Oktestres),
        "bounded calls", seq, goalinfo, devinfo)
    }

  def get_good_bounded_call(seq : Seq, info : Goalinfo) : Fmapos =  Basicfuns.orl (
    {get_good_bounded_call_h(1, info.sucmainfmano, Rightloc, seq.suc)},
    {get_good_bounded_call_h(1, info.antmainfmano, Leftloc, seq.ant)})

  @scala.annotation.tailrec
  def get_good_bounded_call_h(pos : Int, max : Int, left : Fmaloc, flist : List[Expr])  : Fmapos = {
    if (pos > max) Basicfuns.fail
    else if (flist.head.is_call_bounded_by_nonvar_counter) Fmapos(left, pos)
    else get_good_bounded_call_h(pos + 1, max, left, flist.tail)
  }

  /**
   * Each pair holds a procedure and the atomicp flag of its body. The flag later decides whether
   * the tl atomic call rule is tried. The order of prdli is kept.
   */
  def get_flat_calls(prdli : List[Procdecl]) : List[(Proc, Boolean)] =
    prdli flatMap ((pd : Procdecl) => {
      if (pd.is_flat_procedure(prdli)) Some(pd.proc, pd.prog.atomicp) else None})

  def get_non_recursive_calls(prdli : List[Procdecl]) : List[(Proc, Boolean)] =
    prdli flatMap ((pd : Procdecl) => {
      if (!pd.is_recursive_procedure(prdli)) Some(pd.proc, pd.prog.atomicp) else None})

  def get_non_recursive_nowhile_calls(prdli : List[Procdecl]) : List[(Proc, Boolean)] =
    prdli flatMap ((pd : Procdecl) => {
      if (!pd.is_recursive_or_while_procedure(prdli)) Some(pd.proc, pd.prog.atomicp) else None})

  def init_h_calls_flat(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val data = sysinfo.sysdatas
     val base = devinfo.devinfobase
     // Procedure declarations are collected from every declaration of the current unit's
     // specification.
     val all_procdecls = devinfo.devinfounit.specdecls map ((x : Anydeclaration) => x.declprocdecl)
    val glob_flat_calls = get_flat_calls(all_procdecls)
    // This key must equal the one read in h_calls_flat.
    val new_sysinfo = sysinfo.set_heuristic_info("flat calls", Nonreccallsheuinfo(glob_flat_calls))
    devinfo.set_devinfosysinfo(new_sysinfo)
  }

  def init_h_calls_nonrecursive(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val data = sysinfo.sysdatas
     val base = devinfo.devinfobase
     val all_procdecls = devinfo.devinfounit.specdecls map ((x : Anydeclaration) => x.declprocdecl)
    val glob_no_rec_calls = get_non_recursive_calls(all_procdecls)
    // This key must equal the one read in h_calls_nonrecursive.
    val new_sysinfo = sysinfo.set_heuristic_info("nonrecursive calls", Nonreccallsheuinfo(glob_no_rec_calls))
    devinfo.set_devinfosysinfo(new_sysinfo)
  }

  def init_h_calls_nonrecursive_nowhile(devinfo : Devinfo) : Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val data = sysinfo.sysdatas
     val base = devinfo.devinfobase
    val datadata = data.datadata
    val all_procdecls = devinfo.devinfounit.specdecls map ((x : Anydeclaration) => x.declprocdecl)
    val glob_no_rec_calls = get_non_recursive_nowhile_calls(all_procdecls)
    // This key must equal the one read in h_calls_nonrecursive_nowhile.
    val new_sysinfo = sysinfo.set_heuristic_info("nonrec nowhile calls", Nonreccallsheuinfo(glob_no_rec_calls))
    devinfo.set_devinfosysinfo(new_sysinfo)
  }

  // if there is a call of a non-recursive procedure in a dl-formula return (pos, true, false)
  // if a non-dl call of a procedure in nonrec is found, remember (pos, false, atomicp), but continue to
  // search for possible dl-calls.
  // atomicp is true if program is atomic, i.e. atomic_call rule is applicable
  def get_good_non_rec_call_h(pos : Int, max : Int, left : Fmaloc, flist : List[Expr], nonrec : List[(Proc, Boolean)],
                              foundTL : Option[(Fmapos, Boolean, Boolean)])  : Option[(Fmapos, Boolean, Boolean)] =
  {
   // At the end of the scan, the result is the remembered temporal call, or None.
   if (pos > max) {if (foundTL.isDefined) foundTL else None}
   else {
    val phi = flist.head
    // A dl call of a listed procedure ends the search at once, even if an earlier temporal call
    // was remembered.
    if (phi.is_call && nonrec.exists ((x : (Proc, Boolean)) => x._1 == phi.leading_seq_stm_phi.proc)) Some((Fmapos(left, pos), true, false))
    else Basicfuns.orl (
      {
         // Only the first temporal call is remembered. Once foundTL is set, this branch fails and
         // the scan goes on only in search of a dl call.
         if (foundTL.isDefined) Basicfuns.fail
         else {
          val stm = phi.leading_stm_tlphi
          if (stm.callp) {
           val optprocatomic = nonrec.find  ((x : (Proc, Boolean)) => x._1 == stm.proc)
           // The scan continues past a temporal call. If positions 1 and 3 hold a temporal call
           // and a dl call, the result is (pos 3, true, false).
           if (!optprocatomic.isEmpty) get_good_non_rec_call_h(pos + 1, max, left, flist.tail, nonrec, Some((Fmapos(left, pos), false, optprocatomic.get._2)))
           else Basicfuns.fail}
          else Basicfuns.fail}},
      {get_good_non_rec_call_h(pos + 1, max, left, flist.tail, nonrec, foundTL)})}}

  def get_good_non_rec_call(seq : Seq, info : Goalinfo, nonrec : List[(Proc, Boolean)]) : (Fmapos, Boolean, Boolean) =  {
    val optres = get_good_non_rec_call_h(1, info.sucmainfmano, Rightloc, seq.suc, nonrec, None)
    // The antecedent search is seeded with the succedent result. A temporal call in the succedent
    // therefore survives unless the antecedent holds a dl call, which takes precedence.
    if (!optres.isDefined || !optres.get._2)
      // The search fails when neither side holds a call of a listed procedure.
      get_good_non_rec_call_h(1, info.antmainfmano, Leftloc, seq.ant, nonrec, optres) getOrElse Basicfuns.fail
    else optres.get}

  /* heuristic for calling the non recursive procedures of the current unit,
   * as collected by init_h_calls_nonrecursive. */
  def h_calls_nonrecursive(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    if (goalinfo.goaltype != Maingoaltype) Basicfuns.fail
    else {
      val sysinfo = devinfo.devinfosysinfo
      val heu_info = sysinfo.get_heuristic_info("nonrecursive calls")
      val no_rec_calls = heu_info.nonrecproclist
      val (good_call, dlp, atomicp) = get_good_non_rec_call(seq, goalinfo, no_rec_calls)
      // The atomic-call test runs only for temporal calls of atomic procedures. Notestres becomes
      // None, which falls back to the plain tl call rules.
      val atomiccalltestres = {
        if (dlp || !atomicp) None
        else AtomicCall.tl_atomic_call_test_arg(seq, goalinfo, devinfo, Fmaposarg(good_call)) match
             {case Notestres => None case testresworthless => Some(testresworthless)}}
      // The rule order is: dl call → "call left/right"; an applicable atomic test → "tl atomic
      // call" with that test result; otherwise "tl call left/right" with Oktestres.
      HeuristicSwitch.heu_switch(if (dlp) if (good_call.theloc.leftlocp) "call left" else "call right"
                                 else if (!atomiccalltestres.isEmpty) "tl atomic call"
                                 else if (good_call.theloc.leftlocp) "tl call left" else "tl call right",
        Some(Fmaposarg(good_call)), if (!atomiccalltestres.isEmpty) atomiccalltestres else Some(Oktestres),
        "nonrecursive calls", seq, goalinfo, devinfo)}

  /* same as above (h_calls_nonrecursive), but only for procedures that are neither recursive nor use while */
  def h_calls_nonrecursive_nowhile(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    // Differs from h_calls_nonrecursive only in its heuristic key, which selects the list without
    // while procedures.
    if (goalinfo.goaltype != Maingoaltype) Basicfuns.fail
    else {
      val sysinfo = devinfo.devinfosysinfo
      val heu_info = sysinfo.get_heuristic_info("nonrec nowhile calls")
      val no_rec_calls = heu_info.nonrecproclist
      val (good_call, dlp, atomicp) = get_good_non_rec_call(seq, goalinfo, no_rec_calls)
      val atomiccalltestres = {
        // The atomic test is skipped for dl calls and for non-atomic bodies, exactly as in
        // h_calls_nonrecursive.
        if (dlp || !atomicp) None
        else AtomicCall.tl_atomic_call_test_arg(seq, goalinfo, devinfo, Fmaposarg(good_call)) match
             {case Notestres => None case testresworthless => Some(testresworthless)}}
      HeuristicSwitch.heu_switch(if (dlp) if (good_call.theloc.leftlocp) "call left" else "call right"
                                 else if (!atomiccalltestres.isEmpty) "tl atomic call"
                                 else if (good_call.theloc.leftlocp) "tl call left" else "tl call right",
        Some(Fmaposarg(good_call)), if (!atomiccalltestres.isEmpty) atomiccalltestres else Some(Oktestres),
        "nonrec nowhile calls", seq, goalinfo, devinfo)}

  /* heuristic for calling the flat procedures of the current unit,
   * as collected by init_h_calls_flat. */
  def h_calls_flat(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo =
    // Uses the same search as the non-recursive heuristics, but over the flat procedure list.
    if (goalinfo.goaltype != Maingoaltype) Basicfuns.fail
    else {
     val sysinfo = devinfo.devinfosysinfo
     val heu_info = sysinfo.get_heuristic_info("flat calls")
     val no_rec_calls = heu_info.nonrecproclist
     val (good_call, dlp, atomicp) = get_good_non_rec_call(seq, goalinfo, no_rec_calls)
     // No atomic test is run here. The atomicp flag alone selects "tl atomic call" for a temporal
     // call, and Oktestres is always passed.
     HeuristicSwitch.heu_switch(if (dlp) if (good_call.theloc.leftlocp) "call left" else "call right"
                                 else if (atomicp) "tl atomic call"
                                 else if (good_call.theloc.leftlocp) "tl call left" else "tl call right",
                                Some(Fmaposarg(good_call)), Some(Oktestres), "flat calls", seq, goalinfo, devinfo)}
}
