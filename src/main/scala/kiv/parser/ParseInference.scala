/*
 * Types parse trees of expressions, programs, sequents and patterns in two passes. The infer
 * functions thread an environment and a list of alternative substitutions through a tree. They
 * record each node's pre type in nodetypes and each operation node's candidate operations in
 * opcandidates. The make functions (mkexpr, mkprog, mkpat, mkpatprog) then take the first
 * surviving substitution, read the recorded types back, and build typed objects or patterns. So
 * the make pass must run on the same node objects, by reference, that the infer pass saw.
 * Declarations run inside tinfer_procdecl, which sets procmap0 and labelproc for the duration of
 * the call and restores them afterwards.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.proof.Seq
import kiv.signature.{GlobalSig, MVentry, Sigentry}
import kiv.util.Typeerror

/**
 * Type inference of the parse trees of the parser: expressions, programs and sequents get their
 * types by unification, then are made into typed expressions, programs and sequents, or, with the
 * meta variables of the signature, into patterns.
 *
 * Types are inferred as PreTypes in which type inference introduces system type variables
 * (PreSysTyOv). An environment gives the types of the new variables and meta variables by symbol;
 * a list of substitutions for the system type variables holds the alternatives that overloaded
 * operations and numerals leave open. An inference step keeps the alternatives under which it
 * succeeds, and fails with a type error when none is left.
 */
trait ParseInference { self: Parse =>

  /** Types of the variables of an expression during type inference. */
  type Environment = Map[Symbol, PreType]
  /** A substitution for the system type variables introduced during type inference. */
  type Substitution = Map[PreSysTyOv, PreType]

  /**
   * Counter behind new_systyov. The shown code never resets it, so the system type variables stay
   * numbered uniquely across every inference this instance performs.
   */
  private var systyovcount = 0

  /**
   * Increments before building, so the first variable is ?1 and no two calls return the same
   * variable. pretype_to_type later names any variable left open "a" followed by its number.
   */
  def new_systyov(): PreSysTyOv = { systyovcount += 1; PreSysTyOv(systyovcount) }

  /** The inferred type of each parse tree node, and the operations an operation symbol may stand for. */
  private val nodetypes = new java.util.IdentityHashMap[AnyRef, PreType]()
  /**
   * Both maps are keyed by node identity, not equality, so two structurally equal subtrees at
   * different places keep separate types and candidates. opcandidates is filled in infer0 for
   * operation nodes and read back in mkop.
   */
  private val opcandidates = new java.util.IdentityHashMap[AnyRef, List[(NumOp, PreType)]]()

  /**
   * Returns the type it stores so callers can pass it on. A later call for the same node replaces
   * the earlier entry.
   */
  private def settype(node: AnyRef, ty: PreType): PreType = { nodetypes.put(node, ty); ty }

  // ------------------------------------------------------------ types and unification

  def resolve(ty: PreType, s: Substitution): PreType = ty match {
    // Follows chains of bindings: with ?1 -> ?2 and ?2 -> nat, resolving ?1 gives nat.
    // Substitutions are built only by unify, whose occurs check prevents a cycle.
    case v: PreSysTyOv => s.get(v) match {
      case Some(t) => resolve(t, s)
      case None => v
    }
    // Type applications are resolved argument by argument. User type variables and other leaves
    // come back unchanged.
    case PreTyAp(tc, args) => PreTyAp(tc, args.map(resolve(_, s)))
    case _ => ty
  }

  /**
   * Both sides are resolved first, so bound variables are compared through their bindings. The
   * result is an extended immutable map, or None on a clash; the input substitution is never
   * changed.
   */
  def unify(ty1: PreType, ty2: PreType, s: Substitution): Option[Substitution] = (resolve(ty1, s), resolve(ty2, s)) match {
    // A variable against itself binds nothing. Without this case the occurs check below would
    // reject ?1 = ?1.
    case (v1: PreSysTyOv, v2: PreSysTyOv) if v1 == v2 => Some(s)
    // Occurs check: binding ?1 to a type that contains ?1, such as list(?1), would make resolve
    // recurse forever, so unification fails instead.
    case (v: PreSysTyOv, t) => if (t.systyovs contains v) None else Some(s + (v -> t))
    case (t, v: PreSysTyOv) => if (t.systyovs contains v) None else Some(s + (v -> t))
    // User type variables are rigid: each equals only itself and is never bound.
    case (PreTyOv(sym1, _), PreTyOv(sym2, _)) => if (sym1 == sym2) Some(s) else None
    case (PreTyAp(tc1, args1), PreTyAp(tc2, args2)) =>
      // Constructors must agree in symbol and in argument count. Arguments are then unified left
      // to right with the substitution threaded through; the first failure makes the whole result
      // None. Example: fun(?1, nat) against fun(int, ?2) gives {?1 -> int, ?2 -> nat}.
      if (tc1.pretycosym != tc2.pretycosym || args1.length != args2.length) None
      else (args1 zip args2).foldLeft(Option(s)) { case (os, (a1, a2)) => os.flatMap(unify(a1, a2, _)) }
    // Every other pairing fails, for example a user type variable against a type application.
    case _ => None
  }

  /**
   * Renders pre types for error messages. A function type prints its argument types joined by " ×
   * ", then " → " and the last argument, which is the result: [nat, nat, bool] prints as "nat ×
   * nat → bool". Open system variables print as ?n.
   */
  def pp_pretype(ty: PreType): String = ty match {
    case PreTyAp(tc, args) if tc.pretycosym == GlobalSig.funtycosym =>
      args.init.map(pp_pretype).mkString(" × ") + " → " + pp_pretype(args.last)
    case PreTyAp(tc, args) if tc.pretycosym == GlobalSig.tuptycosym => args.map(pp_pretype).mkString("(", " × ", ")")
    case PreTyAp(tc, Nil) => tc.pretycosym.name
    case PreTyAp(tc, args) => tc.pretycosym.name + "(" + args.map(pp_pretype).mkString(", ") + ")"
    case PreTyOv(sym, _) => sym.name
    case PreSysTyOv(n) => "?" + n
    case _ => ty.toString
  }

  /**
   * Only nodes that carry a SourceLocation give a position. Others give None, and their errors are
   * raised without a position.
   */
  private def locof(node: Any): Option[Location] = node match {
    case sl: SourceLocation => sl.location
    case _ => None
  }

  /** The substitutions under which ty1 and ty2 are equal; a type error at node if there are none. */
  private def constrain(substs: List[Substitution], ty1: PreType, ty2: PreType, node: Any): List[Substitution] = {
    // Keeps every alternative under which the two types unify. Example: alternatives [{?1 -> nat},
    // {?1 -> int}], ty1 = ?1 and ty2 = int leave [{?1 -> int}]. Callers pass the inferred type
    // first and the required type second.
    val res = substs.flatMap(unify(ty1, ty2, _))
    if (res.isEmpty) {
      // No alternative survives a failure, so the message resolves both types under the first
      // input alternative (or an empty map); ty2 is reported as expected and ty1 as found.
      val s = substs.headOption.getOrElse(Map[PreSysTyOv, PreType]())
      throw Typeerror(xformat("Type error: expected type ~A, but found ~A",
        pp_pretype(resolve(ty2, s)), pp_pretype(resolve(ty1, s))), locof(node))
    }
    res
  }

  private def bool_pretype: PreType = GlobalSig.bool_type.typetopretype

  /**
   * Argument types come first and the result type last. pp_pretype and pretype_to_type split the
   * list the same way, with init and last.
   */
  private def funpretype(args: List[PreType], res: PreType): PreType = PreTyAp(PreType.PreFunTyCo, args :+ res)

  /** The type with its type variables replaced by new system type variables. */
  private def fresh_instance(ty: Type): PreType =
    // Each distinct type variable of the declared type gets one new system variable that all its
    // occurrences share. Separate uses of one polymorphic operation therefore get independent
    // instances.
    ty.typetopresystype(ty.typevars.distinct.map(tv => tv -> new_systyov()).toMap)

  private def lookup_tyco(sym: Symbol, arity: Int, loc: Option[Location]): TyCo = {
    // Parser signature entries are searched before global ones. The first type constructor with
    // the requested arity wins, so one symbol may name constructors of different arities.
    val found = (sig_entries(sym) ++ GlobalSig.all_sig_entries(sym)) collectFirst { case tc: TyCo if tc.tycoarity == arity => tc }
    found.getOrElse(throw Typeerror(xformat("Unknown type constructor ~A with ~A arguments", sym.name, arity), loc))
  }

  /** The entries of the parser signature and the predefined entries under the symbol. */
  def sig_entries(sym: Symbol): List[Sigentry] = {
    // parser_sig answers null for an absent symbol, which becomes Nil. Its entries are pairs whose
    // first element is the signature entry. Predefined entries are appended and duplicates
    // dropped, so parser entries come first.
    val l = parser_sig.get(sym)
    ((if (l == null) Nil else l.map(_._1)) ++ GlobalSig.predef_entries.getOrElse(sym, Nil)).distinct
  }

  /**
   * With the empty substitution every system type variable is open and becomes a type variable.
   */
  def pretypetotype(pretype: PreType): Type = pretype_to_type(pretype, Map())

  /** The type of the pre type under the substitution; open system type variables become type variables. */
  def pretype_to_type(pretype: PreType, s: Substitution): Type = resolve(pretype, s) match {
    // Only the top is resolved here; each argument is resolved by the recursive call.
    case PreTyAp(tc, args) =>
      val targs = args.map(pretype_to_type(_, s))
      // Function and tuple types are built directly. Any other constructor must be found in the
      // signature by symbol and argument count, or lookup_tyco raises an error.
      if (tc.pretycosym == GlobalSig.funtycosym) Type.mkfuntype(targs.init, targs.last)
      else if (tc.pretycosym == GlobalSig.tuptycosym) Type.mktuptype(targs, pretype.location)
      else Type.mktyap(lookup_tyco(tc.pretycosym, targs.length, pretype.location), targs, pretype.location)
    case PreTyOv(sym, _) => Type.mktyov(sym)
    // A system variable that no constraint fixed becomes a type variable: ?7 turns into a7, so
    // that part of the type stays polymorphic.
    case PreSysTyOv(n) => Type.mktyov(Symbol("a" + n))
    case t => throw Typeerror(xformat("Cannot make a type of ~A", t.toString), pretype.location)
  }

