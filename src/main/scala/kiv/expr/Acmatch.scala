/*
 * Matches patterns against object expressions modulo associativity and commutativity. Each step
 * threads a variable matcher and a type matcher through and returns them as an Option, with None
 * meaning failure. Alongside, dynamic variables record which AC rules a successful match relied on
 * and how many. They are set by init_acmatch or init_weak_acmatch, grown by adjoinusedrule, and
 * saved and restored around each backtracking attempt, so failed alternatives leave no rules
 * behind. acmatchrec_h and findmatch match a list of pattern formulas into a list of object
 * formulas with backtracking through a continuation, and the list and quantifier helpers lift
 * element matching to lists and binders.
 */
package kiv.expr

import kiv.rewrite.{Simpllist, InstallCode}
import kiv.simplifier._
import kiv.util._
import kiv.signature._
import kiv.printer.Prettyprint

object Acmatch{

  val withacimatch = false
 
  /**
   * Distinct rules adjoined during the current match, newest first; the counter below counts them.
   */
  private val acmatch_used_rules = new KIVDynamicVariable[List[Csimprule]](List())
  private val acmatch_used_rulno = new KIVDynamicVariable[Int](0)

  /**
   * Weak matching lets acmtch_xov accept a binding conflict that is not equality modulo AC.
   */
  val weak_acmatch_allowed = new KIVDynamicVariable[Boolean](false)
  /**
   * Starts true on every init; only the weak acceptances in acmtch_xov set it to false.
   */
  val  acmatch_closing = new KIVDynamicVariable[Boolean](true)

  /**
   * Snapshot of the used rules and their count, meant to be passed back to
   * restore_acmatch_used_rules when an alternative fails.
   */
  def get_acmatch_usedrules = (acmatch_used_rules.value, acmatch_used_rulno.value)
  def restore_acmatch_used_rules(save_usr : List[Csimprule], save_usn : Int){
    acmatch_used_rules.value = save_usr
    acmatch_used_rulno.value = save_usn
  }

  /**
   * Starts a strict match by recording the given rules and count and resetting both flags;
   * init_weak_acmatch differs only in allowing weak matching.
   */
  def init_acmatch(used_rules : List[Csimprule], used_rulno : Int) : Unit = {
    acmatch_used_rules.value = used_rules
    acmatch_used_rulno.value = used_rulno
    weak_acmatch_allowed.value = false
    acmatch_closing.value = true
  }

  def init_weak_acmatch(used_rules : List[Csimprule], used_rulno : Int){
    acmatch_used_rules.value = used_rules
    acmatch_used_rulno.value = used_rulno
    weak_acmatch_allowed.value = true
    acmatch_closing.value = true
  }

  /**
   * The rule is put in front and the count raised only when the rule is not present yet, so the
   * count grows once per distinct rule.
   */
  def adjoinusedrule(rule : Csimprule){
    if(GlobalSimpOpts.simp_debugging) System.err.println("Adjoining " + Prettyprint.xpp(rule.thecsimpseq))
    if(GlobalSimpOpts.simp_debugging) System.err.println("to " + Prettyprint.xpp(acmatch_used_rules.value))

    val oldusedrules = acmatch_used_rules.value
    if(!oldusedrules.contains(rule)){
      acmatch_used_rules.value = rule::oldusedrules
      acmatch_used_rulno.value = acmatch_used_rulno.value + 1
    }
  }

  /**
   * Joins the basic-type strings of the types with "x" between them; tyli must be non-empty
   * because its head seeds the fold.
   */
  def mkstring_of_typelist(tyli : List[Type]) : String =
    tyli.tail.foldLeft(tyli.head.mkstring_of_basictype)( (res, ty) =>
      StringFct.concat (List(res , "x", ty.mkstring_of_basictype )))

  /**
   * Collects every bound variable together with the variables of its bound expression, so {x ->
   * f(y)} yields x and y; acmtch_quant uses this to detect capture.
   */
  def vars_matcher(matcher : Map[Xov, Expr]) : List[Xov]=
    matcher.toList.foldLeft(List[Xov]())( (res, pa) => Primitive.detunion_eq(Primitive.detunion_eq(List(pa._1) , pa._2.vars), res))

  /**
   * Generic pairwise fold of matchfun over two lists through Primitive.foldLeft2Option2, threading
   * both matchers.
   */
  def acmtch_list[A,B,C,D] (pfmas : List[A], cfmas : List[B], matcher : C, tymatcher : D,
                            matchfun : (A, B, C, D) => (Option[(C,D)])) : Option[(C,D)] =
    Primitive.foldLeft2Option2[C,D, A, B] (matchfun, matcher, tymatcher, pfmas, cfmas)

