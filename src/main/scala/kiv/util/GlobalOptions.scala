/*
 * Holds process-wide settings: mutable flags, fixed display limits, and the projects directory
 * that set_kiv_projects_directory can replace and get_kiv_home derives from.
 */
package kiv.util

import kiv.gui.Scaling

object GlobalOptions {
  private val ciPipeline = System.getenv("CI_PIPELINE")
  /**
   * The null check keeps equals from running on an unset variable; only the exact value "jenkins"
   * gives true.
   */
  var runningUnderJenkins = (ciPipeline != null && ciPipeline.equals("jenkins"))

  var tlwithdefinedness    : Boolean    = true
  var expert               : Boolean    = false
  var kivv11               : Boolean    = false

  /**
   * Evaluated once at initialization, while kivv11 is still false, so without KIVHOME the v10 path
   * is chosen.
   */
  var global_kiv_projects_directory : String = if(System.getenv("KIVHOME") != null) System.getenv("KIVHOME") + "/projects"
    else {
    if(kivv11) "/home/kiv/v11/projects"
    else "/home/kiv/v10/projects"
  }

  def set_kiv_projects_directory(x : String) : String = {
        global_kiv_projects_directory = StringFct.string_right_trim("/", x)
        x
  }

  def get_kiv_projects_directory() : String = global_kiv_projects_directory
  /**
   * Drops the last nine characters, the length of "/projects", so "/opt/kiv/projects" gives
   * "/opt/kiv".
   */
  def get_kiv_home() : String = global_kiv_projects_directory.dropRight("/projects".length)
  val param_no_of_backtrackpoints      : Int      = 20      /* Number of backtrackpoints */
  val param_default_line_width         : Int      = if (Scaling.fontscale > 1) 90 else 80      /* Maximal width of a line in characters */
  val param_default_minimal_distance   : Int      = 5       /* Minimal distance */
  val max_items_per_window             : Int      = 300     /* Maximal number of entries in a list window */
  var discon_to_condis                 : Boolean  = false
  val EXTRACT_ASM_MACHINES             : Boolean  = false
}
