package kiv.instantiation

import kiv.expr._
import kiv.prog._
import kiv.util.Basicfuns._
import kiv.rewrite.{ACIList, Simpllist}
import kiv.util.Primitive._
import kiv.signature.DefNewSig


trait FindInstsPExpr {

  self:PExpr =>

  /*
   * Find an instantiation for meta-variables in a program.
   * Uses program-specific matching rules; if this does not work,
   * fma-matching is used.
   * Throws failure if no match is found.
  */

  def do_match_prog(vars:List[Xov], cmpprog:PExpr, origpsubstdia:Expr, origpcmpdia:Expr,
                              restpsubstdia:Expr, restpcmpdia:Expr, xvars:List[Xov], acilist:ACIList)
        : (Instlist, Expr, Expr, List[Xov]) =
  {
      if(callp && cmpprog.callp && (proc eq cmpprog.proc)){
        val thisoutparams = apl.aoutparams
        val cmpoutparams = cmpprog.apl.aoutparams
        val thisouttops = thisoutparams.map(x=>x.top_fctvar)
        val cmpouttops = cmpoutparams.map(x=>x.top_fctvar)
        // Every variable in xvars, vars and both diamond formulas goes into pats, so the new
        // out-variables are fresh with respect to all of them.
        val pats = detunion_eq(xvars, detunion_eq(vars, detunion_eq(origpcmpdia.vars,origpsubstdia.vars)))
        //Newly constructed out-variables
        val newoutparams = DefNewSig.new_xov_list(thisouttops, pats, pats, true)
        // Both rest formulas get the same new variables for the out-parameters, so the values
        // after the call coincide on both sides. The new variables are added to xvars so later
        // matches keep them apart.
        val rsubstdia = restpsubstdia.replace(thisouttops,newoutparams,false)
        val rcmpdia = restpcmpdia.replace(cmpouttops,newoutparams,false)
        val rsubstout = thisoutparams.map(x=>x.replace(thisouttops,newoutparams,false))
        val rcmpout = cmpoutparams.map(x=>x.replace(cmpouttops,newoutparams,false))
        // All value-arguments must be matchable by fma-matching
        if(!apl.avalueparams.forall(x=>x.exprp)){
          fail
        }
        if(!cmpprog.apl.avalueparams.forall(x=>x.exprp)){
          fail
        }

        // Do matching on all value and all out-arguments
        val inst = FindInstsBasic.match_termlist(vars, apl.avalueparams:::apl.avarparams:::rsubstout,
          cmpprog.apl.avalueparams:::cmpprog.apl.avarparams:::rcmpout, acilist)
        // Only the substituted side is instantiated; the compared rest formula stays as it is.
        val isubstdia = rsubstdia.inst(inst.subst,inst.tysubst,true,false)
        (inst, isubstdia, rcmpdia, newoutparams ::: xvars)
     }
    else if(bcallp && cmpprog.bcallp && (proc eq cmpprog.proc)){
      val thisoutparams = apl.aoutparams
      val cmpoutparams = cmpprog.apl.aoutparams
      val thisouttops = thisoutparams.map(x=>x.top_fctvar)
      val cmpouttops = cmpoutparams.map(x=>x.top_fctvar)
      val pats = detunion_eq(xvars, detunion_eq(vars, detunion_eq(origpcmpdia.vars,origpsubstdia.vars)))
      //Newly constructed out-variables
      val newoutparams = DefNewSig.new_xov_list(thisouttops, pats, pats, true)
      val rsubstdia = restpsubstdia.replace(thisouttops,newoutparams,false)
      val rcmpdia = restpcmpdia.replace(cmpouttops,newoutparams,false)
      val rsubstout = thisoutparams.map(x=>x.replace(thisouttops,newoutparams,false))
      val rcmpout = cmpoutparams.map(x=>x.replace(cmpouttops,newoutparams,false))
      // All value-arguments must be matchable by fma-matching
      if(!apl.avalueparams.forall(x=>x.exprp)){
        fail
      }
      if(!cmpprog.apl.avalueparams.forall(x=>x.exprp)){
        fail
      }
      // Do matching on the context, all value and all out-arguments
      val inst = FindInstsBasic.match_termlist(vars, cxp::apl.avalueparams:::apl.avarparams:::rsubstout,
        cmpprog.cxp::cmpprog.apl.avalueparams:::cmpprog.apl.avarparams:::rcmpout, acilist)
      val isubstdia = rsubstdia.inst(inst.subst,inst.tysubst,true,false)
      (inst, isubstdia, rcmpdia, newoutparams ::: xvars)
    }
    else
    // orl tries renaming first; if that throws, it falls back to structural matching of if and
    // while.
    orl({// match up to renaming of variables
      val optren = equal_mod_renaming(cmpprog,Simpllist.null_acilist)
      if(optren.isEmpty) fail
      val (vs,rvs) = (optren.get._1._1, optren.get._1._2)
      // The renaming becomes a term substitution with an empty type substitution.
      val inst0 = Instlist(vs.zip(rvs).toMap,Map.empty)
      val instl = FindInstsBasic.matched_inst(vars,inst0)
      (instl, restpsubstdia, restpcmpdia,xvars)
    },{
      // ifs without else branch or whiles: match the tests, then the bodies
      if((ifp&&prog2.skipp&&cmpprog.ifp&&cmpprog.prog2.skipp) || (whilep&&cmpprog.whilep))
      {
        if(bxp.exprp && cmpprog.bxp.exprp)
        {
          //first match the tests, then the program
          val bxpinst = FindInstsBasic.match_term(vars,bxp.asInstanceOf[Expr],cmpprog.bxp.asInstanceOf[Expr], acilist)
          val qin = detdifference_eq(vars,bxpinst.instvarlist)
          val p1 = if(cmpprog.ifp) prog1 else asInstanceOf[Prog].prog

          // Each rest formula gets its own program's body put in front, using the kind and
          // exceptions of its original formula. The recursive call then matches the bodies with
          // the same setup as at top level.
          val newrestsubstfma = ProgFct.mkprogfma(origpsubstdia)(p1, restpsubstdia, origpsubstdia.exceptions)
          val newrestcmpfma = ProgFct.mkprogfma(origpcmpdia)(if(cmpprog.ifp) cmpprog.prog1 else cmpprog.prog, restpcmpdia, origpcmpdia.exceptions)

          val (proginst, q2ins, q3ins, theqin) = p1.do_match_prog(vars,
            if(cmpprog.ifp) cmpprog.prog1 else cmpprog.asInstanceOf[Prog].prog,
            newrestsubstfma, newrestcmpfma, newrestsubstfma.fma, newrestcmpfma.fma, xvars, acilist)

          (FindInstsBasic.melt_instl(bxpinst, proginst), q2ins, q3ins,theqin)
        }
        else
          fail
      }
      else
        fail
      })
  }

}
