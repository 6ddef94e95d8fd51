package kiv.expr

import kiv.gui.DialogFct
import kiv.rewrite.{Matcher, Rewriter}
import kiv.signature.GlobalSig
import kiv.simplifier.{Anysimpl, Csimprule, Forwardsimpl, Predsimpl}
import kiv.util.{Basicfuns, KIVDynamicVariable, Primitive, Typeerror, Usererror}
import scala.collection.mutable.ListBuffer

/* matcher: the instantiation of the pattern variables.
   tymatcher: the instantiation of the type variables.
   acirules: the rules used to decide equality modulo AC.
   closing: reset when only a weak match was possible.
   rcoords: the matched objects, stored in reverse order.
   topleftargs, toprightargs: the top level arguments left and right of the matched part.
 */
case class ACImatch(val matcher: Map[Xov,Expr], val tymatcher: Map[TyOv,Type], val acirules: List[Csimprule], 
                    var closing: Boolean = true, val rcoords: List[Expr] = Nil,
                    val topleftargs: List[Expr] = null, val toprightargs: List[Expr] = null) {
     /**
      * Returns a copy with acirule in front of acirules; matchACIbottomtest later adds these rules
      * to the used-rule record when a rewrite succeeds.
      */
     def pushur(acirule: Csimprule) = ACImatch(matcher, tymatcher, acirule :: acirules,closing,rcoords,
                                               topleftargs,toprightargs)
     /**
      * Same as pushur for a list, with acirus keeping its order ahead of the existing rules; e.g.
      * pushurs(List(c,a)) on rules r gives c, a, r.
      */
     def pushurs(acirus : List[Csimprule]) = ACImatch(matcher, tymatcher, acirus ::: acirules,closing,rcoords,
                                                      topleftargs,toprightargs)
}

object ACImatch {
  import ACIStream._
  import Primitive._
  import Basicfuns._

  /**
   * Weak matching switch, set through resetACIargs: when true, succ and +1 are related, equation
   * arguments may swap without a rule, bound variables accept some function-variable cases, and
   * program conjunctions may be matched loosely.
   */
  val weak_acimatch_allowed = new KIVDynamicVariable[Boolean](false)

  /**
   * When false, identity elements are ignored: ACIsinglematch_top passes a reserve of 0, and both
   * the identity shortcut for bound variables and the identity-aware needed-argument count in
   * ACIsinglematch are skipped.
   */
  var tryid = false

  // AC arguments that still have to be matched after the current match
  private val todoACargs = new KIVDynamicVariable[ListBuffer[ACarg]](ListBuffer())

  /**
   * Queues acarg for deferred matching while cont runs: a new buffer with acarg appended is
   * installed, cont is called, and the previous buffer is put back before returning.
   */
  def withaddedACarg(acimatch: ACImatch, acarg: ACarg, cont: ACImatch => ACIStream): ACIStream = {
    val oldacargs = todoACargs.value
    todoACargs.value = oldacargs :+ acarg
    val res = cont(acimatch)
    todoACargs.value = oldacargs
    res
  }
  /**
   * Snapshot of the queued AC arguments, read by initcont once the non-AC structure of a pattern
   * has matched.
   */
  def getACargs = todoACargs.value.toList

  /**
   * Prepares a new match by setting the weak-matching mode and emptying the AC queue, so queued
   * arguments from an earlier match cannot leak in; the public match functions such as
   * acimatch_expr call it first.
   */
  def resetACIargs(weak_match_allowed: Boolean) {
    weak_acimatch_allowed.value = weak_match_allowed
    todoACargs.value = ListBuffer()
  }

