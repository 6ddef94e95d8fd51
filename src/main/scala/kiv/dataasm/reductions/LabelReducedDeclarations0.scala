package kiv.dataasm.reductions

import kiv.prog.LabelOptions.LabelOptions
import kiv.spec.DataASMReductionOption

/** The reduced declarations are labelled anew (see ProgLabelling) as lbloptions say. */
case class LabelReducedDeclarations0(lbloptions: LabelOptions) extends DataASMReductionOption {
  override def relabelp: Boolean = true
}
