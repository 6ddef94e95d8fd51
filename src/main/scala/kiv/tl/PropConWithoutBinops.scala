package kiv.tl

/**
 * The parts that prop_con_traverse leads to: the conjuncts of a conjunction, which are goals
 * of their own.
 */
object PropConWithoutBinops {
  type typ = Tlseq
}
