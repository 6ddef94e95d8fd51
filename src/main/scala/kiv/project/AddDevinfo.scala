/*
 * Imports specifications or modules from another project's development graph into the current one.
 * Both methods reject a modified graph, ask for a project directory, load that directory's graph,
 * let the user choose units, and merge them with add_workx. Each returns a Devinfo copy that holds
 * the merged graph.
 */
package kiv.project

import kiv.fileio.Directory
import kiv.graph.DevGraphUpdate
import kiv.gui.DialogFct.{select_node_set, write_status}
import kiv.gui.IOFunctions.select_project_dir
import kiv.gui.OutputFunctions.{print_multichoice_list, write_projectdir}
import kiv.kivstate.Devinfo
import kiv.project.DevgraphFct.load_devgraph_dir_til_ok
import kiv.util.Basicfuns.{fail, orl, print_error_fail}
import kiv.util.ListFct.sort_strings
import kiv.util.Primitive.mapremove
import kiv.printer.Prettyprint.lformat

trait AddDevinfo {this: Devinfo =>

def devinput_add = {
  check_nodevunits()
  val dvg = devinfodvg
  if (! dvg.devgraph_unmodifiedp)
    print_error_fail("The development graph is modified! Exit and restart.")
  // If any step of the import fails, orl runs the second block, which redraws the current graph
  // and project directory and then fails again.
  orl ({write_status("Adding specifications.")
    val projects = devinfoprojects
    val sel = select_project_dir(projects)
    val xdir=lformat("~A/", sel)
    write_status(lformat("Loading the project graph from ~A.", xdir))
    val xdvg = load_devgraph_dir_til_ok (new Directory(xdir))
    // Pairs the loaded graph with this Devinfo's other state; add_workx receives it with the
    // source directory.
    val xdevinfo = copy(xdvg)
    // Fills a separate graph view with the loaded graph so the node selection dialog can show it.
    val projectDevgraph = new DevGraphUpdate(false)
    projectDevgraph.update(xdvg)
    val devNodeNames = sort_strings(xdvg.devspecnames ++ xdvg.devmodnames)
    val sels = select_node_set(devNodeNames, projectDevgraph)
		DevGraphUpdate.update_devgraph(dvg.projectname, dvg)
    // The chosen nodes go in the specification position, with Nil for modules; devinput_add_module
    // swaps these two arguments.
    var new_dvg = dvg.add_workx(sels, Nil, xdvg, xdir, xdevinfo)
    new_dvg.update_jgraph
		write_projectdir()
    copy(new_dvg)
  } ,{dvg.update_jgraph;
      write_projectdir();
      fail})
}

  def devinput_add_module = {
    val dvg=devinfodvg
    if(! dvg.devgraph_unmodifiedp) 
	print_error_fail("The development graph is modified! Exit and restart.");
    check_nodevunits();
    orl ({write_status("Adding modules.");
	    val projects = devinfoprojects;
	    val sel = select_project_dir(projects);
	    val xdir=lformat("~A/", sel);
	    val xdvg = {
	      write_status(lformat("Loading the project graph from ~A.", xdir));
	      load_devgraph_dir_til_ok (new Directory(xdir))}; 
	    val xdevinfo = copy(xdvg);
	    // Fails on modules whose unit is already created, so mapremove keeps only the names of
	    // modules not yet created.
	    var mod_l=mapremove((dev_mod: Devunit) => 
					if(dev_mod.modstatus.unitcreatedp) fail else dev_mod.modname, xdvg.devmodlist);
	    // The second element of the dialog's result becomes the list of modules to add.
	    mod_l=print_multichoice_list("Add which modules?", mod_l)._2;
	 var new_dvg = dvg.add_workx(Nil, mod_l, xdvg, xdir, xdevinfo);
	 new_dvg.update_jgraph;
	 write_projectdir();
	 copy(new_dvg)} ,
	{dvg.update_jgraph;
	 write_projectdir();
	 fail})}  

}
