package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Typeerror

/**
 * Constructors of programs that check their arguments.
 */
object ProgConstrs {

  def mkapl(avalueparams: List[PExpr], avarparams: List[Expr], aoutparams: List[Expr]): Apl =
    Apl(avalueparams, avarparams, aoutparams)

  /**
   * A call of proc; the types of the actual parameters must be the argument types of proc.
   */
  def mkcall(proc: Proc, apl: Apl): Prog = {
    val (valtys, vartys, outtys) = proc.procargtypes
    if (apl.avalueparams.map(_.typ) != valtys || apl.avarparams.map(_.typ) != vartys || apl.aoutparams.map(_.typ) != outtys)
      throw Typeerror(List(Prettyprint.lformat("actual parameters ~A do not fit the type of procedure ~A", apl, proc)))
    Call(proc, apl)
  }

  def mkcomp(prog1: PExpr, prog2: PExpr): Prog = Comp(prog1, prog2)

  def mkexprprog(fma: Expr): Prog = Exprprog(fma)

  def mkparasg1(assignlist: List[Assign]): Prog = Parasg1(assignlist)

  /** Assignment x := t; the types of both sides must agree. */
  def mkasg(x: Xov, t: PExpr): Assign = {
    if (x.typ != t.typ)
      throw Typeerror(List(Prettyprint.lformat("assignment ~A := ~A with different types", x, t)))
    Asg(x, t)
  }

  /** Declaration of x with initial value t; the types of both must agree. */
  def mkvardecl(x: Xov, t: PExpr): Vdecl = {
    if (x.typ != t.typ)
      throw Typeerror(List(Prettyprint.lformat("declaration ~A = ~A with different types", x, t)))
    Vardecl(x, t)
  }

  def mkintpar(lbl1: Expr, prog1: PExpr, lbl2: Expr, prog2: PExpr, fair: Boolean, precedence: IntParPrecedence): Prog =
    IntPar(lbl1, prog1, lbl2, prog2, fair, precedence)

  def mkforall(forallvl: List[Xov], bxp: Expr, prog: PExpr, optrgfair: Option[Boolean]): Prog =
    Forall(forallvl, bxp, prog, optrgfair)

  /** The body runs and its result goes to the variable; without a variable and a return statement the body alone. */
  def mkreturnasg(optxov: Option[Xov], body: PExpr): Prog = body match {
    case p: Prog if optxov.isEmpty && !has_return(p) => p
    case _ => ReturnAsg(optxov, body)
  }

  private def has_return(p: PExpr): Boolean = p.returnp || (p match {
    case _: Expr => false
    case MatchProg(_, cases) => cases.exists(c => has_return(c.prog))
    case q: Prog => q.subpexprs.exists(has_return)
    case _ => false
  })

  def mkwfassert(scope: AssertionScope, wfbound: Expr): Assertion = WfAssertion(scope, wfbound)

  def mkstructassert(scope: AssertionScope, structbound: Expr): Assertion = StructAssertion(scope, structbound)
}
