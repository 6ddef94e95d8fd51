/*
 * Mixed into Prog, this trait maps every program construct over a Sigmap. Subexpressions and
 * subprograms are mapped recursively, and the construct is rebuilt or handed back unchanged. The
 * full version, ap_hmap_prog, collects the programs that mapped expressions need (tests, labels,
 * counters, actions, call arguments) and puts them in front of the construct with mkcompoundb1.
 * The simple version has no such programs. Precalls, and mapping a matched variable to several
 * variables, throw a Typeerror on both paths, and ReturnAsg does so only on the full path.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.instantiation.Substlist
import kiv.signature.GlobalSig._
import kiv.util.Typeerror
import kiv.util.Basicfuns.el2xl
import kiv.util.Primitive._
import kiv.printer.Prettyprint
import kiv.expr.ExprConstrs._
import kiv.expr.Type.mktupty
import kiv.spec.ApplyMapping.mkcompoundb1

trait ApplyMappingProg { self : Prog =>

  def ap_simplehmap_prog(hmap : Sigmap) : PExpr = {
    val p = self.asInstanceOf[PExpr]
    self match {
      // Each assignment may become several. The list is rebuilt only if the result differs by ==.
      case Parasg1(assignlist) => val mvdassignlist = for(x <- assignlist) yield x.ap_simplehmap(hmap)
        val massignlist = mvdassignlist.flatMap(_._2)
        if(assignlist == massignlist) p else Parasg1(massignlist)
      case prog : BinaryProg  =>
        val (sprg1, sprg2)  = (prog.prog1.ap_simplehmap_pexpr(hmap),
                                 prog.prog2.ap_simplehmap_pexpr(hmap))
        prog.BinaryProg(sprg1, sprg2)


      case ai : AnyIf =>
        val (sbxp, sprg1, soptprg2)  = (ai.bxp.ap_simplehmap_pexpr(hmap),
                                 ai.prog1.ap_simplehmap_pexpr(hmap),
                                 ai.optprog2.map(_.ap_simplehmap_pexpr(hmap)))
        ai.AnyIf(sbxp, sprg1, soptprg2)
      // The thrown operation has to map to a single partial operation. The thrown type is mapped
      // and merged by mktupty.
      case Throw0(op,ty) =>
        val sop = op.ap_hmap_partialop(hmap)
        val stys = ty.ap_hmap(hmap.sortmap)
        if(sop eq op) p else Throw0(sop, mktupty(stys))
      case TryCatch(prog, handlers) =>
          val rprog =  prog.ap_simplehmap_pexpr(hmap)
          val shandlers = smapcar((handler : ExceptionHandler) => handler match {
            case OpHandler(op, prg) =>
              val sprg2 = prg.ap_simplehmap_pexpr(hmap)
              val sop = op.ap_hmap_partialop(hmap)
              if((op eq sop) && (prg eq sprg2)) handler else OpHandler(sop, sprg2)
            case DefaultHandler(prg) =>
              val sprg2 =  prg.ap_simplehmap_pexpr(hmap)
              if(prg eq sprg2) handler else DefaultHandler(sprg2)
          }, handlers)
        if((handlers eq shandlers) && prog == rprog) p else TryCatch(rprog, shandlers)

      // The matched variable must map to a single variable, and only the first mapped expression
      // of each pattern is used.
      case MatchProg(matchvar, matchcases) =>
          val smatchvars   = matchvar.ap_hmap_xov(hmap)
          val smatchcasesraw = for(mcase <- matchcases) yield
               (mcase.matchPat.ap_simplehmap(hmap), mcase.prog.ap_simplehmap_pexpr(hmap))
          if(smatchvars.length != 1) throw Typeerror(List("apply simple mapping: mapping pattern matched variable " + matchvar.xovsym.name + " to tuple not yet supported")) else {
            val smatchcases =
             for(mcr <- smatchcasesraw) yield MatchCase(mcr._1.head, mcr._2)
            if((smatchvars.head eq matchvar) && smatchcases == matchcases) p
            MatchProg(smatchvars.head, smatchcases)
          }

      case aw : AnyWhile =>
        val (sbxp, sprg)  = (aw.bxp.ap_simplehmap_pexpr(hmap),
                                 aw.prog.ap_simplehmap_pexpr(hmap))
        aw.AnyWhile(sbxp, sprg)

      case prog : UnaryProg =>
        val sprg = prog.prog.ap_simplehmap_pexpr(hmap)
        prog.UnaryProg(sprg)

      // The loop counter must still be one expression of type nat, with the type compared by
      // reference.
      case Loop(prog, cxp) =>
        val (sprg, scxps)  = (prog.ap_simplehmap_pexpr(hmap), cxp.ap_simplehmap(hmap))
        if(scxps.length != 1 || (scxps.head.typ ne nat_type)) throw Typeerror("apply-mapping-loop-simple: nat not mapped to nat") else
        if((prog eq sprg) && (cxp eq scxps.head)) p else Loop(sprg, scxps.head)

      // Mapping the actual parameters gives extra variable declarations as well as the new
      // parameters. mk_t_f_let wraps the call in them.
      case Call(proc, apl) =>
        val (sproc, (svds, sapl))  = (proc.ap_hmap(hmap), apl.ap_simplehmap(hmap))
            self.asInstanceOf[PExpr].mk_t_f_let(svds,
            if((proc eq sproc) && (apl eq sapl)) p else Call(sproc, sapl))

      case Bcall(proc, apl, cxp) =>
        val (sproc,(svds, sapl),scxps)  = (proc.ap_hmap(hmap), apl.ap_simplehmap(hmap), cxp.ap_simplehmap(hmap))
        if(scxps.length != 1 || (scxps.head.typ ne nat_type)) throw Typeerror("apply-mapping-bcall-simple: nat not mapped to nat") else
        self.asInstanceOf[PExpr].mk_t_f_let(svds,
            if((proc eq sproc) && (apl eq sapl) && (cxp eq scxps.head)) p else Bcall(sproc, sapl, scxps.head))

      // Each variable declaration maps to extra declarations plus its mapped declarations. The
      // extra ones are wrapped around the rebuilt let.
      case let : AnyLet =>
        val (vdsvds, sprg)  = (for(x <- let.vdl) yield x.ap_simplehmap(hmap),
                                 let.prog.ap_simplehmap_pexpr(hmap))
        val svds = vdsvds.flatMap(_._1)
        val svdl = vdsvds.flatMap(_._2)
        self.asInstanceOf[PExpr].mk_t_f_let(svds,
           if((self.prog eq sprg ) && (p.vdl eq svdl)) p else
                                            let.AnyLet_noeqcheck(svdl, sprg))
      case Skip          => p
      case Abort         => p

      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        // A pattern List(x) throws a MatchError unless the label maps to exactly one expression.
        // The same holds for the tests below.
        val List(slbl1) = lbl1.ap_simplehmap(hmap)
        val sprg1 = prog1.ap_simplehmap_pexpr(hmap)
        val List(slbl2) = lbl2.ap_simplehmap(hmap)
        val sprg2 = prog2.ap_simplehmap_pexpr(hmap)
        if((lbl1 eq slbl1) && (prog1 eq sprg1) &&
         (lbl2 eq slbl2) && (prog2 eq sprg2)) p
        else    IntPar(slbl1, sprg1, slbl2, sprg2, fair, precedence)

      case Await(bxp) =>
        val List(sbxp) = bxp.ap_simplehmap(hmap)
        if(bxp eq sbxp) p else Await(sbxp)

      case Pblocked => p
      case Atomic(movertype, bxp, prog) =>
        val List(sbxp) = bxp.ap_simplehmap(hmap)
        val sprg = prog.ap_simplehmap_pexpr(hmap)
        if((bxp eq sbxp) && (prog eq sprg)) p else Atomic(movertype, sbxp, sprg)

      case Exprprog(rfma) =>
        val sfma =  rfma.ap_simplehmap_fma(hmap)
        if(rfma eq sfma) p else Exprprog(sfma)
      case _ : Precall =>
        throw Typeerror (List("apply-mapping on precall"))

      case choose : AnyChoose =>
        val svl = FlatMapCopy((x : Xov) => x.ap_hmap_xov(hmap),choose.choosevl)
        val List(sbxp) = choose.simplebxp.ap_simplehmap(hmap)
        val sprg = choose.prog.ap_simplehmap_pexpr(hmap)
        val sprg2  = choose.prog2.ap_simplehmap_pexpr(hmap)
        choose.AnyChoose(svl, sbxp, sprg, sprg2)

      case Forall(forallvl, bxp, prog, orgf) =>
        val svl = FlatMapCopy((x : Xov) => x.ap_hmap_xov(hmap),forallvl)
        val List(sbxp) = bxp.ap_simplehmap(hmap)
        val sprg = prog.ap_simplehmap_pexpr(hmap)
        if((bxp eq sbxp) && (prog eq sprg) && (forallvl == svl)) p else Forall(svl, sbxp, sprg, orgf)

      // A mapped action with several components is merged into a single expression by mktuple.
      case Annotated(label, optaction, al, optprog) =>
          val sal  = smapcar((x : Assertion) => x.ap_simplehmap(hmap), al)
          val sact = optaction.map((x) => mktuple(x.ap_simplehmap(hmap)))
          val soptprog = optprog.map(_.ap_simplehmap_pexpr(hmap))
          if(((optprog.orNull) eq (soptprog.orNull)) && (sal eq al) && ((optaction.orNull) eq (sact.orNull))) p else Annotated(label, sact, sal, soptprog)

      case Labeled3(label, proc, optaction, substlist, optprog) =>
          val ssubstlist = new Substlist(FlatMapCopy((x : Xov) => x.ap_hmap_xov(hmap), substlist.suvarlist),
                                         substlist.sutermlist.flatMap(_.ap_simplehmap(hmap)))
          val sact = optaction.map((x) => mktuple(x.ap_simplehmap(hmap)))
          val sprog = if(optprog.nonEmpty) Some(optprog.get.ap_simplehmap_pexpr(hmap)) else None
          val sproc = proc.ap_hmap(hmap)
          if(((optprog.orNull) eq (sprog.orNull)) && (ssubstlist == substlist) && ((optaction.orNull) eq (sact.orNull)) && (sproc eq proc)) p else Labeled3(label, sproc, sact, ssubstlist, sprog)
      case ReturnProg(retlabel, retexpr) =>
          val sexp = retexpr.map(_.ap_simplehmap_pexpr(hmap))
          if((retexpr.orNull) eq (sexp.orNull)) p else ReturnProg(retlabel, sexp)

      // The assigned variable, if any, has to map to a single variable.
      case ReturnAsg(optxov, body) =>
        val soptxov = optxov match {case None => None
                                case Some(x) =>
                                  val xs = x.ap_hmap_xov(hmap)
                                  if(xs.length != 1) throw Typeerror(List("apply simple mapping on ReturnAsg: mapping to tuple not yet supported")) else
                                                  if(x eq xs.head) optxov else Some(xs.head)}
        val sbody =  body.ap_simplehmap_pexpr(hmap)
        if((optxov.orNull eq soptxov.orNull) && (body eq sbody)) p else ReturnAsg(soptxov, sbody)
    }
  }

  def ap_hmap_prog(hmap : Sigmap) : PExpr = self match {

    // Each assignment may need a program and may become several assignments. The programs are put
    // in front in order: [p1, p2] gives Comp(p1, Comp(p2, assignment)).
    case Parasg1(assignlist) =>
       val p = self.asInstanceOf[Parasg1]
       val mvdassignlist = for(x <- assignlist) yield x.ap_hmap(hmap)
       val optprg = mvdassignlist.flatMap(_._1)
       val massignlist = mvdassignlist.flatMap(_._2)
       optprg.foldRight[PExpr](if(assignlist == massignlist) p else Parasg1(massignlist))((prg, rest) => mkcompoundb1(Some(prg), rest))

    case Comp(prg1, prg2)  =>
       val p = self.asInstanceOf[PExpr]
       val (sprg1, sprg2)  = (prg1.ap_hmap_pexpr(hmap),
                              prg2.ap_hmap_pexpr(hmap))
       if((prg1 eq sprg1) && (prg2 eq sprg2)) p else Comp(sprg1, sprg2)

    case ai : AnyIf =>
       val (sbxp, sprg1, soptprg2)  = (ai.bxp.ap_hmap_pexpr(hmap),
                                 ai.prog1.ap_hmap_pexpr(hmap),
                                 ai.optprog2.map(_.ap_hmap_pexpr(hmap)))
       ai.AnyIf(sbxp, sprg1, soptprg2)
    case Throw0(op,ty) =>
       val p = self.asInstanceOf[PExpr]
       val sop = op.ap_hmap_partialop(hmap)
       val stys = ty.ap_hmap(hmap.sortmap)
       if(sop eq op) p else Throw0(sop, mktupty(stys))
    case TryCatch(prog, handlers) =>
          val p = self.asInstanceOf[PExpr]
          val rprog =  prog.ap_hmap_pexpr(hmap)
          val shandlers = smapcar((handler : ExceptionHandler) => handler match {
            case OpHandler(op, prg) =>
              val sprg2 = prg.ap_hmap_pexpr(hmap)
              val sop = op.ap_hmap_partialop(hmap)
              if((op eq sop) && (prg eq sprg2)) handler else OpHandler(sop, sprg2)
            case DefaultHandler(prg) =>
              val sprg2 =  prg.ap_hmap_pexpr(hmap)
              if(prg eq sprg2) handler else DefaultHandler(sprg2)
          }, handlers)
        if((handlers eq shandlers) && prog == rprog) p else TryCatch(rprog, shandlers)

      case MatchProg(matchvar, matchcases) =>
          val p = self.asInstanceOf[PExpr]
          val smatchvars   = matchvar.ap_hmap_xov(hmap)
          val smatchcasesraw = for(mcase <- matchcases) yield {
               val (optp3,smatchpats) = mcase.matchPat.ap_hmap(hmap)
               if(optp3.nonEmpty) throw
                 Typeerror(List("apply mapping: pattern " + Prettyprint.xpp(mcase.matchPat)+ " cannot be mapped to a program")) else
               (smatchpats, mcase.prog.ap_hmap_pexpr(hmap))}
          if(smatchvars.length != 1) throw Typeerror(List("apply mapping: mapping pattern matched variable " + Prettyprint.xpp(matchvar) + "to tuple not yet supported")) else {
            val smatchcases =
              for(mcr <- smatchcasesraw) yield MatchCase(mcr._1.head, mcr._2)
            if((smatchvars.head eq matchvar) && smatchcases == matchcases) p
            MatchProg(smatchvars.head, smatchcases)
          }

      case aw : AnyWhile =>
        val (sbxp, sprg)  = (aw.bxp.ap_hmap_pexpr(hmap),
                                 aw.prog.ap_hmap_pexpr(hmap))
        aw.AnyWhile(sbxp, sprg)

      case prog : UnaryProg =>
        val sprg = prog.prog.ap_hmap_pexpr(hmap)
        prog.UnaryProg(sprg)

      // The program the counter needs runs once, before the loop rather than inside it.
      case Loop(prog, cxp) =>
        val p = self.asInstanceOf[PExpr]
        val (sprg, (optp1, scxps))  = (prog.ap_hmap_pexpr(hmap), cxp.ap_hmap(hmap))
        if(scxps.length != 1 || (scxps.head.typ ne nat_type)) throw Typeerror("apply-mapping-loop-: nat not mapped to nat") else
        mkcompoundb1(optp1,
        if((prog eq sprg) && (cxp eq scxps.head)) p else Loop(sprg, scxps.head))

      // The program for the arguments runs before the let that wraps the call.
      case Call(proc, apl) =>
        val p = self.asInstanceOf[PExpr]
        val (sproc, (optp1, svds, sapl))  = (proc.ap_hmap(hmap), apl.ap_hmap(hmap))
        mkcompoundb1(optp1,
          self.asInstanceOf[PExpr].mk_t_f_let(svds,
            if((proc eq sproc) && (apl eq sapl)) p else Call(sproc, sapl)))

      case Bcall(proc, apl, cxp) =>
        val p = self.asInstanceOf[PExpr]
        val (sproc,(optp1, svds, sapl),(optp2, scxps))  =
          (proc.ap_hmap(hmap), apl.ap_hmap(hmap),
   // the program part of the mapped cxp is not used
           cxp.ap_hmap(hmap))
        if(scxps.length != 1 || (scxps.head.typ ne nat_type)) throw Typeerror("apply-mapping-bcall-: nat not mapped to nat") else
        mkcompoundb1(optp1,
            self.asInstanceOf[PExpr].mk_t_f_let(svds,
            if((proc eq sproc) && (apl eq sapl) && (cxp eq scxps.head)) p else Bcall(sproc, sapl, scxps.head)))

      case let : AnyLet =>
        val p = self.asInstanceOf[PExpr]
        val (vdsvds, sprg)  = (for(x <- let.vdl) yield x.ap_hmap(hmap),
                                 let.prog.ap_hmap_pexpr(hmap))
        val svds = vdsvds.flatMap(_._1)
        val svdl = vdsvds.flatMap(_._2)
        self.asInstanceOf[PExpr].mk_t_f_let(svds,
           if((self.prog eq sprg ) && (p.vdl eq svdl)) p else
                                            let.AnyLet_noeqcheck(svdl, sprg))
      case Skip          => self
      case Abort         => self
      case Pblocked      => self

      // The programs for the first label and then the second run before the interleaved construct.
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        val p = self.asInstanceOf[PExpr]
        val (optp1, List(slbl1)) = lbl1.ap_hmap(hmap)
        val sprg1 = prog1.ap_hmap_pexpr(hmap)
        val (optp2, List(slbl2)) = lbl2.ap_hmap(hmap)
        val sprg2 = prog2.ap_hmap_pexpr(hmap)
        mkcompoundb1(optp1, mkcompoundb1(optp2,
        if((lbl1 eq slbl1) && (prog1 eq sprg1) &&
         (lbl2 eq slbl2) && (prog2 eq sprg2)) p else
            IntPar(slbl1, sprg1, slbl2, sprg2, fair, precedence)))

      // Parallel and choice constructs map only their two subprograms, which is enough because
      // they have no mapped expressions of their own.
      case par : AnyPar  =>
       val (sprg1, sprg2)  = (par.prog1.ap_hmap_pexpr(hmap),
                              par.prog2.ap_hmap_pexpr(hmap))
       par.AnyPar(sprg1, sprg2)

      case Await(bxp) =>
        val p = self.asInstanceOf[PExpr]
        val (optp1, List(sbxp)) = bxp.ap_hmap(hmap)
        mkcompoundb1(optp1, if(bxp eq sbxp) p else Await(sbxp))

       case por : AnyPor  =>
       val (sprg1, sprg2)  = (por.prog1.ap_hmap_pexpr(hmap),
                              por.prog2.ap_hmap_pexpr(hmap))
       por.AnyPor(sprg1, sprg2)

      case Atomic(movertype, bxp, prog) =>
        val p = self.asInstanceOf[PExpr]
        val (optp1, List(sbxp)) = bxp.ap_hmap(hmap)
        val sprg = prog.ap_hmap_pexpr(hmap)
        mkcompoundb1(optp1, if((bxp eq sbxp) && (prog eq sprg)) p else Atomic(movertype, sbxp, sprg))

      case Exprprog(rfma) =>
        val p = self.asInstanceOf[PExpr]
        val sfma =  rfma.ap_hmap_fma(hmap)
        if(rfma eq sfma) p else Exprprog(sfma)

      case _ : Precall =>
        throw Typeerror (List("apply-mapping on precall"))

      case choose : AnyChoose =>
        val svl = FlatMapCopy((x : Xov) => x.ap_hmap_xov(hmap),choose.choosevl)
        val (optp1, List(sbxp)) = choose.simplebxp.ap_hmap(hmap)
        val sprg = choose.prog.ap_hmap_pexpr(hmap)
        val sprg2  = choose.prog2.ap_hmap_pexpr(hmap)
        mkcompoundb1(optp1, choose.AnyChoose(svl, sbxp, sprg, sprg2))

      case Forall(forallvl, bxp, prog, orgf) =>
        val p = self.asInstanceOf[PExpr]
        val svl = FlatMapCopy((x : Xov) => x.ap_hmap_xov(hmap), forallvl)
        val (optp1, List(sbxp)) = bxp.ap_hmap(hmap)
        val sprg = prog.ap_hmap_pexpr(hmap)
        mkcompoundb1(optp1, if((bxp eq sbxp) && (prog eq sprg) && (forallvl == svl)) p else Forall(svl, sbxp, sprg, orgf))

      case Annotated(label, optaction, al, optprog) =>
          val p = self.asInstanceOf[PExpr]
          val sal  = smapcar((x : Assertion) => x.ap_hmap(hmap), al)
          val soptpsact = optaction.map((x) => x.ap_hmap(hmap))
          val (optp1, optsact1) =
            if(soptpsact.isEmpty) (None, None)
            else (soptpsact.get._1, Some(mktuple(soptpsact.get._2)))
          val soptprog = optprog.map(_.ap_hmap_pexpr(hmap))
          mkcompoundb1(optp1,
          if(((optprog.orNull) eq (soptprog.orNull)) && (sal eq al) && ((optaction.orNull) eq (optsact1.orNull))) p else Annotated(label, optsact1, sal, soptprog))

      case Labeled3(label, proc, optaction, substlist, optprog) =>
          val p = self.asInstanceOf[PExpr]
          // The substitution's terms are treated as variables (el2xl) and mapped as variables,
          // whereas the simple path maps them as general terms.
          val ssubstlist = new Substlist(FlatMapCopy((x : Xov) => x.ap_hmap_xov(hmap), substlist.suvarlist),
                                         el2xl(substlist.sutermlist).flatMap(_.ap_hmap_xov(hmap)))
          val soptpsact = optaction.map((x) => x.ap_hmap(hmap))
          val (optp1, optsact1) =
            if(soptpsact.isEmpty) (None, None)
            else (soptpsact.get._1, Some(mktuple(soptpsact.get._2)))
          val sprog = if(optprog.nonEmpty) Some(optprog.get.ap_hmap_pexpr(hmap)) else None
          val sproc = proc.ap_hmap(hmap)
          mkcompoundb1(optp1,
          if(((optprog.orNull) eq (sprog.orNull)) && (ssubstlist == substlist) && ((optaction.orNull) eq (optsact1.orNull)) && (sproc eq proc)) p else Labeled3(label, sproc, optsact1, ssubstlist, sprog))

      case ReturnProg(retlabel, retexpr) =>
          val p = self.asInstanceOf[PExpr]
          val sexp = retexpr.map(_.ap_hmap_pexpr(hmap))
          if((retexpr.orNull) eq (sexp.orNull)) p else ReturnProg(retlabel, sexp)

      // ReturnAsg is supported only by the simple mapping.
      case _ : ReturnAsg =>
        throw Typeerror(List("apply mapping on ReturnAsg"))
    }
}
