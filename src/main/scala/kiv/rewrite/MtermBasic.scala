/*
 * minsert hands one rule's pattern terms to minsert_h. minsert_h branches on the head term into
 * the operation, application or variable part of the index. Operations and variables in function
 * position first pass through an Mtypecont via mins_tycont, and every step then goes on through
 * mins_cont, which stores the rule once no terms are left. mvrepl and tyvrepl are threaded down
 * the path and only grow by prepending, so a later occurrence of a variable finds its tree name.
 * The tree is not updated in place: each step returns a copy with the changed branch, and mdel
 * walks the same path to remove a rule.
 */
package kiv.rewrite

import kiv.expr.{Ap, Expr, InstOp, Numexpr, OldXov, Op, TyAp, TyOv, Type, Xov}
import kiv.signature.DefNewSig
import kiv.simplifier.{Anysimpl, Csimprule}
import kiv.util.Typeerror
import kiv.util.Primitive.{contains_eq, indexOf_eq}
import scala.collection.immutable.LongMap

/**
 * Inserting rules into and deleting them from the discrimination tree. The pattern terms are
 * visited in the order in which the Matcher consumes them: a term, then (for an application) its
 * function in function position and its arguments, then the remaining terms. Pattern variables
 * are normalized: mvrepl pairs the variables of the rule with the variables of the tree (and
 * tyvrepl its type variables), so that rules with the same shape share their branches. At the
 * leaf the rule is stored with its AC arguments and the normalization.
 */
object MtermBasic {
  /**
   * Two parallel lists, newest pair first: the rule's variables and, at the same positions, the
   * tree variables they were renamed to.
   */
  type Mvrepl = (List[Xov], List[Xov])
  type Tyvrepl = (List[TyOv], List[TyOv])

  private def assocp(iop: InstOp, afcts: List[Op]): Boolean = contains_eq(afcts, iop.rawop)

  /** The rule at a leaf, with the AC arguments and normalized variables of its path. */
  private def leafsimp(simp: Anysimpl, mvrepl: Mvrepl, acargs: List[Expr]): Anysimpl =
    simp.setNormalized(acargs, mvrepl._1, mvrepl._2)

  /** A new continuation for the terms still to come (bothp: a Bothcont where rules may end). */
  private def newcont(termstack: List[Expr], bothp: Boolean): Cont =
    // No terms left means rules end here, so the continuation is a rule list; otherwise it indexes
    // the next term.
    if (termstack.isEmpty) Simplcont(Nil)
    else if (bothp) Bothcont(Nil, MtermFct.create_new_empty_mterm())
    else Mtermcont(MtermFct.create_new_empty_mterm())

  /**
   * The walk starts with no renamings and no AC arguments; termli must not be empty because
   * minsert_h reads its head.
   */
  def minsert(destr: Boolean, mterm: Mterm, termli: List[Expr], simp: Anysimpl, afcts: List[Op], functposp: Boolean): Mterm =
    minsert_h(mterm, termli, simp, (Nil, Nil), (Nil, Nil), afcts, Nil, functposp)

