/*
 * Starts an interactive or scripted session on the loaded development. start_ncosi loads the
 * development info, queues the given commands, optionally opens the project window and graph, then
 * applies commands one at a time until the exit flag is set. startwork queues a WorkOnUnitCommand
 * ahead of the given commands and runs without windows. The replay helpers build on startwork,
 * first queueing a replay of all proofs and then an exit. repl_all_specs and repl_all_mods load
 * the development graph and replay each specification or module by name.
 */
package kiv.kivstate

import kiv.communication._
import kiv.fileio.{Directory, file, GlobalFileDirNames}
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.project.{Create, DevgraphFct, Modulename, Specname, Unitname}
import kiv.util.{Basicfuns, Ioerror, Primitive}

import Create._
import Directory._
import GlobalFileDirNames._

object StartKIV{

  def start_ncosi(coms : List[CosiCommand], davincip : Boolean, no_windowsp : Boolean) : Option[Devinfo] = {
    val optdevinfo = create_devinfo_load()
    // If nothing could be loaded, start_ncosi itself returns None here.
    val devinfo0 = optdevinfo.getOrElse(return None)
    val nonintp = !coms.isEmpty
    var devinfo = devinfo0.copy(devinfononinteractivep = nonintp)
    devinfo = devinfo.add_currentdevcommands(coms)

    // The project window opens only in the non-davinci, windowed mode. An Ioerror while opening it
    // is ignored, so the command loop still runs.
    if (!no_windowsp && !davincip) {
      try{
        val stat_file = concdir(Directory(file.pwd()).truename(), devgraph_status_file_name)
        DialogFct.window("WindowProject", devinfo.projectname, stat_file)
      } catch {
        case e : Ioerror =>
      }
    }

    if (!no_windowsp)
        devinfo.show_davinci_graph_with_status()

    if (!no_windowsp) OutputFunctions.write_projectdir_plus(devinfo)
    // Each command returns an updated Devinfo, and the loop ends only once devinfoexitp is set.
    while (!devinfo.devinfoexitp)
	devinfo = devinfo.apply_a_command
    // The exit flag is cleared on the returned value, so the caller gets a Devinfo that is not
    // marked as exiting.
    Some(devinfo.copy(devinfoexitp = false))
  }
  def startdcosi() : Option[Devinfo] = start_ncosi(Nil, true, false)

  def startwork(unit_name: Unitname, coms: List[CosiCommand]) : Option[Devinfo] =
    start_ncosi(WorkOnUnitCommand(unit_name) :: coms, false, true)

  def replspec(spec_name: String, justinvalid : Boolean): Option[Devinfo] =
    startwork(Specname(spec_name), List(ReplayAllProofsCommand(justinvalid, true), ExitKIVCommand()))

  def replmod(mod_name: String, justinvalids : Boolean) : Boolean = {
    // The result of the replay is discarded.
    startwork(Modulename(mod_name), List(ReplayAllProofsCommand(justinvalids, true), ExitKIVCommand()))
    Basicfuns.fail
  }

  def repl_all_specs(justinvalids: Boolean) : Nothing = {
    val devgraph = DevgraphFct.load_devgraph_til_ok()
    val specs = devgraph.devspeclist.map(_.specname)
    Primitive.mapremove((spec_name: String) => {println(spec_name); replspec(spec_name, justinvalids)}, specs)
    Basicfuns.fail
  }

  def repl_all_mods(justinvalid: Boolean) : Nothing = {
    val devgraph = DevgraphFct.load_devgraph_til_ok()
    val mods = devgraph.devmodlist.map(_.modname)
    Primitive.mapremove((mod_name: String) => {println(mod_name); replmod(mod_name, justinvalid)}, mods)
    Basicfuns.fail
  }
}
