/*
 * Adds formula operations to every Expr through the self-typed trait, with `e` as the receiver.
 * The main groups are: getting and replacing the leading statement of program and rely-guarantee
 * formulas, pushing negation inward, and comparing formulas almost-equal up to renaming of bound
 * variables. It also splits conjunctions and disjunctions into lists and collects atomic
 * subexpressions, with or without position paths. Collecting and comparing recurse into programs
 * through methods of Prog, while the Prog side calls back into these methods for its tests and
 * arguments. Several methods end with fail, which callers catch with orl.
 */
package kiv.expr

import kiv.expr.{ExprConstrs => EC, FormulaPattern => FP}
import kiv.mvmatch.Termmv
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Comp, Prog}
import kiv.signature.Currentsig
import kiv.signature.GlobalSig.{and_op, bool_type, false_op, is_predef_op, not_op, or_op, true_op}
import kiv.spec.ComplexspecConstr.BoolSpec
import kiv.util.Basicfuns.{breakany, fail, orl, print_error_anyfail, set}
import kiv.util.Primitive._
import kiv.util.Usererror

/**
 * The self type makes each method operate on the Expr it is called on, referred to as `e`.
 */
trait FormulaFctExpr {e : Expr =>

  /* leading statement of a program formula */
  def leading_stm_phi  : Prog = if (e.WPFmap || e.tlprogfmap) e.prog.leading_stm else fail
  /**
   * These variants restrict the kind of formula: dlphi accepts only WPFma formulas and tlphi only
   * temporal program formulas. Anything else fails.
   */
  def leading_stm_dlphi : Prog = if (e.WPFmap) e.prog.leading_stm else fail
  def leading_stm_tlphi : Prog = if (e.tlprogfmap) e.prog.leading_stm else fail
  def leading_seq_stm_phi : Prog = if (e.WPFmap || e.tlprogfmap) e.prog.leading_seq_stm else fail
  def repl_leading_stm_phi(bagnew : Option[PExpr], keepilvp : Boolean) : Expr =  //just for statements
    e match {
      case Varprogexpr(vl, prog) =>
        // With keepilvp the statement is replaced by repl_leading_stm_nostep and no step is taken.
        if (keepilvp) EC.mkvarprogexpr(vl, (prog repl_leading_stm_nostep bagnew))
        else {
          // Otherwise, the step version gives a side condition and the new program. The rebuilt
          // formula is put under a strong next (mksnx) and conjoined with the side condition,
          // unless that condition is true.
          val (sclbl, prg) = prog repl_leading_stm_step bagnew
          val vpe = EC.mkvarprogexpr(vl, prg)
          if (!sclbl.truep) Exprfuns.mkcon(sclbl, EC.mksnx(vpe)) else EC.mksnx(vpe)
        }
      case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) =>
        if (keepilvp) EC.mkrgbox(vl, rely, guar, inv, prog repl_leading_stm_nostep bagnew, fma,exceptions)
        else {
          val (sclbl, prg) = prog repl_leading_stm_step bagnew
          val rg = EC.mkrgbox(vl, rely, guar, inv, prg, fma,exceptions)
          if (!sclbl.truep) Exprfuns.mkcon(sclbl, EC.mksnx(rg)) else EC.mksnx(rg)
        }
      case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) =>
        if (keepilvp) EC.mkrgdia(vl, rely, guar, inv, run, prog repl_leading_stm_nostep bagnew, fma,exceptions)
        else {
          val (sclbl, prg) = prog repl_leading_stm_step bagnew
          val rg = EC.mkrgdia(vl, rely, guar, inv, run, prg, fma,exceptions)
          if (!sclbl.truep) Exprfuns.mkcon(sclbl, EC.mksnx(rg)) else EC.mksnx(rg)
        }
      case _ => throw Usererror(List("unexpected formula in repl-leading-stm-phi"))
  }

  def repl_leading_blawait_phi : (Expr, Boolean) = //just for statements
    // Replaces a leading blocking await in the program and also reports the flag that comes with
    // it. A failure signalled inside the match gives the fallback (false_op, true).
    orl({e match {
      case Varprogexpr(vl,prog) => val (prg, block) = prog.repl_leading_blawait;
        (EC.mkvarprogexpr(vl, prg), block)
      case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) => val (prg, block) = prog.repl_leading_blawait;
        (EC.mkrgbox(vl,rely,guar,inv,prg,fma,exceptions) , block)
      case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) => val (prg, block) = prog.repl_leading_blawait;
        (EC.mkrgdia(vl,rely,guar,inv,run,prg,fma,exceptions) , block)
      case _ => throw Usererror(List("unexpected formula in repl-leading-blawait-phi"))
    }}, (false_op, true))

  /**
   * Only the frame variable list is swapped; program, rely, guarantee, invariant, body and
   * exceptions are kept.
   */
  def repl_frame( new_vl : List[Xov]) = e match {
    case Varprogexpr(vl, prog) => EC.mkvarprogexpr(new_vl, prog)
    case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) =>  EC.mkrgbox(new_vl,rely,guar,inv,prog,fma,exceptions)
    case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) =>  EC.mkrgdia(new_vl,rely,guar,inv,run,prog,fma,exceptions)
      case _ => throw Usererror(List("unexpected formula in repl-frame"))
  }

  def remove_leadingannotations = e match {
    // Only the leading sequential statement is checked. When it is annotated or labeled, it is
    // replaced by its optProg; otherwise the formula is returned unchanged.
    case fma : WPFma =>
      val lstm = fma.prog.leading_seq_stm;
      if (!lstm.annotatedp && !lstm.labeledp) e
      else fma repl_leading_stm_wpfma lstm.optProg
    case _ => e
  }

  // splits the leading statement of a composed program in a diamond or box
  def split_leadingstm : Expr = e match {
    // A left-nested composition is first re-associated to the right, recursively, so that the
    // first part becomes a single statement. Then the modality is split, with the same exceptions
    // on both levels. For example, <(a;b);c>phi becomes <a;(b;c)>phi and then <a><b;c>phi.
    // Formulas that are not compositions are returned unchanged.
    case Diae(Comp(Comp(prog1, prog2), prog3), fma,exceptions) => Diae(Comp(prog1,
                                                                     Comp(prog2, prog3)), fma,exceptions).split_leadingstm
    case Diae(Comp(prog1, prog2), fma,exceptions) => Diae(prog1, Diae(prog2, fma,exceptions),exceptions)
    case Sdiae(Comp(Comp(prog1, prog2), prog3), fma,exceptions) => Sdiae(Comp(prog1,
                                                                      Comp(prog2, prog3)), fma,exceptions).split_leadingstm
    case Sdiae(Comp(prog1, prog2), fma,exceptions) => Sdiae(prog1, Sdiae(prog2, fma,exceptions),exceptions)
    case Boxe(Comp(Comp(prog1, prog2), prog3), fma,exceptions) => Boxe(Comp(prog1,
                                                                     Comp(prog2, prog3)), fma,exceptions).split_leadingstm
    case Boxe(Comp(prog1, prog2), fma,exceptions) => Boxe(prog1, Boxe(prog2, fma,exceptions),exceptions)
    case _ => e}

  /* literal: equation, predicate or a negation of these */
  def literalp = e.eqp || e.predp || e.negp && (e.fma.eqp || e.fma.predp)
  /**
   * Same shape as literalp, but its atoms are tested with equp in place of eqp.
   */
  def equ_literalp = e.equp || e.predp || e.negp && (e.fma.equp || e.fma.predp)

  /* negation of formulas
   applies simplification and double negation elimination. */
  def negate = FormulaFct.mk_t_f_neg(e)

  /* neg-fma: negation with distribution to subformulas */
  def neg_fma : Expr = e match {
    // A quantifier over a program formula is negated as a whole with mkneg. Otherwise the
    // quantifier is dualised, and mkneg is applied to the body without pushing further, while
    // conjunction, disjunction and temporal operators recurse. For example, neg_fma of (p and all
    // x. q) gives not p or ex x. mkneg(q).
    case All(v,f) => if(f.WPFmap) Exprfuns.mkneg(e) else Ex(v,Exprfuns.mkneg(f))
    case Ex(v,f) => if(f.WPFmap) Exprfuns.mkneg(e) else All(v,Exprfuns.mkneg(f))
    case FP.Con(f1,f2) => FP.Dis(f1.neg_fma,f2.neg_fma)
    case FP.Dis(f1,f2) => FP.Con(f1.neg_fma,f2.neg_fma)
    // An Ite keeps its test and negates both branches.
    case FP.Ite(f1,_,_) => FP.Ite(f1,e.fma2.neg_fma,e.fma3.neg_fma)
    case FP.Neg(f1) => f1
    case Alw(f) => Ev(f.neg_fma)
    case Ev(f) => Alw(f.neg_fma)
    case Pall(f) => Pex(f.neg_fma)
    case Pex(f) => Pall(f.neg_fma)
    case Snx(f) => Wnx(f.neg_fma)
    case Wnx(f) => Snx(f.neg_fma)
    // Constants swap; every form not listed above is wrapped in a single Neg.
    case FP.False() => true_op
    case FP.True() => false_op
    case _ => FP.Neg(e)
  }

  /* comparison of formulas
  almost equality up to renaming of bound variables. */
  def almost_equal_fma_h(phi2 : Expr) : Boolean  = {
    // Exception lists must have the same length and match pairwise by kind and order.
    // Operation-specific entries also need the identical operation (eq).
    def exceptions_almost_equal_fma_h(exceptions1 : List[ExceptionSpecification], exceptions2 : List[ExceptionSpecification]):Boolean = {
      if( exceptions1.length != exceptions2.length )
        return false
      val zip_ex = exceptions1.zip(exceptions2)
      zip_ex.forall {
        case (OpExceptionSpecification(op1,fma1),OpExceptionSpecification(op2,fma2)) => (op1 eq op2) && fma1.almost_equal_fma_h(fma2)
        case (DefaultExceptionSpecification(fma1),DefaultExceptionSpecification(fma2)) => fma1.almost_equal_fma_h(fma2)
        case _ => false
      }
    }

    e match {
    // Constants, numbers and variables are compared by plain equality.
    case _ : InstOp | _ : Numexpr | _ : Xov => e == phi2

    // Conjunctions are compared as flat lists, so order and bracketing do not matter. Both lists
    // need the same length, and each conjunct of e needs some almost-equal conjunct in phi2.
    // Matches are not one-to-one, so [p, p, q] and [p, q, q] count as equal.
    case Ap(fct, _) if and_op == fct =>  /* every con accumulated to a list */
      val phi1s = e.split_conjunction; val phi2s = phi2.split_conjunction
      phi1s.length == phi2s.length && (phi1s forall (f1 => phi2s exists (f2 => f1.almost_equal_fma(f2))))

    case Ap(fct, _) if or_op == fct =>
      val phi1s = e.split_disjunction; val phi2s = phi2.split_disjunction
      phi1s.length == phi2s.length && (phi1s forall (f1 => phi2s exists (f2 => f1.almost_equal_fma(f2))))

    // Any other application needs the same function (==) and arguments that are almost equal in
    // the same order.
    case Ap(fct, termlist) => phi2.app && fct == phi2.fct && Forall2((x : Expr, y : Expr) => x.almost_equal_fma_h(y), termlist, phi2.termlist)
    case Diae(prog, fma,exceptions) => phi2.diap && prog.almost_equal_stm(phi2.prog) && fma.almost_equal_fma_h(phi2.fma) && exceptions_almost_equal_fma_h(exceptions,phi2.exceptions)
    case Sdiae(prog, fma,exceptions) => phi2.sdiap && prog.almost_equal_stm(phi2.prog) && fma.almost_equal_fma_h(phi2.fma) && exceptions_almost_equal_fma_h(exceptions,phi2.exceptions)
    case Boxe(prog, fma,exceptions) => phi2.boxp && prog.almost_equal_stm(phi2.prog) && fma.almost_equal_fma_h(phi2.fma)&& exceptions_almost_equal_fma_h(exceptions,phi2.exceptions)
    // When the variable sets are equal as sets and the bodies are almost equal, the quantifiers
    // are equal. Otherwise the lists must have the same length, and the variables must agree
    // pairwise in flexibility and type (eq). The variables of e being renamed must not occur in
    // phi2's body. phi2's body is then compared after replacing its variables by e's, so all x.
    // p(x) equals all y. p(y).
    case All(v, fma) => if (phi2.allp) {
      if (!set_equal_eq(v, phi2.vl) || !fma.almost_equal_fma_h(phi2.fma)) {
      val v2 = phi2.vl
        if( v.length != v2.length||
            !Forall2((x : Xov, y : Xov) => x.flexiblep == y.flexiblep && x.typ.eq(y.typ), v, v2)
            || !disjoint_eq(detdifference_eq(v, v2),phi2.fma.vars) ||
            !fma.almost_equal_fma_h(phi2.fma.replace(v2, v, true)) )
               false
        else true
      }
      else true
      } else false
    case Ex(v, fma) => if (phi2.exp) {
      if (!set_equal_eq(v, phi2.vl) || !fma.almost_equal_fma_h(phi2.fma)) {
        val v2 = phi2.vl
        if (v.length != v2.length ||
          !Forall2((x : Xov, y : Xov) => x.flexiblep == y.flexiblep && x.typ.eq(y.typ), v, v2)
            || !disjoint_eq(detdifference_eq(v, v2),phi2.fma.vars) ||
            !fma.almost_equal_fma_h(phi2.fma.replace(v2, v, true)))
               false
        else true
      }
      else true
    } else false
    // Lambda uses the same renaming check as the quantifiers, but requires only the types to
    // agree, not flexibility.
    case Lambda(v, fma) => if (!phi2.lambdap) false else
      if (!set_equal_eq(v, phi2.vl) || !fma.almost_equal_fma_h(phi2.lambdaexpr)) {
      val v2 = phi2.vl
        if( v.length != v2.length ||  !Forall2((x : Xov, y : Xov) => x.typ.eq(y.typ), v, v2)
            || !disjoint_eq(detdifference_eq(v, v2),phi2.lambdaexpr.vars) || !fma.almost_equal_fma_h(phi2.lambdaexpr.replace(v2, v, true)))
          false
         else true
      }
      else true
    case Laststep => phi2.lastp
    case _ : LastExc => phi2 == e
    case Alw(a) => phi2.alwp && a.almost_equal_fma_h(phi2.fma)
    case Ev(a) => phi2.evp && a.almost_equal_fma_h(phi2.fma)
    case Snx(a) => phi2.snxp && a.almost_equal_fma_h(phi2.fma)
    case Wnx(a) => phi2.wnxp && a.almost_equal_fma_h(phi2.fma)
    case Pall(a) => phi2.pallp && a.almost_equal_fma_h(phi2.fma)
    case Pex(a) => phi2.pexp && a.almost_equal_fma_h(phi2.fma)
    case Star(a) => phi2.starp && a.almost_equal_fma_h(phi2.fma)
    case Unless(f1, f2) => phi2.unlessp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Sustains(f1, f2) => phi2.sustainsp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Until(f1, f2) =>  phi2.untilp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Tlprefix(f1,f2) => phi2.tlprefixp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Prime(a) => phi2.primep && a.almost_equal_fma_h(phi2.vari)
    case Dprime(a) => phi2.dprimep && a.almost_equal_fma_h(phi2.vari)
    case Blocked => phi2.blockedp
    // Variable-program expressions must be exactly equal. The rely-guarantee forms compare their
    // program with == and their frame with list_equals_eq, and only their formula parts up to
    // almost-equality.
    case Varprogexpr(vl, prog) => e == phi2
    case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) => phi2.rgboxp && guar.almost_equal_fma_h(phi2.guar) &&
      rely.almost_equal_fma_h(phi2.rely) && inv.almost_equal_fma_h(phi2.inv) && fma.almost_equal_fma_h(phi2.fma) && list_equals_eq(vl,phi2.vl) &&
      prog==phi2.prog && exceptions_almost_equal_fma_h(exceptions,phi2.exceptions)
    case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) => phi2.rgdiap && guar.almost_equal_fma_h(phi2.guar) &&
      rely.almost_equal_fma_h(phi2.rely) && inv.almost_equal_fma_h(phi2.inv) && run.almost_equal_fma_h(phi2.run) &&
      fma.almost_equal_fma_h(phi2.fma) && list_equals_eq(vl,phi2.vl) &&
      prog==phi2.prog && exceptions_almost_equal_fma_h(exceptions,phi2.exceptions)
    // An OldXov cannot take part in formula comparison and raises an error.
    case _ : OldXov => throw breakany(lformat("Unknown type of formula in almost-equal-fma-h: ~%~A", e))
    }
  }

  /**
   * Plain equality is tried first, so the recursive comparison runs only when that fails.
   */
  def almost_equal_fma(phi2 : Expr) : Boolean =
     e == phi2 || almost_equal_fma_h(phi2)

  /**
   * Each list element is the receiver of almost_equal_fma, with e as the argument.
   */
  def almost_equal_member_fma(fmas : List[Expr]) : Boolean =
     fmas.exists((x : Expr) => x.almost_equal_fma(e))

