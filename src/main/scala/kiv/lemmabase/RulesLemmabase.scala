package kiv.lemmabase

import kiv.expr.{Expr, Op, Xov}
import kiv.heuristic.{CutFct, Elimrule}
import kiv.kivstate.{ConfigFct, Systeminfo}
import kiv.simplifier.Csimpseq
import kiv.spec.{Datasortdef, Gen}
import kiv.util.Primitive.{detunion, detunionmap}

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

  /**
   * The forward rules of the base after the simplifier configs "forward add <feature>" and
   * "forward delete <feature>", in their order: the lemmas with the feature become forward rules,
   * or stop being ones.
   */
  def get_forwardrules_base_config(configs: List[(String, List[List[String]])]): List[Lemmainfo0] = {
    val forws = ConfigFct.get_config_simp(configs).filter(c =>
      c.length > 2 && c.head == "forward" && List("add", "delete").contains(c(1)))
    theseqlemmas.filter(li => forws.foldLeft(li.is_forwardrule)((fw, c) =>
      if (li.simpfeatures.contains(c(2))) c(1) == "add" else fw))
  }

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

  /**
   * The elimination rule of an elimination lemma  ... |- (v1 = t1 and ... and vn = tn) <-> ...:
   * it eliminates the terms ti (over their variables) by the new variables vi. None for a lemma of
   * another form.
   */
  private def elimrule_of(li: Lemmainfo0, localp: Boolean, spec_name: String, inst_name: String): Option[Elimrule] = {
    val seq = li.thelemma
    if (seq.suc.length != 1 || !seq.suc.head.equivp) None
    else {
      val eqs = seq.suc.head.fma1.split_conjunction
      if (eqs.isEmpty || !eqs.forall(e => e.eqp() && e.term1.xovp)) None
      else {
        val terms = eqs.map(_.term2)
        Some(Elimrule(li, terms, detunionmap((t: Expr) => t.free, terms), eqs.map(_.term1.asInstanceOf[Xov]),
                      localp, spec_name, inst_name))
      }
    }
  }

  private def elimlemmas(base: Lemmabase): List[Lemmainfo0] =
    base.theseqlemmas.filter(li => li.is_elimrule || li.is_varelimrule)

  /** The elimination rules of the base (if localp) and of the used specifications. */
  def gen_elimrules(sub_bases: List[Speclemmabase], localp: Boolean): List[Elimrule] =
    (if (localp) elimlemmas(this).flatMap(elimrule_of(_, true, "", "")) else Nil) :::
      sub_bases.flatMap(sb => sb.speclbbases.flatMap(ib =>
        elimlemmas(ib.instlbbase).flatMap(elimrule_of(_, false, sb.speclbname, ib.instlbname))))

  /** The system info with the local cut rules of this base (those of the used specifications stay). */
  def regen_localdlcutrules(sysinfo: Systeminfo): Systeminfo =
    sysinfo.setSysdatas(sysinfo.sysdatas.copy(datacutrules =
      CutFct.gen_cutrules(this, sysinfo.sysdatas.speclemmabases, sysinfo.is_specpt)))

  /** The system info with the local elimination rules of this base (those of the used specifications stay). */
  def regen_localdlelimrules(sysinfo: Systeminfo): Systeminfo =
    sysinfo.setSysdatas(sysinfo.sysdatas.copy(elimrulelist =
      (if (sysinfo.is_specpt) gen_elimrules(Nil, true) else Nil) ::: sysinfo.sysdatas.elimrulelist.filterNot(_.localp)))
}
