package kiv.signature

import kiv.expr._
import kiv.prog._
import kiv.mvmatch._
import kiv.util.ScalaExtensions._
import kiv.util.Typeerror

import scala.util.DynamicVariable

/**
 * The global signature: the cache that makes every signature entry and type unique (so that
 * entries can be compared with eq), the predefined sorts, operations and meta variables, and the
 * current signature that the parser and the generation of new variables work against.
 *
 * Predefined operations: the boolean connectives (printed "not", "and", "or", "->", "<->"), the
 * polymorphic equality "=" and conditional "⊃", and the temporal helpers "tl-dnf", "tl-cnf".
 * The operations of the natural numbers, integers, characters and strings are the ones the
 * predefined specifications in kiv/spec/PredefSpecs.scala declare; being cached here they are the
 * very instances these specifications get.
 */
object GlobalSig {

  /* ------------------------------------------------------------------ cache */

  private val cache = new java.util.HashMap[AnyRef, AnyRef]()
  /** The cached signature entries by symbol. */
  private val cached_entries = new java.util.IdentityHashMap[Symbol, List[Sigentry]]()

  /** Returns the cached entry equal to x, caching x if there is none. */
  def add_cached_entry[A <: AnyRef](x: A): A = cache.synchronized {
    val old = cache.get(x)
    if (old != null) old.asInstanceOf[A]
    else {
      cache.put(x, x)
      x match {
        case e: Sigentry => cached_entries.put(e.entrysym, e :: cached_entries.getOrDefault(e.entrysym, Nil))
        case _ =>
      }
      x
    }
  }

  def real_type(ty: Type): Type = add_cached_entry(ty)
  def real_funtype(ty: Type): Type = add_cached_entry(ty)
  def real_tyov(ty: TyOv): Type = add_cached_entry(ty)

  /** Re-caches a type and all its parts, e.g. after loading; type constructors are adjusted. */
  def real_type_rec(ty: Type, optcsig: Option[Currentsig]): Type = ty match {
    case tyov: TyOv => real_tyov(tyov)
    case _ =>
      val tyco = Adjustsigentry(ty.tyco, optcsig, false).asInstanceOf[TyCo]
      val args = ty.typeargs.map(real_type_rec(_, optcsig))
      if (tyco eq FunTyCo) real_funtype(TyAp(FunTyCo, args)) else real_type(TyAp(tyco, args))
  }

  /** Applies f to every cached operation (total, partial and numerals). */
  def mapops(f: NumOp => Unit): Unit = {
    val ops = cache.synchronized {
      val res = new scala.collection.mutable.ListBuffer[NumOp]()
      cache.values.forEach { case op: NumOp => res += op case _ => }
      res.toList
    }
    ops.foreach(f)
  }

  /* ------------------------------------------------------------------ type constructors */

  val funtycosym: Symbol = Symbol("→")
  val tuptycosym: Symbol = Symbol("×")
  /** The type constructor of function types; it takes any number of arguments. */
  val FunTyCo: TyCo = add_cached_entry(TyCo(funtycosym, -1))
  def mktuptyco(n: Int): TyCo = add_cached_entry(TyCo(tuptycosym, n))

  val typevara: Type = real_tyov(TyOv(Symbol("a")))
  val typevarb: Type = real_tyov(TyOv(Symbol("b")))
  val typevarc: Type = real_tyov(TyOv(Symbol("c")))

  private def mksort(name: String): TyCo = add_cached_entry(TyCo(Symbol(name), 0))
  private def sorttype(so: TyCo): Type = real_type(TyAp(so, Nil))
  private def fty(args: List[Type], res: Type): Type = real_funtype(TyAp(FunTyCo, args :+ res))
  private def mkop(name: String, ty: Type, prio: Int): Op = add_cached_entry(Op(Symbol(name), ty, prio, None))

  val bool_sort: TyCo = mksort("bool")
  val nat_sort: TyCo = mksort("Nat")
  val int_sort: TyCo = mksort("Int")
  val char_sort: TyCo = mksort("Char")
  val string_sort: TyCo = mksort("String")
  val unit_sort: TyCo = mksort("Unit")

  val bool_type: Type = sorttype(bool_sort)
  val nat_type: Type = sorttype(nat_sort)
  val int_type: Type = sorttype(int_sort)
  val char_type: Type = sorttype(char_sort)
  val string_type: Type = sorttype(string_sort)
  val unit_type: Type = sorttype(unit_sort)

