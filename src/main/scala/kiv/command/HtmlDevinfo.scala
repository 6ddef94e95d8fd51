/*
 * Drives the project's HTML export and writes XML per unit and for the whole project.
 * create_devinfolinks maps every spec and module to an Extunitname whose path ends in that unit's
 * export subdirectory; this table is passed to all Html link builders. For each unit,
 * devinput_create_html_unit_arg writes the spec file. devinput_create_html_work_on_unit_arg then
 * loads the unit and writes its summaries, symbol table and one directory per theorem, with proofs
 * if asked. Project-wide methods write statistics, symbols, index and stylesheets.
 */
package kiv.command

import java.io.File

import kiv.fileio.{Directory, GlobalFileDirNames, file}
import kiv.fileio.Directory.concdir
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.kivstate.{ConfigFct, Devinfo, Extunitname}
import kiv.lemmabase.{Lemmabase, LemmainfoList}
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.project.{Modulename, Select, Specname, Unitname}
import kiv.util.{Primitive, Usererror}
import kiv.util.Basicfuns.{orl, print_confirm, print_info, print_info_anyfail, print_info_fail}
import kiv.util.ListFct.{sort_stringpairs, sort_strings, union_assoclists}
import kiv.util.MoreStringFct.escape_lsgt
import kiv.util.Primitive.snds
import kiv.util.StringFct.concat

trait HtmlDevinfo { self : Devinfo =>

  def devinput_export_proof_arg(nams: List[String]) :  Devinfo =
    {val base = devinfobase
     val sysinfo = devinfosysinfo
     val opts = sysinfo.sysoptions
     // Proofs go into the export subdirectory of the module directory resolved from ".". orl with
     // () skips a failing theorem and goes on with the rest.
     val dir = file.FileOperations(file.FileOperations(file.resolveKIVPath("."))/sysinfo.sysdatas.moduledirectory.truename)/GlobalFileDirNames.export_subdirectory
     for (x <- nams) orl(Html.export_one_proof(x,base,dir,opts),())
     this}

  def create_devinfolinks_msg =
    lformat("Warning: computation of the relative location of this project failed:\nThe project '~A' is not listed in the global 'projects' file,\nand the current path\n\n~A\n\ndoes not contain the projects root\n\n~A\n\nThis means that links to libraries will probably be incorrect.\n\nContinue anyway? (You can choose 'no', add the project and its directory\n                  to the global projects file and start again.)",projectname,file.pwd(),file.expand_filename("?/"))
    
  /**
   * Lists every spec, then every module, with kind, status, library data and export path. If the
   * relative project location cannot be computed, the user is asked: yes uses "", no aborts with a
   * Usererror. Library units take their path from relativeunitdir_2 with that directory; local
   * units use their own unit directory name.
   */
  def create_devinfolinks : List[(Unitname,Extunitname)] =
    {val dvg = devinfodvg
     val rel_dir = orl(relativecurrentdir,
                      {val contp = print_confirm(create_devinfolinks_msg)
                       if(contp) "" else throw Usererror(List("create-devinfolinks: aborted."))})
    
     val dev_specs = dvg.devspeclist
     val dev_mods = dvg.devmodlist
     val ext_specs = for(dev_spec <- dev_specs)
                     yield
                       {val n = dev_spec.specname
                        val u = Specname(n)
                        (u,Extunitname(n,"specification",dev_spec.specstatus,dev_spec.libp,dev_spec.libname,
                                       concdir(if(dev_spec.libp) relativeunitdir_2(u,rel_dir) else u.localunitdir.dirname,GlobalFileDirNames.export_subdirectory)))}
     val ext_mods = for(dev_mod <- dev_mods)
                    yield
                      {val n = dev_mod.modname
                       val u = Modulename(n)
                       (u,Extunitname(n,"module",dev_mod.modstatus,dev_mod.libp,dev_mod.libname,
                                      concdir(if(dev_mod.libp) relativeunitdir_2(u,rel_dir) else u.localunitdir.dirname,GlobalFileDirNames.export_subdirectory)))}
     ext_specs ::: ext_mods} 

