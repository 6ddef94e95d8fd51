/*
 * Matches a term against a tree of rewrite-rule patterns and returns what the first matching rule
 * yields, or null if none matches. The term is walked as a stack of subterms in prefix order, and
 * each step consumes the stack head and follows the tree. Operators come first, then applications,
 * then pattern variables. Associative operators collect their flattened arguments into a list, and
 * commutative ones are tried in both argument orders. Types are matched the same way against type
 * constructor maps. At the leaves, each candidate rule is handed to a Rewriter, with an optional
 * mode that checks it against the general ACI matcher.
 */
package kiv.rewrite

import kiv.expr._
import kiv.simplifier.{Anysimpl, SimpExpEnv}
import kiv.util.Usererror

import ACImatch._

/**
 * Immutable matching state: every step that consumes input builds a new Matcher, so a failed
 * branch can go back just by dropping its copy. subst and tysubst hold the pattern variable and
 * type variable bindings, and rcoords gathers each consumed operator or application node, newest
 * first. env_used is the only state shared across branches and must be saved and restored by hand.
 */
case class Matcher(topop : NumOp,
                   topargs : List[Expr], 
                   expenv : SimpExpEnv, 
                   argslist : List[List[Expr]] = Nil,  // known bindings for AC variables
                   subst : Map[Xov, Expr] = Map.empty,
                   tysubst : Map[TyOv, Type] = Map.empty,
                   rcoords : List[Expr] = Nil) {
  import expenv.env_used
  import Matcher._

  // Match expression astack.head (with ACTI-variables bound by given AC-variables) against matchterm mt (and given bound variables)
  def matchMterm(astack : List[Expr], mt : Mterm, functposp : Boolean = false) : Expr = {
    // appart is keyed by the number of application arguments, oppart by operator or numeral, and
    // varpart lists each pattern variable with its numeral flag and continuation.
    val appar = mt.appart
    val oppar = mt.oppart
    val varpar = mt.varpart
    // An empty stack means the input ran out before the pattern did, so the match fails.
    if (astack.isEmpty) return null
    // Structural edges are tried first; only if they give null do the variable edges get their
    // turn below.
    val res : Expr = astack.head match {
      case opterm : InstOp =>
	val res1 : Expr = 
	  opterm.rawop match {
	    case op : Op => 
	      oppar.get(op).fold[Expr](null) { 
		cmap =>
		  matchACop(astack, opterm, cmap, functposp) 
	      }
	    case num => 
	      oppar.get(num).fold[Expr](null) { 
		cmap =>
		  matchACnum(astack, num, cmap) 
	      }
	  }
	res1
      case apterm : Ap =>
	/**
	 * Only patterns recorded for the same number of arguments are considered, for example two for
	 * f(a, b).
	 */
	val optmmap = appar.get(apterm.termlist.length)
	val res1 : Expr = 
	  optmmap.fold[Expr](null)(matchACap(astack, _, apterm.fct, apterm.termlist))
	res1
      case _ => null
    }
    if (res != null) return res
    // Variable edges are tried in order and the first non-null result wins; the iterator stops at
    // that point, so later variables are never tried.
    val res2 = varpar.iterator.filter(_ != null).map(pa => matchACvar(astack, pa._1._1, pa._2, pa._1._2._2, functposp)).find(_ != null)
    res2.orNull
  }
  
  private def matchACap(astack : List[Expr], mt : Mterm, fct : Expr, args : List[Expr]) : Expr = {
    // The application node is replaced on the stack by its function followed by its arguments. For
    // f(a, b) :: r the stack becomes f :: a :: b :: r, and the function is then matched with
    // functposp set.
    val newAstack = fct :: (args ::: astack.tail)
    new Matcher(topop, topargs, expenv, argslist, subst, tysubst, astack.head :: rcoords).matchMterm(newAstack, mt, true)    
  }

  private def matchACop(astack : List[Expr], fct : InstOp, cont : Cont, functposp : Boolean) : Expr = {
    val tyinst = fct.inst._2
    // Associativity and commutativity only count when the operator is in function position; a bare
    // operator occurrence goes to the plain branch.
    val ass = if (functposp) fct.is_assocp else None
    val comm = if (functposp) fct.is_commp else None
    if (ass.isDefined) {       
      // the two arguments of the assoc. operator follow it on astack
      val aptermlist = astack.take(3).tail
      // An associative operator in function position is followed on the stack by its two
      // arguments. For + :: a :: b :: r, the pair a, b is flattened and appended to argslist as
      // one AC argument group, and matching goes on with r.
      val newAstack = astack.tail.tail.tail
      val newMatcher = Matcher(topop, topargs, expenv, argslist :+ fct.rawop.flatten_a_op(aptermlist), subst, tysubst, astack.head :: rcoords)
      cont match {
	case mtc : Mtermcont => 
	  val Mtermcont(mt) = mtc
	  if (!tyinst.isEmpty) throw Usererror(List("Illegal case (1) in matchACop"))
	  newMatcher.matchMterm(newAstack, mt)	  
	case simplc : Simplcont =>
	  val Simplcont(simpllist) = simplc
	  if (!functposp) throw Usererror(List("Illegal simplcont when not functposp in matchACop"))
	  if (!newAstack.isEmpty) throw Usererror(List("Illegal case (2) in matchACop"))
	  if (!tyinst.isEmpty && functposp) throw Usererror(List("Illegal case (3) in matchACop"))
	  newMatcher.matchMterm_bottomtests(simpllist, false, false)
	case bothc : Bothcont =>
	  val Bothcont(simpllist, mt) = bothc
	  if (!functposp) throw Usererror(List("Illegal bothcont when not functposp in matchACop"))
	  if (!tyinst.isEmpty) throw Usererror(List("Illegal case (4) in matchACop"))
	  // Bothcont first tries the rules that stop at this node. A hit is applied to whatever is
	  // left on the stack through mknbetaap_flat; otherwise matching goes deeper into mt.
	  if (!simpllist.isEmpty) {
	    val topres = newMatcher.matchMterm_bottomtests(simpllist, false, false)
	    if (topres != null) 
	      return expenv.mknbetaap_flat(topres, newAstack)
	  }
	  newMatcher.matchMterm(newAstack, mt)
	case mtyc : Mtypecont =>
	  val Mtypecont(tycomap, tyovmap) = mtyc
	  if (tyinst.isEmpty) throw Usererror(List("Illegal case (5) in matchACop"))
	  newMatcher.matchACtype(tyinst.head, tyinst.tail, tycomap, tyovmap, newAstack, functposp)
      }
    } else if (comm.isDefined) {      
      // A commutative operator keeps the two arguments on the stack, so the continuation can match
      // them in either order; both follow the operator just as in the associative case.
      val newMatcher = Matcher(topop, topargs, expenv, argslist, subst, tysubst, astack.head :: rcoords)
      val newAstack = astack.tail.tail.tail
      val arg1 = astack.tail.head
      val arg2 = astack.tail.tail.head
      cont match {
	case simplc : Simplcont =>
	  throw Usererror(List("Unexpected simplcont in matchACop"))
	case mtc : Mtermcont => 
	  val Mtermcont(mt) = mtc
	  if (!tyinst.isEmpty) throw Usererror(List("Illegal case (6) in matchACop"))
	  val fun = (a : Expr, b : Expr) => 
	    newMatcher.matchMterm(a :: b :: newAstack, mt)

	  // The given order is tried first. For op :: a :: b :: r, that is a :: b :: r, then b :: a ::
	  // r.
	  val res = fun(arg1, arg2)
	  if (res != null) return res
	  val res2 = fun(arg2, arg1)	  
	  if (res2 != null) 
	    // Commutativity is recorded in env_used only when the swapped order matched and the given
	    // order did not.
	    env_used.pushur(comm.get) //only record use of commutativity if it was needed for match
	  res2
	case bothc : Bothcont =>
	  val Bothcont(simpllist, mt) = bothc
	  if (!tyinst.isEmpty) throw Usererror(List("Illegal case (7) in matchACop"))
	  if (!simpllist.isEmpty) throw Usererror(List("Unexpected simpl in bothcont (2) in matchACop"))
	  val fun = (a : Expr, b : Expr) => 
	    newMatcher.matchMterm(a :: b :: newAstack, mt)
	  val res = fun(arg1, arg2)
	  if (res != null) return res
	  val res2 = fun(arg2, arg1)
	  if (res2 != null) 
	    env_used.pushur(comm.get)
	  res2
	case mtyc : Mtypecont =>
 	  val Mtypecont(tycomap, tyovmap) = mtyc
	  if (tyinst.isEmpty) throw Usererror(List("Illegal case (8) in matchACop"))
	  val fun = (a : Expr, b : Expr) => 
	    newMatcher.matchACtype(tyinst.head, tyinst.tail, tycomap, tyovmap, a :: b :: newAstack, functposp)
	  val res = fun(arg1, arg2)
	  if (res != null) return res
	  val res2 = fun(arg2, arg1)
	  if (res2 != null)
	    env_used.pushur(comm.get)
	  res2
      }
    } else {
      // A plain operator consumes only its own node; its arguments were already pushed on the
      // stack by the enclosing application.
      val newAstack = astack.tail
      val newMatcher = Matcher(topop, topargs, expenv, argslist, subst, tysubst, astack.head :: rcoords)
      cont match {
	case mtc : Mtermcont => 
	  val Mtermcont(mt) = mtc
	  if (functposp) 
	    if (!tyinst.isEmpty) throw Usererror(List("Illegal case (9) in matchACop"))
	  newMatcher.matchMterm(newAstack, mt)
	case simplc : Simplcont =>
	  val Simplcont(simpllist) = simplc
	  if (!newAstack.isEmpty) throw Usererror(List("Unexpected nonempty astack in matchACop"))
	  if (functposp) 
	    if (!tyinst.isEmpty) throw Usererror(List("Illegal case (10) in matchACop"))
	  newMatcher.matchMterm_bottomtests(simpllist, false, false) /* could optimize: know that only non-ac subst */
	case bothc : Bothcont =>
	  val Bothcont(simpllist, mt) = bothc
	  if (functposp) 
	    if (!tyinst.isEmpty) throw Usererror(List("Illegal case (11) in matchACop"))
	  if (!simpllist.isEmpty) {
	    val res0 = newMatcher.matchMterm_bottomtests(simpllist, false, false)
	    if (res0 != null) 
	      return expenv.mknbetaap_flat(res0, newAstack)
	  }
	  // An empty subtree cannot match, so null is returned without a call.
	  if (mt.emptymtermp) return null
	  val res = newMatcher.matchMterm(newAstack, mt)
	  res
	case mtyc : Mtypecont =>
 	  val Mtypecont(tycomap, tyovmap) = mtyc
	  if (functposp && !tyinst.isEmpty) 
	    newMatcher.matchACtype(tyinst.head, tyinst.tail, tycomap, tyovmap, newAstack, functposp)
	  else
	    throw Usererror(List("Illegal case (12) in matchACop"))
      }
    }
  }
 
  // Numerals are leaf nodes with no arguments, so only the numeral itself is consumed; a type
  // continuation is rejected because numerals are not matched in function position.
  private def matchACnum(astack : List[Expr], num : NumOp, cont : Cont) : Expr = {
    if (!num.numeralp) throw Usererror(List("Unexpected non-numeral in matchACnum"))
    val newAstack = astack.tail
    val newMatcher = Matcher(topop, topargs, expenv, argslist, subst, tysubst, astack.head :: rcoords)
    cont match {
      case mtc : Mtermcont => 
	val Mtermcont(mt) = mtc
	newMatcher.matchMterm(newAstack, mt)
      case simplc : Simplcont =>
	val Simplcont(simpllist) = simplc
	if (!newAstack.isEmpty) throw Usererror(List("Unexpected nonempty astack in matchACnum"))
	newMatcher.matchMterm_bottomtests(simpllist, false, false)
      case bothc : Bothcont =>
	val Bothcont(simpllist, mt) = bothc
	if (!simpllist.isEmpty) {
	  val res = newMatcher.matchMterm_bottomtests(simpllist, false, false)
	  if (res != null) return expenv.mknbetaap_flat(res, newAstack)
	}
	newMatcher.matchMterm(newAstack, mt)
      case mtyc : Mtypecont =>
	throw Usererror(List("Illegal Mtypecont in matchACnum"))
    }
  }

  // Binds or checks one pattern variable against the stack head. Any failure restores env_used to
  // its state on entry, because the equality test may have recorded uses in it.
  private def matchACvar(astack : List[Expr], mv : Xov, cont : Cont, numeral : Boolean, functposp : Boolean) : Expr = {
    val arg = astack.head
    val bound = subst.get(mv)
    // A variable that is already bound keeps its first binding; the stack head is then checked
    // against it instead of being bound again.
    val newSubst = if (!bound.isEmpty) subst else (subst + (mv -> arg))
    // In function position the variable's type must match the term's type under tysubst; the
    // result is only checked for existence and is not stored.
    val optmt = if (functposp) mv.typ.mtch_type(arg.typ, tysubst) else None //need to bind type of var to type of corresp. term
    if (functposp && optmt.isEmpty) return null
    // The snapshot lets a failed equality test or a failed continuation be undone below.
    val saveUsedenv = env_used.copy()
    val vartest = 
      // For a bound numeral variable, a non-numeral input fails at once. Numerals compare with ==,
      // and other terms are compared modulo AC through env_used.
      if (!bound.isEmpty)
	//variable already bound, so term on astack must be equal
	if (numeral) {
	  if (arg.numeralp) 
	    //numeral has no function position, so types need not match
	    arg == bound.get 
	  else false
	} else {
	  //TODO: won't work properly with subst. in types, should compare up to renaming of type variables
	  env_used.equal_mod_ac_test(arg, bound.get)
	}
      else 
	//check to make sure term on astack is a numeral
	if (numeral) arg.numeralp else true

    if (!vartest) {
      // restore the used environment and fail
      env_used.writeback(saveUsedenv)
      return null
    }
    // rcoords is left unchanged here: a variable node is bound, not recorded as a consumed node.
    val newMatcher = Matcher(topop, topargs, expenv, argslist, newSubst, tysubst, rcoords)
    val newAstack = astack.tail
    val res = cont match {
      //possible optimization: know that there's only a non-AC binding in result
      case simplc : Simplcont => 
	val Simplcont(simpllist) = simplc
	if (!newAstack.isEmpty) throw Usererror(List("Unexpected simplcont in matchACvar"))
	if (functposp) throw Usererror(List("Unexpected simplcont for function in matchACvar"))
	newMatcher.matchMterm_bottomtests(simpllist, false, false)
      case mtc : Mtermcont => 
	// !!!: what about type variables here? - ignored for now
	val Mtermcont(mterm) = mtc
	if (functposp) throw Usererror(List("Unexpected mtermcont for function in matchACvar"))
	newMatcher.matchMterm(newAstack, mterm)
      case bothc : Bothcont =>
	val Bothcont(simpllist, mterm) = bothc
	if (functposp) throw Usererror(List("Unexpected bothcont for function in matchACvar"))
	if (!simpllist.isEmpty) {
	  val fun = newMatcher.matchMterm_bottomtests(simpllist, false, false)
	  if (fun != null) return expenv.mknbetaap_flat(fun, newAstack)
	}	  
	// With nothing left on the stack, a deeper pattern cannot match.
	if (newAstack.isEmpty) return null
	val mres = newMatcher.matchMterm(newAstack, mterm)
	mres

      case mtyc : Mtypecont =>
	if (!functposp) throw Usererror(List("Unexpected mtypecont for non-function in matchACvar"))
 	val Mtypecont(tycomap, tyovmap) = mtyc
	newMatcher.matchACtype(arg.typ, Nil, tycomap, tyovmap, newAstack, functposp)
    }
    // Undoes any env_used changes made by a continuation that ended in failure.
    if (res == null) env_used.writeback(saveUsedenv)
    //TODO: need to restore type subst?
    res
  }

  // expects leftmost outermost node on astack
  def matchACtype(ty : Type, tyinst : List[Type], tycomap : Map[TyCo, Cont], 
		       tyovmap: List[((TyOv, Boolean), Cont)], astack : List[Expr], functposp : Boolean, 
				front : Boolean = false, top : Boolean = false,
				haveacargs : Option[Boolean] = None) : Expr = {    
    // Only type applications can follow a constructor edge; other types fall through to the type
    // variable edges.
    if (ty.tyapp) {
      // !!!: should also add the ovpart to the list of type operators matchable with tycovs
      val tyco = ty.tyco
      val optcont = tycomap.get(tyco)
      if (!optcont.isEmpty) {
	/**
	 * The constructor's type arguments are put in front of the pending types, in prefix order as
	 * for terms. For ty = list(nat) and tyinst = T2, matching goes on with nat and pending T2.
	 */
	val newTyinst = ty.typeargs ::: tyinst
	optcont.get match {
	  case Mtypecont(newMap, newOvMap) =>
	    if (newTyinst.isEmpty) throw Usererror(List("Illegal mtypecont (no types) in matchACtype"))
	    val res = matchACtype(newTyinst.head, newTyinst.tail, newMap, newOvMap, 
				      astack, functposp, front, top, haveacargs)
	    if (res != null) return res
	  case Mtermcont(mterm) => 
	    if (!newTyinst.isEmpty) throw Usererror(List("Illegal mtermcont (still types) in matchACtype"))
	    if (astack.isEmpty) throw Usererror(List("Illegal mtermcont (no terms) in matchACtype"))
	    val res = matchMterm(astack, mterm)
	    if (res != null) return res
	  case Bothcont(simpllist, mterm) =>	    
	    if (!functposp) throw Usererror(List("Illegal simplcont when not functposp in matchACop"))
	    if (!newTyinst.isEmpty) throw Usererror(List("Illegal mtermcont (still types) in matchACtype"))	    
	    val newSimpllist = 
	      // haveacargs, when given, keeps only the rules that have AC arguments (Some(true)) or
	      // only those without (Some(false)).
	      haveacargs match {
	        case None => simpllist
		case Some(true) => simpllist.filterNot(asimp => asimp.acargs.isEmpty)
		case Some(false) => simpllist.filter(asimp => asimp.acargs.isEmpty)
	      }
	    val topres = matchMterm_bottomtests(newSimpllist, front, top)
	    if (topres != null)
	      return expenv.mknbetaap_flat(topres, astack)
	    val res = matchMterm(astack, mterm)
	    if (res != null) return res
	  case Simplcont(simpllist) =>
	    if (!functposp) throw Usererror(List("Illegal simplcont when not functposp in matchACop"))
	    if (!newTyinst.isEmpty) throw Usererror(List("Illegal simplcont (still types) in matchACtype"))
	    if (!astack.isEmpty) throw Usererror(List("Illegal simplcont (no terms) in matchACtype"))
	    val newSimpllist = 
	      haveacargs match {
	        case None => simpllist
		case Some(true) => simpllist.filterNot(asimp => asimp.acargs.isEmpty)
		case Some(false) => simpllist.filter(asimp => asimp.acargs.isEmpty)
	      }
	    val res = matchMterm_bottomtests(newSimpllist, front, top)
	    if (res != null) return res
	}
      }
    }     
    // Type variable edges are tried in order after the constructor edge; the first non-null result
    // is returned.
    for (((tyov, newvar), cont) <- tyovmap) {
      //do not allow for co-instantiation in function positions
      val ok = 
	// A variable that is already bound must be the very same Type object as ty (reference equality
	// via eq); an unbound one is bound to ty in a new Matcher.
	if (!newvar) {
	  val optty = tysubst.get(tyov)
	  if (optty.isEmpty) throw Usererror(List("type variable not bound in matchACtype"))
	  //!!!: cannot do instantiation of type variable binder via test for eq, is that correct?	  
	  optty.get eq ty
	} else true
      if (ok) {
	val newMatcher = 
	  if (newvar) 	  
	    Matcher(topop, topargs, expenv, argslist, subst, tysubst + (tyov -> ty), rcoords)
	  else this
	cont match {
	  case Mtypecont(newMap, newOvMap) =>
	    if (tyinst.isEmpty) throw Usererror(List("Illegal mtypecont (no types) in matchACtype"))
	    val res = newMatcher.matchACtype(tyinst.head, tyinst.tail, newMap, newOvMap, astack, 
					     functposp, front, top, haveacargs)
	    if (res != null) return res
	  case Mtermcont(mterm) => 
	    if (!tyinst.isEmpty) throw Usererror(List("Illegal mtermcont (still types) in matchACtype"))
	    if (astack.isEmpty) throw Usererror(List("Illegal mtermcont (no terms) in matchACtype"))
	    val res = newMatcher.matchMterm(astack, mterm)
	    if (res != null) return res
	  case Bothcont(simpllist, mterm) =>	    
	    if (!tyinst.isEmpty) throw Usererror(List("Illegal mtermcont (still types) in matchACtype"))
	    val newSimpllist = 
	      haveacargs match {
	        case None => simpllist
		case Some(true) => simpllist.filterNot(asimp => asimp.acargs.isEmpty)
		case Some(false) => simpllist.filter(asimp => asimp.acargs.isEmpty)
	      }
	    val topres = newMatcher.matchMterm_bottomtests(newSimpllist, front, top)
	    if (topres != null)
	      return expenv.mknbetaap_flat(topres, astack)
	    val res = newMatcher.matchMterm(astack, mterm)
	    if (res != null) return res
	  case Simplcont(simpllist) =>
	    if (!tyinst.isEmpty) throw Usererror(List("Illegal simplcont (still types) in matchACtype"))
	    if (!astack.isEmpty) throw Usererror(List("Illegal simplcont (no terms) in matchACtype"))
	    val newSimpllist = 
	      haveacargs match {
	        case None => simpllist
		case Some(true) => simpllist.filterNot(asimp => asimp.acargs.isEmpty)
		case Some(false) => simpllist.filter(asimp => asimp.acargs.isEmpty)
	      }
	    val res = newMatcher.matchMterm_bottomtests(newSimpllist, front, top)
	    if (res != null) return res
	}
      }
    }
    null
  }

  //general bottomtest method, which relies on Rewriter for directly implemented methods and ACImatch for all others

  def matchMterm_bottomtests(simps : List[Anysimpl], front : Boolean, top : Boolean) : Expr = {
    //call directly implemented methods in Rewriter, and compare with those in ACImatch if testacbottom is set
    //soundness test: lengths of arguments should all be equal to AC arguments recorded in this object
    if (!simps.forall(simp => simp.acargs.length == argslist.length))
      // Rules whose AC argument count differs from the groups collected in argslist only cause a
      // printed warning; they are still tried.
      println("matchACbottomtests: lengths should be " + argslist.length + ", but are " + simps.map(_.acargs.length))

    for (simp <- simps) {
      // Each rule gets a Rewriter over this state, and the first non-null result is returned.
      val rewriter = new Rewriter(this, simp)
      // first call directly defined matcher, then restore used_env and call general matcher
      if (testacbottom && !reccall) {
	/**
	 * Test mode, top-level calls only: the direct matcher runs first. The state of env_used after
	 * it is kept, the environment is reset, and the general ACI matcher runs on the same input.
	 */
	var saveUsedenv = env_used.copy()
	/**
	 * withreccall keeps reccall set during the nested run, so bottom tests reached from inside it
	 * skip the comparison.
	 */
	val res = withreccall(rewriter.matchACbottomtest(front, top))
	val saveUsedenv2 = env_used.copy()
	env_used.writeback(saveUsedenv)
	val res2 = try {
	  withreccall(matchACIbottomtest(this, simp, front, top))
	} catch {
	  // If the general matcher throws, it is run twice more, with env_used reset after each run,
	  // and the direct result is used as res2.
	  case er : Throwable => 
	    matchACIbottomtest(this, simp, front, top)
	    env_used.writeback(saveUsedenv)
	    matchACIbottomtest(this, simp, front, top)
	    env_used.writeback(saveUsedenv)
	    res 
	}
	if (res != res2) {
	  val zz = 1
	}
	if (saveUsedenv2 != env_used) {
	  val zz = 1
	  env_used.writeback(saveUsedenv)
	  rewriter.matchACbottomtest(front, top)
	  env_used.writeback(saveUsedenv)
	  rewriter.matchACbottomtest(front, top)
	  env_used.writeback(saveUsedenv)
	  matchACIbottomtest(this, simp, front, top)
	  env_used.writeback(saveUsedenv)
	  matchACIbottomtest(this, simp, front, top)
	}
	// The direct result wins, and env_used is set back to its state right after the direct
	// matcher.
	if (res != null) {
	  env_used.writeback(saveUsedenv2)
	  return res
	}
      } else {
	/**
	 * Normal mode uses only the direct matcher in Rewriter.
	 */
	val res = rewriter.matchACbottomtest(front, top)
	if (res != null) return res
      }
    }
    null
  }
}

/**
 * Global switches for the bottom test comparison; they are mutable and shared by all Matcher
 * instances.
 */
object Matcher {
  /* If testacbottom is set, the directly defined AC matcher for bottomtests is compared
   with the general ACI matcher */
  var testacbottom : scala.Boolean = false

  /* to catch recursive calls during testing */
  var reccall : scala.Boolean = false

  /**
   * Runs the by-name expression with reccall set to true. The finally block restores the previous
   * value even when e throws, so nesting works and an exception leaves no stale flag.
   */
  def withreccall[A](e : => A) : A = {
    val reccall0 = reccall
    reccall = true
    try {
      e
    } finally {
      reccall = reccall0
    }
  }
}
