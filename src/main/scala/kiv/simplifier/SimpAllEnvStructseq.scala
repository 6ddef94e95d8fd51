package kiv.simplifier

import kiv.expr.Expr
import kiv.kivstate.Options
import kiv.util.SimpOverflow

trait SimpAllEnvStructseq { self: Structseq =>
  /**
   * Simplifies phi with this sequent as side formulas, after inserting the equations ins_eqs.
   * Returns whether the run was aborted (too many rules), and the simplified formula (phi itself
   * if nothing applied), the used rules, the forwarded formulas and the dropped equations.
   */
  def simplify_expr_ext(phi: Expr, ins_eqs: List[Expr], antp: Boolean, discp: Boolean, dlprogp: Boolean,
                        simpstuff: Datasimpstuff, forwardsimpinfo: Forwardsimpinfo,
                        opts: Options): (Boolean, (Expr, List[Csimprule], List[Expr], List[Expr])) = {
    val usedenv = SimpUsedEnv.emptySimpUsedEnv(forwardsimpinfo.alreadyforwardedfmas, true, simpstuff.selvt,
                                              opts.alwaysusecongruenceclosurep)
    simpstuff.dsimplist.maybe_install_rewrite_functions
    forwardsimpinfo.theforwardrules.maybe_install_forward_functions
    val phi0 = if (ins_eqs.isEmpty) phi else {
      val ins = usedenv.insert_eq_fma(phi, ins_eqs, dlprogp)
      if (ins == null) phi else ins
    }
    val expenv = SimpExpEnv(this, antp, true, true, true, 1, usedenv, env_dlprogp = dlprogp)
    val res = try expenv.simplify_expr0_toplevel(phi0, Nil) catch { case SimpOverflow => null }
    (usedenv.rulesprinted, (if (res == null) phi0 else res, usedenv.usedrules, usedenv.alreadyforwarded, usedenv.dropeqs))
  }
}
