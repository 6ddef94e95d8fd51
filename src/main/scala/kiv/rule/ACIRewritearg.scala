package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen

/** A rewrite modulo associativity, commutativity and idempotence: as Rewritearg, with the instantiated left side, the rest of the left side and the simplifier rules used. */
case class ACIRewritearg(override val rewriteoptspecinst: Option[(String, String)], override val rewritelemmaname: String, override val rewriteseq: Seq, override val rewriteinst: Instlist, override val aciinstlhs: Expr, override val acirestlhs: List[Expr], override val acisimprules: List[Csimprule], override val rewriterotatep: Boolean, override val rewritepathsplus: (List[List[Int]], Boolean)) extends Rulearg {
  override def acirewriteargp(): Boolean = true
}
