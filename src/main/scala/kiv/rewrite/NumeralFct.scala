/*
 * Evaluates built-in operations on literal operands. Each function reads the BigInt (numint) or
 * string (numstring) of its NumOp arguments, computes the result and wraps it as a new literal
 * with mknumint or mknumstring and toInstOp; comparisons return GlobalSig.true_op or false_op
 * instead. Nat functions always give nat_type, while int and string functions reuse the first
 * argument's type. A null result means the term is left unreduced, for example on division by
 * zero, a negative nat result, an empty string or a too-large exponent.
 */
package kiv.rewrite

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.signature._
import kiv.util.StringFct

object NumeralFct {

  def natsucc(x: NumOp): Expr = mknumint(x.numint+1, GlobalSig.nat_type).toInstOp
  /**
   * 0 has no nat predecessor, so pred of 0 gives null.
   */
  def natpred(y: NumOp): Expr = { val x = y.numint; if (x == 0)
  null else mknumint(x-1, GlobalSig.nat_type).toInstOp }
  def natplus(x: NumOp, y: NumOp): Expr = mknumint(x.numint+y.numint, GlobalSig.nat_type).toInstOp
  /**
   * There is no truncation to 0: 3 - 5 gives null.
   */
  def natminus(x1: NumOp, y1: NumOp): Expr = {val x = x1.numint; val y = y1.numint; if (x < y)
  null else mknumint(x-y, GlobalSig.nat_type).toInstOp }
  def natmult(x: NumOp, y: NumOp): Expr = mknumint(x.numint*y.numint, GlobalSig.nat_type).toInstOp
  def natdiv(x: NumOp, y: NumOp): Expr = { val m = x.numint; val n = y.numint; if (n == 0)
  null else mknumint(m/n, GlobalSig.nat_type).toInstOp }
  /**
   * The remainder is i - (i/j)*j, so 7 mod 3 gives d = 2 and the result 1.
   */
  def natmod(x: NumOp, y: NumOp): Expr = { val i = x.numint;
    val j = y.numint; if (j == 0) null else { val d = i/j;
      mknumint(i-d*j, GlobalSig.nat_type).toInstOp
    } }

  /**
   * Exponents of 65 or more give null, which caps the size of the power. Below that bound
   * j.intValue fits in an Int.
   */
  def natpot(x: NumOp, y: NumOp): Expr = { val i = x.numint;
    val j = y.numint;
    if (j < 65) mknumint(i.pow(j.intValue), GlobalSig.nat_type).toInstOp
    else null}

  def natintls(x: NumOp, y: NumOp): Expr = if (x.numint < y.numint) GlobalSig.true_op else GlobalSig.false_op
  def natintgr(x: NumOp, y: NumOp): Expr = if (y.numint < x.numint) GlobalSig.true_op else GlobalSig.false_op
  def natintle(x: NumOp, y: NumOp): Expr = if (x.numint <= y.numint) GlobalSig.true_op else GlobalSig.false_op
  def natintge(x: NumOp, y: NumOp): Expr = if (x.numint >= y.numint) GlobalSig.true_op else GlobalSig.false_op
  def natinteq(x: NumOp, y: NumOp): Expr = { val bi = x.numint; val bi1 = y.numint;
  if (bi == bi1) GlobalSig.true_op else GlobalSig.false_op }

  def intsucc(x: NumOp): Expr = mknumint(x.numint+1, x.typ).toInstOp
  def intpred(x: NumOp): Expr = mknumint(x.numint-1, x.typ).toInstOp
  def intplus(x: NumOp, y: NumOp): Expr =  mknumint(x.numint+y.numint, x.typ).toInstOp
  def intminus(x: NumOp, y: NumOp): Expr = mknumint(x.numint-y.numint, x.typ).toInstOp
  def intmult(x: NumOp, y: NumOp): Expr = mknumint(x.numint*y.numint, x.typ).toInstOp

  // integer division rounding towards zero
  def intintdiv(i : BigInt, j : BigInt) : BigInt = { val res = i.abs/j.abs;
    // The quotient of the absolute values is negated when the signs differ. For -7 and 2, res is 3
    // and the result is -3.
    if (i<0)
      if (j<0) res else 0-res
    else if (j<0) 0-res else res }
  def intdiv(x: NumOp, y: NumOp): Expr = { val i = x.numint;
    val j = y.numint;
    if (j == 0) null else mknumint(intintdiv(i, j), x.typ).toInstOp
  }

  /**
   * The remainder takes the sign of the dividend. For -7 mod 2, d is -3, so the result is -7 -
   * (-6) = -1.
   */
  def intmod(x: NumOp, y: NumOp): Expr = { val i = x.numint;
    val j = y.numint; if (j == 0) null else {
      val d = intintdiv(i, j);
      mknumint(i-d*j, x.typ).toInstOp }}

  /**
   * An exponent of 0 always gives 1, including for base 0. A negative exponent uses BigInt
   * division 1/i^(-j) with no 65 limit, so 2^-1 gives 0 and (-1)^-1 gives -1. A base of 0 with a
   * negative exponent gives null.
   */
  def intpot(x: NumOp, y: NumOp): Expr = {val i = x.numint; val j = y.numint; if (j == 0) mknumint(1, x.typ).toInstOp
    else if (0 < j) if (j < 65) mknumint(i.pow(j.intValue), x.typ).toInstOp
    else null else if (i != 0) mknumint(1/i.pow(-j.intValue), x.typ).toInstOp else null }

  def intabs(x: NumOp): Expr = mknumint(x.numint.abs, x.typ).toInstOp
  def intneg(x: NumOp): Expr = mknumint(0-x.numint, x.typ).toInstOp

  def nat2int(x: NumOp): Expr = mknumint(x.numint, GlobalSig.int_type).toInstOp
  /**
   * Negative ints give null, e.g. -5 is not reduced.
   */
  def int2nat(x: NumOp): Expr = if (x.numint < 0) null else mknumint(x.numint, GlobalSig.nat_type).toInstOp

  def stringappend(x: NumOp, y: NumOp): Expr = mknumstring(StringFct.concat(List(x.numstring, y.numstring)), x.typ).toInstOp
  /**
   * Empty strings give null and are not reduced.
   */
  def rstring(x: NumOp): Expr = {val str = x.numstring; if (str == "") null
  else mknumstring(StringFct.substring(str, 2, str.length), x.typ).toInstOp }
  /**
   * The result is typed char_type rather than the argument's type.
   */
  def fchar(x: NumOp): Expr = { val str = x.numstring; if (str == "") null
  else mknumstring(StringFct.substring(str, 1, 1), GlobalSig.char_type).toInstOp }
  def stringeq(x: NumOp, y: NumOp): Expr = if (x.numstring == y.numstring) GlobalSig.true_op else GlobalSig.false_op
  def stringless(x: NumOp, y: NumOp): Expr = if (x.numstring < y.numstring) GlobalSig.true_op else GlobalSig.false_op

  /**
   * This compares whole expressions with ==, not numeric values.
   */
  def numequal(x: Expr, y: Expr): Expr = if (x == y) GlobalSig.true_op else GlobalSig.false_op

}
