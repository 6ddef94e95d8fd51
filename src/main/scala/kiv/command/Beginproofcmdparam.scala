package kiv.command

import kiv.proof.Tree

/**
 * How to begin (or continue) the proof of a lemma: its name, whether an existing proof is
 * continued, whether this happens without asking, whether heuristics are off, and the proof tree
 * to begin with (if not the stored one).
 */
case class Beginproofcmdparam(beginproofname: String, beginproofcontinuep: Boolean, beginproofsilentp: Boolean,
                              beginproofheuristicsoffp: Boolean, beginproofopttree: Option[Tree])
