package kiv.signature

import kiv.prog.ProcType

/** The procedure types mix in the computation of their signature. */
trait InstallsigProcType extends CurrentsigProcType { this: ProcType => }
