package kiv.expr

/** A pending pair of the ACI matcher: the pattern pobj is to be matched against cobj;
 * functposp tells whether they stand in function position (then types are matched). */
case class Earg(pobj: Expr, cobj: Expr, functposp: Boolean)
