/*
 * Implements three proof rules, execute call, contract call right and contract call left, each
 * acting on two program formulas whose leading statements are either identical or calls of one
 * procedure. Search helpers walk the main formulas of the antecedent, the succedent or both,
 * pairing program formulas and asking a test whether a pair qualifies: execute_test, or the
 * stricter execute_equal_mod_ac_test. Both tests first consult exec_contract_call_indet_corr_weak
 * on the box and diamond kinds of the two formulas. Each rule has a plain test, an argument test
 * for user-given positions, a rule entry that collects candidate pairs and asks the user when
 * there are several, and a builder that rotates the chosen formulas to the front and creates the
 * premises. The builders add definedness side premises and exception premises for the call
 * arguments through deltaEpsilonArglist and deltaEpsilon.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.ExceptionSpecification.{default_box, default_dia}
import kiv.prog._
import kiv.prog.ProgFct._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.util._
import kiv.signature.GlobalSig._
import kiv.simplifier.Datasimpstuff
import kiv.printer.Prettyprint.lformat
import kiv.tl.ITL
import kiv.util.Basicfuns._
import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import ListFct._
import ScalaExtensions._
import Variables._
import Primitive._

/**
 * Holds no fields, so every rule works only from the sequent, goal info and devinfo it is given.
 */
object ContractExecute {

  /* Testing Rules */

  //indet: phi1 must be weaker that phi2
  def exec_contract_call_indet_corr_weak(phi1:Expr, phi2:Expr, execp:Boolean, l_not_rp:Boolean) = {
    // Returns the triple that callers destructure as (corr_indetp, equiv_indetp, keep_indetp). It
    // is chosen by the kinds of phi1 and phi2: diap, sdiap, or neither (the box case). execp
    // selects the execute-call table (phi1 in the antecedent, phi2 in the succedent), l_not_rp the
    // table for two antecedent formulas, and otherwise the table for two succedent formulas
    // applies. The fail cases make the callers' orl return false. Example: execp true, phi1 sdiap
    // and phi2 sdiap give (true, true, false).
    if (execp) {
      // Execute call table: a left diamond counts only against a right diamond, and a left box
      // rejects either diamond kind on the right.
      if (phi1.diap)
        if (phi2.diap) (true, false, false)
        else if(phi2.sdiap) (false,false,false)
        else (false,false,false)
      else if (phi1.sdiap)
        if (phi2.diap) (true, false, false)
        else if (phi2.sdiap) (true, true, false)
        else (true, true, false)
      else
        if (phi2.diap) fail
        else if(phi2.sdiap) fail
        else (true, false, false)
    }
    else if (l_not_rp) {
      // Two antecedent formulas: keep_indetp is true exactly when at least one formula is a strong
      // diamond, and corr_indetp is false only for dia/dia and box/box.
      if (phi1.diap)
        if (phi2.diap) (false, false, false)
        else if(phi2.sdiap) (true,true,true)
        else (true,false,false)
      else if (phi1.sdiap)
        if (phi2.diap) (true,true,true)
        else if(phi2.sdiap) (true,true,true)
        else (true, false, true)
      else
        if (phi2.diap) (true,false,false)
        else if(phi2.sdiap) (true,false,true)
        else (false, false, false)
    } else {
      // Two succedent formulas: any pair of two diamond kinds fails, and only a box paired with a
      // plain diamond, in either order, gives corr_indetp true.
      if (phi1.diap)
        if (phi2.diap) fail
        else if(phi2.sdiap) fail
        else (true,false,false)
      else if (phi1.sdiap)
        if (phi2.diap) fail
        else if(phi2.sdiap) fail
        else (false, false, false)
      else
        if (phi2.diap) (true,false,false)
        else if(phi2.sdiap) (false,false,false)
        else (false, false, false)
    }
  }

  /**
   * Compares the leading statements alpha and beta. Identical statements pass when the table
   * allows it or alpha is deterministic on regular termination. Different statements must both be
   * callp, or both bcallp with equal cxp, and must call the same procedure; they then pass when
   * the table allows it or the procedure is determp. Any failure inside, including one from the
   * table, yields false through orl.
   */
  def execute_test[A, B](phi1:WPFma,phi2:WPFma,execp:Boolean,l_not_r:Boolean, seq:A, simp_stuff: B) : Boolean = {
    orl({val alpha = phi1.leading_seq_stm_phi
     val beta = phi2.leading_seq_stm_phi
     val (corr_indetp,_,_) = exec_contract_call_indet_corr_weak(phi1, phi2, execp, l_not_r)
     if (alpha == beta) corr_indetp || alpha.is_deterministic_on_regular_termination
     else
       (alpha.callp && beta.callp || alpha.bcallp && beta.bcallp && alpha.cxp == beta.cxp) &&
       (alpha.proc == beta.proc) &&
       (corr_indetp || alpha.proc.determp)},
    false)
  }

  /**
   * Stricter variant used by the get_first_* searches: the table must give corr and equiv but not
   * keep, and for two calls the arguments must also match.
   */
  def execute_equal_mod_ac_test(phi1: WPFma, phi2: WPFma, execp: Boolean, l_not_r: Boolean, seq: Seq, simp_stuff: Datasimpstuff): Boolean = {
    orl(
      {
        val alpha = phi1.leading_seq_stm_phi
        val beta = phi2.leading_seq_stm_phi
        val (corr_indetp, equiv_indetp, keep_indetp) = exec_contract_call_indet_corr_weak(phi1, phi2, execp, l_not_r)
        val the_test = (corr_indetp && equiv_indetp && !keep_indetp)
        if (alpha == beta) the_test || alpha.is_deterministic_on_regular_termination
        else
        (alpha.callp && beta.callp || alpha.bcallp && beta.bcallp && alpha.cxp == beta.cxp) && (alpha.proc == beta.proc) && (the_test || alpha.proc.determp) && {
          // FilterNot2 compares the value arguments pairwise with equal_mod_ac_test over acilist;
          // the two lists it leaves are checked below together with the var arguments.
          val acilist = simp_stuff.dsimplist.acilist
          val (restvalsalpha, restvalsbeta) = FilterNot2((val1: Expr, val2: Expr) => val1.equal_mod_ac_test(val2, acilist), alpha.apl.avalueparamsAsExprs, beta.apl.avalueparamsAsExprs)
          // Each remaining pair must be syntactically equal or appear as an equation, in either
          // orientation, among the antecedent formulas; e.g. var arguments x and y pass when x = y
          // or y = x is in the antecedent.
          val anteqs = seq.ant.filter(_.eqp)
          Forall2((x: Expr, y: Expr) =>     (x == y) || {
            val eq = mkeq(x, y)
            (anteqs.contains(eq) || anteqs.contains(eq.rotatedEq))},
            alpha.apl.avarparams ::: restvalsalpha,
            beta.apl.avarparams ::: restvalsbeta)
        }
      },
      false)
  }