  def acmatch_exprlist(pfmas : List[Expr], cfmas : List[Expr], matcher : Map[Xov, Expr],
                       tymatcher : Map[TyOv, Type]) : (Option[(Map[Xov, Expr],
                                                               Map[TyOv, Type])]) = {
    // Entry point: installs the AC code and starts from an empty used-rule record before matching
    // the lists pairwise.
    InstallCode.maybe_install_ac(Simpllist.null_acilist)
    init_acmatch(List(), 0)
    acmtch_exprlist(pfmas, cfmas, matcher, tymatcher)
  } 

  def acmtch_exprlist(pfmas : List[Expr], cfmas : List[Expr], matcher : Map[Xov, Expr], tymatcher : Map[TyOv, Type],
                      functposp : Boolean = true) : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    // functposp is passed unchanged to every element match.
    Primitive.foldLeft2Option2((pf:Expr, cf:Expr, matcher:Map[Xov, Expr], tymatcher:Map[TyOv, Type]) => pf.acmtch_expr(cf, matcher, tymatcher, functposp), matcher, tymatcher, pfmas, cfmas)

  /* Matches the arguments of applications of the associative or commutative operation f modulo its
     installed rules: flattened if f is associative, each pattern argument against any remaining object
     argument if f is commutative. The rules used are adjoined. */
  def acmtch_acargs(f : Expr, args : List[Expr], cf : Expr, cargs : List[Expr], matcher : Map[Xov, Expr],
                    tymatcher : Map[TyOv, Type]) : Option[(Map[Xov, Expr], Map[TyOv, Type])] = {
    // If f is associative, nested applications of f are flattened on both sides, so f(a, f(b, c))
    // gives three arguments; the counts must then agree.
    val (pargs, oargs) = if(f.is_assocp.isEmpty) (args, cargs) else (f.rawop.flatten_op(args), f.rawop.flatten_op(cargs))
    // moved: some pattern argument took another object argument than the first remaining one.
    def perm(ps : List[Expr], os : List[Expr], m : Map[Xov, Expr], t : Map[TyOv, Type], moved : Boolean)
        : Option[(Map[Xov, Expr], Map[TyOv, Type], Boolean)] =
      if(ps.isEmpty) Some((m, t, moved)) else {
        // Rules recorded before this position are restored after each failed choice, so a later
        // successful choice reports only its own rules.
        val (save_usr, save_usn) = get_acmatch_usedrules
        (if(f.is_commp.isEmpty) List(0) else os.indices.toList).iterator.map { i =>
          // For a commutative f the head pattern may take any remaining object argument, tried in
          // order; otherwise it takes only the first. With patterns [x, y] and objects [a, b], if
          // x fails on a it takes b at index 1, y then takes a, and moved becomes true. The lazy
          // iterator stops at the first success.
          val res = ps.head.acmtch_expr(os(i), m, t, false).flatMap { case (m1, t1) =>
            perm(ps.tail, os.patch(i, Nil, 1), m1, t1, moved || i > 0) }
          if(res.isEmpty) restore_acmatch_used_rules(save_usr, save_usn)
          res }.find(_.isDefined).flatten
      }
    // Unequal argument counts fail at once; otherwise the operator f itself is matched first, in
    // function position, and only then the arguments.
    if(pargs.length != oargs.length) None
    else f.acmtch_expr(cf, matcher, tymatcher, true).flatMap { case (m, t) => perm(pargs, oargs, m, t, false) }.map {
      case (m, t, moved) =>
        // A changed count means flattening was needed, so the associativity rule is recorded; a
        // moved argument records the commutativity rule.
        if(pargs.length != args.length || oargs.length != cargs.length) adjoinusedrule(f.is_assocp.get)
        if(moved) adjoinusedrule(f.is_commp.get)
        (m, t) }
  }

  def acmtch_pexprlist(pfmas : List[PExpr], cfmas : List[PExpr], matcher : Map[Xov, Expr],
                       tymatcher : Map[TyOv, Type], functposp : Boolean = true) : 
  Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    Primitive.foldLeft2Option2((pf:PExpr, cf:PExpr, matcher:Map[Xov, Expr], tymatcher:Map[TyOv, Type]) 
      => pf.acmtch_pexpr(cf, matcher, tymatcher,functposp), matcher, tymatcher, pfmas, cfmas)