  def devinput_export_proof : Devinfo =
    {val base = devinfobase
     val sysinfo = devinfosysinfo
     // Only theorems with an existing or stored proof are offered, sorted by name, as (name, goal,
     // comment).
     val golems0 = base.thelemmas.filter(linfo => linfo.proofexistsp || linfo.proofstoredp)
     val golems = golems0.sortBy(x => x.lemmaname)
     val tris = golems.map(x => (x.lemmaname,x.lemmagoal,x.lemmacomment))
     val sel_names = IOFunctions.read_lemmanames_careful("Export which proofs?",Nil,tris,sysinfo.is_specpt)
     if(sel_names._2.isEmpty) print_info_fail("Your selection contains no theorems.","")
     devinput_export_proof_arg(sort_strings(sel_names._2))
}

  //exportiere die Formular-Teile einer Spezifikation
  def html_and_save_spec(directory : File, spec_name : String, links : List[(Unitname,Extunitname)]) : Unit =
    {val dvg = devinfodvg
     val unit_name = Specname(spec_name)
     val dev_spec = dvg.devget_spec(spec_name)
     val spe_stat = dev_spec.specstatus
     val dir = unitdir(unit_name).truename
     val (aliased_specs,aliased_names) = dvg.aliased_usedspecs(dev_spec)
     // Automaton specs map base, pc, globalstate, localstate, state, action and step to the spec's
     // own entry, placed ahead of links. The spec must already be in links, or .get fails.
     val extlinks = if(!dev_spec.specspec.isEmpty && dev_spec.specspec.get.automatonspecp)
                      {val ownname = links.find(x => x._1 == unit_name).get._2 // should always be there
                       List((Specname("base"),ownname),
                            (Specname("pc"),ownname),
                            (Specname("globalstate"),ownname),
                            (Specname("localstate"),ownname),
                            (Specname("state"),ownname),
                            (Specname("action"),ownname),
                            (Specname("step"),ownname))}
                    else List()
     val aliased_links = aliased_names map (x => Html.speclink(x,1,extlinks:::links))
     // With unitcreatedp set there is no body, and xml_spec writes the uninstalled form.
     val body = if(spe_stat.unitcreatedp) "" else dev_spec.specspec.get.html_spec(aliased_specs,aliased_links)
     val xp_spe = Html.xml_spec(spec_name,spe_stat.unitcreatedp,body)
     // Saved as unit in the unit's export subdirectory, the file speclinkx points to.
     kiv.gui.file.save_xml_file(1,xp_spe,(((file.FileOperations(directory)/dir)/GlobalFileDirNames.export_subdirectory)/"unit"))
     restore_message()
   }
 
