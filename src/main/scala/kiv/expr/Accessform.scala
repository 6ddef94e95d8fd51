/*
 * Treats expressions that read a location as chains: a variable, an application f(args) of a
 * non-operator function, an outfix access on a first argument, or a priority-1 selector op whose
 * name gives "." under StringFct.substring(name,1,1). The top_* methods walk such a chain down to
 * its innermost variable. The shift_* methods turn "chain gets value" into "variable gets term" by
 * wrapping the value in one update term per level: a modfun op, the same outfix symbol with one
 * more argument, or a "<selector>:=" op. shift_var_term_back* reverses this, peeling nested update
 * terms back into an access form and a value. accessformp and asgaccessformp test the chain shape
 * and whether each level's update op can be built.
 */
package kiv.expr

import kiv.mvmatch.{PatAp, PatExpr}
import kiv.signature.GlobalSig
import kiv.util._

/**
 * Pattern-level counterpart of the access-form walks, mixed into PatExpr; object variables and
 * metavariables both end a chain.
 */
trait AccessformPatExpr {
  this: PatExpr =>
  // some support for .. and f(..) forms (special case: .. represented by variable)
  def top_fctpatvar: PatExpr = 
    if (xovp || xmvp) this 
    else if (!patapp) Basicfuns.fail else {
      val selop = patfct 
      // A non-operator function position, as in f(..), is followed into f; its arguments play no
      // part in finding the top variable.
      if (!selop.opp)
	patfct.top_fctpatvar
      else if (selop.outfixopp)
	pattermlist.head.top_fctpatvar
      else if (patfct.prioint == 1) {
	val selfromarg = pattermlist.head
	val selname = selop.opsym.name
	StringFct.substring(selname,1,1) match {
	  case "." => selfromarg.top_fctpatvar
	  case _ => Basicfuns.fail
	}
      }
      else Basicfuns.fail  // not an acces form
    }

  // Returns the top pattern variable and the pattern its new value must be. Example x.f.g gets v:
  // this is .g(.f(x)), so .g:=(.f(x), v) is built and passed to .f(x), which builds .f:=(x,
  // .g:=(.f(x), v)). x then returns the pair (x, that term). Each level wraps the value so far, so
  // the result nests from the outermost selector inward.
  def shift_patvar_term (finexpr: PatExpr): (PatExpr, PatExpr) =
    if (xovp || xmvp)
      (this, finexpr)
    else if (!patapp) Basicfuns.fail  // only more binary applications are introduced by the following getfct operations
    else
    {
      val selfct = patfct
      if (!selfct.opp)  
	// f(a1..an) gets v becomes f gets modfun(f, a1..an, v); the modfun op is obtained from
	// GlobalSig for f's type.
	selfct.shift_patvar_term(PatAp(GlobalSig.mkmodfun_op(selfct.typ), selfct :: pattermlist ::: List(finexpr)))  
      else
      {
        // The pattern match requires an InstOp with a function type; any other operator raises a
        // MatchError here.
        val InstOp(selop, Funtype(seliargtys, seliresty)) = selfct
        val selopsym = selop.opsym
        val Funtype(selargtys, selresty) = selop.typ
        // Update type for a raw op of type (A1..An) -> R is (A1..An, R) -> A1, so the update
        // returns a new first argument. iupdtype does the same with the instance's types, and the
        // InstOp pairs the raw update op with it.
        val updtype = Type.mkfuntype(selargtys ::: List(selresty), selargtys.head)
        val iupdtype = Type.mkfuntype(seliargtys ::: List(seliresty), seliargtys.head)
        if (Outfixsym.outfixsymp(selop.opsym) ) {
          val funvar_args = pattermlist
          val funvar = funvar_args.head
          val updop = OpXovConstrs.makeop(selopsym, updtype)
          // An outfix access with arguments (a, i..) gets v becomes a gets the same outfix symbol
          // applied to (a, i.., v).
          funvar.shift_patvar_term(PatAp(InstOp(updop, iupdtype), funvar_args ::: List(finexpr)))  
        }
        else if (selop.prioint == 1) {
          val selfromarg = pattermlist.head
          val selname = selopsym.name
          StringFct.substring(selname,1,1) match {
            case "." =>  {
              // For selector ".f" the update op is named ".f:=" and takes (object, new value).
              val updname = selname + ":=" 
              val updop = OpXovConstrs.makeop(Symbol(updname), updtype)
              selfromarg.shift_patvar_term(PatAp(InstOp(updop, iupdtype), List(selfromarg, finexpr)))  
            }
            case _ => Basicfuns.fail
          }
        }
        else Basicfuns.fail  // not an acces form
      }
    }
}

