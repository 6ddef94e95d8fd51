/*
 * Wraps a list of symbol renamings as a morphism, printed through the printer environment's
 * morphism routine.
 */
package kiv.spec

import kiv.util._

case class Morphism(symrenlist:List[Symren])
  extends KivType with kiv.latex.LatexSpecificationMorphism
  with CheckRenactspecMorphism with MorphismConstrsMorphism {
  override def prep(container : Any, pos : Int, pe : kiv.printer.Prepenv) : kiv.printer.Prepobj =
    pe.prep_morphism (container, pos, this)
}
