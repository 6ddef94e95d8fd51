/*
 * Commands to view, add and remove features on the theorems of the current development. The view
 * command collects the features of every loaded specification's lemma base and lists the theorems
 * that carry a chosen one. The add and delete commands ask for a feature and then pick theorems by
 * dialog, and hand the chosen names to their `_arg` variants. Those variants rewrite the current
 * unit's lemma base through `get_unitinfo`/`put_unitinfo` and mark both the base and the sysinfo
 * as modified.
 */
package kiv.command

import kiv.kivstate.Devinfo
import kiv.project.Specname
import kiv.util.Basicfuns.print_warning_fail
import kiv.printer.Prettyprint.{xformat, lformat}
import kiv.gui.IOFunctions.{print_long_info, format_lemmanames, format_goal_trunc}
import kiv.lemmabase.{Lemmainfo0, Speclemmabase}
import kiv.gui.OutputFunctions.{print_multichoice_list, print_buttonlist}
import kiv.gui.DialogFct.select_elem
import kiv.util.Primitive.{detunion, mapremove}
import kiv.util.Basicfuns.fail
import kiv.util.ListFct.sort_strings

trait FeaturesDevinfo {
// The self-type supplies `devinfobases`, `devinfounits`, `get_unitinfo` and `put_unitinfo` from
// `Devinfo`.
self: Devinfo =>

   def devinput_view_feature = {
      val spec_bases = devinfobases
      // Each entry is reduced to its name plus one lemma base. If none of its spec lemma bases has
      // the entry's own name, `fail` is reached, so `mapremove` yields no pair for that entry.
      val lo_bases = mapremove((x:(String, List[(String, List[String])], List[Speclemmabase])) =>
				  {val sp_bases = x._3.filter(y => x._1 == y.speclbname)
				   if(sp_bases.isEmpty) fail
				   // a loaded specification's base is the one it has now, with the changes not yet saved
				   (x._1, devinfounits.find(_.unitinfoname == Specname(x._1)).fold(sp_bases.head.speclbbases.head.instlbbase)(_.unitinfobase))},
				  spec_bases)
      // Features are merged with `detunion` across all chosen bases, so a feature shared by
      // several specifications shows up once in the button list.
      val feats = lo_bases.foldLeft(List():List[String])((res, x) => detunion(res, x._2.all_features_base))
      if(feats.isEmpty) print_warning_fail("Currently you haven't loaded any theorems with features.")
      val sel = print_buttonlist("View Feature", "View which feature?", sort_strings(feats))._2
      // Each hit is paired with its specification name so the listing can show where the theorem
      // lives, e.g. "lem (spec): goal" with the goal cut by `format_goal_trunc(8, …)`.
      val lems = lo_bases.flatMap(x => mapremove((linfo:Lemmainfo0) => if(linfo.linfo_has_feature(sel)) (x._1, linfo) else fail, x._2.thelemmas))
      val lbl = lformat("Feature ~A ", sel)
      print_long_info(lbl, lformat("~%"),
		      lems.map(x => xformat("~A (~A): ~A", x._2.lemmaname, x._1, format_goal_trunc(8, x._2.lemmagoal))))
      // Nothing is returned after the listing is printed; the command ends through `fail`.
      fail
   }

   // Only names in `lems` that match a lemma get the feature. All of `lems` are still merged into
   // `modifiedlemmas`, and the unit is stored back with base and sysinfo flagged modified.
   def devinput_add_feature_arg(feature:String, lems:List[String]) = {
	val unit_info = get_unitinfo
	val sysinfo = unit_info.unitinfosysinfo
	val base = unit_info.unitinfobase
	// `copied` is checked before any state is touched, so a rejected call leaves the unit
	// unchanged.
	if(feature == "copied")
	   print_warning_fail("The feature `copied' is special and cannot be added. (It is automatically set when a theorem is copied with `Theorems Copy'.)")
	val new_seqbase = base.theseqlemmas.filterNot(_.linfo_has_feature(feature))
	val new_linfos =  base.thelemmas map (x => if(lems.contains(x.lemmaname)) x.add_feature_linfo(feature) else x)
	val new_base = base.copy(basemodifiedp = true, modifiedlemmas = detunion(base.modifiedlemmas, lems), thelemmas = new_linfos)
        val sysinfo1 = sysinfo.setBasemodifiedp(true)
	put_unitinfo(unit_info.copy(unitinfobase = new_base,
				    unitinfosysinfo = sysinfo1))
    }

