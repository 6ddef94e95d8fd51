package kiv.expr

/** What expressions and expression patterns have in common (both have a type). */
trait ExprorPatExpr extends PExprorPatPExpr