  private def minsert_h(mterm: Mterm, termli: List[Expr], simp: Anysimpl, mvrepl: Mvrepl, tyvrepl: Tyvrepl,
                        afcts: List[Op], acargs: List[Expr], functposp: Boolean): Mterm = {
    val term = termli.head
    val rest = termli.tail
    term match {
      case iop: InstOp =>
        // Type instances are indexed only in function position, where the operation heads an
        // application; elsewhere only the raw operation is the key.
        val tyinst = if (functposp) iop.inst._2 else Nil
        val (termstack, newacargs) =
          // For an associative operation its two arguments are taken off the stack and kept in
          // acargs instead of being indexed: with f first and a, b, c after it, the stack becomes
          // c and acargs gains f(a, b).
          if (functposp && assocp(iop, afcts)) (rest.drop(2), acargs :+ Ap(iop, rest.take(2)))
          else (rest, acargs)
        val old = mterm.oppart.get(iop.rawop)
        val cont =
          if (tyinst.nonEmpty) {
            val tycont = old.getOrElse(Mtypecont(Map.empty, Nil))
            // A polymorphic instance needs a type index here, so any other kind of entry stored
            // earlier under this operation is an error.
            if (!tycont.mtypecontp) throw Typeerror(List("minsert: non typecont for polymorphic operation"))
            mins_tycont(false, tycont.asInstanceOf[Mtypecont], tyinst, termstack, simp, mvrepl, tyvrepl, afcts, newacargs, false)
          } else
            mins_cont(false, old.getOrElse(newcont(termstack, false)), termstack, simp, mvrepl, tyvrepl, afcts, newacargs, false)
        mterm.copy(oppart = mterm.oppart + (iop.rawop -> cont))
      case ap: Ap =>
        // Applications are grouped by their number of arguments, so g(x, y) goes under 2.
        val n = ap.termlist.length.toLong
        val sub = mterm.appart.getOrElse(n, MtermFct.create_new_empty_mterm())
        // The function and its arguments go in front of the remaining terms, so they are indexed
        // first, with the function marked as being in function position.
        val newsub = minsert_h(sub, ap.fct :: ap.termlist ::: rest, simp, mvrepl, tyvrepl, afcts, acargs, true)
        mterm.copy(appart = mterm.appart + ((n, newsub)))
      // Old and plain variables get the same key; only numeral variables set nump.
      case Numexpr(x: Xov) => insertvar(mterm, x, true, rest, simp, mvrepl, tyvrepl, afcts, acargs, functposp)
      case OldXov(x) => insertvar(mterm, x, false, rest, simp, mvrepl, tyvrepl, afcts, acargs, functposp)
      case x: Xov => insertvar(mterm, x, false, rest, simp, mvrepl, tyvrepl, afcts, acargs, functposp)
      case _ => throw Typeerror(List("minsert: illegal pattern term " + kiv.printer.Prettyprint.xpp(term)))
    }
  }

  /** Inserts a pattern variable; the same key as in MtermFct.mdelvp is used, so deletion finds it. */
  private def insertvar(mterm: Mterm, x: Xov, nump: Boolean, rest: List[Expr], simp: Anysimpl, mvrepl: Mvrepl,
                        tyvrepl: Tyvrepl, afcts: List[Op], acargs: List[Expr], functposp: Boolean): Mterm = {
    val varpar = mterm.varpart
    // A variable seen earlier on this path keeps its tree variable and is keyed as not single, so
    // it shares only branches where a variable repeats.
    val replpos = indexOf_eq(mvrepl._1, x)
    val (pos, key, newmvrepl) =
      if (replpos >= 0) {
        val mv1 = mvrepl._2(replpos)
        (varpar.indexWhere(e => !e._1._2._1 && e._1._2._2 == nump && (e._1._1 eq mv1)), (mv1, (false, nump)), mvrepl)
      } else {
        // A first occurrence is single when none of the terms still to come contains it, so for
        // f(x, x) the first x is not single.
        val xsinglep = !rest.exists(t => contains_eq(t.vars, x))
        // An entry is reused only if its flags and type match and its tree variable is not yet
        // bound on this path, so two rule variables never share one tree variable.
        val p = varpar.indexWhere(e => e._1._2._1 == xsinglep && e._1._2._2 == nump && (e._1._1.typ eq x.typ) &&
                                       !contains_eq(mvrepl._2, e._1._1))
        // A fresh tree variable is named after the number of variables bound so far: the first is
        // mv0, the third mv2.
        val mv1 = if (p >= 0) varpar(p)._1._1 else Xov(Symbol("mv" + mvrepl._2.length), x.typ, false)
        (p, (mv1, (xsinglep, nump)), (x :: mvrepl._1, mv1 :: mvrepl._2))
      }
    val oldcont = if (pos >= 0) Some(varpar(pos)._2) else None
    val cont =
      // A variable in function position is indexed further by its type.
      if (functposp) {
        val tycont = oldcont.getOrElse(Mtypecont(Map.empty, Nil))
        if (!tycont.mtypecontp) throw Typeerror(List("minsert: non typecont for variable in function position"))
        mins_tycont(false, tycont.asInstanceOf[Mtypecont], List(x.typ), rest, simp, newmvrepl, tyvrepl, afcts, acargs, true)
      } else
        mins_cont(false, oldcont.getOrElse(newcont(rest, false)), rest, simp, newmvrepl, tyvrepl, afcts, acargs, false)
    val newvarpart =
      // An existing key is replaced in place and a new one appended, so earlier entries keep their
      // order.
      if (pos >= 0) varpar.updated(pos, (key, cont))
      else varpar :+ ((key, cont))
    mterm.copy(varpart = newvarpart)
  }

