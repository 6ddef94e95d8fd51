package kiv.tl

import Param.LTLMT

/**
 * The rules of Rgboxdia whose lemmas the files do not give: they stand with their types. The
 * functions of Rgboxdia read them only when they are used.
 */
object RgboxdiaLemmas {
  /** await in a rely-guarantee box (diamond), and with last. */
  lazy val rg_box_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = ???
  lazy val rg_dia_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = ???
  lazy val rg_box_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = ???
  lazy val rg_dia_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = ???

  /** A formula used as the program of a rely-guarantee box (diamond). */
  lazy val rg_box_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = ???
  lazy val rg_dia_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = ???

  /** An atomic block in a rely-guarantee box (diamond). */
  lazy val prg_rgbox_atomic_ptl_rule: Primtlrule[Tlseq, Tlseq, LTLMT] = ???
  lazy val prg_rgdia_atomic_ptl_rule: Primtlrule[Tlseq, Tlseq, LTLMT] = ???
}
