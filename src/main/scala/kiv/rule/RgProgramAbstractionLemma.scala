package kiv.rule

import kiv.instantiation.Substlist
import kiv.proof.Seq

/** Abstraction by a rely-guarantee lemma: spec and instance, lemma name, its sequent and the substitution. */
case class RgProgramAbstractionLemma(optspecinst: Option[(String, String)], lemmaname: String, lemma: Seq,
                                     subst: Substlist) extends RgProgramAbstraction
