/*
 * Builds the composite rules for one calculation step over temporal-logic sequent states, plus the
 * dnf and cnf normalisation rules that go with them. Each builder exists twice: one composes
 * Tlrule and Strategy combinators, the other (the _fun twin) composes plain state functions with
 * the same nesting. step_calc_ex and step_calc_all fill the generic step_calc with
 * disjunction/existential or conjunction/universal parts, leaving the caller to supply five
 * operators. The triples from mkprimliststrategy pair a hash with a function that splits a state
 * into children and a function that rebuilds the parent from them.
 */
package kiv.tl

import kiv.tl.Normalisation._
import kiv.tl.OperatorFct._
import kiv.tl.PropBasic._
import kiv.tl.FolBasic._
import kiv.tl.FolSimp._
import kiv.tl.StrategyFct._
import kiv.tl.Genrule._
import kiv.util.Hashval
import kiv.parser.Parse.parse_patexpr

object Step {

  /**
   * Packs a hash, a split function (state to child states with arguments) and a rebuild function
   * (parent state plus processed children to a state) into one triple; the priml_ accessors below
   * read positions 1, 2 and 3 of that triple.
   */
  def mkprimliststrategy[A,B,C,D,E,F](x : Hashval, y : Tlstate[A] => List[(Tlstate[B],C)],
    z : (Tlstate[D], List[(Tlstate[E],F)]) => (Tlstate[E])) = (x,y,z)
  def priml_hash[A,B,C](priml_s : (Hashval, Tlstate[A] => List[(Tlstate[B],C)], (Tlstate[A], List[(Tlstate[B],C)]) => Tlstate[A])) = priml_s._1
  def priml_downfun[A,B,C](priml_s : (Hashval, Tlstate[A] => List[(Tlstate[B],C)], (Tlstate[A], List[(Tlstate[B],C)]) => Tlstate[A])) = priml_s._2
  def priml_upfun[A,B,C](priml_s : (Hashval, Tlstate[A] => List[(Tlstate[B],C)], (Tlstate[A], List[(Tlstate[B],C)]) => Tlstate[A])) = priml_s._3
  // applies ruf to every downward state, then combines the results with the upward function
  def priml_apply[A,B,C](priml_s : (Hashval, Tlstate[A] => List[(Tlstate[B],C)], (Tlstate[A], List[(Tlstate[B],C)]) => Tlstate[A]), ruf : Tlstate[B] => Tlstate[B]) : Tlstate[A] => Tlstate[A] = {state =>
    // The split function runs once on the incoming state. Each child state is rewritten by ruf
    // while its argument is kept, and the rebuild function gets the original state with the
    // rewritten list; an empty list goes straight to the rebuild function.
    val downstatesandargs = priml_downfun(priml_s)(state)
    priml_upfun(priml_s)(state, downstatesandargs.map(x => (ruf(x._1),x._2)))}

  /**
   * The lemma and simplification parts are fixed first, and the returned builder takes six
   * operators. op_calc_sub sits in the outermost r_try2 and op_falsetrue in the next. The sequence
   * inside first runs an optional pre traversal, guided by either lemma, that applies op_discon or
   * op_exall. It then runs op_sequentialize. Last comes a traversal with op_calc_atom at exall_lem
   * points, followed by a discon_lem traversal using exall_simp or discon_simp.
   */
  def step_calc_with_sequencing[A](discon_lem : Strategy[A,A], discon_simp : Tlrule[A,A], exall_lem : Strategy[A,A], exall_simp : Tlrule[A,A]) :
    (Tlrule[A,A], Tlrule[A,A], Tlrule[A,A], Tlrule[A,A], Tlrule[A,A], Tlrule[A,A]) => Tlrule[A,A] = {
     (op_calc_sub, op_falsetrue, op_discon, op_exall, op_sequentialize, op_calc_atom) =>
     r_try2(op_calc_sub,
      r_try2(op_falsetrue,
        r_seq(List(r_opt(s_traverse_pre(s_try2(discon_lem, exall_lem), r_or2(op_discon, op_exall))),
                   r_opt(op_sequentialize),
                   r_post2(s_traverse(s_try2(discon_lem, exall_lem),
                           s_opt(exall_lem, op_calc_atom)),
                           r_opt(s_traverse(discon_lem, r_or2(exall_simp, discon_simp))))
        ))
      )
    )}

