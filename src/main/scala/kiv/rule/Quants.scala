package kiv.rule

import kiv.expr.{Expr, ExprConstrs, Exprfuns, Type, Xov}
import kiv.expr.Variables
import kiv.heuristic.{Closingheutype, Heutype, Inputheutype}
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.util.Primitive.detunion_eq
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/**
 * Quantifier rules. all left and exists right instantiate the quantified variables of a
 * universally quantified antecedent (existentially quantified succedent) formula with terms;
 * all right and exists left replace them by new variables. choice replaces the existentially
 * quantified variables below a universal quantifier by functions of the universal ones; expand
 * applies both sides of an equation of functions to arguments (extensionality).
 */
object Quants {

  /* ---- instantiation: all left, exists right ---- */

  private def inst_test_arg(loc: Fmaloc, quantp: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) { if ((if (loc.leftlocp) seq.ant else seq.suc).exists(quantp)) Oktestres else Notestres }
    else if (arg.fmaposargp()) {
      if (arg.thefmapos.theloc == loc && arg.thefmapos.thepos >= 1 &&
          arg.thefmapos.thepos <= (if (loc.leftlocp) seq.ant.length else seq.suc.length) &&
          quantp(seq.select_fpos(arg.thefmapos))) Oktestres
      else Notestres
    }
    else if (arg.exrargp() && arg.exrpos.theloc == loc && arg.exrpos.thepos >= 1 &&
             arg.exrpos.thepos <= (if (loc.leftlocp) seq.ant.length else seq.suc.length)) {
      val phi = seq.select_fpos(arg.exrpos)
      val q = arg.exrquant
      if (!quantp(phi)) Notestres
      else if (q.quantprogp()) Notestres
      else if (q.thequanttermlist.length == phi.vl.length &&
               q.thequanttermlist.zip(phi.vl).forall { case (t, x) => t.typ == x.typ }) Oktestres
      else Notestres
    }
    else Notestres