  def acmtch_excspeclist(pexcs : List[ExceptionSpecification], cexcs : List[ExceptionSpecification],
                         matcher : Map[Xov, Expr], tymatcher : Map[TyOv, Type]) : 
  Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    Primitive.foldLeft2Option2[Map[Xov, Expr], Map[TyOv, Type], ExceptionSpecification, ExceptionSpecification](
     (pe : ExceptionSpecification, ce : ExceptionSpecification,
       m : Map[Xov, Expr], t : Map[TyOv, Type]) => (pe.acmtch_excspec(ce, m, t)), matcher, tymatcher, pexcs, cexcs)



  def acmtch_xovlist(povs : List[Xov], covs : List[Xov], matcher : Map[Xov, Expr],
                     tymatcher : Map[TyOv, Type]) : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    Primitive.foldLeft2Option2((po:Xov, co:Xov, matcher:Map[Xov, Expr], tymatcher:Map[TyOv, Type]) => po.acmtch_xov(co, matcher, tymatcher, true), matcher, tymatcher, povs, covs)


  /**
   * match_typelist starts from an empty type matcher, and mtch_typelist from a given one.
   */
  def match_typelist(ptys : List[Type], ctys : List[Type]) : Option[Map[TyOv, Type]] =
    Primitive.foldLeft2Option[Map[TyOv, Type], Type, Type]( (pt : Type,
                                      ct : Type,
                                      t : Map[TyOv, Type]) => 
      pt.mtch_type(ct, t), Map() : Map[TyOv, Type], ptys, ctys)

  def mtch_typelist(ptys : List[Type], ctys : List[Type], tymatcher : Map[TyOv, Type]) : Option[Map[TyOv, Type]] =
    Primitive.foldLeft2Option[Map[TyOv, Type], Type, Type]( (pt : Type,
                                      ct : Type,
                                      t : Map[TyOv, Type]) => 
      pt.mtch_type(ct, t), tymatcher, ptys, ctys)

  def mtch_typelist_changed(ptys : List[Type], ctys : List[Type], tymatcher : Map[TyOv, Type]) : Option[(Map[TyOv, Type], Boolean)] =
    // The result flag is true when the head or any later type added a binding; ctys must be at
    // least as long as ptys.
    if(ptys.isEmpty) Some((tymatcher, false)) else {
      val res1 = ptys.head.mtch_type_changed(ctys.head, tymatcher)
      if(res1.isEmpty) None else {
        val res2 = mtch_typelist_changed(ptys.tail, ctys.tail, res1.get._1)
        if(res1.get._2 && (!res2.isEmpty) && (!res2.get._2)) Some(res2.get._1, true) else res2

      } 
    }

  def acmtch_quant(pvl : List[Xov], pfma : Expr, cvl : List[Xov], cfma : Expr, matcher : Map[Xov, Expr],
                   tymatcher : Map[TyOv, Type]) : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    if(pvl.length != cvl.length) None else {
      val pvarsyms = pvl.map(_.xovsym)
      // bindings of variables named like the bound ones are set aside and added back afterwards
      val (vlmatcher, restmatcher) = matcher.partition(vt => pvarsyms.contains(vt._1.xovsym))
      acmtch_xovlist(pvl, cvl, restmatcher, tymatcher) match {
        case None => None
        case Some((matcher1, tymatcher1)) =>
          pfma.acmtch_expr(cfma, matcher1, tymatcher1) match {
            case None => None
            case Some((matcher2, tymatcher2)) =>
              // Bindings of the pattern's bound variables are dropped. The match fails if a
              // remaining binding mentions an object bound variable: for all x. p(y) against all
              // z. p(z), y gets bound to z, so it fails.
              val resmatcher = matcher2.filterNot(vt => pvl.contains(vt._1))
              if(!Primitive.disjoint_eq(vars_matcher(resmatcher), cvl)) None
              else Some((resmatcher ++ vlmatcher, tymatcher2))
          }
      }
    }

