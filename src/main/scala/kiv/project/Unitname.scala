package kiv.project

import kiv.fileio.Directory
import kiv.util.KivType

/** The name of a unit of the development graph: a specification or a module. */
abstract class Unitname extends KivType {
  def name: String
  def specnamep: Boolean = false
  def modulenamep: Boolean = false
  /** true for the name that stands for no unit (Unitname.nounitname) */
  def anamep: Boolean = false
  /** e.g. "specification list" or "module list-impl" */
  def pp_unitname: String
  /** the directory of the unit within the project */
  def localunitdir: Directory
  /** the unit in LaTeX, e.g. "specification list" with the name quoted */
  def latex_unitname: String = pp_unitname.stripSuffix(name) + kiv.latex.LatexSym.latex(name)
}

object Unitname {
  /** stands for no unit */
  val nounitname: Unitname = Nounitname
}
