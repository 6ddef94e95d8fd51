package kiv.expr

import kiv.instantiation.Substlist
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util._
import kiv.mvmatch._
import Primitive._
import StringFct._

import scala.annotation.tailrec

object Variables {
  def sig_ops_of_typelist(tyl: List[Type]): List[Symbol] =
    if (tyl.isEmpty) Nil
    else
      detunion_eq(tyl.head.sig_ops_of_type, sig_ops_of_typelist(tyl.tail))

  /* Returns true, if v-list is of the same sort/flexibility w as su-list */
  def check_substlist(vars: List[Xov], terms: List[Expr]): Boolean =
    // Lengths are compared first so Forall2 only sees equal-length lists. A flexible variable also
    // needs a term satisfying unprimedplfmap.
    vars.length == terms.length &&
      Forall2((v: Xov, t: Expr) => (v.typ eq t.typ) &&
        (!v.flexiblep || (t.unprimedplfmap)), vars, terms)

  def newnicemvs_h(vars: List[Xov], forbs: List[PatExpr]): List[Termmv] =
    if (vars.isEmpty) Nil
    else {
      val the_var = vars.head
      val new_mv = DefNewSig.newtermmv(the_var.xovsym.name, the_var.typ, true, !the_var.flexiblep, forbs)
      // Each new metavariable joins the forbidden list, so the next one gets a different name.
      new_mv :: newnicemvs_h(vars.tail, new_mv :: forbs)
    }

  def newnicemvs(vars: List[Xov]) = newnicemvs_h(vars, Nil)

  def newnicevarmvs_h(vars: List[Xov], lams: List[Xov], forbs: List[PatExpr]): List[Xmv] =
    if (vars.isEmpty) Nil
    else {
      val the_var = vars.head
      val mflexp = !lams.contains(the_var)
      val new_mv =
        DefNewSig.newxmv(concat(List(the_var.xovsym.name, "var")),
          vars.head.typ, mflexp, !the_var.flexiblep, forbs)
      new_mv :: newnicevarmvs_h(vars.tail, lams, new_mv :: forbs)
    }

  def newnicevarmvs(vars: List[Xov], lams: List[Xov]) = newnicevarmvs_h(vars, lams, Nil)

  /* The following functions are used to compute a default variable name for
     a given type. The functions should not be applied directly, but
     the tailored variants below should be used. */

  def defaultprefix(ty: Type, flexp: Boolean, top: Boolean = true) = {
    // Example: a static variable of sort nat gives "x_nat", a flexible one "X_nat". A predicate
    // over nat and nat gives "p_nat_nat".
    val (varprefix, printedty) = if (ty.funtypep)
      if (ty.typ eq GlobalSig.bool_type) ("p", typename(ty.typelist, false))
      else ("f", typename(ty, true))
    else if (ty.tupletypep) ("t", typename(ty.typeargs, false))
    else ("x", typename(ty, true))
    val pfx =
      if (flexp) varprefix.toUpperCase
      else varprefix
    pfx + "_" + printedty
  }

  def typename(tys: List[Type], top: Boolean): String =
    tys map (typename(_, top)) mkString ("_")

  /**
   * Examples: list applied to nat gives "list<nat>", a function from nat and nat to bool gives
   * "nat_nat->bool", and a pair of nats gives "<nat_nat>".
   */
  def typename(ty: Type, top: Boolean): String = ty match {
    case TyOv(sym) => "\'" + sym.name
    case Tupletype(args) =>
      val argsstr = typename(args, true)
      "<" + argsstr + ">"
    case Funtype(argtypes, restype) =>
      val argsprefix = typename(argtypes, false)
      val restprefix = typename(restype, true)
      argsprefix + "->" + restprefix
    case TyAp(co, tyargs) =>
      val name = co.tycosym.name
      val argsstr =
        if (tyargs.isEmpty) ""
        else {
          val argsstr = typename(tyargs, true)
          "<" + argsstr + ">"
        }
      name + argsstr
  }

  def typenam(ty: Type, top: Boolean): String = ty match {
    case TyOv(sym) => "\'" + sym.name
    case Tupletype(args) =>
      val argsstr = typename(args, top = true)
      "<" + argsstr + ">"
    case Funtype(argtypes, restype) =>
      val argsprefix = typename(argtypes, false)
      val restprefix = typename(restype, top = true)
      argsprefix + "->" + restprefix
    case TyAp(co, tyargs) =>
      val name = co.tycosym.name
      val argsstr =
        if (tyargs.isEmpty) ""
        else {
          val argsstr = typename(tyargs, top = true)
          "<" + argsstr + ">"
        }
      name + argsstr
  }

