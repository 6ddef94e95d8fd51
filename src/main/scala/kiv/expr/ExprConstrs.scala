package kiv.expr

import kiv.printer.Prettyprint.xformat
import kiv.signature.GlobalSig
import kiv.util.Typeerror

/** Constructors of expressions. */
object ExprConstrs {
  def mkap(fct: Expr, termlist: List[Expr]): Expr = Ap(fct, termlist)
  /** Application of an operation, instantiated at its declared type. */
  def mkopap(op: NumOp, termlist: List[Expr]): Expr = Ap(op.toInstOp, termlist)
  def OpAp(op: NumOp, termlist: List[Expr]): Expr = mkopap(op, termlist)
  def mkpred(prd: Expr, termlist: List[Expr]): Expr = Ap(prd, termlist)
  /** An application of program expressions: an Ap if all parts are expressions, else a PAp. */
  def mkpap(pfct: PExpr, ptermlist: List[PExpr]): PExpr = AnyAp(pfct, ptermlist)
  def AnyAp(pfct: PExpr, ptermlist: List[PExpr]): PExpr =
    if (pfct.exprp && ptermlist.forall(_.exprp)) Ap(pfct.toExpr, ptermlist.map(_.toExpr))
    else PAp(pfct, ptermlist)
  /** The (cached) numeral n of the type. */
  def mknumint(n: BigInt, typ: Type): Numint = GlobalSig.add_cached_entry(Numint(n, typ))
  /** The (cached) string or character literal str of the type. */
  def mknumstring(str: String, typ: Type): Numstring = GlobalSig.add_cached_entry(Numstring(str, typ))

  /** Quantifiers over an empty list of variables are dropped. */
  def mkall(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else All(vl, fma)
  def mkex(vl: List[Xov], fma: Expr): Expr = if (vl.isEmpty) fma else Ex(vl, fma)
  def mklambda(vl: List[Xov], lambdaexpr: Expr): Expr = Lambda(vl, lambdaexpr)

  def mkbox(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Boxe(prog, fma, exceptions)
  def mkdia(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Diae(prog, fma, exceptions)
  def mksdia(prog: PExpr, fma: Expr, exceptions: List[ExceptionSpecification]): Expr = Sdiae(prog, fma, exceptions)
  def mkrgbox(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, prog: PExpr, fma: Expr,
              exceptions: List[ExceptionSpecification]): Expr = Rgbox0(vl, rely, guar, inv, prog, fma, exceptions)
  def mkrgdia(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, run: Expr, prog: PExpr, fma: Expr,
              exceptions: List[ExceptionSpecification]): Expr = Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions)
  def mkvarprogexpr(vl: List[Xov], prog: PExpr): Expr = Varprogexpr(vl, prog)

  def mkprime(v: Xov): Expr = Prime(v)
  def mkdprime(v: Xov): Expr = Dprime(v)
  def mkalw(fma: Expr): Expr = Alw(fma)
  def mkev(fma: Expr): Expr = Ev(fma)
  def mksnx(fma: Expr): Expr = Snx(fma)
  def mkwnx(fma: Expr): Expr = Wnx(fma)
  def mkpall(fma: Expr): Expr = Pall(fma)
  def mkpex(fma: Expr): Expr = Pex(fma)
  def mksustains(fma1: Expr, fma2: Expr): Expr = Sustains(fma1, fma2)

  /**
   * Checks a list of exception specifications: each exception has at most one specification, and
   * there is at most one default specification.
   */
  def mk_check_exceptions(exceptions: List[ExceptionSpecification]): List[ExceptionSpecification] = {
    val ops = exceptions.collect { case OpExceptionSpecification(op, _) => op }
    if (ops.distinct.length != ops.length)
      throw Typeerror(List(xformat("Exception specified more than once in ~A", exceptions)))
    if (exceptions.count(!_.opexceptionp) > 1)
      throw Typeerror(List(xformat("More than one default exception specification in ~A", exceptions)))
    exceptions
  }
}
