package kiv.expr

/** Instantiation of applications of program expressions: part by part. */
trait InstPAp { self: PAp =>
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): PExpr =
    ExprConstrs.AnyAp(pfct.tlinst(vs, subst, tysubst, selp), ptermlist.map(_.tlinst(vs, subst, tysubst, selp)))
}