  /* gen a variable for a given type, trying first prefixes. mk_current is t if the new var should be added to
   Current signature (i.e. in "interactive" mode). */
  def get_new_var_for_type(srt: Type, flexp: Boolean, pats: List[Xov],
                           forbs: List[Xov],
                           mk_current: Boolean,
                           discardp: Boolean = false) = {
    // Prefixes are tried in order: a pattern of the same type and flexibility, then one of the
    // same type with its case switched, then "boolvar"/"Boolvar", then defaultprefix.
    val prefs = pats filter (_.typ eq srt)
    val optpref = prefs find (_.flexiblep == flexp)
    val pref = if (optpref.nonEmpty)
      trim_final_digits(optpref.get.xovsym.name)
    else if (prefs.nonEmpty) {
      val prefname0 = trim_final_digits(prefs.head.xovsym.name)
      // The first pattern here has the opposite flexibility, so its first letter is expected in
      // the other case (static lowercase, flexible uppercase). A mismatch is an internal error.
      if (if (flexp) prefname0(0).isUpper else prefname0(0).isLower)
        throw Typeerror(List(xformat("Internal error in get_new_var_for_sort: " +
          "~A variable ~A does start with ~Acase letter.",
          if (flexp) "static" else "flexible", prefname0,
          if (flexp) "lower" else "upper")))
      else if (flexp) prefname0.toUpperCase else prefname0.toLowerCase
    }
    else if (srt eq GlobalSig.bool_type)
      if (flexp) "Boolvar" else "boolvar"
    else defaultprefix(srt, flexp)
    DefNewSig.newxov(pref, srt, flexp, pats, forbs, mk_current, discardp)
  }

  /* Analoger Versuch fuer mehrere Variablen. */

  def get_new_vars_for_types(srtlist: List[Type], flexlist: List[Boolean], pats: List[Xov], forbs: List[Xov], mk_current: Boolean, discardp: Boolean = false): List[Xov] =
    if (srtlist.isEmpty) Nil
    else {
      val srt = srtlist.head
      val flexp = flexlist.head
      val newvar = get_new_var_for_type(srt, flexp, pats, forbs, mk_current, discardp)
      // Each generated variable is forbidden for the rest, so all results are distinct. flexlist
      // must be at least as long as srtlist.
      newvar :: get_new_vars_for_types(srtlist.tail, flexlist.tail, pats, newvar :: forbs, mk_current, discardp)
    }

  /* Version where amount of variables and their type is given */

  def get_x_new_vars_for_type(amount: Int, srt: Type, flexp: Boolean, pats: List[Xov], forbs: List[Xov], mk_current: Boolean, discardp: Boolean = false): List[Xov] =
    if (amount <= 0) Nil
    else {
      val newvar = get_new_var_for_type(srt, flexp, pats, forbs, mk_current, discardp)
      newvar :: get_x_new_vars_for_type(amount - 1, srt, flexp, pats, newvar :: forbs, mk_current, discardp)
    }

  /**
   * Only ty is checked to be a function type. Result types are compared by reference, and argument
   * lists with ListFct.order_equal.
   */
  def funtype_equal(funty: Type, ty: Type) = {
    ty.funtypep &&
      funty.typ.eq(ty.typ) &&
      ListFct.order_equal(funty.typelist, ty.typelist)
  }

  def get_new_var_for_funtype(funty: Type,
                              flexp: Boolean,
                              pats: List[Xov],
                              forbs: List[Xov],
                              mk_current: Boolean) = {
    val optpref = pats find (x => funtype_equal(funty, x.typ) && flexp == x.flexiblep)
    val pref = if (optpref.nonEmpty) optpref.get.xovsym.name
    else defaultprefix(funty, flexp)
    DefNewSig.newxov(pref, funty, flexp, pats, forbs, mk_current)
  }

  def get_new_vars_for_funtypes(funtylist: List[Type],
                                flexlist: List[Boolean],
                                pats: List[Xov],
                                forbs: List[Xov],
                                mk_current: Boolean): List[Xov] =
    if (funtylist.isEmpty) Nil
    else {
      val srt = funtylist.head
      val flexp = flexlist.head
      val newvar = get_new_var_for_funtype(srt, flexp, pats, forbs, mk_current)
      newvar :: get_new_vars_for_funtypes(funtylist.tail, flexlist.tail, pats,
        newvar :: forbs, mk_current)
    }

