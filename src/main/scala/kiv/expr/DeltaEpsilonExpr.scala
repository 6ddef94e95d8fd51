/*
 * Computes, for an expression, a definedness formula (delta) and a list of epsilon pairs. Each
 * pair names an operator and a condition under which it is applied outside its optdomain while
 * what was evaluated before it is defined. deltaEpsilon recurses over the expression. Connectives,
 * ite and equations combine their parts with guards that follow evaluation order. Applications
 * collect argument lists in arglist until an operator, variable or lambda consumes them. Program,
 * rely-guarantee and temporal formulas wrap their parts' results in the matching modal or temporal
 * operator. quantify closes lambda and function-typed deltas universally.
 */
package kiv.expr

import kiv.expr.Exprfuns.mk_raw_con_equation
import kiv.expr.FormulaFct.mk_t_f_imp
import kiv.expr.FormulaPattern.Ite
import kiv.expr.Variables.get_new_vars_for_types
import kiv.prog.{Comp, Exprprog}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.tl.TLFct
import kiv.util.Primitive.detunionmap_eq
import kiv.util.{Brancherror, Primitive}

/**
 * The self type makes this the Expr under analysis, so the match below runs over Expr
 * constructors.
 */
trait DeltaEpsilonExpr {

  self: Expr =>

  def delta:Expr = this.deltaEpsilon(Nil)._1
  def delta(arglist:List[List[Expr]]) : Expr = this.deltaEpsilon(arglist)._1

  /**
    * Quantifies lambda expressions and expressions of function type universally.
    */

  def quantify : Expr = {
    // A lambda with a body other than true_op or false_op gives its recursively quantified body,
    // universally bound over the lambda variables that occur free in it. Example: lambda x. p(x)
    // gives all x. p(x); lambda x. q gives q.
    if (this.lambdap) {
      if (this.lambdaexpr!=GlobalSig.true_op && this.lambdaexpr!=GlobalSig.false_op) {
        val quantifiedLambdaexpr = this.lambdaexpr.quantify
        val occuringVars = Primitive.detintersection_eq(this.vl,quantifiedLambdaexpr.free)
        if(occuringVars.isEmpty) quantifiedLambdaexpr
        else All(occuringVars,quantifiedLambdaexpr)
      }
      else this.lambdaexpr
    }
    else if (this.typ.funtypep) {
      // Fresh variables, one per argument type, avoid this.vars and this.allvars. Example: f of
      // type s → bool gives all x. f(x).
      val newvars = get_new_vars_for_types(this.typ.typelist,
        this.typ.typelist.map(x=>false),
        this.vars,this.allvars,true)
      All(newvars,Ap(this,newvars))
    }
    else this
  }

  def deltaEpsilon : (Expr,List[(Op,Expr)]) = deltaEpsilon(Nil)

  /**
   * arglist holds pending argument lists, innermost first. For f(a)(b), the outer Ap pushes [b]
   * and the inner pushes [a], so f sees [[a],[b]]. Only ite, modified functions, applications,
   * operators, variables and lambdas use it.
   */
  def deltaEpsilon ( arglist:List[List[Expr]] ) : (Expr,List[(Op,Expr)]) = {
    this match {

      /**
        * Here comes the calculation of delta/epsilon when the outermost symbol
        * of the formula is... an AND
        */

      case Ap(GlobalSig.and_op,elist) =>
        elist match {
          // b is only relevant when a holds, so δb is required under a, and b's epsilons are
          // guarded by a and delA. Example: a ∧ f(x) has delta δa ∧ (a → δf(x)). An operand list
          // of other than two elements ends in a MatchError here and in the other binary cases.
          case a::b::List() =>
            val (delA,epsA) = a.deltaEpsilon
            val (delB,epsB) = b.deltaEpsilon
            val deltaVal = FormulaFct.mk_t_f_con(delA,FormulaFct.mk_t_f_imp(a,delB))
            val epsilonVal = Primitive.detunion(epsA,epsB.map({case (op,ex) =>
              (op,FormulaFct.mk_t_f_con(a,FormulaFct.mk_t_f_con(delA,ex)))}))
            (deltaVal,epsilonVal)
        }

      /**
        * and of an OR
        */
      case Ap(GlobalSig.or_op,elist) =>
        elist match {
          case a::b::List() =>
            val (delA,epsA) = a.deltaEpsilon
            val (delB,epsB) = b.deltaEpsilon
            // Dually, b matters only when a is false, so the guard is ¬a.
            val deltaVal = FormulaFct.mk_t_f_con(delA,FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_neg(a),delB))
            val epsilonVal = Primitive.detunion(epsA,epsB.map({case (op,ex) =>
              (op,FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_neg(a),FormulaFct.mk_t_f_con(delA,ex)))}))
            (deltaVal,epsilonVal)
        }