/* returns the mvt version of the formula, with a new metavariable for each of the given vars */
  def mvtize_selected(vars : List[Xov]) = {
    // Makes one fresh metavariable per given variable, pairs them by position, and hands the pairs
    // to mvtize_h.
    val mmvs = Variables.newnicemvs(vars)
    val ali = Map2((x : Xov, y : Termmv) => (x, y), vars, mmvs)
    e mvtize_h ali
  }

/* returns the mvt version of the formula, with a new metavariable for each variable,
 together with the variables and their metavariables, so those mvs can be reverted.
 example: a = x -> b = x will return a mvt version _A = _X -> _B = _X, with list of ((a, b, x), (_A, _B, _X)) */
  def mvtize_plus = {
    // Uses every variable of the formula, and returns the variables and metavariables as two
    // parallel lists so the mapping can be undone.
    val vars = e.allvars
    val mmvs = Variables.newnicemvs(vars)
    val ali = Map2((x : Xov, y : Termmv) => (x, y), vars, mmvs)
    (e mvtize_h ali, (vars, mmvs))
  }

/* returns the mvt version of the formula, with a new metavariable for each variable */
  def mvtize = e.mvtize_plus._1

  def split_con_remtrue : List[Expr] =
    // Flattens nested conjunctions and drops true conjuncts, so (p and true) and q gives [p, q]
    // and a lone true gives Nil.
    if (e.conp) e.fma1.split_con_remtrue ::: e.fma2.split_con_remtrue
    else if (e.truep) Nil else List(e)

  def split_dis_h(acc : List[Expr]) : List[Expr] =
    if (e.disp)
      // The right operand is split into the accumulator first, so the order is kept from left to
      // right: (a or b) or c gives [a, b, c].
      e.fma1.split_dis_h(e.fma2.split_dis_h(acc))
    else e :: acc
  /**
   * No constant is removed here, and a formula that is not a disjunction gives a one-element list.
   */
  def split_disjunction : List[Expr] = split_dis_h(Nil)

  def split_con_h(acc : List[Expr]) : List[Expr] =
    if (e.conp)
      e.fma1.split_con_h(e.fma2.split_con_h(acc))
    else e :: acc
  /**
   * Splits conjunctions in the same left-to-right, accumulator-based way; a formula that is not a
   * conjunction gives itself as the only element.
   */
  def split_conjunction : List[Expr] = split_con_h(Nil)

  /**
   * Dual of split_con_remtrue: false disjuncts are dropped, so a lone false gives Nil.
   */
  def split_dis_remfalse : List[Expr] =
    if (e.disp) e.fma1.split_dis_remfalse ::: e.fma2.split_dis_remfalse
    else if (e.falsep) Nil else List(e)

  def ops_of_expr = {
    val sht = e.currentsig : Currentsig
    // Total operations minus the predicates of the boolean specification, followed by the partial
    // operations.
    detdifference_eq(sht.totaloplist, BoolSpec.specsignature.prdlist) ::: sht.partialoplist
  }

  /**
   * Collects the atomic subexpressions together with their path from the root. In an application,
   * 0 is the function and 1, i is argument i; negation uses 1, 0, and the binary connectives use
   * 1, 0 and 1, 1. An Ite uses 0, 1, 2 and a binder body uses 0. In a program formula, 0 is the
   * program, 1 the body and 2 plus the index an exception.
   */
  def atexprs_of_exprandpath(indiasp : Boolean, p : List[Int]) : List[(Expr, List[Int])]= {
    // Exception formulas are numbered from 2 onward. As with the body, results that use a variable
    // assigned by the program are dropped.
    def exceptions_atexprs_of_exprandpath(vars : List[Xov],exceptions : List[ExceptionSpecification]):List[(Expr, List[Int])] =
      exceptions.zipWithIndex.foldLeft(List[(Expr, List[Int])]()) { case (resl, (exception, index)) =>
        exception match {
          case OpExceptionSpecification(op,fma) =>
            resl ::: (fma.atexprs_of_exprandpath(indiasp, p ::: List(2+index)) filter (atfm => disjoint_eq(atfm._1.vars, vars)))
          case DefaultExceptionSpecification(fma) =>
            resl ::: (fma.atexprs_of_exprandpath(indiasp, p ::: List(2+index)) filter (atfm => disjoint_eq(atfm._1.vars, vars)))
        }
      }

    e match {
      // An operation is always returned with its path, predefined or not, whereas atexprs_of_expr
      // drops predefined ones.
      case f1 : InstOp => List((e, p))
      case _ : Xov => Nil
      case Ap(fct, termlist) =>
        // Non-boolean terms, equations and predicates are atoms themselves. They are listed before
        // the atoms of their function and arguments.
        if ((e.typ ne bool_type) || e.eqp || e.predp) (e, p) :: (
          fct.atexprs_of_exprandpath(indiasp, p ::: List(0)) :::
          FlatMap2((x : Expr, y : Int) => x.atexprs_of_exprandpath(indiasp, p ::: List(1, y)),
                   termlist, (0 until termlist.length).toList))
        else if (e.negp) e.fma.atexprs_of_exprandpath(indiasp, p ::: List(1, 0))
        else {
          // Connectives are not atoms; only their operands are searched. A boolean application
          // that is not a known connective is treated like a predicate in the final branch.
          if (e.impp || e.equivp || e.conp || e.disp)
            e.fma1.atexprs_of_exprandpath(indiasp, p ::: List(1, 0)) :::
            e.fma2.atexprs_of_exprandpath(indiasp, p ::: List(1, 1))
          else if (e.itep)
            e.fma1.atexprs_of_exprandpath(indiasp, p ::: List(0)) :::
            e.fma2.atexprs_of_exprandpath(indiasp, p ::: List(1)) :::
            e.fma3.atexprs_of_exprandpath(indiasp, p ::: List(2))
          else {
            (e, p) ::
            fct.atexprs_of_exprandpath(indiasp, p ::: List(0)) :::
            FlatMap2((x : Expr, y : Int) => x.atexprs_of_exprandpath(indiasp, p ::: List(1, y)),
                     termlist, (0 until termlist.length).toList) }
        }
      // Only atoms with no free occurrence of a bound variable survive, since their meaning
      // changes outside the binder.
      case binder : Binder =>
        (binder.body.atexprs_of_exprandpath(indiasp, p ::: List(0))) filter (lit => disjoint_eq(lit._1.free, binder.vl))
      case a : WPFma =>
        // Without indiasp, program formulas contribute nothing. With it, the program's atoms come
        // first, followed by body and exception atoms that avoid the assigned variables.
        if (indiasp) {
          val vars = a.prog.asgvars
          e.prog.atexprs_of_pexprandpath(indiasp, p ::: List(0)) :::
          ((a.fma.atexprs_of_exprandpath(indiasp, p ::: List(1))) filter (atfm => disjoint_eq(atfm._1.vars, vars))) :::
          exceptions_atexprs_of_exprandpath(vars : List[Xov],a.exceptions)
        }
        else Nil
      case Prime(_) | Dprime(_) => Nil
      case _ : LastExc => Nil
      case Laststep => Nil
      case ap : UnaryTLFma => ap.fma.atexprs_of_exprandpath(indiasp, p ::: List(0))
      case ap2 : BinaryTLFma =>
        ap2.fma1.atexprs_of_exprandpath(indiasp, p ::: List(0)) :::
        ap2.fma2.atexprs_of_exprandpath(indiasp, p ::: List(1))
      case _ : RGFma => Nil
      case Blocked => Nil
      case Varprogexpr(_, _) => Nil
      case _ : Numexpr | _ : OldXov => throw print_error_anyfail(lformat("Unknown expr ~A in atexprs_expr+path", e))
    }
  }

  /**
   * Same walk as atexprs_of_expr andpath but without paths. Connectives join their results with
   * detunion, which may drop repeats, while a term lists itself and its subterms through FlatMap.
   * Inside binders the test uses all variables of an atom, not only its free ones.
   */
  def atexprs_of_expr(indiasp : Boolean) : List[Expr] = {
    def exceptions_atexprs_of_expr(vars : List[Xov],exceptions : List[ExceptionSpecification]):List[Expr] =
      exceptions.foldLeft(List[Expr]()) { case (resl, exception) =>
        exception match {
          case OpExceptionSpecification(op,fma) => resl ::: (fma.atexprs_of_expr(indiasp) filter (atfm => disjoint_eq(atfm.vars, vars)))
          case DefaultExceptionSpecification(fma) => resl ::: (fma.atexprs_of_expr(indiasp) filter (atfm => disjoint_eq(atfm.vars, vars)))
        }
      }

    e match {
    // Predefined operations are left out; other operations count as atoms.
    case f1 : InstOp => if (is_predef_op(f1.rawop)) Nil else List(e)
    case _ : Xov => Nil
    case Ap(fct, termlist) =>
      if ((e.typ ne bool_type) || e.eqp || e.predp)
       e :: FlatMap((x : Expr) => x.atexprs_of_expr(indiasp), fct :: termlist)
      else if (e.negp) e.fma.atexprs_of_expr(indiasp)
      else {
        if (e.impp || e.equivp || e.conp || e.disp)
          detunion(e.fma1.atexprs_of_expr(indiasp), e.fma2.atexprs_of_expr(indiasp))
        else if (e.itep)
          detunion(e.fma1.atexprs_of_expr(indiasp), detunion(e.fma2.atexprs_of_expr(indiasp), e.fma3.atexprs_of_expr(indiasp)))
        else
          e :: FlatMap((x : Expr) => x.atexprs_of_expr(indiasp), fct :: termlist) }
    case binder : Binder =>
      (binder.body.atexprs_of_expr(indiasp)) filter (lit => disjoint_eq(lit.vars, binder.vl))
    case a : WPFma =>
      if (indiasp) {
        val vars = a.prog.asgvars
        a.prog.atexprs_of_pexpr(indiasp) :::
        ((a.fma.atexprs_of_expr(indiasp)) filter (atfm => disjoint_eq(atfm.vars, vars))) :::
        exceptions_atexprs_of_expr(vars : List[Xov],a.exceptions)
      }
      else Nil
    case Prime(_) | Dprime(_) => Nil
    case _ : LastExc => Nil
    case Laststep => Nil
    case ap : UnaryTLFma => ap.fma.atexprs_of_expr(indiasp)
    case ap2 : BinaryTLFma =>
      detunion(ap2.fma1.atexprs_of_expr(indiasp), ap2.fma2.atexprs_of_expr(indiasp))
    case _ : Rgdia0 => Nil
    case _ : Rgbox0 => Nil
    case Blocked => Nil
    case Varprogexpr(_, _) => Nil
    case _ : Numexpr | _ : OldXov => throw print_error_anyfail(lformat("Unknown expr ~A in atexprs_expr", e))
    }
  }

  /* for an if-expression (A) -> S1 or S2, yield (A, S1, S2);
   for an application, the first argument containing an if-expression is split */
  def split_ite_h : (Expr, Expr, Expr) =
    // An if-expression splits into its test and two branches. In an application, the first element
    // of apexprs (function included) that can be split is replaced by its then-part and by its
    // else-part. This gives two rebuilt applications, so f(a, ite(c, s, t)) becomes (c, f(a, s),
    // f(a, t)). If nothing can be split, the call fails.
    if (e.itep) (e.fma1, e.fma2, e.fma3)
    else if (e.app) {
      val terml = e.apexprs
      // tryf tries the elements in order and keeps the first one whose split does not fail.
      // indexOf gives the 0-based position and set expects a 1-based one, hence the + 1.
      tryf((x : Expr) => { val res = x.split_ite_h; val test = res._1;
                           val then0 = set(terml.indexOf(x) + 1, res._2, terml);
                           val else0 = set(terml.indexOf(x) + 1, res._3, terml);
                           val thenval = EC.mkap(then0.head, then0.tail);
                           val elseval = EC.mkap(else0.head, else0.tail);
                           (test, thenval, elseval)}, terml)
    }
    else fail

  /**
   * t2 contains e as a weak subterm when it equals e, when an argument of t2 contains it, or when
   * both are applications of the same function with arguments that match pairwise in this way. For
   * example, f(x, y) is a weak subterm of f(g(x), h(y)).
   */
  def weak_subtermp(t2 : Expr) : Boolean =
    if (e == t2) true
    else if (!t2.app) false
    else if (t2.termlist.exists((t2i : Expr) => e.weak_subtermp(t2i)))
      true
    else if (!e.app) false
    else if (e.fct == t2.fct && Forall2((x : Expr, y : Expr) => x.weak_subtermp(y), e.termlist, t2.termlist))
    true else false

  /**
   * Besides plain equality, this accepts one syntactic rewrite: a rotated equation, a comparison
   * with its sides swapped and the operator mirrored, or conjunction and disjunction operands
   * swapped. It also accepts an Ite with negated test and swapped branches. Only negation
   * recurses, so two rewrites combined are not found.
   */
  def sem_eq(e2 : Expr) : Boolean = if (e == e2) true else e match {
    case FP.Eq(_, _) => e2 == e.rotatedEq //handles case for equality type of arbitrary terms
    case FP.Neg(a) => e2.fct == not_op && a.sem_eq(e2.fma)
    case FP.Nat.Less(nz1, nz2) => e2 == FP.Nat.Greater(nz2, nz1)
    case FP.Nat.Greater(nz1, nz2) => e2 == FP.Nat.Less(nz2, nz1)
    case FP.Nat.LessEq(nz1, nz2) => e2 == FP.Nat.GreaterEq(nz2, nz1)
    case FP.Nat.GreaterEq(nz1, nz2) => e2 == FP.Nat.LessEq(nz2, nz1)
    case FP.Int.Less(nz1, nz2) => e2 == FP.Int.Greater(nz2, nz1)
    case FP.Int.Greater(nz1, nz2) => e2 == FP.Int.Less(nz2, nz1)
    case FP.Int.LessEq(nz1, nz2) => e2 == FP.Int.GreaterEq(nz2, nz1)
    case FP.Int.GreaterEq(nz1, nz2) => e2 == FP.Int.LessEq(nz2, nz1)
    case FP.Con(lead, body) => e2 == FP.Con(body, lead)
    case FP.Dis(lead, body) => e2 == FP.Dis(body, lead)
    // The test is wrapped in Neg without simplification, so only that exact form matches.
    case FP.Ite(test, then0, else0) => e2 == FP.Ite(FP.Neg(test), else0, then0)
    case _ => false
  }

  /**
   * Negates a comparison by flipping it: not(x < y) becomes y <= x, and not(x <= y) becomes y < x.
   * Any other formula goes through neg_fma.
   */
  def sem_neg = e match {
    case FP.Nat.Less(nz1, nz2) => FP.Nat.LessEq(nz2, nz1)
    case FP.Nat.Greater(nz1, nz2) => FP.Nat.GreaterEq(nz2, nz1)
    case FP.Nat.LessEq(nz1, nz2) => FP.Nat.Less(nz2, nz1)
    case FP.Nat.GreaterEq(nz1, nz2) => FP.Nat.Greater(nz2, nz1)
    case FP.Int.Less(nz1, nz2) => FP.Int.LessEq(nz2, nz1)
    case FP.Int.Greater(nz1, nz2) => FP.Int.GreaterEq(nz2, nz1)
    case FP.Int.LessEq(nz1, nz2) => FP.Int.Less(nz2, nz1)
    case FP.Int.GreaterEq(nz1, nz2) => FP.Int.Greater(nz2, nz1)
    case _ => e.neg_fma
  }
}