  /* Keeps those substitution pairs which are compatible with vars.
     vars can contain more or less variables than sulist.
     If the variables of sulist and vars are identical, sulist is returned.
    */
  def remove_bad_subst(vars: List[Xov], sulist: Substlist): Substlist = {
    val su_vars = sulist.suvarlist
    val su_terms = sulist.sutermlist
    // When the variable lists match element-wise by reference, the same Substlist instance is
    // returned unchanged.
    if (list_equals_eq(su_vars, vars)) sulist
    else {
      val (okvars, okterms) = ListFct.Filter2((x: Xov, ter: Expr) => vars.contains(x), su_vars, su_terms)
      Substlist(okvars, okterms)
    }
  }

  /* Removes identical substitution pairs */
  def clean_substlist(sulist: Substlist) = {
    // Drops pairs whose term is the very same object as its variable, e.g. x := x. Structurally
    // equal copies are kept.
    val (okvars, okterms) = ListFct.FilterNot2((x: Xov, ter: Expr) => x eq ter, sulist.suvarlist, sulist.sutermlist)
    Substlist(okvars, okterms)
  }

  /* Returns the less or less_etc operator for which expr can be an attribute term */
  def get_less_pred(trm: Expr, less_preds: List[Op]): Op =
    find((lp: Op) => trm.typ eq lp.argtypes.head, less_preds)

  /* Has as first arguments a list vars of similar sorted variables, where term can contain at most
   one of them, its second argument is a list of similar sorted terms.
   It divides the list into tupels which contain variables and the corresponding terms and a list
   of tupels which does not contain variables of vars */
  @tailrec
  def divide_vars_h(vars: List[Xov],
                    tupel_list: List[Tuple2[Expr, Expr]],
                    vari: List[Xov], vali: List[Expr],
                    resti: List[Tuple2[Expr, Expr]]): (Tuple2[List[Xov], List[Expr]], List[Tuple2[Expr, Expr]]) =
    if (tupel_list.isEmpty) ((vari, vali), resti) else
    // The first component is checked first, so a pair with both sides in vars records its first
    // side as the variable. Variable pairs are appended in input order, and other pairs are
    // prepended, so resti ends up reversed.
    if (vars.contains((tupel_list.head)._1))
      divide_vars_h(vars, tupel_list.tail,
        vari ::: List((tupel_list.head)._1.asInstanceOf[Xov]), vali ::: List((tupel_list.head)._2), resti)
    else if (vars.contains((tupel_list.head)._2))
      divide_vars_h(vars, tupel_list.tail,
        vari ::: List((tupel_list.head)._2.asInstanceOf[Xov]), vali ::: List((tupel_list.head)._1), resti)
    else
      divide_vars_h(vars, tupel_list.tail, vari, vali, tupel_list.head :: resti)

  def divide_vars(vars: List[Xov], tupel_list: List[Tuple2[Expr, Expr]]) = divide_vars_h(vars, tupel_list, Nil, Nil, Nil)

  /* Returns a list of all pairs of terms which are used in phi to build an equality;
     phi must only consists of conjunctions of equations */
  def get_con_eq_vars(phi: Expr): List[Tuple2[Expr, Expr]] =
    // true contributes no pairs. Any formula that is not true, an equation or a conjunction aborts
    // via breakany.
    if (phi.truep) Nil
    else if (phi.equp) List((phi.term1, phi.term2))
    else if (phi.conp)
      get_con_eq_vars(phi.fma1) ::: get_con_eq_vars(phi.fma2)
    else throw Basicfuns.breakany(lformat("get-con-eq-vars called with ~A", phi))

