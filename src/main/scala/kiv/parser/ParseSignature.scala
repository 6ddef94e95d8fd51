package kiv.parser

import kiv.expr._
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Proc, ProcType}
import kiv.signature.{Csignature, GlobalSig, Sigentry}
import kiv.spec.{Constructordef, Datasortdef, Selector}
import kiv.util.Typeerror

/**
 * Installation of the symbols a text declares into the parser signature: sorts, operations,
 * procedures, variables, the operations of data sort definitions and the symbols a renaming
 * introduces. The entries are the cached entries of GlobalSig; an entry that clashes with one
 * declared before gives an error message.
 */
trait ParseSignature { self: Parse =>

  /** Whether two entries under the same symbol cannot stand side by side. */
  private def clashing(entry: Sigentry, old: Sigentry): Boolean = (entry, old) match {
    case (o1: Op, o2: Op) => !o1.overloadable(o2, Outfixsym.outfixsymp(o1.opsym))
    case (x1: Xov, x2: Xov) => x1.typ == x2.typ
    case (tc1: TyCo, tc2: TyCo) => tc1.tycoarity == tc2.tycoarity
    case _ => true
  }

  /**
   * Adds the entry to the parser signature (top: declared in the text being parsed). Gives the
   * error message when it clashes with an entry there, else the entry if it is a procedure (null
   * for other entries).
   */
  def add_parser_entry(entry: Sigentry, top: Boolean): Either[String, Proc] = {
    val sym = entry.entrysym
    val old = Option(parser_sig.get(sym)).getOrElse(Nil)
    val clashes = (old.map(_._1) ++ GlobalSig.predef_entries.getOrElse(sym, Nil)).filter(o => o != entry && clashing(entry, o))
    if (clashes.nonEmpty) Left(xformat("~A cannot be declared, it clashes with ~A", sym.name, clashes.head.toString))
    else {
      if (!old.exists(_._1 == entry)) parser_sig.put(sym, (entry, top) :: old)
      Right(entry match {
        case p: Proc => p
        case _ => null
      })
    }
  }

  private def install(entries: List[Sigentry]): List[String] = entries.flatMap(add_parser_entry(_, true).left.toOption)

  def create_proc_entry(procdef: PreSigProc): Sigentry = {
    val PreProcType(valtys, vartys, outtys, resty) = procdef.preproctype
    val proctype = ProcType(valtys.map(pretypetotype), vartys.map(pretypetotype), outtys.map(pretypetotype),
      if (resty == null) GlobalSig.unit_type else pretypetotype(resty))
    GlobalSig.add_cached_entry(Proc(procdef.symloc.sym, proctype, procdef.determp))
  }

  /** The procedure of the symbol in the parser signature. */
  def mkparsedproc(sym: Symbol, optloc: Option[Location]): Proc =
    sig_entries(sym) collectFirst { case p: Proc => p } getOrElse
      (throw Typeerror(xformat("Procedure ~A is not declared", sym.name), optloc))

  /** The variable of the symbol (declared with or without its final digits) in the parser signature. */
  def mkparsedxov(sym: Symbol): Xov = sig_xovs(sym) match {
    case x :: _ => OpXovConstrs.mkcachedxov(x.xovsym, x.typ, x.flexiblep)
    case Nil => throw Typeerror(xformat("Variable ~A is not declared", sym.name))
  }

  def vardeftovar(vardef: PreSigVar): Xov = {
    val ty = if (vardef.typ != null) vardef.typ else pretypetotype(vardef.pretype)
    OpXovConstrs.mkcachedxov(vardef.symloc.sym, ty, vardef.flexiblep)
  }

  def opdeftoop(opdef: PreSigOp): Op = {
    val ty = if (opdef.typ != null) opdef.typ else pretypetotype(opdef.pretype)
    OpXovConstrs.mkcachedop(opdef.symloc.sym, ty, opdef.prioint, None)
  }

  def install_presorts(tycodefs: List[PreSigTyCo]): (List[String], List[TyCo]) = {
    val tycos = tycodefs.map(d => Type.mkrawtyco(d.symloc.sym, d.arity))
    (install(tycos), tycos)
  }

  def install_presigdefs(tycodefs: List[PreSigTyCo], opdefs: List[PreSigOp], procdefs: List[PreSigProc],
                         vardefs: List[PreSigVar]): (List[String], Csignature) = {
    val (errs1, tycos) = install_presorts(tycodefs)
    opdefs.foreach(d => saveLocation(d.symloc.loc))
    procdefs.foreach(d => saveLocation(d.symloc.loc))
    vardefs.foreach(d => saveLocation(d.symloc.loc))
    val ops = opdefs.map(opdeftoop)
    val procs = procdefs.map(d => create_proc_entry(d).asInstanceOf[Proc])
    val vars = vardefs.map(vardeftovar)
    val errs = errs1 ++ install(ops) ++ install(procs) ++ install(vars.map(_.prefixvar).distinct)
    (errs, Csignature(tycos.zip(tycodefs.map(_.comment.str)), ops.zip(opdefs.map(_.comment.str)),
      procs.zip(procdefs.map(_.comment.str)), vars.zip(vardefs.map(_.comment.str)), Nil))
  }

  // ------------------------------------------------------------ data sort definitions

  private def datapretype(d: PreDatasortdef): PreType = PreTyAp(d.datatyco, d.pretypeargs)

  /** Installs the sorts of the data sort definitions. */
  def install_datasortdefs(datasortdefs: List[PreDatasortdef]): Unit = {
    val errs = install(datasortdefs.map(d => Type.mkrawtyco(d.datatyco.pretycosym, d.pretypeargs.length)))
    if (errs.nonEmpty) throw Typeerror(errs)
  }

