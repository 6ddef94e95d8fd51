/*
 * Runs the sequent simplifier on a goal, starting forward simplification from the system's forward
 * rules and the goal's stored forward cut formulas.
 */
package kiv.simplifier

import kiv.expr._
import kiv.proof._
import kiv.kivstate.Systeminfo
import kiv.util.Basicfuns._

trait PredtestSeq {self:Seq => 

  def predlogic_test(goalinfo : Goalinfo,
                     sysinfo : Systeminfo) : (Tree,List[Csimprule],Goalinfo,List[Expr],List[Expr]) = {
    val simpstuff = sysinfo.sysdatas.datasimp
    val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist,Nil))
    // The five-part result is returned unchanged from simplifySequent.
    simplifySequent(goalinfo, simpstuff, sysinfo.sysoptions,initialforwardinfo,sysinfo.sysstate.cntexp,false)
  }


}
