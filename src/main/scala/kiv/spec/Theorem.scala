package kiv.spec

import kiv.fileio.LoadFct
import kiv.prog.Call
import kiv.proof.Seq
import kiv.util.KivType

/**
 * A named sequent of a specification (axiom or theorem), with the simplifier uses ("s", "ls",
 * "elim", ...) it is declared for and its comment.
 */
case class Theorem(theoremname: String, theoremseq: Seq, theoremusedfors: List[String], theoremcomment: String) extends KivType {
  def setTheoremname(name: String): Theorem = copy(theoremname = name)

  /** the uses it is declared for: the known ones (in internal form) and the unknown ones */
  def partition_usedfors: (List[String], List[String]) = LoadFct.convert_usedfors_to_internal(theoremusedfors)

  /** the theorem with its uses in internal form, and the uses it can't be declared for */
  def adjust_loaded_theorem: (Theorem, List[String]) = {
    val (ok, bad) = partition_usedfors
    (copy(theoremusedfors = ok), bad)
  }

  /**
   * The lemma variants of this theorem (each with its pre-form, if it was parsed), as theorems
   * named after the variants (numbered where a variant has several sequents), declared for the
   * variant's flags; critical pairs are those of the theorem with itself.
   */
  def generateLemmaVariants(variants: List[(kiv.lemmabase.LemmaVariant, Option[kiv.parser.PreLemmaVariant])]): List[Theorem] =
    variants.flatMap { case (variant, pre) =>
      val seqs = variant.varianttype match {
        case "Reduce" => List(kiv.lemmabase.LemmaVariants.reduce_seq(theoremseq))
        case "CNF" => kiv.lemmabase.LemmaVariants.cnf_seqs(theoremseq)
        case "CritPair" => kiv.lemmabase.LemmaVariants.critical_pairs(theoremseq, theoremseq)
        case other => throw kiv.util.Typeerror(kiv.printer.Prettyprint.xformat("Unknown kind ~A of the lemma variant ~A.",
                                                  other, variant.variantName), pre.map(_.varianttype.loc))
      }
      val usedfors = pre.map(_.variantFlags.map(_.str)).getOrElse(Nil)
      seqs.zipWithIndex.map { case (seq, i) =>
        Theorem(if (seqs.length == 1) variant.variantName else variant.variantName + "-" + (i + 1), seq, usedfors,
                "variant of " + theoremname) }
    }

  private def contractof(p: kiv.expr.Expr => Boolean): Boolean = theoremseq.suc match {
    case List(fma) => p(fma) && (fma.prog.leading_seq_stm match { case _: Call => true; case _ => false })
    case _ => false
  }
  /** a contract of a procedure in dynamic logic (a weakest precondition formula over a call) */
  def isDLContract: Boolean = contractof(_.WPFmap)
  /** a rely-guarantee contract of a procedure */
  def isRGContract: Boolean = contractof(_.RGFmap)
}
