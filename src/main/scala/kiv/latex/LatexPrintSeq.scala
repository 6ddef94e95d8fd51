package kiv.latex

import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq

import scala.collection.mutable

trait LatexPrintSeq {
  self: Seq =>

  /** The used sequent with the names (theorem, instance, specification) that specs_ht holds for it. */
  def latex_used_seq_ht[A](specs_ht: mutable.HashMap[Seq, (A, List[String])]): String = {
    val names = specs_ht.get(this).map(_._2).getOrElse(Nil).filter(_ != "")
    val pna = if (names.isEmpty) "???" else names.map(LatexSym.latex).mkString(",")
    lformat("~A: ~A", pna, latex_seq(false))
  }
}
