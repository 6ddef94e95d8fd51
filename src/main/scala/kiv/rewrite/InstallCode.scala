/*
 * Installs generated rewrite and forward functions onto the operators of the global signature, and
 * marks operators with algebraic properties taken from an ACI list. The two maybe_install entry
 * points compare the incoming rule list with the last one installed and regenerate only if it
 * differs or a signature-changed flag is set. Installation first gives every operator a default
 * function through GlobalSig.mapops, then overwrites predicates and functions that have rules with
 * functions built by GenRewriteFun. All state is held in mutable vars of this object, so the
 * remembered lists must stay in step with what is set on the operators.
 */
package kiv.rewrite

import kiv.signature.GlobalSig
import kiv.expr.{Type, Expr, Op, NumOp}
import kiv.util.Usererror
import kiv.util.Primitive._
import kiv.simplifier.{Csimprule, SimpExpEnv}

object InstallCode {

   var debug_installcode : Boolean = false
   /**
    * Last Simpllist installed; it is null before the first install, so the first non-null list
    * never counts as unchanged.
    */
   var lastsimplli : Simpllist = null
   var lastforwardli : Forwardrules = null
   /**
    * Lists currently applied to the operators' property slots, kept so those slots can be cleared
    * when a different list arrives.
    */
   var globalassocfcts : List[(NumOp, Csimprule)] = Nil
   var globalcommfcts : List[(NumOp, Csimprule)] = Nil
   var globalidfcts : List[(Op, NumOp, Boolean, Csimprule)] = Nil
   var globalCancellativeFcts : List[(Op, Boolean, Csimprule)] = Nil
   var globalAbsorberFcts : List[(Op, NumOp, Boolean, Csimprule)] = Nil
   var globalReflexiveFcts : List[(Op, Boolean, Csimprule)] = Nil

   /**
    * A set flag forces the next install even for an identical rule list; the install that follows
    * clears it.
    */
   var rw_currsig_changed = false
   var fw_currsig_changed = false

   def maybe_install_rewrite_functions (simplli : Simpllist) {
    maybe_install_ac(simplli.acilist)
    // The reference test is a quick path; structural equality then catches an equal list that is a
    // distinct object.
    val unchanged = !rw_currsig_changed && ((simplli eq lastsimplli) || simplli == lastsimplli)
    if(!unchanged){
        rw_currsig_changed = false
        install_rewrite_functions(simplli)
        lastsimplli = simplli
    }
   }

   def maybe_install_ac(acilist : ACIList) {
    // The six lists are handled alike: if the new list is a different object, the old list's
    // operators lose the property before the new ones get it, so an operator dropped from the list
    // keeps no stale rule. Only references are compared, so an equal but fresh list is reapplied.
    val ACIList(afcts,cfcts,ifcts,cancellativeFcts,absorberFcts,reflexiveFcts) = acilist
    if(afcts ne globalassocfcts) {
        for ((op,_) <- globalassocfcts) op.is_assocp=None
        globalassocfcts = afcts
        for ((op,rule) <- afcts) op.is_assocp=Some(rule)
    }
    if(cfcts ne globalcommfcts) {
        for ((op,_) <- globalcommfcts) op.is_commp=None
        globalcommfcts = cfcts
        for ((op,rule) <- cfcts) op.is_commp=Some(rule)
    }
    if(ifcts ne globalidfcts) {
        // The Boolean selects the right-identity or left-identity slot, and only that slot is
        // cleared.
        for ((op,_,right,_) <- globalidfcts) if(right) op.has_ridp=None else op.has_lidp=None
        globalidfcts = ifcts
        for ((op,numop,right,rule) <- ifcts) if(right) op.has_ridp=Some((numop,rule)) else op.has_lidp=Some((numop,rule))
    }
    if(cancellativeFcts ne globalCancellativeFcts) {
        for ((op,right,_) <- globalCancellativeFcts) if(right) op.is_rcancellative=None else op.is_lcancellative=None
        globalCancellativeFcts = cancellativeFcts
        for ((op,right,rule) <- cancellativeFcts) if(right) op.is_rcancellative=Some(rule) else op.is_lcancellative=Some(rule)
    }
    if(absorberFcts ne globalAbsorberFcts) {
        for ((op,_,right,_) <- globalAbsorberFcts) if(right) op.has_rabs=None else op.has_labs=None
        globalAbsorberFcts = absorberFcts
        for ((op,absorber,right,rule) <- absorberFcts) if(right) op.has_rabs=Some((absorber,rule)) else op.has_labs=Some((absorber,rule))
    }
    if(reflexiveFcts ne globalReflexiveFcts) {
        // Here the Boolean selects reflexive rather than irreflexive.
        for ((op,refl,_) <- globalReflexiveFcts) if(refl) op.is_reflexive=None else op.is_irreflexive=None
        globalReflexiveFcts = reflexiveFcts
        for ((op,refl,rule) <- reflexiveFcts) if(refl) op.is_reflexive=Some(rule) else op.is_irreflexive=Some(rule)
    }
   }

