package kiv.signature

import kiv.expr._
import kiv.parser.{Location, PreSignature}
import kiv.printer.Prettyprint.{lformat, xformat}

/** Messages about signatures that are not well formed. */
object CheckSig {
  /**
   * One message per kind of entry in sig (sort, operation, procedure, variable, partial operation):
   * fmt gets the kind and the entries.
   */
  def eval_errors(sig: Signature, fmt: String, presig: Option[PreSignature] = None): List[(String, Option[Location])] = {
    val kinds: List[(String, List[Sigentry])] = List(
      ("sort", sig.sortlist), ("operation", sig.oplist), ("procedure", sig.proclist),
      ("variable", sig.varlist), ("partial operation", sig.poplist))
    kinds.filter(_._2.nonEmpty).map { case (kind, entries) =>
      (lformat(fmt, kind, entries.map(e => xformat("~A", e)).mkString(", ")), None)
    }
  }

  /**
   * One message per conflict: fmt gets the entry and the types of the entries it conflicts with,
   * headfmt the entry alone.
   */
  def eval_confls(confls: List[(Sigentry, List[Sigentry])], fmt: String, headfmt: String,
                  presig: Option[PreSignature] = None): List[(String, Option[Location])] =
    confls.map { case (entry, others) =>
      val tys = (entry :: others).map {
        case op: Op => op.typ
        case x: Xov => x.typ
        case p: kiv.prog.Proc => p.proctype
        case e => e
      }
      (lformat(headfmt, entry.entrysym.name) + ":\n" + lformat(fmt, entry.entrysym.name, tys), None)
    }

  /** Duplicates and illegal overloading in sig. */
  def check_signature(sig: Signature, presig: Option[PreSignature]): List[(String, Option[Location])] =
    eval_errors(sig.signature_duplicates, "The following ~As are declared more than once: ~A~%", presig) :::
      eval_confls(sig.signature_confls(true), "operation ~A cannot be overloaded with types~%~{~A~^, ~}~%",
        "Illegal overloading of ~A in signature", presig)
}
