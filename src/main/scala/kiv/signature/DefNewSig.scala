/*
 * Defines sorts, operations and variables in the current signature held by GlobalSig, and makes
 * fresh variables, type variables and metavariables whose names avoid given forbidden ones. The
 * define functions first ask GlobalSig for conflicting current entries (bad_currents, bad_in_csig)
 * and only then add the entry, reporting a conflict as a Signatureerror or as a message string.
 * The fresh-name functions trim the requested name to a base and then append a running number
 * until the symbol is free. The variable generators share a PrefixMap, which records the names
 * handed out and the type and flexibility tied to each prefix, so the names made in one list stay
 * distinct. setcurrentsig empties the global signature before refilling it from a Signature.
 */
package kiv.signature

import kiv.expr._
import kiv.mvmatch._
import kiv.printer.Prettyprint._
import kiv.prog.Proc
import kiv.rewrite.InstallCode
import kiv.spec.Spec
import kiv.util._

import collection.mutable.HashSet

// Definitions of signature functions
object DefNewSig {

  
  /**
   * Returns the first variable of vars that clashes, or None. A prefix clashes when it is bound to
   * two different pairs of type and flexibility. The map is seeded from the prefix variables of
   * defvars, so vars must agree with those as well as with each other.
   */
  def consistent(vars : List[Xov], defvars : List[Xov]) : Option[Xov] = {
      val prefix_to_typflex : collection.mutable.HashMap[Symbol, (Type, Boolean)] =
  	new collection.mutable.HashMap[Symbol, (Type, Boolean)]()
      
      //globals get added in the beginning
      defvars.foreach( (v) => {
	val pfxv = v.prefixvar
	prefix_to_typflex += (pfxv.xovsym -> (v.typ, v.flexiblep))
      })
      
      //for each var check that prefix and actual var with same prefix have same type and flexibility
      vars.foreach( (v) => {
	//wrt to the current signature, the var should either have no bad current entries, or v should be the only entry
	val bad1 = GlobalSig.bad_currents(v) 
	// A return inside the foreach closure leaves consistent itself, so the first clash ends the
	// scan. The variable counts as fine when it has no conflicting entries, or when its only one
	// is the variable itself.
	if(!bad1.isEmpty && bad1 != List(v)) return Some(v) 

	val pfxv = v.prefixvar
	val pfxsym = pfxv.xovsym
	val symbol = v.xovsym
	// The prefix variable is checked against the signature on its own only when its symbol differs
	// from the variable's symbol.
	if(pfxsym != symbol){
	  val bad2 = GlobalSig.bad_currents(pfxv) 
	  //wrt to the current signature, the prefixvar should either have no bad current entries, or pfxv should be the only entry
	  if(!bad2.isEmpty && bad2 != List(pfxv)) return Some(v) 
	}
	/**
	 * The first variable seen with a prefix fixes that prefix's pair. A later variable with the
	 * same prefix but another type or flexibility is returned as the clash.
	 */
	val opttypflex = prefix_to_typflex.get(pfxsym)
	if(!opttypflex.isEmpty && opttypflex.get != (v.typ, v.flexiblep)) return Some(v) 	
        else prefix_to_typflex += (pfxsym -> (v.typ, v.flexiblep))
      })
      // Reached only when every variable passed all three checks.
      return None
    }
    

  //Is sym the id of a metavariable, i.e. its name is not "", starts with "$" and is longer than "$"
  def is_mv(sym : Symbol) : Boolean = {
    // For example "" and "$" give false, and "$x" gives true.
    val str = sym.name
    return (str != "" && str(0) == '$' && str.length != 1)
  }

  // Returns, in order, whatever add_cached_entry gives back for each entry, so callers should use
  // the result rather than their own input objects.
  def add_sig_entries[A <: Sigentry](entries: List[A]): List[A] =
    entries.map(GlobalSig.add_cached_entry(_))

  def print_error_entries(entries : List[Sigentry]) : List[String] =
    entries.map(_.print_error_entry)

