package kiv.tl

import kiv.expr.{Ap, Binder, BinaryTLFma, Expr, UnaryTLFma}
import kiv.proof.Seq

/**
 * Mixed into Seq: temporal logic properties of sequents.
 */
trait TlFctSeq {
  this: Seq =>

  /** Some formula of the sequent is dynamic. */
  def tl_dynp_seq: Boolean = ant.exists(_.tl_dynp) || suc.exists(_.tl_dynp)

  /**
   * The context path of the calculus (as the path prefixes of Sequential use it) for a
   * position of the sequent; the empty path stays empty.
   */
  def ctxt_convert_path_seq(path: List[Int]): List[Int] =
    if (path.isEmpty) Nil else ctxt_convert_path_seq_h(path)

  /**
   * The sequent part of the path (0 or 1 for the side, 0, the 0-based index of the formula) is
   * the same in both; below it the GUI path of a formula (see atexprs_of_exprandpath) names the
   * i-th argument of an application with the two steps 1, i, where the calculus takes i alone.
   */
  def ctxt_convert_path_seq_h(path: List[Int]): List[Int] = path match {
    case side :: 0 :: i :: rest if (side == 0 || side == 1) =>
      val fmas = if (side == 0) ant else suc
      if (i < 0 || i >= fmas.length) path
      else side :: 0 :: i :: ctxt_convert_path_fma(fmas(i), rest)
    case _ => path
  }

  private def ctxt_convert_path_fma(phi: Expr, path: List[Int]): List[Int] = (phi, path) match {
    case (_, Nil) => Nil
    case (Ap(_, args), 1 :: j :: rest) if !phi.itep && j >= 0 && j < args.length =>
      j :: ctxt_convert_path_fma(args(j), rest)
    case (Ap(_, args), j :: rest) if phi.itep && j >= 0 && j < args.length =>
      j :: ctxt_convert_path_fma(args(j), rest)
    case (b: Binder, 0 :: rest) => 0 :: ctxt_convert_path_fma(b.body, rest)
    case (u: UnaryTLFma, 0 :: rest) => 0 :: ctxt_convert_path_fma(u.fma, rest)
    case (b: BinaryTLFma, 0 :: rest) => 0 :: ctxt_convert_path_fma(b.fma1, rest)
    case (b: BinaryTLFma, 1 :: rest) => 1 :: ctxt_convert_path_fma(b.fma2, rest)
    case _ => path
  }
}
