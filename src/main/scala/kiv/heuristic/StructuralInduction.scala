/*
 * Picks a variable for structural induction on a sequent and passes it as a term argument to the
 * heuristic switch. h_structural_induction goes ahead only when every antecedent and succedent
 * formula satisfies plfmap. The smart variant collects recursive definitions that have a known
 * recursion position from the lemma bases, appends those from the specification's splitspec0, and
 * asks Structure for the best variable.
 */
package kiv.heuristic

import kiv.rule._
import kiv.proof._
import kiv.util.Basicfuns._
import kiv.spec.DefOp
import kiv.kivstate.Devinfo
import kiv.lemmabase.Speclemmabasefct

object StructuralInduction {

 def smart_h_structural_induction (seq : Seq,goalinfo: Goalinfo,devinfo: Devinfo) : Devinfo =
  // Fails instead of inducting again once this goal has already applied an induction hypothesis.
  if (goalinfo.appliedindhypp) fail
  else 
   {val sysinfo = devinfo.devinfosysinfo ; val the_spec = sysinfo.sysdatas.dataspec;
    val subbases = sysinfo.sysdatas.speclemmabases
    val allrecdefs0 = Speclemmabasefct.recdefs_speclemmabase(subbases)
    // recursive definitions with a known recursion position
    val recdefs0 = for (x <- allrecdefs0; defop = x.defop;
                        if (defop.isInstanceOf[DefOp] && x.optrecpos.isDefined))
     yield (defop.asInstanceOf[DefOp].op, x.optrecpos.get)
    val recdefs1 = the_spec.splitspec0
    val vari = Structure.best_structural_induction_var(seq,recdefs0:::recdefs1,List(),devinfo);
    HeuristicSwitch.heu_switch("structural induction",Some(Termarg(vari)),None,"structural induction",seq,goalinfo,devinfo)}

  def h_structural_induction (seq : Seq,goalinfo: Goalinfo,devinfo: Devinfo) : Devinfo = 
   if ((seq.ant:::seq.suc) exists(x=> !x.plfmap)) fail
   else smart_h_structural_induction(seq,goalinfo,devinfo)

}
