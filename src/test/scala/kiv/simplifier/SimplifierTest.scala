/*
 * Runs the simplifier on small sequents over the nat-mult signature and checks which premises
 * remain; an empty list means the goal was closed. Each goal is parsed and simplified inside that
 * signature, with no data simplification rules and no forward rules, so only the simplifier's own
 * propositional and equation handling can act.
 */
package kiv.simplifier

import kiv.kivstate.Options
import kiv.parser.Parse
import kiv.proof.{Fmainfo, Goalinfo, Seq}
import kiv.rewrite.Forwardrules
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.PredefSpecs
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The simplifier on small goals, with no rewrite rules of a specification. */
class SimplifierTest {
  private lazy val sig: Currentsig = PredefSpecs.nat_mult.specsignature.toCurrentsig

  private def seq(s: String): Seq = Parse.parse_seq(s, Nil, sig)

  /** The premises the simplifier leaves of the goal. */
  private def simplify(s: String): List[Seq] = GlobalSig.withCurrentSig(sig, () => {
    val goal = seq(s)
    // One default formula info per formula, flagged true in the antecedent and false in the
    // succedent, so the info lists have the same lengths as the sequent's sides.
    val info = Goalinfo.default_goalinfo.setAntfmainfos(goal.ant.map(_ => Fmainfo.default_fmainfo(true)))
      .setSucfmainfos(goal.suc.map(_ => Fmainfo.default_fmainfo(false)))
    val (tree, _, _, _, _) = goal.simplifySequent(info, Datasimpstuff.datanosimp, Options.default_options,
      Forwardsimpinfo(Forwardrules.null_forwardrules, Nil), false, false)
    tree.prems
  })

  @Test def closesPropositionallyValidGoals(): Unit = {
    for (s <- List("n < m ∧ m = n ⊦ m = n", "n < m ⊦ n < m ∨ m = n", "⊦ n = n", "⊦ ∀ n. n = n", "n < m, ¬ n < m ⊦"))
      assertEquals(Nil, simplify(s), s)
  }

  @Test def reducesTheRestAndInsertsEquations(): Unit = {
    assertEquals(List(seq("⊦ n < m")), simplify("⊦ (n < m ∧ true) ∨ false"))
    assertEquals(List(seq("⊦ n < m")), simplify("⊦ ¬ (n < m → m < n) ∨ n < m"))
    // The equation n = 0 is put into the succedent and then dropped, but 0 + m = m stays open
    // because no rewrite rules are given.
    assertEquals(List(seq("⊦ 0 + m = m")), simplify("n = 0 ⊦ n + m = m"))
  }
}
