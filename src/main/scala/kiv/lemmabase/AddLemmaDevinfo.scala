package kiv.lemmabase

import kiv.communication.StringInputValidator
import kiv.fileio.{GlobalFileDirNames, LoadFct}
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.proof.Seq
import kiv.spec.Theorem
import kiv.spec.TheoremList._
import kiv.util.{Basicfuns, Primitive}
import kiv.util.Basicfuns.orl

trait AddLemmaDevinfo {  self: Devinfo =>

  def devinput_add_some_lemmas_arg(the_seqs: List[Theorem]): Devinfo = {
    val unit_info = get_unitinfo
    var sysinfo = unit_info.unitinfosysinfo
    val old_base = unit_info.unitinfobase
    val dvg = devinfodvg
    // a proof may be loaded: a lemma made of a node of its tree is added to the base (MakeLemmaDevinfo)

    val ex_names = old_base.thelemmas.map(_.lemmaname)
    val ex_linfos = old_base.theseqlemmas
    ex_linfos.warn_about_existing_lemmas(the_seqs)
    val ex_seqs: List[Seq] = ex_linfos.map(_.thelemma)
    // Theorems whose sequent already exists in the base are dropped. If none remain, the call
    // fails with Basicfuns.fail.
    val goo_seqs0 = if (ex_seqs.isEmpty) the_seqs else the_seqs.filterNot(x => ex_seqs.contains(x.theoremseq))
    val _ = if (goo_seqs0.isEmpty) throw Basicfuns.fail
    // Adding into an empty lemmabase takes a fast path: the lemmas are
    // added without checks and the lemmabase is not sorted.
    val doit_fast = old_base.thelemmas.isEmpty && goo_seqs0 != Nil &&
      goo_seqs0.forall(_.theoremname == goo_seqs0.head.theoremname) && !Primitive.has_duplicates(goo_seqs0)

    // Renaming uses the "th-" prefix against the names in the old base.
    val goo_seqs = goo_seqs0.new_names_for_theorems("th-", ex_names)

    var new_base = old_base.add_lemmas(goo_seqs, doit_fast, sysinfo)
    // Sorting runs only on the checked path.
    new_base = if (doit_fast) new_base else new_base.sort_lemmas_base(sysinfo.sysoptions)
    // Simp data is recomputed only when is_specpt holds. The context rewrite step needs both the
    // old and the new base, so old_base must not be replaced earlier.
    sysinfo = if (sysinfo.is_specpt) sysinfo.adjust_local_sysinfo_simpstuff(new_base, dvg) else sysinfo
    sysinfo = sysinfo.setBasemodifiedp(true)
    sysinfo = sysinfo.compute_lemma_hierarchy_sysinfo(new_base)
    sysinfo = sysinfo.adjust_context_rewrite_sysinfo_base(old_base, new_base)

    val devinfo1 = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo, unitinfobase = new_base))
    devinfo1.dlg_send_current_theorembase
    devinfo1
  }

  def devinput_load_new_lemmas: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    var base0 = unit_info.unitinfobase
    val dvg = devinfodvg
    sysinfo.check_proofstate()
    val dir_name = sysinfo.sysdatas.moduledirectory
    lformat("~A~A",dir_name.truename,GlobalFileDirNames.sequents_file_name)
    // reload the lemmabase if necessary
    val (relop, base1) = base0.reload_lemmabase_if_necessary(Some(csig))
    // base1 is passed to the loader even when no reload happened.
    val devinfo1 = if (relop) set_devinfobase(base1) else this
    // load new theorems
    val res = LoadFct.load_theorems_from_sequents_til_ok(Some(base1), csig, sysinfo.sysunitname,
                                                        sysinfo.sysdatas.moduledirectory,
                                                        sysinfo.sysoptions, dvg, Nil, Nil)
    // If adding fails, the user is told no new theorems were found. A reloaded base still counts
    // as a result; otherwise the failure is passed on.
    orl(devinfo1.devinput_add_some_lemmas_arg(res), {
	  Basicfuns.show_info("No new theorems were found in your sequents file.")
	  if (relop) devinfo1 else throw Basicfuns.fail
	})
  }

  def devinput_generateLemmaVariants(name: String, varianttype: String): Devinfo = {
    val unit_info = this.get_unitinfo
    val base = unit_info.unitinfobase
    val lemma = base.thelemmas.get_lemma(name)
    // Any other variant type raises a MatchError.
    val variants = varianttype match {
      case "Reduce" => lemma.variantsReduce
      case "CNF" => lemma.variantsCNF
      case "CritPair" =>
        // The lemma itself is excluded from its own critical-pair partners.
        val partner_lemmas = this.get_all_lemmas_devinfo_flags(List("criticalpair")).diff(List(lemma))
        lemma.variantsCritPairs(partner_lemmas)
    }
    if (variants.isEmpty) {
      Basicfuns.show_info("No lemma variants could be generated.")
      return this
    }

    val select_set: List[(String, Theorem)] = for (v <- variants) yield (xpp(v.theoremseq), v)

    val selected_variants = DialogFct.select_set("Select generated lemma variants", "Lemma Variants", select_set)
    var lemma_names = base.thelemmas.map(x => x.lemmaname)

    // sets the name for each generated and selected variant
    val named_variants = for (lemma <- selected_variants) yield {
      val gen_name = lemma.theoremname
      val label = "Enter an unique name for the generated lemma variant or use the default name:\n" + xpp(lemma.theoremseq)
      val validator = new NewLemmaNameInputValidator(lemma_names)
      val new_name = DialogFct.read_input_validate("Name generated lemma variants", label, true, validator, Some(gen_name))
      // Each chosen name is added to the taken names, so later variants in the same dialog cannot
      // reuse it.
      lemma_names = new_name :: lemma_names
      lemma.setTheoremname(new_name)
    }

    this.devinput_add_some_lemmas_arg(named_variants)

  }

  case class NewLemmaNameInputValidator(existing_lemmas: List[String]) extends StringInputValidator {
    override def validate(name: String): (String, String) = {
      // A taken name is rejected by throwing. An accepted name comes back with an empty second
      // component.
      if (existing_lemmas.contains(name)) throw new Exception("Lemmabase contains already a lemma with the name: " + name)
      else (name, "")
    }
  }

}