trait AccessformExpr {
  this: Expr =>
  /**
   * Starts with no used variables, so a bare variable is its own top variable.
   */
  def top_fctvar: Xov = top_fctvar_h(List())

  /**
   * Like top_asgfctvar, but also gathers the variables of every index argument met on the way
   * down. The top variable must not occur among them. Example: a(i) with a a non-operator variable
   * gives a. a(a) fails, because a is already in the used list when the walk reaches it.
   */
  def top_fctvar_h(usedvars: List[Xov]): Xov = 
    if (xovp) {
      if (Primitive.contains_eq(usedvars, this)) Basicfuns.fail else asInstanceOf[Xov]
    }  // top var has to be different from the used vars
    else if (!app) Basicfuns.fail 
    else {
      val selfct = fct 
      if (!selfct.opp)
	// All arguments of f(args) are index arguments, so their variables are added before descending
	// into f.
	selfct.top_fctvar_h((termlist flatMap (_.vars)) ::: usedvars)
      else if (selfct.outfixopp)
	// For outfix ops the head is the accessed object; only the remaining arguments add used
	// variables.
	termlist.head.top_fctvar_h((termlist.tail flatMap (_.vars)) ::: usedvars)
      else if (selfct.prioint == 1) {
	val selfromarg = termlist.head
	val selname = selfct.opsym.name
	StringFct.substring(selname,1,1) match {
	  // Selector access adds no index arguments, so the used list passes through unchanged.
	  case "." => selfromarg.top_fctvar_h(usedvars)
	  case _ => Basicfuns.fail
	}
      }
      else Basicfuns.fail  // not an acces form	
    }

  // Finds the variable at the bottom of an access chain with no check on index arguments.
  // Non-operator functions, outfix heads and "." selectors are followed; any other shape fails via
  // Basicfuns.fail.
  def top_asgfctvar: Xov =
    if (xovp)
      asInstanceOf[Xov]
    else if (!app) Basicfuns.fail 
    else {
      val selfct = fct 
      if (!selfct.opp)
	selfct.top_asgfctvar
      else if (selfct.outfixopp)
	termlist.head.top_asgfctvar
      else if (selfct.prioint == 1) {
	val selfromarg = termlist.head
	val selname = selfct.opsym.name
	StringFct.substring(selname,1,1) match {
	  case "." => selfromarg.top_asgfctvar
	  case _ => Basicfuns.fail
	}
      }
      else Basicfuns.fail  // not an acces form
    }

  // Expr version of shift_patvar_term. Ap builds the modfun, outfix and ":=" update terms, and the
  // recursion ends only at an Xov.
  def shift_var_term (finexpr: Expr): (Xov, Expr) =
    if (xovp)
      (asInstanceOf[Xov], finexpr)
    else if (!app) Basicfuns.fail 
    else {
      val selfct = fct 
      if (!selfct.opp)
	// Example: f(i) gets v recurses as f gets modfun(f, i, v).
	selfct.shift_var_term(Ap(GlobalSig.mkmodfun_op(selfct.typ), selfct :: termlist ::: List(finexpr)))
      else {
        val InstOp(selop, Funtype(seliargtys, seliresty)) = selfct
        val selopsym = selop.opsym
        val Funtype(selargtys, selresty) = selop.typ
        val updtype = Type.mkfuntype(selargtys ::: List(selresty), selargtys.head)
        val iupdtype = Type.mkfuntype(seliargtys ::: List(seliresty), seliargtys.head)
        if (Outfixsym.outfixsymp(selop.opsym) ) {
          val funvar_args = termlist
          val funvar = funvar_args.head
          val updop = OpXovConstrs.makeop(selopsym, updtype)
          funvar.shift_var_term(Ap(InstOp(updop, iupdtype), funvar_args ::: List(finexpr)))  
        }
        else if (selop.prioint == 1) {
          val selname = selopsym.name
          StringFct.substring(selname,1,1) match {
            case "." =>  {
              val updname = selname + ":=" 
              val updop = OpXovConstrs.makeop(Symbol(updname), updtype)
              val selfromarg = termlist.head
              selfromarg.shift_var_term(Ap(InstOp(updop, iupdtype), List(selfromarg, finexpr)))  
            }
            case _ => Basicfuns.fail
          }
        }
        else Basicfuns.fail  // not an acces form
      }
    }

