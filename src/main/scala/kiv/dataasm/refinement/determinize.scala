package kiv.dataasm.refinement

import kiv.expr.Xov
import kiv.prog.{Anydeclaration, Opdeclaration0, Proc}
import kiv.signature.DefNewSig

/**
 * The state of one determinization run (see DeterminizeOpdeclaration0): the variables that new
 * ones must avoid, the new variables that take the nondeterministic choices of the procedure being
 * determinized (they become its last value parameters), and the pairs of original and
 * deterministic procedures.
 */
object determinize {

  private var forbs: List[Xov] = Nil
  private var dtrmvars: List[Xov] = Nil
  private var newProcMapping: List[(Proc, Proc)] = Nil

  /** Starts the determinization of one procedure. */
  def dtrm_init(): Unit = {
    forbs = Nil
    dtrmvars = Nil
  }

  def dtrm_append_forbs(vars: List[Xov]): Unit = forbs = forbs ::: vars

  /** The new variables, in the order in which they were made. */
  def get_dtrmvars: List[Xov] = dtrmvars

  def append_newProcMapping(mapping: (Proc, Proc)): Unit = newProcMapping = newProcMapping :+ mapping

  /** New variables for the choices of vars, avoiding all variables seen so far; they are recorded. */
  def dtrm_newvars(vars: List[Xov]): List[Xov] = {
    val forbidden = forbs ::: dtrmvars ::: vars
    val newvars = DefNewSig.new_xov_list(vars, forbidden, forbidden, true)
    dtrmvars = dtrmvars ::: newvars
    newvars
  }

  /**
   * Determinizes the operation declarations of decllist. Returns the declarations (deterministic
   * copies replace the nondeterministic ones), for each original procedure the variables added
   * as value parameters, and the pairs of original and deterministic procedures.
   */
  def determinize_start(decllist: List[Anydeclaration]): ((List[Opdeclaration0], List[(Proc, List[Xov])]), List[(Proc, Proc)]) = {
    newProcMapping = Nil
    val results = decllist.collect { case decl: Opdeclaration0 => decl.determinize }
    (results.unzip, newProcMapping)
  }
}
