package kiv.expr

import kiv.prog._

trait FunctPExpr { self: PExpr =>

  /**
   * Does the program compute a function of the variables known at its start? With
   * optknown = Some(vs) a variable may be read only if it is in vs, declared locally or assigned
   * on every path before; the first part of the result lists the variables read otherwise (None
   * if there are none). The second part lists the variables that hold a value on every regular
   * end of the program (None if illegal reads were found). With optknown = None reads are not
   * checked.
   */
  def functionalp(optknown: Option[List[Xov]]): (Option[List[Xov]], Option[List[Xov]]) = {
    val checkp = optknown.nonEmpty
    var illegal: List[Xov] = Nil
    def read(vs: List[Xov], known: List[Xov]): Unit =
      if (checkp) illegal = illegal ++ vs.filter(v => !known.contains(v) && !illegal.contains(v))
    def union(l1: List[Xov], l2: List[Xov]): List[Xov] = l1 ++ l2.filterNot(l1.contains(_))
    def vars_of(es: List[Expr]): List[Xov] = es.flatMap(_.free).distinct
    // the variables known after pe, when those in known are known before
    def funct(pe: PExpr, known: List[Xov]): List[Xov] = pe match {
      case e: Expr => read(e.free, known); known
      case PAp(pfct, ptermlist) => (pfct :: ptermlist).foldLeft(known)((k, p) => funct(p, k))
      case Comp(prog1, prog2) => funct(prog2, funct(prog1, known))
      case Parasg1(asgs) =>
        val known1 = asgs.foldLeft(known)((k, asg) => asg match {
          case Asg(_, t) => union(k, funct(t, known).filterNot(known.contains(_)))
          case Casg(x, t) => read(t.free.filterNot(_ == x), known); k
          case _ => k
        })
        union(known1, asgs.map(_.vari))
      case ai: AnyIf =>
        val known1 = funct(ai.bxp, known)
        val k1 = funct(ai.prog1, known1)
        val k2 = ai.optprog2.map(funct(_, known1)).getOrElse(known1)
        k1.filter(k2.contains(_))
      case aw: AnyWhile => funct(aw.prog, funct(aw.bxp, known)); known
      case Loop(prog, cxp) => read(cxp.free, known); funct(prog, known); known
      case Pstar(prog) => funct(prog, known); known
      case AnyLet(vdl, prog) =>
        val declared = vdl.map(_.vari)
        val known1 = vdl.foldLeft(known)((k, vd) => { if (vd.vardeclp) funct(vd.term, k); union(k, List(vd.vari)) })
        union(known, funct(prog, known1).filterNot(v => declared.contains(v) || known.contains(v)))
      case AnyChoose(vl, bxp, prog, prog2, _) =>
        val known1 = union(known, vl)
        read(bxp.free, known1)
        val k1 = funct(prog, known1).filterNot(vl.contains(_))
        val k2 = funct(prog2, known)
        union(known, k1.filter(k2.contains(_)))
      case Forall(vl, bxp, prog, _) =>
        val known1 = union(known, vl)
        read(bxp.free, known1)
        funct(prog, known1)
        known
      case Call(_, apl) => funct_call(apl, known)
      case Bcall(_, apl, cxp) => read(cxp.free, known); funct_call(apl, known)
      case prog: Prog =>
        // other statements: their program parts are checked, and they assign nothing for sure
        prog.mapsubprogs { sub => funct(sub, known); sub }
        known
      case _ => known
    }
    def funct_call(apl: Apl, known: List[Xov]): List[Xov] = {
      apl.avalueparams.foreach(funct(_, known))
      read(vars_of(apl.avarparams), known)
      union(known, vars_of(apl.avarparams ::: apl.aoutparams))
    }
    val known_end = funct(self, optknown.getOrElse(Nil))
    if (illegal.nonEmpty) (Some(illegal), None) else (None, Some(known_end))
  }
}
