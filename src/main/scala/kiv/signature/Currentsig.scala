/*
 * Builds and compares the signature of a piece of syntax: an identity-keyed map from Symbol to its
 * sorts, operations, procedures and variables, plus a side index of prefix variables keyed by type
 * and flexibility. Entries come in through cursig_adjoin or cursigadjoin, which skip duplicates
 * and register each variable's prefix variable in that index. The companion cursig walks arbitrary
 * values recursively, and expression and type traversals fold into the same object. Once filled,
 * the map is projected into lists, turned into a Signature or Parsersig, combined by union,
 * difference or intersection, or checked against another signature for missing symbols and illegal
 * variables. Most combinators change the map in place and return it.
 */
package kiv.signature

import kiv.printer.Prettyprint.{xformat, lformat}
import kiv.expr._
import kiv.prog._
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.heuristic._
import kiv.spec.{Morphism, Opren, Procren, Sortren}

import scala.collection.mutable.HashMap

/**
 * Keys are compared by reference, as in any IdentityHashMap, so two Symbol objects with the same
 * name but different identity are separate keys.
 */
class Currentsig extends java.util.IdentityHashMap[Symbol,List[Sigentry]] {
  /* This is a map from Symbol to a list of Sigentries.
   * The caller of this must ensure that each list of sigentries is
   * a list containing exactly one of:
   *   TyCo
   *   Op (possibly partial)
   *   Proc
   *   Xov
   * However, different xov entries are allowed for the same Symbol,
   * as long as they have different types.  Also, the same xov with different
   * flexibility markers must not be added.
   */

  private var typemap = new HashMap[(Type,Boolean),List[Xov]]()

  /**
   * Yields an empty list when no variable of that type and flexibility was registered.
   */
  def getFromTypemap(ty:Type,flexible:Boolean) : List[Xov] =
    typemap.getOrElse((ty,flexible),List.empty)

  /**
   * Appends x at the end of its (type, flexibility) bucket unless an equal variable is already
   * there, so each bucket keeps registration order without duplicates.
   */
  def addToTypemap(x:Xov) {
    val pa = (x.typ, x.flexiblep)
    val entries = typemap.getOrElse(pa,List())
    if (!(entries contains x))
      typemap.update(pa, entries :+ x)
  }

  /* Returns a shallow copy where the hashmap of the keys is distinct,
   * but for each key, the list of all entries is shared.
   * Since those lists must be recreated on change anyway
   * (due to the constraints on the Sigentries), this is safe.
   */
  override def clone : Currentsig = {
    var res = new Currentsig
    forEach((k:Symbol,v:List[Sigentry]) =>
      res.put(k,v))
    // The index is cloned as well, so variables registered on the copy do not show up in this
    // signature's index.
    res.typemap = typemap.clone()
    res
  }

  /**
   * Unlike the companion cursig_adjoin, this does not skip predefined entries and tests duplicates
   * with contains. New entries are prepended, and the prefix variable is registered even when the
   * entry was already present.
   */
  def cursigadjoin(sym:Symbol,entry:Sigentry)  {
    val old = getOrDefault(sym, List.empty)
    if (!(old contains entry))
      put(sym, entry :: old)
    entry match {
      case x:Xov =>
        val pfxv = x.prefixvar
        addToTypemap(pfxv)
      case _ =>
    }
  }

  /**
   * Every existing entry is marked false. The prefix variable of each default variable is then put
   * at the front marked true. A Typeerror is thrown when the same symbol already holds an Xov with
   * a different typflex, and that includes one added by an earlier default variable.
   */
  def toParsersig(defvars:List[Xov]): Parsersig = {
    var res = new Parsersig()
    forEach((sym:Symbol,entries:List[Sigentry]) =>
      res.put(sym,entries.map(x => (x,false))))
    /* to make all declared vars available to parser: */
    defvars foreach (xov => {
      val pfxv = xov.prefixvar
      val entries = res.getOrDefault (pfxv.xovsym, List.empty)
      if (entries exists { case (x:Xov,p) => x.xovsym==pfxv.xovsym &&
        x.typflex!=pfxv.typflex; case _ => false }) {
        val conflentry = entries.map(_._1).filterType[Xov].filter{
          x => x.xovsym==pfxv.xovsym &&
            x.typflex!=pfxv.typflex }.head
        throw Typeerror (List(xformat("Attempt to add conflicting variable "+
          "~A :: ~A~A to signature containing ~A :: ~A~A",
          conflentry.xovsym,conflentry.typ,
            if(conflentry.flexiblep) " (flexible) " else "",
            pfxv.xovsym,pfxv.typ,if(pfxv.flexiblep) " (flexible) " else "")))}
      // Removing any earlier copy of pfxv, whether marked true or false, keeps it in the list
      // exactly once.
      res.put(pfxv.xovsym, (pfxv,true) :: entries.filter(_._1!=pfxv))})
    res }

