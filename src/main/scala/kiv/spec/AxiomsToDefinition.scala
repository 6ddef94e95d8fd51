/*
 * Turns a group of axioms that all define one operation into a single lambda expression over fresh
 * parameter variables, and returns it with the simplifier rules used along the way.
 * seq_to_defscheme reads each axiom sequent as a DefScheme. rewrite_to_constrpats then rewrites
 * each argument into a linear constructor pattern, using the constructor rewrite rules where
 * needed. reduce_defconstraints recurses over parameter positions: it substitutes where every
 * constraint has a variable and splits over a sort's constructors where every constraint has a
 * constructor term. final_constraint then combines what is left through simplify_sideconstraints.
 * Forbidden-variable lists are threaded through the recursion so that fresh names do not clash.
 */
package kiv.spec

import kiv.expr._
import kiv.printer.Prettyprint.{lformat, xformat, xpp}
import kiv.proof.Seq
import kiv.rewrite.Simpllist.null_acilist
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.Csimpseq
import kiv.util.{Basicfuns, ListFct, Primitive}

/**
 * Helpers that need no specification context: building conditional equations and reading one axiom
 * sequent as a DefScheme.
 */
case object AxiomsToDefinition {

   var debugaxtodef = false

/** Conjoins the equations lterms = rterms with init; returns init alone if init is
false or if all corresponding terms are identical.
*/
   def mk_t_f_con_eq(lterms : List[Expr], rterms : List[Expr], init : Expr) = 
      // A false init is returned as it is, since conjoining equations with false adds nothing.
      if (init == GlobalSig.false_op) init
      else {
         val eqs = Primitive.FlatMap2((lt: Expr, rt: Expr) => if (lt==rt) Nil else List(FormulaPattern.Eq(lt, rt)), lterms, rterms)
         // Example: lterms [x, y] and rterms [x, y] leave eqs empty and return init unchanged; if
         // any pair differs, the equation conjunction built from both full lists is conjoined with
         // init.
         if (eqs.isEmpty) init
         else FormulaFct.mk_t_f_con(Exprfuns.mk_con_equation(lterms, rterms), init)
      }
      
   /**
    * Reads a sequent Γ ⊢ (C -> lhs = rhs) as a defining scheme: the antecedent formulas and the
    * conjuncts of C become conditions, and lhs gives the operation and its argument lists.
    */
   def seq_to_defscheme(seq0 : Seq, specvars : List[Xov]) = {
      // Exactly one succedent formula is required; anything else fails.
      if (seq0.suc.length != 1) throw Basicfuns.fail
      val seq = seq0.remnumexpr 
      val conds1 = seq.ant
      val phi0 = seq.suc.head
      // An implication contributes the conjuncts of its premise as extra conditions; otherwise the
      // whole formula is the defining one.
      val (conds2,phi) = if (phi0.impp) (phi0.fma1.split_conjunction,phi0.fma2) else (Nil,phi0)
      // Equations and equivalences give both sides; a bare predicate p(..) is read as p(..) <->
      // true and ¬p(..) as p(..) <-> false; any other shape fails.
      val (lhs,rhs) = if (phi.eqp) (phi.term1,phi.term2)
                      else if (phi.equivp) (phi.fma1,phi.fma2)
                      else if (phi.predp) (phi, GlobalSig.true_op)
                      else if (phi.negp && phi.fma.predp) (phi.fma,GlobalSig.false_op)
                      else throw Basicfuns.fail
      val (defop,args1) = lhs.opargs
      var xargs = List[List[Xov]]()
      // Fresh variables must avoid every variable of the sequent and, inside the loop, those
      // already generated.
      var forbs = seq.vars
      var restype = lhs.typ
      // While lhs still has a function type, both sides are applied to fresh arguments, one list
      // per remaining arrow. Example: if f(x) has type nat -> bool, [[n]] is added, params become
      // args1 ::: [[n]] and rhs becomes rhs(n).
      while (restype.funtypep) {
         val tys = restype.typelist
         val flexs = tys.map(_=>false)
         val newvs = Variables.get_new_vars_for_types(tys, flexs, specvars, forbs, true)
         xargs = xargs ::: List(newvs)
         forbs = forbs ::: newvs
         restype = restype.typ
      }
      val finalrhs = xargs.foldLeft(rhs)((rh,args2) => Ap(rh,args2))
      // Antecedent conditions come before premise conjuncts; the unrenumbered seq0 is kept as the
      // source axiom.
      DefScheme(conds1:::conds2, defop, args1:::xargs, finalrhs, seq0) 
   }
}

