/*
 * Represents a pattern function applied to a list of pattern arguments, offering lazily computed
 * accessors for the operands of the logical connectives and a type derived from the function.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature._
import kiv.util._

case class PatAp(override val patfct: PatExpr, override val pattermlist: List[PatExpr]) extends KivType with PatExpr
{
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patap(container, pos, this)
  override def patapp = true

  /**
   * Only negation has a single operand; any other function makes the first access throw a
   * Typeerror, and because the value is lazy nothing fails until it is read.
   */
  override lazy val patfma = patfct match {
    case GlobalSig.not_op => pattermlist.head
    case _ => throw Typeerror(List(simpleClassName + ".patfma undefined"))
  }
  override lazy val patfma1 = patfct match {
    case (GlobalSig.and_op | GlobalSig.or_op | GlobalSig.imp_op | GlobalSig.equiv_op) => pattermlist.head
    case p if p.iteopp => pattermlist.head
    case _ => throw Typeerror(List(simpleClassName + ".patfma1 undefined"))
  }
  override lazy val patfma2 = patfct match {
    // The second argument is read with tail.head, so an argument list shorter than two also
    // throws.
    case (GlobalSig.and_op | GlobalSig.or_op | GlobalSig.imp_op | GlobalSig.equiv_op) => pattermlist.tail.head
    case p if p.iteopp => pattermlist.tail.head
    case _ => throw Typeerror(List(simpleClassName + ".patfma2 undefined"))
  }

  // equations are boolean, if-then-else and modfun take the type of an argument
  override lazy val typ = {
    import GlobalSig._

    patfct match {
      case InstOp(`eq_rop`,_) => bool_type
      // If-then-else takes its type from the second argument, while modfun takes the type of the
      // first.
      case InstOp(`ite_rop`,_) => pattermlist.tail.head.typ
      case InstOp(Op(`modfunsym`,_,_,_),_) => pattermlist.head.typ
      case _ => patfct.typ.typ
    }
  }

}
