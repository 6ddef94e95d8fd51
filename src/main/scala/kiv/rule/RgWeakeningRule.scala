package kiv.rule

import kiv.expr.{Expr, RGFma}
import kiv.expr.FormulaFct.mk_t_f_imp
import kiv.gui.Edit
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text, Tree, TreeConstrs}
import kiv.util.Typeerror

/**
 * Weakens the rely and the guarantee of a rely-guarantee formula in the succedent: the goal
 * ant |- [: vl | R, G, I, p] post, suc is proved by proving (as formulas over x, x' and x'',
 * without the context) |- R -> R1 (the new formula holds for every environment step of the old
 * rely) and |- G1 -> G (every step the new guarantee allows the old one allows), and then the
 * goal with the formula's rely R1 and guarantee G1 that the user gives. Invariant, run condition,
 * program, postcondition and exceptions stay. The argument is the formula position with the new
 * rely and guarantee (Fmaposargarg of a Fmalistarg).
 */
object RgWeakeningRule extends Rule("rg weakening", Set(Maingoaltype)) {
  private def arg_ok(seq: Seq, args: Rulearg): Boolean = args match {
    case Fmaposargarg(Fmapos(Rightloc, pos), Fmalistarg(List(rely, guar))) =>
      pos >= 1 && pos <= seq.suc.length && seq.suc(pos - 1).RGFmap && rely.fmap && guar.fmap
    case _ => false
  }

  def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (seq.suc.exists(_.RGFmap)) Oktestres else Notestres
  def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    if (arg_ok(seq, args)) Oktestres else Notestres
  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)

  /** Asks for the new rely and guarantee of the first rely-guarantee formula of the succedent. */
  def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = RuleIO.get_position(seq.suc, name, _.RGFmap)
    val unitinfo = devinfo.get_unitinfo
    def read(what: String): Expr =
      Edit.read_fma_plus("rg weakening", "Enter the new " + what + ".", unitinfo.unitinfosysinfo, seq.vars,
                         unitinfo.unitinfocursig, true, false)
    val rely = read("rely")
    val guar = read("guarantee")
    noninteractiveApply(seq, goalinfo, testres, devinfo, Fmaposargarg(Fmapos(Rightloc, pos), Fmalistarg(List(rely, guar))))
  }

  def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    if (!arg_ok(seq, args)) throw Typeerror(List("rg weakening needs a rely-guarantee formula of the succedent and a new rely and guarantee"))
    val fpos = args.thefmapos
    val List(rely, guar) = args.therulearg.thefmalist
    val phi = seq.select_fpos(fpos).asInstanceOf[RGFma]
    val newphi = phi.RGFma(phi.vl, rely, guar, phi.inv, phi.optrun, phi.prog, phi.fma, phi.exceptions)
    val prems = List(Seq(Nil, List(mk_t_f_imp(phi.rely, rely))), Seq(Nil, List(mk_t_f_imp(guar, phi.guar))), seq.repl(fpos, newphi))
    val tree = TreeConstrs.mkvtree(seq, prems, Text(name))
    Ruleresult(name, tree, Refineredtype, args, Fmaposrestarg(fpos), testres)
  }
}
