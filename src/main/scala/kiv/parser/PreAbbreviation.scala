package kiv.parser

import kiv.expr.Expr

/** A parser abbreviation as written: its symbol at its location stands for the expression. */
case class PreAbbreviation(symloc: SymbolAndLocation, expr: Expr) extends PreExpr
