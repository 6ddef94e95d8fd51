package kiv.simplifier

/**
 * Debug switches of the simplifier, set from the options at the start of a simplifier run and
 * reset at its end, and the limits of a run.
 */
object GlobalSimpOpts {
  var simp_debug_success: Boolean = false
  var simp_debug_fail: Boolean = false
  var simp_debug2: Boolean = false
  var simp_debuggin: Boolean = false
  var simp_debugging: Boolean = false
  var simp_debuginseq: Boolean = false
  var simp_debug_conds_print: Boolean = false
  var simp_debug_conds_rec: Boolean = false
  var simp_debug_conds_failed: Boolean = false
  var simp_debug_fwdconds_print: Boolean = false
  var simp_debug_fwdconds_rec: Boolean = false
  var simp_debug_fwdconds_failed: Boolean = false

  /** The most rule applications in one simplifier run; more are taken as a loop. */
  var simp_max_used: Int = 10000

  /**
   * When a simplified formula gives no new literals, new others and dls go straight to the done
   * part instead of being rewritten again.
   */
  var moveToDoneWhenNoLiterals: Boolean = true
}