  def mins_cont(destr: Boolean, cont: Cont, termstack: List[Expr], simp: Anysimpl,
                mvrepl: Mvrepl, tyvrepl: Tyvrepl, afcts: List[Op],
                acargs: List[Expr], bothp: Boolean): Cont =
    // With no terms left the normalized rule is appended, so the rules under one path stay in
    // insertion order.
    if (termstack.isEmpty) {
      val s = leafsimp(simp, mvrepl, acargs)
      cont match {
        case Simplcont(l) => Simplcont(l :+ s)
        case Bothcont(l, mt) => Bothcont(l :+ s, mt)
        // A rule that ends where longer patterns go on turns an Mtermcont into a Bothcont.
        case Mtermcont(mt) => Bothcont(List(s), mt)
        case _: Mtypecont => throw Typeerror(List("mins_cont: type continuation without types"))
      }
    } else cont match {
      case Mtermcont(mt) => Mtermcont(minsert_h(mt, termstack, simp, mvrepl, tyvrepl, afcts, acargs, false))
      case Bothcont(l, mt) => Bothcont(l, minsert_h(mt, termstack, simp, mvrepl, tyvrepl, afcts, acargs, false))
      // A rule list gains an index for the longer pattern; an empty list just becomes an
      // Mtermcont.
      case Simplcont(l) =>
        val mt = minsert_h(MtermFct.create_new_empty_mterm(), termstack, simp, mvrepl, tyvrepl, afcts, acargs, false)
        if (l.isEmpty) Mtermcont(mt) else Bothcont(l, mt)
      case _: Mtypecont => throw Typeerror(List("mins_cont: type continuation for terms"))
    }

  def mins_tycont(destr: Boolean, cont: Mtypecont, tyinsts: List[Type], termstack: List[Expr], simp: Anysimpl,
                  mvrepl: Mvrepl, tyvrepl: Tyvrepl, afcts: List[Op],
                  acargs: List[Expr], bothp: Boolean): Cont = {
    val restinsts = tyinsts.tail
    // Each call consumes one type and one Mtypecont level; next goes on with the pending types or,
    // when none are left, with the terms.
    def next(old: Option[Cont], newtyvrepl: Tyvrepl, pending: List[Type]): Cont =
      if (pending.isEmpty)
        mins_cont(destr, old.getOrElse(newcont(termstack, bothp)), termstack, simp, mvrepl, newtyvrepl, afcts, acargs, bothp)
      else {
        val tc = old.getOrElse(Mtypecont(Map.empty, Nil))
        if (!tc.mtypecontp) throw Typeerror(List("mins_tycont: non typecont"))
        mins_tycont(destr, tc.asInstanceOf[Mtypecont], pending, termstack, simp, mvrepl, newtyvrepl, afcts, acargs, bothp)
      }
    tyinsts.head match {
      case tyov: TyOv =>
        // A type variable seen before on this path reuses its tree type variable and is keyed
        // false; a first occurrence gets a new one from DefNewSig.newtyov and is keyed true.
        val replpos = indexOf_eq(tyvrepl._1, tyov)
        val (repltyv, firstoccp) =
          if (replpos != -1) (tyvrepl._2(replpos), false) else (DefNewSig.newtyov(tyov, tyvrepl._2), true)
        val newtyvrepl = if (firstoccp) (tyov :: tyvrepl._1, repltyv :: tyvrepl._2) else tyvrepl
        val pos = cont.tyovpart.indexWhere(e => (e._1._1 eq repltyv) && e._1._2 == firstoccp)
        val old = if (pos >= 0) Some(cont.tyovpart(pos)._2) else None
        val newc = next(old, newtyvrepl, restinsts)
        val entry = ((repltyv, firstoccp), newc)
        Mtypecont(cont.tycopart, if (pos >= 0) cont.tyovpart.updated(pos, entry) else cont.tyovpart :+ entry)
      case tyap: TyAp =>
        // The constructor is the key and its argument types go before the remaining ones: instance
        // [T(a), b] visits T, then a, then b.
        val newc = next(cont.tycopart.get(tyap.tyco), tyvrepl, tyap.typeargs ::: restinsts)
        Mtypecont(cont.tycopart + (tyap.tyco -> newc), cont.tyovpart)
      case ty => throw Typeerror(List("mins_tycont: unexpected type " + ty))
    }
  }

