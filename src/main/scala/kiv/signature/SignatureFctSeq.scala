package kiv.signature

import kiv.proof.Seq

trait SignatureFctSeq { this: Seq =>
  /**
   * Whether the sequent is a sequent over csig: its sorts, operations and procedures are in csig,
   * and its variables are legal there.
   */
  def check_currentsig_seq(csig: Currentsig): Boolean = {
    val cs = currentsig
    cs.objcsig_over_csigp(cs.xovlist, csig)
  }
}