/**
 * Per-specification context: datasort definitions and generated clauses supply each sort's
 * constructors, and specvars is the pool for fresh variables. Each entry of constrrews pairs
 * (constructor term, term) with the rule it comes from; a term matching the second component is
 * replaced by the instantiated first.
 */
case class AxiomsToDefinition(specname: String, datasortdefs: List[Datasortdef], gens : List[Gen],
                         specvars: List[Xov], constrrews : List[((Expr,Expr), Csimpseq)]) {

   /**
    * Guards the stderr messages printed before several of the failures.
    */
   var verbose = false
   
   /**
    * A constant belongs to a sort if its type is the sort, and a function belongs if its result
    * type is. If two generated clauses list sorts with the same type constructor, toMap keeps the
    * later entry.
    */
   val constrmap = gens.flatMap(g =>
      g.gensortlist.map(polysort => {val cs = g.genconstlist.filter(op => op.typ == polysort); val fs = g.genfctlist.filter(op => op.typ.typ == polysort);
                                 polysort.tyco -> (polysort, cs:::fs)}))
           .toMap
   /*
     Maps the type constructor of a generated sort to (polysort,cs) where
     cs is a list of all constructors associated with the sort, i.e. its
     constants followed by its constructor functions.
    */
   val constrs = gens.flatMap(g => g.genconstlist:::g.genfctlist)
/* List of all constructors in the specification.
  */
   
/***************************************************************************************************
 The main entry point to transformation:

 Takes a list of axioms
   A1 , A2, ..., An
 each of the form
   Ci /\ phi_lhs = phi_rhs
 and returns an expression denoting the same predicate, together with the
 simplifier rules that were used.
***************************************************************************************************/
   
   def nondefpredicate_of_axioms(axioms : List[Seq]) : (Expr, List[Csimpseq]) = {
      // Any axiom not of defining shape makes seq_to_defscheme fail, which aborts the whole
      // conversion.
      val schemes = axioms.map(x=>AxiomsToDefinition.seq_to_defscheme(x, specvars))
      // axioms must be nonempty, since head is taken.
      val thedefop = schemes.head.defop
      if (!schemes.tail.forall(x=>x.defop==thedefop)) {
         if (verbose) System.err.println("Axioms define mutually recursive ops "+schemes.map(_.defop).distinct)
         throw Basicfuns.fail
      }
      // Each scheme is normalized separately; the rules used by all of them are collected in
      // scheme order.
      val normschemes_usedrules = schemes.map(scheme=>rewrite_to_constrpats(scheme))
      val normschemes = Primitive.fsts(normschemes_usedrules)
      val usedrules = normschemes_usedrules.flatMap(_._2)
      // All variables of all normalized schemes, without duplicates, so that fresh parameter names
      // can avoid them.
      val allvs : List[Xov] = Primitive.detunionmap_eq((_: DefScheme).avars, normschemes)
      
      // Fresh parameter variables take their types from the first scheme's argument lists, one
      // list of variables per argument list.
      val paramvars = fix_paramvars(schemes.head.params, allvs)
      val flatparamvars = paramvars.flatten

      if (testaxtodef.residdebug) println("paramvars = "+flatparamvars)
      
      val constraint = reduce_defconstraints(flatparamvars,
                                             normschemes.map(_.toDefConstraint),
                                             allvs, specvars)
      // One lambda per argument list, the first list outermost: [[x, y], [z]] gives Lambda([x, y],
      // Lambda([z], constraint)).
      val resexpr = paramvars.foldRight(constraint)((vl, e) => Lambda(vl, e))
      (resexpr, usedrules)
   }

   def fix_paramvars(args0 : List[List[Expr]], allvs : List[Xov]) : List[List[Xov]] = {
      var forbs = allvs
      // Each list's new variables join forbs before the next list is handled, so names are
      // distinct across lists and from allvs.
      args0.map(args => {
         val tys = args.map(_.typ)
         val flexs = tys.map(_=>false)
         val newvs = Variables.get_new_vars_for_types(tys, flexs, specvars, forbs, true)
         forbs = newvs:::forbs
         newvs })
   }
   
   /**
    * Rewrites every argument of a scheme into a linear constructor pattern and returns the
    * rewritten scheme with the rules used. The local vars below are shared by all recursive calls,
    * so params must be rewritten before conds and rhs are built from them.
    */
   def rewrite_to_constrpats(scheme : DefScheme) = {
      var usedrews : List[Csimpseq] = Nil
      var usedinsts : List[(Expr, Expr)] = Nil
      // Equations x = x0 for repeated variables; they become extra conditions of the scheme.
      var vareqs : List[Expr] = Nil

      var usedvars : List[Xov] = Nil
      def rewrite_to_constrpat(e : Expr) : Expr = e match {
         case xov : Xov =>
            // A repeated variable would make the pattern non-linear. The later occurrence is
            // renamed to a fresh x0 that avoids every variable seen so far and the scheme's own,
            // and x = x0 is kept as a condition. Example: f(x, x) becomes f(x, x0) with condition
            // x = x0.
            if (usedvars.contains(xov)) {
               val x0 = DefNewSig.new_xov_list(List(xov), usedvars ::: scheme.avars, usedvars ::: scheme.avars, true).head
               usedvars = x0::usedvars
               vareqs = Exprfuns.mkeq(xov, x0)::vareqs
               x0
            } else {
               usedvars = xov::usedvars
               xov
            }
         case ic : InstOp => ic.rawop match {
            case ns : Numstring =>
               // Character literals count as constructor terms; other number strings fail.
               if (ns.typ == GlobalSig.char_sort) e else {
                  if (verbose) System.err.println("Failed to transform "+e+" to constructorterm for spec= "+specname)
                  Basicfuns.fail
               }
            case ni : Numint => 
               // Only the integer literal 0 is accepted as it stands.
               if (ni.numint==0) e else {
                  if (verbose) System.err.println("Failed to transform "+e+" to constructorterm for spec= "+specname)
                  Basicfuns.fail
               }
            case c =>
               if (constrs.contains(c)) e else {
                  // a rewrite rule whose right side is exactly this constant
                  for (((constrlhs,rhs),urew) <- constrrews) {
                     if (rhs == e) {
                        usedrews ::= urew
                        // This return leaves rewrite_to_constrpat, not just the loop, so only the
                        // first matching rule in constrrews order is used.
                        return constrlhs
                     }
                  }
                  if (verbose) System.err.println("Failed to transform "+e+" to constructorterm for spec= "+specname)
                  Basicfuns.fail
               }
         }
         case Ap(fct, args) =>
            if (fct.instopp && constrs.contains(fct.rawop)) {
               val cargs = Primitive.smapcar(x=>rewrite_to_constrpat(x), args)
               // Reference equality keeps the original node when no argument changed.
               if (cargs eq args) e else Ap(fct, cargs)
            } else {
               // first rewrite rule whose right side matches the term
               for (((constrlhs,rhs),urew) <- constrrews) {
                  // A failed AC match yields None, and the next rule is tried.
                  val optmt = Basicfuns.orl(Some(e.acmatch_expr(rhs, null_acilist)._1), None)
                  if (optmt.isDefined) {
                     val mt = optmt.get
                     // The rule's constructor side is instantiated with the match's term and type
                     // substitutions and rewritten again, since it may still contain
                     // non-constructor subterms.
                     val newe = constrlhs.inst(mt.subst, mt.tysubst, false, false)
                     usedrews ::= urew
                     val finale = rewrite_to_constrpat(newe) //maybe check for loop
                     // The pair (original term, constructor form) is remembered so that conditions
                     // and rhs can be rewritten the same way.
                     usedinsts ::= ((e, finale))
                     return finale
                  }
               }
               // If no rule matches, only curried applications, whose function part is itself an
               // application, are rewritten piece by piece; all others fail.
               if (!fct.app) {
                  if (verbose) System.err.println("Failed to transform "+e+" to constructorterm for spec= "+specname)
                  Basicfuns.fail 
               }
               val cfct = rewrite_to_constrpat(fct)
               val cargs = Primitive.smapcar(x=>rewrite_to_constrpat(x), args)
               if ((cfct eq fct) && (cargs eq args)) e else Ap(cfct, cargs)
            }
         // Any other kind of expression cannot be a constructor pattern and fails.
         case _ =>
            if (verbose) System.err.println("Failed to transform "+e+" to constructorterm for spec= "+specname)
            Basicfuns.fail
      } 
      
      // Params are rewritten left to right, so the first occurrence of a variable keeps its name.
      val constrparams = scheme.params.map(_.map(rewrite_to_constrpat))
      // usedinsts was built by prepending, so reversing it applies the replacements in the order
      // they were found.
      val usedinstsrev = usedinsts.reverse
      (DefScheme(vareqs:::scheme.conds.map(x=>subst_terms(x,usedinstsrev)),
                 scheme.defop, constrparams, subst_terms(scheme.rhs,usedinstsrev), scheme.origax),
                 usedrews) 
   }

 /**
  * Replaces terms one pair at a time, each on the result of the previous one, so the order of the
  * pairs matters.
  */
 def subst_terms(e : Expr, termtermsubsts : List[(Expr, Expr)]) = {
    var res = e
    for ((te1, te2) <- termtermsubsts)
       res = res.subst_term_not_in_prog (te1, te2, null_acilist)._1
    res
 }

/******************************************************************************************
* Finds the first parameter position at which the parameters of all lists satisfy
* allparampred. Returns that position, the parameters before it, the selected parameters
* and the parameters that are left.
******************************************************************************************/

   def splitallparams(paramslist : List[List[Expr]],
                      allparampred : List[Expr] => Boolean)
   : Option[(Int,List[List[Expr]],List[Expr],List[List[Expr]])] = {
      // Every list is assumed to be as long as the first, whose end stops the loop. Example: [[x,
      // 0], [y, s(n)]] with an all-variables test gives (0, [[], []], [x, y], [[0], [s(n)]]).
      var rparamslist = paramslist
      var splitpos = 0
      while (rparamslist.head.nonEmpty) {
         val heads = rparamslist.map(_.head)
         rparamslist = rparamslist.map(_.tail)
         if (allparampred(heads))
            return Some((splitpos, paramslist.map(_.take(splitpos)), heads, rparamslist))
         splitpos = splitpos + 1
      }
      None
   }
   
   // Walks the constraints in step with their split lists. Each constraint drops its variable at
   // the split position from qvars and allvs, loses that parameter, and gets param in its place
   // inside the conditions. Example: params [x, 0] and [y, s(n)] become [0] and [s(n)], with x and
   // y replaced by param.
   def subst_defconstraints(dcs : List[DefConstraint], beforeparamsli : List[List[Expr]],
                            selparamli : List[Xov], restparamsli : List[List[Expr]],
                            param : Xov, curparamvars : List[Xov], newparamvars : List[Xov])
   : List[DefConstraint] = {
      if (dcs.isEmpty) Nil
      else {
         val selparam = selparamli.head
         val newdc = DefConstraint(Primitive.remove(selparam,dcs.head.qvars),
                                   Primitive.remove(selparam,dcs.head.allvs),
                                   beforeparamsli.head:::restparamsli.head,
                                   dcs.head.conds.map(_.subst(selparam::Nil, param::Nil,false,false)))
         if (testaxtodef.residdebug) println(lformat("Substdc on ~A~%with ~A |-> ~A~% gave~% ~A~%", 
            dcs.head.pprint(curparamvars), selparam, param, newdc.pprint(newparamvars)))
         newdc::subst_defconstraints(dcs.tail, beforeparamsli.tail, selparamli.tail,
                                     restparamsli.tail, param, curparamvars, newparamvars)
     }
   }
/*********************************************************************************************
 reduce_defconstraints (selected param vars, list of defconstraints, list of all variables)
 **********************************************************************************************/

   def reduce_defconstraints(topparamvars : List[Xov], dcs : List[DefConstraint],
                             allvs : List[Xov], specvars : List[Xov]) : Expr = 
      // Starts with no quantified variables, the parameter variables as both current terms and
      // current variables, and every known variable forbidden for fresh names.
      reduce_defconstraints(topparamvars, Nil, topparamvars, topparamvars, dcs, topparamvars:::allvs, specvars)

   // Each constraint carries one parameter per variable in curparamvars, in the same order;
   // curparamterms give the top parameters in terms of the current variables.
   def reduce_defconstraints(topparamvars : List[Xov], qvars : List[Xov], curparamterms : List[Expr],
                             curparamvars : List[Xov], dcs : List[DefConstraint],
                             forbs : List[Xov], specvars : List[Xov]) : Expr = {
      if (testaxtodef.residdebug) println(lformat("Reducing constraints~%~{C[~A]~%~}~%~with forbs = ~A~%"+
                                                  "and curterms = ~A~% and curparamvars=~A~%",
                                                  dcs.map(_.pprint(curparamvars)),forbs, curparamterms,curparamvars))
      // With no constraints the result is false.
      if (dcs.isEmpty) //Rule 0
         return GlobalSig.false_op
      if (curparamvars.isEmpty) //Rule A
         return final_constraint(topparamvars, qvars, curparamterms, curparamvars, dcs)
      val allparams : List[List[Expr]] = dcs.map(_.params)
      val optsplit1 = splitallparams(allparams, paraml=>paraml.forall(_.xovp))
      optsplit1 match {
         case Some((splitpos, beforeparamsli, selparamli0, restparamsli)) =>
            //Rule B: all parameters at splitpos are variables
            val selparamli = selparamli0.asInstanceOf[List[Xov]]
            // The pattern needs curparamvars to have an element at splitpos, i.e. to be as long as
            // each parameter list.
            val (paramvarsbefore, paramvar::paramvarsafter) = curparamvars.splitAt(splitpos)
            if (testaxtodef.residdebug) println("Found var splitpos = "+splitpos+" for "+paramvar)
            val newdcs = subst_defconstraints(dcs, beforeparamsli, selparamli, restparamsli, paramvar,
                                              curparamvars, paramvarsbefore:::paramvarsafter)
            // Only the variable at splitpos is dropped; the terms and quantified variables stay as
            // they are, because that parameter variable still stands for the position.
            reduce_defconstraints(topparamvars, qvars, curparamterms, paramvarsbefore:::paramvarsafter, newdcs, forbs, specvars)

         case None =>
            val optsplit2 = splitallparams(allparams, paraml=>paraml.forall(e=>constrtermp(e)))
            optsplit2 match {
               case Some((splitpos, beforeparamsli, selparamli, restparamsli)) =>
                  //Rule C: all parameters at splitpos are constructor terms, split over the constructors
                  if (testaxtodef.residdebug) println("Found constr splitpos = "+splitpos)
                  // Distinct head constructors of the selected parameters, in order of first
                  // appearance.
                  val constrs = selparamli.map(e=>selconstr(e)).distinct
                  val genty = selparamli.head.typ
                  val genso = genty.tyco
                  // Constructors come from a datasort definition for this type constructor if one
                  // exists, otherwise from the generated clauses; with neither, the conversion
                  // fails.
                  val optdatasortdef = datasortdefs.find(_.polysort.tyco == genso)
                  val (polysort, allconstrs) =
                     if (optdatasortdef.nonEmpty)
                        (optdatasortdef.get.polysort, optdatasortdef.get.constructordeflist.map(_.constructorop))
                     else {
                        if (!constrmap.isDefinedAt(genso)) {
                           if (verbose) System.err.println("No constructors found for type "+xpp(genso))
                           throw Basicfuns.fail
                        }
                        constrmap(genso)
                     }
                  // Maps the sort's type variables to the actual type arguments, e.g. list(a) used
                  // at list(nat) maps a to nat, so constructor types fit the parameter.
                  val tysubst = polysort.polysortvars.zip(genty.typeargs).toMap
                  if (!Primitive.subsetp_eq(constrs, allconstrs)) {
                     System.err.println("Strange. constructors are not contained in a generated clause "+xpp(constrs))
                     throw Basicfuns.fail
                  }
                  // Constants get no sub-parameters; each function constructor gets fresh
                  // variables for its instantiated argument types. forbs is not extended between
                  // constructors, so different branches may reuse names.
                  val subparamvarsperconstr = constrs.map(c =>
                     if (!c.typ.funtypep) Nil
                     else Variables.get_new_vars_for_types(c.typ.typelist.map(_.typesubst(tysubst)),
                                                           c.typ.typelist.map(_=>false),
                                                           specvars, forbs, true))
                  val iconstrs = constrs.map(op => new InstOp(op, op.typ.typesubst(tysubst)))
                  val cterms = Primitive.Map2((ic, args) => mkconstrterm(ic, args), iconstrs, subparamvarsperconstr)
                  val (paramvarsbefore, paramvar::paramvarsafter) = curparamvars.splitAt(splitpos)
                  // For each constructor, only the constraints whose selected parameter is headed
                  // by it remain, with that parameter replaced by its arguments.
                  val dcsperconstr = Primitive.Map2((iconstr, subparamvars) =>
                                                       filterdcs(iconstr, subparamvars, dcs, beforeparamsli, selparamli, restparamsli),
                                                    iconstrs, subparamvarsperconstr)
                  // In each branch the split variable is replaced in place by that constructor's
                  // sub-parameters.
                  val paramvarsperconstr = subparamvarsperconstr.map(subparamvars => paramvarsbefore:::subparamvars:::paramvarsafter)
                  if (testaxtodef.residdebug) {
                     Primitive.Map3((constr : NumOp, dcs1 : List[DefConstraint], subparamvars : List[Xov]) =>
                                       println(xformat("For ~A: ~{~A~^, ~}", constr, dcs1.map(dc => dc.pprint(subparamvars)))),
                                    constrs, dcsperconstr, paramvarsperconstr)
                     val zz = 1
                  }
                  // Each branch recurses with the constructor term substituted into the current
                  // terms and its sub-parameters added to the quantified and forbidden variables.
                  val constrconstraints = ListFct.Map4((ic : InstOp, subparamvars : List[Xov], newparamvars : List[Xov], dcs1 : List[DefConstraint]) => {
                     val newparamterms = curparamterms.map(_.subst(paramvar::Nil, mkconstrterm(ic, subparamvars)::Nil, false, false))
                     reduce_defconstraints(topparamvars, subparamvars:::qvars, newparamterms, newparamvars,
                                           dcs1, subparamvars:::forbs, specvars)
                  }, iconstrs, subparamvarsperconstr, paramvarsperconstr, dcsperconstr)
                  // Each branch result is conjoined with paramvar = c(subvars) unless it is false;
                  // for nat this gives p = 0 ∧ r0 and p = s(n) ∧ r1.
                  val fullcconstraints = Primitive.Map2((ct : Expr, constraint : Expr) =>
                                                           AxiomsToDefinition.mk_t_f_con_eq(curparamvars(splitpos)::Nil, ct::Nil, constraint),
                                                        cterms, constrconstraints)
                  // the case that the parameter is built with none of the selected constructors
                  val outtest =
                     // A datasort definition supplies this test directly; otherwise it is built
                     // from the constructors that were not selected.
                     if (optdatasortdef.nonEmpty)
                        optdatasortdef.get.get_tests_for_constrs(constrs, paramvar, specvars)._2
                     else {
                        val restconstrs = Primitive.detdifference_eq(constrmap(genso)._2, constrs)
                        // If every constructor was selected, no outside case remains.
                        if (restconstrs.isEmpty) GlobalSig.false_op
                        else {
                           val negcon = FormulaFct.mk_conjunction(iconstrs.map(ic => FormulaPattern.Neg(ex_test_for_constr(ic, paramvar, specvars))))
                           // With one remaining constructor, or only constants remaining, positive
                           // tests for them are conjoined with the negated tests; otherwise the
                           // negations alone describe the case.
                           if (restconstrs.length == 1 || restconstrs.forall(_.constp)) {
                              val irestconstrs = restconstrs.map(op => new InstOp(op, op.typ.typesubst(tysubst)))
                              Exprfuns.mkcon(negcon, FormulaFct.mk_disjunction(irestconstrs.map(ic => ex_test_for_constr(ic, paramvar, specvars))))
                           } else negcon
                        }
                     }
                  // Disjunction of the per-constructor cases and the outside case.
                  FormulaFct.mk_t_f_disjunction(fullcconstraints :+ outtest)
               case None =>
                  if (testaxtodef.residdebug) println("No splitpos found")
                  // No position can be split, so the constraints are combined as they stand.
                  final_constraint(topparamvars, qvars, curparamterms, curparamvars, dcs)
            }
      }
   }
   
/***************************************************************************************
  Formula testing whether the variable arg is a term built with the constructor ic,
  the arguments of ic being existentially quantified.
****************************************************************************************/
   
   def ex_test_for_constr(ic:InstOp, arg:Xov, specvars:List[Xov]) = 
      // A constant is tested by plain equality; a function constructor by an existential over
      // fresh variables distinct from arg, e.g. s with arg p gives ∃ n. p = s(n).
      if (!ic.typ.funtypep)
         Exprfuns.mkeq(arg, ic)
      else {
         val tyli = ic.typ.typelist
         val newvs = Variables.get_new_vars_for_types(tyli, tyli.map(x=>false), specvars, arg::Nil, true)
         Ex(newvs, Exprfuns.mkeq(arg, ExprConstrs.mkap(ic, newvs)))
      }

   def final_constraint(topparamvars : List[Xov], qvars : List[Xov], curparamterms : List[Expr],
                        curparamvars : List[Xov], dcs : List[DefConstraint]) = {
      if (testaxtodef.residdebug) println(lformat("Final constraint for~%~{~[~A]~%~}",dcs.map(_.pprint(curparamvars))))
      // Each constraint becomes a formula over the current parameter variables and is split into
      // its conjuncts.
      val sideconstraints = dcs.map(_.toFormula(curparamvars))
      val disofcon = sideconstraints.map(_.split_conjunction)
      // Only non-negated conjuncts are candidates for the case split in simplify_sideconstraints.
      val singlefmas = disofcon.flatten.distinct.filterNot(_.negp)
      val sideconstraint = simplify_sideconstraints(disofcon, singlefmas)
      // Example: top parameter p, current term s(m) and quantified m give ∃ m. p = s(m) ∧ side.
      // The equation is left out where terms equal the variables, and a false side stays false.
      val co = FormulaFct.mk_t_f_ex(qvars, AxiomsToDefinition.mk_t_f_con_eq(topparamvars, curparamterms, sideconstraint))
      if (testaxtodef.residdebug) println(lformat("Final constraint from~%~{~[~A]~%~}is~%~A",dcs.map(_.pprint(curparamvars)),co))
      co
   }
   
   // For conjunctions C1..Cn, builds a formula for ¬C1 ∧ ... ∧ ¬Cn, each ¬Ci written as a
   // disjunction of negated conjuncts. Where possible, a shared atom is factored out as an
   // if-then-else. An empty list gives true.
   def simplify_sideconstraints(disofcon : List[List[Expr]], singlefmas : List[Expr]) : Expr =
      if (disofcon.isEmpty)
        GlobalSig.true_op
      else if (disofcon.length == 1)
         FormulaFct.mk_t_f_disjunction(disofcon.head.map(phi => FormulaFct.mk_t_f_neg(phi)))
      else {
         // a formula occurring (possibly negated or as reversed equation) in every conjunction
         val optsinglefma = singlefmas.find(x => disofcon.forall(con => con.contains(x) || con.contains(FormulaPattern.Neg(x)) ||
                                                                        (x.eqp && {
                                                                           val xrev = FormulaPattern.Eq(x.term2, x.term1)
                                                                           con.contains(xrev) || con.contains(FormulaPattern.Neg(xrev))
                                                                        })))
         if (optsinglefma.isEmpty)
            FormulaFct.mk_t_f_conjunction(disofcon.map(con => FormulaFct.mk_t_f_disjunction(con.map(phi => FormulaFct.mk_t_f_neg(phi)))))
         else {
            // Case split on the shared atom. Where it holds, conjunctions containing it drop it,
            // and those containing its negation are false, so their negation is true and drops
            // out; where it fails, the converse. Example: a ∧ b and ¬a ∧ c give if a then ¬b else
            // ¬c.
            val singlefma = optsinglefma.get
            // An equation also matches its reversed form, so x = y and y = x are treated as the
            // same atom.
            val revsinglefma = if (singlefma.eqp) FormulaPattern.Eq(singlefma.term2, singlefma.term1) else null
            val (disofconpos0, disofconneg0) =
               if (singlefma.eqp) disofcon.partition(x => x.contains(singlefma) || x.contains(revsinglefma))
               else disofcon.partition(_.contains(singlefma))
            val disofconpos1 = disofconpos0.map(Primitive.remove(singlefma,_))
            val disofconpos = if (singlefma.eqp) disofconpos1.map(Primitive.remove(revsinglefma,_)) else disofconpos1
            val disofconneg1 = disofconneg0.map(Primitive.remove(FormulaPattern.Neg(singlefma),_))
            val disofconneg = if (singlefma.eqp) disofconneg1.map(Primitive.remove(FormulaPattern.Neg(revsinglefma),_)) else disofconneg1
            val restsinglefmas = Primitive.remove(singlefma, singlefmas)
            val posside = simplify_sideconstraints(disofconpos, restsinglefmas)
            val negside = simplify_sideconstraints(disofconneg, restsinglefmas)
            FormulaFct.mk_t_f_ite(singlefma, posside, negside)
         }
      }
   
   // Walks the constraints in step with their split lists, recursing on the tails first. A
   // constraint is kept only if its selected parameter is headed by c, with that parameter
   // replaced by its arguments: [a, s(n), b] for s becomes [a, n, b]. A constant adds no
   // arguments.
   def filterdcs(c : InstOp, subparams : List[Expr], dcs : List[DefConstraint],
                 beforeparamsli : List[List[Expr]], selparamli : List[Expr],
                 restparamsli : List[List[Expr]]) : List[DefConstraint] = {
      if (selparamli.isEmpty) Nil
      else {
         val selparam = selparamli.head
         val (c1,selparamargs) = if (selparam.app) (selparam.fct,selparam.termlist)
                                 else (selparam,Nil)
         val restdcs = filterdcs(c, subparams, dcs.tail, beforeparamsli.tail,
                                 selparamli.tail, restparamsli.tail)
         if (c1 != c) restdcs
         else {
            val dc = dcs.head
            DefConstraint(dc.qvars, dc.allvs, beforeparamsli.head:::selparamargs:::restparamsli.head,
                          dc.conds)::restdcs
         }
      }
   }
   
   def mkconstrterm(c : InstOp, args : List[Expr]) = 
      if (args.isEmpty) c else ExprConstrs.mkap(c, args)
   
   // Follows the function part through nested applications down to the operation, e.g. c(x)(y)
   // gives c.
   def selconstr(e:Expr) : NumOp = e match {
      case op : InstOp => op.rawop
      case _ => selconstr(e.fct)
   }

   // Only the head is checked: cons(f(x), nil) counts whenever cons is a constructor, whatever f
   // is.
   def constrtermp(e:Expr):Boolean = e.instopp && constrs.contains(e.rawop) || (e.app && constrtermp(e.fct))
}
