package kiv.rule

import kiv.util.KivType

/** Position of a formula in a sequent: its side and its number there, counted from 1. */
case class Fmapos(theloc: Fmaloc, thepos: Int) extends KivType
