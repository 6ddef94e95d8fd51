package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.simplifier.Forwardsimpinfo
import kiv.util.Typeerror

/**
 * Builds the tests and rules of the calculus rules that work on one formula of a sequent, from a
 * predicate on that formula and a function computing the new formulas. Positions count from 1;
 * a rule without argument works on the first formula its predicate accepts.
 */
object RuleGenerator {

  private def side(loc: Fmaloc, seq: Seq): List[Expr] = if (loc.leftlocp) seq.ant else seq.suc

  /** The first position on the side whose formula gets an ok test result, with that result; a test that fails is no ok one. */
  private def first_ok(fmas: List[Expr], test: Expr => Testresult): Option[(Int, Testresult)] =
    fmas.iterator.zipWithIndex.map { case (phi, i) => (i + 1, kiv.util.Basicfuns.orl(test(phi), Notestres)) }.find(_._2.oktestresp)

  /** The position given by the argument: an empty argument means the first formula of the side. */
  def getFmaPos(loc: Fmaloc, arg: Rulearg): Fmapos =
    if (arg.emptyargp) Fmapos(loc, 1)
    else if (arg.fmaposargp) {
      if (arg.thefmapos.theloc != loc)
        throw Typeerror(List("Formula position on the wrong side of the sequent"))
      arg.thefmapos
    }
    else throw Typeerror(List("Rule argument is no formula position: " + arg.getClass.getSimpleName))

  private def arg_pos_ok(loc: Fmaloc, seq: Seq, arg: Rulearg): Option[Fmapos] =
    if (arg.emptyargp) { if (side(loc, seq).nonEmpty) Some(Fmapos(loc, 1)) else None }
    else if (arg.fmaposargp && arg.thefmapos.theloc == loc &&
             arg.thefmapos.thepos >= 1 && arg.thefmapos.thepos <= side(loc, seq).length) Some(arg.thefmapos)
    else None

  /* ---- tests with a predicate on the formula ---- */

  def gen_test_left(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.ant.exists(pred(_, devinfo))) Oktestres else Notestres

  def gen_test_right(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.suc.exists(pred(_, devinfo))) Oktestres else Notestres

  private def gen_test_arg(loc: Fmaloc, pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) { if (side(loc, seq).take(1).exists(pred(_, devinfo))) Oktestres else Notestres }
    else arg_pos_ok(loc, seq, arg) match {
      case Some(fpos) if pred(seq.select_fpos(fpos), devinfo) => Oktestres
      case _ => Notestres
    }