  /* Support function for the following get_new_static_var... functions.
    * Returns a new variable (maybe identical to the given variable =y= if
    *y is a static variable), which is by default a static variable.
    * Otherwise tries to convert y into a static variable.
    * Should not be called from outside with =forb_xs=given_xs= */
  def get_new_static_var_if_needed(y: Xov, given_xs: List[Xov], forb_xs: List[Xov], mk_current: Boolean): Xov = {
    val y_sort = y.typ
    /* only prefs of the same sort as y are used */
    val pref_xs0 = given_xs filter (given_x => (y_sort eq given_x.typ))
    val (pref_flex1, pref_stat1) = pref_xs0 partition (_.flexiblep)
    // Static names come before lowercased flexible names and duplicates are removed, so
    // pref_xs.head prefers a static pattern.
    val pref_xs = ((pref_stat1 map (x => trim_final_digits(x.xovsym.name))) :::
      (pref_flex1 map (x => trim_final_digits(x.xovsym.name).toLowerCase))).distinct
    // With no pattern of y's type, y's own name in lowercase becomes the prefix.
    if (pref_xs.isEmpty) DefNewSig.newxov(y.xovsym.name.toLowerCase, y.typ, false, given_xs, forb_xs, mk_current)
    else {
      /* when possible, we use the old name as prefix */
      val na = trim_final_digits(y.xovsym.name)
      val pref_x =
        if (y.flexiblep) {
          // Example: for y named "XVal2", na is "XVal". "xVal" is tried first, then "xval", then
          // the first pattern. na must be non-empty.
          val y_dcname0 = na.substring(0, 1).toLowerCase + na.substring(1)
          val optpref_x = pref_xs find (pref_x1 => y_dcname0 == pref_x1)
          optpref_x getOrElse {
            val y_dcname1 = na.toLowerCase
            /* otherwise we try the completely lowercased name */
            val optpref_x2 = if (y_dcname0 == y_dcname1) None
            else pref_xs find (pref_x1 => y_dcname1 == pref_x1)
            optpref_x2.getOrElse(pref_xs.head)
          }
        } else {
          pref_xs find (pref_x1 => na == pref_x1) getOrElse (pref_xs.head)
        }
      val new_x = DefNewSig.newxov(pref_x, y_sort, false, given_xs, forb_xs, mk_current); new_x
    }
  }

  /* For each element of =ys=, the function tries to return a new static variable, whose prefix is
   * provided by the corresponding name prefixes from =pats0= and =devinfo=. */
  def get_new_static_vars_if_needed(ys: List[Xov], pats0: List[Xov], forbs: List[Xov], devinfo: Devinfo, discardp: Boolean = false): List[Xov] = {
    val pats = pats0 ::: devinfo.varsOfCurrentUnit
    DefNewSig.new_static_xov_list(ys, pats, forbs, discardp)
  }

  /* All given variables are made into a list of lists, such that every element of the
     resulting list contains only variables of the same sort */
  def sort_vars_to_sort(vars: List[Xov]): List[List[Xov]] =
    if (vars.isEmpty) Nil
    else {
      val v: Xov = vars.head
      val so: Type = v.typ
      val flex: Boolean = v.flexiblep
      // Grouping keys on type and flexibility together, so static and flexible variables of one
      // type land in separate lists. Both partitions are reversed, so order does not follow the
      // input.
      val (vs, rvs) = vars.tail.partition(v => (v.typ eq so) && v.flexiblep == flex)
      (v :: vs.reverse) :: sort_vars_to_sort(rvs.reverse)
    }

  def add_list_res(vari: Xov, allsorts: List[Type], reslist: List[List[Xov]]): List[List[Xov]] =
    // allsorts and reslist are walked in step. A variable matching no sort is dropped, and a match
    // is prepended only to the first matching list.
    if (reslist.isEmpty) Nil
    else if (vari.typ eq allsorts.head) (vari :: reslist.head) :: reslist.tail
    else reslist.head :: add_list_res(vari, allsorts.tail, reslist.tail)

  @tailrec
  def sort_vars_to_sortlist_h(vars: List[Xov], allsorts: List[Type], reslist: List[List[Xov]]): List[List[Xov]] =
    if (vars.isEmpty) reslist
    else sort_vars_to_sortlist_h(vars.tail, allsorts, add_list_res(vars.head, allsorts, reslist))

  /* orders vars to the ordering given by sortlist, vars containing variables whose sort is not
    in sortlist are ignored. There will be at least as many lists as elements of sortlist,
    in the same ordering as sortlist */
  def sort_vars_to_sortlist(vars: List[Xov], allsorts: List[Type]): List[List[Xov]] =
    // Starts with one empty list per sort. add_list_res never adds or removes lists, so the result
    // has exactly that many.
    sort_vars_to_sortlist_h(vars, allsorts, allsorts.map(li => Nil))

}
