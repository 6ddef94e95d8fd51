package kiv.heuristic

import kiv.util.KivType

/** The patterns of a patterns file. */
case class PatternEntries(patternentries: List[Pattern]) extends KivType
