package kiv.parser

/** A declaration (operation) of a data ASM. */
case class PreASMDeclaration(declname: StringAndLocation, procsym: SymbolAndLocation, fpl: PreFpl, typ: PreASMOperationType, contract: Option[PreContract], preprog: PrePExpr, optlabel: Option[StringAndLocation], comment: StringAndLocation) extends PreDeclaration