  // Same descent as shift_var_term, but the value and every built update are PExprs made with
  // ExprConstrs.mkpap.
  def shift_var_term_pexpr (finexpr: PExpr): (Xov, PExpr) =
    if (xovp)
      (asInstanceOf[Xov], finexpr)
    else if (!app) Basicfuns.fail 
    else {
      val selfct = fct 
      if (!selfct.opp)
	selfct.shift_var_term_pexpr(ExprConstrs.mkpap(GlobalSig.mkmodfun_op(selfct.typ), selfct :: termlist ::: List(finexpr)))
      else {
        val InstOp(selop, Funtype(seliargtys, seliresty)) = selfct
        val selopsym = selop.opsym
        val Funtype(selargtys, selresty) = selop.typ
        val updtype = Type.mkfuntype(selargtys ::: List(selresty), selargtys.head)
        val iupdtype = Type.mkfuntype(seliargtys ::: List(seliresty), seliargtys.head)
        if (Outfixsym.outfixsymp(selop.opsym) ) {
          val funvar_args = termlist
          val funvar = funvar_args.head
          val updop = OpXovConstrs.makeop(selopsym, updtype)
          funvar.shift_var_term_pexpr(ExprConstrs.mkpap(InstOp(updop, iupdtype), funvar_args ::: List(finexpr)))  
        }
        else if (selop.prioint == 1) {
          val selname = selopsym.name
          StringFct.substring(selname,1,1) match {
            case "." =>  {
              val updname = selname + ":=" 
              val updop = OpXovConstrs.makeop(Symbol(updname), updtype)
              val selfromarg = termlist.head
              selfromarg.shift_var_term_pexpr(ExprConstrs.mkpap(InstOp(updop, iupdtype), List(selfromarg, finexpr)))  
            }
            case _ => Basicfuns.fail
          }
        }
        else Basicfuns.fail  // not an acces form
      }
    }

  // infer field update from updated value form
  // note!! termlist has to be longer than 1, need not be last form of update function
  // note 2: seems this has to be a field object, no generic variable
  def shift_var_term_back (rhs: Expr, usecurrentsig: Boolean): (Expr, Expr) =
    // Inverse of shift_var_term. It only fires when rhs is an operator application of two or more
    // arguments whose first argument equals this. In every other case, including lookups that find
    // no selector, it returns (this, rhs) unchanged. usecurrentsig chooses makeop_opt over
    // makecachedop_opt for the selector lookup. Example: x with .f:=(x, v) gives (.f(x), v),
    // unless v is in turn an update of .f(x), which is then peeled too.
    if (rhs.app && rhs.termlist.length > 1 && rhs.termlist.head == this && rhs.fct.opp) { 
      // note: could be an unfinished instance ?
      if (rhs.fct.modfunopp && rhs.termlist.length > 2) 
       // modfun(this, a1..an, v) is read back as this(a1..an) gets v; init.tail drops this and v.
       Ap(this,rhs.termlist.init.tail).shift_var_term_back(rhs.termlist.last, usecurrentsig) 
      else  {
        val modiop = rhs.fct
        val modop = modiop.rawop
        // The update type's last argument is the stored value's type, so dropping it gives the
        // selector's argument types, and that value type is the selector's result.
        val Funtype(iargtys :+ iselresty, _) = modiop.typ
        val Funtype(argtys :+ selresty, _) = modop.typ
        val iselty = Type.mkfuntype(iargtys, iselresty)
        val selty = Type.mkfuntype(argtys, selresty)
        val modopsym = modop.opsym
        if (Outfixsym.outfixsymp(modopsym)) {
          val modtype = modop.typ
          val fun_args_res_types = modtype.typelist
          val modselty = Type.mkfuntype(fun_args_res_types.init, fun_args_res_types.last)
          // An outfix update is read back only if the same symbol also exists as a selector of the
          // derived type.
          val optselop = if (usecurrentsig) OpXovConstrs.makeop_opt(modopsym,selty) 
			 else OpXovConstrs.makecachedop_opt(modopsym,selty) 
          optselop match {
            case None => (this, rhs)
            case Some (selop) => Ap(InstOp(selop,iselty), rhs.termlist.init).shift_var_term_back(rhs.termlist.last, usecurrentsig)
          }
        } else if (modop.prioint != 0 && modop.prioint != 16 && rhs.termlist.length == 2) {
          val modname = modopsym.name
          val modlen = modname.length
          val sellen = modlen - 2
          // The name must start with '.', end with ":=" and keep at least one character once those
          // two are removed; ".f:=" gives selector ".f".
          if (modname(0) == '.' && sellen > 0 && modname.substring(sellen,modlen) == ":=") {
            val selname = modname.substring(0,sellen)
            val opopt = if (usecurrentsig) OpXovConstrs.makeop_opt(StringFct.mksym(selname), selty)
 		        else OpXovConstrs.makecachedop_opt(StringFct.mksym(selname), selty) 
            opopt match {
              case None => (this, rhs)
              // The selector is applied to the object (this), and the recursion tries to peel a
              // further update out of the new value.
              case Some (selop) => Ap(InstOp(selop,iselty), List(rhs.termlist.head)).shift_var_term_back(rhs.termlist(1), usecurrentsig) 
            }
          }
          else (this, rhs)
        }
        else (this, rhs)
      }
    }
    else (this, rhs)