  /**
   * Changes and returns this. The companion cursig_adjoin silently drops predefined entries taken
   * from that.
   */
  def cursig_union(that:Currentsig) : Currentsig = {
    that.forEach((sym:Symbol,entries:List[Sigentry]) =>
                entries.foreach(Currentsig.cursig_adjoin(sym,_,this)))
    this }
  /**
   * True when, for every symbol here, its entries are a subset of that's entries for the same
   * symbol. An empty signature is a subset of anything, and the first failing symbol ends the
   * scan.
   */
  def subsetof(that:Currentsig) : Boolean = {
    forEach((sym:Symbol,entries1:List[Sigentry]) => {
      val entries2 = that.getOrDefault(sym, List.empty)
      if(!Primitive.subsetp_eq(entries1,entries2)) return false })
    return true }

  /**
   * Collects the Op entries under every key. The order follows IdentityHashMap iteration, which is
   * unspecified, so callers must not depend on it.
   */
  def oplist : List[Op] = {
    var res : List[Op] = List.empty
    forEach((sym:Symbol,entries:List[Sigentry]) =>
      res = entries.filterType[Op] ::: res)
    return res }

  def totaloplist : List[Op] = oplist.filter(_.totalopp)
  def partialoplist : List[Op] = oplist.filter(_.partialopp)
  def sortlist : List[TyCo] = {
    var res : List[TyCo] = List.empty
    forEach((sym:Symbol,entries:List[Sigentry]) =>
      res =  entries.filterType[TyCo] ::: res)
    return res }
  def proclist : List[Proc] = {
    var res : List[Proc] = List.empty
    forEach((sym:Symbol,entries:List[Sigentry]) =>
      res = entries.filterType[Proc] ::: res )
    return res }
  def xovlist : List[Xov] = {
    var res : List[Xov] = List.empty
    forEach((sym:Symbol,entries:List[Sigentry]) =>
      res = entries.filterType[Xov] ::: res )
    return res }

  /**
   * Takes the whole entry list, of any kind, for each symbol whose name begins with '$'.
   */
  def mvlist: List[Sigentry] = {
    var res: List[Sigentry] = List.empty
    this.forEach((sym:Symbol,entries:List[Sigentry]) =>
      if (sym.name(0) == '$') res =  entries ::: res )
    return res }
  /* sigentries whose symbol starts with '$' */

  def toSig : Signature = {
    // Variables come from the map itself. tosig_othervars below builds the same signature but
    // takes the given variables instead.
    val pops = partialoplist
    Signature(sortlist ,totaloplist ,proclist ,xovlist, pops) }

 def tosig_othervars(vars : List[Xov]) : Signature = {
   val pops = partialoplist
   Signature(sortlist ,totaloplist ,proclist ,vars, pops) }

  // True when every sort, total op, partial op and procedure here also exists in csig2. Variables
  // are not compared.
  def check_currentsig(csig2 : Currentsig): Boolean =
    Primitive.detdifference_eq(sortlist,csig2.sortlist).isEmpty &&
    Primitive.detdifference_eq(totaloplist, csig2.totaloplist).isEmpty &&
    Primitive.detdifference_eq(partialoplist, csig2.partialoplist).isEmpty &&
    Primitive.detdifference_eq(proclist, csig2.proclist).isEmpty

  def csig_over_csigp(thisxovs : List[Xov], csig : Currentsig, expectfalse: Boolean = false) : Boolean =
    csig_all_over_csigp(List(thisxovs), csig, expectfalse)