  /**
   * Mirrors step_calc_with_sequencing combinator by combinator on plain functions, so a change to
   * either composition has to be copied to the other to keep them in line.
   */
  def step_calc_with_sequencing_fun[A](discon_lem : (A => A) => (A => A), discon_simp : A => A,
    exall_lem : (A => A) => (A => A), exall_simp : A => A) :
    ((A => A), (A => A), (A => A), (A => A), (A => A), (A => A)) => (A => A) = {
    (op_calc_sub, op_falsetrue, op_discon, op_exall, op_sequentialize, op_calc_atom) =>
    rfun_try2(op_calc_sub,
      rfun_try2(op_falsetrue,
        rfun_seq(List(rfun_opt(sfun_traverse_pre(sfun_try2(discon_lem, exall_lem), rfun_or2(op_discon, op_exall))),
          rfun_opt(op_sequentialize),
          rfun_post2(sfun_traverse(sfun_try2(discon_lem, exall_lem), sfun_opt(exall_lem, op_calc_atom)),
            rfun_opt(sfun_traverse(discon_lem, rfun_or2(exall_simp, discon_simp))))
        ))
      )
    )}

  def step_calc[A](discon_lem : Strategy[A,A], discon_simp : Tlrule[A,A], exall_lem : Strategy[A,A], exall_simp : Tlrule[A,A])
    (op_calc_sub : Tlrule[A,A], op_falsetrue : Tlrule[A,A], op_discon : Tlrule[A,A], op_exall : Tlrule[A,A], op_calc_atom : Tlrule[A,A]) : Tlrule[A,A] = {
     // The combined rule takes op_calc_sub's hash rather than one made by the combinators. The
     // outer traversal follows discon_lem, with op_discon before and discon_simp after. Its leaf
     // is a second traversal along exall_lem, with op_exall before, op_calc_atom at leaves and a
     // discon_lem pre traversal with exall_simp after.
     r_set_hash(op_calc_sub.r_hash,
     r_try2(op_calc_sub,
            r_try2(op_falsetrue,
                    s_traverse_preleafpost(discon_lem, op_discon,
                                           s_traverse_preleafpost(exall_lem, op_exall, op_calc_atom,
                                                                  s_traverse_pre(discon_lem, exall_simp)),
                                           discon_simp)
            )
    ))}

  def step_calc_fun[A](discon_lem : (A=>A) => (A=>A), discon_simp : (A=>A),
    exall_lem : (A=>A) => (A=>A), exall_simp : (A=>A))
    (op_calc_sub : A=>A, op_falsetrue : A=>A, op_discon : A=>A, op_exall : A=>A, op_calc_atom : A=>A) : A=>A = {
     // Same nesting as step_calc, but no hash is attached because a bare function carries none.
     rfun_try2(op_calc_sub,
     rfun_try2(op_falsetrue,
                    sfun_traverse_preleafpost(discon_lem, op_discon,
                                           sfun_traverse_preleafpost(exall_lem, op_exall, op_calc_atom,
                                                                  sfun_traverse_pre(discon_lem, exall_simp)),
                                           discon_simp)
            )
    )}

