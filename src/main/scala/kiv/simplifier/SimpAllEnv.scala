package kiv.simplifier

import kiv.congruence.Congruence
import kiv.expr._
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Fmainfo, Fmainfo0}
import kiv.rewrite.SideConds
import kiv.util.Primitive._
import scala.annotation.tailrec

case class SimpAllEnv(private var todo_strseq: Structseq, private var todo_antinfos: List[Fmainfo0], private var todo_sucinfos: List[Fmainfo0],
                      private var done_strseq: Structseq, private var done_antinfos: List[Fmainfo0], private var done_sucinfos: List[Fmainfo0],
                      indhypp: Boolean, val level: Int, private val usedenv: SimpUsedEnv, private var done_cc: Option[Congruence]) {
  /*
  Invariants:
  * get_sidefmas() := todo_strseq.strseq_append(done_strseq) is used as
    input hypotheses when simplifying a new formula
  * done_cc is None if withCC is false
  */

  private def add_newstrseq(new_strseq: Structseq, fmainfo: Fmainfo0){
    // Merges the sequent produced by one rewrite back into the state. Each new antdls and sucdls
    // formula gets its own copy of fmainfo. For example, two new antdls and one new sucdls with
    // info f give [f, f] and [f].
    val (new_antinfos, new_sucinfos) = (make_list(new_strseq.antdls.length, fmainfo), make_list(new_strseq.sucdls.length, fmainfo))
    // Only equations and predicates (the literals) can act as new rewrite hypotheses for other
    // formulas, so only they force everything in done to be rewritten again.
    val againp = !new_strseq.anteqs.isEmpty || !new_strseq.antpreds.isEmpty || !new_strseq.suceqs.isEmpty || !new_strseq.sucpreds.isEmpty
    // new literals: everything done so far has to be rewritten again
    if (againp){
      todo_strseq = todo_strseq.strseq_apprevapp(done_strseq,new_strseq,indhypp)
      todo_antinfos ++= done_antinfos.reverse ::: new_antinfos
      todo_sucinfos ++= done_sucinfos.reverse ::: new_sucinfos
      done_strseq = Structseq(Nil,Nil,Nil,if(indhypp) done_strseq.antdls.last::Nil else Nil,Nil,Nil,Nil,Nil);done_antinfos = Nil;done_sucinfos = Nil
      done_cc = done_cc.map ( _ => Congruence.minimal() )
    }
    else
      if (GlobalSimpOpts.moveToDoneWhenNoLiterals) {
        done_strseq = Structseq(done_strseq.anteqs,done_strseq.antpreds,done_strseq.antothers:::new_strseq.antothers,done_strseq.antdls:::new_strseq.antdls,done_strseq.suceqs,done_strseq.sucpreds,done_strseq.sucothers:::new_strseq.sucothers,done_strseq.sucdls:::new_strseq.sucdls)
        done_antinfos = done_antinfos:::new_antinfos; done_sucinfos = done_sucinfos:::new_sucinfos
      }
      else {
        todo_strseq = Structseq(todo_strseq.anteqs,todo_strseq.antpreds,todo_strseq.antothers:::new_strseq.antothers,todo_strseq.antdls:::new_strseq.antdls,todo_strseq.suceqs,todo_strseq.sucpreds,todo_strseq.sucothers:::new_strseq.sucothers,todo_strseq.sucdls:::new_strseq.sucdls)
        todo_antinfos = todo_antinfos:::new_antinfos; todo_sucinfos = todo_sucinfos:::new_sucinfos
      }
  }

  def new_expenv(sidefmas: Structseq, antp: Boolean): SimpExpEnv = {
    val ccs = done_cc.map( cc =>
      Congruence.mergeMany(
        Iterator.single(cc) ++
          Congruence.sideCondsToCCEqs(SideConds from todo_strseq).map(ccEq => usedenv.ccUtils.ccByPhi(ccEq)),
        usedenv.ccUtils.constantsMap)
    )
    SimpExpEnv(sidefmas, antp, true, true, true, level, usedenv, cc = ccs)
  }

  private def get_sidefmas() = todo_strseq strseq_append done_strseq

  /**
   * Runs the full rewrite and keeps only the resulting sequent, dropping the infos and the
   * congruence.
   */
  def simplify_all_fmas_rec() : Option[Structseq] =
   rewriteAllFmasInStructseq._1

  // the induction hypothesis is the last formula of the antecedent
  private def simplify_ind_hyp() {
    // Rewrites the conjuncts of the induction hypothesis that are applications whose function
    // satisfies xovp; every other conjunct is kept unchanged. The simplified flag is cleared first
    // so that it reports only changes to the hypothesis, and the saved value is or-ed back in at
    // the end.
    val save_simpp = usedenv.simplified; usedenv.simplified = false
    val ih = todo_strseq.antdls.last; todo_strseq.antdls = todo_strseq.antdls.init
    val ihs = ih.split_conjunction
    val simpihs = smapcar((one_ih: Expr) =>
       if (one_ih.app && one_ih.fct.xovp){
         val phi1 = new_expenv(get_sidefmas(),true).simplify_expr0_toplevel(one_ih,Nil)
         if (phi1==null) one_ih
         else {usedenv.simplified_success(); phi1}
       }
       else one_ih
     , ihs)
    // Replaces done's antdls with the hypothesis alone. It is rebuilt as a conjunction only if
    // some conjunct changed; otherwise the original formula is kept.
    done_strseq.antdls = (if (usedenv.simplified) FormulaFct.mkrawconjunction(simpihs) else ih)::Nil
    usedenv.simplified = save_simpp || usedenv.simplified
  }

  /**
   * Returns the rewritten sequent (None if a conversion gave None), the antecedent and succedent
   * info lists, and the final congruence.
   */
  def rewriteAllFmasInStructseq: ( Option[Structseq], (List[Fmainfo0], List[Fmainfo0]), Option[Congruence] ) =
  {
    if (indhypp) simplify_ind_hyp()
    if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))
    loop
  }

  @tailrec private def loop: ( Option[Structseq], (List[Fmainfo0], List[Fmainfo0]), Option[Congruence] ) =
  {
    if (GlobalSimpOpts.simp_debug_fail && !GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))
    if (!todo_strseq.anteqs.isEmpty){
      val phi = todo_strseq.dpop_anteq
      val sidefmas = get_sidefmas()
      // simplify_expr0_toplevel returns null when nothing was rewritten. A non-null result is
      // split back into sequent parts, using the variables of the hypotheses.
      val phi1 = new_expenv(sidefmas, true).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        // The last argument is false in the literal and others cases and true only in the dls
        // cases.
        val new_strseq = usedenv.antSucFmasToStructseq (phi1 :: Nil, Nil, sidevars, sidevars, false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) println(lformat("[~A]simplify-all-fmas: case ant-eqs: simplified ~A to ~A~%",level,phi,phi1))
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None, (Nil, Nil), None)
          case Some(x) =>
            // Antecedent formulas rewritten here have no info of their own, so their results get
            // the default antecedent info.
            add_newstrseq(x, Fmainfo.default_fmainfo(true))
            loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-eqs: could not simplify ~A~%",level,phi))
        // The unchanged equation moves to done, and its equation is merged into done_cc so that
        // later rewrites see it through the congruence.
        done_strseq.dpush_anteq(phi)
        done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.anteqToCCEq(phi)), usedenv.ccUtils.constantsMap) }
        loop
      }
    }
    else
    if (!todo_strseq.suceqs.isEmpty){
      val phi = todo_strseq.dpop_suceq
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, false).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (Nil, phi1 :: Nil, sidevars, sidevars, false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-eqs: simplified ~A to ~A~%",level,phi,phi1)); println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           add_newstrseq(x, Fmainfo.default_fmainfo(false))
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-eqs: could not simplify ~A~%",level,phi))
        done_strseq.dpush_suceq(phi)
        done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.suceqToCCEq(phi)), usedenv.ccUtils.constantsMap) }
       loop
      }
    }
    else
    if (!todo_strseq.antpreds.isEmpty){
      val phi = todo_strseq.dpop_antpred
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, true).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (phi1 :: Nil, Nil, sidevars, sidevars, false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-preds: simplified ~A to ~A~%",level,phi,phi1));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           add_newstrseq(x, Fmainfo.default_fmainfo(true))
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-preds: could not simplify ~A~%",level,phi))
        done_strseq.dpush_antpred(phi)
        done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.antpredToCCEq(phi)), usedenv.ccUtils.constantsMap) }
       loop
      }
    }
    else
    if (!todo_strseq.sucpreds.isEmpty){
      val phi = todo_strseq.dpop_sucpred
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, false).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (Nil, phi1 :: Nil, sidevars, sidevars, false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-preds: simplified ~A to ~A~%",level,phi,phi1)); println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           add_newstrseq(x, Fmainfo.default_fmainfo(false))
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-preds: could not simplify ~A~%",level,phi))
        done_strseq.dpush_sucpred(phi)
        done_cc = done_cc.map{ _.merge(usedenv.ccUtils.ccByPhi(Congruence.sucpredToCCEq(phi)), usedenv.ccUtils.constantsMap) }
        loop
      }
    }
    else
    if (level!=1)
      (Some(todo_strseq strseq_append done_strseq),(todo_antinfos:::done_antinfos,todo_sucinfos:::done_sucinfos), done_cc)
    else
    //Only at the outermost level.
    if (!todo_strseq.antothers.isEmpty){
      val phi = todo_strseq.dpop_antother
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, true).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (phi1 :: Nil, Nil, sidevars, sidevars, false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-others: simplified ~A to ~A~%",level,phi,phi1));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           add_newstrseq(x, Fmainfo.default_fmainfo(true))
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-others: could not simplify ~A~%",level,phi))
        // others and dls are never merged into done_cc; only literals feed the congruence.
        done_strseq.dpush_antother(phi)
        loop
      }
    }
    else
    if (!todo_strseq.sucothers.isEmpty){
      val phi = todo_strseq.dpop_sucother
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, false).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (Nil, phi1 :: Nil, sidevars, sidevars, false)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-others: simplified ~A to ~A~%",level,phi,phi1)); println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           add_newstrseq(x, Fmainfo.default_fmainfo(false))
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-others: could not simplify ~A~%",level,phi))
        done_strseq.dpush_sucother(phi)
        loop
      }
    }
    else
    if (!todo_strseq.antdls.isEmpty){
      val phi = todo_strseq.dpop_antdl
      if (todo_antinfos.isEmpty) System.err.println("Empty antfmainfos??")
      val fmainfo = todo_antinfos.head; todo_antinfos = todo_antinfos.tail
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, true).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (phi1 :: Nil, Nil, sidevars, sidevars, true)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case ant-dls: simplified ~A to ~A~%",level,phi,phi1));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           // The results of a rewritten dls formula keep that formula's info rather than a default
           // one.
           add_newstrseq(x,fmainfo)
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case ant-dls: could not simplify ~A~%",level,phi))
        done_strseq.dpush_antdl(phi); done_antinfos = fmainfo::done_antinfos
        loop
      }
    }
    else
    if (!todo_strseq.sucdls.isEmpty){
      val phi = todo_strseq.dpop_sucdl
      if (todo_sucinfos.isEmpty) System.err.println("Empty sucfmainfos??")
      val fmainfo = todo_sucinfos.head; todo_sucinfos = todo_sucinfos.tail
      val sidefmas = get_sidefmas()
      val phi1 = new_expenv(sidefmas, false).simplify_expr0_toplevel(phi,Nil)
      if (phi1!=null){
        val sidevars = sidefmas.vars
        val new_strseq = usedenv.antSucFmasToStructseq (Nil, phi1 :: Nil, sidevars, sidevars, true)
        if (GlobalSimpOpts.simp_debug_success && (level==1 || GlobalSimpOpts.simp_debug2)) {println(lformat("[~A]simplify-all-fmas: case suc-dls: simplified ~A to ~A~%",level,phi,phi1));println(lformat("Rewriting [level ~A,~A]~%[todo] ~A~%[done] ~A~%~%",level,usedenv.first_round,todo_strseq.zpp, done_strseq.zpp))}
        usedenv.setSimplified()
        new_strseq match {
          case None => return (None,(Nil, Nil), None)
          case Some(x) =>
           add_newstrseq(x,fmainfo)
           loop
        }
      }
      else{
        if (GlobalSimpOpts.simp_debug_fail && (level==1 || GlobalSimpOpts.simp_debug2) ) println(lformat("[~A]simplify-all-fmas: case suc-dls: could not simplify ~A~%",level,phi))
        // Same as the antecedent dls case. Once both dls lists are empty, done holds the whole
        // sequent and is returned with its infos.
        done_strseq.dpush_sucdl(phi); done_sucinfos = fmainfo::done_sucinfos
        loop
      }
    }
    else (Some(done_strseq),(done_antinfos,done_sucinfos), done_cc)
  }

}

object SimpAllEnv {
  def init_simpallenv(todo_strseq: Structseq, todo_antinfos: List[Fmainfo0], todo_sucinfos: List[Fmainfo0], used: SimpUsedEnv, first_round: Boolean, indhypp: Boolean) = {
    SimpAllEnv(todo_strseq.copy(), todo_antinfos, todo_sucinfos, Structseq.empty_strseq.copy(), Nil, Nil, indhypp, 1, used, if (used.withCC) Some(Congruence.minimal()) else None)
  }

  /**
   * A nested environment at level 2 with no infos and no induction hypothesis, so only literals
   * are rewritten.
   */
  def rec_simpallenv(todo_strseq: Structseq, used: SimpUsedEnv) = {
    SimpAllEnv(todo_strseq.copy(), Nil, Nil, Structseq.empty_strseq.copy(), Nil, Nil, false, 2, used, if (used.withCC) Some(Congruence.minimal()) else None)
  }
}