    def devinput_add_feature = {
	val unit_info = get_unitinfo 
	val sysinfo = unit_info.unitinfosysinfo
	val base = unit_info.unitinfobase
	val features = base.all_features_base
	val buts = features.map(x => (x, x))
	// Only features already present somewhere in this base are offered.
	val feature = select_elem("Feature", "Add which feature? (Note: `copied' cannot be added.)", buts, true)
	if(feature == "copied")
	   print_warning_fail("The feature `copied' is special and cannot be added. (It is automatically set when a theorem is copied with `Theorems Copy'.)")
	// Candidates are the sequent lemmas that do not yet have the feature. They are sorted by name
	// so that list positions match the displayed names.
	val goo_lems0 = base.theseqlemmas.filterNot(_.linfo_has_feature(feature))
	val goo_lems = goo_lems0.sortBy(_.lemmaname)
	val nams = format_lemmanames(goo_lems, sysinfo.is_specpt)
	val res = print_multichoice_list("Add the feature for which theorems?", nams)
	// selected indices are 1-based
	val sel_nams = res._1.map(x => goo_lems(x - 1).lemmaname)
	devinput_add_feature_arg(feature, sel_nams)
   }

    // Mirrors the add variant, calling `delete_feature_linfo` on each lemma whose name is in
    // `lems`.
    def devinput_delete_feature_arg(feature:String, lems:List[String]) = {
	val unit_info = get_unitinfo
	val sysinfo = unit_info.unitinfosysinfo
	val base = unit_info.unitinfobase
        if(feature == "copied")
	   print_warning_fail("The feature `copied' is special and can be deleted only with `Edit Theorem' for one theorem at a time.")
	val new_seqbase = base.theseqlemmas.filterNot(_.linfo_has_feature(feature))
	val new_linfos =  base.thelemmas map (x => if(lems.contains(x.lemmaname)) x.delete_feature_linfo(feature) else x)
	val new_base = base.copy(basemodifiedp = true, modifiedlemmas = detunion(base.modifiedlemmas, lems), thelemmas = new_linfos)
        val sysinfo1 = sysinfo.setBasemodifiedp(true)
	put_unitinfo(unit_info.copy(unitinfobase = new_base,
				    unitinfosysinfo = sysinfo1))
    }

    def devinput_delete_feature = {
	val unit_info = get_unitinfo 
	val sysinfo = unit_info.unitinfosysinfo
	val base = unit_info.unitinfobase
	val features = base.all_features_base
	val feature = print_buttonlist("Remove Feature", "Remove which feature?", features)._2
        if(feature == "copied")
	   print_warning_fail("The feature `copied' is special and can be deleted only with `Edit Theorem' for one theorem at a time.")
	// Unlike adding, candidates come from all of `thelemmas` that already carry the feature.
	val goo_lems0 = base.thelemmas.filter(_.linfo_has_feature(feature))
	val goo_lems = goo_lems0.sortBy(_.lemmaname)
	val nams = format_lemmanames(goo_lems, sysinfo.is_specpt)
	val res = print_multichoice_list("Delete the feature for which theorems?", nams)
	// selected indices are 1-based
	val sel_nams = res._1.map(x => goo_lems(x - 1).lemmaname)
	devinput_delete_feature_arg(feature, sel_nams)
    }

}