  /** The sorts every signature has. */
  val predef_sorts: List[TyCo] = List(bool_sort)

  /* ------------------------------------------------------------------ boolean operations */

  private val bool1 = fty(List(bool_type), bool_type)
  private val bool2 = fty(List(bool_type, bool_type), bool_type)

  val true_rop: Op = mkop("true", bool_type, 0)
  val false_rop: Op = mkop("false", bool_type, 0)
  val not_rop: Op = mkop("¬", bool1, -1)
  val and_rop: Op = mkop("∧", bool2, 4)
  val or_rop: Op = mkop("∨", bool2, 3)
  val imp_rop: Op = mkop("→", bool2, 2)
  val equiv_rop: Op = mkop("↔", bool2, 1)
  /** Polymorphic equality 'a × 'a → bool. */
  val eq_rop: Op = mkop("=", fty(List(typevara, typevara), bool_type), 5)
  /** Polymorphic conditional bool × 'a × 'a → 'a. */
  val ite_rop: Op = mkop("⊃", fty(List(bool_type, typevara, typevara), typevara), 0)
  val tl_dnf_rop: Op = mkop("tl-dnf", fty(List(bool_type, bool_type, bool_type), bool_type), 0)
  val tl_cnf_rop: Op = mkop("tl-cnf", fty(List(bool_type, bool_type, bool_type), bool_type), 0)

  val true_op: InstOp = InstOp(true_rop, bool_type)
  val false_op: InstOp = InstOp(false_rop, bool_type)
  val not_op: InstOp = InstOp(not_rop, bool1)
  val and_op: InstOp = InstOp(and_rop, bool2)
  val or_op: InstOp = InstOp(or_rop, bool2)
  val imp_op: InstOp = InstOp(imp_rop, bool2)
  val equiv_op: InstOp = InstOp(equiv_rop, bool2)
  val tl_dnf_op: InstOp = InstOp(tl_dnf_rop, tl_dnf_rop.typ)
  val tl_cnf_op: InstOp = InstOp(tl_cnf_rop, tl_cnf_rop.typ)
  /** Equality at type ty. */
  def eq_op(ty: Type): Expr = InstOp(eq_rop, fty(List(ty, ty), bool_type))
  /** Conditional at type ty. */
  def ite_op(ty: Type): Expr = InstOp(ite_rop, fty(List(bool_type, ty, ty), ty))

  val bool_var: Xov = add_cached_entry(Xov(Symbol("b"), bool_type, false))
  val flexbool_var: Xov = add_cached_entry(Xov(Symbol("B"), bool_type, true))
  /** The boolean variables that the calculus patterns quantify over (all Boolvar. ...). */
  val boolvar_var: Xov = add_cached_entry(Xov(Symbol("boolvar"), bool_type, false))
  val flexboolvar_var: Xov = add_cached_entry(Xov(Symbol("Boolvar"), bool_type, true))

  /* ------------------------------------------------------------------ nat, int, char, string */

  private val nat1 = fty(List(nat_type), nat_type)
  private val nat2 = fty(List(nat_type, nat_type), nat_type)
  private val natprd = fty(List(nat_type, nat_type), bool_type)
  private val int1 = fty(List(int_type), int_type)
  private val int2 = fty(List(int_type, int_type), int_type)
  private val intprd = fty(List(int_type, int_type), bool_type)

  val nat_zero: Numint = add_cached_entry(Numint(BigInt(0), nat_type))
  val nat_succ_rop: Op = mkop("+1", nat1, 1)
  val nat_pred_rop: Op = mkop("-1", nat1, 1)
  val nat_add_rop: Op = mkop("+", nat2, 9)
  val nat_sub_rop: Op = mkop("-", nat2, -8)
  val nat_mult_rop: Op = mkop("*", nat2, 10)
  val nat_less_rop: Op = mkop("<", natprd, 5)
  val nat_lesseq_rop: Op = mkop("≤", natprd, 5)
  val nat_succ_op: Expr = InstOp(nat_succ_rop, nat1)
  val nat_add_op: Expr = InstOp(nat_add_rop, nat2)
  val nat_less_op: Expr = InstOp(nat_less_rop, natprd)
  val nat_lesseq_op: Expr = InstOp(nat_lesseq_rop, natprd)