  /**
   * When optwith_proofsp is None the user is asked. The loaded Devinfo supplies base, graph and
   * directories and is returned. Spec theorems are looked up under the spec name, or for a module
   * under its implemented spec name; a missing entry goes to print_info_anyfail.
   */
  def devinput_create_html_work_on_unit_arg(directory : File, unit_name : Unitname, links : List[(Unitname,Extunitname)], optwith_proofsp : Option[Boolean] = None) :  Devinfo =
    {val with_proofsp = optwith_proofsp.getOrElse(print_confirm("Generate proofs, too?"))
     DialogFct.write_status(lformat("Creating work on html for ~A ...",unit_name.pp_unitname))
     val devinfo = load_unit(unit_name,true)
     val unit_info = devinfo.find_unitinfo(unit_name)
     val base = unit_info.unitinfobase
     val dvg = devinfo.devinfodvg
     val uname = if(unit_name.specnamep) unit_name.name else dvg.impspecname(unit_name.name)
     val specbases = devinfo.devinfobases.find(x => x._1 == uname).getOrElse(print_info_anyfail(lformat("Warning: spec theorems not found for ~A",unit_name),""))._3
     

     DialogFct.write_status(lformat("Creating work on html for ~A ...",unit_name.pp_unitname))
     val dir = devinfo.unitdir(unit_name).truename
     val exdir = (file.FileOperations(file.FileOperations(directory)/dir)/GlobalFileDirNames.export_subdirectory)
     kiv.gui.file.create_dir_til_ok(new Directory(exdir.getAbsolutePath()))
     val lemmasubdir = concdir(dir,GlobalFileDirNames.lemma_subdirectory)

     val attr = lformat("name=\"~A\"",unit_name.pp_unitname)
     val str = base.xml_lemmabase(attr,dvg.unit_provedp(unit_name))
     kiv.gui.file.save_xml_file(1,str,file.FileOperations(exdir)/"lemmasummary")

     val xbase = Prettyprint.xml_print(base,List(("LEMMABASE",lformat("LEMMABASE ~A",attr)),("LEMMAINFO0","LEMMAINFO")),List("LEMMAPROOF","LEMMACOMMENT"))
     kiv.gui.file.save_xml_file(1,xbase,file.FileOperations(exdir)/"lemmabase")

     val lem_hier = base.compute_lemma_hierarchy
     val deps = base.compute_lemma_dependency_list(lem_hier)._1
     val xdep = lformat("<LEMMADEPENDENCY ~A>~A</LEMMADEPENDENCY>",attr,Prettyprint.xml_print(deps,List(("LIST",""),("QUAD","DEPENTRY"),("QUAD1","NAME"),("QUAD2","STATUS"),("QUAD3","SUBSPROVED"),("QUAD4","USED")),Nil))
     kiv.gui.file.save_xml_file(1,xdep,file.FileOperations(exdir)/"dependency")
     DialogFct.write_status(lformat("Creating work on html for ~A (used properties) ...",unit_name.pp_unitname))
     val used_ps = base.compute_used_seq_properties_base(specbases)
     val th_uses0 = used_ps._1
     val th_uses = Html.xml_theorems_use_properties(th_uses0,links)
     val sus1 = used_ps._2
     val sus_sls = sus1._1
     val sus_sis = sus1._2
     // The used spec lemmas and simplifier rules per spec are merged with union_assoclists before
     // printing.
     val sus_all = union_assoclists(sus_sls,sus_sis)
     val sus_sisx = Html.xml_used_props_by_spec(sus_all,links)
     kiv.gui.file.save_xml_file(1,sus_sisx,file.FileOperations(exdir)/"usedpropertiesbyspec")

     val sorted_sigdatas = dvg.get_sorted_sigdatas(unit_name)
     val pquads = Primitive.mapremove((x: kiv.project.Sigdata) => (escape_lsgt(x.name),Html.speclink(x.spec,1,links),x.kind,escape_lsgt(x.typ)),sorted_sigdatas)
     val xquads = Prettyprint.xml_print(pquads,List(("LIST","SYMBOLTABLE"),("LE",""),("QUAD","SIGENTRY"),("QUAD1","SYMBOL"),("QUAD2","SPEC"),("QUAD3","TYPE"),("QUAD4","ENTRY")),Nil)
     kiv.gui.file.save_xml_file(1,xquads,file.FileOperations(exdir)/"symboltable")

     val lem_nas = LemmainfoList.toLemmainfoList(base.thelemmas).lemmanames
     val locks = kiv.gui.file.load_provedstatelocks_til_ok(new Directory(dir))
     // Options come from the project's configs, with tree node numbering on.
     val opts = ConfigFct.options_from_configs(self.devinfoconfigs).set_tree_number_nodesp(true)
     DialogFct.write_status(lformat("Creating work on html for ~A (single theorems) ...",unit_name.pp_unitname))
     // Each theorem gets a subdirectory with longlemmainfo.xml, the file lemmalink targets, plus
     // proof files when asked. orl with () limits a failure to its own theorem.
     for(lem_name <- lem_nas)
       orl({
           val thisdir = file.FileOperations(exdir)/lem_name
           kiv.gui.file.create_dir_til_ok(new Directory(thisdir.getAbsolutePath()))
           val str = Html.xml_one_linfo_long(unit_name,lem_name,locks,base,links,th_uses)
           kiv.gui.file.save_xml_file(2,str,file.FileOperations(thisdir)/"longlemmainfo.xml")

           if(with_proofsp) Html.export_one_proof(lem_name,base : Lemmabase,exdir,opts)
           }, ())
    
     OutputFunctions.write_projectdir
     devinfo}

//Version to generate only one theorem base in a unit with proofs
  def devinput_create_html_unit_arg(directory : File,unit_name : Unitname,links : List[(Unitname,Extunitname)], with_proofsp : Boolean) : Devinfo =
    {val dvg = devinfodvg
     DialogFct.write_status(lformat("Creating html for ~A ...",unit_name.pp_unitname))
     val dir = unitdir(unit_name).truename
     val exdir = concdir(dir,GlobalFileDirNames.export_subdirectory)
     kiv.gui.file.create_dir_til_ok(new Directory(exdir))
    // Only html_and_save_spec depends on this if. The per-unit work runs for modules and specs
    // alike, with the proof choice passed in, so no dialog appears.
    if(!unit_name.modulenamep)
      html_and_save_spec(directory,unit_name.name,links)
      devinput_create_html_work_on_unit_arg(directory,unit_name,links,Some(with_proofsp))}
  
