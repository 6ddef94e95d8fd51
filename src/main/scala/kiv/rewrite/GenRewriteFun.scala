package kiv.rewrite

import kiv.expr.{Expr, NumOp, Op, Type}
import kiv.simplifier.{Csimprule, SimpExpEnv}

/**
 * The rewrite and forward functions that are installed on the operations: each matches the
 * arguments against the rules stored for the operation and returns the result of the first rule
 * that applies, or null.
 */
object GenRewriteFun {
  type RwFun = (SimpExpEnv, List[Type], List[Expr]) => Expr

  /** Matches the operation fct with type instance itys applied to args against the rules in cont. */
  def match_cont(fct: NumOp, cont: Cont, expenv: SimpExpEnv, itys: List[Type], args: List[Expr]): Expr = {
    val assp = fct.is_assocp.isDefined && args.length >= 2
    val (astack, argslist) =
      if (assp) (args.drop(2), List(fct.flatten_a_op(args.take(2)))) else (args, Nil)
    val matcher = Matcher(fct, args, expenv, argslist)
    cont match {
      case Mtermcont(mt) => if (astack.isEmpty) null else matcher.matchMterm(astack, mt)
      case Simplcont(simps) => if (astack.nonEmpty) null else matcher.matchMterm_bottomtests(simps, true, true)
      case Bothcont(simps, mt) =>
        val res = if (simps.isEmpty) null else matcher.matchMterm_bottomtests(simps, true, true)
        if (res != null) expenv.mknbetaap_flat(res, astack)
        else if (astack.isEmpty || mt.emptymtermp) null
        else matcher.matchMterm(astack, mt)
      case Mtypecont(tycomap, tyovmap) =>
        if (itys.isEmpty) null
        else matcher.matchACtype(itys.head, itys.tail, tycomap, tyovmap, astack, true, true, true)
    }
  }

  /** Evaluates an operation with a function on numerals when all arguments are numerals. */
  private def numeval(optnumfun: Option[List[Expr] => Expr], args: List[Expr]): Expr =
    optnumfun match {
      case Some(f) if args.nonEmpty && args.forall(_.numeralp) => f(args)
      case _ => null
    }

  def gen_rw_function(fct: NumOp, cont: Cont, optnumfun: Option[List[Expr] => Expr]): RwFun =
    (expenv, itys, args) => {
      val res = numeval(optnumfun, args)
      if (res != null) res else match_cont(fct, cont, expenv, itys, args)
    }

  /** Predicates are rewritten with the antecedent rules in the antecedent and the succedent rules in the succedent. */
  def gen_prdrw_function(fct: NumOp, antcont: Option[Cont], succont: Option[Cont]): RwFun =
    (expenv, itys, args) => {
      val res = numeval(fct.optnumfun, args)
      if (res != null) res
      else (if (expenv.env_antp) antcont else succont) match {
        case Some(cont) => match_cont(fct, cont, expenv, itys, args)
        case None => null
      }
    }

  /**
   * Equations: two terms with different leading operations for which a rule states that they
   * are never equal give false; otherwise the equation rules are tried.
   */
  def gen_eqrw_function(antcont: Option[Cont], succont: Option[Cont],
                        triveqant: Map[NumOp, Map[NumOp, Csimprule]],
                        triveqsuc: Map[NumOp, Map[NumOp, Csimprule]]): RwFun =
    (expenv, itys, args) => {
      val triv = if (expenv.env_antp) triveqant else triveqsuc
      val pair = if (args.length == 2) InstallCode.oppairornull(args.head, args(1)) else null
      val trivrule =
        if (pair == null) None
        else triv.get(pair._1.rawop).flatMap(_.get(pair._2.rawop))
      trivrule match {
        case Some(rule) =>
          expenv.env_used.pushur(rule)
          kiv.signature.GlobalSig.false_op
        case None =>
          val res = eqop_default(expenv, itys, args)
          if (res != null) res
          else (if (expenv.env_antp) antcont else succont) match {
            case Some(cont) => match_cont(kiv.signature.GlobalSig.eq_rop, cont, expenv, itys, args)
            case None => null
          }
      }
    }

  /** Without rules an equation is only decided for equal sides and for two different numerals. */
  def eqop_default(expenv: SimpExpEnv, itys: List[Type], args: List[Expr]): Expr =
    if (args.length != 2) null
    else if (args.head == args(1)) kiv.signature.GlobalSig.true_op
    else if (args.head.numeralp && args(1).numeralp && args.head.typ == args(1).typ) kiv.signature.GlobalSig.false_op
    else null

  /** Without rules an operation is only evaluated on numerals. */
  def gen_rwop_default(op: Op): RwFun = (expenv, itys, args) => numeval(op.optnumfun, args)

  /** The forward function of a predicate: the formula derived by the first forward rule that applies, or null. */
  def gen_prd_fw_function(prd: NumOp, cont: Cont): RwFun =
    (expenv, itys, args) => match_cont(prd, cont, expenv, itys, args)
}
