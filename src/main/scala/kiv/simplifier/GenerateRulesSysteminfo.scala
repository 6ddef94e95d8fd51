/*
 * Keeps a systeminfo's current simplifier and forward rules in step with its lemma bases.
 * set_sysinfo_simpstuff is the common sink: the other methods compute add and delete lists for
 * global and local rules and pass them in. Global rules come from the spec lemma bases, filtered
 * by configs and hidden rules. Local rules come from the unit's own base, leaving out the current
 * proof and its transitive users. Cut and elimination rules are recomputed in full, or only when
 * the relevant lemmas changed.
 */
package kiv.simplifier

import kiv.heuristic.CutFct
import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.rewrite.Forwardrules
import kiv.proof.Seq
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.kivstate.Systeminfo
import kiv.project.Devgraph
import kiv.simplifier.GenerateRules.{detdifference_swf, detunion_swf}

trait GenerateRulesSysteminfo {self: Systeminfo =>

  def set_sysinfo_simpstuff(addsimplems : List[SeqWithFeatures], delsimplems : List[SeqWithFeatures],
                            addforwlems : List[Seq], delforwlems : List[Seq],
                            addlocsimplems : List[SeqWithFeatures], dellocsimplems : List[SeqWithFeatures],
                            addlocforwlems : List[Seq], dellocforwlems : List[Seq],
                            base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    val sys_datas = sysdatas;
    val old_datasimp = sys_datas.datasimp;  val svt = old_datasimp.selvt
    val old_simps = sys_datas.datacurrentsimps; val old_locsimps = sys_datas.datacurrentlocsimps
    // Global and local sets are each rebuilt as add ∪ (old − del). Deleting only some of a
    // sequent's features leaves the entry with its remaining features.
    val new_simps = detunion_swf(addsimplems, detdifference_swf(old_simps, delsimplems))
    val new_locsimps = detunion_swf(addlocsimplems, detdifference_swf(old_locsimps, dellocsimplems))
    val all_newsimps = new_locsimps:::new_simps
    val all_addsimps = addlocsimplems:::addsimplems
    val all_delsimps = dellocsimplems:::delsimplems
    // The combined lists place local entries ahead of global ones.
    var data_simp = old_datasimp.remake_simpstuff(all_addsimps, all_delsimps, all_newsimps, sys_datas.datalesspreds)
    val toaddas = all_addsimps flatMap (_.optget_assocrule); val todelas = all_delsimps flatMap (_.optget_assocrule)
    // An assoc rule among the added or deleted simp rules means the assoc/comm function lists may
    // have changed.
    val a_changedp = !toaddas.isEmpty || !todelas.isEmpty
    //simplifier has not changed, assoc/commutativity is stabil. can increment
    
    val old_fws = sys_datas.datacurrentforwards; val old_locfws = sys_datas.datacurrentlocforwards
    val new_forws = detunion(addforwlems, detdifference(old_fws, delforwlems))
    val new_locforws = detunion(addlocforwlems, detdifference(old_locfws, dellocforwlems))
    val all_newforws = new_locforws:::new_forws
    val all_addfws = addlocforwlems:::addforwlems
    // Removes from the deletions any rule still present in a new list. Example: a rule deleted
    // locally but still global stays among the forward rules.
    val all_delfws = detdifference(dellocforwlems:::delforwlems, all_newforws)
    // acilist is read from the remade simplifier data, so the assoc and comm functions reflect the
    // change.
    val acilist = data_simp.dsimplist.acilist
    val assocfcts = fsts(acilist.afcts); val commfcts = fsts(acilist.cfcts)
    // After an assoc change, the forward rules are rebuilt from empty over every current rule;
    // otherwise they are updated incrementally.
    val new_forwrules = if(a_changedp) Forwardrules.null_forwardrules.gen_forwardrules(all_newforws, Nil, assocfcts, commfcts)
    else data_simp.forwardrules.gen_forwardrules(all_addfws, all_delfws, assocfcts, commfcts)

    data_simp = data_simp.copy(forwardrules = new_forwrules)
    val new_datas = sys_datas.copy(datasimp = data_simp,
      datacurrentsimps = new_simps, datacurrentforwards = new_forws,
      datacurrentlocsimps = new_locsimps, datacurrentlocforwards = new_locforws)
    val new_sysinfo = setSysdatas(new_datas)
    new_sysinfo
  }

