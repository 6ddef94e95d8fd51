package kiv.expr

/** Expressions that bind a list of variables in a body: All, Ex and Lambda. */
abstract class Binder extends Expr {
  def vl: List[Xov]
  def body: Expr
  /** Name of the binder ("all", "ex", "lambda"). */
  def bindername: String
  /** The same kind of binder over other variables and another body. */
  def Binder(vl: List[Xov], body: Expr): Expr
}

object Binder {
  def unapply(b: Binder): Some[(String, List[Xov], Expr)] = Some((b.bindername, b.vl, b.body))
}
