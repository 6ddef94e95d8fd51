package kiv.instantiation

import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Primitive.detunion_eq
import kiv.expr.{Expr, PExpr}
import kiv.expr.Xov
import kiv.rewrite.ACIList
import kiv.signature.DefNewSig.new_xov_list
import kiv.prog.ProgFct
import kiv.rewrite.Simpllist

trait FindSubstitutionsPExpr {
  this: PExpr =>

  /**
    * Algorithm to find substs that make a given program formula schematic.
    * @param vars variables that should be instantiated.
    * @param cmpprog program formula that should be matched to the allready schematic pr fma.
    * @param origpsubstdia pr ogramm formula diamond(prog, fmadiamond)
    * @param origpcmpdia program formula diamond(prog, cmpfmadiamond)
    * @param restpsubstdia rest of the pf that should be made schematic.
    * @param restpcmpdia rest of the pr that should be matched to the schematic.
    * @param xvars already used bound logic variables.
    * @param acilist AC information used when matching terms.
    * @return (Substlist, origpsubstdia', origpcmpdia', xvars) where the Substlist is the list of substitutions
    * that make the first given prfma schematic. origpsubstdia' is the changed prog fma which prog is schematic.
    * origpcmpdia' is the changed prfma that needs to be true in the end and where the substlist does not
    * make the prfma prog schematic.xvars are the used logic variables.
    */
  def do_match_prog_subst(vars: List[Xov], cmpprog: PExpr, origpsubstdia : Expr, origpcmpdia : Expr,
                          restpsubstdia : Expr, restpcmpdia : Expr,
                           xvars : List[Xov], acilist : ACIList) : (Substlist, Expr, Expr, List[Xov]) =
    // Only calls of the very same procedure (reference equality) are matched. Output parameters
    // are renamed to one shared list of fresh variables on both sides, so the rests agree on them
    // afterwards.
    if (callp && cmpprog.callp && (proc eq cmpprog.proc)) {
      val thisoutparams = apl.aoutparams
      val cmpoutparams = cmpprog.apl.aoutparams

      val thisouttops = thisoutparams map (_ top_fctvar)
      val cmpouttops = cmpoutparams map (_ top_fctvar)

      //new outparams
      val pats = detunion_eq(xvars, detunion_eq(vars, detunion_eq(origpcmpdia.vars, origpsubstdia.vars)))
      val newoutparams = new_xov_list(thisouttops, pats, pats, true)

      // Both rests get the same fresh variables in place of their own output tops. This lets the
      // later comparison treat them as equal.
      val rsubstdia = restpsubstdia replace (thisouttops, newoutparams, false)
      val rcmpdia = restpcmpdia replace (cmpouttops, newoutparams, false)

      val rsubstout = thisoutparams map (_ replace (thisouttops, newoutparams, false))
      val rcmpout = cmpoutparams map (_ replace (cmpouttops, newoutparams, false))
      // Value parameters have to be expressions to be matched as terms. Any other parameter makes
      // this alternative fail.
      if (!apl.avalueparams.forall(x => x.exprp) || !cmpprog.apl.avalueparams.forall( x => x.exprp))
        fail
      else {
        // The lists are matched position by position: value parameters, then var parameters, then
        // the renamed output parameters.
        val su = FindSubstsBasic.match_termlist(vars, apl.avalueparams ::: apl.avarparams ::: rsubstout,
          cmpprog.apl.avalueparams ::: cmpprog.apl.avarparams ::: rcmpout, acilist)
        // The substitution is applied only to the rest being made schematic. The compared rest is
        // returned unchanged.
        val isubstdia = rsubstdia.subst(su.suvarlist, su.sutermlist, true, false)
        (su, isubstdia, rcmpdia, newoutparams ::: xvars)
      }

    } else {
      if (bcallp && cmpprog.bcallp && (proc eq cmpprog.proc)) {
        val thisoutparams = apl.aoutparams
        val cmpoutparams = cmpprog.apl.aoutparams

        val thisouttops = thisoutparams map (_ top_fctvar)
        val cmpouttops = cmpoutparams map (_ top_fctvar)

        //new outparams
        val pats = detunion_eq(xvars, detunion_eq(vars, detunion_eq(origpcmpdia.vars, origpsubstdia.vars)))
        val newoutparams = new_xov_list(thisouttops, pats, pats, true)

        val rsubstdia = restpsubstdia replace (thisouttops, newoutparams, false)
        val rcmpdia = restpcmpdia replace (cmpouttops, newoutparams, false)

        val rsubstout = thisoutparams map (_ replace (thisouttops, newoutparams, false))
        val rcmpout = cmpoutparams map (_ replace (cmpouttops, newoutparams, false))
        if (!apl.avalueparams.forall(x => x.exprp) || !cmpprog.apl.avalueparams.forall(x => x.exprp))
          fail
        else {
          // Same as a plain call, except that the cxp of both calls is matched first.
          val su = FindSubstsBasic.match_termlist(vars, cxp :: apl.avalueparams ::: apl.avarparams ::: rsubstout,
            cmpprog.cxp ::  cmpprog.apl.avalueparams ::: cmpprog.apl.avarparams ::: rcmpout, acilist)
          val isubstdia = rsubstdia.subst(su.suvarlist, su.sutermlist, true, false)
          (su, isubstdia, rcmpdia, newoutparams ::: xvars)
        }

      } else
        // First try equality up to renaming. If that fails, try an if without else or a while on
        // both sides.
        orl({
          val optren = equal_mod_renaming(cmpprog, Simpllist.null_acilist)
          // None fails this alternative, so orl moves on to the if/while case.
          if (optren == None) fail else {
            val (pa1, pa2) = (optren.get._1._1, optren.get._1._2)
            val su1 = FindSubstsBasic.matched_subst(vars, pa1, pa2)
            (Substlist(su1.suvarlist, su1.sutermlist), restpsubstdia, restpcmpdia, xvars)
          }
        },
          if (ifp && prog2.skipp && cmpprog.ifp && cmpprog.prog2.skipp ||
            whilep && cmpprog.whilep) {
            // Both guards must be expressions to be matched as terms.
            if (!bxp.exprp || !cmpprog.bxp.exprp) fail
            else {

              val bxpsubst = FindSubstsBasic.match_term(vars,bxp.asInstanceOf[Expr], cmpprog.bxp.asInstanceOf[Expr],acilist)
              val (bxpsubstvars, bxpsubstterms) = (bxpsubst.suvarlist, bxpsubst.sutermlist)
              //to get the uninstatiated matching variables to try with the next
              //formul/matchingterm in terms of.
              val restvars = kiv.util.Primitive.detdifference_eq(vars, bxpsubstvars)
              // Both sides are ifs or both are whiles, so cmpprog.ifp picks then-branch or loop
              // body for both.
              val p1 = if (cmpprog.ifp) prog1 else prog
              val newrestsubstfma = ProgFct.mkprogfma(origpsubstdia)(p1, restpsubstdia, origpsubstdia.exceptions);
              val newrestcmpfma = ProgFct.mkprogfma(origpcmpdia)(if (cmpprog.ifp) cmpprog.prog1 else cmpprog.prog, restpcmpdia, origpcmpdia.exceptions);
              // Matches the bodies recursively and merges that substitution with the one for the
              // guard.
              val (progsubst, q2, q3, q4) = p1.do_match_prog_subst(vars, if (cmpprog.ifp) cmpprog.prog1 else cmpprog.prog, newrestsubstfma, newrestcmpfma, newrestsubstfma.fma, newrestcmpfma.fma, xvars, acilist)
           (FindSubstsBasic.melt_substl(bxpsubst.suvarlist, bxpsubst.sutermlist, progsubst.suvarlist, progsubst.sutermlist), q2, q3, q4)
          }
          }
            else fail)
      }
}