  def gen_test_arg_left(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg(Leftloc, pred)(seq, goalinfo, devinfo, arg)

  def gen_test_arg_right(pred: (Expr, Devinfo) => Boolean)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg(Rightloc, pred)(seq, goalinfo, devinfo, arg)

  /* ---- tests whose predicate gives a test result (e.g. the simplifier rules it used) ---- */

  def gen_test_left_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    first_ok(seq.ant, pred(_, seq, goalinfo, devinfo)).map(_._2).getOrElse(Notestres)

  def gen_test_right_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    first_ok(seq.suc, pred(_, seq, goalinfo, devinfo)).map(_._2).getOrElse(Notestres)

  private def gen_test_arg_testres(loc: Fmaloc, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) first_ok(side(loc, seq).take(1), pred(_, seq, goalinfo, devinfo)).map(_._2).getOrElse(Notestres)
    else arg_pos_ok(loc, seq, arg) match {
      case Some(fpos) => pred(seq.select_fpos(fpos), seq, goalinfo, devinfo)
      case None => Notestres
    }

  def gen_test_arg_left_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg_testres(Leftloc, pred)(seq, goalinfo, devinfo, arg)

  def gen_test_arg_right_testres(pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    gen_test_arg_testres(Rightloc, pred)(seq, goalinfo, devinfo, arg)

  /* ---- tests on both sides; the predicate gets the side ---- */

  def gen_test_both_ext(pred: (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    first_ok(seq.ant, pred(Leftloc, _, seq, goalinfo, devinfo)).map(_._2)
      .orElse(first_ok(seq.suc, pred(Rightloc, _, seq, goalinfo, devinfo)).map(_._2)).getOrElse(Notestres)

  def gen_test_arg_both_ext(pred: (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult)(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) gen_test_both_ext(pred)(seq, goalinfo, devinfo)
    else if (arg.fmaposargp) arg_pos_ok(arg.thefmapos.theloc, seq, arg) match {
      case Some(fpos) => pred(fpos.theloc, seq.select_fpos(fpos), seq, goalinfo, devinfo)
      case None => Notestres
    }
    else Notestres

  /* ---- rules without argument: find the position, then apply the rule with argument ---- */

  def gen_rule_left(name: String, pred: (Expr, Devinfo) => Boolean, rule_arg: RuleArgFun)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = RuleIO.get_position(seq.ant, name, pred(_, devinfo))
    rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(Fmapos(Leftloc, pos)))
  }

  def gen_rule_right(name: String, pred: (Expr, Devinfo) => Boolean, rule_arg: RuleArgFun)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = RuleIO.get_position(seq.suc, name, pred(_, devinfo))
    rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(Fmapos(Rightloc, pos)))
  }

  private def gen_rule_testres(loc: Fmaloc, name: String, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, rule_arg: RuleArgFun)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    first_ok(side(loc, seq), pred(_, seq, goalinfo, devinfo)) match {
      case Some((pos, res)) => rule_arg(seq, goalinfo, res, devinfo, Fmaposarg(Fmapos(loc, pos)))
      case None => throw Typeerror(List("Rule " + name + " is not applicable"))
    }

  def gen_rule_left_testres(name: String, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, rule_arg: RuleArgFun)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_testres(Leftloc, name, pred, rule_arg)(seq, goalinfo, testres, devinfo)

  def gen_rule_right_testres(name: String, pred: (Expr, Seq, Goalinfo, Devinfo) => Testresult, rule_arg: RuleArgFun)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    gen_rule_testres(Rightloc, name, pred, rule_arg)(seq, goalinfo, testres, devinfo)

  /** The antecedent is searched first, then the succedent. */
  def gen_rule_both_ext(name: String, pred: (Fmaloc, Expr, Seq, Goalinfo, Devinfo) => Testresult, rule_arg: RuleArgFun)(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    first_ok(seq.ant, pred(Leftloc, _, seq, goalinfo, devinfo)) match {
      case Some((pos, res)) => rule_arg(seq, goalinfo, res, devinfo, Fmaposarg(Fmapos(Leftloc, pos)))
      case None => gen_rule_testres(Rightloc, name, pred(Rightloc, _, _, _, _), rule_arg)(seq, goalinfo, testres, devinfo)
    }

  /* ---- rules with argument: replace the formula by each new formula, one premise each ---- */

  /**
   * The formula at the argument's position is replaced by each formula the modify function gives
   * (computed from the formula and the rest of the sequent); every new formula makes one premise,
   * in which it stands first on its side.
   */
  def gen_rule_arg_nosplit(loc: Fmaloc, name: String, modify: (Expr, Seq, Devinfo) => List[Expr])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = getFmaPos(loc, arg)
    val phi = seq.select_fpos(fpos)
    val newfmas = modify(phi, seq.remove_fpos(fpos), devinfo)
    val prems = newfmas.map(seq.repl(fpos, _))
    val tree = TreeConstrs.mkvtree(seq, prems, Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos), Fmaposrestarg(fpos), testres)
  }

  def gen_l_rule_arg_nosplit(name: String, modify: (Expr, Seq, Devinfo) => List[Expr])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_arg_nosplit(Leftloc, name, modify)(seq, goalinfo, testres, devinfo, arg)

  def gen_r_rule_arg_nosplit(name: String, modify: (Expr, Seq, Devinfo) => List[Expr])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_arg_nosplit(Rightloc, name, modify)(seq, goalinfo, testres, devinfo, arg)