  // Applies the same four checks as check_currentsig and also checks each variable list against
  // csig's variables and sorts. Unless expectfalse is set, the extra symbols are printed to
  // stderr.
  def csig_all_over_csigp(allthisxovs : List[List[Xov]], csig : Currentsig, expectfalse: Boolean = false) : Boolean = {
    val dsos = Primitive.detdifference_eq(sortlist, csig.sortlist)
    val dops = Primitive.detdifference_eq(totaloplist, csig.totaloplist)
    val dpops = Primitive.detdifference_eq(partialoplist, csig.partialoplist)
    val dprocs = Primitive.detdifference_eq(proclist, csig.proclist)
    val defxovs = csig.xovlist
    val defsos = csig.sortlist
    // Only the offending variables are kept; the reasons are dropped here but are used by
    // csigs_over_csig_reasonp.
    val dxovs = allthisxovs.flatMap(xovs => Currentsig.illegalxovsp(xovs, csig, defxovs, defsos)).map(p => p._1)
    val okp = dsos.isEmpty && dops.isEmpty && dpops.isEmpty && dprocs.isEmpty && dxovs.isEmpty
    if(!okp && !expectfalse) System.err.println("Extra sig:" +(dsos:::dops:::dpops:::dprocs:::dxovs).toString)
    okp }

  def csig_over_csig_reasonp(thisxovs : List[Xov], csig : Currentsig) :
      (Boolean,String) = csigs_over_csig_reasonp(List(thisxovs), csig)

  // Runs the same checks as csig_all_over_csigp but returns an explanation with one line per kind
  // of missing symbol. An empty explanation means success.
  def csigs_over_csig_reasonp(allthisxovs : List[List[Xov]], csig : Currentsig) :
                                                (Boolean,String) = {
    val dsos = Primitive.detdifference_eq(sortlist, csig.sortlist)
    val dops = Primitive.detdifference_eq(totaloplist, csig.totaloplist)
    val dpops = Primitive.detdifference_eq(partialoplist, csig.partialoplist)
    val dprocs = Primitive.detdifference_eq(proclist, csig.proclist)
    val defxovs = csig.xovlist
    val defsos = csig.sortlist
    val dxovrs = allthisxovs.flatMap(p => Currentsig.illegalxovsp(p, csig, defxovs, defsos))

    val okp = dsos.isEmpty && dops.isEmpty && dpops.isEmpty && dprocs.isEmpty && dxovrs.isEmpty
    if(okp) (okp, "")
    else (okp,
      lformat("~A~A~A~A~A",if(dsos.isEmpty) "" else xformat(" - the following sorts no longer exist: ~A~%",dsos),
      if(dops.isEmpty) "" else xformat(" - the following operations no longer exist: ~{~A~^, ~}~%", dops.map(p => xformat("~A:~A", p,p.typ))),
      if(dpops.isEmpty) "" else xformat(" - the following partial operations no longer exist: ~{~A~^, ~}~%", dpops.map(p => xformat("~A:~A", p,p.typ))),
      if(dprocs.isEmpty) "" else xformat(" - the following procedures no longer exist: ~A~%",dprocs),
      if(dxovrs.isEmpty) "" else xformat(" - the following variables are illegal:~% ~{~A~^~%~}~%",
        dxovrs.map{p => p._2 match {
          case None => xformat("~A is not defined", p._1)
          // The variable shares its prefix with a declared variable of another type.
          case Some(v: Xov) => xformat("~A:~A conflicts with variable of type ~A", p._1, p._1.typ, v.typ)
          // Otherwise the clash is with a non-variable entry, such as one reported by
          // bad_currents, and it is named by its kind.
          case Some(_)
          => xformat("~A:~A conflicts with ~A of same name", p._1,p._1.typ,(p._2 match{
            case Some(_:Proc) => "procedure"
            case Some(_:Op) => "operation"
            case _ => "some object"}))}})))}

  // A symbol appears once per entry, so a name held by two variables of different types is listed
  // twice.
  def csigsyms:List[Symbol] = sortlist.map(_.sortsym):::totaloplist.map(_.opsym):::
    proclist.map(_.procsym) ::: xovlist.map(_.xovsym) ::: partialoplist.map(_.opsym)