  /**
   * Adds the lemmas as local rules only. Lemmas named by the current proof or its transitive users
   * are skipped, so none of them becomes a rule.
   */
  def add_sysinfo_simpstuff(simplems : List[Lemmainfo0], forwlems : List[Lemmainfo0], base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    val hidnams = if (current_proofp) proofname::trans_users_of(proofname) else Nil
    
    val ok_simplems = for (linf <- simplems if !(hidnams contains linf.lemmaname)) yield linf.thelemmawithlocalsimpfeatures
    val ok_forwlems = for (linf <- forwlems if !(hidnams contains linf.lemmaname)) yield linf.thelemma

    set_sysinfo_simpstuff(Nil, Nil, Nil, Nil, ok_simplems, Nil, ok_forwlems, Nil, base, dvg)
  }

  /**
   * Mirrors add_sysinfo_simpstuff, with the filtered lemmas passed as local deletions.
   */
  def delete_sysinfo_simpstuff(simplems : List[Lemmainfo0], forwlems : List[Lemmainfo0], base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    val hidnams = if (current_proofp) proofname::trans_users_of(proofname) else Nil
    val ok_simplems = for (linf <- simplems if !(hidnams contains linf.lemmaname)) yield linf.thelemmawithlocalsimpfeatures
    val ok_forwlems = for (linf <- forwlems if !(hidnams contains linf.lemmaname)) yield linf.thelemma
    set_sysinfo_simpstuff(Nil, Nil, Nil, Nil, Nil, ok_simplems, Nil, ok_forwlems, base, dvg)
  }

  def adjust_local_cutelimrules(new_base : Lemmabase) : Systeminfo =
    // Elimination rules are regenerated first, and cut rules are then regenerated on that result.
    new_base.regen_localdlcutrules(new_base.regen_localdlelimrules(this))

  /**
   * Spec projects build from the given base with flag true. Other projects use the default
   * lemmabase with false. The sub bases always come from sysdatas.
   */
  def compute_cutelimrules(base : Lemmabase) : Systeminfo = {
    val sys_datas = sysdatas
    val sub_bases = sys_datas.speclemmabases
    val elimrules = if (is_specpt) base.gen_elimrules(sub_bases, true)
    else Lemmabase.default_lemmabase.gen_elimrules(sub_bases, false)
    val cutrules = if (is_specpt) CutFct.gen_cutrules(base, sub_bases, true)
    else CutFct.gen_cutrules(Lemmabase.default_lemmabase, sub_bases, false)
    setSysdatas(sys_datas.copy(elimrulelist = elimrules, datacutrules = cutrules))
  }

  /**
   * Does a full recompute only if the elimination candidates (name, lemma, elim flag) or the cut
   * lemmas of the changed bases differ. Otherwise it returns this unchanged. Lists are compared in
   * order, so reordering alone also triggers a recompute.
   */
  def adjust_cutelimrules(diff_bases : List[(String, String, Lemmabase, Lemmabase)], base : Lemmabase) : Systeminfo = {
    val old_bases = diff_bases.map(_._3); val new_bases = diff_bases map (_._4)
    val old_linfos = FlatMap((lbase : Lemmabase) => lbase.theseqlemmas : List[Lemmainfo0], old_bases)
    val new_linfos = FlatMap((lbase : Lemmabase) => lbase.theseqlemmas : List[Lemmainfo0], new_bases)
    val old_elims = mapremove((linfo : Lemmainfo0) =>
      if (linfo.thelemma.good_as_elim_rule) (linfo.lemmaname, linfo.thelemma, linfo.is_elimrule) else fail, old_linfos)
    val new_elims = mapremove((linfo : Lemmainfo0) =>
      if (linfo.thelemma.good_as_elim_rule) (linfo.lemmaname, linfo.thelemma, linfo.is_elimrule) else fail, new_linfos)
    if (old_elims!=new_elims) return compute_cutelimrules(base)

    val old_cuts = mapremove((linfo : Lemmainfo0) =>
      if (linfo.is_cutrule) linfo.thelemma else fail, old_linfos)
    val new_cuts = mapremove((linfo : Lemmainfo0) =>
      if (linfo.is_cutrule) linfo.thelemma else fail, new_linfos)
    if (old_cuts!=new_cuts) return compute_cutelimrules(base)
    return this
  }