  val int_succ_rop: Op = mkop("+1", int1, 1)
  val int_pred_rop: Op = mkop("-1", int1, 1)
  val int_add_rop: Op = mkop("+", int2, 9)
  val int_sub_rop: Op = mkop("-", int2, -8)
  val int_unary_sub_rop: Op = mkop("~", int1, -1)
  val int_abs_rop: Op = mkop("abs", int1, 0)
  val int_mult_rop: Op = mkop("*", int2, 10)
  val int_pdiv_rop: Op = mkop("/", int2, 10)
  val int_pmod_rop: Op = mkop("%", int2, 10)
  val int_less_rop: Op = mkop("<", intprd, 5)
  val int_lesseq_rop: Op = mkop("≤", intprd, 5)
  val int_greater_rop: Op = mkop(">", intprd, 5)
  val int_greatereq_rop: Op = mkop("≥", intprd, 5)
  val int_succ_op: Expr = InstOp(int_succ_rop, int1)
  val int_add_op: Expr = InstOp(int_add_rop, int2)

  /* ------------------------------------------------------------------ tuples and modification */

  private def tyvars(n: Int): List[Type] = (1 to n).toList.map(i => real_tyov(TyOv(Symbol("a" + i))))

  val tupconstrsym: Symbol = Symbol("()")
  /** The constructor of tuples with n components: 'a1 × ... × 'an → ('a1, ..., 'an). */
  def mktupconstr(n: Int): Op = {
    val tvs = tyvars(n)
    add_cached_entry(Op(tupconstrsym, fty(tvs, real_type(TyAp(mktuptyco(n), tvs))), 0, None))
  }
  /** The selector of the k-th of n tuple components (postfix ".k"). */
  def mktupsel(k: Int, n: Int): Op = {
    val tvs = tyvars(n)
    add_cached_entry(Op(Symbol("." + k), fty(List(real_type(TyAp(mktuptyco(n), tvs))), tvs(k - 1)), 1, None))
  }
  def is_tuple_op(op: Op): Boolean = (op.opsym eq tupconstrsym) ||
    (op.opsym.name.length > 1 && op.opsym.name(0) == '.' && op.opsym.name.tail.forall(_.isDigit) &&
      op.typ.funtypep && op.typ.typelist.length == 1 && op.typ.typelist.head.tupletypep)

  /** Function modification f[x1, ..., xn := v]. */
  val modfunsym: Symbol = Symbol(":=")
  def mkmodfun_op(funty: Type): InstOp = {
    val ty = fty(funty :: funty.typelist ::: List(funty.typ), funty)
    InstOp(add_cached_entry(Op(modfunsym, ty, 0, None)), ty)
  }

  /** A fresh exception op of type unit for the invariant of a loop, distinct from ops. */
  def newShowInvRop(ops: List[Op]): Op = {
    val names = ops.map(_.opsym.name).toSet
    val name = Iterator.from(0).map(i => "ShowInv" + (if (i == 0) "" else i.toString)).find(n => !names.contains(n)).get
    add_cached_entry(Op(Symbol(name), unit_type, 0, None))
  }

  /** The operations that belong to the logic itself. */
  lazy val predef_ops: List[Op] =
    List(true_rop, false_rop, not_rop, and_rop, or_rop, imp_rop, equiv_rop, eq_rop, ite_rop, tl_dnf_rop, tl_cnf_rop)

  def is_predef_nontuple_op(op: NumOp): Boolean = op match {
    case o: Op => predef_ops.exists(_ eq o) || (o.opsym eq modfunsym)
    case _ => false
  }
  def is_predef_op(op: NumOp): Boolean = is_predef_nontuple_op(op) || (op match {
    case o: Op => is_tuple_op(o)
    case _ => false
  })
  def is_predef_sigentry(e: Sigentry): Boolean = e match {
    case op: Op => is_predef_op(op)
    case co: TyCo => (co eq FunTyCo) || (co.tycosym eq tuptycosym) || predef_sorts.contains(co)
    case x: Xov => (x eq bool_var) || (x eq flexbool_var) || (x eq boolvar_var) || (x eq flexboolvar_var)
    case _ => false
  }

  /* ------------------------------------------------------------------ meta variables */

  private def fmv(name: String): Exprmv = add_cached_entry(Exprmv(Symbol("$" + name), bool_type))
  private def smv(name: String): Termmv = add_cached_entry(Termmv(Symbol("$" + name), bool_type, true, true))
  private def vlmv0(name: String): Vlmv = add_cached_entry(Vlmv(Symbol("$" + name)))
  private def vdlmv0(name: String): Vdlmv = add_cached_entry(Vdlmv(Symbol("$" + name)))
  private def progmv0(name: String): Progmv = add_cached_entry(Progmv(Symbol("$" + name)))

