/*
 * Devinfo mixin that checks whether units may be discarded, records backtrack points and works out
 * unit directories. The discard checks look at pending theorem-base saves and current proofs. The
 * ok_ variants fail with a warning instead of returning a Boolean. Directory helpers build on
 * unitdir_why, which places a library unit under its library project's directory and any other
 * unit relative to the current project. The relative variants turn that result into a path from
 * the current directory.
 */
package kiv.util

import kiv.fileio.{file, GlobalFileDirNames, Directory, LoadFct}
import kiv.kivstate.{Devinfo, Unitinfo}
import kiv.printer.Prettyprint._
import kiv.project.Unitname

import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Misc.project_directory
import kiv.util.MoreStringFct.string_postfix

trait MiscDevinfo { this : Devinfo =>

  /**
   * True only when no unit's theorem base awaits a save; unlike can_discard_unit, current proofs
   * are ignored.
   */
  def can_discard_units() = {
    val units = devinfounits
    val bad_units = mapremove ( (x : Unitinfo) =>
       if(x.unitinfobase.base_needs_savep) x.unitinfoname.pp_unitname else fail
    , units)
    bad_units.isEmpty
  }

  /**
   * An unloaded unit can be discarded. A loaded one needs neither a current proof nor a modified
   * theorem base.
   */
  def can_discard_unit (unit_name:Unitname) = {
    if(unit_loadedp(unit_name)) {
      val unit_info = find_unitinfo(unit_name)
      val curp = unit_info.unitinfosysinfo.current_proofp
      val basemodp = unit_info.unitinfobase.base_needs_savep
      !curp && !basemodp
    } else true
  }

  /**
   * Fails if any theorem base needs saving: with a warning listing the unit names, or with a bare
   * fail when silent. Otherwise it returns normally.
   */
  def ok_to_discard_units (silent : Boolean = false) = {
    val units = devinfounits
    val bad_units = mapremove ( (x : Unitinfo) =>
       if(x.unitinfobase.base_needs_savep) x.unitinfoname.pp_unitname else fail
    , units)
    if(!bad_units.isEmpty) {
     if (!silent)
      print_warning_fail(lformat("""
The following units have either locked theorems or a modified theorem base:~2%~{    ~A~%~}~%~
Switch to the units, save the theorem base or discard the current proof ~%~
(as appropriate), and retry the command.""", bad_units))
     else fail
    }
  }

  /**
   * Unloaded units pass. The combined case is tested first so that both problems are reported
   * together.
   */
  def ok_to_discard_unit (unit_name:Unitname) = {
    if(unit_loadedp(unit_name)) {
      val unit_info = find_unitinfo(unit_name)
      val curp = unit_info.unitinfosysinfo.current_proofp
      val basemodp = unit_info.unitinfobase.base_needs_savep
      if(curp && basemodp)
         print_warning_fail(lformat("""
Unit ~A has a current proof and a modified theorem base. ~%~
Discard the proof, save the theorem base and retry the command.""", unit_name.pp_unitname))
      else if(curp)
         print_warning_fail(lformat("\nUnit ~A has a current proof. Discard the proof and retry the command.",
                          unit_name.pp_unitname))
      else if(basemodp)
         print_warning_fail(lformat("\nUnit ~A has a modified theorem base. Save the theorem base and retry the command.",
                          unit_name.pp_unitname))
    }
  }

  def check_nodevunits() =
    if(!devinfounits.isEmpty)
	  print_info_fail("", lformat("You can't use this command when you have current units."))

  /**
   * Sets a backtrack point from the current unit's tree, goal infos and theorem base, and returns
   * a Devinfo with the updated sysinfo.
   */
  def set_a_backtrackpoint_devinfo =
  {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val (c_tree,seq_info) = (tree_info.treeinfotree,tree_info.treeinfoinfos)
    val new_sysinfo = sysinfo.set_a_backtrackpoint(c_tree,seq_info,base)
    val new_devinfo = set_devinfosysinfo(new_sysinfo)
    new_devinfo
  }


