package kiv.simplifier

import kiv.proof.Seq
import kiv.signature.Sigentry
import kiv.util.Basicfuns.fail

trait RewriteFctSeq { self: Seq =>
  /**
   * The key under which the lemma is stored for context rewriting: that of the side it rewrites,
   * with the keys of rw_hash_entry2 in the second mode. Fails for lemmas that are no rewrite rules.
   */
  def select_rewrite_entries(secondp: Boolean): List[Sigentry] = suc match {
    case List(phi) =>
      val l = phi.rw_left
      List(if (secondp) l.rw_hash_entry2 else l.rw_hash_entry)
    case _ => throw fail
  }

  /** A lemma |- t1 = t2 or |- phi <-> psi without premises. */
  def is_weak_rewrite_seq: Boolean = ant.isEmpty && suc.length == 1 && (suc.head.eqp || suc.head.equivp)
}
