package kiv.spec

import kiv.proof.Seq
import kiv.util.KivType

/**
 * A named sequent of a specification (axiom or theorem), with the simplifier uses ("s", "ls",
 * "elim", ...) it is declared for and its comment.
 */
case class Theorem(theoremname: String, theoremseq: Seq, theoremusedfors: List[String], theoremcomment: String) extends KivType {
  def setTheoremname(name: String): Theorem = copy(theoremname = name)
}