  /* step formulas (predicate logic over flexible variables) */
  val taumv: Termmv = smv("tau")
  val tau0mv: Termmv = smv("tau0")
  val tau1mv: Termmv = smv("tau1")
  val tau2mv: Termmv = smv("tau2")
  val tau3mv: Termmv = smv("tau3")
  val blckmv: Termmv = smv("blck")
  val blck0mv: Termmv = smv("blck0")
  val blck1mv: Termmv = smv("blck1")
  val blck2mv: Termmv = smv("blck2")
  /* formulas */
  val phimv: Exprmv = fmv("phi")
  val phi0mv: Exprmv = fmv("phi0")
  val phi1mv: Exprmv = fmv("phi1")
  val phi2mv: Exprmv = fmv("phi2")
  val psimv: Exprmv = fmv("psi")
  val psi0mv: Exprmv = fmv("psi0")
  val chimv: Exprmv = fmv("chi")
  val chi0mv: Exprmv = fmv("chi0")
  val bigphimv: Exprmv = fmv("Phi")
  val bigphi0mv: Exprmv = fmv("Phi0")
  val bigphi1mv: Exprmv = fmv("Phi1")
  val bigphi2mv: Exprmv = fmv("Phi2")
  val bigpsimv: Exprmv = fmv("Psi")
  val bigpsi1mv: Exprmv = fmv("Psi1")
  val bigpsi2mv: Exprmv = fmv("Psi2")
  val invmv: Exprmv = fmv("INV")
  val invpmv: Exprmv = fmv("INVp")
  val invdmv: Exprmv = fmv("INVd")
  val relymv: Exprmv = fmv("Rely")
  val guarmv: Exprmv = fmv("Guar")
  val runmv: Exprmv = fmv("Run")
  val Excmv: Exprmv = fmv("Exc")
  val envmv: Exprmv = fmv("Env")
  val env0mv: Exprmv = fmv("Env0")
  val Hdlmv: Exprmv = fmv("Hdl")
  /* variable lists and declaration lists */
  val vlmv: Vlmv = vlmv0("vl")
  val vl0mv: Vlmv = vlmv0("vl0")
  val vl1mv: Vlmv = vlmv0("vl1")
  val vl2mv: Vlmv = vlmv0("vl2")
  val vdlmv: Vdlmv = vdlmv0("vdl")
  val vdl0mv: Vdlmv = vdlmv0("vdl0")
  val vdl1mv: Vdlmv = vdlmv0("vdl1")
  val vdl2mv: Vdlmv = vdlmv0("vdl2")
  /* programs */
  val alphamv: Progmv = progmv0("alpha")
  val alpha0mv: Progmv = progmv0("alpha0")
  val alpha1mv: Progmv = progmv0("alpha1")
  val alpha2mv: Progmv = progmv0("alpha2")
  val alpha3mv: Progmv = progmv0("alpha3")
  val betamv: Progmv = progmv0("beta")
  val parasgmv: Parasgmv = add_cached_entry(Parasgmv(Symbol("$parasg")))
  /* exception specification lists, handler lists, exception ops, formula lists */
  val eslmv: Eslmv = add_cached_entry(Eslmv(Symbol("$esl")))
  val ehlmv: Ehlmv = add_cached_entry(Ehlmv(Symbol("$ehl")))
  val opmv: Opmv = add_cached_entry(Opmv(Symbol("$op")))
  val gammamv: Flmv = add_cached_entry(Flmv(Symbol("$Gamma")))
  val deltamv: Flmv = add_cached_entry(Flmv(Symbol("$Delta")))

  /** The meta variables the calculus patterns use. */
  lazy val predef_mvs: List[Sigentry] = List(
    taumv, tau0mv, tau1mv, tau2mv, tau3mv, blckmv, blck0mv, blck1mv, blck2mv,
    phimv, phi0mv, phi1mv, phi2mv, psimv, psi0mv, chimv, chi0mv,
    bigphimv, bigphi0mv, bigphi1mv, bigphi2mv, bigpsimv, bigpsi1mv, bigpsi2mv,
    invmv, invpmv, invdmv, relymv, guarmv, runmv, Excmv, envmv, env0mv, Hdlmv,
    vlmv, vl0mv, vl1mv, vl2mv, vdlmv, vdl0mv, vdl1mv, vdl2mv,
    alphamv, alpha0mv, alpha1mv, alpha2mv, alpha3mv, betamv, parasgmv,
    eslmv, ehlmv, opmv, gammamv, deltamv)

