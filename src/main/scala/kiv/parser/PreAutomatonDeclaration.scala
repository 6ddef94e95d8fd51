package kiv.parser

/** A labelled operation of an automaton specification. */
case class PreAutomatonDeclaration(declname: StringAndLocation, optlabel: Option[StringAndLocation], procsym: SymbolAndLocation, fpl: PreFpl, typ: PreLabOperationType, optaction: Option[PreExpr], contract: Option[PreContract], preprog: PrePExpr) extends PreDeclaration