  @scala.annotation.tailrec
  def add_current_entries(entries: List[Sigentry]): List[String] = {
    if(!GlobalSig.current_sig_defined.value)
      System.err.println("Warning: add_current_entries called when current sig is not defined.")
    if (entries == Nil)
      Nil
    else {
      val entry = entries.head
      val sym = entry.entrysym
      val bad = GlobalSig.bad_currents(entry)
      // An entry conflicts when bad_currents is non-empty and is not exactly the list holding this
      // entry.
      if (!bad.isEmpty && bad != List(entry))
        List(lformat("~A has current entries ~%~{~A~^~%~}~2%~\n                          in the signature and cannot be overloaded with~%~A~2%", 
                     sym, print_error_entries(GlobalSig.current_sig_entries(sym)), entry.print_error_entry))
      else {
        GlobalSig.add_current_entry(entry)
        add_current_entries(entries.tail)
      }
    }
  }

  @scala.annotation.tailrec
  def add_csig_entries(entries: List[Sigentry], csig : Currentsig): List[String] = {
    if (entries == Nil)
      Nil
    else {
      val entry = entries.head
      val sym = entry.entrysym
      val bad = GlobalSig.bad_in_csig(entry, csig)
      if (!bad.isEmpty && bad != List(entry))
        List(lformat("~A has current entries ~%~{~A~^~%~}~2%~\n                          in the signature and cannot be overloaded with~%~A~2%", 
                     sym, print_error_entries(csig.getOrDefault(sym, List())), entry.print_error_entry))
      else {
        GlobalSig.add_csig_entry(entry,csig)
        add_csig_entries(entries.tail, csig)
      }
    }
  }

  //This method does not check whether the added entries are okay, nor does it
  //remove any possible old entries, so please use with care, e.g., only upon
  //a fresh entries created with the same symbols.
  def add_csig_entries_unchecked(entries: List[Sigentry], csig : Currentsig){
    entries.foreach( (x) =>  GlobalSig.add_csig_entry_unchecked(x,csig)) 
  }

  // Throws Signatureerror for a metavariable name. add_current_entry gives None on a conflict,
  // which is also turned into a Signatureerror. On success the stored TyCo is converted, so the
  // result comes from the signature's own entry.
  def defsort(sym : Symbol) : Type =  {
    if(DefNewSig.is_mv(sym)) 
      throw new Signatureerror(List(lformat("Metavariable ~A not definable as sort",sym)))
    val entry = new TyCo(sym, 0)
    val res = GlobalSig.add_current_entry(entry)
    if (res.isDefined) res.get.asInstanceOf[TyCo].toType
    else throw new Signatureerror(List(lformat("~A has current entries ~%~A~%in the signature and cannot ~\n                           be overloaded with~%~A~2%",
					       sym, print_error_entries(GlobalSig.current_sig_entries(sym)), entry.print_error_entry)))
  }

  // True when sym is already declared as a sort in the current signature.
  def sortsymp(sym : Symbol) : Boolean =
    GlobalSig.current_sig_entries(sym).exists(_.isInstanceOf[TyCo])

  // Declares a total operation, since the domain is None. Metavariable names and conflicts throw
  // Signatureerror, and on success it returns the Op stored in the signature.
  def defop(sym : Symbol, typ : Type, prio : Int) : Op = {
    if(DefNewSig.is_mv(sym)) 
      throw new Signatureerror(List(lformat("Metavariable ~A not definable as operation",sym)))
    val entry = new Op(sym, typ, prio, None)
    val res = GlobalSig.add_current_entry(entry)
    if (res.isDefined) res.get.asInstanceOf[Op]
    else throw new Signatureerror(List(lformat("~A has current entries ~%~A~%in the signature and cannot ~\n                           be overloaded with~%~A~2%",
					       sym, print_error_entries(GlobalSig.current_sig_entries(sym)), entry.print_error_entry)))
  }