  def cursig_To_signature_ext(avars: List[Xov]): Signature = tosig_othervars(avars)

  // Keeps every key of this, even when its difference is empty, and does not fill the result's
  // variable index.
  def cursig_difference(that: Currentsig): Currentsig = {
    var sht = Currentsig.empty_currentsig
    this.forEach((sym:Symbol, entries:List[Sigentry]) => {
      sht.put(sym, Primitive.detdifference_eq(entries, that.getOrDefault(sym, List.empty)))})
    sht }

  // Keeps only keys with common entries and registers the prefix variables of shared Xovs in the
  // result's index.
  def cursig_intersection(that: Currentsig): Currentsig = {
    var sht = Currentsig.empty_currentsig
    this.forEach((sym:Symbol, entries0:List[Sigentry]) => {
      val entries = Primitive.detintersection_eq(entries0,that.getOrDefault(sym, List.empty))
      if (!entries.isEmpty) sht.put(sym, entries)
      entries.filterType[Xov].foreach(v => { val pfxv = v.prefixvar
        sht.addToTypemap(pfxv)})})
    sht }

  def objcsig_over_csigp(thisxovs : List[Xov], csig : Currentsig) = {
    Primitive.detdifference_eq(sortlist, csig.sortlist).isEmpty &&
    Primitive.detdifference_eq(totaloplist, csig.totaloplist).isEmpty &&
    Primitive.detdifference_eq(partialoplist, csig.partialoplist).isEmpty &&
    Primitive.detdifference_eq(proclist, csig.proclist).isEmpty &&
    Currentsig.illegalxovsp(thisxovs, csig, csig.xovlist, csig.sortlist).isEmpty }

  /* Allow renaming of a single sort (as long as arity matches),
   * together with the operations and procedures over it. */
  def objcsig_over_csigp_morph(csig: Currentsig): (Boolean, Option[Morphism]) = {
    // When sorts differ, exactly one sort here must be missing from csig, and exactly one
    // non-predefined sort of csig must be missing here, with equal arity. For example, elem here
    // and item there gives elem→item, and f: elem→elem becomes f: item→item, which is looked up in
    // csig with the newly built op as orl's alternative.
    val diffsorts = Primitive.detdifference_eq(sortlist, csig.sortlist)
    if (!diffsorts.isEmpty) {
      val revdiffsorts = Primitive.detdifference_eq(Primitive.detdifference_eq(csig.sortlist, GlobalSig.predef_sorts), sortlist)
      if (diffsorts.length != 1 || revdiffsorts.length != 1)
        return (false, None)
      val (so, renso) = (diffsorts.head, revdiffsorts.head)
      if (so.tycoarity != renso.tycoarity)
        return (false, None)              // different structure
      val sren = Sortren(so.toPolysort, renso.toPolysort, "")
      val smorph = Morphism(List(sren))
      val toprens = totaloplist map (op => {
        val rentop = OpXovConstrs.mkcachedop(op.opsym, op.typ.apply_morphism(smorph), op.prioint, None)
        Opren(op, Basicfuns.orl(Currentsig.find_op(rentop, csig.oplist), rentop), "")})
      val procrens = proclist map (proc => {
        val renproc = GlobalSig.add_cached_entry(Proc(proc.procsym, proc.proctype.ap_morphism(smorph), proc.determp))
        Procren(proc, Basicfuns.orl(Currentsig.find_proc(renproc, csig.proclist), renproc), "")})
      // Partial-op domains may mention sorts and total ops, so they are renamed with this
      // morphism, which therefore has to be built before poprens.
      val tmorph = Morphism(sren :: toprens)
      val poprens = partialoplist map (op => {
        val newdom = op.optdomain.map(_.ap_morphism(tmorph))
        val renpop = OpXovConstrs.mkcachedop(op.opsym, op.typ.apply_morphism(smorph), op.prioint, newdom)
        Opren(op, Basicfuns.orl(Currentsig.find_op(renpop, csig.oplist), renpop), "")})
      val morph = Morphism(sren :: toprens ::: poprens ::: procrens)
      return (true, Some(morph))}
    // Without a sort difference and with nothing missing, no morphism is needed. Otherwise every
    // op and procedure, not only the missing ones, must be matched in csig by find_op or
    // find_proc; if that fails, orl falls back to (false, None).
    val missingops = Primitive.detdifference_eq(totaloplist, csig.totaloplist)
    val missingpops = Primitive.detdifference_eq(partialoplist, csig.partialoplist)
    val misingprocs = Primitive.detdifference_eq(proclist, csig.proclist)
    if (missingops.isEmpty && missingpops.isEmpty && misingprocs.isEmpty)
      return (true, None)
    Basicfuns.orl(
      (true, Some(Morphism(oplist.map(op => Opren(op, Currentsig.find_op(op, csig.oplist), "")) ::: 
        proclist.map(proc => Procren(proc, Currentsig.find_proc(proc, csig.proclist), "")) ))),
      (false, None))}
 /**
  * Lists every key, including keys whose entry list is empty after cursig_difference.
  */
 def all_csigsyms: List[Symbol] = {
    var syms: List[Symbol] = List.empty
    forEach((sym:Symbol, entries:List[Sigentry]) => syms = sym::syms)
    syms }

}

