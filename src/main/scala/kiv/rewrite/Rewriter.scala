/*
 * Matches the left-hand side of a simplifier rule against a term modulo associativity and
 * commutativity of operations and, on success, builds the instantiated right-hand side. A Rewriter
 * value is immutable matching state: each choice point works on a changed copy, failure is
 * signalled by returning null, and the RewriteLoops iterators go on with further candidates until
 * a continuation returns non-null. Pending AC subproblems sit in the parallel queues symbols,
 * argslist and patternlist; matchACbottomtest pops one, ACsinglematch consumes its patterns,
 * nested associative patterns are appended to the queues, and argumentmatch handles ordinary
 * argument lists before returning to the AC level. Matched actual subterms are prepended to
 * rcoords, and once every queue is empty the side conditions are tested and Rewriter.rhs lines
 * these coordinates up with the flattened left-hand side to reuse them in the result. Rules whose
 * laws a match relied on are pushed onto expenv.env_used.
 */
package kiv.rewrite

import kiv.expr._
import kiv.gui.DialogFct
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.simplifier.Predsimpl
import kiv.simplifier.Forwardsimpl
import kiv.simplifier.Anysimpl
import kiv.simplifier.SimpExpEnv
import kiv.util.Basicfuns._
import kiv.util.Primitive
import kiv.util.Primitive._
import kiv.util.Typeerror
import kiv.util.Usererror

/**
 * Matching state. subst and tysubst hold the variable and type-variable bindings found so far.
 * symbols, argslist and patternlist are index-aligned queues: the i-th entries are an associative
 * symbol, the flattened actual arguments under it and the flattened patterns to match against
 * them. topleftargs and toprightargs hold the actual top-level arguments left outside the match
 * and are null until set. rcoords collects matched subterms, most recent first.
 */
