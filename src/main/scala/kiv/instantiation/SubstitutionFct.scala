/*
 * Filters, reorders and reshapes substitutions that are held either as parallel variable and term
 * lists (Substlist) or as a map plus a type substitution (Instlist), and applies substitutions or
 * term replacements to lists of expressions. Removing, restricting, looking up and sorting all
 * find a variable by its index with indexOf_eq and take the term at the same index, so the two
 * lists must stay aligned. adjust_substlist first lowercases capitalised non-flexible variables.
 * It then either renames one differing variable in place or rebuilds the list through
 * adjust_substlist_h. Term replacement returns the rewritten expressions together with the union
 * of the Csimprules produced for each expression.
 */
package kiv.instantiation

import kiv.expr._
import kiv.rewrite.ACIList
import kiv.signature._
import kiv.util.Basicfuns._
import kiv.util.{ListFct, Primitive}
import scala.annotation.tailrec
import kiv.simplifier.Csimprule

//Substlist and Instlist objects

object SubstitutionFct {

  def subst_exprs(es: List[Expr], varli : List[Xov], termli : List[Expr], tracep : Boolean, eqp : Boolean) : List[Expr] =
    es map (_.subst(varli, termli, tracep, eqp))

  /**
   * Both lists are filtered in lockstep, so each kept variable keeps its term; variables absent
   * from the list have no effect.
   */
  def substlist_remove(sulist:Substlist, vars : List[Xov]) : Substlist = { val(vs, ts) =  ListFct.FilterNot2((x:Xov, y:Expr)=> vars.contains(x), sulist.suvarlist, sulist.sutermlist);
    new Substlist(vs, ts)
  }

  def instlist_remove(instlist:Instlist, vars: List[Xov]) : Instlist = {
    // Only the term map is filtered; the type substitution is passed through unchanged.
    val filteredsubst = instlist.subst filterNot {vt => val (v,t)=vt; vars contains v}
    Instlist(filteredsubst, instlist.tysubst)
  }

  def substlist_restrict(sulist:Substlist, vars : List[Xov]) : Substlist = {val(vs, ts) =  ListFct.Filter2((x:Xov, y:Expr)=> vars.contains(x), sulist.suvarlist, sulist.sutermlist);
    new Substlist(vs, ts)
  }

  def get_all_vars(terms : List[Expr]) : List[Xov] =
    // Built by union from the end of the list backwards, so a variable shared by several terms
    // appears once.
    if(terms.isEmpty) List.empty
    else Primitive.detunion_eq(terms.head.allvars, get_all_vars(terms.tail))

  @tailrec
  def position_var_term (terms : List[Expr], count : Int) : Int = {
    // Returns count plus the index of the first variable term, e.g. [f(x), y] with count 0 gives
    // 1; an empty list, or one without a variable, gives 0.
    if(terms.isEmpty) 0
    else {
      if(terms.head.xovp) count
      else position_var_term(terms.tail, count + 1)
    }
  }

  def get_ordered_terms(vars : List[Xov], substl : Substlist) : List[Expr] =
    // Variables with no entry are dropped, so the result can be shorter than vars and is no longer
    // aligned with it.
    vars flatMap {v=>val p:Int = Primitive.indexOf_eq(substl.suvarlist, v)
      if(p == -1) None
      else Some(substl.sutermlist(p))}

  def get_ordered_instterms(vars : List[Xov], instl : Instlist) : List[Expr] = {
    val substl = instl.to_substlist
    vars flatMap {v => val p:Int = Primitive.indexOf_eq(substl.suvarlist, v)
      if(p == -1) None
      else Some(substl.sutermlist(p))}  }

  //We assume that they both contain the same variables
  @tailrec
  def sort_substlist_rec(vars : List[Xov], su_vars : List[Xov], su_trms : List[Expr], res_vars : List[Xov], res_trms : List[Expr])
  : Substlist =
    vars match {
      case Nil => Substlist(res_vars, res_trms)
      case v::rest =>
        // The position is kept one-based for ListFct.remove_element, so 0 means the variable is
        // absent and is skipped.
        val p : Int = Primitive.indexOf_eq(su_vars, v) + 1
        if(p == 0) sort_substlist_rec(rest, su_vars, su_trms, res_vars, res_trms)
        else{
          val trm : Expr = su_trms(p-1)
          // Removing the matched pair means a repeated variable in vars picks up its next
          // occurrence rather than the same term again.
          sort_substlist_rec(rest, ListFct.remove_element(p, su_vars),  ListFct.remove_element(p, su_trms),  res_vars :+ v, res_trms :+ trm)
        }
    }

  //Substlist needs to contain all of the subst variables
  def sort_substlist(sulist:Substlist, vars : List[Xov]) : Substlist = {
    val su_vars = sulist.suvarlist
    val su_trms = sulist.sutermlist
    // If the lists are already equal in order, the input object is returned as is.
    if ((Primitive.list_equals_eq(su_vars, vars))) sulist
    else sort_substlist_rec(vars, su_vars, su_trms, List.empty, List.empty)
  }