  def matchACIbottomtest(rwmatcher: Matcher, simp: Anysimpl, front : Boolean, top: Boolean) : Expr = {
    // Maps the keys of rwmatcher.subst from normalized variables back to the rule's variables: the
    // position of a key in simp.renlist selects the variable at the same position in simp.varlist,
    // and a key missing from renlist raises a Typeerror.
    val initsubst : Map[Xov,Expr] = rwmatcher.subst.map(xt => {
      val ix = indexOf_eq(simp.renlist,xt._1)
      if (ix == -1) 
        throw Typeerror(List("Internal error in Rewriter: Could not find normalized variable " + 
                    xt._1.xovsym.name + " in renaming"))
      else (simp.varlist(ix),xt._2)
    })
    val inittysubst: Map[TyOv,Type] = rwmatcher.tysubst
    // The rule's AC function symbols, with their types instantiated when the type substitution is
    // non-empty.
    val symbols : List[InstOp] = if (inittysubst.isEmpty) simp.acargs.map(_.fct.asInstanceOf[InstOp]) 
	else simp.acargs.map(e => InstOp(e.fct.rawop,e.fct.typ.typesubst(inittysubst)))
    // Each AC pattern application's arguments, flattened by its own operation.
    val patternlist : List[List[Expr]] = simp.acargs.map(e => e.fct.rawop.flatten_op(e.termlist))
    val init_expenv = rwmatcher.expenv
    val init_usedenv = init_expenv.env_used
    // Copy of the used-rule record, taken before any candidate is tried; writeback restores it
    // after each failing candidate so rejected attempts leave no trace.
    val save_usedenv = init_usedenv.copy()
    val (stream,acirules) : (ACIStream,List[Csimprule]) = 
      if (patternlist.isEmpty) {
	val initacimatch = ACImatch(initsubst,inittysubst,Nil,rcoords = rwmatcher.rcoords)
	(initacimatch #:: ACINil, Nil)
      }
      else {
	val acsym1 :: acsymbols1 = symbols
	val pargs1 :: patternli1 = patternlist
	val acargs1 :: argsli1 = rwmatcher.argslist
	/**
	 * One ACarg per remaining AC symbol, combining its instantiated symbol, flattened patterns,
	 * concrete arguments and the operation's assoc and optional comm rules; these are matched
	 * after the first symbol has consumed its arguments.
	 */
	val todo : List[ACarg] = Map3((instop: InstOp, pargs: List[Expr], cargs: List[Expr]) =>
	                               ACarg(instop,pargs,cargs,
				       instop.rawop.is_assocp.get.asInstanceOf[Csimprule],instop.rawop.is_commp),
				      acsymbols1,patternli1,argsli1)  
	val (assoc: Csimprule,comm: Option[Csimprule]) = 
	  (acsym1.is_assocp.get.asInstanceOf[Csimprule],acsym1.is_commp) 
	val initacimatch = ACImatch(initsubst,inittysubst,Nil,rcoords = rwmatcher.rcoords)
	/**
	 * The first AC symbol is matched with front and top. For a non-commutative symbol the match
	 * may start after a prefix of arguments, and the leftovers are kept in topleftargs and
	 * toprightargs for Rewriter.rhs.
	 */
	val stream = ACIsinglematch_top(initacimatch,todo,acargs1,acsym1,pargs1,assoc,comm,front,top) 
	(stream,if (comm.isEmpty) List(assoc) else List(comm.get,assoc))
      }
    // Iterating the lazy stream computes candidates one at a time; the return on success ends the
    // loop, so later alternatives are never built.
    for(acimatch <- stream) {
      val (subst,tysubst,coords) = 
	(acimatch.matcher,acimatch.tymatcher,acimatch.rcoords.reverse)
      val res : Expr = simp match {
        case predsimpl: Predsimpl => 
          val (new_subst,new_tysubst) = Rewriter.testRewriteSideConds(predsimpl,subst,tysubst,init_expenv)
          // A null substitution from testRewriteSideConds means the side conditions failed for
          // this candidate.
          if (new_subst == null) null 
          else {
            DialogFct.check_stop_overflow(rwmatcher.topop)
            rwmatcher.expenv.env_used.pushur(predsimpl.csimprule)
            Rewriter.rhs(predsimpl,new_subst,new_tysubst,coords,init_expenv,rwmatcher.topargs,(acimatch.topleftargs,acimatch.toprightargs))
          }
        case forwardsimpl: Forwardsimpl => Rewriter.applyForwardsimpl(forwardsimpl,subst,tysubst,init_expenv)
      }            
      // The outer AC rules go before the candidate's own rules, and usedrulno grows by their total
      // number.
      if (res != null) {
	val allacirules = acirules ::: acimatch.acirules
	init_usedenv.usedrules = allacirules ::: init_usedenv.usedrules
	init_usedenv.usedrulno = init_usedenv.usedrulno + allacirules.length
	return res
      }
      // Undoes whatever the failed candidate recorded in the used-rule environment before the next
      // one is tried.
      rwmatcher.expenv.env_used.writeback(save_usedenv)
    }
    null //report failure
  } 

  // Counts the pattern elements that are not variables, plus the bound variables whose value is
  // not a constant of the operation idop; unbound variables count 0. Example: patterns a, x, y
  // with x bound to the idop constant and y unbound give 1.
  def nonidlen(pats: List[Expr], idop: NumOp, subst: Map[Xov,Expr]) : Int =  
    pats.count {
      case x: Xov =>
	val optmat = subst.get(x)
	if (optmat.isDefined) !(optmat.get.instopp && optmat.get.rawop == idop) else false
      case _ => true
    }

  // Starts matching the flattened patterns patternli against the concrete arguments acargs of one
  // AC symbol. Without identity handling, more patterns than arguments yield no match and the
  // reserve is 0. When tryid is set and acsym has an identity, the reserve is nonidlen of the
  // patterns minus the argument count, and a negative value ends the search.
  def ACIsinglematch_top(acimatch: ACImatch, todo: List[ACarg], acargs: List[Expr], 
   	                acsym: InstOp, patternli: List[Expr], assoc: Csimprule, comm: Option[Csimprule],
		        front: Boolean, top: Boolean) : ACIStream = { 
    val optid = if (tryid) acsym.has_idp else None
    if (optid.isEmpty) 
      if (patternli.length <= acargs.length) 
        ACIsinglematch(acimatch,todo,acargs,acsym,patternli,assoc,comm,0,front,top)
      else ACINil
    else {
      val idop = optid.get._1
      val idreserve = nonidlen(patternli,idop,acimatch.matcher) - acargs.length
      if (idreserve >= 0) 
        ACIsinglematch(acimatch,todo,acargs,acsym,patternli,assoc,comm,idreserve,front,top)
      else ACINil
    }
  }

  def ACIsinglematch(acimatch: ACImatch, todo: List[ACarg], acargs: List[Expr], 
   	             acsym: InstOp, patternli: List[Expr], assoc: Csimprule, comm: Option[Csimprule],
 	             idreserve: Int, front : Boolean, top: Boolean) : ACIStream = {   
    val has_idp = acsym.has_idp
    // consistency check of the identity reserve
    val newidreserve2 = if (has_idp.nonEmpty) nonidlen(patternli,has_idp.get._1,acimatch.matcher) - acargs.length else 0
    if (idreserve != newidreserve2) {
      val zz = 1
    }
    // All patterns are consumed; at top level the remaining arguments, possibly Nil, are stored as
    // toprightargs instead of causing failure.
    if (patternli.isEmpty) 
      if (top) {
	val (left,right) = (acimatch.topleftargs,acimatch.toprightargs)
	// Consistency rules of the top-level split: toprightargs is set once, an associative-only
	// symbol must already have topleftargs from the front search, and a commutative one must have
	// none.
	if (right != null) throw Typeerror(List("toprightargs already defined when setting toprightargs"))
	if (left == null && comm.isEmpty) throw Typeerror(List("no topleftargs when setting toprightargs for ass. sym"))
	if (left != null && comm.isDefined) throw Typeerror(List("topleftargs defined when setting toprightargs for AC sym"))
        val acimatch0 = acimatch.copy(toprightargs = acargs)
	// After the top symbol is done, the next queued AC argument is matched with front and top off,
	// after its comm rule (if any) and its assoc rule are pushed.
	todo match {
	  case acarg :: todotail => 
	    val imatch = if (acarg.commp.isEmpty) acimatch0.pushur(acarg.assoc) else acimatch0.pushurs(List(acarg.commp.get,acarg.assoc))
	    val res = ACIsinglematch_top(imatch,todotail,acarg.cargs,acarg.instop,acarg.pargs,acarg.assoc,acarg.commp,false,false)
	    res
	  case Nil => 
	    val res = ACIStream.one(acimatch0) 
	    res
	}
      }
      else 
        // Below top level every argument must be consumed by some pattern, so leftover arguments
        // mean no match.
        if (acargs != Nil) ACINil
        else 
          todo match {
	    case acarg :: resttodo => 
              val imatch = if (acarg.commp.isEmpty) acimatch.pushur(acarg.assoc) else acimatch.pushurs(List(acarg.commp.get,acarg.assoc))
	      val res = ACIsinglematch_top(imatch,resttodo,acarg.cargs,acarg.instop,acarg.pargs,acarg.assoc,acarg.commp,false,false)
              res
            case Nil => 
              val res = ACIStream.one(acimatch) 
              res
          }
    else 
    patternli match {
      case pat :: new_patternli => 
        // Dispatches on the first pattern's kind. Each matcher removes what it consumed and calls
        // back into ACIsinglematch for new_patternli. Numexpr patterns that are not variables, and
        // unknown kinds, raise a Usererror.
        def fun0(acimatch1: ACImatch,new_acargs: List[Expr]) : ACIStream = {
          val finalres = pat match {
            case instop: InstOp =>
              ACIsinglematch_op(acimatch1,todo,instop,new_acargs,acsym,new_patternli,assoc,comm,
                                idreserve,top)      
            case ap: Ap =>
              ACIsinglematch_ap(acimatch1,todo,ap,new_acargs,acsym,new_patternli,assoc,comm,
                                idreserve,top)
            case xov: Xov =>
              ACIsinglematch_xov(acimatch1,todo,xov,false,new_acargs,acsym,
                                 new_patternli,assoc,comm,idreserve,top)
	    case Numexpr(pate: Expr) if pate.xovp =>
              ACIsinglematch_numxov(acimatch1,todo,pate.asInstanceOf[Xov],new_acargs,acsym,
                                    new_patternli,assoc,comm,idreserve,top)
	    case OldXov(patx) =>
              ACIsinglematch_xov(acimatch1,todo,patx,true,new_acargs,acsym,new_patternli,
                                 assoc,comm,idreserve,top)
            case Numexpr(_) => throw Usererror(List("Nonvariable numeral pattern found in ACmatching"))
            case _ => throw Usererror(List("Unknown pattern in ACmatching"))
          }
          finalres
        }
        // For an associative but not commutative symbol with front set, the match may begin at any
        // argument, and the skipped prefix becomes topleftargs. Starts are limited so that at
        // least neededargno arguments remain: with 5 arguments and 2 patterns, len is 4, and
        // starts 0 to 3 leave 5, 4, 3 or 2 arguments.
        if (front && !comm.isDefined) {
	  if (acimatch.topleftargs != null) throw Typeerror(List("Unexpected overwrite of topleftargs"))
	  if (acimatch.toprightargs != null) throw Typeerror(List("toprightargs already defined when setting toprightargs"))
          val has_idp = if (tryid) acsym.has_idp else None
          val neededargno = if (has_idp.isEmpty) patternli.length else nonidlen(patternli,has_idp.get._1,acimatch.matcher)
          def fun1(new_acargs: List[Expr],left: List[Expr]) : ACIStream = {
            val acimatch1 = acimatch.copy(topleftargs = left)
            fun0(acimatch1,new_acargs)
          }
          loop_thru_start(acargs,acargs.length - (neededargno - 1),fun1) 
        }
        else fun0(acimatch,acargs)
    }
  }

  // Matches each pattern expression against some not yet used concrete expression, in any pairing,
  // removing the chosen one before the next pattern; surplus concrete expressions are ignored.
  def loop_for_expr(pexprs: List[Expr],cexprs: List[Expr],acimatch: ACImatch, 
		    cont: ACImatch => ACIStream) : ACIStream = 
    pexprs match {
      case Nil => cont(acimatch)
      case (pexpr::tlpexprs) =>
        def mycont(cexpr: Expr, rcexprs: List[Expr]) : ACIStream =
	  pexpr.acimtch_expr(cexpr,true,acimatch,acimatch1 => loop_for_expr(tlpexprs,rcexprs,acimatch1,cont))
        loop_for_ap(cexprs,mycont)
    }

  // Calls fun for each split of acargs into a prefix (second argument) and a non-empty rest (first
  // argument), for prefix lengths 0 up to len - 1. Example: a, b, c with len 2 yields (a b c, Nil)
  // and then (b c, a).
  def loop_thru_start(acargs: List[Expr],len: Int,
                    fun: (List[Expr],List[Expr]) => ACIStream) : ACIStream = {
    def loop_thru_start_h(firstn: List[Expr],restn: List[Expr],i: Int) : ACIStream = 
      if (restn.isEmpty || i >= len) ACINil
      else fun(restn,firstn) #::: loop_thru_start_h(firstn :+ restn.head ,restn.tail,i + 1)
    loop_thru_start_h(Nil,acargs,0)
  }

  // Calls fun once for each argument equal to the constant new_acop, passing the other arguments
  // in their original order. Example: a, c, b, c with constant c gives a, b, c and then a, c, b.
  def loop_for_constant(new_acop: InstOp, acargs: List[Expr],fun: List[Expr] => ACIStream) : ACIStream = {
    def loop_for_constant_h(iargs: List[Expr], rargs: List[Expr]) : ACIStream = {
      if (rargs.isEmpty) ACINil
      else 
        rargs match {
	  case acarg :: rargstail => 
	    if (acarg == new_acop) {
	      fun(rargs.tail.reverse_:::(iargs)) #::: loop_for_constant_h(acarg :: iargs,rargstail)
	    }
	    else loop_for_constant_h(acarg :: iargs,rargstail)
	} 
      }
    loop_for_constant_h(Nil,acargs)
  }

  // If cterm applies the same raw operation as patop, matches patop's type against cterm's
  // function type under the current type bindings; otherwise returns None.
  private def add_typesubst_if_instap(acimatch: ACImatch,patop: InstOp,cterm: Expr) : Option[Map[TyOv,Type]] =
    if (cterm.app && cterm.fct.opp && cterm.fct.rawop == patop.rawop)
      patop.typ.mtch_type(cterm.fct.typ,acimatch.tymatcher)
    else None

  // Matches a constant pattern after instantiating its type with the current type bindings. Under
  // a commutative symbol it may match any equal argument, otherwise only the first one; the
  // constant is recorded in rcoords.
  private def ACIsinglematch_op(acimatch: ACImatch, todo: List[ACarg], patiop: InstOp,acargs: List[Expr],
		                  acsym: InstOp, patternli: List[Expr], assoc: Csimprule,
				  commp: Option[Csimprule], idreserve: Int, top: Boolean) : ACIStream = {
    val iop = if (acimatch.tymatcher.isEmpty) patiop
              else InstOp(patiop.rawop,patiop.typ.typesubst(acimatch.tymatcher))
    def fun(restargs: List[Expr]) : ACIStream = {
      val acimatch1 = acimatch.copy(rcoords = iop :: acimatch.rcoords)
      ACIsinglematch(acimatch1,todo,restargs,acsym,patternli,assoc,commp,idreserve,false,top)
    }
    if (commp.isDefined) loop_for_constant(iop,acargs,fun)
    else if (iop == acargs.head) fun(acargs.tail) else ACINil
  }

  // Matches a pattern application inside an AC argument list in one of three ways, by its
  // function: a nested associative operation, a commutative binary operation, or any other
  // function. A commutative outer symbol lets the pattern pick any fitting argument; otherwise it
  // must take the first.
  private def ACIsinglematch_ap(acimatch: ACImatch, todo: List[ACarg], patacap: Ap,acargs: List[Expr],
			          acsym: InstOp, patternli: List[Expr], assoc: Csimprule,
			          commp: Option[Csimprule], idreserve: Int, top: Boolean) : ACIStream = {
    val patfct = patacap.fct
    val (assfct,commfct) = (patfct.is_assocp,patfct.is_commp) 
    if (!acsym.opp) throw Usererror(List("acsym is non-operation in genACIsinglematch_ap"))
    val commacsym = acsym.is_commp
    if (assfct.isDefined) {
      val patop = patfct.asInstanceOf[InstOp]
      val added_patterns = patop.rawop.flatten_op(patacap.termlist) 
      def fun(new_acarg: Expr, rest_acargs: List[Expr]): ACIStream = {
        val opttysubst = add_typesubst_if_instap(acimatch,patop,new_acarg)
        if (opttysubst == None) ACINil else {
    	  val tysubst = opttysubst.get
	  val new_acarglist = patfct.rawop.flatten_a_op(new_acarg.termlist)
    	  val newtodo = ACarg(new_acarg.fct.asInstanceOf[InstOp],added_patterns,
    	                                 new_acarglist,assfct.get.asInstanceOf[Csimprule],commfct)
    	  val acimatch1 = acimatch.copy(rcoords = new_acarg.fct :: new_acarg :: acimatch.rcoords,tymatcher = tysubst)
    	  ACIsinglematch(acimatch1,todo :+ newtodo, rest_acargs,
    		         acsym,patternli,assoc,commp,idreserve,false,top)
        }
      }
      if (commacsym.isDefined) loop_for_ap(acargs,fun)
      else fun(acargs.head,acargs.tail)
    }
    else
      if (commfct.isDefined) { // f(a,b), f commutative
        val patop = patfct.asInstanceOf[InstOp]
        // Tries the argument's two sub-terms in the given order and then swapped with the
        // commutativity rule pushed, concatenating both alternatives lazily.
        def commfun(new_acarg: Expr, new_acargs: List[Expr]): ACIStream = {
          val opttysubst = add_typesubst_if_instap(acimatch,patop,new_acarg)
          if (opttysubst == None) ACINil else {
            val (arg1,arg2) = new_acarg.termlist match {case List(y,z) => (y,z) }
            val acimatch1 = acimatch.copy(rcoords = new_acarg.fct :: new_acarg :: acimatch.rcoords,
                                          tymatcher = opttysubst.get)
            ACIargumentmatch(acimatch1,todo,List(arg1,arg2),
                patacap.termlist,new_acargs,acsym,patternli,assoc,commp,idreserve,top) #::: 
            ACIargumentmatch(acimatch1.pushur(commfct.get),todo,List(arg2,arg1),
              patacap.termlist,new_acargs,acsym,patternli,assoc,commp,idreserve,top)
          }
        }
        if (commacsym.isDefined) loop_for_ap(acargs,commfun)
        else commfun(acargs.head,acargs.tail)
      }
      else {
        // Any other function: the argument must be an application with the same number of
        // arguments, and function and arguments are matched pairwise through apexprs.
        def fun(new_acarg: Expr, new_acargs: List[Expr]): ACIStream = { 
          val acimatch1 = acimatch.copy(rcoords = new_acarg :: acimatch.rcoords)
          ACIargumentmatch(acimatch1,todo,new_acarg.apexprs,patacap.apexprs,new_acargs,
            acsym,patternli,assoc,commp,idreserve,top,true)
    	}
        val n = patacap.termlist.length
        if (commacsym.isDefined) loop_for_anyap(acargs,n,fun)
        else if (acargs.head.app && acargs.head.termlist.length == n) fun(acargs.head,acargs.tail)
        else ACINil
      }
  }

  // Like loop_for_ap, but only arguments that are applications with exactly n arguments are
  // offered to fun, each with the others in their original order.
  def loop_for_anyap(acargs: List[Expr], n: Int,
		     fun: (Expr,List[Expr]) => ACIStream) : ACIStream = {
    def loop_for_anyap_h(racargs: List[Expr],iacargs: List[Expr]) : ACIStream = 
      racargs match {
        case Nil => ACINil
	case new_acarg::racargstail => 
	  if (new_acarg.app && new_acarg.termlist.length == n) {
	    val new_acargs = racargstail.reverse_:::(iacargs)
	    fun(new_acarg,new_acargs) #::: 
	    loop_for_anyap_h(racargstail,new_acarg :: iacargs)
	  }
	  else loop_for_anyap_h(racargstail,new_acarg :: iacargs)
	}
    def loop_for_anyap_h2(racargs: List[Expr],iacargs: List[Expr]) : List[ACImatch] =
      racargs match {
        case Nil => Nil
	case new_acarg::racargstail => 
	  if (new_acarg.app && new_acarg.termlist.length == n) {
	    val new_acargs = racargstail.reverse_:::(iacargs)
            val res : List[ACImatch] = fun(new_acarg,new_acargs).toList
	    res ::: loop_for_anyap_h2(racargstail,new_acarg :: iacargs)
	  }
	  else loop_for_anyap_h2(racargstail,new_acarg :: iacargs) 
      }
    try { loop_for_anyap_h(acargs,Nil) }
    catch { case e: Throwable =>  
      val zz = 1
      loop_for_anyap_h2(acargs,Nil)
      throw e
    }
  }

  // Calls fun for every argument in turn, together with the other arguments in their original
  // order, and concatenates the results lazily; e.g. a, b, c offers a with b, c, then b with a, c,
  // then c with a, b.
  def loop_for_ap(acargs: List[Expr],
 	          fun: (Expr,List[Expr]) => ACIStream) : ACIStream = {
    def loop_for_ap_h(racargs: List[Expr],iacargs: List[Expr]) : ACIStream = {
      racargs match {
	case Nil => ACINil
	case new_acarg::racargstail => 
	  fun(new_acarg, racargstail.reverse_:::(iacargs)) #::: 
	  loop_for_ap_h(racargstail,new_acarg :: iacargs)
      }
    }
    loop_for_ap_h(acargs,Nil)
  }

  // Matches a pattern variable against the AC arguments. A bound variable must find its flattened
  // value among the arguments, or use up the identity reserve when it is bound to the identity. An
  // unbound one is bound to a combination of arguments, or to the identity when the reserve
  // allows. single marks an OldXov pattern, which may take exactly one argument.
  private def ACIsinglematch_xov(acimatch: ACImatch,todo: List[ACarg],patacxov: Xov,single: Boolean,
			         acargs: List[Expr],acsym: InstOp,patternli: List[Expr],
				 assoc: Csimprule,commp: Option[Csimprule],idreserve: Int, top: Boolean) 
			         : ACIStream = {
    val bound = acimatch.matcher.get(patacxov)  
    if (bound.isDefined) 
      if (single) throw Usererror(List("Internal error: Bound variable to match on single acarg"))
      else {
        def subfun(acimatch0: ACImatch, new_acargs: List[Expr]) : ACIStream =
          ACIsinglematch(acimatch0,todo,new_acargs,acsym,patternli,assoc,commp,idreserve,false,top)
        val boundargs = acsym.rawop.flatten_a_op(List(bound.get))
        val has_idp = acsym.has_idp
        // the variable is bound to the identity: use up one element of the identity reserve
        if (tryid && acsym.has_idp.nonEmpty && boundargs.length == 1 && boundargs.head.instopp &&
            (boundargs.head.rawop eq has_idp.get._1)) {
          if (idreserve > 0)
            ACIsinglematch(acimatch,todo,acargs,acsym,patternli,assoc,commp,idreserve - 1,false,top)
          else ACINil
        }
        else {
          // The bound value's pieces must appear among the arguments, anywhere for a commutative
          // symbol and as a leading prefix otherwise; patternli.length is passed so that enough
          // arguments remain for the other patterns.
          val equal_mod_fct = if (acsym.is_commp.nonEmpty) equal_mod_ac_sublist _ else equal_mod_a_sublist _
          equal_mod_fct(acimatch,boundargs,acargs,subfun,patternli.length)
        }
      }
    else
      {
        // Unbound variable: as the last pattern below top level it takes all remaining arguments
        // combined into one term. Otherwise a commutative symbol combines a subset of the
        // arguments and an associative one a leading segment, and restfun binds the variable to
        // the combined term.
        val gen_search_fun = if (acsym.is_commp.nonEmpty) gen_search_ac _ else gen_search_a _
        def restfun(permarg: Expr, restargs : List[Expr]) : ACIStream = {
          val acimatch1 = acimatch.copy(matcher = acimatch.matcher + (patacxov -> permarg))            
          ACIsinglematch(acimatch1,todo,restargs,acsym,patternli,assoc,commp,idreserve,false,top)
        }
        (if (!top && patternli.isEmpty) 
          restfun(acsym.mkassocterm(acargs),Nil)
        else {
          // Bounds on how many arguments the variable takes. low is 1 whenever this branch is
          // reached. high leaves one argument for each other pattern and, if the variable occurs
          // again, an equal share for each occurrence. Example: 7 arguments and remaining patterns
          // y and this variable give occno 1 and high (7 - 1) / 2 = 3.
          val (low,high) = 
            (if (top) 1 else if (!patternli.isEmpty) 1 else acargs.length,
             if (single) 1
             else {
               if (patternli.isEmpty) acargs.length
               else {
 	         val occno = patternli.count(x => x eq patacxov)
                 if (occno == 0) 
                   acargs.length - patternli.length
                   else (acargs.length - (patternli.length - occno)) / (occno + 1)
	       }
             })
          gen_search_fun(acargs,acsym,low,high,restfun)
         }
        ) #::: 
	  {
	    // Alternative: binds the variable to the identity constant, typed with the first type of
	    // acsym's type list. This uses one reserve unit for this occurrence and for each later
	    // one, and keeps all the arguments.
	    val idmatched = 1 + patternli.count(x => x eq patacxov)
	    if (idreserve >= idmatched) {
	      val idop = acsym.has_idp.get._1
	      val newidreserve = idreserve - idmatched 
	      val newmatcher = acimatch.matcher + (patacxov -> InstOp(idop,acsym.typ.typelist.head))
	      val newidreserve2 = nonidlen(patternli,idop,newmatcher) - acargs.length
	      if (newidreserve != newidreserve2) {
	        val zz = 1
	      }
	      ACIsinglematch(acimatch.copy(matcher = newmatcher),todo,acargs,acsym,patternli,assoc,commp,
	                  newidreserve,false,top)
	    }
	    else ACINil
	  }
      }
  }

  // Removes from acargs, one occurrence each, an argument equal modulo AC to each term of
  // termlist, and calls fun once with what remains and the AC rules recorded. For each term only
  // the first equal argument found is used. Example: terms a, b against arguments c, b, a leave c.
  // It fails early when there are too few arguments for the terms plus nrrest further patterns.
  def equal_mod_ac_sublist(acimatch: ACImatch, termlist: List[Expr], acargs: List[Expr],
                           fun: (ACImatch,List[Expr]) => ACIStream, nrrest: Int) : ACIStream = {
    if (acargs.length < termlist.length + nrrest) return ACINil
    Acmatch.init_acmatch(acimatch.acirules,0)
    var racargs = acargs
    var rterms = termlist 
    while (rterms.nonEmpty) {
      val te = rterms.head
      rterms = rterms.tail 
      val acarg = racargs.find(acarg1 => acarg1.eql_mod_ac(te))
      if (acarg.isEmpty) return ACINil
      racargs = remove_equal_once(acarg.get,racargs)
    }
    val acimatch1 = acimatch.copy(acirules = Acmatch.get_acmatch_usedrules._1)
    fun(acimatch1,racargs)
  }

  // Associative-only counterpart: the first termlist.length arguments must equal the terms
  // position by position modulo AC, and fun then gets the remaining arguments and the recorded AC
  // rules.
  def equal_mod_a_sublist(acimatch: ACImatch, termlist: List[Expr], aargs: List[Expr],
                          fun: (ACImatch,List[Expr]) => ACIStream, nrrest: Int) : ACIStream = {
    val len = termlist.length
    def equal_mod_a_sublist_h(i: Int, stop: Boolean) : ACIStream =
      if (!stop && i < len) {
        val newstop = !get(i + 1,termlist).eql_mod_ac(get(i + 1,aargs))
        if (newstop) ACINil
        else {
          val acis = Acmatch.get_acmatch_usedrules._1
          val acimatch1 = acimatch.pushurs(acis)
          fun(acimatch1,aargs.drop(len))
        }
      }
      else ACINil
    if (aargs.length < len + nrrest) return ACINil
    Acmatch.init_acmatch(acimatch.acirules,0)
    for (i <- 1 to len) {
      if (!get(i,termlist).eql_mod_ac(get(i,aargs))) return ACINil
    }
    val acimatch1 = acimatch.copy(acirules = Acmatch.get_acmatch_usedrules._1)
    fun(acimatch1,aargs.drop(len))
  }

  // Enumerates the subsets of acargs of each size from low to high0 and passes each combined term,
  // with the remaining arguments, to fun. For low 1 the size is capped at 3 when there are more
  // than 6 arguments and at 4 otherwise; e.g. 8 arguments with high 5 give sizes 1 to 3.
  def gen_search_ac(acargs: List[Expr], acsym: InstOp, low: Int, high: Int,
                    fun: (Expr,List[Expr]) => ACIStream) : ACIStream = { 
    val len = acargs.length
    val high0 = if (len > 6) 
                  if (low == 1)
                    if (high > 3) 3 else high
                  else if (low - high > 2) low + 2 else high
                else
                  if (low == 1)
                    if (high > 4) 4 else high
                  else if (low - high > 3) low + 3 else high
    def gen_search_ac_aux(i: Int) : ACIStream =
      if (i > high0) ACINil
      else
        gen_search_ac_h(Nil,acargs,len,acsym,i,fun,Nil) #::: gen_search_ac_aux(i + 1)
    gen_search_ac_aux(low)
  }

  // Chooses count of the arguments: each head is either taken into permargs or skipped into
  // alreadytried, and once only count arguments remain, all of them are taken. The chosen ones are
  // combined by mkrevassocterm, and the others are passed in their original order. Example: a, b,
  // c with count 2 gives a,b with c, then a,c with b, then b,c with a.
  def gen_search_ac_h(alreadytried: List[Expr],acargs: List[Expr],acarglen: Int,acsym: InstOp, 
                      count: Int,fun: (Expr,List[Expr]) => ACIStream,permargs: List[Expr]) : ACIStream = 
    if (count == 0) {
      fun(acsym.mkrevassocterm(permargs),acargs.reverse_:::(alreadytried))
    }
    else if (acarglen > count)
      gen_search_ac_h(alreadytried,acargs.tail,acarglen - 1,acsym,count - 1,fun,
	              acargs.head :: permargs) #:::
      gen_search_ac_h(acargs.head :: alreadytried,acargs.tail,
		      acarglen - 1,acsym,count,fun,permargs)
    else gen_search_ac_h(alreadytried,acargs.tail,
		         acarglen - 1,acsym,count - 1,fun,acargs.head :: permargs)

  // Associative-only search: the variable takes the first i arguments for i from low to high, and
  // the suffix remains.
  def gen_search_a(acargs: List[Expr], acsym: InstOp, low: Int,high: Int,
                   fun: (Expr,List[Expr]) => ACIStream) : ACIStream = {
    def gen_search_a_h(i: Int): ACIStream =
      if (i > high) ACINil
      else
        fun(acsym.mkassocterm(acargs.take(i)),acargs.drop(i)) #::: gen_search_a_h(i + 1)
    gen_search_a_h(low)
  }

  // Numeral pattern variable, which may only match a numeral. A bound one must be a constant and
  // is matched like one. An unbound one binds to any numeral argument, or, as the last pattern
  // below top level, to the single remaining argument if that is a numeral. With a positive
  // reserve, being bound to or binding to the identity constant is a further alternative.
  private def ACIsinglematch_numxov(acimatch: ACImatch,todo: List[ACarg],patacxov: Xov,
			            acargs: List[Expr],acsym: InstOp,patternli: List[Expr],
				    assoc: Csimprule,commp: Option[Csimprule],idreserve: Int, top: Boolean) 
			            : ACIStream = {
    val bound = acimatch.matcher.get(patacxov)
    if (bound.nonEmpty) {
      def subfun(restargs: List[Expr]) : ACIStream =
        ACIsinglematch(acimatch,todo,restargs,acsym,patternli,assoc,commp,idreserve,false,top)
      if (idreserve > 0 && acsym.has_idp.isEmpty || !bound.get.instopp)
        throw Usererror("Internal error in ACIsinglematch_numxov")
      (if (commp.nonEmpty) loop_for_constant(bound.get.asInstanceOf[InstOp],acargs,subfun)
       else if (bound.get == acargs.head) subfun(acargs.tail)
       else ACINil) #:::
      (if (idreserve > 0 && (bound.get.rawop eq acsym.has_idp.get._1))
         ACIsinglematch(acimatch,todo,acargs,acsym,patternli,assoc,commp,idreserve - 1,false,top)
       else ACINil)
    }
    else {
      def restfun(permarg: Expr, restargs : List[Expr]) : ACIStream = {
        val acimatch1 = acimatch.copy(matcher = acimatch.matcher + (patacxov -> permarg))
        ACIsinglematch(acimatch1,todo,restargs,acsym,patternli,assoc,commp,idreserve,false,top)
      }
      (if (!top && patternli.isEmpty)
         (if (acargs.tail.isEmpty && acargs.head.numeralp) restfun(acargs.head,Nil) else ACINil)
       else find_any_numeral(acargs,restfun)) #:::
      (if (idreserve > 0) {
         val idop = acsym.has_idp.get._1
         val acimatch1 = acimatch.copy(matcher = acimatch.matcher + (patacxov -> InstOp(idop,acsym.typ.typelist.head)))
         ACIsinglematch(acimatch1,todo,acargs,acsym,patternli,assoc,commp,idreserve - 1,false,top)
       }
       else ACINil)
    }
  }

  // Calls fun for each numeral argument, with the others in their original order.
  def find_any_numeral(arglist: List[Expr], fun: (Expr,List[Expr]) => ACIStream) : ACIStream = {
    def find_any_numeral_h(iargs: List[Expr], rargs: List[Expr]) : ACIStream =
      if (rargs.isEmpty) ACINil
      else
        rargs match {
          case acarg :: rargstail =>
            if (acarg.numeralp)
              fun(acarg,rargstail.reverse_:::(iargs)) #::: find_any_numeral_h(acarg :: iargs,rargstail)
            else find_any_numeral_h(acarg :: iargs,rargstail)
        }
    find_any_numeral_h(Nil,arglist)
  }

  // Matches the sub-terms of a chosen argument pairwise against the pattern's sub-terms, then
  // continues with the remaining AC arguments acargs.
  private def ACIargumentmatch(acimatch: ACImatch,todo: List[ACarg],actermlist: List[Expr],pattermlist: List[Expr],
	         acargs: List[Expr], acsym: InstOp,patternli: List[Expr],
                 assoc: Csimprule, comm: Option[Csimprule], idreserve: Int, top: Boolean, functposp : Boolean = false) 
               : ACIStream = {
    val eargs = Map2((x: Expr, y: Expr) => Earg(x,y,false),pattermlist,actermlist) 
    val cont = (acimatch1: ACImatch) =>
      ACIsinglematch(acimatch1,todo,acargs,acsym,patternli,assoc,comm,idreserve,false,top)
    acimtch_exprlist(eargs,acimatch,cont)
  }

  def initcont(acimatch: ACImatch) : ACIStream = 
    getACargs match {
      case Nil => 
        ACIStream.one(acimatch)
      case acarg :: todo => 
        val imatch = if (acarg.commp.isEmpty) acimatch.pushur(acarg.assoc) 
                     else acimatch.pushurs(List(acarg.commp.get,acarg.assoc))
        val res = ACIsinglematch_top(imatch,todo,acarg.cargs,acarg.instop,acarg.pargs,
                                    acarg.assoc,acarg.commp,false,false)
        res
    }

  // Only the head of the lazy stream is requested, so the search stops at the first match.
  def first_acimatch_exprlist(pes:List[Expr], ces:List[Expr]) : Option[ACImatch] =
    acimatch_exprlist_aux(pes,ces).headOption

  // All matches of the pattern list against the concrete list, with duplicates removed.
  def acimatch_exprlist(pes:List[Expr], ces:List[Expr]) : List[ACImatch]  
    = dupFreeList(acimatch_exprlist_aux(pes,ces))

  // Pairs patterns with concrete expressions by position, with functposp true so that types may be
  // instantiated, starting from empty bindings.
  def acimatch_exprlist_aux(pes:List[Expr], ces:List[Expr]) : ACIStream = {
    resetACIargs(false)
    acimtch_exprlist(Map2((pe: Expr, ce: Expr) => Earg(pe,ce,true),pes,ces),ACImatch(Map.empty,Map.empty,Nil),initcont) 
  }
  
  // Matches the argument pairs left to right, each pair's result feeding the next; an empty list
  // calls cont directly.
  def acimtch_exprlist(margs:List[Earg], acimatch: ACImatch,cont: ACImatch => ACIStream) : ACIStream =
    if (margs.isEmpty) cont(acimatch)
    else
      margs.head.pobj.acimtch_expr(margs.head.cobj,margs.head.functposp,acimatch,
                                   acimatchc => acimtch_exprlist(margs.tail,acimatchc,cont))

  // Same for program expressions, with functposp false; cexprs is read in step with pexprs.
  def acimtch_pexprlist(pexprs: List[PExpr],cexprs: List[PExpr],acimatch: ACImatch,
      cont:ACImatch => ACIStream) : ACIStream = 
    if (pexprs.isEmpty) cont(acimatch)
    else
      pexprs.head.acimtch_pexpr(cexprs.head,false,acimatch,
                   (acimatchc => acimtch_pexprlist(pexprs.tail,cexprs.tail,acimatchc,cont))) 

  // Two present options are matched, two absent ones succeed unchanged, and a present/absent mix
  // fails.
  def acimtch_optpexpr(optpexpr: Option[PExpr],optcexpr: Option[PExpr],acimatch: ACImatch,
		       cont: ACImatch => ACIStream) : ACIStream = 
    if (optpexpr.nonEmpty) 
      if (optcexpr.nonEmpty) 
        optpexpr.get.acimtch_pexpr(optcexpr.get,false,acimatch,cont)
      else ACINil
    else if (optcexpr.nonEmpty) ACINil else cont(acimatch) 
  
  // Generic pairwise matching of two lists with matchfun; the concrete list is read in step with
  // the pattern list.
  def acimtch_list[A](pargs: List[A],cargs: List[A],acimatch: ACImatch,
	  matchfun: (A,A,ACImatch,ACImatch => ACIStream) => ACIStream,
          cont: ACImatch => ACIStream) : ACIStream = 
    if (pargs.isEmpty) cont(acimatch)
    else
      matchfun(pargs.head,cargs.head,acimatch,
        (acimatchc => acimtch_list(pargs.tail,cargs.tail,acimatchc,matchfun,cont)))
 
  // Matches binders: bound-variable lists of equal length are matched pairwise, then the bodies.
  // Existing bindings of the pattern's bound variables are set aside first and restored
  // afterwards. A result is dropped when one of its remaining bindings contains a concrete bound
  // variable, since that variable would be captured.
  def acimtch_quant(pvl: List[Xov], pfma: Expr, cvl: List[Xov], cfma: Expr,
                    acimatch: ACImatch, cont: ACImatch => ACIStream) : ACIStream = 
    if (pvl.length != cvl.length) ACINil
    else {
      val xovargs : List[Earg] = 
        Map2((x: Xov, y: Xov) => Earg(x,y,true),pvl,cvl)
      val (vlmatcher1,restmatcher1) = 
        acimatch.matcher.partition(vt => pvl.contains(vt._1))
      val res = acimtch_exprlist(xovargs ::: List(Earg(pfma,cfma,false)),
             acimatch.copy(matcher = restmatcher1),cont)
      res.flatMap(bdymatch => {
        val resmatch = bdymatch.matcher.filterNot(x => pvl.contains(x._1))
        if (Primitive.disjoint_eq(Acmatch.vars_matcher(resmatch),cvl))           
	  Some(bdymatch.copy(matcher = resmatch ++ vlmatcher1)) 
        else None
      })
    }

  // Tries phi against each object formula in order and against each match found there.
  // acimatchrec_cont continues with the remaining side conditions, and its first Some is returned,
  // which gives backtracking across formulas and matches.
  def findmatchaci[A](phi: Expr, objfmal: List[Expr], acimatch: ACImatch, 
		  acimatchrec_cont: (ACImatch => Option[A])): Option[A] = {
    for (objfma <- objfmal) {
      val matches = phi.acimtch_expr(objfma,false,acimatch,acimatch1 => initcont(acimatch1))
      for (mt <- matches) {
        val optmt = acimatchrec_cont(mt) 
        if (optmt.nonEmpty) return optmt
      }
    }
    None
  }

  /* Matches the side conditions in patfmal one after another against objfmal.
     Numerical side conditions and equations that are already fully instantiated
     are decided directly. */
  def acimatchrec_h[A](patfmal: List[Expr], objfmal: List[Expr],
		       acimatch: ACImatch,antp: Boolean,
                       acmatchrec_cont: (ACImatch => Option[A])): Option[A] = {
    if (patfmal.isEmpty) return acmatchrec_cont(acimatch)
    val car_fmal = patfmal.head
    car_fmal match {
      // numerical precomputations
      case Ap(InstOp(op: Op,_),_) if op.optnumfun.isDefined =>
        val (subst,newAcimatch) = car_fmal.numinst_expr_aci(acimatch) 
        // A numeric side condition that evaluates to a constant is decided here: false in the
        // succedent and true in the antecedent are satisfied and skipped, and the opposite cases
        // fail. Any other result falls through to normal matching.
        if (subst == GlobalSig.false_op && !antp)
	  return acimatchrec_h(patfmal.tail,objfmal,newAcimatch,antp,acmatchrec_cont) 
        if (subst == GlobalSig.true_op && antp)
	  return acimatchrec_h(patfmal.tail,objfmal,newAcimatch,antp,acmatchrec_cont) 
        if (subst == GlobalSig.true_op)
          return None
        if (subst == GlobalSig.false_op)
          return None
      case _ =>
    }
    val tailcont : (ACImatch => Option[A]) = 
      acimatch2 => acimatchrec_h(patfmal.tail,objfmal,acimatch2,antp,acmatchrec_cont) 
    // An equation whose free variables are all bound is instantiated. A trivially true one is
    // satisfied in the antecedent and fails in the succedent; a false one does the reverse.
    // Otherwise the equation is matched with its sides swapped first, then as given.
    if (car_fmal.eqp) {
      if (subsetp_eq(car_fmal.free,acimatch.matcher.keys.toList)) {
        val (insteq,acimatch1) = car_fmal.numinst_expr_aci(acimatch)
        if (insteq.truep || (insteq.negp && insteq.fma.falsep) ||
            (insteq.eqp && insteq.term1 == insteq.term2))
          return (if (antp) acimatchrec_h(patfmal.tail,objfmal,acimatch1,antp,acmatchrec_cont) else None)
        if (insteq.falsep || (insteq.negp && insteq.fma.truep))
          return (if (!antp) acimatchrec_h(patfmal.tail,objfmal,acimatch1,antp,acmatchrec_cont) else None)
      }
      val res = findmatchaci(car_fmal.rotatedEq,objfmal,acimatch,tailcont)
      if (res.isDefined) return res
    }
    findmatchaci(car_fmal,objfmal,acimatch,tailcont)
  }

}