case class Rewriter( topop: NumOp,
                     topargs: List[Expr],
                     expenv : SimpExpEnv,
                     subst : Map[Xov,Expr] = Map.empty,
                     tysubst : Map[TyOv,Type] = Map.empty,
                     topleftargs: List[Expr] = null,
                     toprightargs: List[Expr] = null,
                     rcoords: List[Expr] = Nil,
                     simp: Anysimpl,
                     symbols: List[InstOp],
                     argslist: List[List[Expr]],
                     patternlist: List[List[Expr]]) {
  /**
   * Builds the starting state from a Matcher result. Bindings are renamed into the simplifier's
   * variables, and the pattern queue is built from simp.acargs, each flattened by its own
   * operation. The symbol queue is instantiated by the matcher's type substitution when that
   * substitution is non-empty.
   */
  def this(env:Matcher, simp: Anysimpl) =
    this(env.topop,
         env.topargs,
         env.expenv,
         env.subst.map(xt => { val ix = indexOf_eq(simp.renlist, xt._1)
                              if (ix == -1)
                                throw(Typeerror(List("Internal error in Rewriter: Could not find normalized variable "
                                                     +xt._1.xovsym.name+" in renaming")))
                              else (simp.varlist(ix), xt._2) }),
         env.tysubst,
         null,
         null,
         env.rcoords,
         simp,
         if (env.tysubst.isEmpty) simp.acargs.map(_.fct.asInstanceOf[InstOp])
         else simp.acargs.map(e => InstOp(e.fct.rawop,e.fct.typ.typesubst(env.tysubst))),
         env.argslist,
         simp.acargs.map(e => e.fct.rawop.flatten_op(e.termlist)))


  /**
   * Drives the AC matching. With no pending subproblem it finishes the rule; otherwise it matches
   * the head subproblem and lets ACsinglematch continue with the rest. Returns the rewritten term,
   * or null when no way of matching succeeds.
   */
  def matchACbottomtest(front: Boolean, top: Boolean): Expr =
    // An empty queue means every pattern has been matched, and only then are side conditions
    // tested. A failing condition therefore returns null to the enclosing search, which goes on
    // with its next candidate.
    if (patternlist.isEmpty)
      simp match {
        case psim:Predsimpl =>
          val (new_subst, new_tysubst) = Rewriter.testRewriteSideConds(psim, subst, tysubst, expenv)
          if (new_subst != null) {
            DialogFct.check_stop_overflow(topop)
            expenv.env_used.pushur(psim.csimprule)
            // rcoords was built by prepending, so it is reversed here to give the first-to-last
            // order that rhs expects.
            Rewriter.rhs(psim,new_subst,new_tysubst,rcoords.reverse,expenv,topargs,(topleftargs,toprightargs))
          }
          else null
        case fsim:Forwardsimpl => Rewriter.applyForwardsimpl(fsim, subst, tysubst, expenv)
      }
    else { val acsym = symbols.head
           val comm = acsym.is_commp
           val ass = acsym.is_assocp
           if (ass.isEmpty)
             throw(Usererror(List("Unexpected nonassociative symbol "+acsym.opsym.name+" in genACbottomtest")))
           if (argslist.isEmpty)
             throw(Usererror(List("Unexpected empty argslist in genACbottomtest")))
           if (symbols.isEmpty)
             throw(Usererror(List("Unexpected empty argslist in genACbottomtest")))
           // Fewer actual arguments than patterns fails at once, e.g. 2 arguments against 3
           // patterns. Otherwise the head subproblem is matched by a copy whose queues hold only
           // the remaining entries.
           val res = if (argslist.head.length < patternlist.head.length) null
                     else copy(symbols=symbols.tail, argslist = argslist.tail, patternlist = patternlist.tail).
                            ACsinglematch(argslist.head, acsym, patternlist.head,front,top)

           // Associativity, and commutativity when the symbol has it, are recorded as used only
           // after everything below this call has succeeded.
           if (res != null)
             if (comm.isEmpty) expenv.env_used.pushur(ass.get)
             else { expenv.env_used.pushur(ass.get)
                    expenv.env_used.pushur(comm.get) }
           res
    }

  /**
   * Matches patternli against the arguments acargs of acsym, dispatching on the kind of the first
   * pattern. Each handler continues by calling this method on the remaining patterns with front
   * set to false, so the topleftargs split is only tried for the first pattern.
   */
  private def ACsinglematch(acargs: List[Expr], acsym: InstOp, patternli: List[Expr],
                            front: Boolean,top: Boolean): Expr =
    if (patternli.isEmpty)
      // At the top level leftover arguments are allowed: they become toprightargs and are put back
      // around the result by rhs. Below the top a match must consume every argument, so leftovers
      // give null.
      if (top)
        {val comm = acsym.is_commp
         // toprightargs may be set only once. A purely associative top symbol must already have
         // topleftargs from the front split, while a commutative one must not have them.
         if (toprightargs != null)
           throw(Typeerror(List("toprightargs already defined when setting toprightargs")))
         else if (topleftargs == null && comm.isEmpty)
           throw(Typeerror(List("no topleftargs when setting toprightargs for ass. sym")))
         else if (topleftargs != null && comm.isDefined)
           throw(Typeerror(List("topleftargs defined when setting toprightargs for AC sym")))
         else copy(toprightargs=acargs).matchACbottomtest(false,false)}
      else if (acargs == Nil) matchACbottomtest(false,false) else null
    else { val pat = patternli.head
           val newPatternli = patternli.tail
           val comm = acsym.is_commp
           // A purely associative top symbol only matches a contiguous run of its arguments, so
           // the arguments before that run are split off as topleftargs.
           if (front && !comm.isDefined)
             if (topleftargs != null)
               throw(Typeerror(List("Unexpected overwrite of topleftargs")))
             else if (toprightargs != null)
               throw(Typeerror(List("toprightargs already defined when setting topleftargs")))
             else {
                // try each split of acargs into the leading part (topleftargs) and the rest
                val fun = (newAcargs : List[Expr],left : List[Expr]) => {
                  val rewriter = copy(topleftargs = left,toprightargs = null)
                  pat match {
                  case pate : InstOp => rewriter.ACsinglematch_op(pate, newAcargs, acsym, newPatternli, top)
                  case pate : Ap => rewriter.ACsinglematch_ap(pate, newAcargs, acsym, newPatternli, top)
                  case pate : Xov => rewriter.ACsinglematch_xov(pate, false, newAcargs, acsym,newPatternli, top)
                  case Numexpr(pate) =>
                    if (!pate.xovp) throw(Usererror(List("Nonvariable numeral pattern found in ACmatching")))
                    else rewriter.ACsinglematch_numxov(pate.asInstanceOf[Xov], newAcargs, acsym, newPatternli, top)
                  case pate : OldXov => rewriter.ACsinglematch_xov(pate.vari, true, newAcargs, acsym,newPatternli, top)
                  case _ => throw(Usererror(List("Unknown pattern in ACmatching")))
                  }
                }
                // The bound is the argument count minus the number of patterns after this one; for
                // example, 5 arguments and 3 patterns give 5 - 2 = 3.
                RewriteLoops.loop_thru_start(acargs, acargs.length - (patternli.length - 1), fun)
             }
           else pat match {
                  // Below the top, or under a commutative symbol, no prefix is split off and the
                  // pattern is matched against the whole list.
                  case pate : InstOp => ACsinglematch_op(pate, acargs, acsym, newPatternli, top)
                  case pate : Ap => ACsinglematch_ap(pate, acargs, acsym, newPatternli, top)
                  case pate : Xov => ACsinglematch_xov(pate, false, acargs, acsym,newPatternli, top)
                  case Numexpr(pate) =>
                    if (!pate.xovp) throw(Usererror(List("Nonvariable numeral pattern found in ACmatching")))
                    else ACsinglematch_numxov(pate.asInstanceOf[Xov], acargs, acsym, newPatternli, top)
                  case pate : OldXov => ACsinglematch_xov(pate.vari, true, acargs, acsym,newPatternli, top)
                  case _ => throw(Usererror(List("Unknown pattern in ACmatching")))
                }
   }

  /**
   * Matches a constant operation pattern. Under a commutative symbol any argument equal to it may
   * be taken; otherwise it must be the first argument. The matched operation is pushed onto
   * rcoords.
   */
  private def ACsinglematch_op(patiop: InstOp, acargs: List[Expr],
                               acsym: InstOp, patternli: List[Expr], top: Boolean): Expr =
  { val comm = acsym.is_commp
    // The pattern is instantiated with the current type bindings before it is compared with actual
    // arguments.
    val iop = if (tysubst.isEmpty) patiop
              else InstOp(patiop.rawop, patiop.typ.typesubst(tysubst))
    val fun = (restargs : List[Expr]) =>
              { val rewriter = copy(rcoords = iop :: rcoords)
                rewriter.ACsinglematch(restargs,acsym, patternli, false,top) }
    if (comm.isDefined) RewriteLoops.loop_for_constant(iop, acargs, fun)
    else if (iop == acargs.head) fun(acargs.tail) else null
  }

  /**
   * When cterm applies the same raw operation, extends tysubst by matching patop's type against
   * cterm's operation type. Returns None when cterm is no such application or the types don't
   * match.
   */
  private def add_typesubst_if_instap(patop:InstOp, cterm: Expr) =
    if (cterm.app && cterm.fct.opp && cterm.fct.rawop == patop.rawop)
      patop.typ.mtch_type(cterm.fct.typ, this.tysubst)
    else None

  /**
   * Matches an application pattern against one AC argument, which may be any argument under a
   * commutative acsym and only the first one otherwise. Three cases follow from the pattern's
   * function: associative, commutative only, or neither.
   */
  private def ACsinglematch_ap(patacap: Ap, acargs: List[Expr],
                               acsym: InstOp, patternli: List[Expr], top: Boolean): Expr = {
  val patfct : Expr = patacap.fct
  val assfct = patfct.is_assocp
  if (!acsym.opp) throw(Usererror(List("acsym is non-operation in genACsinglematch_ap")))
  val commacsym = acsym.is_commp
  val commfct = patfct.is_commp
  // For a nested associative pattern nothing is matched now. A new subproblem is queued instead,
  // and matchACbottomtest takes it up after the current pattern list is finished.
  if (assfct.isDefined)
      {val patop = patfct.asInstanceOf[InstOp]
       val newAcpatternlist = patternlist:+patop.rawop.flatten_op(patacap.termlist)
       val fun = (newAcarg : Expr, restAcargs: List[Expr]) =>
            { val tysu = this.add_typesubst_if_instap(patop,newAcarg)
              if (tysu == None) null
              else {val newAcarglist = patop.rawop.flatten_a_op(newAcarg.termlist)
                    val rewriter =
                      // Two coordinates are pushed, the operation and the term. They correspond to
                      // the two entries that flatten emits for an associative application on the
                      // left-hand side.
                      copy(tysubst=tysu.get, rcoords = newAcarg.fct :: newAcarg :: rcoords,
                           symbols = symbols :+ newAcarg.fct.asInstanceOf[InstOp],
                           argslist = argslist :+ newAcarglist, patternlist = newAcpatternlist)
                    rewriter.ACsinglematch(restAcargs,acsym,patternli,false,top) }}
      if (commacsym.nonEmpty) RewriteLoops.loop_for_ap(acargs, fun)
      else fun(acargs.head,acargs.tail) }
  else if (commfct.nonEmpty)
      { val patop = patfct.asInstanceOf[InstOp]
        // For a commutative pattern function only the first two arguments are used. fun matches a
        // given argument pair against the pattern's arguments and then returns to the AC level
        // with the remaining arguments.
        val fun = (tysu:Map[TyOv,Type], newAcarg : Expr, newAcargs : List[Expr],
                   arg1:Expr, arg2: Expr) => {
              val rewriter = copy(tysubst = tysu,
                                  rcoords = newAcarg.fct :: newAcarg :: rcoords)
              rewriter.argumentmatchtop(List(arg1,arg2),patacap.termlist,newAcargs,acsym,patternli,top)
          }
        // try both argument orders of the commutative pattern function
        val commfun = (newAcarg : Expr, newAcargs: List[Expr]) =>
            { val tysu = this.add_typesubst_if_instap(patop, newAcarg)
              if (tysu == None) null
              else {val args = newAcarg.termlist
                    val res = fun(tysu.get, newAcarg,newAcargs,args.head,args.tail.head)
                    if (res != null) res
                    else { val res2 = fun(tysu.get, newAcarg,newAcargs,args.tail.head,args.head)
                           // The commutativity law is recorded only when the swapped order is the
                           // one that matched.
                           if (res2 != null) expenv.env_used.pushur(commfct.get)
                           res2 }}}
          if (commacsym.isDefined) RewriteLoops.loop_for_ap(acargs,commfun)
          else commfun(acargs.head,acargs.tail) }
  else {val fun = (newAcarg : Expr, newAcargs: List[Expr]) =>
                { val rewriter = copy(rcoords = newAcarg :: rcoords)
                  // In the general case the candidate must be an application with the same number
                  // n of arguments. Its function and arguments are matched positionally, with the
                  // function position matched under type matching.
                  rewriter.argumentmatchtop(newAcarg.apexprs, patacap.apexprs,newAcargs,acsym,patternli,top,true)}
        val n = patacap.termlist.length
        if (commacsym.nonEmpty) RewriteLoops.loop_for_anyap(acargs, n, fun)
        else if (acargs.head.app && acargs.head.termlist.length == n)
          fun(acargs.head,acargs.tail)
        else null }
}

  /**
   * Matches a variable pattern; single marks an OldXov pattern, which stands for exactly one
   * argument. A bound variable, flattened by acsym, must reappear among the arguments, compared
   * modulo AC or modulo A depending on acsym. An unbound one is bound to a term built from a
   * chosen group of arguments.
   */
  private def ACsinglematch_xov(patacxov: Xov, single:Boolean, acargs: List[Expr],
                                acsym: InstOp, patternli: List[Expr], top: Boolean): Expr = {
    val bound = this.subst.get(patacxov)
    if (bound.isDefined)
      if (single) throw(Usererror(List("Internal error: Bound variable to match on single acarg")))
      else { val subfun = (new_acargs: List[Expr]) =>
                         ACsinglematch(new_acargs,acsym,patternli,false,top)
             val equal_mod_fct =
               if (acsym.is_commp.nonEmpty) RewriteLoops.equal_mod_ac_sublist _
               else RewriteLoops.equal_mod_a_sublist _
             equal_mod_fct(this.expenv, acsym.rawop.flatten_a_op(List(bound.get)),acargs,subfun,
                           patternli.length) }
    else {
       val gen_search_fun = if (acsym.is_commp.nonEmpty) RewriteLoops.gen_search_ac _
                            else RewriteLoops.gen_search_a _
       val restfun = (permarg: Expr , restargs : List[Expr]) =>
        { val rewriter = copy(subst = subst + (patacxov -> permarg))
          rewriter.ACsinglematch(restargs,acsym,patternli,false,top) }
       // The last pattern below the top takes all remaining arguments, joined into one term with
       // acsym, so no search is needed.
       if (!top && patternli.isEmpty) restfun(acsym.mkassocterm(acargs),Nil)
        else gen_search_fun(acargs,acsym,if (top) 1 else if (patternli.isEmpty) acargs.length else 1,
                            if (single) 1 else if (patternli.isEmpty) acargs.length
                            else { val occno = patternli.count( _ eq patacxov)
                                   if (occno==0) acargs.length - patternli.length
                                   else (acargs.length - (patternli.length - occno)) / (occno+1)},restfun) }
  }

  /**
   * Matches a numeral-variable pattern, which stands for one numeral argument. A bound one must
   * reappear as an equal argument, anywhere under a commutative acsym and first otherwise. An
   * unbound one is bound to a numeral found among the arguments.
   */
  private def ACsinglematch_numxov(patacxov: Xov, acargs: List[Expr],
                                   acsym: InstOp, patternli: List[Expr], top: Boolean): Expr = {
   val bound = this.subst.get(patacxov)
   if (bound.isDefined)
      {val subfun = (restargs: List[Expr]) => ACsinglematch(restargs,acsym,patternli,false,top)
       if (acsym.is_commp.nonEmpty) RewriteLoops.loop_for_constant(bound.get.asInstanceOf[InstOp], acargs, subfun)
           else if (bound.get == acargs.head) subfun(acargs.tail)
           else null}
  else {val restfun = (permarg: Expr, restargs : List[Expr]) =>
          {val rewriter = copy(subst = subst + (patacxov -> permarg))
           rewriter.ACsinglematch(restargs, acsym, patternli, false, top)}
        // As the last pattern below the top it must account for all arguments, so exactly one
        // numeral must be left.
        if (!top && patternli.isEmpty)
             if (acargs.tail.isEmpty && acargs.head.numeralp) restfun(acargs.head,Nil)
             else null
        else RewriteLoops.find_any_numeral(acargs,restfun)}
  }

  /**
   * Entry point from the AC level into positional argument matching; it only forwards to
   * argumentmatch.
   */
  private def argumentmatchtop(actermlist: List[Expr], pattermlist: List[Expr],
                               acargs : List[Expr], acsym: InstOp, patternli: List[Expr],
                               top : Boolean, functposp : Boolean = false) : Expr =
      argumentmatch(actermlist, pattermlist, acargs, acsym, patternli, top, functposp)

  /**
   * Matches actual terms against patterns pairwise, head first. When the patterns run out, the
   * remaining AC arguments acargs are matched against patternli at the AC level. functposp affects
   * only the first pair, because the recursive calls fall back to false.
   */
  private def argumentmatch(actermlist: List[Expr], pattermlist: List[Expr],
                            acargs : List[Expr], acsym: InstOp, patternli: List[Expr],
                            top : Boolean, functposp : Boolean = false) : Expr = {
     if (pattermlist.isEmpty) ACsinglematch(acargs,acsym,patternli,false,top)
     else { val pat = pattermlist.head
            val cdrpattermlist = pattermlist.tail
            val expr = actermlist.head
            // Operation and application patterns record the actual term as a coordinate, and
            // variable patterns don't. This matches flatten, which drops variables and numeral
            // variables from the left-hand side.
            val rewriter = copy(rcoords = expr :: rcoords)
            pat match {
              case op:InstOp => rewriter.argumentmatch_numop(op.rawop, op.typ,
                                                actermlist, cdrpattermlist, acargs, acsym, patternli, top, functposp)
              case xov:Xov => argumentmatch_xov(xov, actermlist,cdrpattermlist, acargs,acsym,patternli,
                                                top,functposp)
              case Numexpr(pate:Xov) =>
                if (functposp) System.err.println("Strange: Numexpr (* "+pate.xovsym.name+") in function position")
                argumentmatch_numxov(pate, actermlist, cdrpattermlist, acargs, acsym, patternli, top)
              case ap:Ap =>  rewriter.argumentmatch_ap(ap,actermlist, cdrpattermlist, acargs, acsym, patternli, top)
              case _ =>  throw(Usererror(List("Unknown case in gen-argumentmatch")))
          }}
     }

 /**
  * The actual term must be an instantiated operation with the same raw operation. In function
  * position its type is matched, which may extend tysubst; elsewhere the instantiated pattern type
  * must be the very same type object as the actual one.
  */
 private def argumentmatch_numop(op:NumOp, patinstty: Type, actermlist: List[Expr],
                                 pattermlist: List[Expr], acargs: List[Expr],
                                 acsym: InstOp, patternli: List[Expr], top: Boolean,
                                 functposp : Boolean) : Expr = {
 val acter = actermlist.head
      if (!acter.instopp || acter.rawop != op) null
      else { val opttysubst_changed =
               if (functposp) patinstty.mtch_type_changed(acter.typ, tysubst)
               else if (patinstty.typesubst(tysubst).eq(acter.typ)) Some(this.tysubst, false) else None
             if (opttysubst_changed == None) null
             else { val (tysu, changed) = opttysubst_changed.get
                    // A copy is made only when the type bindings changed.
                    val newrewrite = if (changed) copy(tysubst = tysu) else this
                    newrewrite.argumentmatch(actermlist.tail,pattermlist,acargs,acsym,patternli,top)}}
}
 /**
  * Matches a variable in an argument position. A bound variable must equal the actual term modulo
  * AC. An unbound one is bound after the type check, which in function position may add type
  * bindings.
  */
 private def argumentmatch_xov(patacxov:Xov, actermlist: List[Expr],
                               pattermlist: List[Expr], acargs: List[Expr],
                               acsym: InstOp, patternli: List[Expr], top: Boolean,
                               functposp : Boolean) : Expr = {
  val bound = this.subst.get(patacxov)
  val acterm = actermlist.head
  if (bound.nonEmpty)
      {val save_usedenv = expenv.env_used.copy()
       // A type mismatch in function position returns null from the whole method at once.
       val expr = if (functposp) { val new_tysubst = acterm.typ.mtch_type(bound.get.typ,this.tysubst).getOrElse(return null)
                                   if (expenv.env_used.equal_mod_ac_test(bound.get,acterm))
                                   { val rewriter = copy(tysubst=new_tysubst)
                                     rewriter.argumentmatch(actermlist.tail,pattermlist, acargs,acsym, patternli,top) }
                                   else null }
                  else if (expenv.env_used.equal_mod_ac_test(bound.get,acterm))
                         argumentmatch(actermlist.tail,pattermlist, acargs, acsym, patternli, top)
                  else null
       if (expr == null) {expenv.env_used.writeback(save_usedenv); null}
       else expr }
  else {val opttysubst_changed =
                if (functposp) patacxov.typ.mtch_type_changed(acterm.typ, tysubst)
                else if (patacxov.typ.typesubst(tysubst).eq(acterm.typ)) Some(this.tysubst, false) else None
        if (opttysubst_changed == None) null
        else {val (tysub, changed) = opttysubst_changed.get
              val rewriter = copy(subst = subst + (patacxov -> acterm),
                                  tysubst = if (changed) tysub else this.tysubst )
              rewriter.argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)}}
}

 /**
  * Matches an application pattern in an argument position. The case again follows from the
  * pattern's function: associative, commutative only, or neither.
  */
 private def argumentmatch_ap(patacap:Ap, actermlist: List[Expr],
                              pattermlist: List[Expr], acargs: List[Expr],
                              acsym: InstOp, patternli: List[Expr], top: Boolean) : Expr = {
  val patfct = patacap.fct
  val pattermli = patacap.termlist
  val ass = patfct.is_assocp
  val com = patfct.is_commp
  val acterm = actermlist.head
      if (ass.nonEmpty)
        {val new_patacsym = patfct.asInstanceOf[InstOp]
         val new_acsym = if (tysubst.isEmpty) new_patacsym
                         else InstOp(new_patacsym.rawop, new_patacsym.typ.typesubst(tysubst))
         // In the associative case the actual term must apply the same instantiated operation, and
         // its flattened arguments are queued as a new AC subproblem. Only the operation is pushed
         // here, since argumentmatch already pushed the term.
         if (!acterm.app || new_acsym != acterm.fct) null
         else { val new_acargli = new_acsym.rawop.flatten_a_op(acterm.termlist)
                val rewriter = copy(rcoords = acterm.fct::rcoords,
                                    argslist = argslist:+new_acargli,
                                    symbols = symbols:+new_acsym,
                                    patternlist = patternlist:+ new_patacsym.rawop.flatten_op(pattermli))
                rewriter.argumentmatch(actermlist.tail,pattermlist,acargs,acsym,patternli,top)
              }}
      else if (com.nonEmpty)
        { val rewriter = copy(rcoords = acterm.fct :: rcoords)
          // In the commutative case the two arguments are spliced in front of the remaining actual
          // terms and the pattern arguments in front of the remaining patterns. The arguments are
          // tried first in order and then swapped.
          def funbody(arg1: Expr, arg2: Expr) =
            rewriter.argumentmatch(arg1::arg2::actermlist.tail,pattermli:::pattermlist,acargs,acsym,patternli,top)
         if (acterm.app && patfct.typesubst(tysubst) == acterm.fct)
           {val args = acterm.termlist
            val res = funbody(args.head,args.tail.head)
            if (res != null) res
            else {val res2 = funbody(args.tail.head,args.head)
                  if (res2 != null) {expenv.env_used.pushur(com.get)
                                     res2}
                  else null }}
        else null }
       else if (acterm.app && acterm.termlist.length == pattermli.length)
          // In the remaining case an application of equal arity has its function and arguments
          // spliced into the lists and matched positionally. Only the function position uses type
          // matching.
          argumentmatch(acterm.apexprs:::actermlist.tail, (patfct::pattermli):::pattermlist,
           acargs, acsym, patternli, top,true)
        else null
 }

  // A numeral variable in argument position must meet a numeral, and when bound it must equal its
  // binding. The extended subst is used only if that check passes.
  private def argumentmatch_numxov(patov: Xov,actermlist: List[Expr],
                                   pattermlist: List[Expr], acargs: List[Expr],
                                   acsym: InstOp, patternli: List[Expr], top: Boolean) : Expr = {
     val bound = this.subst.get(patov)
     val newSubst = if (bound.isDefined) this.subst else this.subst + (patov -> actermlist.head)
     val rewriter = copy(subst = newSubst)
     val numeralOk = if (bound.nonEmpty) bound.get.numeralp && bound.get == actermlist.head
                     else actermlist.head.numeralp
     if (numeralOk) rewriter.argumentmatch(actermlist.tail,pattermlist,acargs,acsym,patternli,top)
     else null
}
}

