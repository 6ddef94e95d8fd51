package kiv.parser

import kiv.prog.Prog

/** A located parse tree of a program; resprog links it to the program made of it. */
abstract class PreProg extends PrePExpr {
  var resprog: Prog = null
}