  /* pos ->  current position in flist
     flist -> list of formulas
     max -> last position in list
     l_not_r -> is this the left side of sequent?
     test_fun -> the test, which decides, if contract is applicable
     -> test funstions: execute_test and execute_equal_mod_ac_test
     first_or_all -> stop after the first position with matches
  */
  def get_contract_fma_h (pos : Int, flist : List[Expr], max : Int, l_not_r : Boolean,
                  seq: Seq,
                  test_fun: (WPFma,WPFma,Boolean,Boolean,Seq,Datasimpstuff)=>Boolean,
                  first_or_all : Boolean,
                  simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] = {
    // Walks flist from position pos up to max. The formula at pos is paired with each later
    // formula (pos+1 to max) that passes test_fun, where the later formula is the first argument,
    // the earlier one the second, and execp is false. max must not exceed the list length, since
    // head is taken at every step up to max.
    if (pos > max) List()
    else {
      val left_or_right = if (l_not_r) Leftloc else Rightloc
      // A non-program formula at pos contributes no pairs, but the walk still continues past it.
      val headposses = flist.head match {
                          case x:WPFma =>
                            position_test_max_h[Expr](flist.tail, pos+1, max,
                                                    psi => psi match {
                                                              case wpf:WPFma => test_fun(wpf, x, false, l_not_r, seq, simp_stuff)
                                                              case _ => false},
                                                    first_or_all)
                         case _ => List()
                        }
     val the_pos = Fmapos(left_or_right,pos)
     val respospairs = headposses.map((x:Int) => (the_pos, Fmapos(left_or_right,x)) )
     // With first_or_all, a hit at position 1 returns only pairs starting at 1 and positions 2
     // onward are never examined; otherwise pairs from later positions are appended after these.
     if ((!respospairs.isEmpty)&&first_or_all) respospairs
     else respospairs:::get_contract_fma_h(pos+1, flist.tail, max, l_not_r,
                                           seq, test_fun, first_or_all, simp_stuff)
    }
  }

  //Antecedent
  def get_contract_fma_l (seq: Seq,
                          info: Goalinfo,
                          test_fun:(WPFma,WPFma,Boolean,Boolean,Seq,Datasimpstuff)=>Boolean,
                          first_or_all: Boolean,
                          simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] =
    // Searches only the main antecedent formulas, 1 to antmainfmano, for pairs within the
    // antecedent (l_not_r true).
    get_contract_fma_h(1, seq.ant, info.antmainfmano, true,
                       seq,test_fun,first_or_all,simp_stuff)

  //Successor
  //pos -> all found positions in successor ... (Fmaposes)
  def get_contract_fma_r (seq: Seq,
                          info: Goalinfo,
                          test_fun: (WPFma,WPFma,Boolean,Boolean,Seq,Datasimpstuff)=>Boolean,
                          first_or_all: Boolean,
                          simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] = //look for position of two progfmas in the successor...
    // Same search over the main succedent formulas 1 to sucmainfmano, with l_not_r false.
    get_contract_fma_h(1, seq.suc, info.sucmainfmano, false,
                       seq, test_fun, first_or_all, simp_stuff)

  //if execute_test(x,std_fma) then get all posses of std_fma in antecedent
  //this will search the fma on the right side, and get all occurrences of a fma on the left side!
  def get_exec_fma_h (pos : Int, sucfmas : List[Expr], maxr : Int, maxl : Int, antfmas:List[Expr],
            seq: Seq,
            test_fun: (WPFma,WPFma,Boolean,Boolean,Seq,Datasimpstuff)=>Boolean,
            first_or_all : Boolean,
            simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] =
    // For each succedent position pos up to maxr that holds a program formula, collects the
    // antecedent positions 1 to maxl whose formula passes test_fun. The antecedent formula is
    // passed first and execp is true, and each hit becomes (left position, right position pos).
    // first_or_all stops after the first succedent position that has any hit.
    if (pos > maxr) List()
    else {
      val execposses = sucfmas.head match {
                         case x:WPFma =>
                           position_test_max_h(antfmas, 1, maxl,
                                               (psi: Expr) => psi match {
                                                         case wpf:WPFma => test_fun(wpf, x, true, false, seq, simp_stuff)
                                                         case _ => false},
                                               first_or_all)
                         case _ => List()
                      }
    val rpos = Fmapos(Rightloc, pos)
    val respospairs = execposses.map((x:Int) => (Fmapos(Leftloc, x), rpos))
    if ((!respospairs.isEmpty)&&first_or_all) respospairs
    else respospairs:::get_exec_fma_h(pos+1, sucfmas.tail, maxr, maxl, antfmas,
                        seq, test_fun, first_or_all, simp_stuff)
    }

  /**
   * Cross search over main formulas only: succedent 1 to sucmainfmano against antecedent 1 to
   * antmainfmano.
   */
  def get_exec_fma(seq:Seq, info:Goalinfo,
                  test_fun: (WPFma,WPFma,Boolean,Boolean,Seq,Datasimpstuff)=>Boolean,
                  first_or_all: Boolean, simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] = {

    get_exec_fma_h(1, seq.suc, info.sucmainfmano, info.antmainfmano, seq.ant,
                    seq,
                    test_fun,
                    first_or_all, simp_stuff)
  }