  // ------------------------------------------------------------ meta variables

  /** The meta variable of the signature under the symbol, if there is one. */
  def mventry(sym: Symbol): Option[MVentry] = sig_entries(sym) collectFirst { case mv: MVentry => mv }

  /** The type of a meta variable in an expression: formula and term meta variables of type bool match any type. */
  private def mvtype(env: Environment, sym: Symbol): (Environment, PreType) = env.get(sym) match {
    // After the first occurrence of a meta variable its type sits in the environment, so every
    // later occurrence must agree with it.
    case Some(ty) => (env, ty)
    case None =>
      // An Xmv always uses its declared type. Term and expression meta variables use theirs only
      // when it is not bool. Everything else, including a meta variable absent from the signature,
      // gets a fresh system variable that fits any type.
      val ty = mventry(sym) match {
        case Some(Xmv(_, typ, _, _)) => typ.typetopretype
        case Some(Termmv(_, typ, _, _)) if typ != GlobalSig.bool_type => typ.typetopretype
        case Some(Exprmv(_, typ)) if typ != GlobalSig.bool_type => typ.typetopretype
        case _ => new_systyov()
      }
      (env + (sym -> ty), ty)
  }

  // ------------------------------------------------------------ inference of expressions

  /** The symbol stands for a variable of the signature or a predefined one (b, B), also with digits after it. */
  def sig_xovs(sym: Symbol): List[Xov] = xov_entries(sym) match {
    // With no variable under the symbol, trailing digits and underscores are stripped and the
    // prefix is looked up. If x is declared, x12 or x_1 becomes a variable of x's type and
    // flexibility. When stripping changes nothing (x itself) or leaves nothing ("12"), there is no
    // variable.
    case Nil =>
      val prefix = Symbol(sym.name.reverse.dropWhile(c => c.isDigit || c == '_').reverse)
      if (prefix == sym || prefix.name.isEmpty) Nil
      else xov_entries(prefix) map (x => OpXovConstrs.mkcachedxov(sym, x.typ, x.flexiblep))
    case l => l
  }

  /** The signature drops the predefined boolean variables (GlobalSig.is_predef_sigentry), so they are added here. */
  private def xov_entries(sym: Symbol): List[Xov] =
    ((sig_entries(sym) collect { case x: Xov => x }) ++ OpXovConstrs.predef_vars.filter(_.xovsym == sym)).distinct

  def inferExpr(env: Environment, substlist: List[Substitution], preexpr: PreExpr): (Environment, List[Substitution], PreType) = {
    // Every node inferred through this wrapper gets its type recorded for nodetype in the make
    // pass. infer0 reaches child nodes only through it, so children are recorded too.
    val (env1, substs1, ty) = infer0(env, substlist, preexpr)
    settype(preexpr, ty)
    (env1, substs1, ty)
  }

  private def inferBool(env: Environment, substs: List[Substitution], pe: PreExpr): (Environment, List[Substitution]) = {
    // Formulas must have type bool; the error points at the formula itself.
    val (env1, substs1, ty) = inferExpr(env, substs, pe)
    (env1, constrain(substs1, ty, bool_pretype, pe))
  }

  private def inferBools(env: Environment, substs: List[Substitution], pes: List[PreExpr]): (Environment, List[Substitution]) =
    // Threaded left to right, so types fixed by an earlier formula constrain the later ones.
    pes.foldLeft((env, substs)) { case ((e, s), pe) => inferBool(e, s, pe) }

  private def inferVl(env: Environment, substs: List[Substitution], vl: PreVl1): (Environment, List[Substitution], List[PreType]) =
    vl.vl match {
      // A list that is a single meta variable, as in a pattern over $vl, contributes no types. A
      // lambda over it therefore gets a function type with no argument types.
      case List(_: PreMetaVar) => (env, substs, Nil)
      case l => inferExprs(env, substs, l)
    }

  private def inferEsl(env: Environment, substs: List[Substitution], esl: PreEsl1): (Environment, List[Substitution]) =
    // Only the formulas of specifications are typed, as booleans. Their exception operations are
    // not typed here, and other entries leave the state unchanged.
    esl.excs.foldLeft((env, substs)) {
      case ((e, s), PreDefaultExceptionSpecification(fma)) => inferBool(e, s, fma)
      case ((e, s), PreOpExceptionSpecification(_, fma)) => inferBool(e, s, fma)
      case (es, _) => es
    }

