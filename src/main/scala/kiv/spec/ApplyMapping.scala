/*
 * Helpers for carrying expressions and programs over a signature mapping (a Sigmap). A mapped term
 * is a MapResult: an optional program that has to run first, plus a list of expressions, since one
 * sort may map to several types and one term then becomes several. The mkcompound functions join
 * optional programs in sequence. The restr_for_* functions build the restriction and congruence
 * formulas that a mapped sort or function type imposes. The ap_* functions finish mapping
 * modifications, if-then-else and equations once their arguments are mapped. Several helpers get
 * fresh variables from hmap through its gen_and_add_* methods, so one hmap has to be shared
 * through a whole mapping run.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.signature.GlobalSig._
import kiv.util.{Primitive, Typeerror}
import kiv.printer.Prettyprint
import kiv.simplifier.Csimpseq
import Primitive._

object ApplyMapping {

  /**
   * The first component is a program whose effect the expressions depend on, composed in front of
   * them by the callers. The second component lists the expressions the term maps to, one per
   * component type.
   */
  type MapResult = (Option[PExpr], List[Expr])

  /**
   * Makes the mapped actual var-parameters of a call into variables that are all distinct, as a
   * call needs. A variable not yet used stays. A repeated variable or a non-variable term is
   * replaced by a fresh variable v from hmap, and the assignment v := term is recorded. Example:
   * [x, x, t] gives [x, v1, v2] with assignments [v1 := x, v2 := t].
   */
  def split_varparams_vars(maptermlist : List[Expr], already_used : List[Xov], hmap : Sigmap) : (List[Xov], List[Asg]) =
    maptermlist match {
      case Nil => (Nil, Nil)
      // already_used grows by every variable taken, fresh ones included, so a later duplicate of
      // any earlier entry is caught.
      case (x : Xov) :: rest if !Primitive.contains_eq(already_used, x) =>
        val (vps, asgs) = split_varparams_vars(rest, x :: already_used, hmap)
        (x :: vps, asgs)
      case mapterm :: rest =>
        // For a variable the fresh one is generated from that variable; for any other term it is
        // generated only from the term's type.
        val newx = if (mapterm.xovp) hmap.gen_and_add_actvars(List(mapterm.asInstanceOf[Xov])).head
        else hmap.gen_and_add_actvars_for_types(List(mapterm.typ)).head
        val (vps, asgs) = split_varparams_vars(rest, newx :: already_used, hmap)
        (newx :: vps, Asg(newx, mapterm) :: asgs)
    }

  /**
   * None acts as the empty program. Two programs become Comp(prgbag1, prgbag2), so the first one
   * runs first.
   */
  def mkcompound(prgbag1 : Option[PExpr], prgbag2 : Option[PExpr]) : Option[PExpr] =
    if(prgbag1.isEmpty) prgbag2 else
    if(prgbag2.isEmpty) prgbag1 else
    Some(Comp(prgbag1.get, prgbag2.get))

  /**
   * Folds from the right, skipping None. [Some a, None, Some b] gives Some(Comp(a, b)), [Some a,
   * Some b, Some c] gives Comp(a, Comp(b, c)), and the empty list gives None.
   */
  def mk_compound(prgbags : List[Option[PExpr]]) : Option[PExpr] =
    prgbags match {
      case Nil => None
      case pb :: pbs => mkcompound(pb, mk_compound(pbs))}

  /**
   * Variants of mkcompound where one side is a definite program, so the result is never empty.
   */
  def mkcompoundb1(prgbag1 : Option[PExpr], prg2 : PExpr) : PExpr =
    if(prgbag1.isEmpty) prg2 else Comp(prgbag1.get, prg2)

  def mkcompoundb2(prg1 : PExpr, prgbag2 : Option[PExpr]) : PExpr =
    if(prgbag2.isEmpty) prg1 else Comp(prg1, prgbag2.get)

  /**
   * The restriction on a value of sort obj that is represented by the variables vmap._2. If the
   * sort is unmapped, or its restrexpr is true_op, the result is true_op. Otherwise the
   * restriction lambda gets its parameters replaced by vmap._2 position by position, and the
   * sort's type variables are instantiated with typelist. A nontrivial restriction with no vmap
   * throws a Typeerror.
   */
  def restr_for_sort(obj : TyCo, typelist : List[Type],
  vmap : Option[(Xov, List[Xov])], hmap : Sigmap) : Expr = {
    val optmappedso = hmap.get(obj)
    if(optmappedso.isEmpty) true_op else
    { val mso = optmappedso.get
      val restr = mso.restrexpr
      if(restr == true_op) restr else
      if(vmap.isDefined) {
        val rawrestr = restr.lambdaexpr.subst(restr.vl, vmap.get._2, true, false)
        // Example: a mapped sort with type variable a, used at typelist [nat], gets every a in the
        // restriction body replaced by nat.
        rawrestr.typesubst(mso.typevars.zip(typelist).toMap)
      }
      else throw Typeerror(List(Prettyprint.lformat("no variable found for sort ~A", obj)))}
  }

  /**
   * True when the sort is unmapped or its eqexpr is true_op, so equality on it maps to plain
   * component-wise equality.
   */
  def has_trivial_congruence_sort(obj : TyCo, hmap : Sigmap) : Boolean = {
    val optmappedso = hmap.get(obj)
    if (!optmappedso.isEmpty){
      val expr = optmappedso.get.eqexpr
      if(expr != true_op) false else true
    } else true
  }

  /**
   * Examines only the types in obj.typelist, which restr_for_funtype treats as the argument types.
   */
  def has_trivial_congruence_funtype(obj : Type, hmap : Sigmap) : Boolean =
    obj.typelist.forall(ty => has_trivial_congruence_type(ty,hmap))

  /**
   * Type variables have no mapped congruence and so count as trivial.
   */
  def has_trivial_congruence_type(obj : Type, hmap : Sigmap) : Boolean =
    if (obj.funtypep) has_trivial_congruence_funtype(obj, hmap) else
      if (obj.tyovp) true else has_trivial_congruence_sort(obj.tyco,hmap)

  /**
   * Unlike the congruence checks, this looks at every sort occurring anywhere in funty and
   * requires both its restriction and its congruence to be true_op.
   */
  def has_trivial_restriction_and_congruence_funtype(funty : Type, hmap : Sigmap) : Boolean =
    funty.sorts_of_type.forall(so => {
      val optmappedso = hmap.get(so)
      if (!optmappedso.isEmpty) {
        optmappedso.get.restrexpr == true_op && optmappedso.get.eqexpr == true_op
      } else true})

  /**
   * Restriction on a function-typed value whose mapped representation is the function variables
   * optvmap.get._2. restr1 states closure: for all restricted arguments, applying each
   * representation function gives a result that meets the result type's restriction. restr2 states
   * congruence: arguments that are equal under the mapped equality give mapped-equal results. The
   * result is the conjunction of the two, and each part is true_op when it is trivial.
   */
  def restr_for_funtype(funty : Type, optvmap : Option[(Xov, List[Xov])], hmap : Sigmap) : Expr = {
    if(has_trivial_restriction_and_congruence_funtype(funty, hmap)) true_op else
    if(optvmap.isEmpty) throw
       Typeerror(List(Prettyprint.lformat("Type ~A is mapped, but variables are missing for some sorts", funty))) else
    {val resmap = hmap.gen_and_add_varmap(funty.typ)
     val resrestr = restr_for_type(funty.typ, Some(resmap), hmap)
     val argmaps1 = hmap.gen_and_add_varmaps_for_types(funty.typelist)
     val argrestrs1 = Map2((argty : Type, argmap : (Xov, List[Xov])) =>
                            restr_for_type(argty, Some(argmap), hmap), funty.typelist, argmaps1)
     val argrestr1 = FormulaFct.mk_t_f_conjunction(argrestrs1)
     val argvs1 = argmaps1.flatMap(_._2)
     // One application per representation function, each applied to all flattened argument
     // variables. Example: a result sort mapped to two types, represented by f1 and f2, gives
     // [f1(a1..an), f2(a1..an)].
     val appls = for(resv <- optvmap.get._2) yield Ap(resv, argvs1)
     val restr1 = if(resrestr == true_op) resrestr else {
       // The placeholders resmap._2 become the applications, so the result restriction speaks
       // about the function values.
       val tarrestr = resrestr.subst(resmap._2, appls, true, false)
       if (argvs1.isEmpty) throw Typeerror(List("No argument vars in restr-for-funtype")) else
       All(argvs1, if(argrestr1 == true_op) tarrestr else Imp(argrestr1, tarrestr))
     }
     val restr2 = if(has_trivial_congruence_type(funty, hmap)) true_op else
     { val argmaps2 = hmap.gen_and_add_varmaps_for_types(funty.typelist)
       val argrestrs2 = Map2((argty : Type, argmap : (Xov, List[Xov])) =>
                              restr_for_type(argty, Some(argmap), hmap), funty.typelist, argmaps2)
// here we include the restrictions on the argument types, not just of the result type
       val argrestr12 =
         FormulaFct.mk_t_f_conjunction(argrestr1 :: argrestrs2)
       // Each pair of original-level argument variables is equated and then mapped by ap_hmap_ap.
       // This yields the mapped equality (the sort's eqexpr or component-wise) and drops its
       // program part.
       val eqxiyis =
         Map2((ximap : (Xov, List[Xov]), yimap : (Xov, List[Xov])) =>
                Eq(ximap._1, yimap._1), argmaps1, argmaps2)
       val argeqs = FlatMapCopy((eqxiyi : Expr) => eqxiyi.ap_hmap_ap(hmap)._2, eqxiyis)
       // f(x1..xn) = f(y1..yn) is built at the original level and mapped the same way, which gives
       // the result equalities under the mapped congruence.
       val ap1 = Ap(optvmap.get._1, argmaps1.map(_._1))
       val ap2 = Ap(optvmap.get._1, argmaps2.map(_._1))
       val reseqs = Eq(ap1,ap2).ap_hmap_ap(hmap)._2
       // Quantifies the representation variables of both argument sets. The premise holds the
       // restrictions of both sets plus the mapped argument equalities, and the conclusion holds
       // the mapped result equalities.
       All(argmaps1.flatMap(_._2) ::: argmaps2.flatMap(_._2), FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(argrestr12 :: argeqs), FormulaFct.mk_t_f_conjunction(reseqs)))
     }
     FormulaFct.mk_t_f_conjunction(List(restr1, restr2))
    }
  }

  /**
   * Dispatch by kind: function types go to restr_for_funtype, type variables give true_op, and
   * sorts are handled through their constructor and type arguments.
   */
  def restr_for_type(obj : Type, optvmap : Option[(Xov, List[Xov])], hmap : Sigmap) : Expr =
    if (obj.funtypep) restr_for_funtype(obj, optvmap, hmap)
    else if (obj.tyovp) true_op else
    restr_for_sort(obj.tyco, obj.typeargs, optvmap, hmap)

  /**
   * maptermlist holds three entries: the mapped test, which must be a single expression, then the
   * mapped then-branch and the mapped else-branch. The result is built component by component.
   * Example: then [a1, a2] and else [b1, b2] give [Ite(t, a1, b1), Ite(t, a2, b2)]. Mismatched
   * lengths or types throw a Typeerror.
   */
  def ap_simplemapping_ite(maptermlist : List[List[Expr]]) : List[Expr] = {
    val testlist = maptermlist.head
    val test = testlist.head
    val thenlist = maptermlist(1)
    val elselist = maptermlist(2)
    if (testlist.length != 1 ||
        thenlist.length != elselist.length ||
        (thenlist.map(_.typ) != elselist.map(_.typ)))
    throw Typeerror(List(Prettyprint.lformat("Error in apply-mapping-ite-simple with thenlist = ~A and elselist = ~A",
                                             thenlist, elselist)))
    else Map2((thenelem : Expr, elseelem : Expr) =>
               Ite(test, thenelem, elseelem), thenlist, elselist)
  }

  /**
   * stermlist holds both mapped sides of a first-order equation concatenated. Each side has len
   * terms, len being the number of types the sort maps to, or 1 if it is unmapped. Example: with
   * len 2, [a1, a2, b1, b2] gives a1 = b1 ∧ a2 = b2. The result is a single formula in a list.
   */
  def ap_simplehmap_foleq(so : TyCo, typelist : List[Type], stermlist : List[Expr], hmap : Sigmap) : List[Expr] = {
    val optmappedso = hmap.get(so)
    val len = if (optmappedso.nonEmpty) optmappedso.get.maptypelist.length else 1
    if (stermlist.length != 2 * len)
    throw Typeerror(List(Prettyprint.lformat("~A are not the right number of arguments in equation", stermlist)))
    else {
     val lhs = stermlist.take(len)
     val rhs = stermlist.drop(len)
     // Forall2 compares the types position by position, so the i-th component on the left must
     // match the i-th on the right.
     if(Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ))) List(FormulaFct.mkrawconjunction(Map2((x : Expr, y : Expr) => Eq(x,y), lhs,rhs)))
     else throw Typeerror(List(Prettyprint.lformat("~A do not have the right types as arguments of (multi) equation", stermlist)))}
  }

  /**
   * Simple mapping of an equation between functions. The width per side comes from the sort of the
   * final result type after split_type. tysubst binds that mapped sort's type variables to the
   * result type's actual type arguments.
   */
  def ap_simplehmap_holeq(obj: Expr, ty: Type, stermlist: List[Expr], hmap: Sigmap) : List[Expr] = {
   val (argtyil, finalrestype) = ty.split_type
   val optmappedso = if(finalrestype.tyovp) None else hmap.sortmap.get(finalrestype.tyco)
   val (len, tysubst) = optmappedso match {case Some(MappedSort(vars, tys, _, _)) => (tys.length, vars.zip(finalrestype.typeargs).toMap)
                                           case _ => (1,Map[TyOv,Type]())}
   // When len is 1 and the first two terms are still the sides of the original equation, the
   // equation is kept and only its types are substituted.
   if(len == 1 && stermlist.head == obj.term1 && stermlist(1) == obj.term2) List(obj.typesubst(tysubst)) else {
   // From here on the check and the conjunction are the same as in ap_simplehmap_foleq, with
   // tysubst applied to the result.
   if (stermlist.length != 2 * len)
    throw Typeerror(List(Prettyprint.lformat("~A are not the right number of arguments in equation", stermlist)))
   else {
    val lhs = stermlist.take(len)
    val rhs = stermlist.drop(len)
    if(Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ))) List(FormulaFct.mkrawconjunction(Map2((x : Expr, y : Expr) => Eq(x,y), lhs,rhs)).typesubst(tysubst))
    else throw Typeerror(List(Prettyprint.lformat("~A do not have the right types as arguments of (multi) equation", stermlist)))}}
  }

  /**
   * Maps a function modification f[args := r]. The first entry of mapprgtermlist is the mapped
   * function (possibly several functions), the last is the mapped new value, and the middle
   * entries are the mapped arguments, flattened. All mapped functions need function types with
   * identical argument types equal to the argument types, and their result types must match the
   * new values position by position. The result has one modification f_i[args := r_i] per
   * component, and mapprg is passed through unchanged.
   */
  def ap_hmap_modfun(fct : Expr, mapprgtermlist : List[MapResult],
                     mapprg : Option[PExpr]) : MapResult = {
    val mapfunlist = mapprgtermlist.head._2
    val mapreslist = mapprgtermlist.last._2
    val arglist =
      FlatMapCopy((mapprgterm : MapResult) => mapprgterm._2, mapprgtermlist.tail.init)
    val funtyli = mapfunlist.map(_.typ )
    if (!funtyli.forall(_.funtypep))
      throw Typeerror(List(Prettyprint.lformat("Not all of the types ~A of mapped function ~A ~\n                                  are function types in function modification",
                                               funtyli, fct)))
    else if (!funtyli.tail.map(_.typelist).forall(_ == funtyli.head.typelist))

      throw Typeerror(List(Prettyprint.lformat("Types ~A of mapped function ~A do not all have ~\n                                              same argument types in function modification",
                                               funtyli, fct)))
    else if(funtyli.head.typelist != arglist.map(_.typ))
      throw Typeerror(List(Prettyprint.lformat("Types ~A of mapped arguments ~A do not have argument ~\n                                                    types ~A of mapped function ~A in function modification",
                                               arglist.map(_.typ), arglist, funtyli.head.typelist, fct)))
    else if(!(funtyli.map(_.typ) == mapreslist.map(_.typ)))
      throw Typeerror(List(Prettyprint.lformat("Types ~A of mapped modification arguments do not have ~\n                                                    result types ~A of mapped function ~A in ~\n                                                    function modification",
                                               mapreslist.map(_.typ), funtyli.map(_.typ), fct)))

    else (mapprg, Map2((mapfun: Expr, mapres:Expr ) =>
              Exprfuns.mkrawmodfun(mapfun, arglist,mapres),
            mapfunlist, mapreslist))
  }

  /**
   * The same component-wise construction as ap_simplemapping_ite, for MapResults. Only the
   * expression parts of the entries are used, and mapprg is passed through.
   */
  def ap_hmap_ite(mapprgtermlist : List[MapResult],
                  mapprg : Option[PExpr]) : MapResult = {
    val testlist = mapprgtermlist.head._2
    val test = testlist.head
    val thenlist = mapprgtermlist(1)._2
    val elselist = mapprgtermlist(2)._2
    if (testlist.length != 1 ||
        thenlist.length != elselist.length ||
        (thenlist.map(_.typ) != elselist.map(_.typ)))
    throw Typeerror(List(Prettyprint.lformat("Error in apply-mapping-ite with thenlist = ~A and elselist = ~A",
                                             thenlist, elselist)))
    else (mapprg, Map2((thenelem : Expr, elseelem : Expr) =>
                       Ite(test, thenelem, elseelem), thenlist, elselist))
  }

  /**
   * Maps an equation at sort so. If the sort has a nontrivial eqexpr, its lambda body is used with
   * the parameters replaced by all mapped terms of both sides, so maptermlist must have exactly
   * the lambda's parameter types, and the sort's type variables are instantiated with typelist.
   * Otherwise the equation becomes the component-wise conjunction, as in ap_simplehmap_foleq.
   */
  def ap_hmap_foleq(so : TyCo, typelist : List[Type],
                    mapprg: Option[PExpr], maptermlist : List[Expr], hmap: Sigmap) : MapResult = {
   val optmappedso = hmap.get(so)
   if (optmappedso.isDefined && optmappedso.get.eqexpr.truep == false) {
    val mso = optmappedso.get
    val eqfma = mso.eqexpr
    val vars = eqfma.vl
    val body = eqfma.lambdaexpr
    val tysubst = mso.typevars.zip(typelist).toMap
    if (vars.map(_.typ) != maptermlist.map(_.typ))
    throw Typeerror(List(Prettyprint.lformat("Different sorts in ~A and ~A", vars, maptermlist)))
    else (mapprg, List(body.subst_expr_reduce(vars, maptermlist, true, false).typesubst(tysubst)))} else {
    val len = if (optmappedso.isDefined) optmappedso.get.maptypelist.length else 1
    if (maptermlist.length != 2 * len)
    throw Typeerror(List(Prettyprint.lformat("~A are not the right number of arguments in equation", maptermlist)))
    else {
     val lhs = maptermlist.take(len)
     val rhs = maptermlist.drop(len)
     if(Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ))) (mapprg,
      List(FormulaFct.mkrawconjunction(Map2((x : Expr, y : Expr) => Eq(x,y), lhs,rhs))))
     else throw Typeerror(List(Prettyprint.lformat("~A do not have the right types as arguments of (multi) equation", maptermlist)))}}
  }

  // a compound program is split into nested diamonds
  def make_split_dia(p : PExpr, e : Expr) : Expr =
    // Splits the program at each Comp. Example: Comp(a, Comp(b, c)) around e gives Diae(a, Diae(b,
    // Diae(c, e))), each with the default exception specification.
    if(p.compp)
      make_split_dia(p.prog1, make_split_dia(p.prog2, e))
      else Diae(p, e, ExceptionSpecification.default_dia)

  /**
   * A mapping is simple when it has no program operations and every sort map has true_op as both
   * eqexpr and restrexpr. Entries that are not sort maps do not matter. Simple mappings take the
   * ap_simplehmap path, which adds no programs, restrictions or congruences.
   */
  def is_simple_mapping(symmaplist : List[Symmap],
                                     progops : List[Op]) : Boolean =
    progops.isEmpty &&
      symmaplist.forall(a => !a.sortmapp
                             || a.eqexpr == true_op && a.restrexpr == true_op)

  /**
   * The same test as is_simple_mapping, run on the sort map of a Sigmap that is already built.
   */
  def is_simple_hmap(hmap : Sigmap, progops : List[Op]) : Boolean =
    progops.isEmpty && hmap.sortmap.forall({case (so, ms) =>
      ms.eqexpr == true_op && ms.restrexpr == true_op})

   // Maps a simplifier residuum together with the rules it used. The expression goes through
   // apply_mapping_lambdaresiduum, and each rule's sequent goes through apply_mapping_axiom. One
   // rule may yield several sequents, and all of them are kept. None stays None.
   def apply_mapping_optresiduum(optresiduum : Option[(Expr,List[Csimpseq])],
    mapp : Mapping, genvars : List[Xov], actvars : List[Xov]) : Option[(Expr,List[Csimpseq])] =
   if(optresiduum.isEmpty) None else {
     val newresiduum = optresiduum.get._1.apply_mapping_lambdaresiduum(mapp, genvars, actvars)
     val usedrules = optresiduum.get._2
     val newusedrules =
       usedrules.flatMap(cs =>
                 {val mseqs = cs.thecsimpseq.apply_mapping_axiom(mapp, genvars, actvars)
                  mseqs.map(x => Csimpseq(x))
                 })
     Some((newresiduum, newusedrules))
    }

}