  /**
   * Entries of sres2 and of the second proof table get their name replaced by a level 0 spec link.
   * sres1 with sres2 form the spec part, sres3 with sres4 the module part. One alias list serves
   * all tables, as SEPT and QUAD rows both become ONELINESTAT.
   */
  def devinput_html_statistics(directory : File) : Devinfo =
    {val links = create_devinfolinks
  val ((sres1,sres2,sres3,sres4),pres,xprs) = compute_project_statistic
  val trans = List(("PAIR",""),("FST","SPECSTATISTIC"),("SND","MODSTATISTIC"),("SEPT","ONELINESTAT"),("QUAD","ONELINESTAT"),("SEPT1","NAME"),("SEPT2","IS_DATA"),("SEPT3","IS_LIBRARY"),("SEPT4","LINES_OF_SPEC"),("SEPT5","NUMBER_OF_AXIOMS"),("SEPT6","NUMBER_OF_OPERATIONS"),("SEPT7","NUMBER_OF_SORTS"),("QUAD1","NAME"),("QUAD2","LINES_OF_CODE"),("QUAD3","NUMBER_OF_INSTRUCTIONS"),("QUAD4","NUMBER_OF_PROCEDURES"),("LE",""),("LIST",""))
  val xml_sres1 = Prettyprint.xml_print(sres1,trans,Nil)
  val sres2a = for(entry <- sres2) yield (Html.speclink(entry._1,0,links),entry._2,entry._3,entry._4,entry._5,entry._6,entry._7)
  val xml_sres2 = Prettyprint.xml_print(sres2a,trans,Nil)
  val xml_sres3 = Prettyprint.xml_print(sres3,trans,Nil)
  val xml_sres4 = Prettyprint.xml_print(sres4,trans,Nil)
  val xml_sres = Prettyprint.xml_print((concat(List(xml_sres1,xml_sres2)),concat(List(xml_sres3,xml_sres4))),trans,Nil)
  val pres_spec = for(entry <- pres._2) yield (Html.speclink(entry._1,0,links),entry._2,entry._3,entry._4,entry._5,entry._6,entry._7)
  val presx = (pres._1,pres_spec,pres._3)
  val xml_pres = Prettyprint.xml_print(presx,List(("TRIPLE",""),("TRIPLE1","SUMMARYPROOFS"),("TRIPLE2","SPECPROOFS"),("TRIPLE3","MODPROOFS"),("SEPT","ONEPROOFSTAT"),("SEPT1","NAME"),("SEPT2","IS_DATA"),("SEPT3","IS_LIBRARY"),("SEPT4","NUMBER_OF_THEOREMS"),("SEPT5","NUMBER_OF_PROOFS"),("SEPT6","NUMBER_OF_PROOFSTEPS"),("SEPT7","NUMBER_OF_INTERACTIONS"),("LE",""),("LIST","")),Nil)
  val xml_xprs = Prettyprint.xml_print(xprs,List(("QUINT","ONEPROCSTAT"),("QUINT1","NAME"),("QUINT2","NUMBER_OF_DECLS"),("QUINT3","NUMBER_OF_DECLLINES"),("QUINT4","NUMBER_OF_PROGS"),("QUINT5","NUMBER_OF_PROGLINES"),("LE",""),("LIST","")),Nil)
  val str = lformat("<PROJECTSTATISTIC>~A~A~A</PROJECTSTATISTIC>",xml_sres,xml_pres,xml_xprs)
  kiv.gui.file.save_xml_file(0,str,file.FileOperations(directory)/"statistic")
  this}

