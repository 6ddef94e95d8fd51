package kiv.tl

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

  def ctxt_convert_path_seq_h(path: List[Int]): List[Int] = ???
}
