package kiv.simplifier

import kiv.congruence.Congruence
import kiv.expr.Expr

/**
 * The environment in which one formula is simplified: the other formulas of the sequent as side
 * formulas, whether the formula stands in the antecedent, whether forward rules are used,
 * whether simplification is exhaustive and quantifiers are eliminated, the nesting level, the
 * record of used rules, whether the formula is at top level, whether program formulas may be
 * rewritten, and the congruence closure of the side formulas if it is used.
 */
case class SimpExpEnv(env_strseq: Structseq,
                      env_antp: Boolean,
                      fwp: Boolean,
                      exhaustive: Boolean,
                      el_quantp: Boolean,
                      level: Int,
                      env_used: SimpUsedEnv,
                      env_topp: Boolean = true,
                      env_dlprogp: Boolean = false,
                      cc: Option[Congruence] = None) {

  /** fct applied to each argument list in turn, beta-reduced where fct is a lambda. */
  def mknbetaap(fct: Expr, arglis: List[List[Expr]]): Expr = redap.mknbetaap(fct, arglis)

  def mkredap(fct: Expr, args: List[Expr]): Expr = redap.mkredap(fct, args)

  /**
   * fct applied to the terms left on a matcher stack: they are grouped into argument lists
   * following the function type of fct.
   */
  def mknbetaap_flat(fct: Expr, astack: List[Expr]): Expr =
    if (astack.isEmpty) fct
    else {
      val n = fct.typ.typelist.length
      mknbetaap_flat(mkredap(fct, astack.take(n)), astack.drop(n))
    }

  import kiv.expr.FormulaPattern.{Con, Dis, Equiv, Imp, Ite, Neg}
  import kiv.expr.{Ap, InstOp, Lambda}
  import kiv.rewrite.Rewriting
  import kiv.signature.GlobalSig.{false_op, true_op}

  private lazy val antlits: List[Expr] = env_strseq.anteqs ::: env_strseq.antpreds
  private lazy val suclits: List[Expr] = env_strseq.suceqs ::: env_strseq.sucpreds

  /** The environment for the arguments of a term, which are not at top level. */
  private lazy val argenv: SimpExpEnv = if (env_topp) copy(env_topp = false) else this

  /** The simplified formula, or null if nothing changed; topargs are arguments the formula is applied to. */
  def simplify_expr0_toplevel(phi: Expr, topargs: List[Expr]): Expr = {
    val phi0 = if (topargs.isEmpty) phi else mknbetaap(phi, List(topargs))
    val res = simp(phi0)
    if (res == phi) null else res
  }

  /**
   * The simplified expression (the expression itself if nothing applies): the parts are
   * simplified first, then the rules of the leading operation are applied until none applies.
   * A literal that is among the side formulas is true (antecedent) or false (succedent).
   */
  def simp(e: Expr): Expr =
    if (e.fmap && antlits.contains(e)) true_op
    else if (e.fmap && suclits.contains(e)) false_op
    else e match {
      case Neg(a) => val c = Neg(argenv.simp(a)); orself(simplify_neg(c), c)
      case Con(a, b) => val c = Con(argenv.simp(a), argenv.simp(b)); orself(simplify_con(c), c)
      case Dis(a, b) => val c = Dis(argenv.simp(a), argenv.simp(b)); orself(simplify_dis(c), c)
      case Imp(a, b) => val c = Imp(argenv.simp(a), argenv.simp(b)); orself(simplify_imp(c), c)
      case Equiv(a, b) => val c = Equiv(argenv.simp(a), argenv.simp(b)); orself(simplify_equiv(c), c)
      case Ite(c, a, b) => val c1 = Ite(argenv.simp(c), argenv.simp(a), argenv.simp(b)); orself(simplify_ite(c1), c1)
      case kiv.expr.All(_, _) => orself(simplify_quant(e, false), e)
      case kiv.expr.Ex(_, _) => orself(simplify_quant(e, true), e)
      case Lambda(_, _) => orself(simplify_lambda(e), e)
      case iop: InstOp => orself(rewrite_fixpoint(iop, Nil), e)
      case Ap(fct, args) =>
        val args1 = args.map(argenv.simp)
        fct match {
          case iop: InstOp =>
            if (iop.eqopp) { val eq1 = Ap(fct, args1); orself(simplify_eq(eq1, env_topp), eq1) }
            else orself(rewrite_fixpoint(iop, args1), Ap(fct, args1))
          case _ =>
            val fct1 = argenv.simp(fct)
            if (fct1.lambdap) simp(mkredap(fct1, args1)) else Ap(fct1, args1)
        }
      case _ => e
    }

  private def orself(res: Expr, e: Expr): Expr = if (res == null) e else res

  /**
   * The environment for the body of a binder: when a bound variable occurs in the side formulas,
   * they do not speak about it, so the body is simplified without them.
   */
  private def binderenv(vl: List[kiv.expr.Xov]): SimpExpEnv = {
    val sidevars = env_strseq.vars
    if (vl.exists(sidevars.contains(_))) argenv.copy(env_strseq = Structseq.empty_strseq) else argenv
  }

  /** Applies the rules of the operation to the arguments; the result is simplified again. Null if no rule applies. */
  private def rewrite_fixpoint(iop: InstOp, args: List[Expr]): Expr = {
    kiv.gui.DialogFct.check_stop_overflow(iop)
    val res = Rewriting.apply_n(iop, args, this)
    if (res == null) null else simp(res)
  }

  def simplify_eq(phi: Expr, toplevelp: Boolean): Expr = {
    val (t1, t2) = (phi.term1, phi.term2)
    if (t1 == t2) true_op
    else if (antlits.contains(kiv.expr.FormulaPattern.Eq(t2, t1))) true_op
    else if (suclits.contains(kiv.expr.FormulaPattern.Eq(t2, t1))) false_op
    else {
      val res = Rewriting.apply_n(phi.fct.asInstanceOf[InstOp], List(t1, t2), this)
      if (res == null) null else simp(res)
    }
  }

  def simplify_ite(phi: Expr): Expr = phi match {
    case Ite(c, a, b) =>
      if (c.truep) a else if (c.falsep) b else if (a == b) a
      else if (phi.typ == kiv.signature.GlobalSig.bool_type) simp(Con(Imp(c, a), Imp(Neg(c), b)))
      else null
    case _ => null
  }

  /** A function modification itself (not applied) is left as it is; applications of it are rewritten by the rules of the modification operation. */
  def simplify_modfun(phi: Expr): Expr = null

  def simplify_con(phi: Expr): Expr = phi match {
    case Con(a, b) =>
      if (a.falsep || b.falsep) false_op else if (a.truep) b else if (b.truep) a
      else if (a == b) a else if (a == Neg(b) || b == Neg(a)) false_op else null
    case _ => null
  }

  def simplify_dis(phi: Expr): Expr = phi match {
    case Dis(a, b) =>
      if (a.truep || b.truep) true_op else if (a.falsep) b else if (b.falsep) a
      else if (a == b) a else if (a == Neg(b) || b == Neg(a)) true_op else null
    case _ => null
  }

  def simplify_imp(phi: Expr): Expr = phi match {
    case Imp(a, b) =>
      if (a.falsep || b.truep) true_op else if (a.truep) b else if (b.falsep) simp(Neg(a))
      else if (a == b) true_op else null
    case _ => null
  }

  def simplify_equiv(phi: Expr): Expr = phi match {
    case Equiv(a, b) =>
      if (a == b) true_op else if (a.truep) b else if (b.truep) a
      else if (a.falsep) simp(Neg(b)) else if (b.falsep) simp(Neg(a)) else null
    case _ => null
  }

  def simplify_neg(phi: Expr): Expr = phi match {
    case Neg(a) =>
      if (a.truep) false_op else if (a.falsep) true_op
      else a match { case Neg(b) => b case _ => null }
    case _ => null
  }

  def simplify_lambda(phi: Expr): Expr = phi match {
    case Lambda(vl, body) =>
      val body1 = binderenv(vl).simp(body)
      if (body1 == body) null else Lambda(vl, body1)
    case _ => null
  }

  /** A quantifier over a simplified body; it is dropped when none of its variables occurs. */
  def simplify_quant(phi: Expr, existsp: Boolean): Expr = {
    val (vl, body) = phi match {
      case kiv.expr.All(vl, body) => (vl, body)
      case kiv.expr.Ex(vl, body) => (vl, body)
      case _ => return null
    }
    val body1 = binderenv(vl).simp(body)
    val free = body1.free
    val vl1 = vl.filter(v => free.contains(v))
    val res =
      if (body1.truep || body1.falsep || vl1.isEmpty) body1
      else if (existsp) kiv.expr.Ex(vl1, body1) else kiv.expr.All(vl1, body1)
    if (res == phi) null else res
  }
}