      /**
        * and of a NOT
        */

      case Ap(GlobalSig.not_op, elist)=>
        // Negation changes neither definedness nor the failing operator.
        elist.head.deltaEpsilon

      /**
        * and of an IMPLICATION
        */

      case Ap(GlobalSig.imp_op, elist) =>
        elist match {
          case a::b::List() =>
            val (delA,epsA) = a.deltaEpsilon
            val (delB,epsB) = b.deltaEpsilon
            val deltaVal = FormulaFct.mk_t_f_con(delA,FormulaFct.mk_t_f_imp(a,delB))
            val epsilonVal = Primitive.detunion(epsA,epsB.map({case (op,ex) =>
              (op,FormulaFct.mk_t_f_con(a,FormulaFct.mk_t_f_con(delA,ex)))}))
            (deltaVal,epsilonVal)
        }

      /**
        * and of an EQUIVALENCE
        */

      case Ap(GlobalSig.equiv_op, elist) =>
        elist match {
          case a::b::List() =>
            val (delA,epsA) = a.deltaEpsilon
            val (delB,epsB) = b.deltaEpsilon
            // Both sides are needed, so the deltas are conjoined without a guard, and b's epsilons
            // need only delA.
            val deltaVal = FormulaFct.mk_t_f_con(delA,delB)
            val epsilonVal = Primitive.detunion(epsA,epsB.map({case (op,ex) =>
              (op,FormulaFct.mk_t_f_con(delA,ex))}))
            (deltaVal,epsilonVal)
        }

      /**
        * and of an ITE
        */