/**
 * Side-condition testing, right-hand side construction and forward simplification, used once a
 * match has been found.
 */
object Rewriter {
  /**
   * Returns the extended bindings when the side conditions hold, or (null, null) when they fail.
   * Bindings found for the rule's extra variables are added to subst, paired with extravarlist in
   * order.
   */
  def testRewriteSideConds(simp: Predsimpl, subst: Map[Xov,Expr],
                           tysubst: Map[TyOv,Type], expenv: SimpExpEnv)
  : (Map[Xov,Expr],Map[TyOv,Type]) = {
    val sideConds = simp.sideConds
    val condlistp = simp.conditionlist
    val extravars = simp.extravarlist
    val toponly = simp.toponlyp

    // check that a top-simplifier is only applied at top
    if (toponly && !expenv.env_topp) (null,null) else {
      val (extravarbinds,newTysubst) =
        // The test variant depends on whether the rule has a condition list.
        if (!condlistp.isEmpty)
          TestSideConditions.testRewriteSideCondsWithRecCall(simp,subst, tysubst,
            sideConds, condlistp, extravars, expenv)
        else
          TestSideConditions.testRewriteSideCondsNoRecCall(simp, subst, tysubst,
            sideConds, extravars, expenv)

      if (extravarbinds != null  && extravarbinds.length != extravars.length)
        throw Typeerror(List("Unexpected extravars length mismatch in sidefmatest"))
      if (extravarbinds==null) (null,null) else (subst ++ extravars.zip(extravarbinds), newTysubst)
    }}

