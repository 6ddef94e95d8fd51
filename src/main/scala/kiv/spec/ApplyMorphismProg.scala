/*
 * Applies a morphism to programs by structural recursion over the program constructors, handing
 * expressions, assignments, procedures, parameter lists, declarations and assertions to their own
 * ap_morphism. Many cases return this when every renamed part is the same object, so untouched
 * subprograms are shared; cases rebuilt through a node's own method, such as BinaryProg, AnyIf or
 * AnyWhile, leave that choice to it. Thrown exceptions go through the operation renamings, and
 * Precall and ReturnAsg raise a Typeerror.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.instantiation.Substlist

import kiv.util._

trait ApplyMorphismProg { self: Prog =>

  def ap_morphism(morphism: Morphism): Prog = {
    import morphism._
    this match {
    
      case Parasg1(assignlist1) =>
        val sassignli1 = Primitive.smapcar((assign: Assign) => assign.ap_morphism(morphism), assignlist1)
        if (assignlist1.eq(sassignli1)) this else Parasg1(sassignli1)

        // maps over its arguments
      case bp @ BinaryProg(op,prog1,prog2) =>
        val sprog1 = prog1.ap_morphism(morphism)
        val sprog2 = prog2.ap_morphism(morphism)
        bp.BinaryProg(sprog1, sprog2)
    
      case ai @ AnyIf(bxp,prog1,optprog2) =>
        val sbxp = bxp.ap_morphism(morphism)
        val sprog1 = prog1.ap_morphism(morphism)
        val soptprog2 = optprog2.map(_.ap_morphism(morphism))
        ai.AnyIf(sbxp, sprog1, soptprog2)
    
      case Throw0(op,typ) =>
        // The thrown op is looked up by reference; only when it is renamed is its type renamed
        // too, otherwise the node is returned as is.
        val res = symrenlist.find(x => x.oprenp && (x.op eq op))
        if (res.nonEmpty) Throw0(res.get.renop.asInstanceOf[Op], typ.ap_morphism(morphism)) else this

      case TryCatch(prog, handlers) =>
        val rprog = prog.ap_morphism(morphism)
        def mapf(handler: ExceptionHandler): ExceptionHandler =
          handler match {
            // Handler operations are kept; only handler bodies are renamed.
            case OpHandler(op1,prog1) =>
              val sprog1 = prog1.ap_morphism(morphism)
              OpHandler(op1, sprog1)
            case DefaultHandler(prog1) =>
              val sprog1 = prog1.ap_morphism(morphism)
              DefaultHandler(sprog1)
          }
        val shandlers = handlers.map(mapf)
        // Unchanged is judged with structural equality (==) here, since mapf builds new handler
        // objects every time.
        if (handlers == shandlers && (prog == rprog)) this else TryCatch(rprog, shandlers)

      case MatchProg(mvar,cases) =>
          def mapf(matchCase: MatchCase): MatchCase = matchCase match {
            case MatchCase(matchPat, prog) =>
              val smatchPat = matchPat.ap_morphism(morphism)
              val sprog = prog.ap_morphism(morphism)
              MatchCase(smatchPat,sprog)
          }

        // The matched variable stays a variable through ap_morphism_xov; cases are compared with
        // == because mapf always builds new MatchCase objects.
        val smvar = mvar.ap_morphism_xov(morphism)
        val scases = cases.map(mapf)
        if ((mvar.eq(smvar)) && cases == scases) this else MatchProg(smvar, scases)

      case aw @ AnyWhile(bxp,prog) =>
        val sbxp = bxp.ap_morphism(morphism)
        val sprog = prog.ap_morphism(morphism)
        aw.AnyWhile(sbxp,sprog)

      case up @ UnaryProg(op, prog) =>
        val sprog = prog.ap_morphism(morphism)
        up.UnaryProg(sprog)

      case Loop(prog,cxp) =>
        val sprog = prog.ap_morphism(morphism)
        val scxp = cxp.ap_morphism(morphism)
        if ((prog.eq(sprog)) && (cxp.eq(scxp))) this else Loop(sprog,scxp)

      case Call(proc,apl) =>
        val sproc = proc.ap_morphism(morphism)
        val sapl = apl.ap_morphism(morphism)
        if ((proc.eq(sproc)) && (apl.eq(sapl))) this else Call(sproc,sapl)

      case Bcall(proc,apl,cxp) =>
        val sproc = proc.ap_morphism(morphism)
        val sapl = apl.ap_morphism(morphism)
        val scxp = cxp.ap_morphism(morphism)
        if ((proc.eq(sproc)) && (apl.eq(sapl)) && (cxp.eq(scxp))) this else Bcall(sproc,sapl,scxp)

      case let @ AnyLet(vdl, prog) =>
        val svdl = Primitive.smapcar((_: Vdecl).ap_morphism(morphism),vdl)
        val sprog = prog.ap_morphism(morphism)
        let.AnyLet(svdl,sprog)
    
      case Skip =>
        this

      case Abort =>
        this

      case choose @ AnyChoose(vl,bxp,prog,prog2,op) =>
        // Chosen variables are renamed like binder variables, together with the guard and both
        // branches.
        val svl = Primitive.smapcar((_: Xov).ap_morphism_xov(morphism),vl)
        val sbxp = bxp.ap_morphism(morphism)
        val sprog = prog.ap_morphism(morphism)
        val sprog2 = prog2.ap_morphism(morphism)
        choose.AnyChoose(svl,sbxp,sprog,sprog2)
    
      case Forall(vl,bxp,prog,orgf) =>
        val svl = Primitive.smapcar((_: Xov).ap_morphism_xov(morphism),vl)
        val sbxp = bxp.ap_morphism(morphism)
        val sprog = prog.ap_morphism(morphism)
        // orgf is passed through unchanged.
        if (vl.eq(svl) && (bxp.eq(sbxp)) && (prog.eq(sprog))) this else Forall(svl,sbxp,sprog, orgf)
    
      case Pblocked =>
        this
    
      // Labels are renamed as expressions; the fairness and precedence flags are kept.
      case IntPar(lbl1,prog1,lbl2,prog2,fair, precedence) =>
        val slbl1 = lbl1.ap_morphism(morphism)
        val sprog1 = prog1.ap_morphism(morphism)
        val slbl2 = lbl2.ap_morphism(morphism)
        val sprog2 = prog2.ap_morphism(morphism)
        if ((lbl1.eq(slbl1)) && (prog1.eq(sprog1)) && (lbl2.eq(slbl2))  && (prog2.eq(sprog2))) this
        else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)

      case Await(bxp) =>
        val sbxp = bxp.ap_morphism(morphism)
        if (bxp.eq(sbxp)) this else Await(sbxp)

      case Atomic(mover,bxp,prog) =>
        // Atomic is always rebuilt, keeping its mover.
        Atomic(mover, bxp.ap_morphism(morphism), prog.ap_morphism(morphism))

      case Exprprog(fma) =>
        val rfma = fma.ap_morphism(morphism)
        if (fma.eq(rfma)) this else Exprprog(rfma)

      case _: Precall =>
        throw(Typeerror(List("apply-morphism on precall")))

      case ReturnProg(retlabel, retexpr) =>
        val sexp = retexpr.map(_.ap_morphism(morphism))
        // orNull turns each option into its content or null, so None against None counts as
        // unchanged and Some contents are compared by reference.
        if (retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel, sexp)

      case Annotated(label,optaction,al, optProg) =>
        val sal = Primitive.smapcar((_: Assertion).ap_morphism(morphism),al)
        val sprog = optProg.map(_.ap_morphism(morphism))
        val sact = optaction.map(_.ap_morphism(morphism))
        if ((al.eq(sal)) && (optProg.orNull eq sprog.orNull) && (optaction.orNull eq sact.orNull)) this else Annotated(label, sact, sal, sprog)

      case Labeled3(la,proc,optaction,substlist: Substlist, optProg) =>
        // The substitution variables vs are kept; only its terms, the optional program, the action
        // and the procedure are renamed.
        val Substlist(vs,ts) = substlist
        val sprog = optProg.map(_.ap_morphism(morphism))
        val sts = Primitive.smapcar((_: Expr).ap_morphism(morphism),ts)
        val sact = optaction.map(_.ap_morphism(morphism))
        val sproc = proc.ap_morphism(morphism)
        if ((ts.eq(sts)) && (optProg.orNull eq sprog.orNull) && (optaction.orNull eq sact.orNull) && (sproc.eq(proc))) this else {
          Labeled3(la, sproc, sact, Substlist(vs,sts), sprog)
        }

      case _: ReturnAsg =>
        throw(Typeerror(List("apply mapping on ReturnAsg")))

    }
  }
}
