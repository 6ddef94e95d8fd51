/*
 * Declares the program-expression side of the shared interface and two rewrites over PExpr.
 * repl_leading_blawait descends along the leading program part (function position, first
 * non-expression argument, first component of a sequence, try body, condition, let or assignment
 * term, or call value parameter) until it reaches an Await. It rebuilds that path and returns the
 * new program with a boolean flag. In an interleaving, the precedence marker chooses which side to
 * descend and is then updated from the flag. mapping_apply_dl keeps only the variable-keyed
 * entries of theta and passes them to substflex_dlpexpr.
 */
package kiv.tl

import kiv.expr.{Expr, Laststep, PAp, PExpr}
import kiv.expr.ExprConstrs.{mkpap, mkvarprogexpr}
import kiv.expr.Exprfuns.{mkcon, mkneg}
import kiv.printer.Prettyprint.lformat
import kiv.prog.{AnyIf, AnyLet, AnyWhile, Apl, Asg, Await, Bcall, Call, Comp, Exprprog, IntPar, Parasg1, PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked, PrecSame, Proc, Procdecl, TryCatch, Vardecl}
import kiv.prog.ProgConstrs.mkcomp
import kiv.util.{Basicfuns, Primitive, Typeerror}

trait TLFctPExpr {
  this: PExpr =>

  /**
    * If the program expression occurs as a call, it returns the called procedure.
    *
    * @return List of procedure occurring in program expression
    */
  def calledprocs_without_step: List[Proc]

  def nonblockingp(pdecls: List[Procdecl], okprocs: List[Proc]): Boolean

  /**
    * The program expression must be a pure program.
    * 'repl-leading-blawait' descends to the leading 'blawait' of the program
    * and returns the rewritten program together with a blocking indicator.
    * A Typeerror is thrown if there is no leading program part.
    */
  def repl_leading_blawait: (PExpr, Boolean) = this match {
    case _: Expr => throw Typeerror("Internal error: repl_leading_blawait should not be called on a pure Expr")
    //  mkpap with either terms or progs
    case PAp(pfct, ptermlist) =>
      // A function position that is a program is the leading part. Otherwise the first argument
      // that is not an expression is, and a PAp with only expression arguments is an internal
      // error.
      if (!pfct.exprp) {
        //pfct is a proper pexpr
        val (rpfct, b) = pfct.repl_leading_blawait
        (mkpap(rpfct, ptermlist), b)
      } else {
        val ix = ptermlist indexWhere (!_.exprp)
        if (ix == -1)
          throw Typeerror(List(lformat("Internal error in repl_leading_blawait.: PAp with expressions only", this)))
        else {
          // Arguments before ix stay untouched and only the element at ix is rewritten; the
          // pattern pback :: prest matches because ix points at an existing element.
          val (pfront, pback :: prest) = ptermlist splitAt ix
          val (rpterm, b) = pback.repl_leading_blawait
          (mkpap(pfct, pfront ::: rpterm :: prest), b)
        }
      }
    case Comp(prog1, prog2) =>
      val (prg, block) = prog1.repl_leading_blawait
      (mkcomp(prg, prog2), block)
    case TryCatch(prog, handlers) =>
      val (prg, block) = prog.repl_leading_blawait
      (TryCatch(prg, handlers), block)

    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) => precedence match {
      case PrecSame => throw Typeerror(List(lformat("Unexpected progexpr in repl-leading-blawait: ~A", this)))
      // With PrecLeft, a blocking left side yields PrecLeftBlocked with flag false, and a
      // non-blocking one yields PrecSame with flag true, so the flag returned is the inverse of
      // the inner one; PrecRight mirrors this.
      case PrecLeft =>
        val (prg, block) = prog1.repl_leading_blawait
        if (block) (IntPar(lbl1, prg, lbl2, prog2, fair, PrecLeftBlocked), false) else
          (IntPar(lbl1, prg, lbl2, prog2, fair, PrecSame), true)
      case PrecRight =>
        val (prg, block) = prog2.repl_leading_blawait
        if (block) (IntPar(lbl1, prog1, lbl2, prg, fair, PrecRightBlocked), false) else
          (IntPar(lbl1, prog1, lbl2, prg, fair, PrecSame), true)
      // PrecLeftBlocked descends into the right side and passes its flag through, while
      // PrecRightBlocked descends into the left side and fails through Basicfuns.fail if that side
      // reports blocking.
      case PrecLeftBlocked =>
        val (prg, block) = prog2.repl_leading_blawait
        (IntPar(lbl1, prog1, lbl2, prg, fair, PrecSame), block)
      case PrecRightBlocked =>
        val (prg, block) = prog1.repl_leading_blawait
        if (block) Basicfuns.fail else
          (IntPar(lbl1, prg, lbl2, prog2, fair, PrecSame), false)
    }