  private def infer0(env: Environment, substs: List[Substitution], pe: PreExpr): (Environment, List[Substitution], PreType) = pe match {
    // Variables and abbreviations already carry a type, which is only converted; nothing is
    // unified.
    case PreXov(xov, _) => (env, substs, xov.typ.typetopretype)
    case PreAbbreviation(_, expr) => (env, substs, expr.typ.typetopretype)
    // The first occurrence of an untyped variable enters its written pre type in the environment.
    // Each later occurrence must unify with that entry, which ties all uses of the name to one
    // type.
    case PrePolyXov(sym, pretype, _) => env.get(sym) match {
      case Some(ty) => (env, constrain(substs, pretype, ty, pe), ty)
      case None => (env + (sym -> pretype), substs, pretype)
    }
    case PreOldXov(prexov) => inferExpr(env, substs, prexov)
    case PreMetaVar(SymbolAndLocation(sym, _)) =>
      val (env1, ty) = mvtype(env, sym)
      (env1, substs, ty)
    case op@PreOp(sym, pretypes, _, instops, _) =>
      val cands: List[(NumOp, PreType)] =
        // Operations already instantiated in the parse tree take precedence over a lookup in the
        // signature. Each candidate gets a fresh instance of its type.
        if (instops.nonEmpty) instops.map(io => (io.rawop, fresh_instance(io.typ)))
        else sig_entries(sym) collect { case o: NumOp => (o, fresh_instance(o.typ)) }
      // A symbol with no operation falls back to a variable of that name, if any. The first such
      // variable fixes the type.
      if (cands.isEmpty) sig_xovs(sym) match {
        case x :: _ => (env, substs, x.typ.typetopretype)
        case Nil => throw Typeerror(xformat("Unknown symbol ~A", sym.name), pe.location)
      } else {
        // mkop reads these candidates back to pick the operation that fits the chosen
        // substitution.
        opcandidates.put(op, cands)
        val v = new_systyov()
        // Alternatives multiply here: each existing substitution is combined with each candidate
        // whose type unifies with v. Two alternatives and three fitting candidates give six.
        val substs1 = substs.flatMap(s => cands.flatMap { case (_, ty) => unify(v, ty, s) })
        val substs2 = pretypes.headOption match {
          // A written type annotation narrows the candidates at once and raises an error if none
          // fits.
          case Some(pt) => constrain(substs1, v, pt, pe)
          case None => substs1
        }
        // The list is empty only when no candidate fitted any alternative and there was no
        // annotation.
        if (substs2.isEmpty) throw Typeerror(xformat("No instance of ~A fits", sym.name), pe.location)
        (env, substs2, v)
      }
    case PreNumint(_, typs, _) =>
      // Written types restrict a numeral; otherwise it may take any type from numeral_types. An
      // empty result is not reported here; it reaches the next constrain or chosen_subst.
      val cands = if (typs.nonEmpty) typs else numeral_types
      val v = new_systyov()
      // Within each earlier alternative the bindings follow the candidate order, so with Nat and
      // Int both available the Nat binding comes first.
      val substs1 = substs.flatMap(s => cands.flatMap(ty => unify(v, ty.typetopretype, s)))
      (env, substs1, v)
    // A string literal has its given type, or the global string type when none is given (null).
    case PreNumstring(_, typ, _) => (env, substs, (if (typ == null) GlobalSig.string_type else typ).typetopretype)
    case PreAp(PreMetaVar(SymbolAndLocation(sym, _)), args) =>
      // a meta variable applied to arguments (as $Exc(...)) stands for a function of any type
      val (env1, ty) = mvtype(env, sym)
      // The function node itself is not passed through inferExpr, so its meta variable type is
      // recorded directly for the make pass. The arguments are typed but not related to that type,
      // and the result gets a fresh variable.
      settype(pe.asInstanceOf[PreAp].fct, ty)
      val (env2, substs1, _) = inferExprs(env1, substs, args)
      (env2, substs1, new_systyov())
    case PreAp(fct, args) =>
      val (env1, substs1, fty) = inferExpr(env, substs, fct)
      val (env2, substs2, atys) = inferExprs(env1, substs1, args)
      // The function's type must unify with the argument types followed by a fresh result r.
      // Example: f : nat → bool applied to 3 (?2, nat or int) unifies with fun(?2, ?3); only ?2 =
      // nat survives, and ?3 = bool.
      val r = new_systyov()
      (env2, constrain(substs2, fty, funpretype(atys, r), pe), r)
    case PreAll(_, vl, body) =>
      // Bound variables are typed first so the body sees their types. The quantifier itself is
      // bool.
      val (env1, substs1, _) = inferVl(env, substs, vl)
      val (env2, substs2) = inferBool(env1, substs1, body)
      (env2, substs2, bool_pretype)
    case PreEx(_, vl, body) =>
      val (env1, substs1, _) = inferVl(env, substs, vl)
      val (env2, substs2) = inferBool(env1, substs1, body)
      (env2, substs2, bool_pretype)
    case PreLambda(_, vl, body) =>
      // A lambda's type is the function from its variables' types to its body's type.
      val (env1, substs1, vtys) = inferVl(env, substs, vl)
      val (env2, substs2, bty) = inferExpr(env1, substs1, body)
      (env2, substs2, funpretype(vtys, bty))
    // Box, diamond and strong diamond share inferProgFma and are all bool.
    case PreBox(_, prog, fma, excs) => inferProgFma(env, substs, prog, fma, excs)
    case PreDia(_, prog, fma, excs) => inferProgFma(env, substs, prog, fma, excs)
    case PreSdia(_, prog, fma, excs) => inferProgFma(env, substs, prog, fma, excs)
    case PreRgbox(_, vl, rely, guar, inv, prog, fma, excs, _) =>
      // The bound variables are typed, then rely, guarantee and invariant as booleans, then the
      // program, its formula and its exception formulas.
      val (env1, substs1, _) = inferVl(env, substs, vl)
      val (env2, substs2) = inferBools(env1, substs1, List(rely, guar, inv))
      inferProgFma(env2, substs2, prog, fma, excs)
    case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, excs, _) =>
      // As for the rely-guarantee box, with the run formula also required to be bool.
      val (env1, substs1, _) = inferVl(env, substs, vl)
      val (env2, substs2) = inferBools(env1, substs1, List(rely, guar, inv, run))
      inferProgFma(env2, substs2, prog, fma, excs)
    case PreVarprogexpr(_, vl, prog, _) =>
      // A program typed with its variable list; the whole is a formula.
      val (env1, substs1, _) = inferVl(env, substs, vl)
      val (env2, substs2) = inferProg(env1, substs1, prog)
      (env2, substs2, bool_pretype)
    // Each unary temporal operator needs a boolean argument and yields bool.
    case PreAlw(_, fma) => inferUnaryBool(env, substs, fma)
    case PreEv(_, fma) => inferUnaryBool(env, substs, fma)
    case PreSnx(_, fma) => inferUnaryBool(env, substs, fma)
    case PreWnx(_, fma) => inferUnaryBool(env, substs, fma)
    case PrePall(_, fma) => inferUnaryBool(env, substs, fma)
    case PrePex(_, fma) => inferUnaryBool(env, substs, fma)
    case PreStar(fma) => inferUnaryBool(env, substs, fma)
    // Both operands of a binary temporal operator must be bool.
    case PreUntil(f1, f2) => val (e, s) = inferBools(env, substs, List(f1, f2)); (e, s, bool_pretype)
    case PreUnless(f1, f2) => val (e, s) = inferBools(env, substs, List(f1, f2)); (e, s, bool_pretype)
    case PreSustains(f1, f2) => val (e, s) = inferBools(env, substs, List(f1, f2)); (e, s, bool_pretype)
    case PreTlprefix(_, f1, f2) => val (e, s) = inferBools(env, substs, List(f1, f2)); (e, s, bool_pretype)
    // These atoms are always bool. The exception named in PreLastExc is not typed.
    case PreBlocked(_) | PreLaststep(_) => (env, substs, bool_pretype)
    case PreLastExc(_, _) => (env, substs, bool_pretype)
    // Primed, double-primed and numbered expressions have the type of what they wrap.
    case PrePrime(x) => inferExpr(env, substs, x)
    case PreDprime(x) => inferExpr(env, substs, x)
    case PreNumexpr(x) => inferExpr(env, substs, x)
    // Any other node has no typing rule and raises an error at its location.
    case _ => throw Typeerror(xformat("Cannot infer the type of ~A", pe.toString), pe.location)
  }

  private def inferUnaryBool(env: Environment, substs: List[Substitution], fma: PreExpr) = {
    val (e, s) = inferBool(env, substs, fma)
    (e, s, bool_pretype)
  }

  /**
   * Program first, then the formula, then the exception formulas, so types fixed in the program
   * constrain the formulas.
   */
  private def inferProgFma(env: Environment, substs: List[Substitution], prog: PrePExpr, fma: PreExpr, excs: PreEsl1) = {
    val (env1, substs1) = inferProg(env, substs, prog)
    val (env2, substs2) = inferBool(env1, substs1, fma)
    val (env3, substs3) = inferEsl(env2, substs2, excs)
    (env3, substs3, bool_pretype)
  }

  /** The types a numeral may have: Nat and Int where the signature has them, else Nat. */
  private def numeral_types: List[Type] = {
    // Nat and Int are offered only when the signature has a type constructor under their symbol.
    // Nat is listed first, and Nat is used alone when neither is declared.
    val l = List(GlobalSig.nat_type, GlobalSig.int_type).filter(ty => sig_entries(ty.tyco.tycosym).exists(_.isInstanceOf[TyCo]))
    if (l.isEmpty) List(GlobalSig.nat_type) else l
  }

  /**
   * Checks an expression against a type given from outside, such as a declared result type.
   */
  def inferExprOfType(env: Environment, substlist: List[Substitution], preexpr: PreExpr, typ: Type): (Environment, List[Substitution]) = {
    val (env1, substs1, ty) = inferExpr(env, substlist, preexpr)
    (env1, constrain(substs1, ty, typ.typetopretype, preexpr))
  }

  // ------------------------------------------------------------ inference of programs

  /** Procedures declared in the text being parsed, for calls not yet resolved. */
  private var procmap0: Map[Symbol, Proc] = Map()

  /**
   * Program expressions may be expressions, applications or programs; plain expressions go through
   * inferExpr and so get recorded.
   */
  private def inferPExpr(env: Environment, substs: List[Substitution], pp: PrePExpr): (Environment, List[Substitution], PreType) = pp match {
    case pe: PreExpr => inferExpr(env, substs, pe)
    case PrePAp(fct, args) =>
      // Applications in programs are typed like PreAp: the function must have the argument types
      // with a fresh result.
      val (env1, substs1, fty) = inferPExpr(env, substs, fct)
      val (env2, substs2, atys) = args.foldLeft((env1, substs1, List[PreType]())) { case ((e, s, tys), a) =>
        val (e1, s1, t) = inferPExpr(e, s, a); (e1, s1, tys :+ t)
      }
      val r = new_systyov()
      (env2, constrain(substs2, fty, funpretype(atys, r), pp), r)
    // Any other program expression is a statement and counts as having the unit type.
    case _ =>
      val (env1, substs1) = inferProg(env, substs, pp)
      (env1, substs1, GlobalSig.unit_type.typetopretype)
  }

  /**
   * Tests of if and while may be program expressions and must be bool.
   */
  private def inferBoolP(env: Environment, substs: List[Substitution], pp: PrePExpr): (Environment, List[Substitution]) = {
    val (env1, substs1, ty) = inferPExpr(env, substs, pp)
    (env1, constrain(substs1, ty, bool_pretype, pp))
  }

  private def inferProgs(env: Environment, substs: List[Substitution], pps: List[PrePExpr]): (Environment, List[Substitution]) =
    pps.foldLeft((env, substs)) { case ((e, s), p) => inferProg(e, s, p) }

  /**
   * The right side must have the left side's type; a mismatch is reported at the right side.
   */
  private def inferAssign(env: Environment, substs: List[Substitution], x: PreExpr, t: PrePExpr): (Environment, List[Substitution]) = {
    val (env1, substs1, xty) = inferExpr(env, substs, x)
    val (env2, substs2, tty) = inferPExpr(env1, substs1, t)
    (env2, constrain(substs2, tty, xty, t))
  }

  private def inferVdl(env: Environment, substs: List[Substitution], vdl: PreVdl1): (Environment, List[Substitution]) =
    // A declaration with a value is typed like an assignment, and a random declaration types only
    // its variable. Other entries, such as meta declarations, change nothing.
    vdl.vdl.foldLeft((env, substs)) {
      case ((e, s), PreVardecl(x, t)) => inferAssign(e, s, x, t)
      case ((e, s), PreRvardecl(x)) => val (e1, s1, _) = inferExpr(e, s, x); (e1, s1)
      case (es, _) => es
    }

  private def inferApl(env: Environment, substs: List[Substitution], proctype: Option[ProcType], apl: PreApl, node: Any): (Environment, List[Substitution]) = {
    // Actual parameters are matched with formal ones in a fixed order: value, then var, then out
    // parameters. Var and out parameters are typed as expressions.
    val (env1, substs1, vtys) = apl.valparams.foldLeft((env, substs, List[PreType]())) { case ((e, s, tys), a) =>
      val (e1, s1, t) = inferPExpr(e, s, a); (e1, s1, tys :+ t)
    }
    val (env2, substs2, rtys) = inferExprs(env1, substs1, apl.varparams ++ apl.outparams)
    proctype match {
      case Some(pt) =>
        val formal = pt.mvalueparams ++ pt.mvarparams ++ pt.moutparams
        val actual = vtys ++ rtys
        // A count mismatch is an error before any types are compared.
        if (formal.length != actual.length)
          throw Typeerror(xformat("Wrong number of arguments: ~A instead of ~A", actual.length, formal.length), locof(node))
        // Each type variable of the procedure type gets one fresh system variable per call, so one
        // generic procedure can be called at different types. Example: formals (nat, α) with
        // actuals (?3, bool) give ?3 = nat and α's variable = bool.
        val tyovmap = formal.flatMap(_.typevars).distinct.map(tv => tv -> new_systyov()).toMap
        val substs3 = (formal zip actual zip (apl.valparams ++ apl.varparams ++ apl.outparams)).foldLeft(substs2) {
          case (s, ((fty, aty), arg)) => constrain(s, aty, fty.typetopresystype(tyovmap), arg)
        }
        (env2, substs3)
      // For a call that is not resolved, the arguments are typed but not constrained.
      case None => (env2, substs2)
    }
  }

  /**
   * Programs have no type of their own, so only the environment and the alternatives are returned.
   */
  def inferProg(env: Environment, substs: List[Substitution], pp: PrePExpr): (Environment, List[Substitution]) = pp match {
    // A program meta variable, skip, abort and blocked contain nothing to type.
    case _: PreMetaVar => (env, substs)
    case _: PreSkip | _: PreAbort | _: PrePblocked => (env, substs)
    case PreIf(_, bxp, _, p1, _, p2) =>
      // The test is typed first; the branches follow, and an else branch only when it is present.
      val (e, s) = inferBoolP(env, substs, bxp); inferProgs(e, s, p1 :: p2.toList)
    case PreItlIf(_, bxp, _, p1, _, p2) =>
      val (e, s) = inferBoolP(env, substs, bxp); inferProgs(e, s, p1 :: p2.toList)
    case PreWhile(_, bxp, _, p) => val (e, s) = inferBoolP(env, substs, bxp); inferProg(e, s, p)
    case PreItlWhile(_, bxp, _, p) => val (e, s) = inferBoolP(env, substs, bxp); inferProg(e, s, p)
    case PreLet(_, vdl, _, p) => val (e, s) = inferVdl(env, substs, vdl); inferProg(e, s, p)
    case PreItllet(_, vdl, _, p) => val (e, s) = inferVdl(env, substs, vdl); inferProg(e, s, p)
    case PreChoose(_, vl, _, bxp, _, p1, _, p2) =>
      // Choose variables are typed before the condition that mentions them, then both branches.
      val (e, s, _) = inferVl(env, substs, vl)
      val (e1, s1) = inferBool(e, s, bxp)
      inferProgs(e1, s1, p1 :: p2.toList)
    case PreItlchoose(_, vl, _, bxp, _, p1, _, p2) =>
      val (e, s, _) = inferVl(env, substs, vl)
      val (e1, s1) = inferBool(e, s, bxp)
      inferProgs(e1, s1, p1 :: p2.toList)
    case PreForall(_, vl, _, bxp, _, p, _) =>
      // Forall types its variables, its boolean condition and its body in that order.
      val (e, s, _) = inferVl(env, substs, vl)
      val (e1, s1) = inferBool(e, s, bxp)
      inferProg(e1, s1, p)
    case PreAtomic(_, _, bxp, p) => val (e, s) = inferBool(env, substs, bxp); inferProg(e, s, p)
    case PreAwait(_, bxp) => inferBool(env, substs, bxp)
    case PreThrow(_, _) => (env, substs)
    case PreTryCatch(p, handlers, _, _) =>
      // The body and the programs of operation and default handlers are typed. The handlers'
      // exceptions are not, and meta handlers are dropped by collect.
      inferProgs(env, substs, p :: handlers.handlers.collect { case PreOpHandler(_, hp, _) => hp; case PreDefaultHandler(hp, _) => hp })
    case PreComp(p1, p2) => inferProgs(env, substs, List(p1, p2))
    case PrePor(p1, _, p2) => inferProgs(env, substs, List(p1, p2))
    case PreItlpor(p1, _, p2) => inferProgs(env, substs, List(p1, p2))
    case PreApar(p1, p2) => inferProgs(env, substs, List(p1, p2))
    case PreRpar(p1, p2) => inferProgs(env, substs, List(p1, p2))
    case PreSpar(p1, p2) => inferProgs(env, substs, List(p1, p2))
    case PreIntPar(l1, p1, l2, p2, _, _) =>
      // The "true" labels the grammar inserts are skipped, so they get no recorded type. mkprog
      // and mkpat replace them with the true operation without consulting nodetype, which keeps
      // both passes consistent.
      val (e, s) = inferBools(env, substs, List(l1, l2).filterNot(isTrueDefault))
      inferProgs(e, s, List(p1, p2))
    case PrePstar(p, _) => inferProg(env, substs, p)
    case PreWhen(_, p) => inferProg(env, substs, p)
    // The loop's count expression is typed but not constrained to any type.
    case PreLoop(_, p, _, cxp) => val (e, s, _) = inferExpr(env, substs, cxp); inferProg(e, s, p)
    case PreLabeled(_, optaction, subst, optprog) =>
      // The label's action is a formula, each substitution pair is checked like an assignment, and
      // then the optional program.
      val (e0, s0) = inferBools(env, substs, optaction.toList)
      val (e1, s1) = (subst.vars zip subst.terms).foldLeft((e0, s0)) { case ((e, s), (x, t)) => inferAssign(e, s, x, t) }
      inferProgs(e1, s1, optprog.toList)
    case PreAnnotated(_, optaction, _, optprog, _) =>
      // the action of a label is an expression (of the action sort of an automaton)
      val (e0, s0) = optaction.foldLeft((env, substs)) { case ((e, s), a) => val (e1, s1, _) = inferExpr(e, s, a); (e1, s1) }
      inferProgs(e0, s0, optprog.toList)
    case PreMatchProg(x, cases, _) =>
      // each pattern has the type of the matched variable
      val (e0, s0, xty) = inferExpr(env, substs, x)
      cases.foldLeft((e0, s0)) { case ((e, s), PreMatchCase(pat, p, _)) =>
        val (e1, s1, pty) = inferExpr(e, s, pat)
        inferProg(e1, constrain(s1, pty, xty, pat), p)
      }
    case PreExprprog(_, fma, _) => inferBool(env, substs, fma)
    // Ordinary and c-assignments are checked like assignments, a random assignment types only its
    // variable, and other entries change nothing.
    case PreParasg1(asgs) => asgs.foldLeft((env, substs)) {
      case ((e, s), PreAsg(x, t)) => inferAssign(e, s, x, t)
      case ((e, s), PreCasg(x, t)) => inferAssign(e, s, x, t)
      case ((e, s), PreRasg(x, _)) => val (e1, s1, _) = inferExpr(e, s, x); (e1, s1)
      case (es, _) => es
    }
    // A resolved call uses its procedure's declared parameter types.
    case PreCall(PreProc(proc, _), apl) => inferApl(env, substs, Some(proc.proctype), apl, pp)
    case PreBcall(PreProc(proc, _), apl, cxp) =>
      val (e, s, _) = inferExpr(env, substs, cxp); inferApl(e, s, Some(proc.proctype), apl, pp)
    // An unresolved call is checked only when a procedure declared in the current group (procmap0)
    // has that name.
    case PrePrecall(SymbolAndLocation(sym, _), apl) => inferApl(env, substs, procmap0.get(sym).map(_.proctype), apl, pp)
    case PreReturnProg(_, _, optexpr, _) => optexpr match {
      // A returned value is typed but not related to any declared result type.
      case Some(e) => val (e1, s1, _) = inferPExpr(env, substs, e); (e1, s1)
      case None => (env, substs)
    }
    case PreReturnAsg(optxov, p) =>
      val (e, s) = inferProg(env, substs, p)
      optxov match { case Some(x) => val (e1, s1, _) = inferExpr(e, s, x); (e1, s1); case None => (e, s) }
    // A bare expression as a statement is typed but its type is discarded; only PreExprprog forces
    // bool.
    case pe: PreExpr => val (e, s, _) = inferExpr(env, substs, pe); (e, s)
    case _ => throw Typeerror(xformat("Cannot infer the types of the program ~A", pp.toString), pp.location)
  }

  /** The precedence of an interleaving, given or as the operator is written. */
  private def intpar_precedence(prec: Any): IntParPrecedence = prec match {
    // An already known precedence passes through. Written operators are tested in order, so a
    // string starting with the left form counts as left even if it ends with ">". Any other value,
    // strings included, gives PrecSame.
    case p: IntParPrecedence => p
    // the operator as written: "\\<||..." gives the left, "...>" the right component precedence,
    // blocked ("b", the other component) in "\\<||nfb" and "\\||nfb>"
    case op: String if op.startsWith("\\<||") => if (op.endsWith("b")) PrecLeftBlocked else PrecLeft
    case op: String if op.endsWith(">") => if (op.endsWith("b>")) PrecRightBlocked else PrecRight
    case _ => PrecSame
  }

  /**
   * The fairness of a forall, given or as the keyword is written: "forall\\||" is the fair and
   * "forall\\||nf" the unfair rely-guarantee forall.
   */
  private def forall_rgfair(token: StringAndLocation, optrgfair: Any): Option[Boolean] = optrgfair match {
    // An explicit fairness value, bare or in Some, takes precedence over the keyword. A plain
    // "forall" gives None.
    case Some(b: Boolean) => Some(b)
    case b: Boolean => Some(b)
    case _ if token.str.startsWith("forall\\||") => Some(!token.str.contains("nf"))
    case _ => None
  }

  /** The label "true" that the grammar puts in for an interleaving without labels. */
  private def isTrueDefault(l: PreExpr): Boolean = l match {
    // Only a true with no instantiated operations and an empty last list counts as the default;
    // anything more is treated as a label written by the user.
    case PreOp(sym, _, _, Nil, Nil) => sym.name == "true"
    case _ => false
  }

  // ------------------------------------------------------------ making expressions and programs

  private def chosen_subst(substlist: List[Substitution], node: Any): Substitution = substlist match {
    // The first surviving alternative wins; remaining ambiguity is resolved by order and not
    // reported. No alternative left means a generic type error at the node.
    case s :: _ => s
    case Nil => throw Typeerror("Type error", locof(node))
  }

  private def nodetype(node: AnyRef, s: Substitution): Type = nodetypes.get(node) match {
    // The node must have passed through inferExpr or settype; otherwise there is nothing to
    // convert and the make pass stops with an error.
    case null => throw Typeerror(xformat("No type inferred for ~A", node.toString), locof(node))
    case ty => pretype_to_type(ty, s)
  }

  def makeExpr(env: Environment, substlist: List[Substitution])(preexpr: PreExpr): Expr = {
    // The first alternative fixes every type in the tree; the made expression is also kept on the
    // parse tree node.
    val s = chosen_subst(substlist, preexpr)
    val res = mkexpr(env, s, preexpr)
    preexpr.resexpr = res
    res
  }

  // the implicit keeps this apart from the curried makeExpr after erasure
  def makeExpr(env: Environment, substlist: List[Substitution], preexpr: PreExpr)(implicit d: DummyImplicit): Expr = makeExpr(env, substlist)(preexpr)

  private def mkop(s: Substitution, op: PreOp): Expr = {
    // Converts the operation node's inferred type for the typed operation.
    val ty = nodetype(op, s)
    // A node without candidates, because it fell back to a variable during inference, gets the
    // empty list.
    val cands = Option(opcandidates.get(op)).getOrElse(Nil)
    val pty = resolve(nodetypes.get(op), s)
    // Picks the first candidate whose instance type unifies with the node's type under s; s is
    // only tested, not extended. Example: with + declared for nat and int and s binding the node
    // to int, the nat instance fails and the int one is used.
    cands.find { case (_, cty) => unify(cty, pty, s).isDefined } match {
      case Some((rawop, _)) =>
        // Only a plain Op is written back onto the parse node; other raw operations leave it
        // unchanged.
        rawop match { case o: Op => op.op = o; case _ => }
        InstOp(rawop, ty)
      // Without a fitting candidate, the variable of the same name is used, as in inference.
      case None => sig_xovs(op.opsym) match {
        case x :: _ => x
        case Nil => throw Typeerror(xformat("No instance of ~A has type ~A", op.opsym.name, ty), op.location)
      }
    }
  }

  /**
   * Positions that need a variable reject any other expression, such as an operation application.
   */
  private def mkxov(env: Environment, s: Substitution, pe: PreExpr): Xov = mkexpr(env, s, pe) match {
    case x: Xov => x
    case e => throw Typeerror(xformat("~A is not a variable", e), pe.location)
  }

  private def mkvl(env: Environment, s: Substitution, vl: PreVl1): List[Xov] = vl.vl.map(mkxov(env, s, _))

  /**
   * The exception specifications of a box (boxp) or diamond with the default one added where the
   * text gives none (a box's default exception formula is true, a diamond's false).
   */
  private def with_default(excs: List[ExceptionSpecification], boxp: Boolean): List[ExceptionSpecification] =
    // A written default specification is kept as it is. Otherwise the default specifications are
    // appended after the written ones, whose order is preserved.
    if (excs.exists(_.isInstanceOf[DefaultExceptionSpecification])) excs
    else excs ::: (if (boxp) ExceptionSpecification.default_box else ExceptionSpecification.default_dia)

  /** The same for the exception specifications of a box or diamond pattern. */
  private def with_patdefault(esl: PatEsl, boxp: Boolean): PatEsl = esl match {
    // Only a written list without a default gets one; a list meta variable ($esl) stays as it is.
    case PatEsl1(l) if !l.exists(_.isInstanceOf[PatDefaultExceptionSpecification]) =>
      PatEsl1(l :+ PatDefaultExceptionSpecification(if (boxp) GlobalSig.true_op else GlobalSig.false_op))
    case _ => esl
  }

  private def mkesl(env: Environment, s: Substitution, esl: PreEsl1): List[ExceptionSpecification] = esl.excs.map {
    // Meta exception specifications reach the last case and are rejected outside patterns.
    case PreDefaultExceptionSpecification(fma) => DefaultExceptionSpecification(mkexpr(env, s, fma))
    case PreOpExceptionSpecification(preop, fma) => OpExceptionSpecification(exception_op(preop), mkexpr(env, s, fma))
    case e => throw Typeerror("Meta variables are allowed in patterns only", e.location)
  }

  /** The exception (an operation) an operation symbol stands for. */
  private def exception_op(preop: PreExpr): Op = preop match {
    // Instantiated operations are searched before the signature entries; the first Op found is the
    // exception.
    case PreOp(sym, _, _, instops, _) =>
      (instops.map(_.rawop) ++ sig_entries(sym)) collectFirst { case o: Op => o } getOrElse
        (throw Typeerror(xformat("Unknown exception ~A", sym.name), preop.location))
    case _ => throw Typeerror("Exception expected", preop.location)
  }

  private def mkexpr(env: Environment, s: Substitution, pe: PreExpr): Expr = {
    // Mirrors infer0 case by case, reading each node's type through nodetype under the one chosen
    // substitution.
    val res: Expr = pe match {
      case PreXov(xov, _) => xov
      case PreAbbreviation(_, expr) => expr
      // The variable gets its inferred type and is flexible when its name starts with an
      // upper-case letter, so X is flexible and x is not.
      case PrePolyXov(sym, _, _) => OpXovConstrs.mkcachedxov(sym, nodetype(pe, s), sym.name.headOption.exists(_.isUpper))
      case PreOldXov(x) => OldXov(mkxov(env, s, x))
      case op: PreOp => mkop(s, op)
      case PreNumint(n, _, _) =>
        // The numeral's type comes from the chosen alternative, so an unconstrained numeral takes
        // the type of the first alternative.
        val ty = nodetype(pe, s)
        InstOp(ExprConstrs.mknumint(n, ty), ty)
      case PreNumstring(str, _, _) =>
        val ty = nodetype(pe, s)
        // The string literal entry is registered in the global cache before use.
        InstOp(GlobalSig.add_cached_entry(Numstring(str, ty)), ty)
      case PreAp(fct, args) => Ap(mkexpr(env, s, fct), args.map(mkexpr(env, s, _)))
      case PreAll(_, vl, body) => All(mkvl(env, s, vl), mkexpr(env, s, body))
      case PreEx(_, vl, body) => Ex(mkvl(env, s, vl), mkexpr(env, s, body))
      case PreLambda(_, vl, body) => Lambda(mkvl(env, s, vl), mkexpr(env, s, body))
      // Box, diamond and strong diamond get default exception specifications, while the
      // rely-guarantee forms below keep only the written ones.
      case PreBox(_, prog, fma, excs) => Boxe(mkpexpr(env, s, prog), mkexpr(env, s, fma), with_default(mkesl(env, s, excs), true))
      case PreDia(_, prog, fma, excs) => Diae(mkpexpr(env, s, prog), mkexpr(env, s, fma), with_default(mkesl(env, s, excs), false))
      case PreSdia(_, prog, fma, excs) => Sdiae(mkpexpr(env, s, prog), mkexpr(env, s, fma), with_default(mkesl(env, s, excs), false))
      case PreRgbox(_, vl, rely, guar, inv, prog, fma, excs, _) =>
        Rgbox0(mkvl(env, s, vl), mkexpr(env, s, rely), mkexpr(env, s, guar), mkexpr(env, s, inv), mkpexpr(env, s, prog),
          mkexpr(env, s, fma), mkesl(env, s, excs))
      case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, excs, _) =>
        Rgdia0(mkvl(env, s, vl), mkexpr(env, s, rely), mkexpr(env, s, guar), mkexpr(env, s, inv), mkexpr(env, s, run),
          mkpexpr(env, s, prog), mkexpr(env, s, fma), mkesl(env, s, excs))
      case PreVarprogexpr(_, vl, prog, _) => Varprogexpr(mkvl(env, s, vl), mkpexpr(env, s, prog))
      case PreAlw(_, fma) => Alw(mkexpr(env, s, fma))
      case PreEv(_, fma) => Ev(mkexpr(env, s, fma))
      case PreSnx(_, fma) => Snx(mkexpr(env, s, fma))
      case PreWnx(_, fma) => Wnx(mkexpr(env, s, fma))
      case PrePall(_, fma) => Pall(mkexpr(env, s, fma))
      case PrePex(_, fma) => Pex(mkexpr(env, s, fma))
      case PreStar(fma) => Star(mkexpr(env, s, fma))
      case PreUntil(f1, f2) => Until(mkexpr(env, s, f1), mkexpr(env, s, f2))
      case PreUnless(f1, f2) => Unless(mkexpr(env, s, f1), mkexpr(env, s, f2))
      case PreSustains(f1, f2) => Sustains(mkexpr(env, s, f1), mkexpr(env, s, f2))
      case PreTlprefix(_, f1, f2) => Tlprefix(mkexpr(env, s, f1), mkexpr(env, s, f2))
      case PreBlocked(_) => Blocked
      case PreLaststep(_) => Laststep
      // Only the named exception is resolved; no type is looked up for a last-exception test.
      case PreLastExc(_, optop) => LastExc(optop.map(exception_op))
      case PrePrime(x) => Prime(mkxov(env, s, x))
      case PreDprime(x) => Dprime(mkxov(env, s, x))
      case PreNumexpr(x) => Numexpr(mkexpr(env, s, x))
      case PreMetaVar(SymbolAndLocation(sym, loc)) =>
        throw Typeerror(xformat("Meta variable ~A is allowed in patterns only", sym.name), loc)
      case _ => throw Typeerror(xformat("Cannot make an expression of ~A", pe.toString), pe.location)
    }
    // Every made subexpression is stored on its parse node, not only the root.
    pe.resexpr = res
    res
  }

  def mkpexpr(env: Environment, s: Substitution, pp: PrePExpr): PExpr = pp match {
    case pe: PreExpr => mkexpr(env, s, pe)
    // Applications inside programs may have program parts, so both function and arguments go
    // through mkpexpr.
    case PrePAp(fct, args) => ExprConstrs.AnyAp(mkpexpr(env, s, fct), args.map(mkpexpr(env, s, _)))
    case _ => mkprog(env, s, pp)
  }

  private def mkvdl(env: Environment, s: Substitution, vdl: PreVdl1): List[Vdecl] = vdl.vdl.map {
    case PreVardecl(x, t) => Vardecl(mkxov(env, s, x), mkpexpr(env, s, t))
    case PreRvardecl(x) => Rvardecl(mkxov(env, s, x))
    case d => throw Typeerror("Meta variables are allowed in patterns only", d.location)
  }

  private def mkapl(env: Environment, s: Substitution, apl: PreApl): Apl =
    // Value parameters may be program expressions; var and out parameters are expressions.
    Apl(apl.valparams.map(mkpexpr(env, s, _)), apl.varparams.map(mkexpr(env, s, _)), apl.outparams.map(mkexpr(env, s, _)))

  private def mkprog(env: Environment, s: Substitution, pp: PrePExpr): Prog = pp match {
    case _: PreSkip => Skip
    case _: PreAbort => Abort
    case _: PrePblocked => Pblocked
    // Optional else branches stay optional here.
    case PreIf(_, bxp, _, p1, _, p2) => If0(mkpexpr(env, s, bxp), mkpexpr(env, s, p1), p2.map(mkpexpr(env, s, _)))
    case PreItlIf(_, bxp, _, p1, _, p2) => Itlif0(mkpexpr(env, s, bxp), mkpexpr(env, s, p1), p2.map(mkpexpr(env, s, _)))
    case PreWhile(_, bxp, _, p) => While(mkpexpr(env, s, bxp), mkpexpr(env, s, p))
    case PreItlWhile(_, bxp, _, p) => Itlwhile(mkpexpr(env, s, bxp), mkpexpr(env, s, p))
    case PreLet(_, vdl, _, p) => Let(mkvdl(env, s, vdl), mkpexpr(env, s, p))
    case PreItllet(_, vdl, _, p) => Itllet(mkvdl(env, s, vdl), mkpexpr(env, s, p))
    case PreChoose(_, vl, _, bxp, _, p1, _, p2) =>
      // A choose without an ifnone branch gets abort as that branch.
      Choose(mkvl(env, s, vl), mkexpr(env, s, bxp), mkpexpr(env, s, p1), p2.map(mkpexpr(env, s, _)).getOrElse(Abort))
    case PreItlchoose(_, vl, _, bxp, _, p1, _, p2) =>
      Itlchoose(mkvl(env, s, vl), mkexpr(env, s, bxp), mkpexpr(env, s, p1), p2.map(mkpexpr(env, s, _)).getOrElse(Abort))
    case PreForall(token, vl, _, bxp, _, p, optrgfair) =>
      // The fairness comes from the written value or from the keyword.
      Forall(mkvl(env, s, vl), mkexpr(env, s, bxp), mkpexpr(env, s, p), forall_rgfair(token, optrgfair))
    case PreAtomic(_, mover, bxp, p) => Atomic(mover, mkexpr(env, s, bxp), mkpexpr(env, s, p))
    case PreAwait(_, bxp) => Await(mkexpr(env, s, bxp))
    // A thrown exception gets the unit type.
    case PreThrow(preop, _) => Throw0(exception_op(preop), GlobalSig.unit_type)
    case PreTryCatch(p, handlers, _, _) => TryCatch(mkpexpr(env, s, p), handlers.handlers.map {
      case PreOpHandler(preop, hp, _) => OpHandler(exception_op(preop), mkpexpr(env, s, hp))
      case PreDefaultHandler(hp, _) => DefaultHandler(mkpexpr(env, s, hp))
      // Meta handlers are rejected outside patterns.
      case h => throw Typeerror("Meta variables are allowed in patterns only", h.location)
    })
    case PreComp(p1, p2) => Comp(mkpexpr(env, s, p1), mkpexpr(env, s, p2))
    case PrePor(p1, _, p2) => Por(mkpexpr(env, s, p1), mkpexpr(env, s, p2))
    case PreItlpor(p1, _, p2) => Itlpor(mkpexpr(env, s, p1), mkpexpr(env, s, p2))
    case PreApar(p1, p2) => Apar(mkpexpr(env, s, p1), mkpexpr(env, s, p2))
    case PreRpar(p1, p2) => Rpar(mkpexpr(env, s, p1), mkpexpr(env, s, p2))
    case PreSpar(p1, p2) => Spar(mkpexpr(env, s, p1), mkpexpr(env, s, p2))
    case PreIntPar(l1, p1, l2, p2, fair, prec) =>
      // The default "true" labels, skipped in inference, become the true operation directly here.
      def lbl(l: PreExpr): Expr = if (isTrueDefault(l)) GlobalSig.true_op else mkexpr(env, s, l)
      IntPar(lbl(l1), mkpexpr(env, s, p1), lbl(l2), mkpexpr(env, s, p2), fair, intpar_precedence(prec))
    case PrePstar(p, _) => Pstar(mkpexpr(env, s, p))
    case PreWhen(_, p) => When(mkpexpr(env, s, p))
    case PreLoop(_, p, _, cxp) => Loop(mkpexpr(env, s, p), mkexpr(env, s, cxp))
    case PreLabeled(label, optaction, subst, optprog) =>
      // labelproc is set only while tinfer_procdecl runs, so a label read elsewhere raises an
      // error.
      val proc = labelproc.getOrElse(throw Typeerror(xformat("The label ~A stands outside of a procedure declaration", label.str), label.loc))
      Labeled3(label.str, proc, optaction.map(mkexpr(env, s, _)),
        kiv.instantiation.Substlist(subst.vars.map(mkxov(env, s, _)), subst.terms.map(mkexpr(env, s, _))), optprog.map(mkpexpr(env, s, _)))
    case PreAnnotated(optlabel, optaction, _, optprog, _) =>
      // The annotated statement gets an empty third component.
      Annotated(optlabel.map(_.str), optaction.map(mkexpr(env, s, _)), Nil, optprog.map(mkpexpr(env, s, _)))
    case PreMatchProg(x, cases, _) =>
      MatchProg(mkxov(env, s, x), cases.map(c => MatchCase(mkexpr(env, s, c.pattern), mkpexpr(env, s, c.prog))))
    case PreExprprog(_, fma, _) => Exprprog(mkexpr(env, s, fma))
    case PreParasg1(asgs) => Parasg1(asgs.map {
      case PreAsg(x, t) => Asg(mkxov(env, s, x), mkpexpr(env, s, t))
      case PreCasg(x, t) => Casg(mkxov(env, s, x), mkexpr(env, s, t))
      case PreRasg(x, _) => Rasg(mkxov(env, s, x))
      case a => throw Typeerror("Unknown assignment", a.location)
    })
    case PreCall(PreProc(proc, _), apl) => Call(proc, mkapl(env, s, apl))
    case PreBcall(PreProc(proc, _), apl, cxp) => Bcall(proc, mkapl(env, s, apl), mkexpr(env, s, cxp))
    // A call to a procedure of the current declaration group becomes a real call; any other stays
    // an unresolved Precall.
    case PrePrecall(SymbolAndLocation(sym, _), apl) => procmap0.get(sym) match {
      case Some(proc) => Call(proc, mkapl(env, s, apl))
      case None => Precall(sym, mkapl(env, s, apl))
    }
    case PreReturnProg(_, optlabel, optexpr, _) => ReturnProg(optlabel.map(_.str), optexpr.map(mkpexpr(env, s, _)))
    case PreReturnAsg(optxov, p) => ReturnAsg(optxov.map(mkxov(env, s, _)), mkpexpr(env, s, p))
    // Meta variables are rejected outside patterns.
    case PreMetaVar(SymbolAndLocation(sym, loc)) =>
      throw Typeerror(xformat("Meta variable ~A is allowed in patterns only", sym.name), loc)
    case _ => throw Typeerror(xformat("Cannot make a program of ~A", pp.toString), pp.location)
  }

  // ------------------------------------------------------------ entry points

  def infer_prog(pp: PrePExpr): Prog = {
    // Starts from an empty environment and a single empty substitution; the first surviving
    // alternative fixes the program's types.
    val (env, substs) = inferProg(Map(), List(Map()), pp)
    mkprog(env, chosen_subst(substs, pp), pp)
  }

  def infer_seq(preseq: PreSeq): Seq = {
    // Each formula starts from its own empty environment, so an untyped variable that appears in
    // two formulas is typed separately in each.
    def fma(pe: PreExpr): Expr = {
      val (env, substlist) = inferFormula(Map(), List(Map()), pe)
      makeExpr(env, substlist)(pe)
    }
    Seq(preseq.ant.fl.map(fma), preseq.suc.fl.map(fma))
  }

  /**
   * The program and formal parameters of a procedure declaration, typed in the environment of the
   * state variables. Calls of the procedures in procmap are resolved; optproc, if given, is the
   * declared procedure whose parameter types the formal parameters must have.
   */
  /** The procedure whose declaration is being read: the procedure of its labels. */
  private var labelproc: Option[Proc] = None

  def tinfer_procdecl(optproc: Option[Proc], procsymloc: SymbolAndLocation, preprog: PrePExpr, prefpl: PreFpl,
                      env: Environment, substlist: List[Substitution], procmap: Map[Symbol, Fpl]): (Prog, Fpl, Environment) = {
    // The old declaration group and label procedure are saved; the finally block restores them
    // even when inference fails, so a failed declaration leaves no stale state.
    val oldprocmap = procmap0
    val oldlabelproc = labelproc
    // Only the keys of procmap are used: each symbol under which the signature has a procedure is
    // added to the procedures that calls may resolve to.
    procmap0 = procmap0 ++ procmap.keys.flatMap(sym => sig_entries(sym) collectFirst { case p: Proc => sym -> p })
    try {
      // Formal parameters are typed in the same order used for calls: value, var, then out
      // parameters.
      val params = prefpl.valueparams ++ prefpl.varparams ++ prefpl.outparams
      val (env1, substs1, ptys) = inferExprs(env, substlist, params)
      // Labels in the body refer to the given procedure or, failing that, to the procedure the
      // signature has under the declared name.
      val proc = optproc.orElse(sig_entries(procsymloc.sym) collectFirst { case p: Proc => p })
      labelproc = proc
      // With a given procedure, each formal parameter must match its declared type in position and
      // count; without one, the parameter types come only from inference.
      val substs2 = optproc match {
        case Some(p) =>
          val formal = p.proctype.mvalueparams ++ p.proctype.mvarparams ++ p.proctype.moutparams
          if (formal.length != ptys.length)
            throw Typeerror(xformat("Procedure ~A has ~A parameters, not ~A", procsymloc.sym.name, formal.length, ptys.length), procsymloc.loc)
          (formal zip ptys zip params).foldLeft(substs1) { case (s, ((fty, pty), par)) => constrain(s, pty, fty.typetopretype, par) }
        case None => substs1
      }
      // The body is typed after the parameters, so their types constrain it.
      val (env2, substs3) = inferProg(env1, substs2, preprog)
      // One alternative fixes both the parameters and the body.
      val s = chosen_subst(substs3, preprog)
      val fpl = Fpl(prefpl.valueparams.map(mkxov(env2, s, _)), prefpl.varparams.map(mkxov(env2, s, _)),
        prefpl.outparams.map(mkxov(env2, s, _)))
      // A body that turns out to be a bare expression, not a program, is rejected.
      val prog = mkpexpr(env2, s, preprog) match {
        case p: Prog => p
        case e => throw Typeerror(xformat("~A is no program", e), preprog.location)
      }
      (prog, fpl, env2)
    } finally { procmap0 = oldprocmap; labelproc = oldlabelproc }
  }

  // ------------------------------------------------------------ patterns

  /**
   * Makes the pattern (PatExpr, PatProg or PatSeq) of a parse tree of a pattern text: meta
   * variables become the meta variables of the signature, everything else is type checked as in
   * expressions.
   */
  def pre_to_pattern(pre: kiv.util.KivType): Any = pre match {
    // Expressions are tested before program expressions because an expression is also a program
    // expression; each formula of a sequent is made separately by pattern_fma.
    case PreSeq(ant, suc) =>
      PatSeq(ant.fl.map(pattern_fma), suc.fl.map(pattern_fma))
    case pe: PreExpr =>
      val (env, substs) = inferFormula(Map(), List(Map()), pe)
      mkpat(env, chosen_subst(substs, pe), pe)
    case pp: PrePExpr => pre_to_patprog(pp)
    case _ => throw Typeerror(xformat("Cannot make a pattern of ~A", pre.toString))
  }

  /** The program pattern of the parse tree of a program pattern text (a meta variable alone is a program meta variable). */
  def pre_to_patprog(pp: PrePExpr): PatProg = {
    // Typed from an empty environment with one empty substitution, like a program.
    val (env, substs) = inferProg(Map(), List(Map()), pp)
    mkpatprog(env, chosen_subst(substs, pp), pp)
  }

  /** A formula of a sequent pattern: a formula list meta variable ($Gamma) or a formula pattern. */
  private def pattern_fma(pe: PreExpr): Pat[Any] = pe match {
    // A meta variable absent from the signature, or present as a formula list meta variable,
    // stands for a list of formulas. A new one such as $Gamma is made and cached. Meta variables
    // of any other kind are treated as formulas.
    case PreMetaVar(SymbolAndLocation(sym, _)) if !mventry(sym).exists(!_.isInstanceOf[Flmv]) =>
      mventry(sym).getOrElse(GlobalSig.add_cached_entry(Flmv(sym))).asInstanceOf[Flmv]
    case _ =>
      val (env, substs) = inferFormula(Map(), List(Map()), pe)
      mkpat(env, chosen_subst(substs, pe), pe)
  }

  /**
   * Raises a type error at the node's location when it has one.
   */
  private def unsupported(pp: Any): Nothing =
    throw Typeerror(xformat("No pattern can be made of ~A", pp.toString), locof(pp))

  /** The meta variable for the symbol, of the given kind (made and cached if the signature has none). */
  private def patmv[A <: MVentry](sym: Symbol, make: => A)(implicit ct: scala.reflect.ClassTag[A]): A = mventry(sym) match {
    // The class tag lets the match check the runtime kind of A. A meta variable of another kind is
    // an error. The by-name make is evaluated only when the symbol is absent, and its result is
    // cached.
    case Some(mv: A) => mv
    case Some(mv) => throw Typeerror(xformat("Meta variable ~A cannot stand here", sym.name))
    case None => GlobalSig.add_cached_entry(make)
  }

  /** Does the parse tree contain a meta variable? */
  private def has_metavar(pe: PreExpr): Boolean = pe match {
    // Only function and arguments of applications are searched, so $E(x) counts while a meta
    // variable nested in other constructs does not.
    case _: PreMetaVar => true
    case PreAp(f, args) => has_metavar(f) || args.exists(has_metavar)
    case _ => false
  }

  /** The label true that the grammar puts in for a component of an interleaving without label. */
  private def true_pat: PatExpr = GlobalSig.true_op.asInstanceOf[PatExpr]

  private def mkpat(env: Environment, s: Substitution, pe: PreExpr): PatExpr = pe match {
    // An existing meta variable must be an expression pattern. A new one becomes an expression
    // meta variable of its inferred type, so an unconstrained $t gets a type variable.
    case PreMetaVar(SymbolAndLocation(sym, _)) => mventry(sym) match {
      case Some(mv: PatExpr) => mv
      case Some(_) => throw Typeerror(xformat("Meta variable ~A cannot stand for an expression", sym.name), pe.location)
      case None => GlobalSig.add_cached_entry(Exprmv(sym, nodetype(pe, s)))
    }
    case PreXov(xov, _) => xov
    // The default true label was skipped in inference and has no recorded type, so it must be
    // caught before mkop.
    case op: PreOp if isTrueDefault(op) => true_pat
    case op: PreOp => mkop(s, op) match {
      case p: PatExpr => p
      case _ => unsupported(pe)
    }
    // A last-exception test over a meta variable exception becomes a pattern; otherwise it is made
    // like an expression below.
    case PreLastExc(_, Some(preop)) if has_metavar(preop) => PatLastExc(Some(mkpatop(preop)))
    // These leaves are made as in expressions and must turn out to be expression patterns.
    case _: PreNumint | _: PreNumstring | _: PreBlocked | _: PreLaststep | _: PreLastExc | _: PrePolyXov => mkexpr(env, s, pe) match {
      case p: PatExpr => p
      case _ => unsupported(pe)
    }
    // Compound formulas map one to one onto their pattern forms, with variable lists, programs and
    // specification lists made by the list-aware helpers.
    case PreAp(fct, args) => PatAp(mkpat(env, s, fct), args.map(mkpat(env, s, _)))
    case PreAll(_, vl, body) => PatAll(mkpatvl(env, s, vl), mkpat(env, s, body))
    case PreEx(_, vl, body) => PatEx(mkpatvl(env, s, vl), mkpat(env, s, body))
    case PreLambda(_, vl, body) => PatLambda(mkpatvl(env, s, vl), mkpat(env, s, body))
    case PreBox(_, prog, fma, excs) => PatBoxe(mkpatprog(env, s, prog), mkpat(env, s, fma), with_patdefault(mkpatesl(env, s, excs), true))
    case PreDia(_, prog, fma, excs) => PatDiae(mkpatprog(env, s, prog), mkpat(env, s, fma), with_patdefault(mkpatesl(env, s, excs), false))
    case PreSdia(_, prog, fma, excs) => PatSdiae(mkpatprog(env, s, prog), mkpat(env, s, fma), with_patdefault(mkpatesl(env, s, excs), false))
    case PreRgbox(_, vl, rely, guar, inv, prog, fma, excs, _) =>
      PatRgbox0(mkpatvl(env, s, vl), mkpat(env, s, rely), mkpat(env, s, guar), mkpat(env, s, inv), mkpatprog(env, s, prog),
        mkpat(env, s, fma), mkpatesl(env, s, excs))
    case PreRgdia(_, vl, rely, guar, inv, run, prog, fma, excs, _) =>
      PatRgdia0(mkpatvl(env, s, vl), mkpat(env, s, rely), mkpat(env, s, guar), mkpat(env, s, inv), mkpat(env, s, run),
        mkpatprog(env, s, prog), mkpat(env, s, fma), mkpatesl(env, s, excs))
    case PreVarprogexpr(_, vl, prog, _) => PatVarprogexpr(mkpatvl(env, s, vl), mkpatprog(env, s, prog))
    case PreAlw(_, fma) => PatAlw(mkpat(env, s, fma))
    case PreEv(_, fma) => PatEv(mkpat(env, s, fma))
    case PreSnx(_, fma) => PatSnx(mkpat(env, s, fma))
    case PreWnx(_, fma) => PatWnx(mkpat(env, s, fma))
    case PrePall(_, fma) => PatPall(mkpat(env, s, fma))
    case PrePex(_, fma) => PatPex(mkpat(env, s, fma))
    case PreStar(fma) => PatStar(mkpat(env, s, fma))
    case PreUntil(f1, f2) => PatUntil(mkpat(env, s, f1), mkpat(env, s, f2))
    case PreUnless(f1, f2) => PatUnless(mkpat(env, s, f1), mkpat(env, s, f2))
    case PreSustains(f1, f2) => PatSustains(mkpat(env, s, f1), mkpat(env, s, f2))
    case PreTlprefix(_, f1, f2) => PatTlprefix(mkpat(env, s, f1), mkpat(env, s, f2))
    case PrePrime(x) => PatPrime(mkpat(env, s, x))
    case PreDprime(x) => PatDprime(mkpat(env, s, x))
    case _ => unsupported(pe)
  }

  /** A variable (or a variable meta variable) of a variable list, declaration or assignment. */
  private def mkpatxov(env: Environment, s: Substitution, pe: PreExpr): PatExpr = pe match {
    // In a variable position only a variable meta variable (Xmv) from the signature is accepted.
    case PreMetaVar(SymbolAndLocation(sym, loc)) => mventry(sym) match {
      case Some(xmv: Xmv) => xmv
      case _ => throw Typeerror(xformat("Meta variable ~A cannot stand for a variable", sym.name), loc)
    }
    case _ => mkpat(env, s, pe) match {
      case x: Xov => x
      case _ => throw Typeerror(xformat("~A is not a variable", pe.toString), pe.location)
    }
  }

  /** A variable list: a variable list meta variable ($vl) alone, or variables and variable meta variables. */
  private def mkpatvl(env: Environment, s: Substitution, vl: PreVl1): PatVl = vl.vl match {
    // A single meta variable is a list meta variable ($vl) unless the signature declares it a
    // variable meta variable, in which case the list holds that one variable.
    case List(PreMetaVar(SymbolAndLocation(sym, _))) if !mventry(sym).exists(_.isInstanceOf[Xmv]) => patmv(sym, Vlmv(sym))
    case l => PatVl1(l.map(mkpatxov(env, s, _)))
  }

  /** Variable declarations: a declaration list meta variable ($vdl) alone, or declarations. */
  private def mkpatvdl(env: Environment, s: Substitution, vdl: PreVdl1): PatVdl = vdl.vdl match {
    // Only a declaration list that is exactly one meta declaration becomes a $vdl.
    case List(PreMetaVdecl(PreMetaVar(SymbolAndLocation(sym, _)))) => patmv(sym, Vdlmv(sym))
    case l => PatVdl1(l.map {
      // Declared values are expression-or-program parts; a meta variable there becomes an
      // expression unless the signature makes it a program.
      case PreVardecl(x, t) => PatVardecl(mkpatxov(env, s, x), mkpatpart(env, s, t, false))
      case PreRvardecl(x) => PatRvardecl(mkpatxov(env, s, x))
      case d => unsupported(d)
    })
  }

  /** Exception specifications: a list meta variable ($esl) alone, or specifications. */
  private def mkpatesl(env: Environment, s: Substitution, esl: PreEsl1): PatEsl = esl.excs match {
    // Only a list that is exactly one meta specification becomes a $esl.
    case List(PreMetaExceptionSpecification(PreMetaVar(SymbolAndLocation(sym, _)))) => patmv(sym, Eslmv(sym))
    case l => PatEsl1(l.map {
      case PreOpExceptionSpecification(preop, fma) => PatOpExceptionSpecification(mkpatop(preop), mkpat(env, s, fma))
      case PreDefaultExceptionSpecification(fma) => PatDefaultExceptionSpecification(mkpat(env, s, fma))
      case e => unsupported(e)
    })
  }

  /** Exception handlers: a handler list meta variable ($ehl) alone, or handlers. */
  private def mkpatehl(env: Environment, s: Substitution, ehl: PreEhl1): PatEhl = ehl.handlers match {
    // Only a list that is exactly one meta handler becomes a $ehl; handler bodies are program
    // parts.
    case List(PreMetaHandler(PreMetaVar(SymbolAndLocation(sym, _)))) => patmv(sym, Ehlmv(sym))
    case l => PatEhl1(l.map {
      case PreOpHandler(preop, hp, _) => PatOpHandler(mkpatop(preop), mkpatpart(env, s, hp, true))
      case PreDefaultHandler(hp, _) => PatDefaultHandler(mkpatpart(env, s, hp, true))
      case h => unsupported(h)
    })
  }

  /** An exception: an exception meta variable ($op) or an operation. */
  private def mkpatop(preop: PreExpr): PatOp = preop match {
    // An exception meta variable is made and cached if absent; any other exception must be an
    // operation.
    case PreMetaVar(SymbolAndLocation(sym, _)) => patmv(sym, Opmv(sym))
    case _ => exception_op(preop)
  }

  private def mkpatapl(env: Environment, s: Substitution, apl: PreApl): PatApl =
    // Value parameters may be expressions or programs; var and out parameters must be variables or
    // variable meta variables.
    PatApl(apl.valparams.map(mkpatpart(env, s, _, false)), apl.varparams.map(mkpatxov(env, s, _)),
      apl.outparams.map(mkpatxov(env, s, _)))

  /**
   * A part of a program that is an expression or a program (a test, a branch, a right side). A
   * meta variable not in the signature stands for a program where progp holds, else for an
   * expression.
   */
  private def mkpatpart(env: Environment, s: Substitution, pp: PrePExpr, progp: Boolean): PatPExpr = pp match {
    // A meta variable is a program where progp holds or where the signature declares a program
    // meta variable; otherwise an expression. Example: $b in an if test becomes an expression, $p
    // in a branch a program.
    case PreMetaVar(SymbolAndLocation(sym, _)) if progp || mventry(sym).exists(_.isInstanceOf[PatProg]) =>
      mkpatprog(env, s, pp)
    case pe: PreExpr => mkpat(env, s, pe)
    // Non-expression parts are always program patterns.
    case _ => mkpatprog(env, s, pp)
  }

  private def mkpatprog(env: Environment, s: Substitution, pp: PrePExpr): PatProg = {
    // Branches and bodies take program meta variables, tests and right sides take expression meta
    // variables, and conditions are formulas.
    def part(p: PrePExpr): PatPExpr = mkpatpart(env, s, p, true)
    def test(p: PrePExpr): PatPExpr = mkpatpart(env, s, p, false)
    def bxp(pe: PreExpr): PatExpr = mkpat(env, s, pe)
    pp match {
      // A known meta variable must be a program pattern; a new one is made and cached as a program
      // meta variable.
      case PreMetaVar(SymbolAndLocation(sym, _)) => mventry(sym) match {
        case Some(mv: PatProg) => mv
        case Some(_) => throw Typeerror(xformat("Meta variable ~A cannot stand for a program", sym.name), pp.location)
        case None => GlobalSig.add_cached_entry(Progmv(sym))
      }
      // A parallel assignment whose only left side is the global parallel-assignment meta variable
      // becomes that meta variable. This case must come before the general PreParasg1 case below.
      case PreParasg1(List(PreAsg(PreMetaVar(SymbolAndLocation(sym, _)), _))) if sym == GlobalSig.parasgmv.parasgmvsym => GlobalSig.parasgmv
      case _: PreSkip => Skip
      case _: PreAbort => Abort
      case _: PrePblocked => Pblocked
      case PreComp(p1, p2) => PatComp(part(p1), part(p2))
      case PrePor(p1, _, p2) => PatPor(part(p1), part(p2))
      case PreItlpor(p1, _, p2) => PatItlpor(part(p1), part(p2))
      case PreIf(_, b, _, p1, _, p2) => PatIf0(test(b), part(p1), p2.map(part))
      case PreItlIf(_, b, _, p1, _, p2) => PatItlif0(test(b), part(p1), p2.map(part))
      case PreWhile(_, b, _, p) => PatWhile(test(b), part(p))
      case PreItlWhile(_, b, _, p) => PatItlwhile(test(b), part(p))
      case PreLet(_, vdl, _, p) => PatLet(mkpatvdl(env, s, vdl), part(p))
      case PreItllet(_, vdl, _, p) => PatItllet(mkpatvdl(env, s, vdl), part(p))
      // As in mkprog, a missing ifnone branch is abort.
      case PreChoose(_, vl, _, b, _, p1, _, p2) => PatChoose(mkpatvl(env, s, vl), bxp(b), part(p1), p2.map(part).getOrElse(Abort))
      case PreItlchoose(_, vl, _, b, _, p1, _, p2) => PatItlchoose(mkpatvl(env, s, vl), bxp(b), part(p1), p2.map(part).getOrElse(Abort))
      case PreForall(token, vl, _, b, _, p, optrgfair) =>
        PatForall(mkpatvl(env, s, vl), bxp(b), part(p), forall_rgfair(token, optrgfair))
      case PreAtomic(_, mover, b, p) => PatAtomic(mover, bxp(b), part(p))
      case PreAwait(_, b) => PatAwait(bxp(b))
      case PreThrow(preop, _) => PatThrow0(mkpatop(preop), GlobalSig.unit_type)
      case PreTryCatch(p, handlers, _, _) => PatTryCatch(part(p), mkpatehl(env, s, handlers))
      case PreIntPar(l1, p1, l2, p2, fair, prec) =>
        // Labels go through mkpat, which turns the default true labels into the true operation.
        PatIntPar(bxp(l1), part(p1), bxp(l2), part(p2), fair, intpar_precedence(prec))
      case PrePstar(p, _) => PatPstar(part(p))
      case PreExprprog(_, fma, _) => PatExprprog(bxp(fma))
      case PreParasg1(asgs) => PatParasg1(asgs.map {
        // The right side of an assignment is a part with progp false, so a meta variable there
        // becomes an expression unless declared a program.
        case PreAsg(x, t) => PatAsg(mkpatxov(env, s, x), test(t))
        case PreCasg(x, t) => PatCasg(mkpatxov(env, s, x), bxp(t))
        case PreRasg(x, _) => PatRasg(mkpatxov(env, s, x))
        case a => unsupported(a)
      })
      case PreCall(PreProc(proc, _), apl) => PatCall(proc, mkpatapl(env, s, apl))
      // Only resolved calls and calls to procedures of the current group become patterns. Other
      // calls, including calls with a count, reach the last case and raise a type error.
      case PrePrecall(SymbolAndLocation(sym, _), apl) if procmap0.contains(sym) => PatCall(procmap0(sym), mkpatapl(env, s, apl))
      case _ => unsupported(pp)
    }
  }
}