  /** The symbol of a constructor that is an operation (numbers and strings are numerals). */
  private def symofcons(cd: PreConstructorDef): Option[SymbolAndLocation] = cd.constructorsym match {
    case sl: SymbolAndLocation => Some(sl)
    case _ => None
  }

  /** The test predicate of a constructor: sort → bool, written after its argument. */
  private def prdpretype(d: PreDatasortdef): PreType = PreTyAp(PreType.PreFunTyCo, List(datapretype(d), bool_pretype0))

  private def bool_pretype0: PreType = GlobalSig.bool_type.typetopretype

  /** The total operations of a data sort definition: its constructors and their test predicates. */
  def allpredatatycodef_topdefs(datasortdef: PreDatasortdef): List[PreSigOp] = {
    val sortty = datapretype(datasortdef)
    datasortdef.preconstructordeflist.flatMap { cd =>
      val consdef = symofcons(cd).toList.map { sl =>
        val ty = if (cd.preselectorlist.isEmpty) sortty
                 else PreTyAp(PreType.PreFunTyCo, cd.preselectorlist.map(_.pretype) :+ sortty)
        PreSigOp(sl, null, ty, cd.prioint, cd.comment)
      }
      val prddef = cd.optprd.toList.map(sl => PreSigOp(sl, null, prdpretype(datasortdef), 1, StringAndLocation("", ZeroLocation)))
      consdef ++ prddef
    }
  }

  /**
   * The selectors of a data sort definition: the partial ones (selectors that some constructor
   * does not have) and the total ones. rigvars are the variables the definitions may use.
   */
  def allpredatasortdef_popdefs(datasortdef: PreDatasortdef, rigvars: List[Xov]): (List[PreSigOp], List[PreSigOp]) = {
    val sortty = datapretype(datasortdef)
    val cdefs = datasortdef.preconstructordeflist
    val sels = cdefs.flatMap(_.preselectorlist).foldLeft(List[PreSelector]()) { (acc, s) => if (s.memberOf(acc)) acc else acc :+ s }
    val (total, partial) = sels.partition(s => cdefs.forall(cd => s.memberOf(cd.preselectorlist)))
    def seldef(s: PreSelector): PreSigOp =
      PreSigOp(s.selectorsymloc, null, PreTyAp(PreType.PreFunTyCo, List(sortty, s.pretype)), s.prioint, StringAndLocation(s.comment, ZeroLocation))
    (partial.map(seldef), total.map(seldef))
  }

  private def installed_op(sym: Symbol, ty: Type, loc: Location): Op =
    sig_entries(sym) collectFirst { case op: Op if op.typ == ty => op } getOrElse
      (throw Typeerror(xformat("Operation ~A : ~A is not declared", sym.name, ty), loc))

  /** The data sort definition, with the operations of its constructors and selectors as installed. */
  def predatasortdef_to_datasortdef(datasortdef: PreDatasortdef): Datasortdef = {
    val sortty = pretypetotype(datapretype(datasortdef))
    val cdefs = datasortdef.preconstructordeflist.map { cd =>
      val sels = cd.preselectorlist.map { s =>
        Selector(installed_op(s.selectorsymloc.sym, Type.mkfuntype(List(sortty), pretypetotype(s.pretype)), s.selectorsymloc.loc), s.comment)
      }
      val consop: NumOp = cd.constructorsym match {
        case IntAndLocation(n, _) => ExprConstrs.mknumint(BigInt(n), sortty)
        case StringAndLocation(str, _) => GlobalSig.add_cached_entry(Numstring(str, sortty))
        case other =>
          val sl = symofcons(cd).get
          val ty = if (sels.isEmpty) sortty else Type.mkfuntype(sels.map(_.selectorfct.typ.typ), sortty)
          installed_op(sl.sym, ty, other.loc)
      }
      val prd = cd.optprd.map(sl => (installed_op(sl.sym, Type.mkfuntype(List(sortty), GlobalSig.bool_type), sl.loc), ""))
      Constructordef(consop, sels, cd.comment.str, prd)
    }
    Datasortdef(sortty, cdefs, datasortdef.comment.str, None)
  }

  // ------------------------------------------------------------ renamings

  /** Installs the symbols that the renamings of the morphism introduce (new variables, operations and sorts). */
  def install_premorphism(premorphism: PreMorphism): Unit = {
    val entries: List[Sigentry] = premorphism.presymrenlist.flatMap {
      case Prevarren(prevari, renvar, _) => List(OpXovConstrs.mkcachedxov(renvar.xovsym, prevari.xov.typ, prevari.xov.flexiblep))
      case Preextvarren(prevari, renvars, _) => renvars.map(rv => OpXovConstrs.mkcachedxov(rv.xovsym, prevari.xov.typ, prevari.xov.flexiblep))
      case Preopren(preop, rensym, prio, _) => (preop.instops.map(_.rawop) collect { case op: Op => op }).take(1).map { op =>
        val sym = rensym match {
          case SymbolAndLocation(s, _) => s
          case StringAndLocation(s, _) => Symbol(s)
          case IntAndLocation(n, _) => Symbol(n.toString)
          case _ => op.opsym
        }
        OpXovConstrs.mkcachedop(sym, op.typ, prio, op.optdomain)
      }
      case Presortren(_, _, PreTyAp(tc, args), _) => List(Type.mkrawtyco(tc.pretycosym, args.length))
      case _ => Nil
    }
    val errs = install(entries)
    if (errs.nonEmpty) throw Typeerror(errs)
  }
}
