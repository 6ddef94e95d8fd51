/*
 * Lets the user list, add and remove lemmas as cut rules and as local cut rules in the current
 * unit's lemma base, mostly through selection dialogs. Each interactive command filters and sorts
 * the candidate lemmas, shows a multichoice list, maps the returned positions back to lemma names
 * and passes them to a matching "_arg" method. The "_arg" methods rebuild the base, set the
 * base-modified flag, call restore_line and store a copied unit info through put_unitinfo, so they
 * can also be called directly with names. The show commands end in an anyfail output call, which
 * is why their result type is Nothing.
 */
package kiv.command

import kiv.gui.IOFunctions._
import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import kiv.lemmabase.Instlemmabase
import kiv.lemmabase.Speclemmabase
import kiv.lemmabase.SpeclemmabaseList._
import kiv.printer.Prettyprint.xformat

import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait CutRulesDevinfo { self: Devinfo =>
	/**
	 * Sorts the local cut rules by name and formats one per line with indentation; an empty set is
	 * reported as an error instead, and both branches end through an anyfail call.
	 */
	def devinput_show_local_cut_rules : Nothing = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			val cut_linfos = base.localcutrules_from_base
			val str = xformat("~%~{~3T~A~^~%~}", format_lemmanames(cut_linfos.sortBy(_.lemmaname), true))
			if (cut_linfos.isEmpty) print_error_anyfail("You don't have any local cut rules.") else print_info_anyfail("the local cut rules ", str)
	}

	/**
	 * Unlike the plain cut rule variant, the system info is rebuilt from the new base so that its
	 * local DL cut rules match the changed base before the modified flag is set.
	 */
	def devinput_add_local_cut_rule_arg(cut_names : List[String]) : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			val new_base = base.add_local_cut_rules_to_base(cut_names)
			val new_sysinfo = new_base.regen_localdlcutrules(sysinfo)
			//to make sure that the local cut rules are stored
			val new_sysinfo1 = new_sysinfo.setBasemodifiedp(true)
			new_sysinfo1.restore_line
			self.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo1, unitinfobase = new_base))
	}
	
	def devinput_add_local_cut_rule : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			// Only specification units are accepted; otherwise print_error_fail reports the error.
			if(!sysinfo.is_specpt) print_error_fail("This command is applicable for specifications only.")
			// Candidates are lemmas usable as cut rules that are neither local cut rules already
			// nor copied; a copied lemma is never offered, even if good_as_cut_rule holds.
			val linfos0 = base.theseqlemmas.filterNot(x =>
					(!x.thelemma.good_as_cut_rule || x.is_localcutrule || x.is_copied_lemma))
			val linfos1 = linfos0.sortBy(x => x.lemmaname)    
			if(linfos1.isEmpty) print_error_fail("No (more) lemmas to add as local cut rules.")
			val nams=format_lemmanames(linfos1, true)
			val res=OutputFunctions.print_multichoice_list(
					"Select the lemmas you want to add to the cut rules.",nams)
			// The dialog returns 1-based positions, so choosing 1 yields linfos1(0), the first
			// name in sorted order; the shown names and linfos1 must keep the same order.
			val na_to_add=res._1.map(x => linfos1(x-1).lemmaname) 
			devinput_add_local_cut_rule_arg(na_to_add)
	}
	
	def devinput_delete_from_local_cut_rules_arg(del_cutna:List[String]) : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			val new_base = base.del_local_cut_rules_to_base(del_cutna)
			val new_sysinfo = new_base.regen_localdlcutrules(sysinfo)
			//to make sure that the local cut rules are stored
			val new_sysinfo1 = new_sysinfo.setBasemodifiedp(true)
			new_sysinfo1.restore_line
			self.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo1, unitinfobase = new_base))
	}
	
	def devinput_delete_from_local_cut_rules : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			if(!sysinfo.is_specpt) print_error_fail("This command is not applicable.")
			// Candidates come from thelemmas here, while the add command draws on theseqlemmas.
			val cut_lems = base.thelemmas.filter(_.is_localcutrule).sortBy(_.lemmaname) 
			if(cut_lems.isEmpty)
				print_error_fail("You don't have any local cut rules anyway.")
				// These lines are not part of the if above; they run after the emptiness check.
				val nams=format_lemmanames(cut_lems, sysinfo.is_specpt)
				val res=OutputFunctions.print_multichoice_list(
						"Select the lemmas you want to delete from the local cut rules.",nams)
				val del_nams=res._1.map(x => cut_lems(x-1).lemmaname) 
				devinput_delete_from_local_cut_rules_arg(del_nams)
	}

	/**
	 * For the current specification's own module, cut rules come from the live base and inst_name
	 * is not used; otherwise the stored spec lemma base named spec_name is looked up, then its
	 * instantiation named inst_name, whose base supplies the cut rules.
	 */
	def devinput_show_cut_rules_arg(spec_name : String, inst_name : String) : Nothing = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			val datas = sysinfo.sysdatas
			// the current specification's own base is not among the stored spec lemma bases
			val cut_linfos = if (sysinfo.is_specpt && spec_name == datas.modulename) base.cutrules_from_base
			else find((instlb : Instlemmabase) =>
			instlb.instlbname == inst_name,
			find((lb: Speclemmabase) => lb.speclbname == spec_name, datas.speclemmabases).speclbbases).instlbbase.cutrules_from_base
			val str = xformat("~%~{~3T~A~^~%~}", format_lemmanames(cut_linfos.sortBy(_.lemmaname), true))
			print_info_anyfail("the cut rules ", str)
	}

	def devinput_show_cut_rules : Nothing = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			val datas = sysinfo.sysdatas
			val speclbases = datas.speclemmabases
			// For a specification, the live base is put first as a spec lemma base under the
			// module name with one default instantiation; bases without cut rules are then
			// dropped.
			val all_spe_bases = if (sysinfo.is_specpt) Speclemmabase(
					datas.modulename,List(Instlemmabase.default_instlemmabase(base)) )::speclbases  else speclbases
					val all_ne_bases = all_spe_bases.remove_if_empty_cutrules
					if(all_ne_bases.isEmpty) print_error_fail("You don't have any cut rules.")
					val spec_pos = select_speclemmabase_name(all_ne_bases, "", _.instlbbase.cutrules_from_base,true)._1
					val spec_lems = all_ne_bases(spec_pos-1)
					val spec_bases = spec_lems.speclbbases
					val spec_name = spec_lems.speclbname
					// With exactly one instantiation no dialog is shown and position 1 is used;
					// otherwise the button list also returns a 1-based position.
					val inst_pos = if (1 == spec_bases.length) 1 else OutputFunctions.print_buttonlist(
							"Instlemmabase","Select the instantiation.",spec_bases .map(_.instlbname) )._1 
							devinput_show_cut_rules_arg(spec_name, spec_bases(inst_pos - 1).instlbname) 
	}

	def devinput_add_cut_rule_arg(cut_names : List[String]) : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			// Plain cut rules only change the base and the modified flag; the system info is not
			// rebuilt here, unlike the local variant.
			val new_base = base.add_cut_rules_to_base(cut_names)
			val new_sysinfo = sysinfo.setBasemodifiedp(true)
			new_sysinfo.restore_line
			self.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo, unitinfobase = new_base))
	}

	def devinput_add_cut_rule : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			if(!sysinfo.is_specpt) print_error_fail("This command is applicable on specifications only.")
			// Same filter as for local cut rules, but it excludes lemmas that are already cut
			// rules.
			val linfos0 = base.theseqlemmas.filterNot(x =>
					(!x.thelemma.good_as_cut_rule || x.is_cutrule || x.is_copied_lemma))
			val linfos1 = linfos0.sortBy(x => x.lemmaname)    
			if(linfos1.isEmpty) print_error_fail("No (more) lemmas to add as cut rules.")
			val nams=format_lemmanames(linfos1, sysinfo.is_specpt)
			val res=OutputFunctions.print_multichoice_list(
					"Select the lemmas you want to add to the cut rules.",nams)
			val na_to_add=res._1.map(x => linfos1(x-1).lemmaname) 
			devinput_add_cut_rule_arg(na_to_add)
	}

	def devinput_delete_from_cut_rules_arg(del_cutna:List[String]) : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			val new_base = base.del_cut_rules_to_base(del_cutna)
			val new_sysinfo = sysinfo.setBasemodifiedp(true)
			new_sysinfo.restore_line
			self.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo, unitinfobase = new_base))
	}

	def devinput_delete_from_cut_rules : Devinfo = {
			val unit_info = self.get_unitinfo
			val sysinfo = unit_info.unitinfosysinfo
			val base = unit_info.unitinfobase
			if(!sysinfo.is_specpt) print_error_fail("This command is applicable on specifications only.")
			// Candidates come from thelemmas and are sorted by name, so dialog positions map into
			// cut_lems.
			val cut_lems = base.thelemmas.filter(_.is_cutrule).sortBy(_.lemmaname) 
			if(cut_lems.isEmpty)
				print_error_fail("You don't have any cut rules anyway.")
				// These lines are not part of the if above; they run after the emptiness check.
				val nams=format_lemmanames(cut_lems, sysinfo.is_specpt)
				val res=OutputFunctions.print_multichoice_list(
						"Select the lemmas you want to delete from the cut rules.",nams)
				val del_nams=res._1.map(x => cut_lems(x-1).lemmaname) 
				devinput_delete_from_cut_rules_arg(del_nams)
	}
}
