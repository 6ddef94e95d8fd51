package kiv.lemmabase

import kiv.expr.Op
import kiv.proof.Seq
import kiv.spec.{Gen, SpecFct}
import kiv.util.Basicfuns.fail
import LemmainfoList.toLemmainfoList

/** Collecting lemmas and rules over the bases of all used specifications. */
trait SpeclemmabaseFctSpeclemmabaseList { this: SpeclemmabaseList =>

  private def allinstbases: List[(String, Instlemmabase)] =
    Speclemmabaselist.flatMap(spb => spb.speclbbases.map((spb.speclbname, _)))

  def get_all_lemmas_from_specbases: List[Lemmainfo0] = allinstbases.flatMap(_._2.instlbbase.thelemmas)
  def get_all_seqlinfos_from_specbases: List[Lemmainfo0] = allinstbases.flatMap(_._2.instlbbase.theseqlemmas)

  /** Each lemma goal of the bases with the specification, instance and lemma it belongs to. */
  def get_eps_lemmagoals_from_specbases: List[(Lemmagoal, (String, String, String))] =
    allinstbases.flatMap { case (specname, ib) =>
      ib.instlbbase.thelemmas.map(li => (li.lemmagoal, (specname, ib.instlbname, li.lemmaname)))
    }

  /** The lemma base of the given instance of the given specification; fails if there is none. */
  def get_speclemmabase(specname: String, instname: String): Lemmabase =
    Speclemmabaselist.find(_.speclbname == specname).getOrElse(throw fail)
      .speclbbases.find(_.instlbname == instname).getOrElse(throw fail).instlbbase

  def get_all_recdefs_from_specbases: List[RecDef] = allinstbases.flatMap(_._2.instlbrecdefs)

  /** The bases without the instances that have no (cut, forward) rules, and without specifications left empty. */
  private def remove_if_empty(rules: Lemmabase => List[Lemmainfo0]): List[Speclemmabase] =
    Speclemmabaselist.map(spb => spb.copy(speclbbases = spb.speclbbases.filter(ib => rules(ib.instlbbase).nonEmpty)))
      .filter(_.speclbbases.nonEmpty)

  def remove_if_empty_cutrules: List[Speclemmabase] = remove_if_empty(_.cutrules_from_base)
  def remove_if_empty_forwardrules: List[Speclemmabase] = remove_if_empty(_.forwardrules_from_base)

  def get_all_gens_from_specbases: List[Gen] = allinstbases.flatMap(_._2.instlbbase.get_all_gens_from_base)

  /** The simplifier rules of all bases, leaving out the hidden ones (see SpecFct.get_hiddens_for_specbase). */
  def get_all_simprules_config(configs: List[(String, List[List[String]])], hiddensimprules: List[List[String]]): List[Lemmainfo0] =
    allinstbases.flatMap { case (specname, ib) =>
      val (hide, hidden) = SpecFct.get_hiddens_for_specbase(specname, ib.instlbname, hiddensimprules)
      ib.instlbbase.get_simprules_base_config(configs, hide, hidden)
    }

  def get_all_simprules(hiddensimprules: List[List[String]]): List[Lemmainfo0] = get_all_simprules_config(Nil, hiddensimprules)

  def get_all_forwardrules_config(configs: List[(String, List[List[String]])]): List[Lemmainfo0] =
    allinstbases.flatMap(_._2.instlbbase.get_forwardrules_base_config(configs))

  def lprds_of_specbases: List[Op] = allinstbases.flatMap(_._2.instlbbase.get_lprds_from_base).distinct
  def sizefcts_of_specs: List[Op] = allinstbases.flatMap(_._2.instlbbase.get_sizefcts).distinct

  /** The sequent of the named lemma in the given instance of the given specification. */
  def get_speclemma_plus(specname: String, instname: String, lemname: String): Seq =
    Speclemmabaselist.find(_.speclbname == specname).getOrElse(throw fail)
      .speclbbases.find(_.instlbname == instname).getOrElse(throw fail)
      .instlbbase.thelemmas.get_lemma(lemname).thelemma

  /** Specification, instance and name of the lemma with the given sequent; fails if there is none. */
  def find_speclemma_plus(seq: Seq): (String, String, String) =
    allinstbases.iterator.flatMap { case (specname, ib) =>
      ib.instlbbase.theseqlemmas.find(_.thelemma == seq).map(li => (specname, ib.instlbname, li.lemmaname))
    }.nextOption().getOrElse(throw fail)
}