  def opsymp(sym : Symbol) : Boolean =
    GlobalSig.current_sig_entries(sym).exists(_.isInstanceOf[Op])
 
  // Checks two entries: the variable itself and a variable with the same type and flexibility
  // under the symbol that trim_final_digits gives. Both checks run before either entry is added,
  // so an error leaves the signature unchanged.
  def defxov(sym : Symbol, typ : Type, flexp : Boolean) : Xov = {
    if(DefNewSig.is_mv(sym)) 
      throw new Signatureerror(List(lformat("Metavariable ~A not definable as variable",sym)))
    
    val sym0 =  Symbol(StringFct.trim_final_digits(sym.name))
    val entry0 = Xov(sym0, typ, flexp)
    val entry = Xov(sym, typ, flexp)
    val bad = GlobalSig.bad_currents(entry)
    val bad0 = GlobalSig.bad_currents(entry0)

    if (!bad.isEmpty && bad != List(entry))
      throw new Signatureerror(List(lformat("~A has current entries ~%~{~A~^~%~}~%in the signature and cannot ~\n                               be overloaded with~%~A~2%", 
                     sym, print_error_entries(bad), entry.print_error_entry)))
    //the _ variables must have the same type as the non_prefix once, however, other prefixes are okay as well
    if (!bad0.isEmpty && bad0 != List(entry0))
      throw new Signatureerror(List(lformat("~A variable ~A cannot be defined to have type ~A, since ~A has ~\n                                   signature entries ~{~A~^~%~}~%", 
					    sym, typ, if(flexp) "Flexible" else "Static", sym0, print_error_entries(bad0))))

    // The base entry is added first and the requested one second. The result is the stored Xov for
    // sym.
    GlobalSig.add_current_entry(entry0)
    GlobalSig.add_current_entry(entry).get.asInstanceOf[Xov]
  }
    
  def xovsymp(sym : Symbol) : Boolean =
    GlobalSig.current_sig_entries(sym).exists(_.isInstanceOf[Xov])
    
