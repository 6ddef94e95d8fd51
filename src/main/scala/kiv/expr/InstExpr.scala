/*

Functions to instantiate expressions. This file contains two similar substitution functions:

- inst/inst-expr/inst-rgboxdia
  substitute `everywhere'
  In-Parameter: subst, tyubst, trace?, eq?
  
  E.g: <a -> b>  a=b    substituting a flexible variable x with a=b relational consequent
  gives <a -> b>  a=b
 
- tlinst/tlinst-prog/tlinst-rgboxdia
  modal operators act as a `barrier' for substitution of rigid variables;
  substitution for flexible variables is simulated using auxiliary variables
  In-Parameter: vs, subst, tysubst, sel? (sel? requires subst to contain
                only access forms (mapping to access forms))

  E.g.: <a -> b>  a=b  substituting flexible x with a=b relational consequent gives
        'exists x': (x' -> b' /\ b=a  -> x' = a /\ b = b') /\
        <a' -> b'>   a'=b'
  Note: assignments to vs in subst are omitted, as otherwise swap due to instantiation
        would not be correct

*/

package kiv.expr

import kiv.expr.Inst.inst_quant
import kiv.expr.FormulaPattern.{Con, Eq, Imp, Ite, Neg}
import kiv.printer.Prettyprint
import kiv.prog.ProgFct
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.tl.RGbasic
import kiv.util._
import scala.collection.mutable.ListBuffer

/**
 * Substitution on expressions, mixed into Expr. Every method returns `this` when nothing changed,
 * so callers can detect "no change" with eq and avoid rebuilding the enclosing term.
 */
trait InstExpr {

  this: Expr =>