  // PExpr counterpart of shift_var_term_back with the same tests and lookups. Each recursive step
  // goes through shift_var_term_back on the selected value, and its pair is cast to (Expr, PExpr).
  def shift_var_term_back_pexpr (rhs: PExpr, usecurrentsig: Boolean): (Expr, PExpr) =
    if (rhs.app && rhs.termlist.length > 1 && rhs.termlist.head == this && rhs.fct.opp) { 
      if (rhs.fct.modfunopp && rhs.termlist.length > 2) 
       Ap(this,rhs.termlist.init.tail).shift_var_term_back(rhs.termlist.last, usecurrentsig).asInstanceOf[(Expr, PExpr)]
      else  {
	// this code could be shared with shift_var_term_back !!
        val modiop = rhs.fct
        val modop = modiop.rawop
        val Funtype(iargtys :+ iselresty, _) = modiop.typ
        val Funtype(argtys :+ selresty, _) = modop.typ
        val iselty = Type.mkfuntype(iargtys, iselresty)
        val selty = Type.mkfuntype(argtys, selresty)
        val modopsym = modop.opsym
        if (Outfixsym.outfixsymp(modopsym)) {
          val modtype = modop.typ
          val fun_args_res_types = modtype.typelist
          val modselty = Type.mkfuntype(fun_args_res_types.init, fun_args_res_types.last)
          val optselop = if (usecurrentsig) OpXovConstrs.makeop_opt(modopsym,selty) 
			 else OpXovConstrs.makecachedop_opt(modopsym,selty) 
          optselop match {
            case None => (this, rhs)
            case Some (selop) => Ap(InstOp(selop,iselty), rhs.termlist.init).shift_var_term_back(rhs.termlist.last, usecurrentsig).asInstanceOf[(Expr,PExpr)]
          }
        } else if (modop.prioint != 0 && modop.prioint != 16 && rhs.termlist.length == 2) {
          val modname = modopsym.name
          val modlen = modname.length
          val sellen = modlen - 2
          if (modname(0) == '.' && sellen > 0 && modname.substring(sellen,modlen) == ":=") {
            val selname = modname.substring(0,sellen)
            val opopt = if (usecurrentsig) OpXovConstrs.makeop_opt(StringFct.mksym(selname), selty)
 		        else OpXovConstrs.makecachedop_opt(StringFct.mksym(selname), selty) 
            opopt match {
              case None => (this, rhs)
              case Some (selop) => Ap(InstOp(selop,iselty), List(rhs.termlist.head)).shift_var_term_back(rhs.termlist(1), usecurrentsig).asInstanceOf[(Expr,PExpr)]
            }
          }
          else (this, rhs)
        }
        else (this, rhs)
      }
    }
    else (this, rhs)


