/*
 * Resolves a loaded signature entry, type or value against an optional current signature and
 * returns the object to use in its place. Without a current signature, or for sort or entry
 * symbols starting with '$', entries go to add_cached_entry. With a current signature,
 * constructors and other entries must already be stored there as an equal entry, and that stored
 * instance is returned. When addVarsToCurSig is set, variables are also checked against operations
 * and procedures of the same name.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.printer.Prettyprint._
import kiv.util.ScalaExtensions._
import kiv.util.Signatureerror
import GlobalSig._

object Adjustsigentry extends ((AnyRef, Option[Currentsig], Boolean) =>AnyRef) {
  def apply(x : AnyRef, optcsig : Option[Currentsig],
            addVarsToCurSig : Boolean) =
  {
    val mk_current = optcsig.isDefined
    // the order of the cases matters: earlier cases shadow later ones for the same kind of entry
    x match {
      case ty : Type => real_type_rec(ty, optcsig)
      case co : TyCo if (!mk_current || co.sortsym.name(0) == '$') =>
        add_cached_entry(co)
      case se : Sigentry if (!mk_current || se.entrysym.name(0) == '$') =>
        add_cached_entry(se)
      case xo : Xov => {
        // When addVarsToCurSig is true, optcsig must be Some, because the conflict lookup calls
        // get on it.
        if (!addVarsToCurSig) add_cached_entry(xo)
        else {
          //a variable must not have the same name as an operation or a procedure
          val conflentries = optcsig.get.getOrDefault(xo.xovsym, Nil).filter((e) =>
            e.isInstanceOf[Op] || e.isInstanceOf[Proc]
          )
          if (!conflentries.isEmpty)
            throw new Signatureerror(List("Cannot add variable " + xo.xovsym.name + " to the current signature."))
          else add_cached_entry(xo)
        }
      }
      case xo : Op if is_predef_op(xo) => add_cached_entry(xo)
      // This case is reached only with a current signature and a sort symbol not starting with
      // '$'. These two constructor names are returned unchanged with a warning instead of being
      // looked up.
      case co : TyCo if (co.tycosym.name=="*t*" || co.tycosym.name=="*t2*") => {
        System.err.println("Warning: Loaded tyco " + co.tycosym.name)
        co
      }
      case numint : Numint => add_cached_entry(numint)
      case numstring : Numstring => add_cached_entry(numstring)
      case co : TyCo => {
        if (co == FunTyCo) FunTyCo
        else if (co.tycosym == tuptycosym) add_cached_entry(co)
        else {
          // Only type constructors stored under the same sort symbol are candidates. The equal one
          // is returned; otherwise the error lists every candidate.
          val entries = optcsig.get.getOrDefault(co.sortsym, Nil).filterType[TyCo]
          val opt_eq_entry = entries.find((e) => e == co)
          if (opt_eq_entry.isDefined)
            opt_eq_entry.get
          else
            throw new Signatureerror(List(lformat(
              "Illegal attempt to add type constructor ~A to the current signature.~A",
              co.tycosym.name, if(entries.isEmpty)""else
                lformat("Conflicting with ~{~%~A~}", entries.map(_.print_sigentry))
            )))
        }
      }
      case sigentry : Sigentry => {
        val entries = optcsig.get.getOrDefault(sigentry.entrysym, Nil);
        val opt_eq_entry = entries.find((e) => e == sigentry)
        if (opt_eq_entry.isDefined)
          opt_eq_entry.get
        else
          throw new Signatureerror(List(lformat(
            "Illegal attempt to add ~%~A~%to the current signature.~A",
            sigentry.print_sigentry, if(entries.isEmpty) "" else
              lformat("Conflicting with ~{~%~A~}", entries.map(_.print_sigentry))
          )))
      }
      // Any other value passes through unchanged.
      case _ => x
    }
  }

}
