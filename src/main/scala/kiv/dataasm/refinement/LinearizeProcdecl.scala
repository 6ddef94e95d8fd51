/**
 * Erzeugt aus einer gelabelten Prozedurdeklaration eine linearisierte Prozedur.
 * Hierbei werden die Linearisierungspunkt (LP)-Anmerkungen benutzt,
 * die Ausgangsprozedur wird nicht veraendert.
 */


package kiv.dataasm.refinement

import kiv.expr.Xov
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Fpl, Let, Proc, ProcPdlConstrs, Procdecl, Vardecl}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Primitive
import kiv.util.Typeerror

trait LinearizeProcdecl {
  this: Procdecl =>

  def LinearizeProcdecl(mixedProc : Proc, absouts : List[Xov], mixedFpl : Fpl) : Procdecl = {
    
    // Reset on every call so a flag left over from an earlier procedure is not reused; it is read
    // only after initProcdeclData.
    linearization.useMod = false
        
    // LIN is prepended to the var parameters and MOD is let-bound, so an existing variable of
    // either name would be captured.
    if (allvars.contains(linearization.LIN) || allvars.contains(linearization.MOD)) 
      throw Typeerror (xformat("Internal error: LIN or MOD inside allvars of Procdecl: ~A", allvars))

    val abstrFpl = linearization.getOldAbstractFpl(this.proc)


    linearization.initProcdeclData(
        this.proc, 
        mixedProc, 
        absouts, 
        this.fpl.fvalueparams, 
        this.allvars, 
        mixedFpl.fvarparams, 
        this.prog.asgvars)

    // declares each abstract input variable with its concrete counterpart, unless they are the same
    val vardeclList = Primitive.FlatMap2((cin:Xov, ain:Xov) => {
      // Pairs are matched by position and compared by reference; an identical pair needs no
      // binding.
      if(ain.eq(cin)) Nil
      else {
        val vardecl1 = Vardecl(ain, cin);
        List(vardecl1)
      }
    }, linearization.getCin, linearization.getAin)

    if(linearization.useMod) {
      linearization.setStateVar(DefNewSig.new_xov_list(
          abstrFpl.fvarparams, 
          abstrFpl.fvarparams ::: allvars, 
          abstrFpl.fvarparams ::: allvars, 
          true))

      val newfpl = Fpl(mixedFpl.fvalueparams, linearization.LIN :: mixedFpl.fvarparams, mixedFpl.foutparams)             
      val vardecl1 = Vardecl(linearization.MOD, GlobalSig.false_op)
      val prg1 = Let(List(vardecl1), this.prog.linrize)

      // Runs after linrize, which removes each LP it places.
      linearization.checkLps(this.proc);          

      val letprog = if(vardeclList.isEmpty) prg1 else  Let(vardeclList, prg1)
      ProcPdlConstrs.mkprocdecl(mixedProc, newfpl, letprog)
    }
    else {

      val sfpllin = Fpl(mixedFpl.fvalueparams, linearization.LIN :: mixedFpl.fvarparams, mixedFpl.foutparams)
      val prg1 = this.prog.linrize;
      linearization.checkLps(this.proc);          
      val letprog = if(vardeclList.isEmpty) prg1 else Let(vardeclList, prg1)

      ProcPdlConstrs.mkprocdecl(mixedProc, sfpllin, letprog)
    }
  }
}
