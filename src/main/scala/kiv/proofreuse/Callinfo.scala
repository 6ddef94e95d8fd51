package kiv.proofreuse

import kiv.prog.Proc
import kiv.util.KivType

/** How often the procedure callname was called (unfolded) in a formula. */
case class Callinfo(callname: Proc, callno: Int) extends KivType