  def mdel(mterm: Mterm, fct: Expr, csimpru: Csimprule, termstack: List[Expr], mvrepl: Mvrepl,
           tyvrepl: Tyvrepl, afcts: List[Op], functposp: Boolean): Mterm = fct match {
    case iop: InstOp =>
      val tyinst = if (functposp) iop.inst._2 else Nil
      // The same two terms that minsert_h moved into acargs are skipped here, so deletion follows
      // the insertion path.
      val rest = if (functposp && assocp(iop, afcts)) termstack.drop(2) else termstack
      mterm.copy(oppart = MtermFct.mdelopp(iop.rawop, tyinst, csimpru, mterm.oppart, rest, mvrepl, tyvrepl, afcts))
    case ap: Ap =>
      mterm.copy(appart = MtermFct.mdelapp(ap, csimpru, mterm.appart, termstack, mvrepl, tyvrepl, afcts))
    case Numexpr(x: Xov) =>
      mterm.copy(varpart = MtermFct.mdelvp(x, functposp, csimpru, mterm.varpart, termstack, mvrepl, tyvrepl, afcts, true))
    case OldXov(x) =>
      mterm.copy(varpart = MtermFct.mdelvp(x, functposp, csimpru, mterm.varpart, termstack, mvrepl, tyvrepl, afcts, false))
    case x: Xov =>
      mterm.copy(varpart = MtermFct.mdelvp(x, functposp, csimpru, mterm.varpart, termstack, mvrepl, tyvrepl, afcts, false))
    // Terms that minsert_h rejects are never stored, so the index comes back unchanged.
    case _ => mterm
  }

  def mdel_cont(cont: Cont, termstack: List[Expr], sim: Csimprule, mvrepl: Mvrepl,
                tyvrepl: Tyvrepl, afcts: List[Op]): Cont =
    if (termstack.isEmpty) cont match {
      // Rules are removed by equality of their csimprule, so every entry for that rule at this
      // leaf goes.
      case Simplcont(l) => Simplcont(l.filterNot(_.csimprule == sim))
      case Bothcont(l, mt) =>
        val l1 = l.filterNot(_.csimprule == sim)
        // A Bothcont that loses its last rule becomes an Mtermcont if its index still holds
        // entries.
        if (l1.isEmpty && !mt.emptymtermp) Mtermcont(mt) else Bothcont(l1, mt)
      case other => other
    } else cont match {
      case Mtermcont(mt) => Mtermcont(mdel(mt, termstack.head, sim, termstack.tail, mvrepl, tyvrepl, afcts, false))
      case Bothcont(l, mt) =>
        val mt1 = mdel(mt, termstack.head, sim, termstack.tail, mvrepl, tyvrepl, afcts, false)
        // An emptied index beside remaining rules leaves a Simplcont.
        if (mt1.emptymtermp && l.nonEmpty) Simplcont(l) else Bothcont(l, mt1)
      case other => other
    }
}
