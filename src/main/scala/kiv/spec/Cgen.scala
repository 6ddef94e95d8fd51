package kiv.spec

import kiv.util.KivType

/**
 * A named generation clause with its comment, as a specification declares it.
 */
case class Cgen(genname: String, gen: Gen, gencomment: String) extends KivType
