/*
 * Implements the dynamic-logic assignment rule for both sides of a sequent. The test functions
 * decide whether some formula, or the one at a given position, is a weakest-precondition formula
 * led by a parallel assignment. The rule functions locate that formula, cut it out of its side and
 * pass it to modify_assign_fun. That function substitutes or renames the assigned variables and
 * returns the new premises with the renaming it used, which the rule result records through
 * Asgrenrestarg. The heap variants of the tests also demand matching separation facts in the
 * antecedent, and the rule functions use congruence operations only when the option useheapasgp is
 * set.
 */
package kiv.rule

import kiv.util.Primitive._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.ScalaExtensions._
import kiv.prog.Throw0
import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.expr.Vars._
import kiv.proof._
import kiv.kivstate.Devinfo
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.expr.Exprfuns._
import kiv.proof.TreeConstrs._
import kiv.simplifier.redap
import kiv.rule.RuleIO._



/* KIV Dynamic logic assign rule
******************************************************************************/


object AssignRule {

  /**
   * Builds the premises for a formula whose leading statement is a parallel assignment; leftp says
   * whether it sits in the antecedent, and rest_ant and rest_suc are the sequent without it.
   * congsorts and congops are parallel lists, the i-th sort paired with the i-th operation. The
   * result is the main premise followed by one premise per possible exception, plus the pair (old
   * variables, fresh variables) of the renaming applied.
   */
  def modify_assign_fun(theasgfma: WPFma, leftp: Boolean, rest_ant: List[Expr],
                        rest_suc: List[Expr], congops:List[Op], congsorts: List[TyCo]) : (List[Seq], (List[Xov], List[Xov])) = {
    val asgli = theasgfma.leading_stm_dlphi.assignlist1
    val assignType = GlobalSig.unit_type
    val phi = theasgfma.repl_leading_stm_wpfma(None)
    // Assignments with asgp are substituted or renamed; the others go to rcasgs, and all their
    // variables become cxs, though only those with casgp contribute terms to ctaus.
    val (asgs, rcasgs) = asgli.partition(_.asgp)
    // An asgp assignment counts as a congruence assignment only if its variable's type applies one
    // of congsorts and its right side is not itself a variable; with congsorts empty none does.
    val (cong_asgs, asgs2) = if (!congsorts.isEmpty) asgs.partition((x) => (x.vari.typ.tyapp && contains_eq(congsorts,x.vari.typ.tyco) && !x.term.xovp))
                             else (Nil, asgs)

    val xs = asgs2.map(_.vari)
    val cxs = rcasgs.map(_.vari)
    val cong_xs = cong_asgs.map(_.vari)
    // indexOf_eq finds the sort's index, so each congruence variable gets the operation at the
    // same index in congops.
    val cong_ops = cong_asgs.map(_.vari.typ.tyco).map(x=>congops(indexOf_eq(congsorts,x)))

    val taus = asgs2.map(_.termAsExpr)
    val ctaus = rcasgs.filter(_.casgp).map(_.termAsExpr)
    val cong_taus = cong_asgs.map(_.termAsExpr)

    val phi_subst = phi.subst(xs, taus, false, false)
    // Every variable of phi, of the assigned terms and of both context sides is forbidden for the
    // fresh names chosen below.
    val pats = detunionfold_eq(phi.vars, vars_exprlist(taus), vars_exprlist(ctaus), vars_exprlist(cong_taus),
                               vars_exprlist(rest_ant), vars_exprlist(rest_suc))
    val forbs = pats
    // substitute directly unless that increases the number of leading assignments; otherwise rename xs
    val okp = count_leading_asgs(phi_subst) <= count_leading_asgs(phi)
    // Example with renaming: for x := x + 1, x gets a fresh x0, the term becomes x0 + 1, the
    // context speaks of x0 and the premise carries x = x0 + 1, while phi keeps x for the new
    // value.
    val new_xs = if (okp) xs
                 else DefNewSig.new_xov_list(xs, pats ::: cong_xs ::: cxs, forbs ::: cong_xs ::: cxs ,  true)
    // Congruence and remaining variables are renamed in every case, avoiding each other's old and
    // new names as well.
    val new_cong_xs = DefNewSig.new_xov_list(cong_xs, pats ::: xs ::: new_xs ::: cxs , forbs ::: xs:::new_xs:::cxs ,  true)
    val new_cxs = DefNewSig.new_xov_list(cxs, pats ::: xs ::: new_xs ::: cong_xs ::: new_cong_xs ,
                                         forbs ::: xs ::: new_xs ::: cong_xs ::: new_cong_xs ,  true)
    // When substituting, xs keep their names and are left out of the renaming; both lists stay
    // aligned index by index.
    val (all_xs, all_new_xs) = if (okp) (cong_xs:::cxs, new_cong_xs:::new_cxs) else ((xs:::cong_xs):::cxs, (new_xs:::new_cong_xs):::new_cxs)
    val new_taus = taus.map(_.replace(all_xs, all_new_xs, true))
    val new_ctaus = ctaus.map(_.replace(all_xs, all_new_xs, true))
    val new_con_taus = cong_taus.map(_.replace(all_xs, all_new_xs, true))
    // After substitution the formula already speaks of the new values; otherwise phi is kept
    // unchanged and the old values are reached through the renamed context.
    val new_phi1 = if (okp) phi_subst else phi

    // For each remaining variable, aplist holds what redap.mkredapIntern builds from its renamed
    // term and the variable, deltalist its delta, and deltaappred the conjunction over all pairs
    // delta ∧ ap.
    val aplist = Map2((z: Expr, x: Xov) => redap.mkredapIntern(z, List(x))._1, new_ctaus, cxs)
    val deltalist = Map2((z: Expr, x: Xov) => z.delta(List(List(x))), aplist, cxs)
    val deltaappred = mk_t_f_conjunction(Map2((z1: Expr, z2: Expr) => mk_t_f_con(z2, z1), aplist, deltalist))
    val ap_conjunction = mk_t_f_conjunction(aplist)
    val delta_conjunction = mk_t_f_conjunction(deltalist)

    // With no remaining variables phi passes through unchanged. With diap they are existentially
    // bound on the right and left free on the left. With sdiap on the left, a universal part is
    // conjoined with an existence condition. Otherwise they are universally bound on the left and
    // left free in an implication on the right.
    val new_phi = if (cxs.isEmpty) new_phi1
                  else if (theasgfma.diap) if (leftp) mk_t_f_con(deltaappred, new_phi1)
                                           else mkex(cxs, mk_t_f_con(deltaappred, new_phi1))
                  else if (theasgfma.sdiap && leftp)
                     mk_t_f_con(mkall(cxs,mk_t_f_con(delta_conjunction, mk_t_f_imp(ap_conjunction, new_phi1))),
                                mk_t_f_ex(cxs, deltaappred))
                  else if (leftp) mkall(cxs, mk_t_f_imp(deltaappred, new_phi1))
                  else mk_t_f_imp(deltaappred, new_phi1)

    // Plain variables, when renamed, are tied to their renamed terms by equality, and congruence
    // variables by applying their congruence operation to the variable and the term.
    val new_eqcon = mk_conjunction(
    (if (okp) Nil else Map2((x:Expr,e:Expr)=>mkeq(x,e),xs, new_taus)) :::
    Map3((x:Expr,cop:Op,e:Expr) => mkopap(cop,List(x,e)),cong_xs,cong_ops,new_con_taus))

    // deltaEpsilon of each original term yields a condition, conjoined into deltacon, and a list
    // of (operation, condition) pairs, merged without duplicates into epsilon_of_taus.
    val deltaepsilons = (taus:::ctaus:::cong_taus).map(_.deltaEpsilon)
    val deltacon = mk_t_f_conjunction(fsts(deltaepsilons))
    val epsilon_of_taus = deltaepsilons.foldRight(List[(Op, Expr)]())((current_de, current_epsilon)
                                                                       => detunion(current_epsilon,
                                                                                  current_de._2))
    val newdeltacon = deltacon.replace(all_xs, all_new_xs, true)
    val new_ant0 = SubstRepl.replace_exprs(rest_ant, all_xs, all_new_xs, true)
    val new_suc0 = SubstRepl.replace_exprs(rest_suc, all_xs, all_new_xs, true)

    // If only remaining variables were renamed, no linking equations exist and the conditions are
    // attached directly to new_phi; otherwise deltacon and the links go to the antecedent and
    // new_phi stays on its own side.
    val pr1 = if (detdifference_eq(all_xs, cxs).isEmpty)
                 if (leftp) Seq(mk_t_f_con(newdeltacon, new_phi)::new_ant0, new_suc0)
                 else Seq(new_ant0, mk_t_f_imp(newdeltacon, new_phi)::new_suc0)

              else if (leftp) Seq(new_phi::mk_t_f_con(newdeltacon, new_eqcon)::new_ant0, new_suc0)
              else Seq(mk_t_f_con(newdeltacon, new_eqcon)::new_ant0, new_phi:: new_suc0)

    // Each exception pair yields a premise in which the leading statement becomes a throw of that
    // operation, guarded by its condition; these premises use the unrenamed context.
    val pr2list =
      if (leftp)
        epsilon_of_taus.map({
          case (thrown_operation, exception_condition) =>
            val throwfma = theasgfma.repl_leading_stm_wpfma(Some(Throw0(thrown_operation, assignType)))
            Seq(mk_t_f_con(exception_condition, throwfma)::rest_ant, rest_suc)})
     else
        epsilon_of_taus.map({
          case (thrown_operation, exception_condition) =>
            val throwfma = theasgfma.repl_leading_stm_wpfma(Some(Throw0(thrown_operation, assignType)))
            Seq(rest_ant, mk_t_f_imp(exception_condition, throwfma)::rest_suc)})
    (pr1::pr2list, (all_xs, all_new_xs))
  }

