package kiv.dataasm.assertions

import kiv.prog.{Apl, Proc}

/** A lock (lock/volume/owner) opened by the call of proc with apl at label and not yet closed. */
case class Openrange(proc: Proc, apl: Apl, var label: String)
