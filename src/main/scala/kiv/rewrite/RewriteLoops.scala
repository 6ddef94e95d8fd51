package kiv.rewrite

import kiv.expr.{Expr, InstOp}
import kiv.simplifier.SimpExpEnv

/**
 * The loops of AC matching: they try the ways to take one or more arguments of an associative
 * (and possibly commutative) operation for a pattern and call the continuation with the rest.
 * Each returns the first non-null result of the continuation, or null.
 */
object RewriteLoops {

  /** For i = 0 .. n-1: the arguments from position i on, and the i leading ones that stay unmatched. */
  def loop_thru_start(acargs: List[Expr], n: Int, fun: (List[Expr], List[Expr]) => Expr): Expr = {
    var i = 0
    while (i < n && i <= acargs.length) {
      val res = fun(acargs.drop(i), acargs.take(i))
      if (res != null) return res
      i += 1
    }
    null
  }

  /** Every argument equal to the constant is taken out in turn. */
  def loop_for_constant(iop: InstOp, acargs: List[Expr], fun: List[Expr] => Expr): Expr =
    loop_positions(acargs, (a: Expr) => a == iop, (_: Expr, rest: List[Expr]) => fun(rest))

  /** Every argument that is an application is taken out in turn. */
  def loop_for_ap(acargs: List[Expr], fun: (Expr, List[Expr]) => Expr): Expr =
    loop_positions(acargs, (a: Expr) => a.app, fun)

  /** Every argument that is an application to n arguments is taken out in turn. */
  def loop_for_anyap(acargs: List[Expr], n: Int, fun: (Expr, List[Expr]) => Expr): Expr =
    loop_positions(acargs, (a: Expr) => a.app && a.termlist.length == n, fun)

  /** Every argument that is a numeral is taken out in turn. */
  def find_any_numeral(acargs: List[Expr], fun: (Expr, List[Expr]) => Expr): Expr =
    loop_positions(acargs, (a: Expr) => a.numeralp, fun)

  private def loop_positions(acargs: List[Expr], test: Expr => Boolean, fun: (Expr, List[Expr]) => Expr): Expr = {
    var front: List[Expr] = Nil
    var rest = acargs
    var tried: List[Expr] = Nil
    while (rest.nonEmpty) {
      val a = rest.head
      // Equal arguments give the same match, so each is tried once.
      if (test(a) && !tried.contains(a)) {
        tried = a :: tried
        val res = fun(a, front.reverse ::: rest.tail)
        if (res != null) return res
      }
      front = a :: front
      rest = rest.tail
    }
    null
  }

  /**
   * The bound value (flattened) must be a leading part of the arguments, equal modulo AC; the
   * continuation gets the rest.
   */
  def equal_mod_a_sublist(expenv: SimpExpEnv, bound: List[Expr], acargs: List[Expr],
                          subfun: List[Expr] => Expr, npatterns: Int): Expr =
    if (bound.length > acargs.length) null
    else {
      val save = expenv.env_used.copy()
      if (bound.zip(acargs).forall { case (b, a) => expenv.env_used.equal_mod_ac_test(b, a) }) {
        val res = subfun(acargs.drop(bound.length))
        if (res == null) expenv.env_used.writeback(save)
        res
      } else { expenv.env_used.writeback(save); null }
    }

  /**
   * Every part of the bound value (flattened) must occur among the arguments, equal modulo AC; the
   * continuation gets the arguments that are left.
   */
  def equal_mod_ac_sublist(expenv: SimpExpEnv, bound: List[Expr], acargs: List[Expr],
                           subfun: List[Expr] => Expr, npatterns: Int): Expr = {
    val save = expenv.env_used.copy()
    var rest = acargs
    for (b <- bound) {
      val i = rest.indexWhere(a => expenv.env_used.equal_mod_ac_test(b, a))
      if (i < 0) { expenv.env_used.writeback(save); return null }
      rest = rest.take(i) ::: rest.drop(i + 1)
    }
    val res = subfun(rest)
    if (res == null) expenv.env_used.writeback(save)
    res
  }

  /** The term of the operation for the given arguments; a single argument stands for itself. */
  private def assocterm(acsym: InstOp, args: List[Expr]): Expr =
    if (args.tail.isEmpty) args.head else acsym.mkassocterm(args)

  /** For k = minlen .. maxlen: the first k arguments as one term, and the rest. */
  def gen_search_a(acargs: List[Expr], acsym: InstOp, minlen: Int, maxlen: Int,
                   restfun: (Expr, List[Expr]) => Expr): Expr = {
    var k = math.max(minlen, 1)
    while (k <= maxlen && k <= acargs.length) {
      val res = restfun(assocterm(acsym, acargs.take(k)), acargs.drop(k))
      if (res != null) return res
      k += 1
    }
    null
  }

  /** For k = minlen .. maxlen: every choice of k arguments (keeping their order) as one term, and the rest. */
  def gen_search_ac(acargs: List[Expr], acsym: InstOp, minlen: Int, maxlen: Int,
                    restfun: (Expr, List[Expr]) => Expr): Expr = {
    def choose(k: Int, args: List[Expr]): Iterator[(List[Expr], List[Expr])] =
      if (k == 0) Iterator.single((Nil, args))
      else if (args.length < k) Iterator.empty
      else choose(k - 1, args.tail).map { case (c, r) => (args.head :: c, r) } ++
           choose(k, args.tail).map { case (c, r) => (c, args.head :: r) }
    var k = math.max(minlen, 1)
    while (k <= maxlen && k <= acargs.length) {
      val it = choose(k, acargs)
      while (it.hasNext) {
        val (chosen, rest) = it.next()
        val res = restfun(assocterm(acsym, chosen), rest)
        if (res != null) return res
      }
      k += 1
    }
    null
  }

  /** The result of a rule at top level put back between the arguments that were not matched, and simplified again. */
  def call_acfct(expenv: SimpExpEnv, acsym: InstOp, left: List[Expr], res: Expr, right: List[Expr]): Expr = {
    val l = if (left == null) Nil else left
    val r = if (right == null) Nil else right
    if (l.isEmpty && r.isEmpty) res
    else {
      val args = acsym.rawop.flatten_a_op(l ::: List(res) ::: r)
      val term = acsym.mkassocterm(args)
      val simp = Rewriting.apply_n(acsym, term.termlist, expenv)
      if (simp != null) simp else term
    }
  }

  /** As call_acfct for a commutative operation, where all unmatched arguments follow the result. */
  def call_assocfct(expenv: SimpExpEnv, acsym: InstOp, res: Expr, right: List[Expr]): Expr =
    call_acfct(expenv, acsym, Nil, res, right)
}