  /**
   * Holds for a weakest-precondition formula whose leading sequential statement is a parallel
   * assignment.
   */
  def dl_assign_test_phi(phi: Expr) = phi.WPFmap && phi.leading_seq_stm_phi.parasgp

  /**
   * Beyond the plain test, every pair that HeapFct.hr_of_asg produces for a congruence-sort
   * assignment needs a non-equation antecedent application that is_sepfma_for its first part,
   * under the equation closure of its second part. With no congruence assignments this holds
   * trivially.
   */
  def heap_dl_assign_test_phi(phi: Expr, antaps0: List[Ap], congsorts: List[TyCo]) : Boolean = {
    if (!phi.WPFmap) return false
    val parasg = phi.leading_seq_stm_phi
    if (!parasg.parasgp) return false
    val congasgs = parasg.assignlist1.filter(x=>{ val ty = x.vari.typ; ty.tyapp && contains_eq(congsorts, ty.tyco)})
    val hr_list = congasgs.flatMap(HeapFct.hr_of_asg)
    val (anteqs, antaps) = antaps0.partition (_.equp)
    hr_list.forall(hr => antaps.exists(x => HeapFct.is_sepfma_for(x, hr._1, HeapFct.eqclos(hr._2, anteqs))))
  }

  def dl_assign_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
    if (seq.suc exists dl_assign_test_phi) Oktestres
    else Notestres