   def maybe_install_forward_functions (forwardli : Forwardrules) {
       val unchanged = !fw_currsig_changed && ((forwardli eq lastforwardli) || forwardli == lastforwardli)
       if(!unchanged){
        fw_currsig_changed = false
        install_forward_functions(forwardli)
        lastforwardli = forwardli
    }
   }

   def reset_rw_functions_but(ops : List[NumOp]) : Unit =
     GlobalSig.mapops
     { op =>
        // Equality operators get the equality default, other non-numeral operators the generic
        // default; numerals are left untouched.
        if (op.eqopp) op.rwfun = (expenv, itys, args) => GenRewriteFun.eqop_default(expenv, itys, args)
        else if(!op.numeralp) op.rwfun = GenRewriteFun.gen_rwop_default(op.asInstanceOf[Op])
     }

   def reset_fw_functions_but(prds : List[NumOp]) : Unit =
     // Every operator not found in prds by contains_eq gets a forward function that returns null.
     GlobalSig.mapops
     { op => if (!contains_eq(prds,op)) op.fwfun = (expenv, itys, args) => null }

   /**
    * Yields the running argument count before each curried level. For (a,b)->(c)->d the inner type
    * gives List(0,1), shifted by 2 to List(2,3), giving List(0,2,3).
    */
   def lens_for_type(ty : Type) : List[Int] = {
     if(!ty.funtypep) return List(0)
     val firstlen = ty.typelist.length
     val restlenli = lens_for_type(ty.typ)
     0::(restlenli.map(_+firstlen))
   }

   def install_rw_function(fct : NumOp, cont : Cont) {
    // The function is built from the continuation together with the operator's own optnumfun.
    var simpfun : (SimpExpEnv, List[Type], List[Expr]) => Expr = GenRewriteFun.gen_rw_function(fct,cont,fct.optnumfun)
    fct.rwfun = simpfun
   }

   def install_prdrw_function(fct : NumOp, antcont : Option[Cont], succont : Option[Cont]) {
    var simpfun : (SimpExpEnv, List[Type], List[Expr]) => Expr = GenRewriteFun.gen_prdrw_function(fct,antcont,succont)
    fct.rwfun = simpfun
   }

   def install_eqrw_function(antcont : Option[Cont], succont : Option[Cont],
                             triveqant_pl : Map[NumOp, Map[NumOp, Csimprule]],
                             triveqsuc_pl : Map[NumOp, Map[NumOp, Csimprule]]) {
    val simpfun : (SimpExpEnv, List[Type], List[Expr]) => Expr =
      GenRewriteFun.gen_eqrw_function(antcont,succont,triveqant_pl,triveqsuc_pl)
    GlobalSig.eq_rop.rwfun = simpfun
   }

   /**
    * Counts the arguments taken by the first n curried levels: for (a,b)->(c)->d and n=2 this is
    * 2+1+0=3. A Usererror is thrown if a sort is reached before n levels are used.
    */
   def nth_argno(ty : Type, n : Int) : Int = {
       if(n==0) return 0
       if(ty.sortp) throw Usererror(List("nth-argno: "+ty.toSort.sortsym.name))
       ty.typelist.length+nth_argno(ty.typ, n-1)
   }

