package kiv.tl

/**
 * The parts that prop_dis_traverse leads to: the disjuncts of a disjunction, which are goals
 * of their own.
 */
object PropDisWithoutBinops {
  type typ = Tlseq
}
