package kiv.parser

import kiv.signature.Csignature
import kiv.util.KivType

/**
 * The signature part of a specification as written: sorts, operations, partial operations,
 * procedures and variables with their locations. csignature is the signature installed from it.
 */
case class PreSignature(tycodeflist: List[PreSigTyCo], opdeflist: List[PreSigOp], popdeflist: List[PreSigOp],
                        procdeflist: List[PreSigProc], vardeflist: List[PreSigVar]) extends KivType with SourceLocation {
  var csignature: Csignature = null
}