    // Only an Exprprog of the form program formula and not Laststep is entered. Its program is
    // rewritten and the conjunction rebuilt with the same variable list.
    case Exprprog(phi) if phi.conp && phi.fma2 == mkneg(Laststep) && phi.fma1.varprogexprp =>
      val prg_block = phi.fma1.prog.repl_leading_blawait
      (Exprprog(mkcon(mkvarprogexpr(phi.fma1.vl, prg_block._1), phi.fma2)), prg_block._2)

    /* Case for internal constructs */
    case ai: AnyIf if !this.bxp.exprp =>
      val (nbxp, block) = this.bxp.repl_leading_blawait
      (ai.AnyIf(nbxp, ai.prog1, ai.optprog2), block)
    case aw: AnyWhile if !this.bxp.exprp =>
      val (nbxp, block) = this.bxp.repl_leading_blawait
      (aw.AnyWhile(nbxp, aw.prog), block)
    case let: AnyLet =>
      // The first declaration whose term is a program is rewritten, and every declaration equal to
      // it is replaced by the rewritten one.
      val fst_prog = let.vdl find (vd => vd.vardeclp && !vd.term.exprp)
      if (fst_prog.isEmpty)
        throw Typeerror(List(lformat("Unexpected progexpr in repl-leading-blawait: ~A", this)))
      val (nterm, block) = fst_prog.get.term.repl_leading_blawait
      val nvdl = let.vdl map (vd => if (vd == fst_prog.get) Vardecl(vd.vari, nterm) else vd)
      (let.AnyLet(nvdl, let.prog), block)
    case Parasg1(asgl) =>
      val fst_prog = asgl find (asg => !asg.rasgp && !asg.term.exprp)
      if (fst_prog.isEmpty)
        throw Typeerror(List(lformat("Unexpected progexpr in repl-leading-blawait: ~A", this)))
      val (nterm, block) = fst_prog.get.term.repl_leading_blawait
      val nasgl = asgl map (asg => if (asg == fst_prog.get) Asg(asg.vari, nterm) else asg)
      (Parasg1(nasgl), block)
    case Call(proc, apl) =>
      val fst_prog = apl.avalueparams find (!_.exprp)
      if (fst_prog.isEmpty)
        throw Typeerror(List(lformat("Unexpected progexpr in repl-leading-blawait: ~A", this)))
      val (nvalp, block) = fst_prog.get.repl_leading_blawait
      val nvalps = apl.avalueparams map (valp => if (valp == fst_prog.get) nvalp else valp)
      (Call(proc, Apl(nvalps, apl.avarparams, apl.aoutparams)), block)
    case Bcall(proc, apl, cxp) =>
      val fst_prog = apl.avalueparams find (!_.exprp)
      if (fst_prog.isEmpty)
        throw Typeerror(List(lformat("Unexpected progexpr in repl-leading-blawait: ~A", this)))
      val (nvalp, block) = fst_prog.get.repl_leading_blawait
      val nvalps = apl.avalueparams map (valp => if (valp == fst_prog.get) nvalp else valp)
      (Bcall(proc, Apl(nvalps, apl.avarparams, apl.aoutparams), cxp), block)
    case _: Await =>
      // an await is always reported as blocking
      (this, true)
    case _ => throw Typeerror(List(lformat("Unexpected progexpr in repl-leading-blawait: ~A", this)))
  }

  /**
    * Applies the part of the mapping theta whose domain consists of variables
    * as a flexible substitution to the program.
    */
  def mapping_apply_dl[A](theta: List[(Expr, Expr)]): PExpr = {
    // From List((x, t), (f(x), c)) only the entry for x is kept; its keys and values are passed as
    // two parallel lists to substflex_dlpexpr.
    val unprimed_theta = theta filter (_._1.xovp)
    val (domuptheta, coduptheta) = (Basicfuns.el2xl(Primitive.fsts(unprimed_theta)), Primitive.snds(unprimed_theta))
    this.substflex_dlpexpr(domuptheta, coduptheta)
  }

}
