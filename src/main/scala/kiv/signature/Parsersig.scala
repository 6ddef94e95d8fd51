package kiv.signature

import kiv.expr._

/**
 * The flag is true for declared variables and top op entries, and false for entries copied from a
 * Currentsig.
 */
class Parsersig extends java.util.IdentityHashMap[Symbol,List[(Sigentry,Boolean)]] {
  /* This is a map from Symbol to a list of (Sigentry,Boolean).
   * It is enforced by the caller that each list of sigentries is
   * a list containing exactly one of:
   *   TyCo
   *   Op (possibly partial)
   *   Proc
   *   Xov
   * However, different Xovs are allowed in the list, as long
   * as they have different types.
   */

  override def clone() : Parsersig = super.clone().asInstanceOf[Parsersig]

  /**
   * Flags are dropped. The result's typemap stays empty.
   */
  def toCurrentSig: Currentsig = {
        var res = Currentsig.empty_currentsig
    this.forEach((sym:Symbol,values:List[(Sigentry,Boolean)]) =>
      res.put(sym, values.map(_._1)))
    res }

  /**
   * Prepends without checking for an existing equal entry.
   */
  def add_top_op_entry(op:Op) : Unit = {
    val entries = getOrDefault(op.opsym, List.empty)
    put(op.opsym,(op,true)::entries) }

}
