package kiv.parser

/** The location of things that have no place in a source text (generated or unparsed objects). */
object ZeroLocation extends Location(0, 0, 0, 0)
