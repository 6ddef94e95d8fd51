/*
 * Renders every kind of signature entry as a one-line text naming its kind, symbol and attributes
 * such as type, priority, mode or matching flags. print_error_entry simply delegates to it, and
 * the conflict messages built in DefNewSig use it.
 */
package kiv.signature

import kiv.expr._
import kiv.mvmatch._
import kiv.printer.Prettyprint._
import kiv.prog.Proc

// Definitions of signature functions

trait DefnewsigSigentry { this: Sigentry =>
  def print_sigentry =
      this match{
      case co: TyCo => lformat("sort: ~A", co.sortsym)
      // Only a partial operation, one with a domain, gets the "partial " prefix and a domain part.
      // A total operation prints empty strings in both places.
      case Op(opsym, typ, prioint, optdom) =>
        lformat("~Aop: ~A, type: ~A, prio ~A~A",
                if(optdom.isEmpty) "" else "partial ",
                opsym, typ, prioint,
                if(optdom.isEmpty) "" else xformat(", domain: ~A", optdom.get))
      case Numint(bi, typ)    => lformat("op: ~A, type: ~A", bi, typ)
      case Numstring(str, typ)    => lformat("op: \"~A\", type: ~A", str, typ)
      case Proc(procsym, proctype, determp) =>
        // Only a nondeterministic procedure gets a suffix. A deterministic one prints nothing
        // after its mode.
        lformat("proc: ~A, mode: ~A~A",
                procsym, proctype, if(determp)"" else " (nondeterministic)")
      case Xov(xovsym, typ, flexiblep) =>
        lformat("xov: ~A, type: ~A, flexible: ~A", xovsym, typ, flexiblep)
      case Exprmv(exprmvsym, typ) => lformat("exprmv: ~A, type: ~A", exprmvsym, typ)
      case Termmv(termmvsym, typ, matchflexiblep, matchrigidp) =>
        lformat("termmv: ~A, type: ~A, matchflexible: ~A, matchrigid: ~A", termmvsym, typ, matchflexiblep, matchrigidp)
      case Xmv(xmvsym, typ, matchflexiblep, matchrigidp) =>
        lformat("xmv: ~A, type: ~A, matchflexible: ~A, matchrigid: ~A", xmvsym, typ, matchflexiblep, matchrigidp)
      case Flmv(flmvsym) => lformat("flmv: ~A", flmvsym)
      case Progmv(progmvsym) => lformat("progmv: ~A", progmvsym)
      case Vlmv(vlmvsym) => lformat("vlmv: ~A", vlmvsym)
      case Vdlmv(vdlmvsym) => lformat("vdlmv: ~A", vdlmvsym)
      case Parasgmv(parasgmvsym) => lformat("parasgmv: ~A", parasgmvsym)
    }

    def print_error_entry = print_sigentry
                                          
}