  def subst_term_checked(phis:List[Expr], oldterm:Expr,newterm:Expr, acilist:ACIList) : (List[Expr],List[Csimprule]) =
    if (oldterm.xovp) {
      // For a variable, the trace flag is on only when a static variable is replaced by a rigid
      // term, and eqp is its negation; no simp rules arise.
      val trp = oldterm.statxovp && newterm.rigidplfmap
      (phis.map(_.subst(List(oldterm.asInstanceOf[Xov]), List(newterm), trp, !trp)), List())
    } else {val res = phis.map(_.subst_term_even_in_prog(oldterm, newterm, acilist))
    (ListFct.triple1s(res), Primitive.mk_union(ListFct.triple2s(res)))}

  //oldterm and newterm either both fma or fma-p lists
  def subst_term_not_in_prog(phis:List[Expr], oldterm:Expr,newterm:Expr, acilist:ACIList) : (List[Expr],List[Csimprule]) =
  {val res = phis.map(_.subst_term_not_in_prog(oldterm, newterm, acilist))
    (Primitive.fsts(res), Primitive.mk_union(Primitive.snds(res)))}

  //oldterm and newterm either both fma or fma-p lists
  def subst_term_even_in_prog(phis:List[Expr], oldterm:Expr,newterm:Expr, acilist:ACIList) : (List[Expr],List[Csimprule],Boolean) =
  {val res = phis.map(_.subst_term_even_in_prog(oldterm, newterm, acilist))
    (ListFct.triple1s(res), Primitive.mk_union(ListFct.triple2s(res)), ListFct.triple3s(res).contains(true))}

  // adjusts the SL by bringing it into a form with exactly these vars;
  // a missing variable takes the term of the only variable of the same sort (or, among several, of the same prefix)
  @tailrec
  def adjust_substlist_h(vars:List[Xov], su_vars:List[Xov], su_terms:List[Expr], res_vars:List[Xov], res_terms:List[Expr]) : Substlist =
    vars match {
      case Nil => Substlist(res_vars,res_terms)
      case v::rest => val pos : Int = Primitive.indexOf_eq(su_vars, v)
        if(pos == -1) {val eq_sorts : List[Xov] = su_vars filter (_.typ eq v.typ)
          // Example: vars [x:int] with su_vars [y:int, b:bool] gives x the term of y; no variable
          // of that sort throws fail.
          if(eq_sorts.isEmpty) throw fail
          else if(eq_sorts.length == 1) {val pos : Int=Primitive.indexOf_eq(su_vars,eq_sorts.head)
            adjust_substlist_h(rest, su_vars, su_terms, res_vars ::: List(v), res_terms ::: List(su_terms(pos)))}
          else {val pfxsym:Symbol = v.prefixsym
            val eq_names : List[Xov] = eq_sorts filter (_.prefixsym ==pfxsym)
            if(eq_names.length == 1) {val pos: Int=Primitive.indexOf_eq(su_vars,eq_names.head)
              adjust_substlist_h(rest, su_vars, su_terms, res_vars ::: List(v), res_terms ::: List(su_terms(pos)))
            } else throw fail
          }
        }
        else adjust_substlist_h(rest, su_vars, su_terms, res_vars ::: List(vars.head), res_terms ::: List(su_terms(pos)))
    }

  def adjust_substlist(sulist:Substlist, vars : List[Xov]) : Substlist = {

    // non-flexible variables whose name does not start lowercase are renamed to lowercase
    val su_vars : List[Xov] = sulist.suvarlist.map(x=>if(x.flexiblep ||(x.xovsym.name(0).isLower)) x
    else { val lowername = Symbol(x.xovsym.name.toLowerCase)
      // The lowercase variable is non-flexible and is obtained through the GlobalSig cache, so
      // equal variables share one entry.
      GlobalSig.add_cached_entry(Xov(lowername, x.typ, false)).asInstanceOf[Xov]})
    val su_trms = sulist.sutermlist
    if ((Primitive.list_equals_eq(su_vars, vars))){Substlist(su_vars,su_trms)}
    else {
      val only_sus = Primitive.detdifference_eq(su_vars, vars)
      val only_vars = Primitive.detdifference_eq(vars, su_vars)
      //special case where they only differ in one variable
      if (Variables.check_substlist(su_vars, vars) && only_sus.length == 1 && only_vars.length == 1) {
        val su_pos = Primitive.indexOf_eq(su_vars, only_sus.head) + 1
        val va_pos = Primitive.indexOf_eq(vars, only_vars.head) + 1
        if (su_pos == va_pos) Substlist(set(su_pos, only_vars.head, su_vars), su_trms)
        else adjust_substlist_h(vars, su_vars, su_trms, List.empty, List.empty)
      }
      else adjust_substlist_h(vars, su_vars, su_trms, List.empty, List.empty)
    }

  }

  def adjust_instlist(instlist:Instlist, vars:List[Xov]) : Instlist = {
    val substlist = adjust_substlist(instlist.to_substlist, vars)
    // Pairs are zipped into a map, so if a variable occurred twice, its last term wins.
    Instlist((substlist.suvarlist zip substlist.sutermlist).toMap, instlist.tysubst)
  }
}
