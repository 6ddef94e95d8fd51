/*
 * Reads and updates the state of the current development unit inside an immutable Devinfo. Each
 * read goes through get_unitinfo, which looks up the unit named by currentUnit in devinfounits and
 * fails when no unit is current. Each update copies that Unitinfo with one part changed and stores
 * it again through put_unitinfo, returning a new Devinfo. The trait also queues Cosi commands and
 * reads flags from the project configuration strings.
 */
package kiv.kivstate

import kiv.project._
import kiv.proof.{Tree, Goalinfo, Seq, Treewininfo}
import kiv.util.{Basicfuns, ListFct, MoreStringFct, Usererror}

import kiv.rule.KivRules.get_any_rule
import kiv.signature.GlobalSig
import kiv.lemmabase._
import kiv.fileio.Project
import kiv.printer.Prettyprint
import kiv.communication._
import kiv.util.Primitive.find
trait DevinfoFctDevinfo{ self: Devinfo =>

   /**
    * Clears the current unit first when it is among those removed, so currentUnit never names a
    * dropped unitinfo. An empty list returns an equal Devinfo.
    */
   def remove_unitinfos(unit_names: List[Unitname]): Devinfo =
   {
      val devinfo =
         if (devinfocurrentunitp && unit_names.contains(devinfocurrentunit))
            copy(currentUnit = None)
         else this
      val unit_infos = devinfo.devinfounits filterNot (x => unit_names contains x.unitinfoname)
      devinfo copy (devinfounits = unit_infos)
   }


   def remove_unitinfo(unit_name: Unitname): Devinfo =
      remove_unitinfos(List(unit_name))


   /**
    * Fails when no unit is current, and also when the current name has no entry in devinfounits,
    * since find_unitinfo searches that list.
    */
   def get_unitinfo: Unitinfo =
      if (devinfocurrentunitp) find_unitinfo(devinfocurrentunit)
      else Basicfuns.fail


   // *************** accessing parts of the unitinfo belonging to current unit **************

   def devinfounitinfo: Unitinfo =
      get_unitinfo

   /**
    * A spec unit's top specification comes straight from the development graph, while a module
    * unit uses the spec attached to its module.
    */
   def devinfotopspec =
   {  val unitname = devinfounitname
      if (unitname.specnamep) rdvg.get_spec_dvg(unitname.name)
      else rdvg.get_module_dvg(unitname.name).modulespec
   }

   def unit_loadedp(unit_name: Unitname): Boolean =
      // Turns the failing lookup into a Boolean: true if a unitinfo with this name exists,
      // otherwise false.
      Basicfuns.orl ({ find_unitinfo(unit_name); true }, false)

   def put_unitinfo(unit_info: Unitinfo): Devinfo =
   {  val unit_name = unit_info.unitinfoname
      val unit_infos = devinfounits
      val new_units = DevinfoFct.put_unitinfo_h(unit_name, unit_info, unit_infos)
      copy(devinfounits = new_units)
   }

   def put_current_unitinfo(unit_info: Unitinfo): Devinfo =
      // Stores the unitinfo and also makes its unit current, so later get_unitinfo calls return
      // it.
      put_unitinfo(unit_info) copy (currentUnit = Some(unit_info.unitinfoname))

   def switch_unitinfo(unit_name: Unitname): Devinfo =
      copy(devinfounits = DevinfoFct.switch_unitinfo_h(unit_name, devinfounits))

   def update_cursig_devinfo: Devinfo =
      // Replaces the stored signature with the global current one; with no current unit, this
      // Devinfo is returned unchanged.
      Basicfuns.orl(
      {  val unit_info = get_unitinfo
         val new_info = unit_info.copy(unitinfocursig =
            GlobalSig.readcurrentsig)
         put_unitinfo(new_info)
      }, this)

   def devinfounitname: Unitname = get_unitinfo.unitinfoname

   def devinfosysinfo: Systeminfo = get_unitinfo.unitinfosysinfo
   def devinfospecbases: List[Speclemmabase] =
        devinfosysinfo.sysdatas.speclemmabases

