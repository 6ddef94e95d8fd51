package kiv.gui

/**
 * A marked part of a shown sequent: the text from startpos to endpos (exclusive).
 */
case class Marking(startpos: Int, endpos: Int, markingtype: MarkingType)