  // Coordinates of the partial applications of ter to the reversed argument list revargli,
  // outermost application first, ter's operation last.
  def make_extracoords(revargli: List[Expr], ter: Expr): List[Expr] = {
   // E.g. ter = f(a)(b, c) with revargli = [c', b', a']: the first two go to the outer application
   // and a' to f(a), giving [f(a')(b', c'), f(a'), f]. Leftover arguments at the operation, too
   // few arguments, or a non-application raise an error.
   if (ter.instopp)
     if (revargli.isEmpty) List(ter)
     else throw (Usererror(List("make_extracoords. Extra arguments")))
  else if (ter.app) {
   val n = ter.termlist.length
   if (n > revargli.length) throw (Usererror(List("make_extracoords. Insufficient args")))
   else {val (revlastargli, revprevargli) = revargli.splitAt(n)
         val res = make_extracoords(revprevargli, ter.fct)
         Ap(res.head,revlastargli.reverse) :: res}}
 else throw (Usererror(List("make_extracoords. Nonap")))
}

  /**
   * Splits a curried application into its operation and its argument lists, innermost first:
   * f(a)(b, c) gives (f, [[a], [b, c]]).
   */
  def split_ap_red(ter: Expr):(Expr,List[List[Expr]]) =
     if (ter.instopp) (ter, Nil)
  else if (ter.app) {val (op, argli) = split_ap_red(ter.fct)
                     (op, append(argli,List(ter.termlist)))
                   }
  else throw (Usererror(List("split-ap")))

// Lists the subterms of terms; variables and numeral variables are dropped, any other
// non-application non-operation raises an error. Arguments of associative operations are flattened.
  def flatten(terms: List[Expr]) : List[Expr]=
   if (terms.isEmpty) Nil
   else { val ter = terms.head
          if (ter.app) {val fct = ter.fct
                val args0 = ter.termlist
                val ass = fct.is_assocp
                val args = if (ass.nonEmpty) fct.rawop.flatten_op(args0) else args0
                // An associative application appears twice, once for the operation coordinate and
                // once for the term coordinate recorded by matching. Its flattened arguments go to
                // the end of the list, the same order in which queued AC subproblems are matched.
                // Other applications are expanded in place, function before arguments.
                if (ass.nonEmpty) ter::ter::flatten(Primitive.append(terms.tail,args))
                else ter::flatten(fct::Primitive.append(args,terms.tail))}
        else if (ter.instopp) {ter::flatten(terms.tail)}
        else if (ter.xovp || ter.numexprp && ter.numexpr.xovp) flatten(terms.tail)
        else throw (Usererror(List("flatten: Illegal term")))}