  //goes through local simp and forward rules, checks which of them is not available, and updates systeminfo
  def adjust_local_sysinfo_simpstuff(base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    // Module projects keep their systeminfo unchanged.
    if (is_modulept) return this
    val loc_simps = base.localsimprules_from_base
    val loc_forws = base.localforwardrules_from_base
    val hidnams1 = if (current_proofp) proofname::trans_users_of(proofname) else Nil
    // With useonlyprovedlocalsp set, lemmas in all_trans_unproved(base) are hidden as well.
    val hidnams = if(sysoptions.useonlyprovedlocalsp)
                    detunion(hidnams1, all_trans_unproved(base))
                  else hidnams1
    val new_locsimps = mapremove((linf : Lemmainfo0) =>
      if (hidnams contains (linf.lemmaname)) fail else linf.thelemmawithlocalsimpfeatures, loc_simps)
    val new_locforws = mapremove((linf : Lemmainfo0) =>
      if (hidnams contains (linf.lemmaname)) fail else linf.thelemma, loc_forws)
    val sys_datas = sysdatas
    val old_locsimps = sys_datas.datacurrentlocsimps;
    val old_locforws = sys_datas.datacurrentlocforwards
    val old_globsimps = sys_datas.datacurrentsimps; val old_globforws = sys_datas.datacurrentforwards
    val addlocsimplems0 = detdifference_swf(new_locsimps, old_locsimps)
    val dellocsimplems0 = detdifference_swf(old_locsimps, new_locsimps)
    val addlocforwlems0 = detdifference(new_locforws, old_locforws)
    val dellocforwlems0 = detdifference(old_locforws, new_locforws)
    // Local forward rules already among the global forward rules are dropped from both the add and
    // delete lists. This leaves the global copy untouched.
    val addlocforwlems = detdifference(addlocforwlems0, old_globforws)
    val dellocforwlems = detdifference(dellocforwlems0, old_globforws)
    //keep only the features that the global rule for the same sequent does not already have
    val addlocsimplems = addlocsimplems0 flatMap (loc => {
      val globfeatures = old_globsimps flatMap (glob => if (loc.seq == glob.seq) glob.features else Nil)
      val resfeatures = detdifference(loc.features, globfeatures)
      if (resfeatures.nonEmpty) List(new SeqWithFeatures(loc.seq, resfeatures)) else Nil
    })
    val dellocsimplems = dellocsimplems0 flatMap (loc => {
      val globfeatures = old_globsimps flatMap (glob => if (loc.seq == glob.seq) glob.features else Nil)
      val resfeatures = detdifference(loc.features, globfeatures)
      if (resfeatures.nonEmpty) List(new SeqWithFeatures(loc.seq, resfeatures)) else Nil
    })
    // Spec projects regenerate local cut and elimination rules before the rule update.
    val sysinfo1 = if (is_specpt) adjust_local_cutelimrules(base)
                   else this
    sysinfo1.set_sysinfo_simpstuff(Nil, Nil, Nil, Nil,
                                   addlocsimplems, dellocsimplems,
                                   addlocforwlems, dellocforwlems, base, dvg)
  }

  /**
   * Recomputes every global rule from all sub bases and leaves local rules unchanged. Cut and
   * elimination rules are recomputed in full first.
   */
  def adjust_global_sysinfo_simpstuff(base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    val sys_datas = sysdatas; val sub_bases = sys_datas.speclemmabases
    val configs = sys_datas.dataconfigs; val hiddensimprules = sys_datas.hiddensimprules
    val new_simps = sub_bases.get_all_simprules_config(configs, hiddensimprules).map (_.thelemmawithglobalsimpfeatures)
    val old_simps = sys_datas.datacurrentsimps
    val add_simps = GenerateRules.detdifference_swf(new_simps, old_simps)
    val del_simps = GenerateRules.detdifference_swf(old_simps, new_simps)
    val new_forws = sub_bases.get_all_forwardrules_config(configs).map (_.thelemma)
    val old_forws = sys_datas.datacurrentforwards
    val add_forws = detdifference(new_forws, old_forws)
    val del_forws = detdifference(old_forws, new_forws)
    val sysinfo1 = compute_cutelimrules(base)
    sysinfo1.set_sysinfo_simpstuff(add_simps, del_simps, add_forws, del_forws, Nil, Nil, Nil, Nil, base, dvg)
  }