  /**
   * An unknown project gives the empty string here, so the working directory is used instead. The
   * result is string_postfix of that directory against the expanded root ?/.
   */
  def relativecurrentdir = {
    var cur_dir=project_directory(projectname, devinfoprojects, false)
    cur_dir = if (cur_dir == "") file.pwd else cur_dir
    var project_dir=file.expand_filename("?/")
    var rel_curdir = string_postfix(cur_dir, project_dir)
    rel_curdir
  }

  /**
   * Returns the directory along with a text that explains the choice. An unknown library project
   * raises an error unless all errors are ignored.
   */
  def unitdir_why (unit_name:Unitname) = {
     val ignorep=ignore_all_errorsp
     val dvg=devinfodvg
     val (libp,lib_name,lib_dir)=
         if(dvg.unit_lib_p(unit_name))  /* in case unit_name not yet exists in graph */
           {val x=dvg.unitlibname(unit_name)
            (true,x,project_directory(x, devinfoprojects, !ignorep))}
         else (false,"","")
     var str1=unit_name.localunitdir.dirname
     var str2=if(libp)Directory.concdir(lib_dir,str1) else str1   /* otherwise relativ wrt current project */
     var why=
         if(libp) lformat("""The location #~A#~%~
                                      (here and below without surrounding #'s) to use was determined as follows:~%~
                                       ~A is a library unit from library #~A#. Its location is~%~
                                       #~A#.~%~
                                       This mapping (library name to directory) was found in the file~%~
                                       #~A# and ?/ expands to #~A#.""",
            str2,unit_name.pp_unitname,lib_name,lib_dir,
					LoadFct.load_projects_file_name_file_if_exists(new Directory("./")).getOrElse (GlobalFileDirNames.cosi_projects_file_name),file.expand_filename("?/"))
         else lformat("The location ~A to use was determined as follows: ~A is not a library. Therefore the directory must exist in the current project.",
                    str2,unit_name.pp_unitname)
     (new Directory (str2),why)
    }

  def unitdir (unit_name:Unitname) = unitdir_why(unit_name)._1

  /* for relative unitdirs: in case it exists in this project, consider only
     the unit dir below the current project directory; otherwise use absolute */
  def relativeunitdir (unit_name:Unitname):String= orl(
    relativeunitdir_2(unit_name,relativecurrentdir),
    unitdir(unit_name).truename
  )

  def osPathToHTMLPath(osPath: String) = {
	osPath.replace('\\', '/')
  }
  // Goes up from the current directory to the projects root, then down through the unit
  // directory's components below the root. Example: root /p, rel_curdir A and unit /p/B/u give
  // ../B/u. On failure, the absolute unit directory is used.
  def relativeunitdir_2 (unit_name:Unitname, rel_curdir:String):String =
    orl({
      import java.io.File;
      import java.nio.file.Path;

      val unit_dir = unitdir(unit_name).truename
      var project_dir = file.expand_filename("?/");
	    val unitDirPath: Path = new File(unit_dir).toPath
      val curDirPath: Path = new File(project_dir + rel_curdir).toPath
      val projectDirPath: Path = new File(project_dir).toPath
      val relDirToProjectsDir: Path = curDirPath.relativize(projectDirPath)
      // Cuts off as many leading components as the root has, so the unit must lie below the root.
      val relDirBelowProjectsDir: Path = unitDirPath.subpath(projectDirPath.getNameCount, unitDirPath.getNameCount);
      osPathToHTMLPath(relDirToProjectsDir.resolve(relDirBelowProjectsDir).toString)
    },unitdir(unit_name).truename)

    // Module names use the module file name and all other units use the specification file name.
    def unitfile (unit_name:Unitname):String = Directory.concdir(unitdir(unit_name).truename,
     if(unit_name.modulenamep) GlobalFileDirNames.module_file_name
     else GlobalFileDirNames.specification_file_name)

  def unitlemmadir (unit_name:Unitname):Directory =   /* auf custom umstellen */
      new Directory(Directory.concdir(unitdir(unit_name).truename,GlobalFileDirNames.lemma_subdirectory))

}