  // Picks a prefix and then a numbered name, and records the result in forbprefixmap. The prefix
  // is the trimmed str if it fits: the map does not tie it to another type or flexibility and,
  // with mk_current, no procedure, operation or other-typed variable uses it. Otherwise the prefix
  // comes from variables of this type, first those in the map and then those in the signature. As
  // a last resort it is a new symbol starting with an underscore.
  def new_xov(str: String, typ: Type, flexp: Boolean, forbprefixmap: PrefixMap, mk_current: Boolean, discardp: Boolean): Xov =  {
   if (mk_current && !GlobalSig.current_sig_defined.value)
     System.err.println("Warning: Calling new_local_xov with mk_current = true, but no defined currentsig")
   val prefix = StringFct.trim_final_digits(str) 
   var sym = Symbol(prefix)
   //check if prefix is compatible with previously generated mapping in forbprefixmap
   //and with the current signature
   if (forbprefixmap.prefix_to_typflex.getOrElse(sym, (typ, flexp)) == (typ, flexp) && //entry corresponds to entry in forbprefixmap
       (!mk_current || !GlobalSig.current_sig_entries(sym).exists({case _: Proc | _ : Op => true
								 case s : Xov => (s.typ ne typ) || s.flexiblep != flexp
								 case _ => false}))) {
     // Discard mode gives up the requested prefix in favour of the prefix of an existing variable
     // of the same type and flexibility. It does so only when the map and the signature have no
     // variable under the requested prefix.
     if(discardp && (! forbprefixmap.prefix_to_typflex.contains(sym)) &&  //discard is wanted, no occurrence of sym in forbprefixmap,
	(!mk_current || GlobalSig.current_sig_entries(sym).forall(!_.isInstanceOf[Xov])) && //no xov entries for sym in our signature, and
	(forbprefixmap.typflex_to_prefixes.get(typ,flexp) != None ||  // forbprefixmap has prefixes for this type or
	  (mk_current && GlobalSig.current_vars_of_type(typ, flexp) != Nil)) // the signature has variables of this type
     ) 
       sym = forbprefixmap.typflex_to_prefixes.get(typ,flexp).getOrElse(GlobalSig.current_vars_of_type(typ, flexp)).head.xovsym  //choose prefix of a var with this type as new sym 
     else{
       // When the untrimmed name is neither forbidden nor used by anything other than variables
       // and sorts, it is returned directly and skips the numbering loop. Otherwise control falls
       // through to the loop with sym still equal to the trimmed prefix.
       val sym0 = Symbol(str)
       if(!forbprefixmap.xovsyms.contains(sym0) && (!mk_current || GlobalSig.current_sig_entries(sym0).forall({case _ : Xov | _ : TyCo => true case _ => false}))) {
	 val xov = new Xov(sym0, typ, flexp)
	 forbprefixmap.addforbidden(xov)
	 return(GlobalSig.add_cached_entry(xov))
       }}}
   else { //sym is not compatible, look for another prefix of a variable with this type
   //check that we do not have any bad old entries
     val okpfxsyms = forbprefixmap.typflex_to_prefixes.getOrElse((typ,flexp), List()).map(_.xovsym) 
     val optsym = okpfxsyms.find(okpfxsym => 
       {val curentries = if(mk_current) GlobalSig.current_sig_entries(okpfxsym) else List()
	val illegalnotok = curentries.exists({case s : Xov => (s.typ ne typ) || s.flexiblep != flexp case _ => false})
	if (illegalnotok) System.err.println("Internal error: Prefix "+okpfxsym.name+
	                                     " of forbidden "+(if(flexp) " flexible " else "")+
					     "variable with type "+typ+
					     "is incompatible with current signature")
	!illegalnotok})
     if(!optsym.isEmpty) sym = optsym.get
     else{
       //we must change the prefix
       val okpfxsyms = GlobalSig.current_vars_of_type(typ, flexp).map(_.xovsym) 
       val optsym = okpfxsyms.find(okpfxsym => 
	 {
	   val illegalnotok = GlobalSig.current_sig_entries(okpfxsym).exists({case _: Proc | _ : Op => true case s : Xov => s.typ != typ || s.flexiblep != flexp case _ => false})
	   if (illegalnotok) System.err.println("Internal error: Prefix "+okpfxsym+
						" of toplevel "+(if(flexp) " flexible " else "")+
						"variable with type "+typ+
						"is incompatible with forbidden variables")
	   !illegalnotok
	 })
       if(!optsym.isEmpty) sym = optsym.get
       else{
	 //we are in a new prefix situation, sym = str is thus a new identifier
	 //that is not in the old signature. It does not necessarily live in our new sig, since
	 //we have forbidden prefixes
	 sym = Symbol("_"+prefix)
	 var m = 0
	 while(forbprefixmap.prefix_to_typflex.getOrElse(sym, (typ, flexp)) != (typ, flexp) ||
	     GlobalSig.current_sig_entries(sym).exists({case _: Proc | _ : Op => true case s : Xov => s.typ != typ case _ => false})){
	       sym = Symbol("_"+StringFct.princ_num_to_string(m)+prefix)
	       m = m + 1
	     }
	 val pfxv0 = OpXovConstrs.mkcachedxov(sym, typ, flexp)
	 // Registers the new prefix variable in the map, so later calls with the same type and
	 // flexibility can reuse the prefix.
	 forbprefixmap.addpfxvar(pfxv0)
       }
     }
   }
   // The bare prefix is tried first. While it is forbidden, or with mk_current used by anything
   // other than a variable or sort, the number m is appended, counting from 0. For example, if "x"
   // and "x0" are taken the result is "x1".
   var m = 0
   val pfx = sym.name
   //check for a running suffix at end
   while ( (forbprefixmap.xovsyms.contains(sym) || 
     (mk_current && 
     GlobalSig.current_sig_entries(sym).exists({case _: Xov | _ : TyCo => false case _ => true}))))
     {
     sym = Symbol(pfx +StringFct.princ_num_to_string(m))
     m = m + 1
   }
   val xov = OpXovConstrs.mkcachedxov(sym, typ, flexp)
   // Marks the result as forbidden, so the next call on the same map cannot return the same
   // symbol.
   forbprefixmap.addforbidden(xov)
   return(xov)  
 }
  