  /*
  Builds the instantiated right-hand side of rwsimp.
  subst : mv --> expr
  topargs: arguments of the top term, used for the extra coordinates
  */

  def rhs(rwsimp: Predsimpl, subst: Map[Xov,Expr],
          tysubst: Map[TyOv,Type], coords: List[Expr], expenv: SimpExpEnv, topargs: List[Expr],
          topleftrightargs: (List[Expr],List[Expr])) : Expr = {
    // The left-hand side is turned into a list of subterms in the same order as the coordinates
    // recorded during matching: partial applications of a curried left-hand side come first, then
    // its flattened leaves.
    val lhs0 : Expr =  rwsimp.predcomplexfma
    val (fct1, lhs11) = split_ap_red(lhs0)
    val weakass = fct1.is_assocp
    // The top operation counts as an associative symbol only for a single uncurried application.
    val ass = if (lhs0.app && lhs0.fct.opp) weakass else None
    val extralhs = if (!lhs0.app) Nil
                   else (lhs11.init).foldLeft (List(fct1)) ( (res, ts) => Ap(res.head,ts)::res)
    // For an associative top operation the innermost argument list is flattened by that operation
    // and put last.
    val lhs2 = if (weakass.isDefined &&lhs0.app) lhs11.tail.flatten:::fct1.rawop.flatten_op(lhs11.head)
               else lhs11.flatten
    val lhs = extralhs:::flatten(lhs2)

    val rhs = rwsimp.predsimplfma
    val topacsym1 = if (ass.isDefined) fct1  else null
    val topacsym = topacsym1.asInstanceOf[InstOp]
    val comm = if (ass.isDefined) topacsym1.is_commp else None
    // The actual terms for the partial applications are rebuilt from the top term's arguments. As
    // many of topargs are taken as the inner argument lists hold, and they are reversed for
    // make_extracoords.
    val extracoords = if (!lhs0.app) Nil
                     else make_extracoords(topargs.take( lhs11.init.foldLeft (0) ( _ + _.length ) ).reverse,
                                           lhs0.fct.typesubst(tysubst))
    val allcoords = extracoords:::coords

    // Every lhs entry needs exactly one coordinate. A mismatch means matching and flattening
    // disagree, so both are printed before failing.
    if ( allcoords.length != lhs.length) {
      println("\nInternal error in function rhs:\n")
      println("allcoords:"+allcoords)
      println("lhs:"+Prettyprint.xpp(lhs))
      throw(Usererror(List("Fatal error in function rhs")))}
    val (left1,right1) = topleftrightargs
    val h_res = rhs_h(allcoords,lhs,rhs,subst,tysubst,topacsym,0,expenv)
    // Unmatched top arguments are put back around the result: toprightargs alone for a commutative
    // symbol, topleftargs and toprightargs for a purely associative one.
    if (topacsym!=null) { val itopacsym = InstOp(topacsym.rawop,topacsym.typ.typesubst(tysubst))
                          if (comm.isDefined) RewriteLoops.call_assocfct(expenv,itopacsym,h_res,right1)
                          else  RewriteLoops.call_acfct(expenv,itopacsym,left1,h_res,right1)
    }
    else h_res
}
  /*
  coords: Positions for the leafs of the lhs,
          coordinates in the actual expression where vars in lhs appear
  lhs: lhs to be replaced
  rhs: rhs to replace lhs
  level: nesting depth of the recursion
  */