   def set_devinfosysinfo(sysinfo: Systeminfo): Devinfo =
   {
      val unit_info = get_unitinfo
      put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo))
   }

   def devinfobase: Lemmabase = get_unitinfo.unitinfobase
   def devinforecdefs: List[RecDef] = get_unitinfo.unitinforecdefs

   def set_devinfobase(base: Lemmabase): Devinfo =
   {
      val unit_info = get_unitinfo
      put_unitinfo(unit_info.copy(unitinfobase = base))
   }

   def devinfodatas: Datas = devinfosysinfo.sysdatas

   def set_devinfodatas(datas: Datas): Devinfo =
   {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo.setSysdatas(datas)
      put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo))
   }

   def devinfoseq: Seq =
   {
      val unit_info = get_unitinfo
      val ctree = unit_info.unitinfotreeinfo.treeinfotree
      val selno = unit_info.unitinfosysinfo.currentgoal
      // A currentgoal of 0 means no goal is selected, so the null sequent stands in for it instead
      // of indexing the tree.
      if (0 == selno) Seq.null_seq
      else ctree prem selno
   }

   def devinfogoalinfo: Goalinfo =
   {
      val unit_info = get_unitinfo
      val seq_info = unit_info.unitinfotreeinfo.treeinfoinfos
      val selno = unit_info.unitinfosysinfo.currentgoal
      // Goal numbers count from 1 while the list counts from 0, so goal 3 reads treeinfoinfos(2).
      if (0 == selno) Goalinfo.default_goalinfo
      else seq_info(selno - 1)
   }

   def set_devinfogoalinfo(goalinfo: Goalinfo): Devinfo =
   {
      val unit_info = get_unitinfo
      val tree_info = unit_info.unitinfotreeinfo
      val seq_info = tree_info.treeinfoinfos
      val selno = unit_info.unitinfosysinfo.currentgoal
      // With no selected goal there is nothing to update, and this Devinfo is returned as is.
      if (0 == selno) this
      else
      {  val new_infos = Basicfuns.set (selno, goalinfo, seq_info)
         val new_treeinfo = tree_info.copy(treeinfoinfos = new_infos)
         // Goes through put_current_unitinfo, which also sets currentUnit to the unit just read
         // from get_unitinfo.
         put_current_unitinfo(unit_info.copy(unitinfotreeinfo = new_treeinfo))
      }
   }

   def devinfoseqinfo: List[Goalinfo] =
      get_unitinfo.unitinfotreeinfo.treeinfoinfos

   def devinfoctree: Tree = get_unitinfo.unitinfotreeinfo.treeinfotree

   def devinfodevspec(spname: String): Devunit =
      find((sp: Devunit) => (sp.specname == spname), devinfodvg.devspeclist)

   //These functions do not return the configuration of the project
   //but access the devinfoprojects part of the devinfo.
   def get_project_dir(project_name: String): String =
     // Throws a Usererror naming the project when devinfoprojects has no entry with that name.
     Basicfuns.orl(find((x: Project) => x.name == project_name, devinfoprojects).path,
        throw Usererror(Prettyprint.lformat("~A is not a known project.", project_name)))
   
   def get_project_dir_opt(project_name: String): Option[String] =
     // Returns None instead of raising an error for an unknown project.
     devinfoprojects.find(_.name == project_name).map(_.path)

   def is_counterexample_proof: Boolean =
      // Gives false when the sysinfo cannot be read, for example when no unit is current.
      Basicfuns.orl(devinfosysinfo.sysstate.cntexp, false)


   // *********************** Global abbreviations **********************

   def rdvg = devinfodvg
   def rsys = devinfosysinfo
   def rdat = devinfosysinfo.sysdatas
   def rsis = devinfosysinfo.sysdatas.datasimp
   def rbas = devinfobase
   def rtre = devinfoctree
   def rgis = devinfoseqinfo
   def rspb = devinfosysinfo.sysdatas.speclemmabases

   def find_unitinfo (unit_name : Unitname) : Unitinfo =
      // Matches names by equality and returns the first unitinfo found.
      find((x: Unitinfo) => unit_name == x.unitinfoname, devinfounits)

   def get_all_lemmas_devinfo : List[Lemmainfo0] =
     // Lemmas of the unit's own base come first, followed by the instantiated lemmas of every spec
     // lemma base in order.
     rbas.thelemmas:::rspb.flatMap(slb=>slb.speclbbases.flatMap(_.instlbbase.thelemmas))

   def get_all_lemmas_devinfo_flags (flags:List[String]) : List[Lemmainfo0] =
      // Keeps a lemma only if its simpfeatures share at least one entry with flags, so an empty
      // flag list gives an empty result.
      get_all_lemmas_devinfo filterNot (li => (li.simpfeatures intersect flags).isEmpty)

   def get_treewininfo(id: Int): Treewininfo =
     // Looks in the current unit's sysinfo first, and otherwise takes the first loaded unit whose
     // sysinfo knows this window id.
     Basicfuns.orl(
       if (devinfocurrentunitp)
         devinfosysinfo.get_treewininfo_sysinfo(id)
       else Basicfuns.fail, 
       ListFct.findfirst((unit_info: Unitinfo) =>
         unit_info.unitinfosysinfo.get_treewininfo_sysinfo(id),
         devinfounits))

   /**
    * A current unit with a non-empty backup counts as a subproof.
    */
   def is_subproof: Boolean = devinfocurrentunitp &&
     !get_unitinfo.unitinfobackup.isEmpty

   def add_currentdevcommands_plus(coms: List[CosiCommand], tryp: Boolean): Devinfo =
   {
      val coms_flags = coms map (com => (com, tryp))
      // New commands go in front of the queued ones: coms a, b with queue [c] give [(a,tryp),
      // (b,tryp), c]. Queuing them also marks the run as non-interactive.
      copy(devinfocurrentcommands = (coms_flags ::: devinfocurrentcommands), devinfononinteractivep = true)
   }

   def add_currentdevcommands(coms: List[CosiCommand]): Devinfo =
      add_currentdevcommands_plus(coms, true)

   def set_current_devcommands_plus(coms: List[CosiCommand], tryp: Boolean): Devinfo =
   {
      val coms_flags = coms map (com => (com, tryp))
      // Replaces the whole queue rather than extending it.
      copy(devinfocurrentcommands = coms_flags, devinfononinteractivep = true)
   }

   def set_current_devcommands (coms: List[CosiCommand]): Devinfo =
      set_current_devcommands_plus(coms, true)

   def lookup_rule(rule_name: String): kiv.rule.Anyrule =
      // Searches every rule bag of the current unit, and reports an error naming the rule when the
      // lookup fails.
      Basicfuns.orl (
         {  val all_rules = devinfosysinfo.allrulebags
            get_any_rule(rule_name, all_rules)
         },
         Basicfuns.print_error_anyfail(Prettyprint.lformat("lookup-rule: Cannot find rule '~A'", rule_name))
      )

   def lookup_rules(name_list: List[String]): List[kiv.rule.Anyrule] =
      name_list map lookup_rule

   /* Compute the top specification of the project 
    * configuration.
    */
    def projecttopspec =
    {
        // Uses the text after the first config entry that begins with "top specification", or ""
        // when no entry does.
        val confs = ConfigFct.get_config_configs(devinfoconfigs)
        Basicfuns.orl(ListFct.findfirst((x:String) =>
                          if (MoreStringFct.string_begins_with(x, "top specification"))
                          MoreStringFct.string_postfix(x, "top specification")
                          else Basicfuns.fail, confs), "")
    }
    
    /* Global configuration accessors. */
    def no_exit_allp: Boolean =
       // Each flag is an exact, whole-string match against the configuration entries.
       ConfigFct.get_config_configs(devinfoconfigs).contains("no exit all")
    def no_work_on_libraryp: Boolean =
       ConfigFct.get_config_configs(devinfoconfigs).contains("no work on library")
    def ignore_all_errorsp: Boolean =
       ConfigFct.get_config_configs(devinfoconfigs).contains("ignore all errors")

}