  // Drops a leading "$" and trailing digits, then numbers the prefix until the symbol is not in
  // forbiddensyms. The set is not updated here, so repeated calls with the same set can give the
  // same result.
  def new_tyov(str : String, forbiddensyms : HashSet[Symbol]) : TyOv = {
   
    val prefix = StringFct.trim_final_digits(StringFct.string_left_trim("$", str)) 
    var sym = Symbol(prefix) 
    var n = 0
    while(forbiddensyms.contains(sym)) {
      sym = Symbol(prefix + StringFct.princ_num_to_string(n))
      n += 1
    }
    Type.mktyov(sym)
  }

  
  
  def newtyov(tyov : TyOv, forbiddentyovs : List[TyOv]) : TyOv = {
    val forbiddentyovsyms : HashSet[Symbol] = new HashSet[Symbol]()
    // Only the top-level symbol of each forbidden type variable is collected.
    for(x<-forbiddentyovs) forbiddentyovsyms += x.typevarsym //should never have non-toplevel type variables
    new_tyov(tyov.typevarsym.name, forbiddentyovsyms)
  }


  // A variable keeps its own name and type as the starting point. Any other expression gets a new
  // variable chosen only from its type.
  def newxov_for_expr(expr : Expr, flexp : Boolean, patxovs : List[Xov],
		      forbiddenxovs : List[Xov], mk_current : Boolean = true) : Xov =
    expr match {case Xov(sym,typ,_) =>
                   newxov(sym.name,typ,flexp,patxovs,forbiddenxovs, mk_current)
      case _ => Variables.get_new_var_for_type(expr.typ, flexp, forbiddenxovs, forbiddenxovs, mk_current)
                    
    }

  // Each call builds a fresh PrefixMap, so separate calls see each other's results only through
  // forbiddenxovs.
  def newxov(str:String, typ:Type, flexp:Boolean, patxovs : List[Xov], forbiddenxovs : List[Xov], mk_current : Boolean, discardp : Boolean = false) =
    new_xov(str, typ, flexp, new PrefixMap(patxovs, forbiddenxovs), mk_current, discardp)

  // One map is threaded through the whole list, so each generated name is forbidden for the ones
  // after it. The recursion is not tail-recursive, so its depth equals the list length.
  def new_xov_list_loop(xovli: List[Xov], forbprefixmap : PrefixMap, mk_current : Boolean, discardp : Boolean): List[Xov] =
    if (xovli==Nil) Nil
    else {
      val firstxov = xovli.head
      val newvar = new_xov(firstxov, forbprefixmap, mk_current, discardp) 
      newvar ::  new_xov_list_loop(xovli.tail,forbprefixmap, mk_current, discardp)
    }

  // Keeps the variable's own flexibility, unlike the static and flexible loops below.
  def new_xov(x : Xov, forbprefixmap : PrefixMap, mk_current : Boolean, discardp : Boolean) : Xov =
    x match {case Xov(sym, typ, flexp) => new_xov(sym.name, typ, flexp, forbprefixmap, mk_current, discardp)}

  def new_static_xov_list_loop(xovli: List[Xov], forbprefixmap : PrefixMap, discardp : Boolean): List[Xov] = {
    if (xovli == Nil) Nil
    else {
      val firstxov = xovli.head
      // Lowercases the old name and forces a static variable checked against the current
      // signature.
      val newvar = new_xov(firstxov.xovsym.name.toLowerCase, firstxov.typ, false, forbprefixmap, true, discardp)
      newvar :: new_static_xov_list_loop(xovli.tail,forbprefixmap, discardp)
    }
  }
    
