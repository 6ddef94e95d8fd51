package kiv.expr

import kiv.printer.Prettyprint.xformat
import kiv.prog.{Asg, Assign, Casg, Comp, Parasg1, Prog, Rasg}
import kiv.util.Typeerror
import kiv.signature.DefNewSig

/** Helper functions of the instantiation (InstExpr, InstProg) on substitutions. */
object Inst {

  /** The pairs of a substitution in a fixed order (by variable name), so results do not depend
   * on the order of the map. */
  def toSortedList[A](subst: Map[Xov, A]): List[(Xov, A)] =
    subst.toList.sortBy { case (x, _) => (x.xovsym.name, x.typ.ppty0, x.flexiblep) }

  /** The variables substituted. */
  def dom[A](subst: Map[Xov, A]): List[Xov] = toSortedList(subst).map(_._1)

  /** The variables of the terms substituted. */
  def vars_cod(subst: Map[Xov, Expr]): List[Xov] = Vars.vars_exprlist(toSortedList(subst).map(_._2))

  /**
   * Instantiation below a binder of the variables vl with body fma: the bound variables are not
   * substituted, their types are instantiated, and those that would capture a variable of a
   * substituted term are renamed to new variables.
   */
  def inst_quant(vl: List[Xov], fma: Expr, subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                 trp: Boolean, substeqp: Boolean): (List[Xov], Expr) = {
    val subst1 = subst -- vl
    val fmafree = fma.free
    val relsubst = subst1.filter { case (x, _) => fmafree.contains(x) }
    val tyvl = TypeSubst.typesubst_xovlist(vl, tysubst)
    val codvars = vars_cod(relsubst)
    val (capturing, _) = vl.zip(tyvl).partition { case (_, tyx) => codvars.contains(tyx) }
    val renaming: Map[Xov, Xov] =
      if (capturing.isEmpty) Map()
      else {
        val forbs = codvars ::: fmafree ::: tyvl ::: dom(relsubst)
        val newvars = DefNewSig.new_xov_list(capturing.map(_._2), forbs, forbs, true)
        capturing.map(_._1).zip(newvars).toMap
      }
    val rvl0 = vl.zip(tyvl).map { case (x, tyx) => renaming.getOrElse(x, tyx) }
    val rvl = if (rvl0.corresponds(vl)(_ eq _)) vl else rvl0
    val bodysubst = relsubst ++ vl.zip(rvl).filter { case (x, rx) => x ne rx }
    val sfma = if (bodysubst.isEmpty && tysubst.isEmpty) fma else fma.inst_expr(bodysubst, tysubst, trp, substeqp)
    (rvl, sfma)
  }

  /** The assignments x1 := t1; ...; xn := tn in sequence (None for none). */
  def seqinst_to_seqasg(pairs: List[(Xov, Expr)]): Option[Prog] =
    if (pairs.isEmpty) None
    else Some(pairs.map { case (x, t) => Parasg1(List(Asg(x, t))): Prog }.reduceRight((p1, p2) => Comp(p1, p2)))

  /** The parallel assignment x1, ..., xn := t1, ..., tn (None for none). */
  def parinst_to_parasg(pairs: List[(Xov, Expr)]): Option[Prog] =
    if (pairs.isEmpty) None else Some(Parasg1(pairs.map { case (x, t) => Asg(x, t): Assign }))

  /**
   * Splits a substitution whose terms are access forms: the part mapping variables to variables,
   * and the variables mapped to other access forms with these access forms.
   */
  def split_accessforms(subst: Map[Xov, Expr]): (Map[Xov, Expr], List[Xov], List[Expr]) = {
    val (vpairs, apairs) = toSortedList(subst).partition(_._2.xovp)
    (vpairs.toMap, apairs.map(_._1), apairs.map(_._2))
  }