  /**
   * The instance of the quantified formula at the argument's position with the given terms; it
   * comes first on its side, and the quantified formula stays unless the input says to discard it.
   */
  private def inst_rule_arg(loc: Fmaloc, name: String)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.exrargp()) throw Typeerror(List("Rule " + name + " needs the terms to instantiate with"))
    val fpos = arg.exrpos
    val phi = seq.select_fpos(fpos)
    val q = arg.exrquant
    if (q.quantprogp()) throw Typeerror(List("Rule " + name + ": instances by a program are given as terms here"))
    val inst = phi.fma.subst(phi.vl, q.thequanttermlist, false, false)
    val discardp = q.extquanttermlistp() && q.discardp
    val prem =
      if (discardp) seq.repl(fpos, inst)
      else if (loc.leftlocp) Seq(inst :: seq.ant, seq.suc) else Seq(seq.ant, inst :: seq.suc)
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text(name))
    Ruleresult(name, tree, Refineredtype, arg, if (discardp) Fmaposrestarg(fpos) else Emptyrestarg, testres)
  }

  /**
   * Asks for the instances of the formula at the argument's position (an empty argument: of the
   * first suitable formula of the side), offering those found by matching, and applies the rule
   * with them.
   */
  private def inst_rule(loc: Fmaloc, name: String, quantp: Expr => Boolean, arg: Rulearg)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val fpos = if (arg.emptyargp) Fmapos(loc, RuleIO.get_position(if (loc.leftlocp) seq.ant else seq.suc, name, quantp))
               else RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!quantp(phi)) throw Typeerror(List("Rule " + name + " is not applicable to the formula at position " + fpos.thepos))
    val found = kiv.util.Basicfuns.orl(match_quant_inst_both(seq, fpos.thepos, phi, phi.vl, devinfo, Nil, false)._1, Nil)
    val (inst, _) = RuleIO.get_quantinst_input(phi, devinfo, phi.vl, found, Nil, seq.vars, false, devinfo.get_unitinfo.unitinfocursig, false)
    val qarg = Exrarg(fpos, Quanttermlist(phi.vl.map(v => inst.subst.getOrElse(v, v))))
    inst_rule_arg(loc, name)(seq, goalinfo, testres, devinfo, qarg)
  }

  def all_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.ant.exists(_.allp)) Oktestres else Notestres
  def all_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = inst_test_arg(Leftloc, _.allp)(seq, goalinfo, devinfo, arg)
  def all_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    inst_rule(Leftloc, "all left", _.allp, Emptyarg)(seq, goalinfo, testres, devinfo)
  def all_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp || arg.fmaposargp()) inst_rule(Leftloc, "all left", _.allp, arg)(seq, goalinfo, testres, devinfo)
    else inst_rule_arg(Leftloc, "all left")(seq, goalinfo, testres, devinfo, arg)

  def ex_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.suc.exists(_.exp)) Oktestres else Notestres
  def ex_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = inst_test_arg(Rightloc, _.exp)(seq, goalinfo, devinfo, arg)
  def ex_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    inst_rule(Rightloc, "exists right", _.exp, Emptyarg)(seq, goalinfo, testres, devinfo)
  def ex_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.emptyargp || arg.fmaposargp()) inst_rule(Rightloc, "exists right", _.exp, arg)(seq, goalinfo, testres, devinfo)
    else inst_rule_arg(Rightloc, "exists right")(seq, goalinfo, testres, devinfo, arg)

  /* ---- new variables: all right, exists left ---- */

  private def skolem_rule_arg(loc: Fmaloc, name: String, quantp: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = if (arg.emptyargp) Fmapos(loc, RuleIO.get_position(if (loc.leftlocp) seq.ant else seq.suc, name, quantp))
               else RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!quantp(phi)) throw Typeerror(List("Rule " + name + " is not applicable to the formula at position " + fpos.thepos))
    val rest = seq.remove_fpos(fpos)
    val forbs = detunion_eq(phi.allvars, rest.allvars)
    val newvl = Variables.get_new_static_vars_if_needed(phi.vl, rest.vars, forbs, devinfo, false)
    val body = phi.fma.replace(phi.vl, newvl, true)
    val tree = TreeConstrs.mkvtree(seq, List(seq.repl(fpos, body)), Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  private def skolem_test_arg(loc: Fmaloc, quantp: Expr => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (loc.leftlocp) RuleGenerator.gen_test_arg_left((phi: Expr, d: Devinfo) => quantp(phi))(seq, goalinfo, devinfo, arg)
    else RuleGenerator.gen_test_arg_right((phi: Expr, d: Devinfo) => quantp(phi))(seq, goalinfo, devinfo, arg)

  def all_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.suc.exists(_.allp)) Oktestres else Notestres
  def all_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = skolem_test_arg(Rightloc, _.allp)(seq, goalinfo, devinfo, arg)
  def all_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = all_r_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)
  def all_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    skolem_rule_arg(Rightloc, "all right", _.allp)(seq, goalinfo, testres, devinfo, arg)

  def ex_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.ant.exists(_.exp)) Oktestres else Notestres
  def ex_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = skolem_test_arg(Leftloc, _.exp)(seq, goalinfo, devinfo, arg)
  def ex_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = ex_l_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)
  def ex_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    skolem_rule_arg(Leftloc, "exists left", _.exp)(seq, goalinfo, testres, devinfo, arg)

  /* ---- choice, expand ---- */

  /** A choice formula: all xs. ex ys. phi. */
  private def choicep(phi: Expr): Boolean = phi.allp && phi.fma.exp

  /**
   * The choice formula all xs. ex ys. phi with functions fs for the ys: all xs. phi[ys := fs(xs)].
   * The new function variables avoid the forbidden ones.
   */
  private def choice_fma(phi: Expr, forbs: List[Xov], devinfo: Devinfo): (List[Xov], Expr) = {
    val xs = phi.vl
    val ys = phi.fma.vl
    val fs = Variables.get_new_vars_for_types(ys.map(y => Type.mkfuntype(xs.map(_.typ), y.typ)), ys.map(_ => false),
                                              devinfo.varsOfCurrentUnit, detunion_eq(phi.allvars, forbs), true)
    (fs, ExprConstrs.mkall(xs, phi.fma.fma.subst(ys, fs.map(f => ExprConstrs.mkap(f, xs)), false, false)))
  }

  def choice_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.ant.exists(choicep)) Oktestres else Notestres
  def choice_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    skolem_test_arg(Leftloc, choicep)(seq, goalinfo, devinfo, arg)
  def choice_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    choice_l_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  /** all xs. ex ys. phi in the antecedent becomes all xs. phi[ys := fs(xs)] with new function variables fs. */
  def choice_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    choice_rule_arg(Leftloc, "choice left", (_, psi) => psi)(seq, testres, devinfo, arg)

  def choice_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.suc.exists(choicep)) Oktestres else Notestres
  def choice_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    skolem_test_arg(Rightloc, choicep)(seq, goalinfo, devinfo, arg)
  def choice_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    choice_r_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  /** all xs. ex ys. phi in the succedent becomes ex fs. all xs. phi[ys := fs(xs)]: functions that choose the ys. */
  def choice_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    choice_rule_arg(Rightloc, "choice right", ExprConstrs.mkex)(seq, testres, devinfo, arg)

  /** The choice rule on the side loc: the formula becomes wrap(fs, all xs. phi[ys := fs(xs)]). */
  private def choice_rule_arg(loc: Fmaloc, name: String, wrap: (List[Xov], Expr) => Expr)(seq: Seq, testres: Testresult,
                                                                                      devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = if (arg.emptyargp) Fmapos(loc, RuleIO.get_position(if (loc == Leftloc) seq.ant else seq.suc, name, choicep))
               else RuleGenerator.getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    if (!choicep(phi)) throw Typeerror(List("Rule " + name + " is not applicable to the formula at position " + fpos.thepos))
    val (fs, psi) = choice_fma(phi, seq.allvars, devinfo)
    val tree = TreeConstrs.mkvtree(seq, List(seq.repl(fpos, wrap(fs, psi))), Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /** An equation between functions (or predicates). */
  private def expandp(phi: Expr): Boolean = phi.eqp && phi.term1.typ.funtypep

  /** The equation of the applications of both sides of a function equation to the arguments (for predicates their equivalence). */
  private def expand_fma(phi: Expr, args: List[Expr]): Expr = {
    val (l, r) = (ExprConstrs.mkap(phi.term1, args), ExprConstrs.mkap(phi.term2, args))
    if (l.typ == GlobalSig.bool_type) Exprfuns.mkequiv(l, r) else Exprfuns.mkeq(l, r)
  }

  def expand_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.ant.exists(expandp)) Oktestres else Notestres
  def expand_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.exrargp() && arg.exrpos.theloc == Leftloc && arg.exrpos.thepos >= 1 && arg.exrpos.thepos <= seq.ant.length) {
      val phi = seq.select_fpos(arg.exrpos)
      val q = arg.exrquant
      if (expandp(phi) && !q.quantprogp() && q.thequanttermlist.map(_.typ) == phi.term1.typ.typelist) Oktestres else Notestres
    }
    else skolem_test_arg(Leftloc, expandp)(seq, goalinfo, devinfo, arg)

  /**
   * Asks for the arguments of the function equation at the argument's position (an empty argument:
   * the first one of the antecedent), offering those found by matching, and adds the equation of
   * the applications.
   */
  def expand_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    expand_l_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  def expand_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    if (arg.exrargp()) {
      val phi = seq.select_fpos(arg.exrpos)
      if (!expandp(phi) || arg.exrquant.quantprogp()) throw Typeerror(List("Rule expand left needs a function equation and its arguments"))
      val tree = TreeConstrs.mkvtree(seq, List(Seq(expand_fma(phi, arg.exrquant.thequanttermlist) :: seq.ant, seq.suc)), Text("expand left"))
      Ruleresult("expand left", tree, Refineredtype, arg, Emptyrestarg, testres)
    } else {
      val fpos = if (arg.emptyargp) Fmapos(Leftloc, RuleIO.get_position(seq.ant, "expand left", expandp))
                 else RuleGenerator.getFmaPos(Leftloc, arg)
      val phi = seq.select_fpos(fpos)
      if (!expandp(phi)) throw Typeerror(List("Rule expand left is not applicable to the formula at position " + fpos.thepos))
      val xs = Variables.get_new_vars_for_types(phi.term1.typ.typelist, phi.term1.typ.typelist.map(_ => false), devinfo.varsOfCurrentUnit, seq.allvars, false)
      val psi = ExprConstrs.mkall(xs, expand_fma(phi, xs))
      val found = kiv.util.Basicfuns.orl(match_quant_inst_both(seq, 0, psi, xs, devinfo, Nil, false)._1, Nil)
      val (inst, _) = RuleIO.get_quantinst_input(psi, devinfo, xs, found, Nil, seq.vars, false, devinfo.get_unitinfo.unitinfocursig, false)
      expand_l_rule_arg(seq, goalinfo, testres, devinfo, Exrarg(fpos, Quanttermlist(xs.map(v => inst.subst.getOrElse(v, v)))))
    }

  def expand_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = if (seq.suc.exists(expandp)) Oktestres else Notestres
  def expand_r_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    skolem_test_arg(Rightloc, expandp)(seq, goalinfo, devinfo, arg)
  def expand_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    expand_r_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  /** A function equation in the succedent becomes the equation of the applications to new variables (extensionality). */
  def expand_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = if (arg.emptyargp) Fmapos(Rightloc, RuleIO.get_position(seq.suc, "expand right", expandp))
               else RuleGenerator.getFmaPos(Rightloc, arg)
    val phi = seq.select_fpos(fpos)
    if (!expandp(phi)) throw Typeerror(List("Rule expand right is not applicable to the formula at position " + fpos.thepos))
    val tys = phi.term1.typ.typelist
    val xs = Variables.get_new_vars_for_types(tys, tys.map(_ => false), devinfo.varsOfCurrentUnit, seq.allvars, true)
    val tree = TreeConstrs.mkvtree(seq, List(seq.repl(fpos, expand_fma(phi, xs))), Text("expand right"))
    Ruleresult("expand right", tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  /* ---- instance search ---- */

  /**
   * The clauses (disjunctions of formulas, as lists) whose conjunction is the formula (with posp) or
   * its negation, through the propositional connectives; the formulas of a clause are the formula's
   * other parts, negated where they occur negatively.
   */
  private def clauses(phi: Expr, posp: Boolean): List[List[Expr]] = {
    def dis(cs1: List[List[Expr]], cs2: List[List[Expr]]) = for (c1 <- cs1; c2 <- cs2) yield c1 ::: c2
    if (phi.negp) clauses(phi.fma, !posp)
    else if (phi.conp) { if (posp) clauses(phi.fma1, true) ::: clauses(phi.fma2, true) else dis(clauses(phi.fma1, false), clauses(phi.fma2, false)) }
    else if (phi.disp) { if (posp) dis(clauses(phi.fma1, true), clauses(phi.fma2, true)) else clauses(phi.fma1, false) ::: clauses(phi.fma2, false) }
    else if (phi.impp) { if (posp) dis(clauses(phi.fma1, false), clauses(phi.fma2, true)) else clauses(phi.fma1, true) ::: clauses(phi.fma2, false) }
    else if (phi.equivp) {
      if (posp) dis(clauses(phi.fma1, false), clauses(phi.fma2, true)) ::: dis(clauses(phi.fma2, false), clauses(phi.fma1, true))
      else dis(clauses(phi.fma1, true), clauses(phi.fma2, true)) ::: dis(clauses(phi.fma1, false), clauses(phi.fma2, false))
    }
    else if (phi.truep) { if (posp) Nil else List(Nil) }
    else if (phi.falsep) { if (posp) List(Nil) else Nil }
    else List(List(if (posp) phi else Exprfuns.mkneg(phi)))
  }

  /**
   * Whether the sequent ant |- suc is closed by propositional reasoning, its formulas other than
   * connectives taken as atoms.
   */
  private def prop_closedp(ant: List[Expr], suc: List[Expr]): Boolean = {
    def compound(phi: Expr) = phi.negp || phi.conp || phi.disp || phi.impp || phi.equivp
    val ai = ant.indexWhere(compound)
    if (ai >= 0) {
      val phi = ant(ai); val rest = ant.patch(ai, Nil, 1)
      if (phi.negp) prop_closedp(rest, phi.fma :: suc)
      else if (phi.conp) prop_closedp(phi.fma1 :: phi.fma2 :: rest, suc)
      else if (phi.disp) prop_closedp(phi.fma1 :: rest, suc) && prop_closedp(phi.fma2 :: rest, suc)
      else if (phi.impp) prop_closedp(rest, phi.fma1 :: suc) && prop_closedp(phi.fma2 :: rest, suc)
      else prop_closedp(phi.fma1 :: phi.fma2 :: rest, suc) && prop_closedp(rest, phi.fma1 :: phi.fma2 :: suc)
    } else {
      val si = suc.indexWhere(compound)
      if (si >= 0) {
        val phi = suc(si); val rest = suc.patch(si, Nil, 1)
        if (phi.negp) prop_closedp(phi.fma :: ant, rest)
        else if (phi.conp) prop_closedp(ant, phi.fma1 :: rest) && prop_closedp(ant, phi.fma2 :: rest)
        else if (phi.disp) prop_closedp(ant, phi.fma1 :: phi.fma2 :: rest)
        else if (phi.impp) prop_closedp(phi.fma1 :: ant, phi.fma2 :: rest)
        else prop_closedp(phi.fma1 :: ant, phi.fma2 :: rest) && prop_closedp(phi.fma2 :: ant, phi.fma1 :: rest)
      }
      else ant.exists(_.falsep) || suc.exists(_.truep) || ant.exists(suc.contains)
    }
  }

  /**
   * Instances for the variables of the quantified formula phi at position pos of the sequent,
   * found by the search for instances (Seq.find_instances) against the other formulas (avoiding the
   * given instances already used), and whether one of them closes the goal; with heuristicp only
   * the heuristically good ones. A universal formula stands in the antecedent, an existential one
   * in the succedent. The body (for an existential its negation) is taken as clauses whose formulas
   * are matched against the other formulas (those of the antecedent true, of the succedent false) so
   * that the instance may close the goal; instances binding all variables are given, those closing the goal (by
   * propositional reasoning with the instance added) first. With heuristicp the search first takes
   * only instances that match a whole clause (Closingheutype), and an instance is only given if it
   * closes the goal or, when none does, all those of the full search (Inputheutype) are.
   */
  def match_quant_inst_both(seq: Seq, pos: Int, phi: Expr, vars: List[Xov], devinfo: Devinfo, used: List[Expr], heuristicp: Boolean): (List[Instlist], Boolean) = {
    val leftp = !phi.exp
    val fpos = Fmapos(if (leftp) Leftloc else Rightloc, pos)
    val rest = if (pos >= 1 && pos <= (if (leftp) seq.ant.length else seq.suc.length) && seq.select_fpos(fpos) == phi)
                 seq.remove_fpos(fpos) else seq
    val body = if (phi.allp || phi.exp) phi.fma else phi
    val bvars = if (phi.allp || phi.exp) phi.vl else vars
    val bodyclauses = clauses(body, leftp)
    val tocompare = rest.ant.map((_, true)) ::: rest.suc.map((_, false))
    val simpstuff = devinfo.rsis
    def instance(inst: Instlist): Expr = body.subst(bvars, bvars.map(v => inst.subst.getOrElse(v, v)), false, false)
    def search(heutype: Heutype): (List[Instlist], List[Instlist]) = {
      val insts = rest.find_instances(vars, (bodyclauses, bodyclauses.length), tocompare, simpstuff,
                                      devinfo.devinfosysinfo.sysoptions, simpstuff.deasyrules, heutype, true).map(_.instreslist)
      val fresh = insts.filterNot(inst => { val psi = instance(inst); used.contains(psi) || (if (leftp) rest.ant else rest.suc).contains(psi) })
      fresh.partition(inst =>
        if (leftp) prop_closedp(instance(inst) :: rest.ant, rest.suc) else prop_closedp(rest.ant, instance(inst) :: rest.suc))
    }
    val quick = if (heuristicp) search(Closingheutype) else (Nil, Nil)
    val (closing, others) = if (quick._1.nonEmpty) quick else search(Inputheutype)
    (if (heuristicp && closing.nonEmpty) closing else closing ::: others, closing.nonEmpty)
  }

  /** As match_quant_inst_both, giving substitutions of the variables (in their order). */
  def match_quant_subst_both(seq: Seq, pos: Int, phi: Expr, vars: List[Xov], devinfo: Devinfo, used: List[Expr], heuristicp: Boolean): (List[Substlist], Boolean) = {
    val (insts, closingp) = match_quant_inst_both(seq, pos, phi, vars, devinfo, used, heuristicp)
    (insts.map(inst => Substlist(vars, vars.map(inst.subst))), closingp)
  }
}