   /** the operators of both terms ordered by rawop; null if one is no operator or both are equal */
   def oppairornull(ter1 : Expr, ter2 : Expr) = {
       val op1 = if(ter1.opp) ter1 else if(ter1.app && ter1.fct.opp) ter1.fct else null
       val op2 = if(ter2.opp) ter2 else if(ter2.app && ter2.fct.opp) ter2.fct else null
       if(op1==null || op2==null) null
       else if(op1.rawop < op2.rawop) (op1,op2)
       else if(op2.rawop < op1.rawop) (op2,op1)
       else null
   }

   /** if x and y are in lili in this order, return its third component. null otherwise. */
   def dassoc[S,T,U>:Null](x : S, y : T, lili : List[(Expr,List[(Expr,U)])]) = {
       // Both lookups go through assocsndbag and their None results become null, which is why U
       // must admit null.
       val optli = assocsndbag(x,lili)
       if(optli==None) null
       else {
           val optx = assocsndbag(y,optli.get)
           if(optx==None) null
           else optx.get
       }
    }

   def install_rewrite_functions(simplli : Simpllist) {
       val rewrite_pl = simplli.rewrite
       val triveqant_pl = simplli.triveqant
       val triveqsuc_pl = simplli.triveqsuc
       val predant_pl = simplli.predant
       val predsuc_pl = simplli.predsuc

       val prds0 = predant_pl.keySet.union(predsuc_pl.keySet)
       // The equality predicate is added only when a trivial-equation table is non-empty, so it
       // then receives its dedicated function below.
       val prds = if(triveqant_pl.isEmpty && triveqsuc_pl.isEmpty) prds0.toList else (prds0+GlobalSig.eq_rop).toList
       val fcts = rewrite_pl.keys.toList

       // The reset comes first so that operators whose rules disappeared fall back to defaults.
       reset_rw_functions_but(fcts:::prds)
       prds foreach {prd =>
           val optantcont = predant_pl.get(prd)
           val optsuccont = predsuc_pl.get(prd)
           // Matched by reference, the equality predicate receives both trivial-equation tables
           // besides its own rule sets.
           if(prd eq GlobalSig.eq_rop) {
                install_eqrw_function(optantcont,optsuccont,triveqant_pl,triveqsuc_pl)
           } else {
                install_prdrw_function(prd,optantcont,optsuccont)
           }
       }
       // Function rules are installed after predicates, so an operator present in both is left
       // with its function rule.
       for ((fct,cont) <- rewrite_pl) {
           if(debug_installcode) println("Generating rw for "+fct.opsym.name+":"+fct.typ.pp_type)
           install_rw_function(fct,cont)
       }
   }

   def install_forward_functions(forwardli : Forwardrules) {
      val predant_pl = forwardli.fpredant
      val predsuc_pl = forwardli.fpredsuc
      val prds = predant_pl.keySet.union(predsuc_pl.keySet).toList
      reset_fw_functions_but(prds)
      prds foreach {prd =>
         if(debug_installcode) println("Generating fw code for "+prd.opsym.name)
         install_fwprd_function(prd,predant_pl,predsuc_pl)}
   }

   /** Fuer globales Praedikat prd die Forward-Funktion aus den Antezedenslemmata
    *  in predant_pl und den Sukzedenslemmata in predsuc_pl erzeugen. */
   def install_fwprd_function(prd : NumOp,
                              predant_pl : Map[Op, Cont],
                              predsuc_pl : Map[Op, Cont]) {
    // Matched by reference identity, not by the map's key equality.
    val prd_ant = predant_pl.find(x=>x._1 eq prd)
    val prd_suc = predsuc_pl.find(x=>x._1 eq prd)
    // A side without rules gets a function that returns null.
    val antfun = if(prd_ant != None) GenRewriteFun.gen_prd_fw_function(prd,prd_ant.get._2)
      else {(expenv : SimpExpEnv, itys : List[Type], args: List[Expr]) => null}
    val sucfun = if(prd_suc != None) GenRewriteFun.gen_prd_fw_function(prd,prd_suc.get._2)
      else {(expenv : SimpExpEnv, itys : List[Type], args: List[Expr]) => null}
    prd.fwfun=
    {(expenv : SimpExpEnv, itys: List[Type], args: List[Expr]) =>
    // The side is chosen at call time from the environment: antecedent rules if env_antp holds,
    // otherwise succedent rules.
    if(expenv.env_antp) {
        antfun(expenv, itys, args)
    }
    else sucfun(expenv, itys, args)}
   }
}
