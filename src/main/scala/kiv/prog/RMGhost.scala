package kiv.prog

import kiv.expr._
import kiv.util._
import kiv.printer.{Prettyprint}
import kiv.signature._
import Primitive._







object RMGhost {

  
  
   /**
   * Calculates the remove-ghost-type of the given procedure for ghost-code-removal.
   * @param procdecl  The procedure to remove ghost code from.
   * @param ghostvars The ghost variables in Procedure procdecl
   * @param redprocnameprefix prefix for the nameof newly created procedures
   * @param redprocnamesuffix suffix for the nameof newly created procedures
   * @param addToGlobalSigp if the newly created proc should be added to the global signature
   * @return the type of the non-ghost-equivalent  procedure of procdecl; PureGhostProc if this is a pure ghost procedure; PureNonGhostProc, if this is a pure non ghost procedure
   * 			If procdecl is not pure, a reduced proc with new procsym is created (and added to the global signature if addToGlobalSigp is set) and returned in a GhostRemovableProc.
   */
   def calculateRmGhostProcType(procdecl: Procdecl, ghostvars: List[Xov], redprocnameprefix: String = "_", redprocnamesuffix: String = "", addToGlobalSigp:Boolean = false):RmGhostProcType = {
     val Procdecl(proc, fpl, _) = procdecl
     // A procedure with no var and no out parameters passes this first test even if no parameter
     // is ghost, so it counts as pure ghost. This also covers a procedure without any parameters,
     // which would pass the pure non-ghost test too.
     if(isPureGhostProc(fpl, ghostvars)) PureGhostProc
     else if(isPureNonGhostProc(fpl, ghostvars)) PureNonGhostProc
     else {
       //create new fpl without ghost-formal-parameters
       val nonghostFpl = rmGhostFromFpl(fpl, ghostvars)
       //calculate signature of procdecl without ghost-formal-parameters
       val (nonghostvaltys, nonghostvartys, nonghostouttys) = nonghostFpl.procargtypes
       val nonghostProcType = ProcType(nonghostvaltys, nonghostvartys, nonghostouttys, proc.resulttype)
       // With the default arguments, a procedure named foo yields the symbol _foo.
       val nonghostProcsym = Symbol(redprocnameprefix + proc.procsym.name + redprocnamesuffix)
       val nonghostProc = 
         if(addToGlobalSigp) { 
           // If the global signature rejects the entry, the result is None and this raises a
           // Typeerror rather than returning an unregistered procedure.
           GlobalSig.add_current_entry(Proc(nonghostProcsym, nonghostProcType, proc.determp)) match {
             case None => throw Typeerror(Prettyprint.xformat(
                 "calculateRmGhostProcType: Could not define procedure with name ~A (It was not possible to add the new procedure to the global signature).",
                 nonghostProcsym))
             case Some(p) => p
           }
         }
         else Proc(nonghostProcsym, nonghostProcType, proc.determp)
       // Both the original and the reduced parameter lists are kept, so callers can match actual
       // arguments against the original positions.
       GhostRemovableProc(nonghostProc, fpl, nonghostFpl)
     }
   }
   
   
   /**
    * true if all var and out parameters of fpl are in ghostvars
    */
   def isPureGhostProc(fpl: Fpl, ghostvars: List[Xov]):Boolean = {
     // Value parameters are not checked here; only var and out parameters decide purity.
     subsetp_eq(fpl.fvarparams, ghostvars) && subsetp_eq(fpl.foutparams, ghostvars)
   }
   
   /**
    * true if fpl does not contain any formal parameters, that are in ghostvars
    */
   def isPureNonGhostProc(fpl: Fpl, ghostvars: List[Xov]):Boolean = {
     disjoint_eq(fpl.fvalueparams, ghostvars) && 
     disjoint_eq(fpl.fvarparams, ghostvars) && 
     disjoint_eq(fpl.foutparams, ghostvars) 
   }
   
   /**
    * calculates Fpl with the ghost parameters in ghostvars removed.
    */
   private def rmGhostFromFpl(fpl: Fpl, ghostvars: List[Xov]):Fpl = {
     Fpl(
         detdifference_eq(fpl.fvalueparams,ghostvars), 
         detdifference_eq(fpl.fvarparams, ghostvars),
         detdifference_eq(fpl.foutparams,ghostvars))
   }
}