  def devinput_html_symbols(directory : File) : Devinfo =
    {val links = create_devinfolinks
    val dvg = devinfodvg
    // Each symbol is flattened into one row per defining spec, with a level 0 spec link.
    val sig0 = sort_stringpairs(dvg.get_dvg_signature)
    val sig = Primitive.FlatMap((x: (String, List[(String, String, String)])) => {val sy = escape_lsgt(x._1)
					 x._2.map(y => (sy,Html.speclink(y._1,0,links),y._2,y._3))},sig0)
    val sigx = Prettyprint.xml_print(sig,List(("LIST","PROJECTSYMBOLS"),("LE",""),("QUAD","SYMENTRY"),("QUAD1","SYMBOL"),("QUAD2","SPECNAME"),("QUAD3","TYPE"),("QUAD4","SIGENTRY")),Nil)
    kiv.gui.file.save_xml_file(0,sigx,file.FileOperations(directory)/"projectsymbols")
    this }

  def xml_devgraph(directory : File) : Unit = {
    val links = create_devinfolinks
    // index holds the project name and the sorted Extunitnames of all units.
    val so_units = snds(links).sorted
    val x_units = Prettyprint.xml_print(so_units,List(("LE",""),("LIST","")),Nil)
    val res1 = Prettyprint.xml_print((projectname,x_units),List(("PAIR","PROJECT"),("FST","PROJECTNAME"),("SND","")),Nil)
    val res2 = Prettyprint.xml_print((projectname,x_units),List(("PAIR","PROJECTWITHOUTGRAPH"),("FST","PROJECTNAME"),("SND","")),Nil)
    kiv.gui.file.save_xml_file(0,res1,file.FileOperations(directory)/"index")
}

  def html_index_for_project(directory : File) : Unit = {
    // Writes the files that need no unit: the KIV symbol table, an empty PROJECTINDEX as
    // prooftree, and the stylesheets in directory/xsl.
    kiv.gui.file.save_xml_file(0,Html.kivsymboltable2xml(),file.FileOperations(directory)/"kivsymbols")

    kiv.gui.file.save_xml_file(0,"<PROJECTINDEX/>",file.FileOperations(directory)/"prooftree")
  Html.copy_xsl_files((file.FileOperations(directory)/"xsl").toPath)
    }

  /**
   * Exports all non-library units, or the given ones, in Select.sort_units order with one shared
   * link table. A Throwable from a unit is printed, and the loop continues with the next one.
   */
  def devinput_html_all_theorem_bases_arg(directory : File,with_proofsp : Boolean,optunitnames : Option[List[Unitname]] = None) : Devinfo = {
    val dvg = devinfodvg
    val allp = optunitnames.isEmpty
    val unit_names = Select.sort_units(if(allp) dvg.devnonlibunits else optunitnames.get)
    val links = create_devinfolinks
    for(unit_name <- unit_names)
      try{devinput_create_html_unit_arg(directory,unit_name,links,with_proofsp)}
      catch{case x : Throwable => print_info("devinput-html-all-theorem-bases-arg",lformat("Error in ~A: ~A",unit_name.pp_unitname,x))}
    this }
}