  def rhs_h(coords:List[Expr], lhs: List[Expr], rhs: Expr, subst: Map[Xov,Expr], tysubst: Map[TyOv,Type], topacsym: InstOp, level: Int, expenv: SimpExpEnv) : Expr = {
   // Instantiates rhs bottom-up. Variables take their binding, and subterms equal to a left-hand
   // side entry are replaced by the matched actual term. Each rebuilt connective, equation,
   // if-then-else, lambda or quantifier goes to the matching simplifier of expenv, and the
   // unsimplified term is kept when that returns null.
   if (rhs.xovp) {
     val res = subst.get(rhs.asInstanceOf[Xov])
     if (res.isEmpty) throw (Usererror(List("gen_rhs_h: variable "+rhs.xovsym.name+" could not be found in subst")))
     else res.get
    }
   else {
     // A position of 0 means rhs is no entry of lhs.
     val pos = Primitive.position(rhs,lhs)
    // rhs occurs in the lhs: take the corresponding coordinate
    if (pos!=0)  get(pos,coords)
    else if (rhs.truep || rhs.falsep) rhs
    else if (rhs.numeralp) rhs
    else if (rhs.opp) {
      // A constant is instantiated and offered to the rewriter with no arguments; if nothing
      // applies, the instantiated constant is returned.
      val irhs = rhs.typesubst(tysubst).asInstanceOf[InstOp]
        val opres = Rewriting.apply_n(irhs,Nil,expenv)
        if (opres!=null) opres
        else irhs
    }
    else if (rhs.app) {val fc = rhs.fct
                       if (fc.eqopp)  {val phi = rhs_c(rhs,subst,tysubst)
                                       val res = expenv.simplify_eq(phi,false)
                                       if (res != null) res else phi}
              else if (fc.iteopp) {val phi = rhs_c(rhs,subst,tysubst)
                                   val res = expenv.simplify_ite(phi)
                                   if (res != null) res else phi}
           else if (fc.modfunopp) {val phi = rhs_c(rhs,subst,tysubst)
                                      val res = expenv.simplify_modfun(phi)
                                      if (res != null) res else phi}
           else if (fc == GlobalSig.and_op) {val phi = rhs_c(rhs,subst,tysubst)
                                             val res = expenv.simplify_con(phi)
                                             if (res != null) res else phi }
           else if (fc == GlobalSig.or_op) {val phi = rhs_c(rhs,subst,tysubst)
                                            val res = expenv.simplify_dis(phi)
                                            if (res != null) res else phi}
           else if (fc == GlobalSig.imp_op) {val phi = rhs_c(rhs,subst,tysubst)
                                             val res = expenv.simplify_imp(phi)
                                             if (res != null) res else phi}
           else if (fc == GlobalSig.equiv_op) {val phi = rhs_c(rhs,subst,tysubst)
                                               val res = expenv.simplify_equiv(phi)
                                               if (res != null) res else phi}
           else if (fc == GlobalSig.not_op) {val phi = rhs_c(rhs,subst,tysubst)
                                             val res = expenv.simplify_neg(phi)
                                             if (res != null) res else phi}
       else {
          val args = rhs.termlist
          // Arguments of an associative operation are built knowing that operation, so a nested
          // application of the same operation is only rebuilt and not rewritten separately.
          val new_topacsym = if (fc.is_assocp.nonEmpty) fc.asInstanceOf[InstOp] else null
          val simpargs = args.map(rhs_h(coords,lhs,_,subst,tysubst, new_topacsym, level+1,expenv))
          // A plain Ap is built only when fc is the enclosing associative operation; every other
          // application goes through rhs_ho, which may rewrite it.
          val res =  if (!fc.opp || topacsym == null || (fc.rawop ne topacsym.rawop))
            rhs_ho(1,List(simpargs),coords,lhs,fc,subst,tysubst,level,expenv)
            else new Ap(fc.typesubst(tysubst),simpargs)
          res}}

     else if (rhs.lambdap) {
     val phi = rhs_c(rhs,subst,tysubst)
     val res = expenv.simplify_lambda(phi)
     if (res != null) res else phi
    }
     else if (rhs.allp) {val phi = rhs_c(rhs,subst,tysubst)
                         val res = expenv.simplify_quant(phi.asInstanceOf[All],false)
                         if (res != null) res else phi}
     else if (rhs.exp) {val phi = rhs_c(rhs,subst,tysubst)
                        val res = expenv.simplify_quant(phi.asInstanceOf[Ex],true)
                        if (res!=null) res else phi}
     else throw (Usererror(List("Unknown case in gen-rhs-h")))}
  }


