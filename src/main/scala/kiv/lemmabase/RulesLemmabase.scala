package kiv.lemmabase

import kiv.expr.{Expr, Op}
import kiv.kivstate.Systeminfo
import kiv.simplifier.Csimpseq
import kiv.spec.{Datasortdef, Gen}
import kiv.util.Primitive.detunion

/** The lemmas of a base that serve as simplifier, forward, cut or elimination rules, and changing them. */
trait RulesLemmabase { self: Lemmabase =>

  def simprules_from_base: List[Lemmainfo0] = theseqlemmas.filter(_.is_simprule)
  def localsimprules_from_base: List[Lemmainfo0] = theseqlemmas.filter(_.is_localsimprule)
  def forwardrules_from_base: List[Lemmainfo0] = theseqlemmas.filter(_.is_forwardrule)
  def localforwardrules_from_base: List[Lemmainfo0] = theseqlemmas.filter(_.is_localforwardrule)
  def cutrules_from_base: List[Lemmainfo0] = theseqlemmas.filter(_.is_cutrule)
  def localcutrules_from_base: List[Lemmainfo0] = theseqlemmas.filter(_.is_localcutrule)

  /**
   * The simplifier rules of the base; hidden names the lemmas to leave out if hide is set, and the
   * only lemmas to use otherwise (an empty list then means all of them).
   */
  def get_simprules_base_config(configs: List[(String, List[List[String]])], hide: Boolean,
                                hidden: List[String]): List[Lemmainfo0] =
    simprules_from_base.filter(li => if (hide) !hidden.contains(li.lemmaname) else hidden.isEmpty || hidden.contains(li.lemmaname))

  /** The generation principles of the base. */
  def get_all_gens_from_base: List[Gen] =
    thelemmas.filter(li => li.lemmagoal.gengoalp && li.weakvalidp).map(_.lemmagoal.goalgen)

  def get_lprds_from_base: List[Op] = extralemmabase.get_specheuinfo_extralemmabase.lessprds
  def get_sizefcts: List[Op] = extralemmabase.get_specheuinfo_extralemmabase.sizeslot

  /** The data type definitions of the specification the base belongs to. */
  def all_datasortdefs_base: List[Datasortdef] = ???

  /** The rewrite rules c(...) = t of the base whose left side has one of the constructors as leading operation. */
  def constr_rewrites_base(constrs: List[Op]): List[((Expr, Expr), Csimpseq)] =
    simprules_from_base.flatMap { li =>
      val seq = li.thelemma
      if (seq.ant.isEmpty && seq.suc.length == 1 && seq.suc.head.eqp) {
        val (l, r) = (seq.suc.head.term1, seq.suc.head.term2)
        val f = if (l.app) l.fct else l
        if (f.instopp && constrs.exists(_ == f.rawop)) List(((l, r), Csimpseq(seq))) else Nil
      } else Nil
    }

  private def change_features(names: List[String], f: Lemmainfo0 => Lemmainfo0): Lemmabase =
    if (names.isEmpty) this
    else copy(thelemmas = thelemmas.map(li => if (names.contains(li.lemmaname)) f(li) else li),
              modifiedlemmas = detunion(modifiedlemmas, names), basemodifiedp = true)

  private def add_feature(names: List[String], feat: String) =
    change_features(names, li => if (li.simpfeatures.contains(feat)) li else li.copy(simpfeatures = li.simpfeatures :+ feat))
  private def del_feature(names: List[String], feat: String) =
    change_features(names, li => li.copy(simpfeatures = li.simpfeatures.filterNot(_ == feat)))

  def add_cut_rules_to_base(names: List[String]): Lemmabase = add_feature(names, "cut")
  def del_cut_rules_to_base(names: List[String]): Lemmabase = del_feature(names, "cut")
  def add_local_cut_rules_to_base(names: List[String]): Lemmabase = add_feature(names, "localcut")
  def del_local_cut_rules_to_base(names: List[String]): Lemmabase = del_feature(names, "localcut")

  /** The elimination rules of the base and of the used specifications. */
  def gen_elimrules(sub_bases: List[Speclemmabase], localp: Boolean): List[kiv.heuristic.Elimrule] = ???

  /** The system info with the local cut rules of this base. */
  def regen_localdlcutrules(sysinfo: Systeminfo): Systeminfo = ???
  /** The system info with the local elimination rules of this base. */
  def regen_localdlelimrules(sysinfo: Systeminfo): Systeminfo = ???
}