  /** Predefined entries by symbol: the logical operations, bool, the pattern variables and the meta variables. */
  lazy val predef_entries: Map[Symbol, List[Sigentry]] =
    ((bool_sort :: predef_ops) ::: boolvar_var :: flexboolvar_var :: predef_mvs).groupBy(_.entrysym)

  /* ------------------------------------------------------------------ the current signature */

  private var current_sig: Currentsig = new Currentsig
  /** False when no current signature is installed. */
  val current_sig_defined: DynamicVariable[Boolean] = new DynamicVariable[Boolean](false)

  def empty_sig: Currentsig = Currentsig.empty_currentsig
  def empty_parsersig: Parsersig = new Parsersig

  def readcurrentsig: Currentsig = current_sig
  /** Installs csig without any check. */
  def setcurrentsig_unchecked(csig: Currentsig): Unit = { current_sig = csig; current_sig_defined.value = true }
  /** Empties the current signature. */
  def reset_signature(): Unit = { current_sig = new Currentsig; current_sig_defined.value = true }

  /** Runs body with csig as the current signature, restoring the old one afterwards. */
  def withCurrentSig[A](csig: Currentsig, body: () => A): A = {
    val old = current_sig
    val olddef = current_sig_defined.value
    current_sig = csig
    current_sig_defined.value = true
    try body() finally { current_sig = old; current_sig_defined.value = olddef }
  }
  def withCurrentSig[A](sig: Signature, body: () => A)(implicit d: DummyImplicit): A =
    withCurrentSig(sig.toCurrentsig, body)
  def withCurrentSig[A](sig: Signature, body: => A)(implicit d1: DummyImplicit, d2: DummyImplicit): A =
    withCurrentSig(sig.toCurrentsig, () => body)
  def withCurrentSig[A](sig: Signature)(body: => A): A =
    withCurrentSig(sig.toCurrentsig, () => body)

  /** The entries under sym that every signature has and those of the current signature. */
  def current_sig_entries(sym: Symbol): List[Sigentry] = {
    val predef = predef_entries.getOrElse(sym, Nil)
    val cur = current_sig.getOrDefault(sym, Nil)
    if (predef.isEmpty) cur else predef ::: cur.filterNot(predef.contains)
  }
  /** All entries under sym that were ever made (cached), whatever signature they belong to. */
  def all_sig_entries(sym: Symbol): List[Sigentry] = cache.synchronized(cached_entries.getOrDefault(sym, Nil))

  def current_vars_of_type(ty: Type, flexp: Boolean): List[Xov] = current_sig.getFromTypemap(ty, flexp)
  def find_var_with_type_in_cursig(ty: Type, flexp: Boolean): Option[Xov] = current_vars_of_type(ty, flexp).headOption

  /** Whether two entries under the same symbol cannot stand side by side. */
  private def conflicting(entry: Sigentry, old: Sigentry): Boolean =
    (entry == old) || ((entry, old) match {
      case (o1: Op, o2: Op) => !o1.overloadable(o2, Outfixsym.outfixsymp(o1.opsym))
      case (x1: Xov, x2: Xov) => x1.typ == x2.typ
      case _ => true
    })

  /** The entries of csig that conflict with entry; List(entry) when entry is there already. */
  def bad_in_csig(entry: Sigentry, csig: Currentsig): List[Sigentry] =
    csig.getOrDefault(entry.entrysym, Nil).filter(conflicting(entry, _))
  def bad_currents(entry: Sigentry): List[Sigentry] = bad_in_csig(entry, current_sig)

  def add_csig_entry_unchecked(entry: Sigentry, csig: Currentsig): Unit = csig.cursigadjoin(entry.entrysym, entry)
  def add_csig_entry(entry: Sigentry, csig: Currentsig): Unit = {
    val bad = bad_in_csig(entry, csig)
    if (bad.nonEmpty && bad != List(entry))
      throw Typeerror(List(kiv.printer.Prettyprint.lformat("~A cannot be added to the signature", entry.print_sigentry)))
    add_csig_entry_unchecked(entry, csig)
  }
  /** Adds entry to the current signature; None when it conflicts with an entry there. */
  def add_current_entry[A <: Sigentry](entry: A): Option[A] = {
    val bad = bad_currents(entry)
    if (bad.nonEmpty && bad != List(entry)) None
    else { add_csig_entry_unchecked(entry, current_sig); Some(entry) }
  }
}