  /**
   * Builds an application of rhs to the already built argument lists arglis, innermost list first;
   * n is their number. A curried head is unfolded one level at a time, with its arguments
   * prepended. A variable, matched subterm, if-then-else or lambda in head position is applied
   * with mknbetaap.
   */
  def rhs_ho(n: Int, arglis: List[List[Expr]], coords: List[Expr], lhs: List[Expr], rhs: Expr, subst: Map[Xov,Expr], tysubst: Map[TyOv,Type], level: Int, expenv: SimpExpEnv) : Expr = {
   if (rhs.opp)
      // Predefined non-tuple operations are handled in rhs_h and are rejected here.
      if (GlobalSig.is_predef_nontuple_op(rhs.rawop))
        throw(Usererror(List("gen-rhs-ho called with predefined op "+rhs.opsym.name)))
      else { val irhs = rhs.typesubst(tysubst).asInstanceOf[InstOp]
             // An operation is first offered to the rewriter with all argument lists flattened
             // into one list; if that gives null, the curried application is rebuilt.
             val recres = Rewriting.apply_n(irhs,arglis.flatten,expenv)
             if (recres!=null) recres
             else Rewriter.gen_ap(irhs,arglis)}

   else if (rhs.numeralp) throw(Usererror(List("gen-rhs-ho called with numeral")))
   else { val pos = Primitive.position(rhs,lhs)
          if (pos!=0) expenv.mknbetaap(get(pos,coords),arglis)
          else if (rhs.xovp) {val res = subst.get(rhs.asInstanceOf[Xov])
                              if (res.isEmpty)
                              throw (Usererror(List("gen-rhs-h: Variable "+rhs.xovsym.name+" could not be found in mv-alist.")))
                              else expenv.mknbetaap(res.get,arglis) }
      else if (rhs.app)
        {val args = rhs.termlist; val fc = rhs.fct
       if (fc.iteopp)
         {val theite = FormulaPattern.Ite(rhs_c(args(0),subst,tysubst),rhs_c(args(1),subst,tysubst),rhs_c(args(2),subst,tysubst))
          val simpite = expenv.simplify_ite(theite)
          val res = if (simpite == null) theite else simpite
          expenv.mknbetaap(res,arglis) }

         else if (fc.modfunopp)
         // A function modification modfun(f, x1..xk, v) applied to arguments a becomes "if x1 = a1
         // and ... then v else f(a)", simplified. With more argument lists, the result is applied
         // to the remaining ones.
         if (n == 1) {
           val args1 = args.map(rhs_c(_,subst,tysubst))
           val args2 = arglis.head
           val theite = FormulaPattern.Ite(Exprfuns.mk_raw_con_equation(args1.tail.init,args2), args1.last, expenv.mkredap(args1.head,args2))
           val res = expenv.simplify_ite(theite)
           if (res==null) theite else res }
         else { val args1 = args.map(rhs_c(_,subst,tysubst))
                val args2 = arglis.head
                val theite = FormulaPattern.Ite(Exprfuns.mk_raw_con_equation(args1.tail.init,args2), args1.last, expenv.mkredap(args1.head,args2))
                val res = expenv.simplify_ite(theite)
                val simpite = if (res==null) theite else res
                expenv.mknbetaap(simpite,arglis.tail) }

           else {val new_topacsym = if (fc.is_assocp.isDefined && fc.instopp) fc.asInstanceOf[InstOp] else null
           // As in rhs_h, arguments of an associative instantiated operation are built knowing
           // that operation.
           val simpargs = args.map(rhs_h(coords,lhs,_,subst,tysubst,new_topacsym, level+1,expenv))
           rhs_ho(n+1,simpargs::arglis,coords,lhs,rhs.fct,subst,tysubst,level,expenv)
         }
          }

      else if (rhs.lambdap) {
            val phi = rhs_c(rhs,subst,tysubst)
            val simpphi = expenv.simplify_lambda(phi)
            val res = if (simpphi==null) phi else simpphi
            expenv.mknbetaap(res,arglis)}
        else { throw (Usererror(List("Unknown case in gen-rhs-ho"))) }
    }
  }


/**
 * Applies fun to each argument list in turn: gen_ap(f, [[a], [b, c]]) is f(a)(b, c).
 */
@scala.annotation.tailrec
def gen_ap(fun:Expr,tls:List[List[Expr]]) : Expr =
 tls match {
 case Nil => fun
 case t::rest => gen_ap(new Ap(fun,t),rest)
}


// Instantiates rhs with tysubst and with the bindings of the variables it uses.
  def rhs_c(rhs: Expr,subst: Map[Xov,Expr], tysubst : Map[TyOv,Type]) : Expr = {
    // Only bindings of variables occurring in rhs are used. Their variables are type-instantiated
    // too, so they correspond to the variables of the type-instantiated rhs.
    val usedvars =  rhs.vars
    val used_mv_alist = subst.filter(v_c => usedvars.contains(v_c._1))
    val (subst_vli,subst_tli) = used_mv_alist.toList.unzip
    rhs.typesubst(tysubst).subst_expr_reduce(TypeSubst.typesubst_xovlist(subst_vli,tysubst),
                                         subst_tli,true,false)
}
//Forward Simplifier

