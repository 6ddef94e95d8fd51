package kiv.tlrule

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Oldstatevarsinfo
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rule._
import kiv.simplifier.Csimprule
import kiv.util.{Basicfuns, Primitive}

/** Builds the temporal logic rules that replace one formula by the formulas of new premises. */
object TLRuleGenerator {

  /**
   * A new premise: its formula, whether the premise holds the formula alone (the rest of the
   * sequent is dropped), whether the formula goes to the other side of the sequent, and old state
   * variables that new variables of later steps must avoid.
   */
  case class TLPremise(tlpremfma: Expr, tlpremonlyp: Boolean, tlpremoppositep: Boolean, tlpremoldstatevars: List[Xov] = Nil)

  /** The new premises of a rule step and the simplifier rules (declarations) it used. */
  case class TlRuleResult(tlpremises: List[TLPremise], tlusedrules: List[Csimprule])

  /** Set while an old proof is replayed with the older form of the rules. */
  var oldversion: Boolean = false

  /**
   * The rule with argument: the modify function gets the formula at the argument's position, the
   * rest of the sequent and the goalinfo with that formula's info rotated to the front; each
   * premise it returns replaces the formula (see TLPremise).
   */
  def gen_tlrule_arg(name: String, modify: (Expr, Seq, Goalinfo, Devinfo) => TlRuleResult, withdefinednessp: Boolean)
                    (seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val fpos = if (arg.emptyargp) Fmapos(if (seq.ant.nonEmpty) Leftloc else Rightloc, 1) else arg.thefmapos
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val rotinfo = goalinfo.rotate_fmapos(fpos)
    val TlRuleResult(prems, used) = modify(phi, restseq, rotinfo, devinfo)
    val leftp = fpos.theloc.leftlocp
    val oldvars = Basicfuns.orl(goalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    val (seqs, infos) = prems.map { prem =>
      val onleftp = if (prem.tlpremoppositep) !leftp else leftp
      val rest = if (prem.tlpremonlyp) Seq(Nil, Nil) else restseq
      val pseq = if (onleftp) Seq(prem.tlpremfma :: rest.ant, rest.suc) else Seq(rest.ant, prem.tlpremfma :: rest.suc)
      val info0 = RuleGenerator.fit_prems(List(pseq), rotinfo).head
      val info = if (prem.tlpremoldstatevars.isEmpty) info0
                 else info0.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(Primitive.detunion_eq(oldvars, prem.tlpremoldstatevars)))
      (pseq, info)
    }.unzip
    val tree = TreeConstrs.mkvtree(seq, seqs, Text(name))
    Ruleresult(name, tree, Refineredtype, Fmaposarg(fpos),
               Newinfosrestarg(infos.zipWithIndex.map { case (gi, i) => gi.setFromrule(i + 1) }),
               if (used.isEmpty) testres else Simplifierresult(used))
  }
}