  def adjust_global_sysinfo_simpstuff_switch(base : Lemmabase, diffspecbases : List[(Speclemmabase,Speclemmabase)], dvg : Devgraph) : Systeminfo= {
    // Map2 pairs the old and new instance bases by position. Each tuple takes the spec name from
    // the new base and the instance name from the old one.
    val diff_bases = FlatMap((old_new_specbase : (Speclemmabase, Speclemmabase)) => {val oldspecbase = old_new_specbase._1; val newspecbase = old_new_specbase._2
                                                  val newspecname = newspecbase.speclbname; val oldinstbases =  oldspecbase.speclbbases
                                                  val newinstbases =  newspecbase.speclbbases;
                                                  Map2((x : Instlemmabase, y : Instlemmabase) =>
                                                       (newspecname, x.instlbname, x.instlbbase, y.instlbbase), oldinstbases, newinstbases)}, diffspecbases)
    val (add_simps, del_simps, add_forws, del_forws) = GenerateRules.adjust_global_sysinfo_simpstuff_diffrules(diff_bases,
                                                                                                               Nil, Nil, Nil, Nil,
                                                                                                               sysdatas.dataconfigs, sysdatas.hiddensimprules)
    // Cut and elimination rules are recomputed only if the changed bases affect them.
    val sysinfo1 = adjust_cutelimrules(diff_bases, base)
    sysinfo1.set_sysinfo_simpstuff(add_simps, del_simps, add_forws, del_forws, Nil, Nil, Nil, Nil, base, dvg)
  }

    //goes through local and global simp and forward rules, checks which of them is not available anymore or not included
  //anymore, and updates systeminfo
  def adjust_sysinfo_simpstuff(base : Lemmabase, dvg : Devgraph) : Systeminfo = {
    // Module projects get the global update only.
    if (is_modulept) return adjust_global_sysinfo_simpstuff(base, dvg)
    val sys_datas = sysdatas
    val sub_bases = sys_datas.speclemmabases
    // Here local rules are filtered only by the hidden proof names, and their diffs are passed in
    // without removing features the global rules already have.
    val hidnams = if (current_proofp) proofname::trans_users_of(proofname) else Nil
    val configs = sys_datas.dataconfigs; val hiddensimprules = sys_datas.hiddensimprules
    val new_simps = sub_bases.get_all_simprules_config(configs, hiddensimprules).map(_.thelemmawithglobalsimpfeatures)
    val old_simps = sys_datas.datacurrentsimps
    val add_simps = detdifference_swf(new_simps, old_simps)
    val del_simps = detdifference_swf(old_simps, new_simps)
    val new_forws = sub_bases.get_all_forwardrules_config(configs) map (_.thelemma)
    val old_forws = sys_datas.datacurrentforwards
    val add_forws = detdifference(new_forws, old_forws)
    val del_forws = detdifference(old_forws, new_forws)
    val old_locsimps = sys_datas.datacurrentlocsimps; val loc_simps = base.localsimprules_from_base
    val new_locsimps = mapremove((linf : Lemmainfo0) =>
      if (hidnams contains (linf.lemmaname)) fail
      else linf.thelemmawithlocalsimpfeatures, loc_simps)
    val old_locforws = sys_datas.datacurrentlocforwards; val loc_forws = base.localforwardrules_from_base
    val new_locforws = mapremove((linf : Lemmainfo0) =>
      if (hidnams contains (linf.lemmaname)) fail else linf.thelemma, loc_forws)
    val sysinfo1 = compute_cutelimrules(base)
    sysinfo1.set_sysinfo_simpstuff(add_simps, del_simps, add_forws, del_forws,
                                   detdifference_swf(new_locsimps, old_locsimps),
                                   detdifference_swf(old_locsimps, new_locsimps),
                                   detdifference(new_locforws, old_locforws),
                                   detdifference(old_locforws, new_locforws), base, dvg)
  }
}
