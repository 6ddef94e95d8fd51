package kiv.tl

import kiv.expr.{Alw, Expr, Laststep, Varprogexpr}
import kiv.expr.Exprfuns.{mkimp, mkneg}
import kiv.gui.Edit
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.prog.{Comp, Skip, While}
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.rule._
import kiv.util.Basicfuns

/**
 * The loop rule for while loops in temporal formulas of the antecedent: the run of
 * [: vl | while phi do alpha] (Fmafmaposarg of an invariant INV and the loop's position, or an
 * Fmaarg of INV for the first loop) is abstracted by INV. The loop unwinds into
 * phi and [: vl | skip; alpha; while phi do alpha] or not phi and [: vl | skip], so with INV at
 * the start of every iteration its run ends in INV:
 *   Gamma |- INV, Delta;
 *   INV, phi, [: vl | skip; alpha] |- \G (last -> INV);
 *   INV, not phi, [: vl | skip] |- \G (last -> INV);
 *   Gamma, \G (last -> INV) |- Delta   (the loop stays in Gamma).
 */
object Whileloop {

  private def loopp(phi: Expr): Boolean = phi match {
    case Varprogexpr(_, _: While) => true
    case _ => false
  }

  private def loop_pos(seq: Seq, arg: Rulearg): Fmapos = {
    val poses =
      if (arg.fmafmaposargp()) List(arg.thefmapos).filter(p => p.theloc.leftlocp && p.thepos >= 1 && p.thepos <= seq.ant.length)
      else seq.ant.indices.map(i => Fmapos(Leftloc, i + 1)).toList
    poses.find(p => loopp(seq.select_fpos(p))).getOrElse(Basicfuns.fail)
  }

  private def invargp(arg: Rulearg): Boolean = (arg.fmaargp() || arg.fmafmaposargp()) && arg.thefma.fmap

  def tlwhile_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    Basicfuns.orl({ loop_pos(seq, Emptyarg); Oktestres }, Notestres)

  def tlwhile_l_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
    if (invargp(arg)) Basicfuns.orl({ loop_pos(seq, arg); Oktestres }, Notestres) else Notestres

  /** Asks for the invariant of the first loop. */
  def tlwhile_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val fpos = loop_pos(seq, Emptyarg)
    val unitinfo = devinfo.get_unitinfo
    val inv = Edit.read_fma_plus("Invariant", Prettyprint.lformat("Enter the invariant of ~A.", seq.select_fpos(fpos)),
                                 unitinfo.unitinfosysinfo, seq.vars, unitinfo.unitinfocursig, true, false)
    tlwhile_l_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(inv, fpos))
  }

  def tlwhile_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    if (!invargp(arg)) Basicfuns.fail
    val fpos = loop_pos(seq, arg)
    val inv = arg.thefma
    val (vl, phi, alpha) = seq.select_fpos(fpos) match {
      case Varprogexpr(vl, While(bxp: Expr, prog)) => (vl, bxp, prog)
      case _ => Basicfuns.fail
    }
    val endinv = Alw(mkimp(Laststep, inv))
    val prems = List(Seq(seq.ant, inv :: seq.suc),
                     Seq(List(inv, phi, Varprogexpr(vl, Comp(Skip, alpha))), List(endinv)),
                     Seq(List(inv, mkneg(phi), Varprogexpr(vl, Skip)), List(endinv)),
                     Seq(endinv :: seq.ant, seq.suc))
    Ruleresult("tlwhile abstract", TreeConstrs.mkvtree(seq, prems, Text("tlwhile abstract")), Refineredtype,
               Fmafmaposarg(inv, fpos), Emptyrestarg, testres)
  }
}