  /**
   * The three get_first_* functions use the equal-mod-AC test and fail when nothing matches;
   * otherwise they return the first pair, which comes from the lowest position with a hit.
   */
  def get_first_equal_mod_ac_contract_fma_l(seq: Seq, info:Goalinfo, simp_stuff: Datasimpstuff) : (Fmapos, Fmapos) = {
      val res = get_contract_fma_l(seq, info, execute_equal_mod_ac_test,true,simp_stuff)
      if (res.isEmpty) fail else res.head
  }

  def get_first_equal_mod_ac_contract_fma_r(seq: Seq, info:Goalinfo, simp_stuff: Datasimpstuff) : (Fmapos, Fmapos) = {
      val res = get_contract_fma_r(seq, info, execute_equal_mod_ac_test,true,simp_stuff)
      if (res.isEmpty) fail else res.head
  }

  def get_first_equal_mod_ac_exec_fma(seq: Seq,info:Goalinfo, simp_stuff: Datasimpstuff) : (Fmapos, Fmapos) = {
      val res = get_exec_fma(seq,info, execute_equal_mod_ac_test,true, simp_stuff )
      if ((res.isEmpty)) fail else res.head
  }

  /**
   * The get_all_* functions collect every pair accepted by execute_test; the rule entries below
   * offer these to the user.
   */
  def get_all_contract_fmas_l(seq: Seq,info:Goalinfo, simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] =
    get_contract_fma_l(seq,info,execute_test,false,simp_stuff)

  def get_all_contract_fmas_r(seq: Seq,info:Goalinfo, simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] =
    get_contract_fma_r(seq,info,execute_test,false,simp_stuff)

  def get_all_exec_fmas(seq:Seq, info:Goalinfo, simp_stuff: Datasimpstuff) : List[(Fmapos,Fmapos)] =
    get_exec_fma(seq,info,execute_test,false, simp_stuff)

  /**
   * The any_* functions stop at the first position with a hit and only report whether one exists;
   * they back the *_test functions.
   */
  def any_contract_fma_l(seq: Seq,info:Goalinfo, simp_stuff: Datasimpstuff) : Boolean = {
    val res = get_contract_fma_l(seq,info,execute_test,true, simp_stuff)
    res.nonEmpty
  }

  def any_contract_fma_r(seq: Seq,info:Goalinfo, simp_stuff: Datasimpstuff) : Boolean = {
    val res = get_contract_fma_r(seq,info,execute_test,true, simp_stuff)
    res.nonEmpty
  }

  def any_exec_fmas(seq: Seq,
                    info:Goalinfo,
                    simp_stuff: Datasimpstuff) : Boolean = {
    val res = get_exec_fma(seq,info,execute_test,true, simp_stuff)
    res.nonEmpty
  }


  /* Execute rule: All-Formulas */

