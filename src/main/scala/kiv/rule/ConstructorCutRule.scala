package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Lcntexinfo
import kiv.kivstate.Devinfo
import kiv.lemmabase.SpeclemmabaseList
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.simplifier.Csimpgen
import kiv.spec.Gen
import kiv.util.Basicfuns.orl
import kiv.util.{Primitive, Typeerror}

/**
 * Case distinction over the constructors of a variable's type: one premise per constructor,
 * assuming that the variable is built by it (with new variables for the arguments; see
 * ConstructorCutFct.mk_constructor_cut). The goalinfos record the new variables of each cut so
 * that they are not cut again.
 */
object ConstructorCutRule {

  private def all_gens(devinfo: Devinfo): List[Gen] =
    SpeclemmabaseList.toSpeclemmabaseList(devinfo.devinfosysinfo.sysdatas.speclemmabases).get_all_gens_from_specbases :::
      devinfo.devinfobase.get_all_gens_from_base

  private def cutvarp(seq: Seq, devinfo: Devinfo, v: Expr): Boolean =
    v.xovp && seq.free.contains(v) && (v.typ.tupletypep || Structure.find_gens(all_gens(devinfo), v.typ).nonEmpty)

  def constructor_cut_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    orl(if (seq.free.exists(cutvarp(seq, devinfo, _))) Oktestres else Notestres, Notestres)

  def constructor_cut_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) constructor_cut_test(seq, goalinfo, devinfo)
    else if (arg.termargp()) orl(if (cutvarp(seq, devinfo, arg.theterm)) Oktestres else Notestres, Notestres)
    else Notestres

  /** Without argument the first free variable of a generated type is cut. */
  def constructor_cut_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val v = seq.free.find(cutvarp(seq, devinfo, _)).getOrElse(throw Typeerror(List("No variable for a constructor cut")))
    constructor_cut_rule_arg(seq, goalinfo, testres, devinfo, Termarg(v))
  }

  def constructor_cut_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!arg.termargp()) throw Typeerror(List("constructor cut needs the variable to cut"))
    val v = arg.theterm
    val (cuts, optgen) = ConstructorCutFct.mk_constructor_cut(v, seq, goalinfo, all_gens(devinfo), devinfo.devinfosysinfo)
    val prems = cuts.map { case (cutfma, _) => Seq(cutfma :: seq.ant, seq.suc) }
    val oldpairs = orl(goalinfo.get_goal_heuristic_info("constructor cut").cutvarlist, Nil)
    val infos = RuleGenerator.fit_prems(prems, goalinfo).zip(cuts).zipWithIndex.map { case ((gi, (cutfma, _)), i) =>
      val newvars = Primitive.detdifference_eq(cutfma.free, seq.free)
      gi.set_goal_heuristic_info("constructor cut", Lcntexinfo((v.asInstanceOf[Xov], newvars) :: oldpairs)).setFromrule(i + 1)
    }
    val tree = TreeConstrs.mkvtree(seq, prems, Text("constructor cut"))
    // the generated-by clause cut by is kept in the step's history, where replay finds the cases
    Ruleresult("constructor cut", tree, Refineredtype, Termarg(v), Newinfosrestarg(infos),
               optgen.map(gen => Simplifierresult(List(Csimpgen(gen)))).getOrElse(testres))
  }
}
