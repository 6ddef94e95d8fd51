package kiv.simplifier

import kiv.congruence.Congruence
import kiv.expr._
import kiv.printer.Prettyprint.lformat
import kiv.rewrite.SideConds
import kiv.util.Primitive._
import kiv.util.SimpOverflow
import scala.annotation.tailrec

/**
 * At level 1 every formula kind is rewritten, at other levels only literals. done_cc is None when
 * congruence is off; otherwise it holds the equations of the literals already in done.
 */
case class SimpAllEnvWithFmainfos(private var todo_strseq: StructseqWithFmainfos, private var done_strseq: StructseqWithFmainfos,
                                  indhypp: Boolean, val level: Int,
                                  usedenv: SimpUsedEnv, private var done_cc: Option[Congruence]) {
  def add_strseqwithfmainfos(new_strseq: StructseqWithFmainfos) {
     val againp = !new_strseq.anteqs.isEmpty || !new_strseq.antpreds.isEmpty || !new_strseq.suceqs.isEmpty || !new_strseq.sucpreds.isEmpty
     // new literals: everything done so far has to be rewritten again
     if (againp){
      todo_strseq = todo_strseq.structseqWithFmaInfos_revappend(done_strseq, new_strseq, indhypp)
      done_strseq = StructseqWithFmainfos(Nil,Nil,Nil,if(indhypp) done_strseq.antdls.last::Nil else Nil,Nil,Nil,Nil,Nil)
      done_cc = done_cc.map( _ => Congruence.minimal() )
     }
     else
       if (GlobalSimpOpts.moveToDoneWhenNoLiterals)
         // With indhypp the new antdls are inserted before the last done entry so that the
         // induction hypothesis stays last. Example: done antdls [A, IH] plus new [B] gives [A, B,
         // IH].
         done_strseq = StructseqWithFmainfos(done_strseq.anteqs,done_strseq.antpreds,done_strseq.antothers:::new_strseq.antothers,(if (indhypp) done_strseq.antdls.init:::new_strseq.antdls:::(done_strseq.antdls.last::Nil) else done_strseq.antdls:::new_strseq.antdls),done_strseq.suceqs,done_strseq.sucpreds,done_strseq.sucothers:::new_strseq.sucothers,done_strseq.sucdls:::new_strseq.sucdls)
       else
         todo_strseq = StructseqWithFmainfos(todo_strseq.anteqs,todo_strseq.antpreds,todo_strseq.antothers:::new_strseq.antothers,todo_strseq.antdls:::new_strseq.antdls,todo_strseq.suceqs,todo_strseq.sucpreds,todo_strseq.sucothers:::new_strseq.sucothers,todo_strseq.sucdls:::new_strseq.sucdls)
   }

  def new_expenv(sidefmas : Structseq, antp : Boolean) = {
    val ccs : Option[Congruence] = done_cc.map( cc0 => {
      var cc = cc0
      val ccEqs = Congruence.sideCondsToCCEqs(SideConds from todo_strseq)
      ccEqs.foreach((phi) => {
        val cc_phi = usedenv.ccUtils.ccByPhi(phi)
        cc = cc.merge(cc_phi, usedenv.ccUtils.constantsMap)
      } )
      cc
    } )
    SimpExpEnv(sidefmas,antp,true,true,true,level,usedenv,cc = ccs)
  }

  private def get_sidefmas() = todo_strseq.toStructseq strseq_append done_strseq.toStructseq

  /**
   * Returns the rewritten sequent with infos (None when a conversion gives None) and the final
   * congruence.
   */
  def rewriteAllFmasInStructseqWithFmainfos: ( Option[StructseqWithFmainfos], Option[Congruence])=
  {
    // the induction hypothesis is the last formula of the antecedent
    if (indhypp){
      // Clears the simplified flag so that it reports only changes to the hypothesis; the saved
      // value is or-ed back in afterwards.
      val save_simpp = usedenv.simplified; usedenv.simplified = false
      val (ih, finfo) = todo_strseq.antdls.last; todo_strseq.antdls = todo_strseq.antdls.init
      val ihs = ih.split_conjunction
      val simpihs = smapcar((one_ih: Expr) =>
         if (one_ih.app && one_ih.fct.xovp){
           val phi12 = new_expenv(get_sidefmas(),true).simplify_expr0_toplevel(one_ih,Nil)
           if (phi12==null) one_ih
           else {usedenv.simplified_success(); phi12}
         }
         else one_ih
         , ihs)
      // done's antdls becomes the hypothesis alone. It is rebuilt as a conjunction only if some
      // conjunct changed.
      done_strseq.antdls = (if (usedenv.simplified) (FormulaFct.mkrawconjunction(simpihs),finfo) else (ih,finfo))::Nil
      usedenv.simplified = save_simpp || usedenv.simplified
    }
    if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))
    loop
  }

  /**
   * Uses the same priority order as SimpAllEnv.loop: equations, then predicates, antecedent before
   * succedent. At level 1 it goes on to others and dls. Each branch ends in a tail call or a
   * return.
   */
  @tailrec private def loop: (Option[StructseqWithFmainfos], Option[Congruence]) =
  {
   if (GlobalSimpOpts.simp_debug_fail && !GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))
   if (!todo_strseq.anteqs.isEmpty){
     val (phi1, finfo1) = todo_strseq.dpop_anteq
     val sidefmas = get_sidefmas()
     val phi11 = try {
       new_expenv(sidefmas, true).simplify_expr0_toplevel(phi1, Nil)
     } catch {
       case SimpOverflow =>
         done_strseq.dpush_anteq((phi1, finfo1))
         return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
     }
     if (phi11!=null){
      val sidevars = sidefmas.vars
      // The results keep the original formula's info finfo1. The final argument is true only in
      // the dls cases.
      val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos((phi11,finfo1)::Nil,Nil, sidevars, sidevars,false)
      if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-eqs: simplified ~A to ~A~%",level,phi1,phi11));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
      usedenv.setSimplified()
       new_strseq match{
         // A None conversion aborts with no sequent and no congruence.
         case None => return (None,None)
         case Some(x) => add_strseqwithfmainfos(x); loop
       }
     }
     else{
       if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-eqs: could not simplify ~A~%",level,phi1))
       done_strseq.dpush_anteq((phi1, finfo1))

       // Only literals that could not be rewritten are merged into done_cc; others and dls never
       // are.
       done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.anteqToCCEq(phi1)), usedenv.ccUtils.constantsMap) }
       loop
     }
   }
   else if (!todo_strseq.suceqs.isEmpty){
    val (phi1, finfo1) = todo_strseq.dpop_suceq
     val sidefmas = get_sidefmas()
     val phi11 = {
       try {
         new_expenv(sidefmas, false).simplify_expr0_toplevel(phi1, Nil)
       } catch {
         case SimpOverflow =>
           done_strseq.dpush_suceq((phi1, finfo1))
           return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
       }
     }
     if (phi11!=null){
       val sidevars = sidefmas.vars
       val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil,(phi11,finfo1)::Nil, sidevars, sidevars,false)
       if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-eqs: simplified ~A to ~A~%",level,phi1,phi11)); println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
      usedenv.setSimplified()
       new_strseq match{
         case None => return (None,None)
         case Some(x) => add_strseqwithfmainfos(x); loop
       }
     }
     else {
       if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-eqs: could not simplify ~A~%",level,phi1))
       done_strseq.dpush_suceq((phi1, finfo1))
       done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.suceqToCCEq(phi1)), usedenv.ccUtils.constantsMap) }
       loop
     }
   }
   else if (!todo_strseq.antpreds.isEmpty){
     val (phi1, finfo1) = todo_strseq.dpop_antpred
      val sidefmas = get_sidefmas()
      val phi11 = {
        try {
          new_expenv(sidefmas, true).simplify_expr0_toplevel(phi1, Nil)
        } catch {
          case SimpOverflow =>
            done_strseq.dpush_antpred((phi1, finfo1))
            return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
        }
      }
      if (phi11!=null){
       val sidevars = sidefmas.vars
       val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos((phi11,finfo1)::Nil,Nil, sidevars, sidevars,false)
       if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-preds: simplified ~A to ~A~%",level,phi1,phi11));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
       usedenv.setSimplified()
       new_strseq match{
         case None => return (None,None)
         case Some(x) => add_strseqwithfmainfos(x); loop
       }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-preds: could not simplify ~A~%",level,phi1))
        done_strseq.dpush_antpred((phi1, finfo1))
        done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.antpredToCCEq(phi1)), usedenv.ccUtils.constantsMap) }
       loop
      }
    }
    else if (!todo_strseq.sucpreds.isEmpty){
      val (phi1, finfo1) = todo_strseq.dpop_sucpred
      val sidefmas = get_sidefmas()
      val phi11 = {
        try {
          new_expenv(sidefmas, false).simplify_expr0_toplevel(phi1, Nil)
        } catch {
          case SimpOverflow =>
            done_strseq.dpush_sucpred((phi1, finfo1))
            return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
        }
      }
      if (phi11!=null){
       val sidevars = sidefmas.vars
       val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos( Nil,(phi11,finfo1)::Nil, sidevars, sidevars,false)
       if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-preds: simplified ~A to ~A~%",level,phi1,phi11)); println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
       usedenv.setSimplified()
       new_strseq match{
         case None => return (None,None)
         case Some(x) => add_strseqwithfmainfos(x); loop
       }
      }
      else{
       if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-preds: could not simplify ~A~%",level,phi1))
       done_strseq.dpush_sucpred((phi1, finfo1))
       done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.sucpredToCCEq(phi1)), usedenv.ccUtils.constantsMap) }
       loop
      }
    }
    else if (level!=1)
      (Some(done_strseq), done_cc)
    else
    //Only at the outermost level.
    if (!todo_strseq.antothers.isEmpty){
      // Only level 1 gets this far. Below level 1 the loop stops once the literals are done and
      // returns done with the congruence.
      val (phi1, finfo1) = todo_strseq.dpop_antother
      val sidefmas = get_sidefmas()
      val phi11 = {
        try {
          new_expenv(sidefmas, true).simplify_expr0_toplevel(phi1, Nil)
        } catch {
          case SimpOverflow =>
            done_strseq.dpush_antother((phi1, finfo1))
            return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
        }
      }
      if (phi11!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos((phi11,finfo1)::Nil,Nil, sidevars, sidevars,false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-others: simplified ~A to ~A~%",level,phi1,phi11));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match{
          case None => return (None,None)
          case Some(x) => add_strseqwithfmainfos(x); loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-others: could not simplify ~A~%",level,phi1))
        // An unchanged antecedent other moves to done without touching the congruence.
        done_strseq.dpush_antother((phi1, finfo1))
        loop
      }
    }
    else if (!todo_strseq.sucothers.isEmpty){
      val (phi1, finfo1) = todo_strseq.dpop_sucother
      val sidefmas = get_sidefmas()
      val phi11 = {
        try {
          new_expenv(sidefmas, false).simplify_expr0_toplevel(phi1, Nil)
        } catch {
          case SimpOverflow =>
            done_strseq.dpush_sucother((phi1, finfo1))
            return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
        }
      }
      if (phi11!=null){
       val sidevars = sidefmas.vars
       val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil,(phi11,finfo1)::Nil, sidevars, sidevars,false)
       if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-others: simplified ~A to ~A~%",level,phi1,phi11)); println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
       usedenv.setSimplified()
       new_strseq match{
         case None => return (None,None)
         case Some(x) => add_strseqwithfmainfos(x); loop
       }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-others: could not simplify ~A~%",level,phi1))
        done_strseq.dpush_sucother((phi1, finfo1))
        loop
      }
    }
    else if (!todo_strseq.antdls.isEmpty){
      val (phi1, finfo1) = todo_strseq.dpop_antdl
      val sidefmas = get_sidefmas()
      val phi11 = {
        try {
          new_expenv(sidefmas, true).simplify_expr0_toplevel(phi1, Nil)
        } catch {
          case SimpOverflow =>
            done_strseq.dpush_antdl((phi1, finfo1))
            return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
        }
      }
      if (phi11!=null){
        val sidevars = sidefmas.vars
        // The dls cases pass true as the last argument to the conversion, unlike every other case.
        val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos((phi11,finfo1)::Nil,Nil, sidevars, sidevars,true)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-dls: simplified ~A to ~A~%",level,phi1,phi11));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match{
          case None => return (None,None)
          case Some(x) => add_strseqwithfmainfos(x); loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-dls: could not simplify ~A~%",level,phi1))
        // The unchanged dls formula keeps its info inside done, so no separate info list has to be
        // updated.
        done_strseq.dpush_antdl((phi1, finfo1))
        loop
      }
    }
    else if (!todo_strseq.sucdls.isEmpty){
      val (phi1, finfo1) = todo_strseq.dpop_sucdl
      val sidefmas = get_sidefmas()
      val phi11 = {
        try {
          new_expenv(sidefmas, false).simplify_expr0_toplevel(phi1, Nil)
        } catch {
          case SimpOverflow =>
            done_strseq.dpush_sucdl((phi1, finfo1))
            return (Some(todo_strseq.structseqWithFmainfos_append(done_strseq)), None)
        }
      }
      if (phi11!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasWithFmainfosToStructseqWithFmainfos(Nil,(phi11,finfo1)::Nil, sidevars, sidevars, true)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-dls: simplified ~A to ~A~%",level,phi1,phi11));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match{
          case None => return (None,None)
          case Some(x) => add_strseqwithfmainfos(x); loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-dls: could not simplify ~A~%",level,phi1))
        done_strseq.dpush_sucdl((phi1, finfo1))
        loop
      }
    }
    else (Some(done_strseq), done_cc)
  }

}

object SimpAllEnvWithFmainfos {
  def init_newsimpallenv(todo_newstrseq: StructseqWithFmainfos, used: SimpUsedEnv, first_round: Boolean, indhypp: Boolean) = {
  SimpAllEnvWithFmainfos(todo_newstrseq.copy(),Structseq.empty_newstrseq.copy(),indhypp,1,used,if(used.withCC) Some(Congruence.minimal()) else None)
  }

  /**
   * Builds a level-2 SimpAllEnv, the variant with separate info lists, with empty infos and no
   * induction hypothesis.
   */
  def rec_simpallenv(todo_strseq: Structseq, used: SimpUsedEnv) = {
    SimpAllEnv(todo_strseq.copy(), Nil, Nil, Structseq.empty_strseq.copy(), Nil, Nil, false, 2, used, if (used.withCC) Some(Congruence.minimal()) else None)
  }
 }