  /**
   * Splits the critical part of a substitution on a temporal formula (see InstExpr.tlinst_split),
   * which is realized by assignments in a diamond in front of the formula. A variable that does not
   * occur in the terms codvars of the part substituted directly is assigned its term (crit1, a
   * parallel assignment). A variable that does occur there must keep its value for these terms: it
   * is renamed to a new variable of its kind (crit2b, avoiding patvars and forbs), and the new
   * variable is assigned the term (crit2a).
   */
  def split_isubst(critsub: Map[Xov, Expr], codvars: List[Xov], patvars: List[Xov], forbs: List[Xov])
      : (Map[Xov, Expr], Map[Xov, Expr], (List[Xov], List[Expr])) = {
    val (clash, noclash) = toSortedList(critsub).partition { case (x, _) => codvars.contains(x) }
    val clashvs = clash.map(_._1)
    val newvs = if (clashvs.isEmpty) Nil else DefNewSig.new_xov_list(clashvs, patvars, forbs, true)
    (noclash.toMap, newvs.zip(clash.map(_._2)).toMap, (clashvs, newvs))
  }

  /**
   * Splits a substitution on a program with frame variables [: vl | prog ] (see
   * InstExpr.inst_varprogexpr; asgvs: the frame variables and those the program assigns,
   * progvars: the frame variables and all variables of the program). A variable that is not
   * assigned may be substituted in the program (first result). An assigned variable whose term is a
   * flexible variable that occurs neither in the program nor in another term of the substitution is
   * renamed to it (third result); every other assigned variable cannot be substituted in the program
   * (second result) and is replaced by a new variable that equals its term in every state.
   */
  def split_varprogexpr_isubst(subst: Map[Xov, Expr], asgvs: List[Xov], progvars: Set[Xov])
      : (Map[Xov, Expr], Map[Xov, Expr], Map[Xov, Xov]) = {
    val pairs = toSortedList(subst).filter { case (x, t) => x != t }
    val (asgpairs, okpairs) = pairs.partition { case (x, _) => asgvs.contains(x) }
    def renamablep(x: Xov, t: Expr): Boolean = t match {
      case y: Xov => y.flexiblep && !progvars.contains(y) &&
        pairs.forall { case (x1, t1) => x1 == x || !t1.free.contains(y) }
      case _ => false
    }
    val (dynpairs, nonpairs) = asgpairs.partition { case (x, t) => renamablep(x, t) }
    (okpairs.toMap, nonpairs.toMap, dynpairs.map { case (x, t) => (x, t.asInstanceOf[Xov]) }.toMap)
  }

  /**
   * Instantiation of the assignments of a parallel assignment (see InstProg.tlinst): the right
   * sides are instantiated; an assigned variable is replaced by its image if that is a variable,
   * an assignment to an access form (selp) becomes an assignment to its top variable, and an
   * assignment to a variable with any other image goes to a new variable (returned, to be bound
   * by the caller). Assignments to variables of vs that the substitution changes are left out.
   * accassigns and accnewvs are the results so far (in reverse order).
   */
  def tlinst_assignlist(assignlist: List[Assign], vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type],
                        parasgvs: List[Xov], accassigns: List[Assign], accnewvs: List[Xov], selp: Boolean)
      : (List[Assign], List[Xov]) = assignlist match {
    case Nil => (accassigns.reverse, accnewvs.reverse)
    case asg :: rest =>
      val x = asg.vari
      def withvar(y: Xov): Assign = asg match {
        case Asg(_, t) => Asg(y, t.tlinst(vs, subst, tysubst, selp))
        case Casg(_, ct) => Casg(y, ct.inst_expr(subst, tysubst, true, false))
        case Rasg(_) => Rasg(y)
      }
      def next(sasg: Option[Assign], newvs: List[Xov]) =
        tlinst_assignlist(rest, vs, subst, tysubst, parasgvs, sasg.toList ::: accassigns, newvs ::: accnewvs, selp)
      subst.get(x) match {
        case Some(_) if vs.contains(x) => next(None, Nil)
        case None => next(Some(withvar(x.tysubst_xov(tysubst))), Nil)
        case Some(y: Xov) => next(Some(withvar(y)), Nil)
        case Some(accform) if selp =>
          withvar(x) match {
            case Asg(_, st: Expr) => val (top, rhs) = accform.shift_var_term(st); next(Some(Asg(top, rhs)), Nil)
            case sasg => throw Typeerror(List(xformat("Cannot assign to the access form ~A in ~A", accform, sasg)))
          }
        case Some(t) =>
          val forbs = parasgvs ::: vs ::: vars_cod(subst) ::: accnewvs
          val nx = DefNewSig.new_xov_list(List(x.tysubst_xov(tysubst)), forbs, forbs, true).head
          next(Some(withvar(nx)), List(nx))
      }
  }
}
