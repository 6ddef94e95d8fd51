/*
 * Checks whether letting the current proof use some lemmas would create a circular dependency
 * between lemmas. The checks run over a graph that maps each lemma name to the lemmas it uses. The
 * graph is built from the base's `thelemmas`, and that list comes in through the self-type on
 * `Lemmabase`. `detect_cycle_fail_some` runs two independent checks: the transitive users recorded
 * in `Systeminfo`, and `DetectCycle` over that graph. It reports a clash through
 * `print_error_anyfail`.
 */
package kiv.lemmabase

import kiv.fileio.GlobalFileDirNames
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait DetectCycleLemmabase {
  this: Lemmabase =>

  def has_cycle_base : List[String] = {
    DetectCycle.detect_any_circle_lemmas(thelemmas, thelemmas)
  }

  /**
   * A lemma that is not weakly valid gets an empty edge list, so its recorded uses can never close
   * a cycle.
   */
  def lemmagraph : List[(String, List[String])] = thelemmas.map((x => (x.lemmaname, if (x.weakvalidp) x.usedlemmas else List[String]())))

  def get_cyclical_lemmas_for_current_proof(lem_names : List[String], lemname : String) : List[String] = {
    val graph = lemmagraph
    DetectCycle.detect_cycle(lemname, lem_names, graph)
  }

  def lemmas_cyclic_for_current_proofp(lem_names : List[String], lemname : String) : Boolean =
    // This is true only for a non-empty cycle list; if the lookup fails, `orl` falls back to
    // false.
    orl(get_cyclical_lemmas_for_current_proof(lem_names, lemname).nonEmpty, false)

  // Fails if either the lemma hierarchy or the cycle detection finds a cycle through the current proof.
  def detect_cycle_fail_some(lem_names : List[String], sysinfo : Systeminfo) : Unit = {
    // Both checks are skipped when no proof name is set.
    if (GlobalFileDirNames.empty_name != sysinfo.proofname) {
      // This holds the proof itself plus every lemma that transitively uses it. Adding any of
      // these to `lem_names` would make the proof depend on itself.
      val trans_lems = sysinfo.proofname::sysinfo.trans_users_of(sysinfo.proofname)
      // The flag records whether the cycle lookup returned normally; `orl`'s fallback gives
      // `(false, Nil)`.
      val cyc_ocp = orl({val x = get_cyclical_lemmas_for_current_proof(lem_names, sysinfo.proofname); (true, x)}, (false, List[String]()))
      // This is the hierarchy check. For example, if proof `p` is used by `q`, then using `q`
      // gives overlap.
      if (!disjoint(trans_lems, lem_names)) {
        if (cyc_ocp._1) print_error_anyfail(lformat("Using lemmas ~A in proof ~A would lead to a ~\n                                                          cycle by ~%~A.", lem_names, sysinfo.proofname, cyc_ocp._2))
        else print_error_anyfail(lformat("Using lemmas ~A in proof ~A would lead to a cycle.~2%However, ~\n                          DETECT-CYCLE says there is no cycle. Users are: ~2%~A", lem_names, sysinfo.proofname, trans_lems))
      }
      // This runs independently of the hierarchy test above and reports a cycle found only by the
      // detection.
      if (cyc_ocp._1) print_error_anyfail(lformat("Using lemmas ~A in proof ~A would lead to a cycle by ~%~A.~2%However, ~\n                          the lemma hierarchy says there is no cycle. Users are: ~2%~A", lem_names, sysinfo.proofname, cyc_ocp._2, trans_lems))
    }
  }

  def detect_cycle_fail(lem_name : String, sysinfo : Systeminfo) : Unit = detect_cycle_fail_some(List(lem_name), sysinfo)

}