  /**
    *  tlinst for normal expressions
    */			
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean) =
    // vs and selp are ignored here. An expression is always instantiated in trace mode (trp =
    // true, substeqp = false).
    inst_expr(subst, tysubst, true, false)


  /**
    *  only for certain test purposes; should return exactly the
    *  same result as inst_expr_intern: if the test for nil goes through,
    *  identity (returning this) is intended - which should, but might
    *  not be detected by the inst code - the inst code for the trace case
    *  looks quite messy. The only advantage expected from this test is
    *  that no initial recursion is necessary;
    */			
  def inst_expr_test(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean) =
    // With both maps empty there is no traversal at all.
    if (subst.isEmpty && tysubst.isEmpty) this
    else inst_expr(subst, tysubst, trp, substeqp)
    

    /**
     *  performs instantiation with some minor optimizations; is supposed
     *  to be semantically completely equivalent to inst_expr;
     */				
  def inst_expr_reduce(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean) = {
    // Identity pairs x -> x are dropped first, so {x -> x} with an empty tysubst returns this
    // without recursing.
    val r_subst = subst.filter(xter => xter._1 != xter._2)
    inst_expr_test(r_subst, tysubst, trp, substeqp)  // ? trp instead of T
  }

  /**
    *  to be called for instantiating A( ... ).
    */			
  def inst_ap(subst: Map[Xov,Expr], tysubst: Map[TyOv,Type], trp: Boolean,
                    substeqp : Boolean) : Expr = {
    val termlist1 = this.apexprs;

    // The head is instantiated together with the arguments. If no element changed, the list is the
    // same object and this is returned.
    val stermlist1 = Primitive.smapcar((term: Expr) => term.inst_expr(subst,tysubst,trp,substeqp), termlist1)
    if(termlist1 eq stermlist1)
      return this

    // If substitution turned the head into a lambda, its parameters vl are substituted with the
    // instantiated arguments. For example, f(a) with f -> lambda x. g(x) yields g(a) rather than
    // an application of a lambda.
    if(stermlist1.head.lambdap)
      return stermlist1.head.lambdaexpr.subst_expr_reduce(stermlist1.head.vl, stermlist1.tail, true, false)

    new Ap(stermlist1.head, stermlist1.tail)
  }

  /**
    *  to be called for instantiating remaining dl operators (dl prefixes
    *  {|...|} have been eliminated already.)
    */			
  def inst_any_dlop(subst0: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                          substeqp : Boolean, wpfma : WPFma): Expr = {

    // Only DL programs are accepted here; any other program raises a Typeerror.
    if(!this.asInstanceOf[PExpr].prog.DLp)
      throw Typeerror("Attempt to substitute in a non-DL Program")
    val freefma = this.asInstanceOf[FreeExpr].free

    // Entries for variables that are not free in the whole formula have no effect. Dropping them
    // lets the common case return this unchanged.
    val subst = subst0.filter ({case (x,tau) => freefma.contains(x)});

    if(subst.isEmpty)
      return this

    // The restricted substeq path is used only outside trace mode. Every other flag combination
    // takes the general renaming path.
    if(substeqp && !trp) {
      inst_any_dlop_substeq(subst, tysubst, trp, substeqp, wpfma)
    }
    else
      inst_any_dlop_nonsubsteq(subst, tysubst, trp, substeqp, wpfma)
  }

  def inst_any_dlop_substeq(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                                  substeqp : Boolean, wpfma : WPFma): Expr = {
    val fm = this.asInstanceOf[PExpr].fma
    val prg = this.asInstanceOf[PExpr].prog
    val excs = this.asInstanceOf[PExpr].exceptions
    val asgvars = prg.asgv
    val pvars = prg.vars;
    
    
    // An entry is kept only if x is not assigned by prg, its term is total, and the term shares no
    // variable with prg. Such entries can be pushed past the program into the postcondition and
    // exceptions. Entries failing any test are not applied at all.
    val redsubst = subst.filter ({case (x, ter) => !(asgvars.contains(x)) && ter.totalplfmap &&
                                       Primitive.disjoint_eq(ter.vars, pvars)})

    
    // I: redsubst is a total substitution, whose variables/terms do not appear in prg
    if(redsubst.isEmpty && tysubst.isEmpty)
      return this

    val (sfm,sexcs) =
      {
	/**
	 * Inner instantiation keeps substeq mode and leaves trace mode off.
	 */
	val sfm = fm.inst_expr(redsubst, tysubst, false, true)
	val sexcs = excs.map(x => x.inst_exc(redsubst, tysubst, false, true))
        (sfm,sexcs)
      }

    wpfma.WPFma(prg,sfm,sexcs)
  }

  def inst_any_dlop_nonsubsteq(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                                  substeqp : Boolean, wpfma : WPFma): Expr = {
    val fm = this.asInstanceOf[PExpr].fma
    val prg = this.asInstanceOf[PExpr].prog
    val excs = this.asInstanceOf[PExpr].exceptions
    val asgvars = prg.asgv
    val pvars = prg.vars;
    val fmvars = fm.vars;
    val thisvars = Primitive.detunion_eq(pvars,fmvars);

    // now we try to determine x1,x2,x3,x4 and substitutions 1,2,3,'u

    // -- splitting I
    // determine x1,x2,x3,x4
    // I1: filter out auxiliary variables
    val (subst31, subst121) = subst.partition(xtau => !asgvars.contains(xtau._1))
    // subst31 holds the unassigned variables (x3), and subst121 holds the variables assigned by
    // prg. Unzipping the sorted list keeps each variable aligned with its term by position.
    val (x31, tau31) = Inst.toSortedList(subst31).unzip
    val (x1241, tau12u1) = Inst.toSortedList(subst121).unzip

    // I2: filter out x4 and u
    // x4: variables which do not appear in xtau() anymore may be removed from
    //     substitution in a later step (x4-components);
    // u:  we realize the substitution for these variables by prg3:=exp3; in front
    //     of the instantiated formula - this can only done for variables which do not
    //     appear in the original formula and program, as otherwise a swap would occur

    val ub = new ListBuffer[Expr];
    val x4b = new ListBuffer[Xov];
    val x12b = new ListBuffer[Xov];

    // An assigned x mapped to a variable ter that occurs neither in prg nor in fm moves to x4,
    // with ter moved to u. Returning false removes the pair from x121/tau121. Each ter is taken
    // only once: for {x -> v, y -> v} with v fresh, only one of x and y goes to x4, and the other
    // stays in x121. The predicate fills ub and x4b as a side effect, so it must run exactly once
    // per pair.
    var (x121, tau121) = ListFct.Filter2[Xov, Expr]({ case (x, ter:Xov) =>
      val test = !thisvars.contains(ter)
      if(test && (!ub.contains(ter))) { x4b += x; ub += ter; false}
      else
      true
      case _ => true }, x1241, tau12u1)

    // These are vars because the loop below shrinks them.
    var x4 = x4b.toList
    var u = ub.toList

    // I3: filter out x2 and x1
    // x2: part of x' which is not replaced (no assignment x':=x is introduced);
    // x1: substitution which will be realized as assignment x':=x;

    val tau3vars = Vars.vars_exprlist(tau31);

    // remove all components x4i if x4i appears in tau3, remove corresponding u components
    // repeat until stable as new variables in u may appear in tau3

    var x2tmp = Primitive.detintersection_eq(x121, tau3vars);    

    // this peculiar code computes all x4i/ui which can be removed. It is highly optimized for quick
    // abortion (if nothing is to be removed).

    var delu = Primitive.detintersection_eq(Primitive.detdifference_eq(Primitive.detdifference_eq(thisvars,x2tmp),x4),u);
    // delu is always a subset of u. Each round therefore removes at least one x4/u pair and moves
    // it back into x121/tau121, so the loop ends after at most the initial length of x4 rounds.
    while(!delu.isEmpty) {
      val ((newx4,newu),(addtox12,addtotau12)) = 
	ListFct.Partition2[Xov, Expr]({ case (anx4,anu) => !delu.contains(anu) }, x4, u);
      x4 = newx4;
      u = newu;
      x121 = x121 ::: addtox12;
      tau121 = tau121 ::: addtotau12;
      x2tmp = Primitive.detintersection_eq(x121, tau3vars);    
      delu = Primitive.detintersection_eq(Primitive.detdifference_eq(Primitive.detdifference_eq(thisvars,x2tmp),x4),u);
    }
    
    // x2tmp now obsolete, but still contains the correct result

    val varstau3u = Primitive.detunion_eq(tau3vars,u);

    // x21 is formed by those x' which appear in tau3 or u
    // x11 is formed by those x' which neither appear in tau3 nor u
    val ((x21,tau21),(x11,tau11)) = 
      ListFct.Partition2[Xov, Expr]({ case (x,ter) =>varstau3u.contains(x)}, x121, tau121)

    // II what do we have until now: phi[//prg,x:=tau] } (<prg2,x:=tau2>phi2 /\ psi2)

    // III get renaming x2 such that there is no clash with vars body,
    // all substitutionen, x3,x4,u,prg3, the complete tlinst
    val forbs1 = Primitive.detunion_eq(thisvars,Inst.vars_cod(subst))
    // z2 avoids every variable of the formula, the program and every substitution term.
    val z2 = DefNewSig.new_xov_list(x21, forbs1, forbs1, true) 

    // IV what do we have until now ('f forbidden) phi[prg,x:=tau3]} (<prg2,x:=tau2>phi2 /\ psi2)
    //    with obvious x := x1 z2, tau[3]2 notation
    // x2 and z2 set

    // Set cv in order to realize 
    // (p(x): x  x' -> x', let')     from  PP := x  x' -> x', exit ... let    
    // (p(f): x  f' -> f', let f=f') from  PP := f  x -> x, exit ... let

    // V realize swap by
    // phi[//prg,x:=tau3] } (<prg;x2:=z2><cv:=x4;x1,z2:=tau1,tau2> phi2 /\ psi2)

    val cv = Primitive.detintersection_eq(tau3vars, Primitive.detunion_eq(Primitive.detdifference_eq(Primitive.detdifference_eq(asgvars, x21), x4), u));

    // rename cv to fresh variables nv
    val forbs2 = z2 ::: forbs1;
    // nv must also avoid the just-created z2, so forbs2 prepends it.
    val nv = DefNewSig.new_xov_list(cv, forbs2, forbs2, true);

    // VI realize rename by
    // phi[//prg,x4,x3:=cv,tau3] } (<prg[//x,cv];x2:=z2><x1,z2:=tau1,tau2>phi2 /\ psi2)

    // for the formula:
    val rthis = this.asInstanceOf[SubstReplExpr].repl_test(x21, z2, trp)
    val rprg = rthis.prog; val rfm = rthis.fma; val rexcs = rthis.exceptions
    val adjtau3 = Primitive.Map2( (x: Xov, ter: Expr) => if(asgvars.contains(x)) ter else ter.repl(cv,nv,true), x31, tau31)

    val x34 = x31 ::: x4;
    val adjtau3u = adjtau3 ::: u;
    val x34_to_adjtau3u = (x34 zip adjtau3u).toMap

    val (sprg,sfm,sexcs) =
      // When there is nothing to substitute for x3/x4, the renamed parts are reused unchanged.
      if(x34.isEmpty) (rprg,rfm,rexcs)
    else
      {
	/**
	 * The program is instantiated with tlinst using empty vs and selp = false. The formula and
	 * exceptions use inst_expr with the caller's flags.
	 */
	val sprg = rprg.tlinst(Nil, x34_to_adjtau3u, tysubst, false);
	val sfm = rfm.inst_expr(x34_to_adjtau3u, tysubst, trp, substeqp);
        val sexcs = Primitive.smapcar((rexc: ExceptionSpecification) => rexc.inst_exc(x34_to_adjtau3u, tysubst, trp, substeqp),rexcs);
        (sprg,sfm,sexcs)
      }

    // VII create the assignment
    val finprg = ProgFct.mk_compound_pexpr(SubstRepl.parsubst_to_parasg(x11:::z2:::nv,tau11:::tau21:::cv),Some(sprg)).get

    // If the program, formula and exceptions are all the same objects, the original expression is
    // returned.
    if((prg eq finprg) && (fm eq sfm) && (sexcs eq excs))
      return this

    wpfma.WPFma(finprg,sfm,sexcs)
  }


  // Splits a substitution on a temporal operator into the part applied directly and the parts
  // realized as assignments in a diamond. Both flags true is rejected. substeqp alone returns the
  // operator unchanged.
  def tlinst_split(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean) : Expr = {
    if(trp && substeqp)
      throw Typeerror("Illegal call of tlinst_split (tr? = substeq? = T)"::Nil);

    if(substeqp)
      return this

    val freefma = this.asInstanceOf[FreeExpr].free
    val restrsub = subst.filter{ case (x,_) => freefma.contains(x)}

    // (rigid,_,crit2)    subst
    // (flex,false,flex)     simul-subst
    // (flex,true,rigid)  tl-subst

    val (sub,critsub) =
      // A rigid x is applied directly only if its term is rigid. A flexible x is applied directly
      // only in trace mode. All other entries become critical.
      restrsub.partition { case (x,ter) => if(!x.flexiblep) {
	ter.rigidplfmap
	} else {
	  trp
	}
      };

    val patvars = Primitive.detunion_eq(Inst.dom(restrsub),Primitive.detunion_eq(Inst.vars_cod(restrsub), this.asInstanceOf[VarsPExpr].vars));
    val (crit1sub, crit2asub, (crit2bvs,crit2bts)) =
      // The critical part splits three ways. crit1sub becomes a parallel assignment, crit2asub
      // becomes a sequential assignment, and crit2b is realized by renaming variables to terms.
      Inst.split_isubst(critsub, Inst.vars_cod(sub), patvars, patvars)

    val robj = this.asInstanceOf[SubstReplExpr].repl_test(crit2bvs, crit2bts, trp);
    // Both flags are true here, so the temporal cases take their direct branch and do not re-enter
    // tlinst_split.
    val sobj = robj.inst_expr_test(sub, tysubst, true, true);

    val sprog = ProgFct.mk_compound(Inst.seqinst_to_seqasg(Inst.toSortedList(crit2asub)), Inst.parinst_to_parasg(Inst.toSortedList(crit1sub)))

    val res =
      // With no critical assignments the result needs no diamond.
      if(sprog.isEmpty)
	sobj
      else
	// The sequential assignments come before the parallel ones, and the diamond uses the default
	// exceptions.
	new Diae(sprog.get, sobj, ExceptionSpecification.default_dia)

    res
  }

  // Only with both flags set is the body instantiated in place. Every other combination goes
  // through tlinst_split.
  def inst_tlop(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                      substeqp: Boolean, constrfun: Expr => Expr): Expr = {
    if(trp && substeqp) {
      val obj1 = this.asInstanceOf[PExpr].fma;
      val robj1 = obj1.inst_expr(subst, tysubst, trp, substeqp);
      if(obj1 eq robj1) this
    else
      constrfun(robj1)
    }
    else
      tlinst_split(subst, tysubst, trp, substeqp);
  }

  def inst_tlop2(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                       substeqp: Boolean, constrfun: (Expr,Expr) => Expr): Expr = {

    if(trp && substeqp) {
       val obj1 = this.asInstanceOf[PExpr].fma1; val robj1 = obj1.inst_expr(subst, tysubst, trp, substeqp);
      val obj2 = this.asInstanceOf[PExpr].fma2; val robj2 = obj2.inst_expr(subst, tysubst, trp, substeqp);

      if((obj1 eq robj1) && (obj2 eq robj2))
	this
      else
	constrfun(robj1,robj2)
    }
    else
      tlinst_split(subst, tysubst, trp, substeqp)
  }

  def inst_varprogexpr(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                             substeqp: Boolean) : Expr = {
    if(trp && substeqp) {
      val varl = this.asInstanceOf[PExpr].vl;
      // Variables of the frame list and variables assigned by the program are both treated as
      // assigned.
      val asgvs = Primitive.detunion_eq(varl, this.asInstanceOf[PExpr].prog.asgv) ;
      val (okvts, nonvts, dynokvvs) = 
	Inst.split_varprogexpr_isubst(subst, asgvs, Primitive.detunion_eq(varl,this.asInstanceOf[PExpr].prog.vars).toSet);

      val allpats = Primitive.detunion_eq(this.asInstanceOf[PExpr].prog.vars,
                                     Primitive.detunion(Inst.dom(okvts),
                                                   Inst.vars_cod(subst)));
      val (nonvs, nonts) = Inst.toSortedList(nonvts).unzip
      // Variables in nonvts are renamed to fresh variables avoiding the program variables, the ok
      // domain and all substitution terms.
      val newnonvs = DefNewSig.new_xov_list(nonvs, allpats, allpats, true);

      // With Map ++, later entries win on duplicate keys: dynokvvs overrides the renamings, which
      // override okvts.
      val oknonsub = okvts ++ (nonvs zip newnonvs ) ++ dynokvvs;    

      val robj1 = this.asInstanceOf[PExpr].prog.tlinst(Nil, oknonsub, tysubst, false);


      // Each frame variable is replaced by its dynokvvs image if it has one, else by its fresh
      // renaming, else kept.
      val svarl = varl.map(x => {val opttopokv = dynokvvs.get(x)
                                 if(opttopokv.nonEmpty)
				   opttopokv.get
				 else
				   { val posn = Primitive.indexOf_eq(nonvs, x);
				     if(posn != -1) newnonvs(posn)
						   else x }})

      // Distinct frame variables can map to the same target, for example two variables substituted
      // by one variable. That case raises an error instead of building a frame with duplicates.
      if(Primitive.has_duplicates(svarl))
	throw Typeerror("Internal error in inst_varprogexpr. Duplicate variables in frame assumption"::Nil);

      val alweq = 
	if(nonvs.isEmpty)
	  GlobalSig.true_op
	else
	  // Each fresh variable is tied to its term in every state, in both its unprimed and its
	  // primed form. For example, v with term t gives always(v = t /\ v' = t').
	  Alw(FormulaFct.mkrawconjunction(Primitive.FlatMap2( (x: Xov, y: Expr) => List(Eq(x,y), Eq(Prime(x),y.prime_plfma)),
							 newnonvs, nonts)))

      if((varl eq svarl) && (this.asInstanceOf[PExpr].prog eq robj1) && alweq.truep)
	this
      else
	{   val newvarprogexpr = new Varprogexpr(svarl, robj1)
        if(alweq.truep)
	  newvarprogexpr
	else
	  // The fresh variables are bound existentially around the rebuilt Varprogexpr.
	  Ex(newnonvs, Con(newvarprogexpr, alweq))
      }
    }
    else
      tlinst_split(subst, tysubst, trp, substeqp)
  }

  def inst_rgboxdia(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean,
                          substeqp: Boolean): Expr = {
    if(trp && substeqp) {

      val vpg = Varprogexpr(this.asInstanceOf[PExpr].vl, this.asInstanceOf[PExpr].prog);
      val rvpg = vpg.inst_varprogexpr(subst, tysubst, trp, substeqp);
      val rfm = this.asInstanceOf[PExpr].fma.inst_expr(subst, tysubst, true, false);
      val rrel = this.asInstanceOf[PExpr].rely.inst_expr(subst, tysubst, true, false);
      val rgua = this.asInstanceOf[PExpr].guar.inst_expr(subst, tysubst, true, false);
      val riv = this.asInstanceOf[PExpr].inv.inst_expr(subst, tysubst, true, false);
      // map always builds a new list, so the exceptions are compared with == rather than eq below.
      val rexc = this.asInstanceOf[PExpr].exceptions.map(x => x.inst_exc(subst, tysubst, true, false))
      if(this.asInstanceOf[PExpr].rgboxp) {

	if( (vpg eq rvpg) && (this.asInstanceOf[PExpr].fma eq rfm) && (this.asInstanceOf[PExpr].rely eq rrel) && (this.asInstanceOf[PExpr].guar eq rgua) &&
            (this.asInstanceOf[PExpr].inv eq riv) && this.asInstanceOf[PExpr].exceptions == rexc)
	  this
	else {
	  // If inst_varprogexpr returned a plain Varprogexpr, the box is rebuilt directly. Otherwise
	  // it returned an existential wrapper, and the box is expanded into its rely-guarantee
	  // sustains formula with that wrapper as the premise.
	  if(rvpg.varprogexprp) Rgbox0(rvpg.vl, rrel, rgua, riv, rvpg.prog, rfm, rexc)
	  else
      {
	    val rinvp = riv.prime_plfma  // why not inv**
	    val rinvd = riv.dprime_plfma
	    val sus=Sustains(Con(rrel, Imp(rinvp,rinvd)),
			     Ite(Laststep,
				 if(GlobalOptions.tlwithdefinedness) RGbasic.param_exc_phi_esl_app((rfm,rexc)) else rfm,
				 Con(rgua, Imp(riv,rinvp))))
          Imp(rvpg,sus)
        }
        }
      }
      else {
	/**
	 * Only the diamond has a run condition, so its change check includes run.
	 */
	val rrun = this.asInstanceOf[PExpr].run.inst_expr(subst, tysubst, true, false)
	if( (vpg eq rvpg) && (this.asInstanceOf[PExpr].fma eq rfm) && (this.asInstanceOf[PExpr].rely eq rrel) && (this.asInstanceOf[PExpr].guar eq rgua) &&
            (this.asInstanceOf[PExpr].inv eq riv) && (this.asInstanceOf[PExpr].run eq rrun) && this.asInstanceOf[PExpr].exceptions == rexc)
	  this
	else {
	  if(rvpg.varprogexprp) Rgdia0(rvpg.vl, rrel, rgua, riv, rrun, rvpg.prog, rfm, rexc)
	  else {
	    val rinvp = riv.prime_plfma;
	    val rinvd = riv.dprime_plfma;
	    val conrely = Con(rrel, Imp(rinvp,rinvd));

	    val sus=Sustains(conrely,
		      Con(Ite(Laststep,
			      if(GlobalOptions.tlwithdefinedness) RGbasic.param_exc_phi_esl_app((rfm,rexc)) else rfm,
			      Con(rgua, Imp(riv,rinvp))),
			  Imp(rrun, Neg(Blocked))))

          val impl = Imp(rvpg, sus);

          // The diamond additionally requires that always holding the rely, together with the
          // invariant step, implies eventual termination.
          Con(impl, Imp(Alw(conrely), Ev(Laststep)))  //   rule suscredvc_separate  vs suscredvc
        }
        }}
    }
    else
      tlinst_split(subst, tysubst, trp, substeqp);
  }

  /**
    * main instantiation function, only to be called by inst below
    */			
  def inst_expr(subst: Map[Xov,Expr], tysubst: Map[TyOv,Type], trp: Boolean, substeqp : Boolean): Expr =
  {
    val this1 = this

    // Central dispatch on the expression form. Each case either returns this1 when nothing changed
    // or rebuilds the node.
    this match {
      case op: InstOp =>
        val ntyp = op.typ.typesubst(tysubst)
        if(ntyp eq op.typ) this1
        else new InstOp(op.rawop, ntyp)

      case x : Xov =>
        x.inst_xov(subst,tysubst)

      case Ap(t,l) => inst_ap(subst,tysubst,trp,substeqp)

      case quantifier: Quantifier =>
        { val vl = quantifier.vl
          val fma = quantifier.fma
          val (rvl, sfm) = inst_quant(vl,fma,subst,tysubst,trp,substeqp)
          if((vl eq rvl) && (fma eq sfm)) this1
          else {
            if(rvl.forall(_.typ eq GlobalSig.nat_type))
              SubstRepl.move_out_asgs(rvl,sfm,quantifier)
            else
              quantifier.Quantifier(rvl,sfm)
          }
        }

      case Lambda(vl, expr1) =>
        { val (rvl, sexpr) = inst_quant(vl,expr1,subst,tysubst,trp,substeqp)
          if((vl eq rvl) && (expr1 eq sexpr))
            this1
          else
            Lambda(rvl,sexpr)
        }

      case wpfma:WPFma => inst_any_dlop(subst,tysubst,trp,substeqp, wpfma)

      case _:Rgbox0 => inst_rgboxdia(subst, tysubst, trp, substeqp);
      case _:Rgdia0 => inst_rgboxdia(subst, tysubst, trp, substeqp);

      case Laststep | _: LastExc => this1;

      // In trace mode a primed variable whose variable is substituted becomes the primed form of
      // the term. For example, x' with x -> y + 1 gives the prime of y + 1. Outside trace mode
      // primes are never touched.
      case Prime(v) =>
        if(trp) {
          val optter = subst.get(this.asInstanceOf[PExprorPatPExpr].vari)
          if(optter.isEmpty) this1
          else
            optter.get.asInstanceOf[SubstReplExpr].prime_plfma
        }
        else this1

      case Dprime(v) =>
        if (trp) {
          val optter=subst.get(this.asInstanceOf[PExprorPatPExpr].vari)
          if (optter.isEmpty) this1
          else optter.get.asInstanceOf[SubstReplExpr].dprime_plfma
        }
        else this1

      case _:Alw =>
        inst_tlop(subst, tysubst, trp, substeqp,
              new Alw(_):Expr)

      case Star(fma) =>
        inst_tlop(subst, tysubst, trp, substeqp,
              new Star(_):Expr)

      case Ev(fma) =>
        inst_tlop(subst, tysubst, trp, substeqp,
              new Ev(_):Expr)

      case Until(fma1,fma2) =>
        inst_tlop2(subst, tysubst, trp, substeqp,
              new Until(_:Expr,_:Expr):Expr)

      case Unless(fma1,fma2) =>
        inst_tlop2(subst, tysubst, trp, substeqp,
              new Unless(_:Expr,_:Expr):Expr)
      case Sustains(fma1, fma2) =>
        inst_tlop2(subst, tysubst, trp, substeqp,
              new Sustains(_:Expr,_:Expr):Expr);

      // Outside trace mode only rigid variables with rigid terms are substituted under next. The
      // remaining entries are then applied with both flags set, which reaches the direct inst_tlop
      // branch.
      case Snx(fma) =>
        if(trp)
          inst_tlop(subst, tysubst, trp, substeqp,
                new Snx(_):Expr)
        else
          { val statsubst = subst.filterNot( {case (x,ter) => x.flexiblep || !ter.rigidplfmap})
              inst_expr_test(statsubst, tysubst, true, true)
          }

      case Wnx(fma) =>
        if(trp)
          inst_tlop(subst, tysubst, trp, substeqp,
                new Wnx(_):Expr)
        else
          { val statsubst = subst.filterNot( {case (x,ter) => x.flexiblep || !ter.rigidplfmap})
              inst_expr_test(statsubst, tysubst, true, true)
          }

      case Tlprefix(tl, fma) =>
        inst_tlop2(subst, tysubst, trp, substeqp,
              new Tlprefix(_:Expr,_:Expr):Expr)
      case _: Pall => 
        // Trace mode is switched off for Pall/Pex unless substeqp is also set. In tlinst_split
        // this makes every flexible variable critical.
        inst_tlop(subst, tysubst, if(trp && substeqp) trp else false, substeqp,
              new Pall(_) :Expr);
      case _: Pex =>
        inst_tlop(subst, tysubst, if(trp && substeqp) trp else false, substeqp,
              new Pex(_) :Expr);

      case Numexpr(nexp) => nexp.inst_expr(subst, tysubst, trp, substeqp);

      case Blocked => this1

      case object1:Varprogexpr => inst_varprogexpr(subst, tysubst, trp, substeqp)

        
      case OldXov(xov) =>
        // an old variable may only be substituted by the (type-instantiated) variable itself
        val ixov = xov.tysubst_xov(tysubst)
        // With substeqp true, an entry for xov is ignored and only the type substitution is
        // applied.
        if(!substeqp && subst.keySet.contains(xov)) {
          val ter = subst(xov)

          if(ter != ixov)
            throw Typeerror(Prettyprint.xformat("Trying to substitute ~A with ~A in OldXov",xov,ter)::Nil)
          else
            ixov
        }
        else
          ixov
    }
  }

  def inst_expr_intern_init(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], substeqp : Boolean) : Expr = {
    // This uses structural inequality, so an entry whose term equals the variable is dropped even
    // if it is a different object.
    val rsubst = subst.filter({case(x,ter) => x != ter})
    if(rsubst.isEmpty && tysubst.isEmpty)
      this
    else
      inst_expr(rsubst, tysubst, false, substeqp)
  }

  def inst_expr_intern_trace(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], substeqp : Boolean) : Expr = {
    val rsubst = subst.filter({case(x,ter) => x != ter})
    if(rsubst.isEmpty && tysubst.isEmpty)
      this
    else
      inst_expr(rsubst, tysubst, true, substeqp)
  }

  // Both flags true is not supported. Every entry must keep its type under tysubst, and all
  // mismatches are reported together in one Typeerror.
  def inst_expr_intern(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Expr = {
    if (trp && substeqp)
      throw Typeerror("trace = T?, eq? = T not implemented"::Nil)

    val incorrtypes = Inst.toSortedList(subst).flatMap({case(x,ter) =>
                                                   if(x.typ.typesubst(tysubst) != ter.typ) Some((x,ter))
                                                   else None})
    if(!incorrtypes.isEmpty)
      throw Typeerror(incorrtypes.map(xtau =>
        Prettyprint.lformat("Inst called with ~A -> ~A, where"
          +" the term should have type ~A, but has type ~A",
          xtau._1, xtau._2, xtau._1.typ.typesubst(tysubst), xtau._2.typ)
      )
      )

    if(trp)
      inst_expr_intern_trace(subst,tysubst,substeqp)
    else
      inst_expr_intern_init(subst,tysubst,substeqp)
  }

  /**
    * The function inst substitutes Xovs by expressions.
 *
    * @param  subst The maplet part. It must be a map from Xovs to Exprs so that for every
    *                x, tau: subst(x) = tau, the following holds:
    *                1. x.typ == tau.typ.typesubst(tysubst),
    *                  i.e. types of variables must remain invariant
    *                  under the type substitution;
    *                2. x /= tau
    *                3. x must not contain any schematic type variables or programs
   * @param  tysubst The type substitution part. It must be a map from TyOvs to Types so that for every
*                 alpha,sigma : tysubst(alpha) = sigma, the following holds:
*                  1. alpha /= sigma.
   *                 alpha must not contain any schematic types or programs
   * @param  tracep Must be true, unless you know that the substitution will have no effect.
 *                Has some influence on certain decisons in special cases, like allowing
*                 to substitute flexible variables only with rigid terms.
   * @param  substeqp Must be false, unless you know that the terms instantiated
*                 have very special properties (e.g. are knowed to have atmost flexible
*                 variables as arguments)
    */			
def inst(subst: Map[Xov,Expr],tysubst: Map[TyOv,Type],tracep : Boolean, substeqp : Boolean): Expr =
    // Public entry point. It checks the flags and types, then removes identity entries before
    // substituting.
    inst_expr_intern(subst,tysubst,tracep,substeqp);

}