  def match_fwsimpls(fwsimpls: List[Forwardsimpl],expenv: SimpExpEnv) : Expr = {
    // Tries the forward simplifiers in list order with empty bindings and returns the first
    // non-null result. Returns null when none applies or the list is empty.
    for ( fwsimp <- fwsimpls ) {
      val res =  applyForwardsimpl(fwsimp, Map.empty, Map.empty, expenv)
      if (res!=null) return res
    }
   null
  }

  // Tests the side conditions of a forward rule under the given bindings and returns the test's
  // result as is. The variant depends on whether the rule has a condition list.
  def applyForwardsimpl(forwardsimp: Forwardsimpl,
                        subst: Map[Xov,Expr],
                        tysubst: Map[TyOv,Type], expenv: SimpExpEnv) : Expr = {
    val targetfmap = forwardsimp.forwardfma
    val sideConds = forwardsimp.sideConds
    val rule = forwardsimp.csimprule
    if (!forwardsimp.conditionlist.isEmpty)
      TestSideConditions.testForwardSideCondsWithRec(rule, subst, tysubst, targetfmap,
        forwardsimp.conditionlist, sideConds, expenv, forwardsimp )
    else
      TestSideConditions.testForwardSideCondsNoRec(rule, subst, tysubst, targetfmap,
        sideConds, expenv, forwardsimp)
  }

}
