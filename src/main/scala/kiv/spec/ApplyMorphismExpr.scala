/*
 * Applies a signature morphism to expressions by structural recursion. Variables use an explicit
 * variable renaming when the morphism has one; otherwise only their type is renamed. Operations
 * are looked up among the operation renamings and re-instantiated. Equality, if-then-else and
 * modfun applications are rebuilt from their renamed arguments, since their operation's type
 * follows the argument types. apply_morphism adds a Typeerror carrying both morphism and
 * expression, and apply_morphism_domain also pads function domains with ignored arguments.
 */
package kiv.spec

import kiv.expr._
import kiv.signature._
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.xformat

import kiv.util._
import kiv.util.Basicfuns._

trait ApplyMorphismExpr { self: Expr =>

  /**
   * For a variable: its renaming in the morphism, else the variable with its type renamed (the
   * variable itself if the type stays).
   */
  /** For a variable: the variables an extended renaming renames it to, else its renaming (see ap_morphism_xov). */
  def apply_extmorphism_xov(morphism: Morphism): List[Xov] = {
    // Must be called on an Xov; the cast fails otherwise.
    val x = this.asInstanceOf[Xov]
    morphism.symrenlist.find(r => r.extvarrenp && r.vari == x) match {
      case Some(r) => r.renvarlist
      case None => List(ap_morphism_xov(morphism))
    }
  }

  def ap_morphism_xov(morphism: Morphism): Xov = {
    val x = this.asInstanceOf[Xov]
    morphism.symrenlist.find(r => r.varrenp && r.vari == x) match {
      case Some(r) => r.renvar
      case None =>
        val nty = x.typ.ap_morphism(morphism)
        // eq on the type tells whether the type morphism changed anything, and only then is a
        // cached variable with the same symbol and flexibility built.
        if (nty eq x.typ) x else OpXovConstrs.mkcachedxov(x.xovsym, nty, x.flexiblep)
    }
  }

