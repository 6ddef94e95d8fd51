package kiv.mvmatch

import kiv.prog.Apl

/** Pattern of the actual parameters of a call: value, var and out parameters. */
@SerialVersionUID(123L)
case class PatApl(patvalueparams: List[PatPExpr], patvarparams: List[PatExpr], patoutparams: List[PatExpr]) extends Pat[Apl]