  def heap_dl_assign_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult = {
     // congsorts takes the type constructor of the first argument sort of each congruence
     // operation.
     val congsorts = HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec).map(_.typ.typelist.head.tyco)
     val antaps = seq.ant.filterType[Ap]
     if (seq.suc exists (x=>heap_dl_assign_test_phi(x, antaps, congsorts))) Oktestres
     else Notestres
  }

  /**
   * Passes if a given position lies in the succedent and its formula qualifies, or, with an empty
   * argument, if the first succedent formula does.
   */
  def dl_assign_r_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo,args: Rulearg) : Testresult =
    if ((args.fmaposargp && args.thefmapos.theloc.rightlocp &&
         orl(dl_assign_test_phi(seq.select_fpos(args.thefmapos)), false)) ||
        (args.emptyargp && (!seq.suc.isEmpty) && dl_assign_test_phi(seq.suc.head))) Oktestres
    else Notestres

  def heap_dl_assign_r_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg) : Testresult ={
    val congsorts = HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec).map(_.typ.typelist.head.tyco)
    val antaps = seq.ant.filterType[Ap]
    if ((args.fmaposargp && args.thefmapos.theloc.rightlocp && orl(heap_dl_assign_test_phi(seq.select_fpos(args.thefmapos), antaps, congsorts), false))
     || (args.emptyargp && !seq.suc.isEmpty && heap_dl_assign_test_phi(seq.suc.head, antaps, congsorts)))
        Oktestres
    else Notestres
  }

  def dl_assign_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult =
     if (seq.ant exists dl_assign_test_phi) Oktestres
     else Notestres

  def heap_dl_assign_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult = {
    val congsorts = HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec).map(_.typ.typelist.head.tyco)
    // Only antecedent formulas that are not applications are checked; the applications serve as
    // separation facts.
    val (antaps, antrest) = seq.ant.partitionType[Ap]
    if (antrest exists (x=>heap_dl_assign_test_phi(x, antaps, congsorts))) Oktestres
    else Notestres
  }

  def dl_assign_l_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo,args: Rulearg) : Testresult =
    if ((args.fmaposargp && args.thefmapos.theloc.leftlocp &&
         orl(dl_assign_test_phi(seq.select_fpos(args.thefmapos)), false)) ||
        (args.emptyargp && (!seq.ant.isEmpty) && dl_assign_test_phi(seq.ant.head))) Oktestres
    else Notestres

  def heap_dl_assign_l_arg_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo,args: Rulearg) : Testresult = {
    val congsorts = HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec).map(_.typ.typelist.head.tyco)
    val antaps = seq.ant.filterType[Ap]
    if ((args.fmaposargp && args.thefmapos.theloc.leftlocp &&
        orl(heap_dl_assign_test_phi(seq.select_fpos(args.thefmapos), antaps, congsorts), false)) ||
       (args.emptyargp && (!seq.ant.isEmpty) && heap_dl_assign_test_phi(seq.ant.head, antaps, congsorts))) Oktestres
    else Notestres

  }

  def dl_assign_r_rule_arg(seq: Seq, goalinfo: Goalinfo,testres: Testresult,
                           devinfo : Devinfo, args: Rulearg) = {
    // Positions are 1-based: the default is the first succedent formula, removed with
    // remove_element(pos, …) and read as seq.suc(pos-1).
    val fpos = if (args.fmaposargp) args.thefmapos
               else Fmapos(Rightloc, 1)
    val pos = fpos.thepos
    val opts = devinfo.devinfosysinfo.sysoptions
    val heapp = opts.useheapasgp

    // Without useheapasgp both lists are empty, so no assignment is treated as a congruence
    // assignment.
    val congops = if (heapp) HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) else Nil
    val congsorts = congops.map(_.typ.typelist.head.tyco)
    val rest_suc = remove_element(pos,seq.suc)
    // The cast relies on the formula at pos having passed the assign test.
    val theasgfma = seq.suc(pos-1).asInstanceOf[WPFma]
    val (prems, ren) = modify_assign_fun(theasgfma, false, seq.ant, rest_suc, congops, congsorts)
    val res_tree = mkvtree(seq, prems, Text("assign right rule"))
    // The renaming pair is stored with the position in Asgrenrestarg.
    Ruleresult("assign right", res_tree, Refineredtype, args,
               Asgrenrestarg(fpos, ren), testres)

  }

  /**
   * get_position searches the succedent with the assign test, given the rule's name.
   */
  def dl_assign_r_rule_enter_position(seq: Seq) : Fmapos = {
    val pos = get_position(seq.suc, "assign right", dl_assign_test_phi)
    Fmapos(Rightloc, pos)
  }

  /**
   * Without an argument the position is found by search and then handled as an explicit position
   * argument.
   */
  def dl_assign_r_rule(seq: Seq, goalinfo: Goalinfo,testres: Testresult, devinfo : Devinfo) : Ruleresult = {
    val fpos = dl_assign_r_rule_enter_position(seq)
    dl_assign_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }

  def dl_assign_l_rule_arg(seq: Seq, goalinfo: Goalinfo,testres: Testresult, devinfo : Devinfo,
                           args: Rulearg) = {
    val fpos = if (args.fmaposargp) args.thefmapos
               else Fmapos(Leftloc,1)
    val pos = fpos.thepos
    val opts = devinfo.devinfosysinfo.sysoptions
    val heapp = opts.useheapasgp

    val congops = if (heapp) HeapFct.congops_of_spec(devinfo.devinfosysinfo.sysdatas.dataspec) else Nil
    val congsorts = congops.map(_.typ.typelist.head.tyco)
    val rest_ant = remove_element(pos, seq.ant)
    val theasgfma = seq.ant(pos-1).asInstanceOf[WPFma]
    // Here the formula comes from the antecedent, so rest_ant is shortened and the whole succedent
    // is context.
    val (prems, ren) = modify_assign_fun(theasgfma, true,rest_ant, seq.suc, congops, congsorts)
    val res_tree = mkvtree(seq,prems, Text("assign left rule"))
    Ruleresult("assign left", res_tree, Refineredtype, args,
               Asgrenrestarg(fpos, ren), testres)
  }

  def dl_assign_l_rule_enter_position(seq: Seq) : Fmapos = {
    val pos = get_position(seq.ant, "assign left", dl_assign_test_phi)
    Fmapos(Leftloc, pos)
  }

  def dl_assign_l_rule(seq: Seq, goalinfo: Goalinfo,testres: Testresult, devinfo : Devinfo) : Ruleresult = {
    val fpos = dl_assign_l_rule_enter_position(seq)
    dl_assign_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(fpos))
  }



}