object Currentsig {
  /**
   * The first match only prints a warning for classes outside the accepted list. The fold then
   * skips booleans, ints and strings, visits maps as key-value tuples, and adds non-predeftycop
   * Sigentries. Any other Product, including lists, options and case classes, is walked field by
   * field. Sigentry is matched before Product, so entries are never descended into.
   */
  def cursig(x:Any,csig:Currentsig=empty_currentsig) : Currentsig = {
      x match { case _:List[_] | _:Option[_] | _:Boolean | _:Int | _:String | _:Map[_,_] | _:Tuple2[_,_] =>
          case x if x.isInstanceOf[KivType] =>
          case _ => System.err.println(
            "Warning: Function cursig found illegal object of class "+
              x.asInstanceOf[Object].getClass().getName())}
    x match {
      case _:Boolean | _:Int | _:String => csig
      case m:Map[_,_] => m.foldLeft(csig)((cs,kv) => cursig(kv,cs))
      case s:Sigentry =>
        if(!s.predeftycop)
          cursig_adjoin(s.entrysym,s,csig)
        else csig
      case p:Product =>
        p.productIterator.foldLeft(csig)((cs,x) => cursig(x,cs))
      case _ => csig }}
 /**
  * Prefers an op with the same name and the identical (eq) type. Failing that, it accepts the
  * single op of identical type whatever its name, and calls fail when zero or several match.
  */
 def find_op(oldop: Op, csigoplist: List[Op]): Op =
   csigoplist.find(p => (oldop.opsym == p.opsym && (oldop.typ eq p.typ))).getOrElse(
     { val ops = csigoplist.filter(p => (oldop.typ eq p.typ))
       /* oldop.opsym == p.opsym eq abgeschwaecht */
       if (ops.length == 1) ops(0)
       else Basicfuns.fail })

 /**
  * Matches by name and identical (eq) procedure type, and calls fail when nothing matches.
  */
 def find_proc(oldproc: Proc, csigproclist: List[Proc]): Proc =
   csigproclist.find(p => oldproc.procsym == p.procsym && (oldproc.proctype eq p.proctype)).getOrElse(
     { val procs = csigproclist.filter(p => oldproc.procsym == p.procsym && (oldproc.proctype eq p.proctype))
       if(procs.length==1) procs(0) else Basicfuns.fail})

 /**
  * A fresh instance on every call, so callers may change it freely.
  */
 def empty_currentsig = new Currentsig

  // Entries marked predeftycop are refused with a message on stderr, and other predefined entries
  // are skipped silently. Otherwise an Xov's prefix variable is indexed and the entry is prepended
  // unless memberOf finds it. The same cursig is returned, changed in place.
  def cursig_adjoin(sym: Symbol, entry: Sigentry, cursig: Currentsig): Currentsig = {
    if (entry.predeftycop) {
      System.err.println("cursig_adjoin is trying to add " + entry)
      cursig }
    else if (entry.is_predef_sigentry()) cursig
    else {
      /* add to typemap: */
      entry match { case x:Xov =>
        val pfxv = x.prefixvar
        cursig.addToTypemap(pfxv)
      case _ => }
      /* add to main list of cursig: */
      val entries = cursig.getOrDefault(sym, List.empty)
      if (!entry.memberOf(entries)) cursig.put(sym, entry::entries)
      cursig}}