  /* Tries to match phi with some formula of objfmal and to continue with acmatchrec_cont;
     the used rules are reset after each failed attempt. */
  def findmatch[A](phi : Expr, objfmal : List[Expr], matcher : Map[Xov, Expr],
                   tymatcher : Map[TyOv, Type], acmatchrec_cont : (Map[Xov, Expr],
                                                                   Map[TyOv, Type])
                   => Option[A]) : Option[A] = {
    // Candidates are tried in list order, and the first whose continuation also succeeds wins.
    // After every rejected candidate, whether its own match or the continuation failed, the used
    // rules go back to their values on entry.
    val save_used_rules = acmatch_used_rules.value
    val save_used_rulno = acmatch_used_rulno.value
    var restobjfmal = objfmal
    while(!restobjfmal.isEmpty){
      val optmt = phi.acmtch_expr(restobjfmal.head, matcher, tymatcher)
      if(optmt.isDefined) {
        val optmt2 = acmatchrec_cont(optmt.get._1, optmt.get._2)
        if(optmt2.isDefined) return optmt2
      }
      restobjfmal = restobjfmal.tail
      acmatch_used_rules.value = save_used_rules
      acmatch_used_rulno.value = save_used_rulno
    }
    None
  }

  /* Matches the formulas of patfmal one by one into objfmal and applies acmatchrec_cont
     to the resulting matchers. */
  def acmatchrec_h[A](patfmal : List[Expr], objfmal : List[Expr], matcher : Map[Xov, Expr],
                      tymatcher : Map[TyOv, Type], antp : Boolean, acmatchrec_cont:
                      (Map[Xov, Expr],
                       Map[TyOv, Type])
                      => Option[A]) : Option[A] ={
    // With no patterns left, the continuation decides the result.
    if(patfmal.isEmpty) acmatchrec_cont(matcher, tymatcher) else {
      val car_fmal = patfmal.head
      // Only applications of an operator with a numeric function are instantiated under the
      // current matchers with numinst_expr_ac, to spot formulas whose truth is already decided.
      val subst_pat_bag = if(!car_fmal.app || !car_fmal.fct.opp) None else 
                          if(car_fmal.fct.rawop.optnumfun.isEmpty) None else 
                          Some(car_fmal.numinst_expr_ac(matcher, tymatcher))
      //If we have an ac satisfied formula remove it first, if possible
      if(!subst_pat_bag.isEmpty && subst_pat_bag.get == GlobalSig.false_op && !antp)
        acmatchrec_h(patfmal.tail, objfmal, matcher, tymatcher, antp, acmatchrec_cont)
      else if(!subst_pat_bag.isEmpty && subst_pat_bag.get == GlobalSig.true_op && antp)
        acmatchrec_h(patfmal.tail, objfmal, matcher, tymatcher, antp, acmatchrec_cont)
      else if(!subst_pat_bag.isEmpty && subst_pat_bag.get == GlobalSig.true_op) None 
      else if(!subst_pat_bag.isEmpty && subst_pat_bag.get == GlobalSig.false_op) None
      else {
        // Matches the remaining patterns against the whole object list, so one object formula may
        // serve several patterns.
        val tailcont = (matcher : Map[Xov, Expr], tymatcher : Map[TyOv, Type]) =>
          acmatchrec_h(patfmal.tail, objfmal, matcher, tymatcher, antp, acmatchrec_cont)
        if(!car_fmal.eqp){
          findmatch(car_fmal, objfmal, matcher, tymatcher, tailcont)
        }else if(!Primitive.subsetp_eq(car_fmal.free, matcher.keys.toList)){
          val res = findmatch(car_fmal.rotatedEq, objfmal, matcher, tymatcher, tailcont)
          if(res.isDefined) res else findmatch(car_fmal, objfmal, matcher, tymatcher, tailcont)
        }else{
          // A fully bound equation is instantiated and checked. If trivially true (true, not
          // false, or t = t), it is skipped in the antecedent and fails in the succedent. If false
          // or not true, it is skipped in the succedent and fails in the antecedent. Otherwise it
          // is searched for both ways like an unbound equation.
          val insteq = car_fmal.numinst_expr_ac(matcher, tymatcher)
          if(insteq.truep || (insteq.negp && insteq.fma.falsep) || 
            (insteq.eqp && insteq.term1 == insteq.term2)){
            if(antp) acmatchrec_h(patfmal.tail, objfmal, matcher, tymatcher, antp,
        acmatchrec_cont) else None
          } else {
            if(insteq.falsep || insteq.negp && insteq.fma.truep){
              if(!antp) acmatchrec_h(patfmal.tail, objfmal, matcher, tymatcher, antp,
        acmatchrec_cont) else None
            } else {
              val res = findmatch(car_fmal.rotatedEq, objfmal, matcher, tymatcher, tailcont)
              if(res.isDefined) res else findmatch(car_fmal, objfmal, matcher, tymatcher, tailcont)
            }}}}}

  }
}