  def new_flexible_xov_list_loop(xovli : List[Xov], forbprefixmap : PrefixMap, discardp : Boolean): List[Xov] = {
      if (xovli == Nil) Nil
      else {
	val firstxov = xovli.head
	/**
	 * Same as the static loop, but every result is flexible.
	 */
	val newvar = new_xov(firstxov.xovsym.name.toLowerCase,firstxov.typ, true, forbprefixmap, true, discardp)
	newvar :: new_flexible_xov_list_loop(xovli.tail,forbprefixmap, discardp)
      }
    }

   // Starts from a new map built from pats and forbs. The overload taking a PrefixMap lets a
   // caller carry one map across several lists.
   def new_xov_list(xovli : List[Xov], pats : List[Xov], forbs : List[Xov], mk_current : Boolean, discardp : Boolean = false) : List[Xov] =   
     new_xov_list_loop(xovli, new PrefixMap(pats, forbs), mk_current, discardp)
 
  def new_static_xov_list(xovli : List[Xov], pats : List[Xov], forbs : List[Xov], discardp : Boolean = false) : List[Xov] = 
    new_static_xov_list_loop(xovli, new PrefixMap(pats, forbs), discardp)

  def new_flexible_xov_list(xovli : List[Xov], pats : List[Xov], forbs : List[Xov], discardp : Boolean = false) : List[Xov] =
    new_flexible_xov_list_loop(xovli, new PrefixMap(pats, forbs), discardp)

  def new_xov_list(xovli : List[Xov], forbprefixmap : PrefixMap, mk_current : Boolean, discardp : Boolean) : List[Xov] =   
    new_xov_list_loop(xovli, forbprefixmap, mk_current, discardp)
 

  // True when sym names a procedure in the current signature.
  def procsymp(sym : Symbol) : Boolean =
    GlobalSig.current_sig_entries(sym).exists(_.isInstanceOf[Proc])

    
  @scala.annotation.tailrec
  def newxmv_loop(prefix:String, n:Int, typ:Type, mflexp:Boolean, mrigp:Boolean, forbiddensyms:List[Symbol]):Xmv = {
    // Tries prefix followed by n, n+1 and so on until the symbol is not forbidden. Only the free
    // candidate is registered, through add_cached_entry.
    val prefixsym = Symbol(StringFct.concat(List(prefix,StringFct.princ_num_to_string(n))))
    val never_return_it_entry = Xmv(prefixsym,typ, mflexp, mrigp)
    if (!(forbiddensyms.contains(prefixsym))) 
      {GlobalSig.add_cached_entry(never_return_it_entry)}
    else 
      newxmv_loop(prefix, n+1, typ, mflexp, mrigp, forbiddensyms)
  }

  def newxmv1(str:String,typ:Type, mflexp:Boolean, mrigp:Boolean,forbiddensyms:List[Symbol]) : Xmv = {
    // Normalises str to "$" plus its base, with leading "$" signs and trailing digits removed, and
    // tries it without a number first. If that is forbidden, numbering starts at 0, so "$x3" with
    // "$x" forbidden tries "$x0" next.
    val prefix = StringFct.concat(List("$",StringFct.trim_final_digits(StringFct.string_left_trim("$", str))))
    val prefixsym = Symbol(prefix)
    val never_return_it_entry = Xmv(prefixsym,typ, mflexp, mrigp)
    if (!(forbiddensyms.contains(prefixsym))) 
      {GlobalSig.add_cached_entry(never_return_it_entry)}
    else 
      newxmv_loop(prefix, 0, typ, mflexp, mrigp,forbiddensyms)
  }

  def newxmv(str:String,typ:Type, mflexp:Boolean, mrigp:Boolean,forbiddens:List[PatExpr]) : Xmv = 
    // Forbidden patterns count only by their symbol, whatever kind of metavariable they are.
    newxmv1(str, typ, mflexp, mrigp,forbiddens.map(_.xov_xmv_termmv_sym))