  def ap_morphism(morphism: Morphism): Expr = {
    import morphism._
    this match {
      case instop @ InstOp(op, _) =>
        // Operations are matched by reference (eq), not structural equality.
        val res = symrenlist.find(x => x.oprenp && (x.op eq op))
        if (res.isEmpty) {
          // With no type variables in the instance, the operation is returned unchanged; otherwise
          // its instance type is renamed, and a new InstOp is built only if that type differs.
          if (instop.inst._1.isEmpty) this
          else {
            val ity = instop.typ
            val renity = ity.ap_morphism(morphism)
            if (renity == ity) this else InstOp(op, renity)
          }
        } else {
          // The renamed operation is given the original instantiation: with type variable a
          // instantiated to nat, every a in the renamed op's type becomes nat.
          val (tyvs, tyts) = instop.inst
          val tysub = (tyvs zip tyts).toMap
          val rnumop = res.get.renop
          InstOp(rnumop, rnumop.typ.typesubst(tysub))
        }

      case xov: Xov =>
        xov.ap_morphism_xov(morphism)

      case Ap(fc,termlist) =>
        val rentermlist = Primitive.smapcar((_: Expr).ap_morphism(morphism), termlist)
        fc match {
            // existing equality renamed to another equality operation:
          case InstOp(GlobalSig.eq_rop, _) =>
            // Equality is rebuilt with FormulaPattern.Eq so its instance follows the arguments'
            // new type; both renamed arguments must share the identical (eq) type.
            if (termlist eq rentermlist) this
            else if (rentermlist.length == 2 && (rentermlist(0).typ eq rentermlist(1).typ)) FormulaPattern.Eq(rentermlist.head, rentermlist(1))
            else throw(print_error_anyfail(xformat("termlist ~A ill-typed for equality.~%Original termlist:~%~A~%Morphism: ~A", rentermlist, termlist, morphism)))
            // existing if-then-else renamed to another one:
          case InstOp(GlobalSig.ite_rop, _) =>
            // The condition must stay boolean and both branches must share one type, which selects
            // the new ite operation.
            if (termlist eq rentermlist) this
            else if ((rentermlist.head.typ eq GlobalSig.bool_type) &&
              (rentermlist(1).typ eq rentermlist(2).typ)) Ap(GlobalSig.ite_op(rentermlist(1).typ), rentermlist)
            else throw(print_error_anyfail(xformat("termlist ~A ill-typed for ite.~%Original termlist:~%~A~%Morphism: ~A", rentermlist, termlist, morphism)))
            // existing modfun funsym renamed:
          case InstOp(modop: Op, _) if modop.opsym == GlobalSig.modfunsym =>
            if (termlist eq rentermlist) this
            else {
              // The first argument is the function and the rest must match its argument and result
              // types: for f of type a × b → c the tail must have types a, b, c.
              val funty = rentermlist.head.typ
              if (funty.funtypep &&
                (funty.typelist ::: List(funty.typ) == rentermlist.tail.map(_.typ))) Ap(GlobalSig.mkmodfun_op(funty), rentermlist)
              else
                throw(print_error_anyfail(xformat("termlist ~A ill-typed for modfun.~%Original termlist:~%~A~%Morphism: ~A",
                  rentermlist, termlist, morphism)))
            }

          case _ =>
            val renfct = fc.ap_morphism(morphism)
            // Generic case: rebuilt only when the renamed function's argument types equal the
            // renamed arguments' types; otherwise the error shows both forms and the morphism.
            if ((fc eq renfct) && (termlist eq rentermlist)) this
            else if (renfct.typ.typelist == rentermlist.map(_.typ)) Ap(renfct,rentermlist)
            else throw(print_error_anyfail(xformat("termlist ~A ill-typed for ~A.~%Original application: ~A(~A):~%Morphism: ~A", rentermlist, renfct, fc, termlist, morphism)))
        }

      case binder @ Binder(_,vl,body) =>
        // Bound variables are renamed exactly like free ones, so occurrences in the body stay
        // bound to them.
        val renvl = Primitive.smapcar((_: Xov).ap_morphism_xov(morphism),vl)
        val renbody = body.ap_morphism(morphism)
        binder.Binder(renvl,renbody)

      case wp @ WPFma(prog,fma, exceptions) =>
        val (sprog, sfma) = (prog.ap_morphism(morphism), fma.ap_morphism(morphism))
        val rex = Primitive.smapcar((expr: ExceptionSpecification) =>
          expr.ap_morphism(morphism), exceptions)
        wp.WPFma(sprog,sfma, rex)

      case rg @ RGFma(vl, rely, guar, inv, optrun, prog,fma, exceptions) =>
        val svl = Primitive.smapcar((_: Xov).ap_morphism_xov(morphism),vl)
        val (srel, sgua, siv) = (rely.ap_morphism(morphism), guar.ap_morphism(morphism), inv.ap_morphism(morphism))
        val soptrun = optrun.map(_.ap_morphism(morphism))
        val (sprg, sfm) = (prog.ap_morphism(morphism), fma.ap_morphism(morphism))
        val rex = exceptions.map(_.ap_morphism(morphism))
        rg.RGFma(svl,srel,sgua,siv, soptrun, sprg,sfm, rex)

      case Laststep =>
        this

      // An exception operation found among the operation renamings is replaced by its target, cast
      // to Op.
      case LastExc(Some(op)) =>
        val res = symrenlist.find(x => x.oprenp && (x.op eq op))
        if (res.nonEmpty) LastExc(Some(res.get.renop.asInstanceOf[Op])) else this

      case LastExc(_) =>this

      case Prime(v) =>
        val renv = v.ap_morphism_xov(morphism)
        if (v eq renv) this else Prime(renv)

      case Dprime(v) =>
        val renv = v.ap_morphism_xov(morphism)
        if (v eq renv) this else Dprime(renv)

      case unary @ UnaryTLFma(op,fma) =>
        val renfma = fma.ap_morphism(morphism)
        unary.UnaryTLFma(renfma)

      case binary @ BinaryTLFma(op,fma1,fma2) =>
        val renfma1 = fma1.ap_morphism(morphism)
        val renfma2 = fma2.ap_morphism(morphism)
        binary.BinaryTLFma(renfma1, renfma2)

      case Numexpr(numexpr) =>
        val renfma = numexpr.ap_morphism(morphism)
        if (numexpr eq renfma) this else Numexpr(renfma)

      case Varprogexpr(vl, prog) =>
        val svli = Primitive.smapcar((_: Xov).ap_morphism_xov(morphism), vl)
        val sprog = prog.ap_morphism(morphism)
        if ((vl eq svli) && (prog eq sprog)) this else  Varprogexpr(svli, sprog)

      case Blocked =>
        this

      // OldXov is always rebuilt, even when the variable is unchanged.
      case OldXov(xov) => OldXov(xov.ap_morphism_xov(morphism))

    }
  }

  def apply_morphism(morphism: Morphism): Expr = {
    orl(
      ap_morphism(morphism),
      throw(Typeerror(List(Prettyprint.lformat("morphism ~%~A~%could not be applied on ~%~A", morphism, this), "type error in apply-morphism-on-expr")))
    )
  }

  /**
   * The domain is renamed first; only when the target type mttyp is a function type is it
   * extended, using the renamed domain's free variables as the names fresh ones must avoid.
   */
  def apply_morphism_domain(opsym: Symbol, mo: Morphism, mtyp: Type, mttyp: Type, actvars: List[Xov]): Expr = {
    val mdom = this.ap_morphism(mo)
      if (mttyp.funtypep)
        ApplyMorphism.add_ignored_args(opsym, mdom, mtyp, mttyp, actvars, mdom.free)
      else mdom
  }

}
