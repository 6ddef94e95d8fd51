/*
 * Looks up development-graph units (specifications in devspeclist, modules in devmodlist) by name,
 * and derives name lists, status predicates and signatures from them. Most queries go through
 * devget_spec or devget_mod, which throw a Usererror when no unit has the requested name, so every
 * name-taking predicate also throws on an unknown name. The list builders run mapremove over
 * devspeclist or devmodlist and return Basicfuns.fail for units to leave out, so results keep the
 * graph's list order. Signature accessors read the unit's Spec or Module through .get, which
 * requires the unit to hold one.
 */
package kiv.project
import kiv.module.Module
import kiv.printer.Prettyprint._
import kiv.signature.{DefNewSig, SignatureFct}
import kiv.spec.{EnrGenspecConstrs, Spec}
import kiv.util._
import kiv.util.Primitive.{find, mapremove}
trait SelectDevgraph { self: Devgraph =>
  /**
   * Linear search by specname: if names repeat, the first match wins, and a miss raises a
   * Usererror that names the missing specification.
   */
  def devget_spec(spec_name : String) =
  devspeclist.find(x => x.specname == spec_name).getOrElse(
    throw Usererror(lformat("devget_spec: can't find specification ~A.",spec_name)))
  def devspecnames : List[String] = devspeclist map (_.specname)
  /**
   * Same lookup as devget_spec, but over devmodlist and keyed by modname.
   */
  def devget_mod(mod_name : String) =
  devmodlist.find(x => x.modname == mod_name).getOrElse(
    throw Usererror(lformat("devget_mod: can't find module ~A.",mod_name)))
  def devmodnames : List[String] = devmodlist map (_.modname)
  /**
   * Specification names come first, then module names, each wrapped so later code can tell the two
   * kinds apart through modulenamep and specnamep.
   */
  def devunitnames : List[Unitname] =
    devspecnames.map(new Specname(_)) ::: devmodnames.map(new Modulename(_))
  /**
   * Keeps only units that are neither library units nor in the created state, so a created spec or
   * a library module is left out. This is the same selection as normal_unitnames_dvg, with the two
   * tests in the other order.
   */
  def devunitnameswithlemmabases : List[Unitname] =
    mapremove((dev_spec: Devunit) => if(!dev_spec.libp && !dev_spec.specstatus.unitcreatedp)
               new Specname(dev_spec.specname) else Basicfuns.fail, devspeclist) :::
    mapremove((dev_mod: Devunit) => if(!dev_mod.libp && !dev_mod.modstatus.unitcreatedp)
               new Modulename(dev_mod.modname) else Basicfuns.fail, devmodlist)
  /**
   * Checks modulenamep before specnamep; a name that is neither goes to print_error_anyfail
   * instead of to a lookup.
   */
  def devget_unit(unit_name : Unitname) : Devunit =
    if(unit_name.modulenamep) devget_mod(unit_name.name)
    else if(unit_name.specnamep) devget_spec(unit_name.name)
    else Basicfuns.print_error_anyfail(
      lformat("devget-unit: unknown type of unit ~A.",unit_name))
  def get_spec_status(spec_name : String) = devget_spec(spec_name).specstatus
  def get_mod_status(mod_name : String) = devget_mod(mod_name).modstatus
  /**
   * Unlike devget_unit, this treats any name that is not a module name as a specification name.
   */
  def get_unit_status(unit_name : Unitname) =
    if(unit_name.modulenamep) get_mod_status(unit_name.name) else get_spec_status(unit_name.name)
  def spec_createdp(spec_name : String) = devget_spec(spec_name).devspec_createdp
  /**
   * Names of the modules whose export specification is spec_name, in devmodlist order.
   */
  def devspec_mods(spec_name : String) =
    mapremove((dev_mod: Devunit) =>
              if(spec_name == dev_mod.modexport) dev_mod.modname else Basicfuns.fail, devmodlist)
  /**
   * True if any specification named in specusing is invalid. An empty specusing gives false, and a
   * used name missing from the graph throws from devget_spec.
   */
  def devuseddevspec_invalidp(dev_spec : Devunit) = {
    val used = dev_spec.specusing
    used exists (x => devget_spec(x).devspec_invalidp)
  }
  def devusedspec_invalidp(dvnum : String) = devuseddevspec_invalidp(devget_spec(dvnum))
  /**
   * Counterpart of devuseddevspec_invalidp using forall, so a specification that uses nothing
   * counts as ok.
   */
  def devuseddevspec_okp(dev_spec : Devunit) = {
    val used = dev_spec.specusing
    used forall (x => devget_spec(x).devspec_okp)
  }
  def devusedspec_okp(dvnum : String) = devuseddevspec_okp(devget_spec(dvnum))
  /**
   * The list builders below share one shape: the mapped function returns the name to keep, or
   * Basicfuns.fail to drop that unit.
   */
  def devcreatedspecs =
    mapremove((dev_spec: Devunit) => if(dev_spec.specstatus.unitcreatedp)
               dev_spec.specname else Basicfuns.fail, devspeclist)
  /**
   * Proved and locked specifications both count as locked here.
   */
  def devlockedspecs =
    mapremove((dev_spec: Devunit) => if(dev_spec.specstatus.unitprovedp || dev_spec.specstatus.unitlockedp)
               dev_spec.specname else Basicfuns.fail, devspeclist)
  def devlibspecs = mapremove((dev_spec: Devunit) => if(dev_spec.libp) dev_spec.specname; else Basicfuns.fail, devspeclist)
  def devnonlibspecs =
    mapremove((dev_spec: Devunit) => if(dev_spec.libp) Basicfuns.fail else dev_spec.specname, devspeclist)
  def devcreatedorlibspecs =
    mapremove((dev_spec: Devunit) =>
              if(dev_spec.libp || dev_spec.specstatus.unitcreatedp)
               dev_spec.specname else Basicfuns.fail,
              devspeclist)
  def devnormalspecs =
    mapremove((dev_spec: Devunit) => if(dev_spec.devspec_normalp) dev_spec.specname else Basicfuns.fail, devspeclist)
  /**
   * Installed here means any specification not in the created state, whatever its validity.
   */
  def devinstalledspecs =
    mapremove((dev_spec: Devunit) => if(dev_spec.specstatus.unitcreatedp) Basicfuns.fail else dev_spec.specname,
              devspeclist)
  /**
   * Narrows devinstalledspecs further by dropping specifications that use an invalid one; only the
   * direct uses in specusing are checked.
   */
  def devinstalledandusedvalidspecs =
    mapremove((dev_spec: Devunit) =>
              if(dev_spec.specstatus.unitcreatedp || devuseddevspec_invalidp(dev_spec))
               Basicfuns.fail else dev_spec.specname,
              devspeclist)
  def devspec_existsp(spec_name : String) = devspecnames contains spec_name
  def devmod_existsp(mod_name : String) = devmodnames contains mod_name
  /**
   * Compares each unit's held Spec with fspec using == and returns the first match. Units without
   * a spec never match.
   */
  def find_spec_dvg(fspec : Spec) =
  find((dev_spec: Devunit) => dev_spec.specspec exists (fspec == _), devspeclist)
  def devinstalledmods =
    mapremove((dev_mod: Devunit) => if(dev_mod.modstatus.unitcreatedp) Basicfuns.fail else dev_mod.modname,
              devmodlist)
  def devcreatedmods =
    mapremove((dev_mod: Devunit) => if(dev_mod.modstatus.unitcreatedp)
               dev_mod.modname else Basicfuns.fail, devmodlist)
  def devlockedmods =
    mapremove((dev_mod: Devunit) => if(dev_mod.modstatus.unitprovedp || dev_mod.modstatus.unitlockedp)
               dev_mod.modname else Basicfuns.fail, devmodlist)
  def devlibmods = mapremove((dev_mod: Devunit) => if(dev_mod.libp) dev_mod.modname; else Basicfuns.fail, devmodlist)
  def devnonlibmods =
    mapremove((dev_mod: Devunit) => if(dev_mod.libp) Basicfuns.fail else dev_mod.modname, devmodlist)
  def devnormalmods =
    mapremove((dev_mod: Devunit) => if(dev_mod.devmod_normalp) dev_mod.modname else Basicfuns.fail, devmodlist)
  /**
   * Library specs come first, then library modules, matching the order of devunitnames.
   */
  def devlibunits : List[Unitname] = {
    val lib_specs = devlibspecs
    val lib_mods = devlibmods
    lib_specs.map(new Specname(_)) ::: lib_mods.map(new Modulename(_))
  }
  def devnonlibunits : List[Unitname] = {
    val lib_specs = devnonlibspecs
    val lib_mods = devnonlibmods
    lib_specs.map(new Specname(_)) ::: lib_mods.map(new Modulename(_))
  }
  def devfind_fmod_mod(fmod : Module) =
  find((dev_mod: Devunit) => dev_mod.modmodule exists (fmod == _), devmodlist)
  /**
   * Builds one [name, status, path] row per module. Created is tested first, so a created module
   * reports "created" even if it is also invalid, and invalid takes precedence over proved.
   */
  def devget_mod_and_status_and_path =
    for(dvmod <- devmodlist) yield {
      val dvname = dvmod.modname
      val dvstatus =
        if(dvmod.modstatus.unitcreatedp) "created"
        else if(dvmod.devmod_invalidp) "installed (invalid)"
        else if(dvmod.devmod_provedp) "installed (proved)"
        else "installed"
      val dvpath = dvmod.modpath
      List(dvname, dvstatus, dvpath)
    }
  def impspecname(mod_name : String) = devget_mod(mod_name).modimport
  def expspecname(mod_name : String) = devget_mod(mod_name).modexport
  /**
   * Requires the module unit to hold a Module; .get fails otherwise.
   */
  def get_module_dvg(mod_name : String) = devget_mod(mod_name).modmodule.get
  def get_spec_dvg(spec_name : String) = devget_spec(spec_name).specspec.get
  /**
   * Sets the current signature from the specification through DefNewSig; the effect is only this
   * side effect.
   */
  def add_specsig_dvg(spec_name : String){
    val the_spec = get_spec_dvg(spec_name)
    DefNewSig.setcurrentspecsig(the_spec)
  }
  /**
   * Uses the module's import signature, not its implementation specification.
   */
  def add_modulesig_dvg(mod_name : String){
    val dev_mod = devget_mod(mod_name)
    val the_mod = dev_mod.modmodule.get
    SignatureFct.set_moduleimportsig(the_mod)
  }
  /**
   * As in get_unit_status, any name that is not a module name is handled as a specification.
   */
  def set_unitsig_dvg(unit_name : Unitname) =
    if(unit_name.modulenamep) add_modulesig_dvg(unit_name.name)
    else add_specsig_dvg(unit_name.name)
  /**
   * Returns a signature instead of setting one; for a module this is the signature of its
   * implementation specification.
   */
  def get_unitsig_dvg(unit_name : Unitname) = {
    val sp = unit_name match {
      case x : Modulename => devget_mod(x.name).modmodule.get.implemspec
      case x : Specname => get_spec_dvg(x.name)
      case _ => ???
    }
    // an instantiated specification contributes the signature of its actual specifications
    if(unit_name.specnamep && sp.instantiatedspecp){
      val aspecs = sp.actualspeclist
      // With exactly one actual specification, that specification is used as is. With two or more,
      // they are first merged into an unnamed union spec.
      val aspec = if(aspecs.length == 1) aspecs.head
      else EnrGenspecConstrs.mk_unionspec("", aspecs,  "", true)
      aspec.specsignature.toCurrentsigWithKeep
    }
    else sp.specsignature.toCurrentsigWithKeep
  }
  /**
   * Same as get_unitsig_dvg, except that instantiated specifications are not replaced by their
   * actual specifications.
   */
  def currentsig_unit(unit_name : Unitname) = {
    val the_spec = if(unit_name.modulenamep)
                   get_module_dvg(unit_name.name).implemspec
                   else get_spec_dvg(unit_name.name)
    the_spec.specsignature.toCurrentsigWithKeep
  }
  /**
   * The unit_* predicates below all branch on modulenamep and otherwise use the specification
   * lookup, so an unknown name throws a Usererror.
   */
  def unit_provedp(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).devmod_provedp
    else devget_spec(unit_name.name).devspec_provedp
  def unit_lockedp(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).devmod_lockedp
    else devget_spec(unit_name.name).devspec_lockedp
  def unit_createdp(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).modstatus.unitcreatedp
    else devget_spec(unit_name.name).specstatus.unitcreatedp
  def unit_installedp(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).modstatus.unitinstalledp
    else devget_spec(unit_name.name).specstatus.unitinstalledp
  def unit_invalidp(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).modstatus.unitinvalidp
    else devget_spec(unit_name.name).specstatus.unitinvalidp
  def unit_not_createdp(unit_name : Unitname) = ! unit_createdp(unit_name)
  def unit_okp(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).devmod_okp
    else devget_spec(unit_name.name).devspec_okp
  def unit_normalp(unit_name : Unitname)=
    if(unit_name.modulenamep) devget_mod(unit_name.name).devmod_normalp
    else devget_spec(unit_name.name).devspec_normalp
  def unit_lib_p(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).libp
    else devget_spec(unit_name.name).libp
  def unit_not_lib_p(unit_name : Unitname) = !unit_lib_p(unit_name)
  def is_lib_spec(spec_name : String) = devget_spec(spec_name).libp
  def unitlibname(unit_name : Unitname) =
    if(unit_name.modulenamep) devget_mod(unit_name.name).libname
    else devget_spec(unit_name.name).libname
  // accepts names of the form "<name>-module" or "<name>-spec"
  def unitname_from_name(str : String) : Unitname = {
    val mod_names =
      for(x <- devmodlist)
      yield (lformat("~A-module",x.modname),x.modname)
    val spec_names =
      for(x <- devspeclist)
      yield (lformat("~A-spec",x.specname),x.specname)
    Basicfuns.orl(new Modulename(Primitive.assoc(str,mod_names)._2),
                  new Specname(Primitive.assoc(str,spec_names)._2))
  }
  /**
   * Same selection as devunitnameswithlemmabases.
   */
  def normal_unitnames_dvg : List[Unitname] =
    mapremove((dev_spec: Devunit) => if(!dev_spec.specstatus.unitcreatedp && !dev_spec.libp)
               new Specname(dev_spec.specname) else Basicfuns.fail, devspeclist) :::
    mapremove((dev_mod: Devunit) => if(!dev_mod.modstatus.unitcreatedp && !dev_mod.libp)
               new Modulename(dev_mod.modname) else Basicfuns.fail, devmodlist)
  /**
   * Pairs the name of each installed, valid specification with its Spec; .get requires every such
   * unit to hold a Spec.
   */
  def getokdevspecs =
    mapremove((x: Devunit) => if(!x.specstatus.unitcreatedp && !x.specstatus.unitinvalidp)
               (x.specname, x.specspec.get)
             else Basicfuns.fail, devspeclist)
  // installed, valid specifications other than spec_name that do not use spec_name
  def getokdevspecs(spec_name : String) =
    mapremove((x: Devunit) =>
              if(!x.specstatus.unitcreatedp && !x.specstatus.unitinvalidp)
                if(x.specname != spec_name && !(devallusing(x.specname) contains spec_name))
                 (x.specname, x.specspec.get) else Basicfuns.fail
              else Basicfuns.fail,
              devspeclist)
  /**
   * Excludes mod_name itself, plus any installed, valid module whose used units, or devallusing of
   * any of them, contain mod_name. For example, a module using spec S is dropped if devallusing(S)
   * includes mod_name.
   */
  def getokdevmods(mod_name : String) =
    mapremove((x: Devunit) =>
              if(!x.modstatus.unitcreatedp && !x.modstatus.unitinvalidp)
                if(x.modname != mod_name && !(x.unit_get_used_units.flatMap(u => u :: devallusing(u)) contains mod_name))
                 (x.modname, x.modmodule.get) else Basicfuns.fail
              else Basicfuns.fail, devmodlist)
  /**
   * Collects every specification or module whose unit_get_used_units lists theunit's name, specs
   * before modules. Only the bare name is compared, so a spec and a module with the same name are
   * not told apart.
   */
  def dvg_get_usersof_unit(theunit : Devunit) : List[Devunit] = {
    val thename = theunit.unitname.name
    (devspeclist ::: devmodlist).filter(x => x.unit_get_used_units.contains(thename))
  }
}
