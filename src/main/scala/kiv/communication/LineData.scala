package kiv.communication

/**
 * A line of a drawn proof tree from node srcno to node trgno, from (srcx, srcy) to (trgx, trgy);
 * lemmaline marks the lines to the use of a proof lemma.
 */
case class LineData(srcno: Int, trgno: Int, lemmaline: Boolean, srcx: Int, srcy: Int, trgx: Int, trgy: Int, color: Int)