  /**
   * As gen_rule_arg_nosplit, for modify functions that also rename variables apart: each new
   * formula comes with old and new variables, and the premise holds the formula with the old
   * variables renamed to the new ones.
   */
  def gen_rule_rename_arg_nosplit(loc: Fmaloc, name: String, modify: (Expr, Seq, Devinfo) => List[(Expr, List[Xov], List[Xov])])(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult =
    gen_rule_arg_nosplit(loc, name, (phi: Expr, rest: Seq, d: Devinfo) =>
      modify(phi, rest, d).map { case (fma, olds, news) => if (olds.isEmpty) fma else fma.replace(olds, news, true) })(seq, goalinfo, testres, devinfo, arg)

  /* ---- proving side conditions ---- */

  /**
   * Whether fma follows from the antecedent of the sequent: it is true or one of the antecedent
   * formulas, or (with simplifyp) the simplifier proves the sequent ant |- fma; then the result
   * carries the simplifier rules used.
   */
  def logic_test_uniform(fma: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, simplifyp: Boolean): Testresult =
    if (fma == kiv.signature.GlobalSig.true_op || seq.ant.contains(fma)) Oktestres
    else if (!simplifyp) Notestres
    else kiv.util.Basicfuns.orl({
      val testseq = Seq(seq.ant, List(fma))
      val sysinfo = devinfo.devinfosysinfo
      val simpstuff = sysinfo.sysdatas.datasimp
      val testinfo = goalinfo.setAntfmainfos(testseq.ant.map(_ => Fmainfo.default_fmainfo(true)))
                             .setSucfmainfos(List(Fmainfo.default_fmainfo(false)))
      val (tree, used, _, _, _) =
        testseq.simplifySequent(testinfo, simpstuff, sysinfo.sysoptions, new Forwardsimpinfo(simpstuff.forwardrules, Nil), false, false)
      if (tree.prems.isEmpty) Simplifierresult(used) else Notestres
    }, Notestres)

  /* ---- update ---- */

  /**
   * The goalinfos of the premises of a rule step. A rule that computed them gives them in its
   * rest argument; otherwise each premise gets the goal's info, its formula infos rotated like the
   * formula the rule worked on and fitted to the premise's formulas (new formulas at the front
   * get default infos), and the number of the premise it is (fromrule, from 1).
   */
  def generic_update_fun(tree: Tree, goalinfo: Goalinfo, restarg: Rulerestarg): List[Goalinfo] = {
    restarg match {
      case Newinfosrestarg(infos) => return infos
      case Ginfosrestarg(infos) => return infos
      // lemma premises come first, then the simplified (unfolded) goal's premises
      case Simplifierrestarg(lemginfos, _, simpginfo) =>
        return lemginfos ::: fit_prems(tree.prems.drop(lemginfos.length), simpginfo)
      case PLUnfoldrestarg(_, lemginfos) =>
        return lemginfos ::: fit_prems(tree.prems.drop(lemginfos.length), goalinfo)
      case _ =>
    }
    val rotinfo = restarg match {
      case Fmaposrestarg(fpos) => goalinfo.rotate_fmapos(fpos)
      case Screstarg(fpos, _, _) => goalinfo.rotate_fmapos(fpos)
      case Asgrenrestarg(fpos, _) => goalinfo.rotate_fmapos(fpos)
      case Fmaposlistrestarg(fposes) => goalinfo.rotate_info(fposes)
      case _ => goalinfo
    }
    fit_prems(tree.prems, rotinfo).zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1) }
  }

  /**
   * One goalinfo per premise: the given one, for main goals with its formula infos fitted to the
   * premise's formulas (surplus infos are dropped from the front, missing ones added there).
   */
  def fit_prems(prems: List[Seq], goalinfo: Goalinfo): List[Goalinfo] = {
    def fit(infos: List[Fmainfo0], len: Int, leftp: Boolean): List[Fmainfo0] =
      if (infos.length == len) infos
      else if (infos.length > len) infos.drop(infos.length - len)
      else List.fill(len - infos.length)(Fmainfo.default_fmainfo(leftp)) ::: infos
    prems.map(prem =>
      if (goalinfo.goaltype != Maingoaltype) goalinfo
      else goalinfo.setAntfmainfos(fit(goalinfo.antfmainfos, prem.ant.length, true))
                   .setSucfmainfos(fit(goalinfo.sucfmainfos, prem.suc.length, false)))
  }
}