  def execute_call_test(seq:Seq, goalinfo: Goalinfo, devinfo: Devinfo) : Testresult = {
    // Applicable when some antecedent/succedent pair of main program formulas passes execute_test
    // in execute-call mode.
    if (any_exec_fmas(seq,goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres else Notestres
  }

  /**
   * Checks user-given positions: there must be exactly two, one in the antecedent and one in the
   * succedent, in either order. A wrong count, two positions on the same side, or an argument that
   * is not a position list fails, and orl turns that failure into Notestres.
   */
  def execute_call_arg_test[A](seq:Seq, goalinfo:A, devinfo: Devinfo,args:Rulearg) : Testresult =
  {
    orl(
    if (args.fmaposlistargp)
    {val pos_list = args.thefmaposlist
     if (pos_list.length!=2) fail
     // Normalises the pair to (antecedent position, succedent position); e.g. [Right 2, Left 1]
     // becomes (1, 2).
     val left_right =  {
       if (pos_list.head.theloc.leftlocp){
         if(!pos_list(1).theloc.rightlocp) fail
         else (pos_list.head.thepos, pos_list(1).thepos)}
       else if(!pos_list(1).theloc.leftlocp) fail
       else (pos_list(1).thepos, pos_list.head.thepos)
       }
     val ant_fmas = seq.ant
     val suc_fmas = seq.suc
     // Positions are 1-based, so a position equal to the list length is still valid; larger ones
     // give Notestres.
     if (!(left_right._1 <= ant_fmas.length && left_right._2 <= suc_fmas.length)) Notestres
     else {
       val phi = seq.ant(left_right._1-1)
       val psi = seq.suc(left_right._2-1)
       // Tests in execute-call mode, with the antecedent formula as phi1 and execp true.
       if (phi.WPFmap && psi.WPFmap && execute_test(phi.asInstanceOf[WPFma],psi.asInstanceOf[WPFma],true,false, seq, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres
       else Notestres
     }
    }
    else fail, Notestres)
  }

  //sum of the deltas, the maps are collect, and mapped over delta such that it holds:
  //GAMMA, PREVDELTA |- delta_1, epsilon_1 \/ DELTA_REST, (epsilon_rest /\ delta_1)...
  def deltaEpsilonArglist(previousDeltas : Expr, restList : List[Expr]) : (Expr, List[(Op, Expr)])  = {
    // Folds over the arguments from left to right. The delta result is the conjunction of all
    // argument deltas, and each epsilon condition (op, e) of an argument is conjoined with the
    // deltas of the arguments before it. Example for [a, b]: the delta is true ∧ δa ∧ δb, a's
    // epsilons become true ∧ εa, b's become (true ∧ δa) ∧ εb, and detunion merges the two epsilon
    // lists.
    restList match
    {
      case Nil => (previousDeltas, Nil)
      case head :: tail => {
        val (delHead, epsHead) = head.deltaEpsilon
        val lazyEpsilonHead = for ((op,ex) <- epsHead) yield (op, mk_t_f_con(previousDeltas, ex))
        val (fullDelta, furtherEpsilon) = deltaEpsilonArglist(mk_t_f_con(previousDeltas, delHead), tail)
        val epsilonVal = detunion(lazyEpsilonHead, furtherEpsilon)
        (fullDelta, epsilonVal)
      }
    }
  }

  /**
   * Builds the execute call step for one antecedent and one succedent formula. orl first tries a
   * shortcut that carries the values from phi into psi; if any of its checks fails, it falls back
   * to the general rule, which introduces new variables for the values left by the call. Both
   * branches produce a tree rooted at old_seq.
   */
  def execute_call(old_seq:Seq,
                   pos_list:List[Fmapos],
                   devinfo: Devinfo) = {
    // rotate_fmas_tree moves the chosen formulas to the front; premise 1 is expected to hold the
    // left formula at the head of the antecedent and the right one at the head of the succedent,
    // and both are cast to WPFma.
    val tree1 = old_seq.rotate_fmas_tree(pos_list)
    val seq = tree1.prem(1)
    val fmal = seq.ant.head.asInstanceOf[WPFma]
    val fmar = seq.suc.head.asInstanceOf[WPFma]
    val alpha0 = fmal.leading_seq_stm_phi
    val callType = alpha0.typ
    val beta0 = fmar.leading_seq_stm_phi
    val spvars = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
    val (oneornoResultvar,phi,psi,alpha1,beta1) =
      // For a non-unit result, a new variable of the result type takes the value: the leading
      // statements in phi and psi are replaced by it, alpha1 and beta1 become newv := call, and
      // oneornoResultvar holds that one variable. For unit it is empty.
      if(callType==unit_type) {
        (List(),fmal.repl_leading_stm_wpfma(None),fmar.repl_leading_stm_wpfma(None),alpha0,beta0)
      }else {
        val newv = get_new_var_for_type(callType,false,spvars,seq.allvars,true)
        (List(newv),fmal.repl_leading_stm_wpfma(Some(newv)),fmar.repl_leading_stm_wpfma(Some(newv)),
         Parasg1(List(Asg(newv,alpha0))),Parasg1(List(Asg(newv,beta0))))
      }
    val exceptions_phi = fmal.exceptions
    val exceptions_psi = fmar.exceptions
    val gamma = seq.ant.tail
    val delta = seq.suc.tail

    ////////////////// Creation of the first premiss s=t -> delta(d) //////////////////
    val is_exec_contr_call = !(alpha0 == beta0)
    // y_list holds the locations the left statement may change (var and out arguments for calls,
    // assigned variables otherwise) plus any result variable; z_list holds the matching locations
    // of the right statement.
    val y_list = if(is_exec_contr_call){alpha0.apl.avarparams:::alpha0.apl.aoutparams:::oneornoResultvar} else alpha0.asgvars:::oneornoResultvar
    val z_list = if(is_exec_contr_call){beta0.apl.avarparams:::beta0.apl.aoutparams:::oneornoResultvar} else y_list
    val s_equal_t =
      if (is_exec_contr_call)
        // Equations between the value and var arguments of the two calls.
        mk_con_equation(alpha0.apl.avalueparamsAsExprs:::alpha0.apl.avarparams,
                        beta0.apl.avalueparamsAsExprs:::beta0.apl.avarparams)
      else true_op
    //delta_val and epsilon_val are generated of the deltas or epsilon of the function arguments
    //the epsilon part of the left side is not used
    val (argsdelta_left, argsepsilon_left) =
      if (!is_exec_contr_call)
        (true_op, List())
      else
        deltaEpsilonArglist(true_op, alpha0.apl.avalueparamsAsExprs:::alpha0.apl.avarparams:::alpha0.apl.aoutparams)
    val (argsdelta_right, argsepsilon_right) =
      if (!is_exec_contr_call)
        (true_op, List())
      else
        deltaEpsilonArglist(true_op, beta0.apl.avalueparamsAsExprs:::beta0.apl.avarparams:::beta0.apl.aoutparams)
    // The right call's argument definedness must imply the left call's.
    val args_delta_implication = mk_t_f_imp(argsdelta_right, argsdelta_left)
    //GAMMA |- s=t --> argsdelta_right -> arsdelta_left, Delta
    val argdeltaprem = Seq(gamma, mk_t_f_con(s_equal_t, args_delta_implication) :: delta)
    // One premise per exception condition of the right call's arguments: assuming fmal and that
    // condition, a program that throws that exception must reach psi under psi's exception
    // specifications.
    val throw_seqs =
      for ((thrown_op, exception_condition) <- argsepsilon_right) yield
        Seq(mk_t_f_con(fmal,exception_condition)::gamma, mkcprogfma(fmal)(Throw0(thrown_op, unit_type), psi, exceptions_psi)::delta)

    orl(

      {
        //############### Shortcut Rule #################
        //if Phi |- Psi is valid, then set y:= z and prove that Gamma |- Delta holds
        //FIRST CHECK if phi must have default exception specification
        if ( fmal.boxp ) {
          if ( exceptions_phi != default_box )
            fail
        }
        if ( !fmal.boxp ) {
          if ( exceptions_phi != default_dia )
            fail
        }

        // The shortcut also needs every changed location on both sides to be a plain variable; any
        // other location sends the proof to the general branch.
        if ( !y_list.forall( _.xovp ) || !z_list.forall( _.xovp ) )
          fail

        // get_values_for_vars takes values for the y variables from phi, and these are substituted
        // for the z variables in psi.
        val y_vals = get_values_for_vars( el2xl( y_list ), phi, psi.vars )
        val new_psi = psi.subst( el2xl( z_list ), y_vals, false, false )

        //the new formula must not contain more leading assignments than the old formula
        if (count_leading_asgs( new_psi ) > count_leading_asgs( psi ))
          fail

        // Main premise: fmal ∧ δright, Gamma ⊢ new_psi, Delta.
        val pr2 = Seq(mk_t_f_con(fmal,argsdelta_right)::gamma, new_psi::delta)

        val prems =
          // The equation premise is left out only when both of its parts are literally true_op,
          // giving 1 + |throw_seqs| premises instead of 2 + |throw_seqs|.
          if (s_equal_t == true_op && args_delta_implication == true_op)
            pr2::throw_seqs
          else {
            //add the delta conditions to the sequent:
            //gamma |- s=t -> delta true in: PHI && PHI_DELTA |- <alpha_1>PSI, DELTA
            val pr1 = Seq(gamma, mk_t_f_con(s_equal_t, args_delta_implication) :: delta)
            pr1::pr2::throw_seqs
          }

        mkvtree(old_seq, prems, new Text("execute call"))
      }

      ,
      {

        //################ original Rule ################
        //next premis generate: calculate y:=z on the side. and then pass the assignment outside.

        val y_allvarsp = y_list forall (_.xovp)
        // General rule: the changed locations get new variables if they are not all variables
        // already, and get_new_static_vars_if_needed picks the variables that stand for their
        // values after the call.
        val y_list0: List[Xov] =
          if (y_allvarsp) el2xl(y_list)
          else ITL.new_vars_for_exprs(y_list,Nil,spvars, false, true)
        val new_vars = get_new_static_vars_if_needed(y_list0, seq.vars, seq.allvars:::oneornoResultvar, devinfo)
        //GENERATE the assignment list
        val new_phi = mk_con_equation(y_list, new_vars)
        // Lazy, so shift_var_term, which reports an internal error for a term not in access form,
        // runs only when some location is not a variable.
        lazy val shifted_y_list_new_vars =
          Map2 ((y:Expr, new_v:Xov) => orl ( y.shift_var_term(new_v),
                                             print_error_anyfail (lformat("Internal error: non-access-form in exec call ~A <- ~A", y, new_v)))
                , y_list, new_vars)
        lazy val shifted_z_list_new_vars =
          Map2 ((z:Expr, new_v:Xov) => orl ( z.shift_var_term(new_v),
                                             print_error_anyfail (lformat("Internal error: non-access-form in exec call ~A <- ~A", z, new_v)))
               , z_list, new_vars)

        // phi is rewritten over the new variables in place of y, and psi in place of z, so both
        // postconditions refer to the same values.
        val phi_subst0 =
          if (y_allvarsp) phi.replace( el2xl(y_list), new_vars, false)
          else phi.subst(fsts(shifted_y_list_new_vars), snds(shifted_y_list_new_vars), false, false)
        val new_psi =
          if (z_list forall (_.xovp)) psi.replace( el2xl(z_list), new_vars, false)
          else psi.subst(fsts(shifted_z_list_new_vars), snds(shifted_z_list_new_vars), false, false)

        // *sum_{d \in var a} d_phi(d)* and (a=b) * \delta_{\alpha}(a)
        val keepp = fmal.sdiap && (! alpha0.is_deterministic_on_regular_termination)
        val con_phi_subst = mk_t_f_con(argsdelta_right, phi_subst0)
        // new_phi = x = \sequ z
        val mainprem =
          // A left box (neither diap nor sdiap) with a non-box right formula uses [alpha1] without
          // the argument deltas; every other combination uses <alpha1>, conjoins δright and, when
          // keepp holds, also conjoins fmal.
          if (! fmal.diap && !fmal.sdiap && !fmar.boxp)
            Seq(mk_t_f_con(phi_subst0, mkbox(alpha1,new_phi,default_dia))::gamma,
                new_psi::delta)
          else{
            Seq(mk_t_f_conjunction(con_phi_subst::
            mkdia(alpha1,new_phi,default_dia)::(if (keepp) List(fmal) else Nil))::gamma,
            new_psi::delta)}

        // the exception seqs:
        val exception_prems = exec_call_exc_prems(exceptions_phi, exceptions_psi, gamma, delta, fmal, fmar, alpha0, y_list, z_list, phi, psi)

        // Premise order: argument side premise, main premise, exception premises, then throw
        // premises.
        val prems = argdeltaprem::mainprem::(exception_prems:::throw_seqs)
        mkvtree(old_seq, prems, new Text("execute call"))}

    )}

  /**
   * Builds one premise per exception operation named in either specification, plus one for the
   * default case. Each premise assumes the left program ends only with that outcome: the
   * postcondition and all other outcomes are set to false, and its own outcome requires y = z. It
   * then proves that the left specification for that outcome implies the right one. Both lists
   * must contain a DefaultExceptionSpecification, since head is taken on each filtered list.
   */
  def exec_call_exc_prems(exceptions_phi: List[ExceptionSpecification], exceptions_psi: List[ExceptionSpecification],
                          gamma: List[Expr], delta: List[Expr], fmal: WPFma, fmar: WPFma, alpha1: PExpr,
                          y_list: List[Expr], z_list: List[Expr], phi: Expr, psi: Expr): List[Seq] = {
    val op_exceptions_phi = exceptions_phi.filterType[OpExceptionSpecification]
    val op_exceptions_psi = exceptions_psi.filterType[OpExceptionSpecification]
    val op_exceptions_all = detunion(op_exceptions_phi, op_exceptions_psi)

    val default_exception_phi = exceptions_phi.filterType[DefaultExceptionSpecification].head
    val default_exception_psi = exceptions_psi.filterType[DefaultExceptionSpecification].head

    val op_exception_prems =
      op_exceptions_all.map { case OpExceptionSpecification(op,_) =>

        // An operation missing on one side falls back to that side's default; e.g. if only psi
        // names operation E, the premise proves phi's default formula → psi's formula for E.
        val left_side_of_suc_implication = op_exceptions_phi.find(x => x.op == op).getOrElse(default_exception_phi).fma
        val right_side_of_suc_implication = op_exceptions_psi.find(x => x.op == op).getOrElse(default_exception_psi).fma
        val suc_implication = mk_t_f_imp(left_side_of_suc_implication, right_side_of_suc_implication)

        //in the antecedence we only throw exceptions with 'op' and set all others to false.
        val all_exceptions_but_op_set_to_false =
          // Only the outer op gets y = z; every other operation, and the default outcome appended
          // after them, is set to false.
          op_exceptions_all.map { case OpExceptionSpecification(op2,_) =>
            if (op == op2)
              OpExceptionSpecification(op, mk_con_equation(y_list, z_list))
            else
              OpExceptionSpecification(op2, false_op)
          } ::: List( DefaultExceptionSpecification(false_op))

        val ant_prog_fma = mkcprogfma(fmal)(alpha1, false_op, all_exceptions_but_op_set_to_false)

        Seq(ant_prog_fma :: gamma, suc_implication::delta)
      }

    // Default premise: every named operation is set to false and the default outcome requires y =
    // z.
    val all_exceptions_but_default_set_to_false =
      op_exceptions_all.map { case OpExceptionSpecification(op,_) =>
        OpExceptionSpecification(op, false_op)
      } ::: List( DefaultExceptionSpecification(mk_con_equation(y_list, z_list)))

    val suc_implication = mk_t_f_imp(default_exception_phi.fma, default_exception_psi.fma)
    val ant_prog_fma = mkcprogfma(fmal)(alpha1, false_op, all_exceptions_but_default_set_to_false)

    val default_exception_prem = Seq(ant_prog_fma :: gamma, suc_implication :: delta)

    // The result holds as many premises as there are distinct operations, plus one.
    op_exception_prems ::: List(default_exception_prem) //added to the prems list
  }

  /**
   * Builds the tree at the given positions and records them in the Ruleresult as
   * Fmaposlistrestarg.
   */
  def execute_call_rule_arg(seq:Seq, goalinfo: Goalinfo, testres: Testresult,
                            devinfo: Devinfo, arg:Rulearg) =
  {val pos_list = arg.thefmaposlist
   val rtree = execute_call(seq,pos_list,devinfo)
   Ruleresult("execute call",rtree,Refineredtype,arg,Fmaposlistrestarg(pos_list), testres)}

  /**
   * Collects every candidate pair and stops with an error when there is none; a single pair is
   * taken directly, and otherwise the user chooses through read_execute_fmas.
   */
  def execute_call_rule(seq:Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo) =
  {val all_posses = get_all_exec_fmas(seq,goalinfo,devinfo.devinfosysinfo.sysdatas.datasimp)
   if (all_posses.isEmpty) print_error_fail("Rule not applicable.")
   val the_pos = 
   if (all_posses.length==1) all_posses.head 
   else OutputFunctions.read_execute_fmas("execute call",seq,all_posses)
   execute_call_rule_arg(seq,goalinfo,testres,devinfo,Fmaposlistarg(List(the_pos._1,the_pos._2)))}


/* Contract Call */

  /* Contract Call Right: */

  def contract_call_r_test(seq:Seq, goalinfo:Goalinfo, devinfo: Devinfo) : Testresult =
    // Applicable when two main succedent formulas form a pair accepted by execute_test.
    if (any_contract_fma_r(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres
    else Notestres

  /**
   * Accepts exactly two distinct, nonzero succedent positions within the succedent length whose
   * formulas are program formulas passing execute_test with both flags false; the first position's
   * formula is phi1.
   */
  def contract_call_r_arg_test[A](seq:Seq, goalinfo:A, devinfo: Devinfo, args:Rulearg) : Testresult =
  {
   if (args.fmaposlistargp && args.thefmaposlist.length==2 &&
      {val (pos1,pos2) = (args.thefmaposlist.head, args.thefmaposlist(1))
       val (po1, po2) = (pos1.thepos,pos2.thepos)
       val succ = seq.suc
       pos1.theloc.rightlocp && pos2.theloc.rightlocp && po1!=po2 && po1!=0 && po2!=0 &&
       po1<=succ.length && po2<=succ.length &&
       {val phi = succ(po1-1)
        val psi = succ(po2-1)
        phi.WPFmap && psi.WPFmap && execute_test(phi.asInstanceOf[WPFma],psi.asInstanceOf[WPFma],false,false, seq, devinfo.devinfosysinfo.sysdatas.datasimp)}})
     Oktestres
   else Notestres
  }

  //The main application function
  def contract_call_r(old_seq:Seq, pos_list:List[Fmapos],devinfo: Devinfo) =
  {val tree1 = old_seq.rotate_fmas_tree(pos_list)
   // After rotation the chosen formulas are the first two succedent formulas; the rest of the
   // succedent is delta and the whole antecedent is gamma.
   val seq = tree1.prem(1)
   val fmal = seq.suc.head.asInstanceOf[WPFma]
   val fmar = seq.suc(1).asInstanceOf[WPFma]
   val gamma = seq.ant
   val delta = seq.suc.tail.tail
   val alpha0 = fmal.leading_seq_stm_phi
   val beta0 = fmar.leading_seq_stm_phi
   
   val callType = alpha0.typ
   val spvars = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
   // Result-variable handling is as in execute_call; beta1 is dropped because only alpha1 is
   // executed.
   val (oneornoResultvar,phi,psi,alpha1,_) =
     if(callType==unit_type) {
       (List(),fmal.repl_leading_stm_wpfma(None),fmar.repl_leading_stm_wpfma(None),alpha0,beta0)
     }else {
       val newv = get_new_var_for_type(callType,false,spvars,seq.allvars,true)
       (List(newv),fmal.repl_leading_stm_wpfma(Some(newv)),fmar.repl_leading_stm_wpfma(Some(newv)),
        Parasg1(List(Asg(newv,alpha0))),Parasg1(List(Asg(newv,beta0))))
       }

    // For calls, the var and out arguments of both calls are paired position by position.
    // shift_var_term turns each pair into a (variable, term) pair from the right and left
    // argument, and substituting with it makes right-side formulas refer to the left call's
    // arguments.
    val u_v_fmal = if (alpha0.callp) {alpha0.apl.avarparams ::: alpha0.apl.aoutparams} else List[Expr]()
    val u_v_fmar = if (alpha0.callp) {beta0.apl.avarparams ::: beta0.apl.aoutparams} else List[Expr]()
    val u_v_fmal_subst_list = u_v_fmal.zip(u_v_fmar).map(x => x._2.shift_var_term(x._1))

    // The right formula's exception formulas get the same substitution; when alpha0 is not a call
    // this list is Nil.
    val fmar_exceptions_replaced =
      if (alpha0.callp) {
        fmar.exceptions.map {
          case OpExceptionSpecification(operation, formula) => {
            val f = formula.subst(u_v_fmal_subst_list.map(_._1), u_v_fmal_subst_list.map(_._2), false, false)
            OpExceptionSpecification(operation, f)
          }
          case DefaultExceptionSpecification(formula) => {
            val f = formula.subst(u_v_fmal_subst_list.map(_._1), u_v_fmal_subst_list.map(_._2), false, false)
            DefaultExceptionSpecification(f)
          }
        }
      }
      else Nil

    // disExceptionsContractCall combines the left exceptions with the rewritten right ones for the
    // disjunctive goal.
    val dis_exceps = ExceptionMapping.disExceptionsContractCall( fmal.exceptions, fmar_exceptions_replaced )

    // The main goal is a box [alpha1](phi ∨ psi') whatever the kinds of the two input formulas.
    val fma_program = 
      if (alpha0.callp)
        mkbox(alpha1,
              mk_t_f_dis( phi, psi.subst(u_v_fmal_subst_list.map(_._1), u_v_fmal_subst_list.map(_._2), false, false )),
              dis_exceps)
      else
        mkbox(alpha1, mk_t_f_dis( phi, psi ), dis_exceps)

    val mainprem = Seq( gamma, fma_program::delta )

    // For calls, a first premise demands equal value and var arguments and the definedness of
    // every argument of both calls; otherwise the main premise is the only one.
    if (alpha0.callp) {
      val t_u_equality = mk_con_equation( alpha0.apl.avalueparamsAsExprs:::alpha0.apl.avarparams,
        beta0.apl.avalueparamsAsExprs:::beta0.apl.avarparams )
      val all_params = alpha0.apl.avalueparamsAsExprs:::alpha0.apl.avarparams:::alpha0.apl.aoutparams:::
        beta0.apl.avalueparamsAsExprs:::beta0.apl.avarparams:::beta0.apl.aoutparams
      val delta_of_arguments = mk_t_f_conjunction(all_params.map(x => x.deltaEpsilon._1))
      val t_u_equality_and_delta_fma = mk_t_f_con(t_u_equality, delta_of_arguments)
      
      val equalprem = Seq(gamma, t_u_equality_and_delta_fma::delta)
      // gamma |- s=t ---  gamma |- [alpha]phi | psi
      mkvtree(old_seq,List(equalprem,mainprem),new Text("contract call left"))
    } else {
      mkvtree(old_seq,List(mainprem),new Text("contract call left"))
    }
  }
   
   
  /**
   * Wraps contract_call_r in a Ruleresult and records the positions as the rest argument.
   */
  def contract_call_r_rule_arg(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, arg:Rulearg) = 
  {val pos_list = arg.thefmaposlist
   val rtree = contract_call_r(seq,pos_list,devinfo)
   Ruleresult("contract call right",rtree,Refineredtype,arg,Fmaposlistrestarg(pos_list),testres)}
	
  /**
   * Same selection as execute_call_rule, but over pairs within the succedent.
   */
  def contract_call_r_rule(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) = 
  {val all_posses = get_all_contract_fmas_r(seq,goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)
   if (all_posses.isEmpty) print_error_fail("Rule not applicable.")
   val the_pos = 
     if (1==all_posses.length) all_posses.head 
     else OutputFunctions.read_execute_fmas("contract call right",seq,all_posses)
   contract_call_r_rule_arg(seq,goalinfo,testres,devinfo,Fmaposlistarg(List(the_pos._1,the_pos._2)))}


  /* Contract Call Left: */

  def contract_call_l_test(seq:Seq, goalinfo:Goalinfo, devinfo: Devinfo) : Testresult =
    // Applicable when two main antecedent formulas form a pair accepted by execute_test with
    // l_not_r true.
    if (any_contract_fma_l(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres else Notestres

  /**
   * Like the right-side argument test, but for two distinct antecedent positions and with l_not_r
   * true.
   */
  def contract_call_l_arg_test[A] (seq:Seq, goalinfo:A, devinfo: Devinfo, args:Rulearg) : Testresult =
  {
    if (args.fmaposlistargp && args.thefmaposlist.length==2 &&
      {val (pos1,pos2) = (args.thefmaposlist.head, args.thefmaposlist(1))
       val (po1, po2) = (pos1.thepos,pos2.thepos)
       val ante = seq.ant
       pos1.theloc.leftlocp && pos2.theloc.leftlocp && po1!=po2 && po1!=0 && po2!=0 &&
       po1<=ante.length && po2<=ante.length &&
       {val phi = ante(po1-1)
        val psi = ante(po2-1)
        phi.WPFmap && psi.WPFmap && execute_test(phi.asInstanceOf[WPFma],psi.asInstanceOf[WPFma], false, true, seq, devinfo.devinfosysinfo.sysdatas.datasimp)}})
      Oktestres
    else Notestres
  }

  /**
   * Merges two antecedent program formulas into one that runs alpha1 once and has the conjunction
   * of both postconditions.
   */
  def contract_call_l(old_seq:Seq,pos_list:List[Fmapos],devinfo: Devinfo) =
  {val tree1 = old_seq.rotate_fmas_tree(pos_list)
   val seq = tree1.prem(1)
   val fmal = seq.ant.head.asInstanceOf[WPFma]
   val fmar = seq.ant(1).asInstanceOf[WPFma]
   val gamma = seq.ant.tail.tail
   val delta = seq.suc
   val alpha0 = fmal.leading_seq_stm_phi
   val beta0 = fmar.leading_seq_stm_phi

   val callType = alpha0.typ
   val spvars = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
   val (oneornoResultvar1,phi1,psi1,alpha1,_) =
     if (callType==unit_type) {
       (List(),fmal.repl_leading_stm_wpfma(None),fmar.repl_leading_stm_wpfma(None),alpha0,beta0)
     }else{
       val newv = get_new_var_for_type(callType,false,spvars,seq.allvars,true)
       (List(newv),fmal.repl_leading_stm_wpfma(Some(newv)),fmar.repl_leading_stm_wpfma(Some(newv)),
        Parasg1(List(Asg(newv,alpha0))),Parasg1(List(Asg(newv,beta0))))
     }

    // Decides below, for the sdia/dia pairs, whether the strong-diamond input is kept.
    val detp = alpha0.is_deterministic_on_regular_termination

    val u_v_fmal : List[Expr] = if (alpha0.callp) {alpha0.apl.avarparams:::alpha0.apl.aoutparams} else List()
    val u_v_fmar : List[Expr] = if (alpha0.callp) {beta0.apl.avarparams:::beta0.apl.aoutparams} else List()

    val alpha_asg = alpha0.asgvars
    val beta_asg = beta0.asgvars
    // Clashing variables are those alpha assigns that occur free in psi while beta does not assign
    // them; e.g. if alpha assigns x and psi mentions x, x clashes unless beta also assigns x.
    val non_asg_psi = detdifference_eq(psi1.free,beta_asg)
    val clashing_vars = detintersection_eq(alpha_asg,non_asg_psi)
    // For calls with clashes, new variables with the same types and flexibility replace the
    // clashing ones in psi, and equations clashing = new are conjoined in the antecedent; e.g.
    // clash x with new x0 gives psi[x := x0] and x = x0.
    val (suvarlist_clashes,sutermlist_clashes, eqs_clashes : List[Expr]) =
      if (alpha0.callp && !clashing_vars.isEmpty) {
        val forbs = seq.vars ::: alpha_asg ::: oneornoResultvar1
        val pats = detunion_eq(forbs,spvars)
        val new_vars = get_new_vars_for_types(clashing_vars.map(_.typ),clashing_vars.map(_.flexiblep),pats,forbs,true)
        (clashing_vars,new_vars,mk_equation(clashing_vars,new_vars))
      }else (Nil,Nil,Nil)

    // Renames the right call's var and out arguments to the left call's, as in contract_call_r.
    val (suvarlist,sutermlist) = Map2[Expr,Expr,(Xov,Expr)]((lvar,rvar) => rvar.shift_var_term(lvar), u_v_fmal, u_v_fmar).unzip

    val suvarli = suvarlist_clashes ++ suvarlist //(u,v are substituted by x: x is the name of v and get's the value of u)
    val sutermli = sutermlist_clashes ++ sutermlist

    // For a statement that is not a call, fmar's exceptions are used unchanged.
    val fmar_exceptions_replaced =
      if (alpha0.callp) {
        fmar.exceptions.map( _.subst( suvarli, sutermli, false, false ) )
      }
      else fmar.exceptions

    // conExceptionsContractCall combines the two exception lists for the conjunctive goal.
    val con_exceps = ExceptionMapping.conExceptionsContractCall( fmal.exceptions, fmar_exceptions_replaced )

    val subst_psi = psi1.subst(suvarli,sutermli,false,false)
    val new_phi = mk_t_f_con(phi1,if (alpha0.callp) subst_psi else psi1)

    // Kind of the merged formula: equal kinds stay as they are, and a box paired with a diamond
    // kind takes that diamond kind. sdia with dia gives dia and, unless alpha is deterministic on
    // regular termination, keeps the strong-diamond input as a conjunct. Any other pair raises a
    // Typeerror.
    val new_progfma = (fmal,fmar) match {
      case(_:Boxe,_:Boxe)       =>  mkbox(alpha1,new_phi,con_exceps)
      case(_:Diae,_:Diae)       =>  mkdia(alpha1,new_phi,con_exceps)
      case(_:Sdiae,_:Sdiae)     =>  mksdia(alpha1,new_phi,con_exceps)

      case(_:Boxe,_:Diae)|
      (_:Diae,_:Boxe)       =>  mkdia(alpha1,new_phi,con_exceps)
      case(_:Boxe,_:Sdiae)|
      (_:Sdiae,_:Boxe)      =>  mksdia(alpha1,new_phi,con_exceps)

      case(_:Sdiae,_:Diae)      => {val new_dia = mkdia(alpha1,new_phi,con_exceps);
                                    if(! detp) mk_t_f_con( fmal, new_dia ) else new_dia}
      case(_:Diae,_:Sdiae)      => {val new_dia = mkdia(alpha1,new_phi,con_exceps);
                                    if(! detp) mk_t_f_con( fmar, new_dia ) else new_dia}
      case _ => throw Typeerror("Unexpected non-program formula in rule 'contract_call_l'.")
    }

    // The clash equations come first in the conjunction, followed by the merged formula.
    val new_progfma_con_eqs = mk_t_f_conjunction( eqs_clashes :+ new_progfma )
    val mainprem = Seq( new_progfma_con_eqs::gamma, delta )

    // Calls add the same equality and definedness premise as contract_call_r, placed before the
    // main premise.
    if (alpha0.callp) {
      val t_u_equality = mk_con_equation( alpha0.apl.avalueparamsAsExprs:::alpha0.apl.avarparams,
        beta0.apl.avalueparamsAsExprs:::beta0.apl.avarparams )
      val all_params = alpha0.apl.avalueparamsAsExprs:::alpha0.apl.avarparams:::alpha0.apl.aoutparams:::
        beta0.apl.avalueparamsAsExprs:::beta0.apl.avarparams:::beta0.apl.aoutparams
      val delta_of_arguments = mk_t_f_conjunction(all_params.map(x => x.deltaEpsilon._1))
      val t_u_equality_and_delta_fma = mk_t_f_con(t_u_equality, delta_of_arguments)
      val equalityprem = Seq( gamma, t_u_equality_and_delta_fma::delta )
      mkvtree(old_seq, List(equalityprem, mainprem), new Text("contract call left"))
    }else{
      mkvtree(old_seq,List(mainprem),new Text("contract call left"))}
  }

  /**
   * Wraps contract_call_l in a Ruleresult and records the positions as the rest argument.
   */
  def contract_call_l_rule_arg(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, arg:Rulearg) =
  {val pos_list = arg.thefmaposlist
   val rtree = contract_call_l(seq,pos_list,devinfo)
   Ruleresult("contract call left",rtree,Refineredtype,arg,Fmaposlistrestarg(pos_list),testres)}
	
  /**
   * Same selection as execute_call_rule, but over pairs within the antecedent.
   */
  def contract_call_l_rule(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) =
  {val all_posses = get_all_contract_fmas_l(seq,goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)
   if (all_posses.isEmpty) print_error_fail("Rule not applicable.")
   val the_pos = 
     if (1==all_posses.length) all_posses.head
     else OutputFunctions.read_execute_fmas("contract call left",seq,all_posses)
   contract_call_l_rule_arg(seq,goalinfo,testres,devinfo,Fmaposlistarg(List(the_pos._1,the_pos._2)))}

}