  def step_calc_ex(x0 : Tlrule[Tlseq,Tlseq], x1 : Tlrule[Tlseq,Tlseq], x2 : Tlrule[Tlseq,Tlseq],
    x3 : Tlrule[Tlseq,Tlseq], x4 : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
    // Disjunction/existential instance: the exall_simp slot is r_or_testexpr over fol_ex_false,
    // fol_ex_dis and fol_ex_ex, with _.exp as its selector.
    step_calc(prop_dis_traverse, prop_dis_false, fol_ex_lem, r_or_testexpr(_.exp, List(fol_ex_false, fol_ex_dis, fol_ex_ex)))(x0, x1, x2, x3, x4)
  def step_calc_ex_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq], x1 : Tlstate[Tlseq] => Tlstate[Tlseq], x2 : Tlstate[Tlseq] => Tlstate[Tlseq],
    x3 : Tlstate[Tlseq] => Tlstate[Tlseq], x4 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] = 
      step_calc_fun[Tlstate[Tlseq]](prop_dis_traverse_fun, prop_dis_false_fun, fol_ex_lem_fun, rfun_or_testexpr(_.exp, 
      List(fol_ex_false_fun, fol_ex_dis_fun, fol_ex_ex_fun)))(x0, x1, x2, x3, x4)

  def step_calc_all(x0 : Tlrule[Tlseq,Tlseq], x1 : Tlrule[Tlseq,Tlseq], x2 : Tlrule[Tlseq,Tlseq],
    x3 : Tlrule[Tlseq,Tlseq], x4 : Tlrule[Tlseq,Tlseq]) : Tlrule[Tlseq,Tlseq] =
    // Dual instance built from conjunction and universal parts, with _.allp as the selector for
    // fol_all_true, fol_all_con and fol_all_all.
    step_calc(prop_con_traverse, prop_con_true, fol_all_lem, r_or_testexpr(_.allp, List(fol_all_true, fol_all_con, fol_all_all)))(x0, x1, x2, x3, x4)
  def step_calc_all_fun(x0 : Tlstate[Tlseq] => Tlstate[Tlseq], x1 : Tlstate[Tlseq] => Tlstate[Tlseq], x2 : Tlstate[Tlseq] => Tlstate[Tlseq],
    x3 : Tlstate[Tlseq] => Tlstate[Tlseq], x4 : Tlstate[Tlseq] => Tlstate[Tlseq]) : Tlstate[Tlseq] => Tlstate[Tlseq] =
    step_calc_fun[Tlstate[Tlseq]](prop_con_traverse_fun, prop_con_true_fun, fol_all_lem_fun, rfun_or_testexpr(_.allp,
      List(fol_all_true_fun, fol_all_con_fun, fol_all_all_fun)))(x0, x1, x2, x3, x4)


  def step_set_name[A, B](name : String, step_f : Tlrule[A, B]) = r_set_name(name, step_f)

  /**
   * Parsed once when the object is initialised; both sides of the lemma use the same tl-dnf
   * pattern and variables.
   */
  private val parsedvalue684 = parse_patexpr("""    tl-dnf($tau, $blck, $Phi)
                <-> tl-dnf($tau, $blck, $Phi)""")

  val norm_dnf_to_dnf0 = primr_mlem("dnf dnf", parsedvalue684)

  /**
   * Reuses the primitive's hash and name. The test function runs as soon as the rule is called,
   * but the application sits in a thunk, so it runs only when the caller forces the single
   * alternative.
   */
  val norm_dnf_to_dnf = new Tlrule[Tlseq,Tlseq](norm_dnf_to_dnf0.primr_hash, norm_dnf_to_dnf0.primr_name, {state =>
      val rulearg = norm_dnf_to_dnf0.primr_testfunc(state)
      List((norm_dnf_to_dnf0.primr_name, () => norm_dnf_to_dnf0.primr_appfunc(state,rulearg)))
    })

  /**
   * Runs test and application back to back and returns the rewritten state directly, with no
   * alternative list.
   */
  def norm_dnf_to_dnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = norm_dnf_to_dnf0.primr_testfunc(state)
    val rulestate = norm_dnf_to_dnf0.primr_appfunc(state,rulearg)
    rulestate
  }

  /**
   * Both entries carry hashval_tldnf; norm_calc_dnf_funs below lists the same two steps, in the
   * same order, as plain functions.
   */
  val norm_calc_dnfs = List(rf_to_nhr(Hashval.hashval_tldnf)("dnf true 4", norm_dnf_true_4),
                            rf_to_nhr(Hashval.hashval_tldnf)("dnf dnf", norm_dnf_to_dnf))
   val norm_calc_dnf_funs : List[(Hashval,Tlstate[Tlseq] => Tlstate[Tlseq])] = List((Hashval.hashval_tldnf, {state => norm_dnf_true_4_fun(state)}),
                            (Hashval.hashval_tldnf, {state => norm_dnf_to_dnf_fun(state)}))


  private val parsedvalue685 = parse_patexpr("""    tl-cnf($tau, $blck, $Phi)
                <-> tl-cnf($tau, $blck, $Phi)""")

  val norm_cnf_to_cnf0 = primr_mlem("cnf cnf", parsedvalue685)

  /**
   * Built the same way as norm_dnf_to_dnf, but over the cnf primitive: eager test, deferred
   * application.
   */
  val norm_cnf_to_cnf = new Tlrule[Tlseq,Tlseq](norm_cnf_to_cnf0.primr_hash, norm_cnf_to_cnf0.primr_name, {state =>
      val rulearg = norm_cnf_to_cnf0.primr_testfunc(state)
      List((norm_cnf_to_cnf0.primr_name, () => norm_cnf_to_cnf0.primr_appfunc(state,rulearg)))
    })

  def norm_cnf_to_cnf_fun(state : Tlstate[Tlseq]) : Tlstate[Tlseq] = {
    val rulearg = norm_cnf_to_cnf0.primr_testfunc(state)
    val rulestate = norm_cnf_to_cnf0.primr_appfunc(state,rulearg)
    rulestate
  }

  /**
   * cnf counterpart of norm_calc_dnfs, keyed by hashval_tlcnf and ordered like norm_calc_cnf_funs.
   */
  val norm_calc_cnfs = List(rf_to_nhr(Hashval.hashval_tlcnf)("cnf false 4", norm_cnf_false_4),
                            rf_to_nhr(Hashval.hashval_tlcnf)("cnf cnf", norm_cnf_to_cnf))
   val norm_calc_cnf_funs : List[(Hashval,Tlstate[Tlseq] => Tlstate[Tlseq])] = List((Hashval.hashval_tlcnf, {state => norm_cnf_false_4_fun(state)}),
                            (Hashval.hashval_tlcnf, {state => norm_cnf_to_cnf_fun(state)}))

}
