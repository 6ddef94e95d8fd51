package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.rewrite.ACIList
import kiv.simplifier.Datasimpstuff
import kiv.util.Basicfuns.orl

/**
 * The formulas an instance is compared with, each with its truth value, without duplicates:
 * the diamond formulas (fsdias) apart from the others (fsfmas). The search for instances and
 * substitutions runs on them.
 */
case class Fmalists(fsfmas: List[(Expr, Boolean)], fsdias: List[(Expr, Boolean)]) {

  /** The formula without its negations (boxes as negated diamonds), with the truth value it has then. */
  private def atom_of(phi: Expr, value: Boolean): (Expr, Boolean) =
    if (phi.negp) atom_of(phi.fma, !value)
    else if (phi.boxp) atom_of(phi.box_to_dia, value)
    else (phi, value)

  /**
   * The instantiation of vars that makes the atom pat equal to the atom obj; two diamonds of the same
   * kind are matched by their programs first (do_match_prog, with substp do_match_prog_subst),
   * then by their rests. None if there is none.
   */
  private def match_atom(vars: List[Xov], pat: Expr, obj: Expr, acilist: ACIList, substp: Boolean): Option[Instlist] =
    orl(Some(
      if ((pat.diap && obj.diap) || (pat.sdiap && obj.sdiap))
        orl({
          val (inst, isubstdia, rcmpdia) =
            if (substp) {
              val (su, isu, rcmp, _) = pat.prog.do_match_prog_subst(vars, obj.prog, pat, obj, pat.fma, obj.fma, Nil, acilist)
              (Instlist(su.suvarlist.zip(su.sutermlist).toMap, Map()), isu, rcmp)
            } else {
              val (inst, isubst, rcmp, _) = pat.prog.do_match_prog(vars, obj.prog, pat, obj, pat.fma, obj.fma, Nil, acilist)
              (inst, isubst, rcmp)
            }
          FindInstsBasic.melt_instl(inst, FindInstsBasic.match_term(vars, isubstdia, rcmpdia, acilist))
        }, FindInstsBasic.match_term(vars, pat, obj, acilist))
      else FindInstsBasic.match_term(vars, pat, obj, acilist)), None)

  /**
   * The instantiations of vars under which an easy rule (a formula that holds for all values of its
   * variables) gives the atom the truth value: the rule's atom unified with the atom, binding only
   * vars and the rule's variables that the atom lacks; none where a variable of vars would be bound
   * to a term with such a variable of the rule.
   */
  private def easy_insts(vars: List[Xov], atom: Expr, value: Boolean, easyrules: (List[Expr], List[(Expr, Boolean)])): List[Instlist] =
    (easyrules._1 ::: easyrules._2.filter(_._2).map(_._1)).flatMap(rule => {
      val (ratom, rvalue) = atom_of(rule, true)
      val ruleonly = ratom.free.filterNot(atom.free.contains)
      if (rvalue != value) Nil
      else orl({
        val unifier = Unify.unify_exprs(ratom, atom, ruleonly ::: vars, Nil)
        val bindings = vars.map(v => (v, Unify.bindingof(v, unifier))).filter { case (v, t) => t != v }
        if (bindings.exists(_._2.free.exists(ruleonly.contains))) Nil else List(Instlist(bindings.toMap, Map()))
      }, Nil)
    })

  /**
   * The ways to make the literals of a clause false under an extension of inst: each literal is
   * matched against a formula to compare with (or an easy rule) that gives it the value false, or
   * left unmatched (with its value calc_value) while the values left unmatched stay within the
   * border. Gives the instantiations with the literals left unmatched, each instantiation once
   * (with the least left unmatched).
   */
  private def match_clause(vars: List[Xov], lits: List[Expr], inst: Instlist, notmatched: List[(Expr, Int)],
                           easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int, acilist: ACIList,
                           substp: Boolean): List[(Instlist, List[(Expr, Int)])] = {
    val objs = (fsfmas ::: fsdias).map { case (phi, v) => atom_of(phi, v) }
    def unmatched(state: (Instlist, List[(Expr, Int)])): Int = state._2.map(_._2).sum
    lits.foldLeft(List((inst, notmatched))) { (states, lit) =>
      val (atom, value) = atom_of(lit, false)
      val litinsts = (objs.filter(_._2 == value).flatMap(obj => match_atom(vars, atom, obj._1, acilist, substp)) :::
                      easy_insts(vars, atom, value, easyrules)).distinct
      val litvalue = lit.calc_value
      val next = states.flatMap(state =>
        litinsts.flatMap(i => orl(List((FindInstsBasic.melt_instl(state._1, i), state._2)), Nil)) :::
          (if (unmatched(state) + litvalue <= border) List((state._1, state._2 :+ ((lit, litvalue)))) else Nil))
      val best = next.groupMapReduce(_._1)(identity)((s1, s2) => if (unmatched(s2) < unmatched(s1)) s2 else s1)
      next.map(_._1).distinct.map(best)
    }
  }

  /** The search of find_instances_h, with substp matching programs as substitutions. */
  private def search(vars: List[Xov], valuedclauses: List[(List[Expr], Int)], simpstuff: Datasimpstuff,
                     easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int, initsubsts: List[Instres],
                     substp: Boolean): List[Instres] =
    for {
      start <- initsubsts
      (clause, _) <- valuedclauses
      (inst, notmatched) <- match_clause(vars, clause, start.instreslist, start.notmatchedfmas, easyrules, border,
                                         simpstuff.dsimplist.acilist, substp)
    } yield Instres(notmatched, inst, inst.subst.keys.exists(!start.instreslist.subst.contains(_)), start.quantp)

  /**
   * The instantiations of vars that make the formulas of a clause (a disjunction of formulas) false
   * by the formulas to compare with: each start instantiation is extended clause by clause, each
   * formula of the clause matched against a formula of the opposite truth value (a negation or box
   * taken apart, an easy rule holding for all values of its variables) or left unmatched, as long as
   * the values of the formulas left unmatched (in notmatchedfmas) stay within the border. The
   * result's newp says whether matching bound a variable beyond the start, its quantp is the
   * start's. An instance that leaves no formula of its clause unmatched closes the goal.
   */
  def find_instances_h(vars: List[Xov], valuedclauses: List[(List[Expr], Int)], simpstuff: Datasimpstuff,
                       options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int,
                       heuristictyp: Heutype, initsubsts: List[Instres]): List[Instres] =
    search(vars, valuedclauses, simpstuff, easyrules, border, initsubsts, false)

  /**
   * The results that bind every variable of vars and leave formulas of a value within the border
   * unmatched, each instantiation once, those leaving the least unmatched first.
   */
  def select_instances(vars: List[Xov], instres: List[Instres], easyrules: (List[Expr], List[(Expr, Boolean)]),
                       simpstuff: Datasimpstuff, options: Options, border: Int): List[Instres] = {
    val complete = instres.filter(res => res.notmatchedfmas.map(_._2).sum <= border && vars.forall(res.instreslist.subst.contains))
    val sorted = complete.sortBy(_.notmatchedfmas.map(_._2).sum)
    sorted.filter(res => sorted.find(_.instreslist == res.instreslist).get eq res)
  }

  private def to_instres(res: Substres): Instres =
    Instres(res.notmatchedfmas, Instlist(res.substreslist.suvarlist.zip(res.substreslist.sutermlist).toMap, Map()), res.newp, res.quantp)

  private def to_substres(res: Instres): Substres =
    Substres(res.notmatchedfmas, res.instreslist.to_substlist, res.newp, res.quantp)

  /** As find_instances_h, with substitutions (programs matched by do_match_prog_subst). */
  def find_substitutions_h(vars: List[Xov], valuedclauses: List[(List[Expr], Int)], simpstuff: Datasimpstuff,
                           options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int,
                           heuristictyp: Heutype, initsubsts: List[Substres]): List[Substres] =
    search(vars, valuedclauses, simpstuff, easyrules, border, initsubsts.map(to_instres), true).map(to_substres)

  /** As select_instances; each substitution in the order of vars. */
  def select_substitutions(vars: List[Xov], substres: List[Substres], easyrules: (List[Expr], List[(Expr, Boolean)]),
                           simpstuff: Datasimpstuff, options: Options, border: Int): List[Substres] =
    select_instances(vars, substres.map(to_instres), easyrules, simpstuff, options, border).map(res =>
      to_substres(res).copy(substreslist = SubstitutionFct.sort_substlist(res.instreslist.to_substlist, vars)))
}