  // check whether an expression is conform to desired accessformat: t.m(x1,x..,xk).n(y1,..,yl).field(z..)
  // note: only coarse check of argument, since we are lazy at the moment

  def accessformp(usedvars: List[Xov] = List(), argsmustbevars: Boolean = false): Boolean = 
    // A variable passes only if no index argument on the way down used it. With argsmustbevars,
    // every index argument of f(..) and outfix accesses must itself be a variable; selector steps
    // add no index arguments.
    if (xovp)
      !(Primitive.contains_eq(usedvars, this))
    else if (!app) false
    else if (fct.opp) {
      if (Outfixsym.outfixsymp(fct.opsym)) {
        val selop = fct 
        val (selopsym, seltype) = (selop.opsym, selop.typ) 
        val funvar::args = termlist
        // args is empty for a one-argument outfix access, and then the test passes trivially.
        if (!argsmustbevars || !(args exists (!_.xovp)))  {
	  val funvar_arg_types = seltype.typelist 
	  try { 
	    // makeop is called only for its effect: if the update op cannot be built it throws, and
	    // the catch turns that into false. A throw from the recursive check inside the try also
	    // gives false.
	    OpXovConstrs.makeop(selopsym, Type.mkfuntype(funvar_arg_types ::: List(seltype.typ), funvar_arg_types.head)); 
	    funvar.accessformp((args flatMap (_.vars)) ::: usedvars, argsmustbevars) 
	  } 
	  catch { case _: Throwable => false }
        }
        else false
      }
      else if (fct.prioint == 1) {
        val (selfct,selfromarg) = (fct, termlist.head)
        val (selfctsym, seltype) = (selfct.opsym, selfct.typ) 
        val selname = selfctsym.name
        StringFct.substring(selname,1,1) match {
	  case "." =>  {
	    val modname = selname + ":=" 
	    try { 
	      // Checks that ".f:=" exists with type (object, field) -> object before accepting the
	      // selector.
	      OpXovConstrs.makeop(Symbol(modname), Type.mkfuntype(List(seltype.typelist.head, seltype.typ), seltype.typelist.head)); 
	      selfromarg.accessformp(usedvars, argsmustbevars) 
	    } 
	    catch { case _: Throwable => false }
	  }
	  case _ => false
        }
      }
      else false
    }
    else if (!argsmustbevars || !(termlist exists (!_.xovp))) 
      // Non-operator function position: the argument variables become used variables for the
      // function part.
      fct.accessformp((termlist flatMap (_.vars)) ::: usedvars, argsmustbevars)
    else false

  // Like accessformp with no used variables and no rule on arguments. It still needs each outfix
  // or "." level to have a buildable update op. A non-operator function position is always
  // followed into the function.
  def asgaccessformp: Boolean = 
    if (xovp)
      true
    else if (!app) false
    else if (fct.opp) {
      if (Outfixsym.outfixsymp(fct.opsym)) {
        val selop = fct 
        val (selopsym, seltype) = (selop.opsym, selop.typ) 
        val funvar::args = termlist
        val funvar_arg_types = seltype.typelist 
        try { 
	  OpXovConstrs.makeop(selopsym, Type.mkfuntype(funvar_arg_types ::: List(seltype.typ), funvar_arg_types.head)); 
	  funvar.asgaccessformp
        } 
        catch { case _: Throwable => false }
      }
      else if (fct.prioint == 1) {
        val (selfct,selfromarg) = (fct, termlist.head)
        val (selfctsym, seltype) = (selfct.opsym, selfct.typ) 
        val selname = selfctsym.name
        StringFct.substring(selname,1,1) match {
	  case "." =>  {
	    val modname = selname + ":=" 
	    try { 
	      OpXovConstrs.makeop(Symbol(modname), Type.mkfuntype(List(seltype.typelist.head, seltype.typ), seltype.typelist.head)); 
	      selfromarg.asgaccessformp
	    } 
	    catch { case _: Throwable => false }
	  }
	  case _ => false
        }
      }
      else false
    }
    else fct.asgaccessformp
}