  /** newtermmv_loop etc implement an ongoing nat numbering scheme for $A0, $A1, ...
   and newtermmv implements one for $A etc.
    */

  @scala.annotation.tailrec
  def newtermmv_loop(prefix:String, n:Int, typ:Type, mflexp:Boolean, mrigp:Boolean, forbiddensyms:List[Symbol]):Termmv = {
    val prefixsym = Symbol(StringFct.concat(List(prefix,StringFct.princ_num_to_string(n))))
    val never_return_it_entry = Termmv(prefixsym,typ, mflexp, mrigp)
    if (!(forbiddensyms.contains(prefixsym))) 
      {GlobalSig.add_cached_entry(never_return_it_entry)}
    else 
      newtermmv_loop(prefix, n+1, typ, mflexp, mrigp, forbiddensyms)
  }

  // Same naming scheme as newxmv1, for term metavariables.
  def newtermmv1(str:String,typ:Type, mflexp:Boolean, mrigp:Boolean, forbiddensyms:List[Symbol]) : Termmv = {
    val prefix = StringFct.concat(List("$",StringFct.trim_final_digits(StringFct.string_left_trim("$", str))))
    val prefixsym = Symbol(prefix)
    val never_return_it_entry = Termmv(prefixsym,typ, mflexp, mrigp)
    if (!(forbiddensyms.contains(prefixsym))) 
      {GlobalSig.add_cached_entry(never_return_it_entry)}
    else 
      newtermmv_loop(prefix, 0, typ, mflexp, mrigp,forbiddensyms)
  }

  def newtermmv(str:String,typ:Type, mflexp:Boolean, mrigp:Boolean, forbiddens:List[PatExpr]) : Termmv = 
    newtermmv1(str, typ, mflexp, mrigp, forbiddens.map(_.xov_xmv_termmv_sym))

  @scala.annotation.tailrec
  def newexprmv_loop(prefix:String, n:Int, typ:Type, forbiddensyms:List[Symbol]):Exprmv = {
    val prefixsym = Symbol(StringFct.concat(List(prefix,StringFct.princ_num_to_string(n))))
    val never_return_it_entry = Exprmv(prefixsym,typ)
    if (!(forbiddensyms.contains(prefixsym))) 
      {GlobalSig.add_cached_entry(never_return_it_entry)}
    else 
      newexprmv_loop(prefix, n+1, typ, forbiddensyms)
  }

  // Unsuffixed "$" prefix first, then the numbering loop from 0.
  def newexprmv1(str:String,typ:Type, forbiddensyms:List[Symbol]) : Exprmv = {
    val prefix = StringFct.concat(List("$",StringFct.trim_final_digits(StringFct.string_left_trim("$", str))))
    val prefixsym = Symbol(prefix)
    val never_return_it_entry = Exprmv(prefixsym,typ)
    if (!(forbiddensyms.contains(prefixsym))) 
      {GlobalSig.add_cached_entry(never_return_it_entry)}
    else 
      newexprmv_loop(prefix, 0, typ, forbiddensyms)
  }

  def newexprmv(str:String,typ:Type, forbiddens:List[PatExpr]) : Exprmv = 
    newexprmv1(str, typ, forbiddens.map(_.xov_xmv_termmv_sym))

  
  // Empties the global signature before addsig refills it, so no entries from the earlier
  // signature survive. The two InstallCode flags are raised so that code watching them can tell
  // the signature has changed.
  def setcurrentsig(sig : Signature) : Unit = {
    GlobalSig.reset_signature();
    InstallCode.rw_currsig_changed = true;
    InstallCode.fw_currsig_changed = true;
    sig.addsig()
  }

 //sets the current signature to the signature of spec and returns spec
  def setcurrentspecsig(spec:Spec) : Spec = {
    setcurrentsig(spec.specsignature);
    spec
  }

}
