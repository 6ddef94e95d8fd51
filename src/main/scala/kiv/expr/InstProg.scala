/*
 * Instantiates programs for temporal-logic substitution. tlinst walks a program structurally: it
 * applies the variable map subst and the type map tysubst to each embedded expression through
 * inst_expr (trace on, substeqp off) and recurses into sub-programs, passing vs and selp down to
 * the assignment and expression-program cases. Binders (match patterns, let, choose, forall) drop
 * their variables from subst and rename them when they clash with variables of the program or of
 * the substituted terms. Many cases return this when every instantiated part comes back as the
 * same object, so callers can detect no change by reference. tlinst_prog is the checked entry
 * point: it validates selp, the types and the flexible-variable mappings, then calls tlinst.
 */
package kiv.expr

import kiv.expr.FormulaPattern.{Con, Eq}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.util._
import kiv.signature._
import kiv.instantiation._

trait InstProg {
  this: Prog =>

  /**
   *  exprprog part for tlinst, works actually only for expressions (not programs)
   */
  def tlinst_exprprog(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Prog =
    {  val robj1 = 
        // With selp, subst is split by Inst.split_accessforms into a plain part vv, applied
        // directly to fma, and pairs of variables vavs with access-form terms vats, which are
        // turned into an always-conjunction of equations.
        if(selp) 
        {  val (vv, vavs, vats) = Inst.split_accessforms(subst)
           // The equations keep each variable in vs unchanged across a step (vr' = vr), bind each
           // vavs variable to its term, and bind its primed value to the shifted term obtained
           // from shift_var_term on the primed variable.
           val exbdy = 
                { val alweqs = vs.map(vr => Eq(Prime(vr), vr)) :::
                               Primitive.Map2((vr: Xov, tm: Expr) => Eq(vr,tm), vavs, vats) :::
                               Primitive.Map2((fu: Expr, x: Xov) => 
                                           {   val (resvs, rests) = fu.shift_var_term(Prime(x))
                                               Eq(Prime(resvs), rests)}, vats, vavs)
                  val sobj1 = fma.inst_expr_test(vv, tysubst, true, false)
                  // With no equations the instantiated formula is used as is, so no trivial
                  // Alw(true) conjunct is added.
                  if(alweqs.isEmpty)
                     sobj1
                  else
                  Con(Alw(FormulaFct.mkrawconjunction(alweqs)), sobj1)
                }
           // The vavs variables are auxiliaries introduced by the equations, so they are hidden
           // under an existential; with none, no quantifier is built.
           if(vavs.nonEmpty)
               Ex(vavs, exbdy)
           else
            exbdy }
        else
        fma.inst_expr(subst, tysubst, true, false);

    // Identity is kept when the formula object is unchanged, so an unaffected expression program
    // yields this.
    if(fma eq robj1)
      this
    else
      Exprprog(robj1)}

def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Prog = this match  {

    case p : Parasg1 =>
      val assignlist=p.assignlist1
      val parasgvs= this.asInstanceOf[VarsProg].vrs_parasg1(Nil);
      // Inst.tlinst_assignlist returns the rewritten assignments plus any fresh variables it had
      // to introduce; parasgvs are the variables assigned by this parallel assignment.
      val (sassigns, newvs) =
        Inst.tlinst_assignlist(assignlist, vs, subst, tysubst,
                    parasgvs, Nil, Nil, selp);
      if((assignlist == sassigns) && newvs.isEmpty)
          this
      else if(newvs.isEmpty)
          Parasg1(sassigns)
      else 
          // Fresh variables are bound by a choose with guard true, so any values may be picked for
          // them; the Abort branch is the alternative when no choice exists.
          Choose(newvs, GlobalSig.true_op, Parasg1(sassigns), Abort);

    case ai:AnyIf =>
      val rbx = ai.bxp.tlinst(vs, subst, tysubst, selp)
      val rprg1 = ai.prog1.tlinst(vs, subst, tysubst, selp)
      val roptprg2 = ai.optprog2 map (_.tlinst(vs, subst, tysubst, selp))
      ai.AnyIf(rbx, rprg1, roptprg2)

    case TryCatch(prog, handlers) =>
      val robj=prog.tlinst(vs,subst,tysubst,selp);

      val hanr= Primitive.smapcar(((x: ExceptionHandler) => x.tlinst(vs,subst,tysubst,selp)),handlers);

      // Returns this only when the body and the handler list both come back as the same objects.
      if((robj eq prog) && (handlers eq hanr))
        this
      else
      TryCatch(robj,hanr);

    case Throw0(op,ty) =>
      val sty=ty.tysubst(tysubst);
      if(ty eq sty)
        this
      else
        Throw0(op,sty);

    case aw: AnyWhile =>
      val rbx = aw.bxp.tlinst(vs, subst, tysubst, selp)
      val rprg = aw.prog.tlinst(vs, subst, tysubst, selp)
      aw.AnyWhile(rbx, rprg)

    case Loop(prog1, cxp) =>
      val robj1=prog1.tlinst(vs,subst,tysubst,selp);
      // The loop's counter expression is an expression, so it goes through inst_expr with trace on
      // rather than tlinst.
      val robj2=cxp.inst_expr(subst,tysubst,true,false);
      if((prog1 eq robj1) && cxp.eq(robj2))
        this
      else
          Loop(robj1,robj2);

    // Value parameters are expressions-as-programs and go through tlinst; var and out parameters
    // are plain expressions and go through inst_expr.
    case Call(proc, apl) =>
      val aval = apl.avalueparams
      val savalparams=Primitive.smapcar(((vlp: PExpr) => vlp.tlinst(vs,subst,tysubst,selp)),aval);

      val avar = apl.avarparams
      val savarparams=Primitive.smapcar(((vrp: Expr) => vrp.inst_expr(subst,tysubst,true,false)),avar);
      
      val aout = apl.aoutparams
      val saoutparams=Primitive.smapcar(((vrp: Expr) => vrp.inst_expr(subst,tysubst,true,false)),aout);

      if((aval eq savalparams) && (avar eq savarparams) && (aout eq saoutparams))
        this
      else
          Call(proc, ProgConstrs.mkapl(savalparams,savarparams, saoutparams));

    case Bcall(proc, apl, cxp) =>
      val avalc = apl.avalueparams
      val savalparams=Primitive.smapcar(((vlp: PExpr) => vlp.tlinst(vs,subst,tysubst,selp)),avalc);

      val avarc = apl.avarparams
      val savarparams=Primitive.smapcar(((vrp: Expr) => vrp.inst_expr(subst,tysubst,true,false)),avarc);

      val aoutc = apl.aoutparams
      val saoutparams=Primitive.smapcar(((vrp: Expr) => vrp.inst_expr(subst,tysubst,true,false)),aoutc);

      val scx=cxp.inst_expr(subst,tysubst,true,false);

      if((avalc eq savalparams) && (avarc eq savarparams) && (aoutc eq saoutparams) && (cxp eq scx))
          this
      else
        Bcall(proc, ProgConstrs.mkapl(savalparams,savarparams, saoutparams) ,scx)

    case mp: MatchProg =>
      val MatchProg(matchvar, matchcases) = mp

      val smatchcases = matchcases.map{ mcase =>
          val pat = mcase.matchPat
          val dvs1=pat.vars;
          val critvars01=dvs1;
          val prg3=mcase.prog;

          // Pattern variables are bound in the case body, so they are removed from the
          // substitution for this case only.
          val rsub1 = subst -- dvs1
          val rsub_tvs1 = Inst.vars_cod(rsub1)
          val rsub_dom1 = Inst.dom(rsub1)
          val pats11 = this.asInstanceOf[VarsProg].vrs(rsub_tvs1);    // somewhat expensive
          val forbs11 = Primitive.detunion_eq(pats11,rsub_dom1);    // somewhat expensive
          // Fresh names for the pattern variables avoid the variables of this program together
          // with the codomain variables of the reduced substitution, and the substituted domain.
          val newvars01 = DefNewSig.new_xov_list(critvars01, pats11, forbs11, true);

          // Only variables whose fresh name differs are kept, e.g. critvars [x, z] with newvars
          // [x0, z] leaves the single pair (x, x0), so unclashed variables are not renamed.
          val (critvars3,newvars3) =
                 ListFct.Filter2[Xov, Xov]({case (x,y) => x != y }, critvars01,newvars01);

          val sobj11=prg3.repl(critvars3, newvars3, true);

          val sobj1=sobj11.tlinst(vs,rsub1,tysubst,selp);

          // The pattern gets the same renaming and reduced substitution as the body, so the names
          // bound by the pattern and those used in the body stay in step.
          val spat=pat.repl(critvars3, newvars3, true).tlinst(vs,rsub1,tysubst,selp)
          MatchCase(spat,sobj1)
      }

      MatchProg(matchvar,smatchcases)

    case let: AnyLet =>
      val vdecls=let.vdl;
      val prg = let.prog;
      val dvs = vdecls.map(_.vari)
      // Variables declared by the let are bound in its body, so they are removed from the
      // substitution and renamed on clash. A declaration's own term is instantiated with the
      // full subst.
      val rsub = subst -- dvs
      val rsub_tvs= Inst.vars_cod(rsub);
      val rsub_dom = Inst.dom(rsub);
      val critvars0 = dvs;
      val pats1= this.asInstanceOf[VarsProg].vrs(rsub_tvs);
      val forbs1 = Primitive.detunion_eq(pats1,rsub_dom);
      val newvars0= DefNewSig.new_xov_list(critvars0, pats1, forbs1, true);
      val (critvars1, newvars1) = 
                 ListFct.Filter2[Xov, Xov]({case (x,y) => x != y},critvars0, newvars0);
      
      // Declared variables are renamed in the declaration head only (flag false), and each
      // declaration's term is instantiated with the full subst.
      val nvdecls= Primitive.smapcar ({(vd: Vdecl) => 
                                 vd.repl_vdeclvar(critvars1,newvars1,false).tlinst_vdeclterm(vs,subst,tysubst,selp)},vdecls);

      val sobj2=prg.repl(critvars1, newvars1, true).tlinst(vs,rsub,tysubst,selp);
      let.AnyLet(nvdecls, sobj2)

    case Skip => this

    case Abort => this

    // Example: vl = [x] and subst maps y to x+1; x occurs in a substituted term, so x gets a fresh
    // name x0 and rsubandcrit becomes {y -> x+1, x -> x0}.
    case ch: AnyChoose =>
      val vl = ch.choosevl
      val bx = ch.simplebxp
      val prg1 = ch.prog
      val prg2 = ch.prog2
      val rsub= subst -- vl
      val varli = Inst.dom(rsub)
      val freeterli = Inst.vars_cod(rsub);
      val critvars0 = vl;
      val pats1=Primitive.detunion_eq(this.asInstanceOf[VarsPExpr].vars,freeterli);
      val forbs1=Primitive.detunion_eq(pats1,varli);
      val newvars0=DefNewSig.new_xov_list(critvars0, pats1, forbs1, true);
      val (critvars1, newvars1) = 
                 ListFct.Filter2[Xov, Xov]({case (x,y) => x != y },critvars0, newvars0);
      val rvl = Primitive.smapcar(((vari: Xov) => vari.repl_xov(critvars1,newvars1)),vl);

      // Adding the renaming to the substitution renames the bound variables in the guard and in
      // the first branch while the other entries are applied.
      val rsubandcrit = rsub ++ (critvars1 zip newvars1)

    
      val sbx = bx.inst_expr(rsubandcrit, tysubst, true, false)

      val sobj1=prg1.tlinst(vs,rsubandcrit,tysubst,selp);

      // The second branch lies outside the scope of the chosen variables, so it is instantiated
      // with the unreduced subst.
      val sobj2=prg2.tlinst(vs,subst,tysubst,selp);
      ch.AnyChoose(rvl, sbx, sobj1, sobj2)


    case fa: Forall =>
      
      val vl = fa.forallvl
      val bx = fa.simplebxp
      val prog1 = fa.prog
      val orgf= fa.optrgfair
      val rsub= subst -- vl
      val varli = Inst.dom(rsub)
      val freeterli = Inst.vars_cod(rsub);
      val critvars0 = vl;
      // Clash candidates are the variables of the guard and program, minus the bound ones, plus
      // the variables of the substituted terms; the same list serves as the forbidden set.
      val varsbody = bx.vrs(this.prog.vars)
      val pats1= Primitive.detunion_eq(Primitive.detdifference_eq(varsbody,vl),freeterli);
      val forbs1 = pats1;
      val newvars0= DefNewSig.new_xov_list(critvars0, pats1, forbs1, true);
      val (critvars1, newvars1) = 
                 ListFct.Filter2[Xov, Xov]({case (x,y) => x != y },critvars0, newvars0);
      val rvl = Primitive.smapcar(((vari: Xov) => vari.repl_xov(critvars1,newvars1)),vl);

      val rsubandcrit = rsub ++ (critvars1 zip newvars1)
      val sbx = bx.inst_expr(rsubandcrit, tysubst, true, false)

      val sobj1=prog1.tlinst(vs,rsubandcrit,tysubst,selp);

      if ((bx eq sbx) && (vl eq rvl) && (prog1 eq sobj1))
        this
      else
        // The fairness option orgf is carried over unchanged.
        Forall(rvl, sbx, sobj1,orgf)

    case Pblocked => this

    case up: UnaryProg =>
      val rprg = up.prog.tlinst(vs,subst,tysubst,selp);
      up.UnaryProg(rprg)

    case par: IntPar =>
      val lbl1 = par.lbl1
      val prog1 = par.prog1
      val lbl2 = par.lbl2
      val prog2 = par.prog2
      val fair = par.fair
      val precedence = par.precedence

      // Both thread labels are expressions and are instantiated with inst_expr; fair and
      // precedence are kept as they are.
      val robj1=lbl1.inst_expr(subst,tysubst,true,false);
      val robj2=prog1.tlinst(vs,subst,tysubst,selp);
      val robj3=lbl2.inst_expr(subst,tysubst,true,false);
      val robj4=prog2.tlinst(vs,subst,tysubst,selp);

      if((robj1 eq lbl1) && (robj2 eq prog1) && (robj3 eq lbl2) && robj4.eq(prog2))
        this
      else
        IntPar(robj1, robj2, robj3, robj4,fair,precedence);

    case bp: BinaryProg =>
      val rprg1 = bp.prog1.tlinst(vs,subst,tysubst,selp);
      val rprg2 = bp.prog2.tlinst(vs,subst,tysubst,selp);
      bp.BinaryProg(rprg1, rprg2)

    case aw: Await =>
      val bx = aw.simplebxp
      val rbx=bx.inst_expr(subst,tysubst,true,false);

      if(bx eq rbx)
        this
      else
          Await(rbx);

    case atomic: Atomic =>

      val movertype = atomic.movertype
      val bxp = atomic.simplebxp
      val prog = atomic.prog
      val rbxp=bxp.inst_expr(subst,tysubst,true,false);

      val rprog=prog.tlinst(vs,subst,tysubst,selp);

      if((bxp eq rbxp) && (rprog eq prog))
        this
      else
          Atomic(movertype, rbxp,rprog);

    case exprp: Exprprog =>
      tlinst_exprprog(vs,subst,tysubst,selp);

    // A precall is never expected here; reaching one raises a type error.
    case _: Precall =>  throw Typeerror("tlinst called on precall" :: Nil);

    case ap :  Annotated =>
      val Annotated(label,optaction,al,optprog) = ap
      // Assertions have their own tlinst, which takes only the two substitutions, not vs or selp.
      val ral = Primitive.smapcar((x: Assertion) => x.tlinst(subst, tysubst),al)

      val ract=optaction.map(_.inst_expr(subst, tysubst, true, false))
      val rprg=optprog.map(_.tlinst(vs, subst, tysubst,selp))

      // Comparing orNull values treats two Nones as equal and compares Some contents by reference.
      if((ral eq al) && (ract.orNull   eq optaction.orNull)
        && (rprg.orNull    eq optprog.orNull))
        this
      else
        Annotated(label,ract, ral,rprg)
    
    case laprog: Labeled3 =>
      val Labeled3(label, proc, optaction, substlist, optprog) = laprog
      val ract=optaction.map(_.inst_expr(subst, tysubst, true, false))
      val rprg=optprog.map(_.tlinst(vs, subst, tysubst,selp))
      // Only the terms of the substitution list are instantiated; its variable list is kept.
      val sslist = Substlist(substlist.suvarlist,
                             substlist.sutermlist.map(_.inst_expr(subst, tysubst, true, false)))

      if(sslist == substlist && (ract.orNull eq optaction.orNull)
        && (rprg.orNull eq optprog.orNull))
        this
      else
         Labeled3(label, proc,ract,sslist, rprg)

    case ReturnProg(retlabel,retexpr) =>
      val rexp = retexpr map (_.tlinst(vs, subst, tysubst, selp))
      if (retexpr.orNull eq rexp.orNull)
        this
      else
         ReturnProg(retlabel,rexp)

    case ReturnAsg(optXov, body) =>
      val sbody = body.tlinst(vs, subst, tysubst, selp)
      if (body eq sbody)
        this
      else
         ReturnAsg(optXov, sbody)
  }

  /**
   *  checks the types of subst and that flexible variables are mapped to
   *  unprimed access forms, then calls tlinst
   */
  def tlinst_prog(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Prog =
  {
    // tlinst_prog requires selp to be true, so the access-form path of tlinst_exprprog is always
    // taken below it.
    if(!selp)
      throw Typeerror("Error: tlinst-prog-intern called with sel? = Nil" :: Nil)

    // All type mismatches are collected, in the sorted order of the substitution, and reported
    // together in one error.
    val incorrtypes = Inst.toSortedList(subst).flatMap({case(x,ter) =>
                                                   if(x.typ.typesubst(tysubst) != ter.typ) Some((x,ter))
                                                   else None})
    if(!incorrtypes.isEmpty)
      throw Typeerror(incorrtypes.map(xtau =>
        Prettyprint.lformat("tlinst_prog called with ~A -> ~A, where"
          +" the term should have type ~A, but has type ~A",
          xtau._1, xtau._2, xtau._1.typ.typesubst(tysubst), xtau._2.typ)
      )
      )

    // Rigid variables may map to any term; a flexible variable must map to an unprimed access form
    // or to a term whose top function variable is flexible, otherwise the whole call fails.
    if(subst.forall({case (x,ter) => !x.flexiblep ||
      ter.unprimedplfmap ||
      Basicfuns.orl(ter.top_fctvar.flexiblep,false)}))
      tlinst(vs,subst,tysubst,selp)
    else
      throw Typeerror(Prettyprint.lformat("tlinst-prog called with ~A and ~A (unprimed access forms required for flexible variables)",
            subst, tysubst)::Nil)
  }
}