      case Ap(iteop: InstOp,elist) if GlobalSig.ite_rop == iteop.rawop =>
        elist match {
          case phi::a::b::List() =>
            val (delFma,epsFma) = phi.deltaEpsilon
            // The branches get arglist because an ite of function type may be applied; the
            // condition is analysed without arguments.
            val (delA,epsA) = a.deltaEpsilon(arglist)
            val (delB,epsB) = b.deltaEpsilon(arglist)
            val deltaVal =
              if(delA==delB)
              // both branches have the same delta
                FormulaFct.mk_t_f_con(delFma,delA)
              else
                // Branch epsilons are guarded by delFma and by phi, or by ¬phi for the else
                // branch.
                FormulaFct.mk_t_f_con(delFma,Ite(phi,delA,delB))
            val epsilonVal = Primitive.detunion(epsFma, Primitive.detunion(
              epsA.map({ case (op, ex) =>
                (op, FormulaFct.mk_t_f_con(phi, FormulaFct.mk_t_f_con(delFma, ex)))}),
              epsB.map({ case (op, ex) =>
                (op, FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_neg(phi), FormulaFct.mk_t_f_con(delFma, ex)))})))
            (deltaVal,epsilonVal)
        }

      /**
        * case for equations: term1 = term2
        */

      case Ap(eq: InstOp, elist) if GlobalSig.eq_rop == eq.rawop =>
        elist match {
          case a::b::List() =>
            val (delA,epsA) = a.deltaEpsilon
            val (delB,epsB) = b.deltaEpsilon
            val deltaVal = FormulaFct.mk_t_f_con(delA,delB)

            val epsilonVal = Primitive.detunion(epsA,epsB.map({case (op,ex) =>
              (op,FormulaFct.mk_t_f_con(delA,ex))}))
            (deltaVal,epsilonVal)
        }

      /**
        * case for modified functions: the arguments are the function f, the
        * positions and the new value. New variables are introduced for the positions,
        * and the modified function becomes
        * lambda newvars. if newvars = positions then value else f(newvars)
        */

      case Ap(modop: InstOp, args) if (modop.rawop match {
          case op: Op => GlobalSig.modfunsym == op.opsym
          case _ => false }) =>
        // args is f, the positions, then the new value, so args.tail.init are the positions. For
        // each one, a variable of its type is looked up and copied fresh, avoiding all variables
        // of args.
        val vars = Primitive.FlatMap((x:Expr) =>
          GlobalSig.find_var_with_type_in_cursig(x.typ, true) :: Nil, args.tail.init)
        val pats = detunionmap_eq((x:Expr) => x.vars, args)
        val forbs = detunionmap_eq((x:Expr) => x.allvars, args)
        val newvars = DefNewSig.new_xov_list(vars.map(_.get), pats, forbs, true)
        // Example: f[t := v] becomes lambda y. if y = t then v else f(y), analysed with the same
        // arglist, so in f[t := v](u) u replaces y.
        val ife = mk_raw_con_equation(args.tail.init, newvars)
        val thene = args.last
        val elsee = Ap(args.head, newvars)
        val itee = Ite(ife, thene, elsee)
        Lambda(newvars, itee).deltaEpsilon(arglist)

      /**
        * other applications: the arguments are collected for the function
        */

      case Ap(e, elist) =>
        // Pushes the arguments and goes on with the function part; whatever consumes the lists
        // produces the result.
        e.deltaEpsilon(elist :: arglist)

      /**
        * case for ordinary operators with args: op(term1,...,termn)
        * use this sort of curried version of deltaEpsilon, to calculate
        * all the necessary delta and epsilon of the arguments :-)
        */

      case instop: InstOp =>
        val x = instop.rawop
        // The domain is stated over the operator's type variables, so it is instantiated by
        // zipping the variables of instop.inst with its types.
        val ioptdomain = x.optdomain.map(e => {val (tyvs,tyts) = instop.inst
          val tysub = tyvs.zip(tyts).toMap
          e.typesubst(tysub)})

        // All pending lists are flattened and checked left to right, whether or not a domain
        // exists.
        val (argumentsDefined,epsilonArguments) = DeltaEpsilon.deltaEpsilonArglist(GlobalSig.true_op,arglist.flatten)

        //If the optdomain is defined, we have to conjoin the delta of the operator with the fact that we are inside the domain.
        //Also, we get a new epsilon (op,not(optdomain)) which tells us that
        //if we are outside the domain, then the operator is undefined.
        val deltaVal =  if(!ioptdomain.isEmpty){
          // mkquantifiednap applies the domain to the pending arguments; with none, quantify
          // closes the domain universally.
          if(!arglist.isEmpty) {
            FormulaFct.mk_t_f_con(ioptdomain.get.mkquantifiednap(arglist),argumentsDefined)
          } else {
            FormulaFct.mk_t_f_con(ioptdomain.get.quantify,argumentsDefined)
          }
        } else argumentsDefined

        val epsilonVal  = if(!ioptdomain.isEmpty){
          // The operator's pair goes before the argument epsilons; the cast throws a
          // ClassCastException if rawop is not an Op.
          if(!arglist.isEmpty) {
            (x.asInstanceOf[Op],FormulaFct.mk_t_f_con(argumentsDefined,FormulaFct.mk_t_f_neg(ioptdomain.get.mkquantifiednap(arglist))))::epsilonArguments
          } else {
            (x.asInstanceOf[Op],FormulaFct.mk_t_f_con(argumentsDefined,FormulaFct.mk_t_f_neg(ioptdomain.get.quantify)))::epsilonArguments
          }
        } else epsilonArguments

        (deltaVal,epsilonVal)

      /** case for variables
        * a variable itself is always defined, only its arguments are checked:
        */
      case _:Xov | _ :OldXov =>
        // With no pending arguments this gives (true_op, Nil).
        DeltaEpsilon.deltaEpsilonArglist(GlobalSig.true_op,arglist.flatten)

      /** case for quantifiers */
      case Quantifier(_,vl,fma) =>
        // Both quantifier kinds get the same treatment: the body must be defined for all bound
        // values (all in delta), and an operator fails if it fails for some value (ex in
        // epsilons).
        val (delE,epsE) = fma.deltaEpsilon
        val deltaVal = FormulaFct.mk_t_f_all(vl,delE)
        val epsilonVal = epsE.map({case (op,ex) => (op,FormulaFct.mk_t_f_ex(this.vl,ex))})
        (deltaVal,epsilonVal)

      /** case for lambda expressions */

      case Lambda(vl, _) if arglist==Nil =>
        val (delE,epsE) = this.lambdaexpr.deltaEpsilon
        // Lambda plus quantify yields all vl. delE, or just delE if no bound variable occurs free
        // in it or it is true_op or false_op.
        val deltaVal = Lambda(vl,delE).quantify
        val epsilonVal = epsE.map({case (op,ex) => (op,Ex(vl,ex))})
        (deltaVal,epsilonVal)

      /**
        * formal parameters are instantiated with the first argument list
        */
      case Lambda(vl, _) if arglist!=Nil =>
          // Beta reduction: the first list replaces the parameters, and the remaining lists go to
          // the body, so curried lambdas consume one list at a time.
          val subs = this.lambdaexpr.subst_expr_reduce(vl, arglist.head, true, false)
          val (delE,epsE) = subs.deltaEpsilon(arglist.tail)

          // Body epsilons are guarded by the arguments' delta; the arguments' own epsilons are
          // added as deltaEpsilonArglist returns them.
          val (delArgs,epsArgs) =  DeltaEpsilon.deltaEpsilonArglist(GlobalSig.true_op,arglist.head)

          val deltaVal = FormulaFct.mk_t_f_con(delE,delArgs)
          val epsEp = epsE.map({case(op,ex) => (op,FormulaFct.mk_t_f_con(delArgs,ex)) })
          val epsilonVal = Primitive.detunion(epsEp,epsArgs)
          (deltaVal,epsilonVal)

      case WPFma(prog,fma,exlist) =>
          // Runs before any result is built; its return value is not used.
          ExprConstrs.mk_check_exceptions(exlist)
          val (delFma,epsFma) = fma.deltaEpsilon
          val deltaExceptions =  exlist.map({  case OpExceptionSpecification(opsym,eexpr) =>
            OpExceptionSpecification(opsym,eexpr.deltaEpsilon._1)
          case DefaultExceptionSpecification(eexpr) => DefaultExceptionSpecification(eexpr.deltaEpsilon._1) } )
          // A box over the same program, with delFma for normal exit and each exception formula
          // replaced by its own delta.
          val deltaVal = Boxe(prog,delFma,deltaExceptions)
          // Each epsilon of an exception formula becomes a diamond where the program exits with
          // that exception and the epsilon holds, with every other exit set to false_op.
          val epsilonExceptions = exlist.foldRight(List(): List[(Op,Expr)])(
            (excepSpec : ExceptionSpecification, foldList) => excepSpec match  {
              case OpExceptionSpecification(opsym,eexpr) =>
                Primitive.detunion(foldList,eexpr.deltaEpsilon._2.map(
                  {case (op,ex) => (op,Diae(prog,GlobalSig.false_op,DeltaEpsilon.replaceOneOpException(exlist,ex,opsym)))}))
              case DefaultExceptionSpecification(eexpr)=>
                Primitive.detunion(foldList,eexpr.deltaEpsilon._2.map(
                  {case (op,ex) => (op,Diae(prog,GlobalSig.false_op,DeltaEpsilon.replaceDefaultException(exlist,ex)))}))})
          // Postcondition epsilons become diamonds with default_dia exceptions.
          val epsilonVal = Primitive.detunion(epsilonExceptions,epsFma.map({case (op,ex) =>  (op,Diae(prog,ex,ExceptionSpecification.default_dia)) } ))

          val epsilonops = Primitive.distinct_eq(epsilonVal.map({case (x,y) => x}))
          // Pairs are merged per operator, compared by reference: (o, e1) and (o, e2) become (o,
          // e1 ∨ e2), in first-occurrence order.
          val epsilonValRed = epsilonops.map(op => (op,FormulaFct.mk_disjunction(Primitive.snds(epsilonVal.filter({case (x,y) => x eq op})))))
          (deltaVal,epsilonValRed)

      /**
        * case for tl operators
        */
      case Alw(fma) =>
        val (delFma,epsFma) = fma.deltaEpsilon
        // Definedness is needed in every step; an operator fails if it fails in some step.
        val deltaVal = TLFct.mk_t_f_alw(delFma)
        val epsilonVal = epsFma.map({case (op,ex) => (op,TLFct.mk_t_f_ev(ex))} )
        (deltaVal,epsilonVal)

      case Ev(fma) =>
        val (delFma,epsFma) = fma.deltaEpsilon
        // Ev also requires definedness in every step, not only where fma eventually holds.
        val deltaVal = TLFct.mk_t_f_alw(delFma)
        val epsilonVal = epsFma.map({case (op,ex) => (op,TLFct.mk_t_f_ev(ex))} )
        (deltaVal,epsilonVal)


      /** binary tl operators */
      case binfma: BinaryTLFma =>
        val (delFma1,epsFma1) = binfma.fma1.deltaEpsilon
        val (delFma2,epsFma2) = binfma.fma2.deltaEpsilon
        // Both operands must be defined in every step; epsilons of fma2 also need fma1 defined in
        // every step.
        val deltaVal = FormulaFct.mk_t_f_con(TLFct.mk_t_f_alw(delFma1),TLFct.mk_t_f_alw(delFma2))
        val epsilonVal = Primitive.detunion(
          epsFma1.map({case (op,ex) => (op,TLFct.mk_t_f_ev(ex))} ),
          epsFma2.map({case (op,ex) =>
            (op, FormulaFct.mk_t_f_con(TLFct.mk_t_f_alw(delFma1),TLFct.mk_t_f_ev(ex)))}))
        (deltaVal,epsilonVal)

      // These step predicates carry no operators; Prime and Dprime give this result without
      // looking at their argument.
      case Laststep => (GlobalSig.true_op,List())
      case LastExc(_) => (GlobalSig.true_op,List())
      case Blocked => (GlobalSig.true_op,List())
      case Dprime(_) => (GlobalSig.true_op,List())
      case Prime(_) => (GlobalSig.true_op,List())

      case Varprogexpr(_,_) => (GlobalSig.true_op,List())

      // Unfolded into program → sustains(fullrely, Laststep ? phi : fullguar) and analysed by the
      // cases above. The guarantee adds inv → inv', and the rely adds inv' → inv''.
      case Rgbox0(vl,rely,guar,inv,prog,phi,_) =>
        val progfma = Varprogexpr(vl,prog)
        val invp = inv.prime_plfma
        val invd = inv.dprime_plfma
        val fullguar = FormulaFct.mk_t_f_con(guar,mk_t_f_imp(inv,invp))
        val fullrely = FormulaFct.mk_t_f_con(rely,mk_t_f_imp(invp,invd))
        val safe = TLFct.mk_t_f_sustains(fullrely,FormulaFct.mk_t_f_ite(Laststep, phi, fullguar))
        val expanded = mk_t_f_imp(progfma, safe)
        expanded.deltaEpsilon

      case Rgdia0(vl, rely, guar, inv, run, prog, phi, _) =>
        val progfma = Varprogexpr(vl, prog)
        val invp = inv.prime_plfma
        val invd = inv.dprime_plfma
        val fullguar = FormulaFct.mk_t_f_con(guar, FormulaFct.mk_t_f_imp(inv, invp))
        val fullrely = FormulaFct.mk_t_f_con(rely, FormulaFct.mk_t_f_imp(invp, invd))
        // Unlike the box, non-final steps also need run → ¬Blocked. The live part requires, under
        // fullrely in every step, that the run eventually ends or run stays false.
        val safe = TLFct.mk_t_f_sustains(fullrely, FormulaFct.mk_t_f_ite(Laststep, phi,
          FormulaFct.mk_t_f_con(fullguar, FormulaFct.mk_t_f_imp(run, FormulaPattern.Neg(Blocked)))))
        val live = FormulaFct.mk_t_f_imp(TLFct.mk_t_f_alw(fullrely),
          TLFct.mk_t_f_ev(FormulaFct.mk_t_f_dis(Laststep, TLFct.mk_t_f_alw(FormulaFct.mk_t_f_neg(run)))))
        val expanded = mk_t_f_imp(progfma, FormulaFct.mk_t_f_con(safe, live))
        val r = expanded.deltaEpsilon
        r

      /**
        * case for CTL operators
        */
      case CTLFma(_,fma) =>
        val (delE,epsE) = fma.deltaEpsilon
        // The CTL operator kind is ignored: delta must hold on all paths, epsilons on some path.
        val deltaVal = Pall(delE)
        val epsilonVal = epsE.map({case (op,ex) => (op,Pex(ex))})
        (deltaVal,epsilonVal)

      // Weak next holds when no next step exists, so delta uses it, while an epsilon needs a real
      // next step; Snx and Wnx are treated alike.
      case Snx(fma) => val (delE,epsE) = fma.deltaEpsilon
        (TLFct.mk_t_f_wnx(delE),epsE.map({case (op,ex) => (op,TLFct.mk_t_f_snx(ex))}))
      case Wnx(fma) => val (delE,epsE) = fma.deltaEpsilon
        (TLFct.mk_t_f_wnx(delE),epsE.map({case (op,ex) => (op,TLFct.mk_t_f_snx(ex))}))

      /**
        * case for kleene star:  fma^*
        * delta is defined as: fma^* & ! ( fma^* ; (! delta(fma) & fma^*) )
        */
      case star@Star(e) =>
        val (delE,epsE) = e.deltaEpsilon
        // A body that is defined everywhere keeps the star defined; otherwise the pattern in the
        // comment above is built.
        val del = if (delE.truep) delE
        else FormulaPattern.Con(star,FormulaPattern.Neg(Varprogexpr(List(),Comp(Exprprog(star),
          Exprprog(FormulaPattern.Con(FormulaPattern.Neg(delE),star))))))
        // False epsilons stay false; others become some iterations of star followed by a state
        // where ex holds and star continues.
        val eps = epsE.map({case (op,ex) =>
          (op, if (ex.falsep) ex else
            Varprogexpr(List(),Comp(Exprprog(star),Exprprog(FormulaPattern.Con(ex,star))))) })
        (del,eps)

      /* should not occur */
      case Numexpr(_) =>
        throw new Brancherror

      case OldXov(_) =>
        throw new Brancherror
    }

  }
}