 /**
  * Folds each pattern entry's own cursig into a new empty signature.
  */
 def cursig(x:List[PatternEntry]) : Currentsig =
   cursig_list((p:PatternEntry,cs:Currentsig) => p.cursig(cs),x,this.empty_currentsig)

  // A left fold that threads one signature through the elements; since adjoin prepends, later
  // elements end up nearer the front of each list.
  def cursig_list[A](cursig_fun : (A,Currentsig) => Currentsig, xli : List[A], sht : Currentsig) = {
    xli.foldLeft(sht)((cs,e) => cursig_fun(e, cs)) }

  /* cursig_exprs called only on expressions */
  def cursig_exprs(obj: List[Expr], sht : Currentsig): Currentsig =
    cursig_list((e:Expr,cs:Currentsig) => e.cursig(cs),obj, sht)

  // Returns None when x is legal, Some((x, None)) when x is illegal without a specific rival, and
  // Some((x, Some(e))) when entry e conflicts. The two predefined boolean variables and any listed
  // default variable are always legal.
  def legalxovp(x:Xov, csig : Currentsig, defxovs0 : List[Xov], defsos : List[TyCo]) : Option[(Xov,Option[Sigentry])] = {
    /* the two predefined boolean xovs are legal. */
    val defxovs = GlobalSig.bool_var::GlobalSig.flexbool_var::defxovs0
    if(defxovs.contains(x)) return None
    val conflvars = List.empty
    val ty = x.typ; val flex = x.flexiblep
    // Flexible variables must start with an upper-case letter and static ones with a lower-case
    // letter.
    val upperlowerOk = if (flex) (Character.isUpperCase(x.xovsym.name.apply(0))) else Character.isLowerCase(x.xovsym.name.apply(0))
    if (!(upperlowerOk)) return Some((x,None))
    val prefix = StringFct.trim_final_digits(x.xovsym.name)
    // A declared variable named exactly by the digit-trimmed prefix, with the same flexibility,
    // makes x legal if its type matches and conflicting otherwise.
    val sameprefix = defxovs.filter(y => y.xovsym.name==prefix && y.flexiblep==flex)
    if (sameprefix.exists(_.typ==ty)) return None
    else if (!sameprefix.isEmpty)
      return Some((x,Some(sameprefix.head)))
    else if (flex) {
      val downprefix = prefix.toLowerCase
      if (downprefix!=prefix) {
        val samedownprefix = defxovs.filter(y => y.xovsym.name==downprefix && !y.flexiblep)
        if (samedownprefix.exists(_.typ==ty)) return None
        else if (!samedownprefix.isEmpty)
          return Some((x,Some(samedownprefix.head))) }}
    // bad_currents runs with csig installed as the current signature.
    val badcurs = GlobalSig.withCurrentSig(csig,()=>GlobalSig.bad_currents(x))
    if (!badcurs.isEmpty) Some((x,Some(badcurs.head)))
    else if (prefix.length>7 && prefix.substring(0, 7)=="INDHYP-" && ty.funtypep && ty.typelist.length==1 &&
             (ty.typ eq GlobalSig.bool_type) && ty.typelist(0).sortp && defsos.contains(ty.typelist(0).toSort) &&
             (ty.typelist(0).toSort.sortsym.name==prefix.substring(7))) None
    else Some((x,None))}

  // Reports only variables for which legalxovp names a rival entry. Every other variable is added
  // to the defaults seen by later ones. So for static n:nat then n:int, with neither declared, the
  // second is reported against the first, unless bad_currents objects first.
  def illegalxovsp(xovs: List[Xov], csig : Currentsig, defxovs: List[Xov], defsos : List[TyCo]): List[(Xov,Option[Sigentry])] = xovs match {
    case List() => List.empty
    case x :: r =>
      val firstlegal = Currentsig.legalxovp(x, csig, defxovs, defsos)
      if(!firstlegal.isEmpty && !firstlegal.get._2.isEmpty)
        firstlegal.get::illegalxovsp(r, csig, defxovs, defsos)
      else illegalxovsp(r, csig, x::defxovs, defsos)}
}
