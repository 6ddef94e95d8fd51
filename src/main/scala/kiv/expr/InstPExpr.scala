package kiv.expr

/** Instantiation of expressions and programs; see InstExpr and InstProg. */
trait InstPExpr { self: PExpr =>
  /** Instantiation where modal operators are a barrier for rigid variables (see InstExpr). */
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): PExpr
}
