package kiv.util

import kiv.printer.{Prepenv, Prepobj}

/**
 * The base of the prover's data classes (expressions, programs, types, sequents, specifications,
 * ...). It gives generic access to an object's parts and its print layout.
 */
trait KivType {
  /** The parts of the object, for case classes their fields in declaration order. */
  def factors: List[Any] = this match {
    case p: Product => p.productIterator.toList
    case _ => Nil
  }

  /**
   * How the object store (kiv.fileio.Save) saves the object: the name of the class that Load
   * builds it with and its fields. Classes that must not be saved throw a Fileerror.
   */
  def convertSave: (String, List[Any]) = (getClass.getName, factors)

  /** The name of the class without package, e.g. "Ap". */
  def simpleClassName: String = getClass.getSimpleName.stripSuffix("$")

  /**
   * The print layout of this object at position pos within container. Classes with their own
   * syntax override this with the printer's function for them; anything else prints as its
   * plain string.
   */
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rawstring(toString, pos)
}
