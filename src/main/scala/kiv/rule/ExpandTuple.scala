/*
 * Test functions only check that a free tuple-typed variable exists or that the argument names
 * one. The rule without argument picks the first such variable and delegates to the argument
 * version, which substitutes a constructor of fresh component variables into every formula and
 * records the chosen variable.
 */
package kiv.rule

import kiv.expr.{Expr, InstOp, Type, Variables, Xov}
import kiv.expr.ExprConstrs.mkap
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.signature.GlobalSig.mktupconstr
import kiv.util.Typeerror

/**
 * Expands a free variable of a tuple type: it is replaced everywhere by the tuple of new
 * variables of the component types.
 */
object ExpandTuple {

  /**
   * Both argument kinds go through this check: the term must be a variable, of tuple type, and
   * free in the sequent.
   */
  private def tuplevarp(seq: Seq, v: Expr): Boolean = v.xovp && v.typ.tupletypep && seq.free.contains(v)

  def expand_tuple_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.free.exists(v => v.typ.tupletypep)) Oktestres else Notestres

  def expand_tuple_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (arg.emptyargp) expand_tuple_test(seq, goalinfo, devinfo)
    else if (arg.termargp() && tuplevarp(seq, arg.theterm)) Oktestres
    else if (arg.varargp() && tuplevarp(seq, arg.thevar)) Oktestres
    else Notestres

  /** Without argument the first free variable of a tuple type is expanded. */
  def expand_tuple_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val v = seq.free.find(_.typ.tupletypep).getOrElse(throw Typeerror(List("No variable of a tuple type")))
    expand_tuple_rule_arg(seq, goalinfo, testres, devinfo, Termarg(v))
  }

  def expand_tuple_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val v0 = if (arg.emptyargp) seq.free.find(_.typ.tupletypep).getOrElse(throw Typeerror(List("No variable of a tuple type")))
             else if (arg.varargp()) arg.thevar else arg.theterm
    // Unlike the argument test, freeness in the sequent is not checked here, only that it is a
    // tuple-typed variable.
    if (!v0.xovp || !v0.typ.tupletypep) throw Typeerror(List("expand tuple needs a variable of a tuple type"))
    val v = v0.asInstanceOf[Xov]
    val vsort = v.typ
    val comptypes = vsort.typeargs
    // One fresh variable per component type, avoiding the variables of the sequent; a pair type
    // gives two.
    val newvars = Variables.get_new_vars_for_types(comptypes, comptypes.map(_ => false), seq.vars, seq.allvars, true)
    val tuple = mkap(InstOp(mktupconstr(comptypes.length), Type.mkfuntype(comptypes, vsort)), newvars)
    val prem = Seq(seq.ant.map(_.subst(List(v), List(tuple), false, false)), seq.suc.map(_.subst(List(v), List(tuple), false, false)))
    val tree = TreeConstrs.mkvtree(seq, List(prem), Text("expand tuple"))
    // Records the chosen variable, so a replay expands the same one.
    Ruleresult("expand tuple", tree, Refineredtype, Termarg(v), Emptyrestarg, testres)
  }
}
