/*
 * Wraps an instantiated specification and its theorem list as a module, from which the export,
 * implementation and import specifications are taken. check_okmodule checks the procedure
 * declarations of the implementation and returns an error message, or None if none is found.
 * modsignature_less compares signatures with another module, and generate_conditions_module hands
 * the whole instantiated spec to GenerateConditions.
 */
package kiv.module

import kiv.latex.LatexSpecificationModule
import kiv.project.{Devgraph, DevreloadModule}
import kiv.signature.Signature
import kiv.spec.{InstantiatedSpec5, Spec, Theorem}
import kiv.util._
import kiv.printer.Prettyprint._

case class Module(modulespec: InstantiatedSpec5, theoremlist : List[Theorem]) extends KivType with DevreloadModule with LatexSpecificationModule {
    def exportspec = modulespec.parameterizedspec
    /**
     * Both implemspec and importspec take list heads, so they throw if actualspeclist, or the
     * speclist of its first element, is empty.
     */
    def implemspec = modulespec.actualspeclist.head
    def importspec = modulespec.actualspeclist.head.speclist.head

  def check_okmodule: Option[String] = {
    // checks that no procedure is declared twice and every called procedure is declared
    val procdecls = implemspec.decllist map (_ declprocdecl)
    val nam = ("implementation")
    val def_procs = procdecls map (_ proc)
    // The duplicate check runs first and returns early, so a module with both duplicate and
    // missing procedures reports only the duplicates.
    val dup_defs = Primitive.get_duplicates_eq(def_procs)
    if (!dup_defs.isEmpty)
      return Some(lformat("The following ~A procedures are declared more than once: ~A~%", nam, dup_defs))
    // check for missing procedures
    val all_procs = Primitive.distinct_eq(procdecls flatMap (_.prog.get_procnames))
    // Names called in any declared body but not themselves declared; an empty result means both
    // checks passed.
    val mis_procs = Primitive.detdifference_eq(all_procs, def_procs)
    if (mis_procs.isEmpty) None
    else Some(lformat("The following ~A procedures are not declared but called: ~A", nam, mis_procs))
  }

  def implspecsignature: Signature = modulespec.specsignature

  def modsignature_less(mod2: Module): Boolean =
    // True only when the export signature and the implementation signature are each subsets of
    // mod2's.
    exportspec.specsignature.signature_subsetp(mod2.exportspec.specsignature) && implspecsignature.signature_subsetp(mod2.implspecsignature)

  def module_and_restriction_signature = implemspec.specsignature


  def generate_conditions_module(dvg: Devgraph): List[Theorem] = {
    val the_spec = modulespec
    GenerateConditions.generate_conditions_instantiatedspec(the_spec, dvg)
  }
}
