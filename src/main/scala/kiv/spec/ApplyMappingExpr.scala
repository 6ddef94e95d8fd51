/*
 * Mixed into Expr, this trait translates an expression over a Sigmap along two paths.
 * ap_simplehmap serves simple mappings and returns only a list of expressions. ap_hmap and
 * ap_hmap_expr return a MapResult whose program is needed when an operation maps to a procedure.
 * That path also guards quantifiers with sort restrictions and translates equalities through
 * mapped congruences. The apply_mapping entry points build the Sigmap from a Mapping with
 * toSigMap, pick the path with is_simple_mapping or is_simple_hmap, and start the recursion.
 * ap_hmap_xov records new variable representations in hmap.varmap, so a variable keeps one
 * representation across the whole expression. Many cases hand back the original object when
 * nothing changed.
 */
package kiv.spec

import kiv.prog._
import kiv.expr._
import kiv.module.{Isexpr, Isproc}
import kiv.signature.GlobalSig._
import kiv.util.{Primitive, Typeerror}
import kiv.printer.Prettyprint
import Primitive._
import kiv.prog.ProgConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaPattern._
import kiv.expr.Type.mktupty
import kiv.spec.ApplyMapping.MapResult

/**
 * Methods here use self or this as an Expr. Some cast it to Xov or PExpr, and that only works for
 * the case being handled.
 */
trait ApplyMappingExpr { self : Expr =>

  /**
   * The variables a variable is mapped to: those of the mapping, else the variable itself if its
   * type stays, else new variables of the mapped types (recorded in hmap).
   */
  def ap_hmap_xov(hmap: Sigmap): List[Xov] = {
    val x = this.asInstanceOf[Xov]
    hmap.varmap.get(x) match {
      case Some(vs) => vs
      case None =>
        val tys = x.typ.ap_hmap(hmap.sortmap)
        // The reference comparison eq means the variable stays itself, unrecorded, only when
        // ap_hmap hands back the very same Type object.
        if (tys.length == 1 && (tys.head eq x.typ)) List(x)
        else {
          val vs = hmap.gen_and_add_actvars_for_types(tys)
          // Recording the fresh variables makes every later occurrence of x map to the same ones.
          hmap.varmap += (x -> vs)
          vs
        }
    }
  }

  /**
   * Returns only the first mapped expression, which is the mapped formula.
   */
  def ap_simplehmap_fma(hmap : Sigmap) : Expr =
    (ap_simplehmap(hmap)).head

  /**
   * ap_hmap has already put a single boolean result that needs a program into diamonds. Any
   * program still left here is put into one diamond around the first expression.
   */
  def ap_hmap_fma(hmap : Sigmap) : Expr = {
    val pa = ap_hmap(hmap)
    if(pa._1.isEmpty) pa._2.head
    else Diae(pa._1.get, pa._2.head, ExceptionSpecification.default_dia)
  }

  /**
   * The same checks and per-component modification as ApplyMapping.ap_hmap_modfun, working on
   * plain expression lists without a program.
   */
  def ap_simplemapping_modfun(maptermlist : List[List[Expr]]) : List[Expr] = {
    val mapfunlist = maptermlist.head
    val mapreslist = maptermlist.last
    val arglist = (maptermlist.tail.init).flatten
    val funtyli = mapfunlist.map(_.typ )
    if (!funtyli.forall(_.funtypep))
      throw Typeerror(List(Prettyprint.lformat("Not all of the types ~A of mapped function ~A ~\n                                   are function types in function modification",
                                               funtyli, this)))
    else if (!funtyli.tail.map(_.typelist).forall(_ == funtyli.head.typelist))

      throw Typeerror(List(Prettyprint.lformat("Types ~A of mapped function ~A do not all have ~\n                                   same argument types in function modification",
                                               funtyli, this)))
    else if(funtyli.head.typelist != arglist.map(_.typ))
      throw Typeerror(List(Prettyprint.lformat("Types ~A of mapped arguments ~A do not have argument ~\n                                   types ~A of mapped function ~A in function modification",
                                               arglist.map(_.typ), arglist, funtyli.head.typelist, this)))
    else if(!(funtyli.map(_.typ) == mapreslist.map(_.typ)))
      throw Typeerror(List(Prettyprint.lformat("Types ~A of mapped modification arguments do not have ~\n                                   result types ~A of mapped function ~A in ~\n                                   function modification",
                                               mapreslist.map(_.typ), funtyli.map(_.typ), this)))

    else (Map2((mapfun: Expr, mapres:Expr) => kiv.expr.Exprfuns.mkrawmodfun(mapfun, arglist,mapres),
            mapfunlist, mapreslist))
  }

  /**
   * Used for operators with a single formula argument. The operator is rebuilt only if the mapped
   * formula differs by ==.
   */
  def ap_simplehmap_nx(hmap : Sigmap, constructor : Expr => Expr) : List[Expr] = {
    val fma = self.asInstanceOf[PExpr].fma
    val sfma = fma.ap_simplehmap_fma(hmap)
    if(fma == sfma) List(this)
    else List(constructor(sfma))
  }

  /**
   * Maps every part of a rely-guarantee box (isRgbox) or diamond: the variables, flattened to
   * their representations, then rely, guar, inv, program, formula and exceptions. A diamond also
   * has a run formula. The original is returned when all parts are unchanged; formulas and
   * programs are compared by reference, lists by ==.
   */
  def ap_simplehmap_rgboxdia (hmap : Sigmap, isRgbox : Boolean): List[Expr] = {
    val p = self.asInstanceOf[PExpr]
    val map_vl = p.vl.flatMap(v => hmap.getOrElseError(v))
    val map_rely = p.rely.ap_simplehmap_fma(hmap)
    val map_guar = p.guar.ap_simplehmap_fma(hmap)
    val map_inv  = p.inv.ap_simplehmap_fma(hmap)
    val map_prog  = p.prog.ap_simplehmap_pexpr(hmap)
    val map_fma   = p.fma.ap_simplehmap_fma(hmap)
    val map_exceptions = p.exceptions map (_.ap_simplehmap(hmap))
    if(isRgbox){
      if(p.vl == map_vl && (p.rely eq map_rely) && (p.guar eq map_guar) && (p.inv eq map_inv) &&
         (p.prog eq map_prog) && (p.fma eq map_fma) && p.exceptions == map_exceptions ) List(this)
      else List(Rgbox0(map_vl, map_rely, map_guar, map_inv, map_prog,map_fma, map_exceptions))
    } else{
      val map_run = p.run.ap_simplehmap_fma(hmap)
      if(p.vl == map_vl && (p.rely eq map_rely) && (p.guar eq map_guar) && (p.inv eq map_inv) &&
         (p.run eq map_run) && (p.prog eq map_prog) && (p.fma eq map_fma) && p.exceptions == map_exceptions ) List(this)
      else List(Rgdia0(map_vl, map_rely, map_guar, map_inv, map_run, map_prog,map_fma, map_exceptions))
    }
  }

  def ap_simplehmap(hmap : Sigmap) : List[Expr] = this match {
    case instop : InstOp =>
      val (op, ity) = (instop.rawop, instop.typ)
      // Only a raw operation that is an Op can have an entry in opmap. Anything else is treated as
      // unmapped.
      val optmappedop = if(op.opp) hmap.opmap.get(op.asInstanceOf[Op]) else None
      if(optmappedop.isEmpty) {
        // An unmapped operation keeps its symbol, but its instance type is mapped through the sort
        // map. The resulting type list is merged by mktupty, and a new InstOp is built only if
        // that gives a different object.
        val mity = mktupty(ity.ap_hmap(hmap.sortmap))
        if(ity eq mity) List(this) else List(InstOp(op, mity))
      }
      else {
        // A mapped operation gives one expression per target. Each target is instantiated by
        // binding the instance's type variables to their mapped instance types.
        val (tyvs, tyts) = instop.inst
        val mtyts = tyts.map(tyt => mktupty(tyt.ap_hmap(hmap.sortmap)))
        val tysub = tyvs.zip(mtyts).toMap
         optmappedop.get.map(_.expr.typesubst(tysub))
    }

    case xov : Xov =>
      xov.ap_hmap_xov(hmap)

    // modifications, conditionals and equations are treated specially
    case Ap(fct, termlist) => {
      // The arguments are mapped first. maptermlist keeps each argument's group of components, and
      // stermlist is those groups flattened.
      val maptermlist = for(term <- termlist) yield term.ap_simplehmap(hmap)
      val stermlist = maptermlist.flatten
      fct match {
        case f if f.opp && f.opsym == modfunsym =>
	  fct.ap_simplemapping_modfun(maptermlist)
        case i if i.iteopp => ApplyMapping.ap_simplemapping_ite(maptermlist)
	case e if e.eqopp =>
          // The type of the left side picks the kind of equation: a function type, a type
          // variable, or a sort.
          val ty = termlist.head.typ
          if(ty.funtypep)
            ApplyMapping.ap_simplehmap_holeq(self, ty, stermlist, hmap)
          else if(ty.tyovp){
            // With a type variable each side must still be a single term, so plain equality is
            // enough.
            if(maptermlist.head.length != 1 || maptermlist.tail.head.length != 1)
              throw Typeerror("ap_simplehmap for fully polymorphic equation did not give two terms")
            else List(mkeq(maptermlist(0).head, maptermlist(1).head))
          } else
	    ApplyMapping.ap_simplehmap_foleq(ty.tyco, ty.typeargs, stermlist, hmap)
        case _ =>
          // The general application case. The function maps to its targets. If nothing changed,
          // this is returned. Otherwise every target's argument types must equal the flattened
          // mapped argument types. Lambda targets are applied by substituting their parameters,
          // others become applications. Example: f mapped to [g1, g2] with arguments mapped to
          // [a1, a2] gives [g1(a1, a2), g2(a1, a2)].
          val mapops = fct.ap_simplehmap(hmap).map(Isexpr(_))
          if(List(Isexpr(fct)) == mapops && termlist == stermlist) List(this) else {
            if(!mapops.map(_.argtypelist).forall(tyli => tyli == stermlist.map(_.typ)))
              throw Typeerror(List(Prettyprint.lformat("Types of arguments ~A: ~A do not match argument types of some operations ~A",
                                  stermlist, stermlist.map(_.typ),
				  (if(mapops.isEmpty) "" else mapops.tail.map(_.expr).
                    foldLeft(Prettyprint.lformat("~A : ~A",mapops.head.expr,mapops.head.expr.typ))
                          ((res1 : String, op2 : Expr) => Prettyprint.lformat("~A, ~A : ~A", res1, op2, op2.typ))))))
            mapops.map(mapop => if(mapop.expr.lambdap) mapop.expr.lambdaexpr.subst_expr_reduce(mapop.expr.vl, stermlist, true, false)
                                else Ap(mapop.expr, stermlist))
          }
      }
    }
    // Simple quantifiers map the body and replace each bound variable by its representation
    // variables. No restrictions are added, because a simple mapping has none.
    case quantifier : Quantifier => {
      val body = quantifier.fma.ap_simplehmap_fma(hmap)
      val vl = quantifier.vl
      val mappedvars = vl.flatMap(x => hmap.getOrElseError(x))
      if((body eq quantifier.fma) && (mappedvars == vl)) List(this) else
      List(quantifier.Quantifier_noeqcheck(mappedvars, body))
    }
    // Gives one lambda per mapped body, all binding the same mapped variables.
    case lam@Lambda(vl, lambdaexpr) =>
      val lambdabodies = lambdaexpr.ap_simplehmap(hmap)
      val mappedvars = vl.flatMap(x => hmap.getOrElseError(x))
      if(lambdabodies.length == 1 &&
         (lambdabodies.head eq lambdaexpr) && (mappedvars == vl)) List(this) else
      lambdabodies.map(bodyexpr => Lambda(mappedvars, bodyexpr))
    // The program, formula and exception specifications are each mapped. An operation exception
    // requires ap_hmap_partialop, which allows only a single operation target. The
    // weakest-precondition formula is rebuilt in every case.
    case wp : WPFma =>
      val (mapprg, fma, ex) = (wp.prog.ap_simplehmap_pexpr(hmap),
                                 wp.fma, wp.exceptions)
      val sfma = fma.ap_simplehmap_fma(hmap)

      val s_ex = smapcar ((exc : ExceptionSpecification) => exc match {
      case(DefaultExceptionSpecification (e)) => {val se=e.ap_simplehmap_fma(hmap)
        if(se eq e) exc else DefaultExceptionSpecification (se)
      }
      case(OpExceptionSpecification(op,e)) =>  {
        val sop = op.ap_hmap_partialop(hmap)
        val se  = e.ap_simplehmap_fma(hmap)
        if((sop eq op) && (se eq e)) exc else OpExceptionSpecification(sop, se)
      }
      },ex)

     List(wp.WPFma(mapprg, sfma, s_ex))
    case f : Rgbox0 =>
      f.ap_simplehmap_rgboxdia(hmap, true)
    case f : Rgdia0 =>
      f.ap_simplehmap_rgboxdia(hmap, false)

    case Laststep => List(self)
    case LastExc(optop) =>
      optop match {
        case None => List(self)
        case Some(op) =>
          val op2 = op.ap_hmap_partialop(hmap)
          List(LastExc(Some(op2)))
      }
    // A primed variable becomes one primed variable per representation variable. If the mapping is
    // the identity, self is kept.
    case p : Prime =>
      val svs = p.vari.ap_hmap_xov(hmap)
      if (List(p.vari) == svs) List(self) else
      for(v <- svs) yield Prime(v)
    case dp : Dprime =>
      val svs = dp.vari.ap_hmap_xov(hmap)
      if (List(dp.vari) == svs) List(self) else
      for(v <- svs) yield Dprime(v)

    case tlf : BinaryTLFma =>
      val (sfma1, sfma2) = (tlf.fma1.ap_simplehmap_fma(hmap), tlf.fma2.ap_simplehmap_fma(hmap))
      List(tlf.BinaryTLFma(sfma1, sfma2))

    case tlf : UnaryTLFma =>
      val sfma = tlf.fma.ap_simplehmap_fma(hmap)
      List(tlf.UnaryTLFma(sfma))

    // Mapped results that are variables are wrapped in Numexpr again, and other results are
    // returned unwrapped.
    case n@Numexpr(numexpr) => numexpr.ap_simplehmap(hmap) map ( x => if (x.xovp) Numexpr(x) else x )

    case Blocked       => List(self)

    case v@Varprogexpr(varl, prog) =>
      val mapprg = prog.ap_simplehmap_pexpr(hmap)
      val mappedvars = varl.flatMap(x => hmap.getOrElseError(x))
      if((prog == mapprg) && (varl == mappedvars)) List(this)
      else List(Varprogexpr(mappedvars, mapprg))

    case OldXov(xov) =>
      for(x <- xov.ap_hmap_xov(hmap)) yield OldXov(x)

  }

  // Maps a box, diamond or strict diamond. The program is mapped by ap_hmap_pexpr. A program
  // needed by the mapped formula is appended after it with mkcompoundb2, so it runs inside the
  // modality just before the formula is evaluated. Only the first mapped formula is used. The
  // original is kept when the program, formula and exceptions are all unchanged.
  def ap_hmap_dl(hmap : Sigmap, constructor : (PExpr, Expr, List[ExceptionSpecification]) => Expr) : List[Expr] = {

    val p = self.asInstanceOf[PExpr]
    val fma = p.fma
    val (mapprg, sfma, s_ex) = (p.prog.ap_hmap_pexpr(hmap),
                                             fma.ap_hmap(hmap), p.exceptions.map (_.ap_simplehmap(hmap)))
    if((p.prog == mapprg) && ((None, List(fma)) == sfma) && p.exceptions == s_ex) List(this)
    else
      List(constructor (ApplyMapping.mkcompoundb2(mapprg, sfma._1), sfma._2.head, s_ex))
  }

  // The full-path counterpart of ap_simplehmap_nx, which rebuilds the operator in every case.
  def ap_hmap_nx(hmap : Sigmap, constructor : Expr => Expr) : List[Expr] = {
    val    mappedfma = self.asInstanceOf[PExpr].fma.ap_hmap_fma(hmap)
    List(constructor(mappedfma))
  }

  // Maps both formulas of a binary temporal operator and rebuilds it in every case.
  def ap_hmap_un(hmap : Sigmap, constructor : (Expr, Expr) => Expr) : List[Expr] = {
    val mappedfma1 = self.asInstanceOf[PExpr].fma1.ap_hmap_fma(hmap)
    val mappedfma2 = self.asInstanceOf[PExpr].fma2.ap_hmap_fma(hmap)
    List(constructor(mappedfma1, mappedfma2))
  }

  // The same as ap_simplehmap_rgboxdia, using the full mapping for formulas and programs.
  def ap_hmap_rgboxdia (hmap : Sigmap, isRgbox : Boolean): List[Expr] = {
    val p = self.asInstanceOf[PExpr]
    val map_vl = p.vl.flatMap(v => hmap.getOrElseError(v))
    val map_rely = p.rely.ap_hmap_fma(hmap)
    val map_guar = p.guar.ap_hmap_fma(hmap)
    val map_inv  = p.inv.ap_hmap_fma(hmap)
    val map_prog  = p.prog.ap_hmap_pexpr(hmap)
    val map_fma   = p.fma.ap_hmap_fma(hmap)
    val map_exceptions = p.exceptions.map (_.ap_simplehmap(hmap))
    if(isRgbox){
      if(p.vl == map_vl && (p.rely eq map_rely) && (p.guar eq map_guar) && (p.inv eq map_inv) &&
         (p.prog eq map_prog) && (p.fma eq map_fma) && p.exceptions == map_exceptions ) List(this)
      else List(Rgbox0(map_vl, map_rely, map_guar, map_inv, map_prog,map_fma, map_exceptions))
    } else{
      val map_run = p.run.ap_hmap_fma(hmap)
      if(p.vl == map_vl && (p.rely eq map_rely) && (p.guar eq map_guar) && (p.inv eq map_inv) &&
         (p.run eq map_run) && (p.prog eq map_prog) && (p.fma eq map_fma) && p.exceptions == map_exceptions ) List(this)
      else List(Rgdia0(map_vl, map_rely, map_guar, map_inv, map_run, map_prog,map_fma, map_exceptions))
    }
  }

  // Maps an equation between values of function type ty. Fresh argument variables are made for
  // each argument group of the curried type. If every argument restriction is true_op and the
  // result sort's congruence is trivial, the equation becomes component-wise equality, as in the
  // first-order case. Otherwise it becomes extensional: for all restricted arguments, the applied
  // sides are equal under the result sort's eqexpr, or component-wise.
  def ap_hmap_holeq(ty : Type, mapprg :  Option[PExpr], maptermlist : List[Expr],
    hmap : Sigmap) : MapResult = {
   val (argtylis, finalrestype) = ty.split_type
   val argmaplis =
     // Gives one list of (variable, representation variables) pairs per argument group, matching
     // argtylis.
     hmap.gen_and_add_varmaplists(argtylis)
   val argrestrlis = Map2((argtys : List[Type], argmaps : List[(Xov, List[Xov])]) =>
                            Map2((argty : Type, argmap : (Xov, List[Xov])) =>
                                   ApplyMapping.restr_for_type(argty, Some(argmap), hmap), argtys, argmaps),
                          argtylis, argmaplis)
   val optmappedso = if(finalrestype.tyovp) None else hmap.get(finalrestype.tyco)
   if(argrestrlis.forall(_.forall(_.truep)) &&
     (optmappedso.isEmpty ||
      optmappedso.get.eqexpr.truep)) {
   //insert simple eq translation (without argument variables and restrictions)
    val (len, tysubst) = optmappedso match {case Some(MappedSort(vars, tys, _, _)) => (tys.length, vars.zip(finalrestype.typeargs).toMap)
                                           case _ => (1,Map[TyOv,Type]())}
    if (maptermlist.length != 2 * len)
      throw Typeerror(List(Prettyprint.lformat("~A are not the right number of arguments in equation", maptermlist)))
    else {
     val lhs = maptermlist.take(len)
     val rhs = maptermlist.drop(len)
     if(Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ)))
       (mapprg, List(kiv.expr.Exprfuns.mk_raw_con_equation(lhs, rhs).typesubst(tysubst)))
     else throw Typeerror(List(Prettyprint.lformat("~A do not have the right types as arguments of (multi) equation", maptermlist)))}}
   else {
   val fullrestr =
     FormulaFct.mk_t_f_conjunction(
       for(flist <- argrestrlis)
       yield FormulaFct.mk_t_f_conjunction(flist))
   // Applies each mapped side to the representation variables of every argument group in turn.
   // Example: for h of type (s1) -> (s2) -> t this gives Ap(Ap(h, reps of s1), reps of s2).
   val maptermlist_ext =
       for(mapterm <- maptermlist)
       yield (argmaplis.foldLeft(mapterm)((extterm : Expr, argmapli : List[(Xov, List[Xov])]) =>
                                           Ap(extterm, argmapli.flatMap(_._2))))
// here we need to build new equations/applications for the type instance
    val instbody = if(optmappedso.isDefined && optmappedso.get.eqexpr != true_op) {
      val eqfma = optmappedso.get.eqexpr
      val vars = eqfma.vl
      if (vars.map(_.typ) != maptermlist_ext.map(_.typ))
        throw Typeerror(List(Prettyprint.lformat("Different sorts in ~A and ~A", vars, maptermlist_ext)))
      else eqfma.lambdaexpr.subst_expr_reduce(vars, maptermlist_ext, true, false)} else {
    val (len, tysubst) = optmappedso match {case Some(MappedSort(vars, tys, _, _)) => (tys.length, vars.zip(finalrestype.typeargs).toMap)
                                           case _ => (1,Map[TyOv,Type]())}
    if (maptermlist.length != 2 * len)
      throw Typeerror(List(Prettyprint.lformat("~A are not the right number of arguments in equation", maptermlist)))
    else {
     val lhs = maptermlist.take(len)
     val rhs = maptermlist.drop(len)
     if(Forall2((x : Type, y : Type) => x == y, lhs.map(_.typ), rhs.map(_.typ)))
       kiv.expr.Exprfuns.mk_raw_con_equation(lhs, rhs).typesubst(tysubst)
     else throw Typeerror(List(Prettyprint.lformat("~A do not have the right types as arguments of (multi) equation", maptermlist)))}
    }
   (mapprg, List(All(argmaplis.flatMap(argmapli => argmapli.flatMap(_._2)),
     if(fullrestr == true_op) instbody else Imp(fullrestr, instbody))))
   }
 }

  // Maps an application on the full path. The arguments are mapped first, and their programs are
  // chained left to right, so a program needed by an earlier argument runs earlier. The function
  // decides what follows: a modification, a conditional, an equation, an instantiated operation,
  // or any other function expression.
  def ap_hmap_ap(hmap : Sigmap) : MapResult = {
    val p = self.asInstanceOf[PExpr]
    val mapprgtermlist = for(term <- p.termlist) yield term.ap_hmap(hmap)
    val mapprg = mapprgtermlist.foldLeft(None:Option[PExpr])(
                 (prg : Option[PExpr], pa : (Option[PExpr], List[Expr])) =>
                             kiv.spec.ApplyMapping.mkcompound(prg, pa._1))
    val maptermlist = FlatMapCopy((x : MapResult) => x._2,mapprgtermlist)
    val maptermtypes = maptermlist.map(_.typ)
    val fc = p.fct

    fc match {
      case f if f.opp && f.opsym == modfunsym =>
        ApplyMapping.ap_hmap_modfun(f,mapprgtermlist, mapprg)
      case i if i.iteopp => ApplyMapping.ap_hmap_ite(mapprgtermlist, mapprg)
      case e if e.eqopp =>
        val ty = p.termlist.head.typ
        if(ty.funtypep)
          ap_hmap_holeq(ty, mapprg, maptermlist, hmap)
        else if(ty.tyovp){
          if(maptermlist.length != 2)
            throw Typeerror("ap_hmap for fully polymorphic equation did not give two terms")
          else (mapprg, List(mkeq(maptermlist.head, maptermlist.tail.head)))
        } else
          ApplyMapping.ap_hmap_foleq(ty.tyco, ty.typeargs, mapprg, maptermlist, hmap)
      // An instantiated Op is looked up in opmap and instantiated with the mapped instance types.
      // An unmapped Op stands for itself. An expression target is applied to the mapped arguments.
      // A procedure target becomes a call whose fresh output variables serve as the result
      // expressions.
      case i if i.instopp =>
        // mapped operations of an instantiated operation, unmapped operations stay
        val mappedops = fc match {
          case instop : InstOp if instop.rawop.isInstanceOf[Op] =>
            val op = instop.rawop.asInstanceOf[Op]
	    val (tyvs,tyts) = instop.inst
            val mtyts = tyts.map(tyt => mktupty(tyt.ap_hmap(hmap.sortmap)))
            val tysub = tyvs.zip(mtyts).toMap
            hmap.opmap.getOrElse(op, List(Isexpr(op.toInstOp))).
              map({case Isexpr(expr) => Isexpr(expr.typesubst(tysub))
                   case isproc : Isproc => isproc})
          case _ => List(Isexpr(fc))
        }
	val progexprlist = for(mapop <- mappedops) yield
	      // The mapped arguments must have exactly the value-parameter types followed by the
	      // var-parameter types. That is how they are split by position into the two groups.
	      if(mapop.isexprp) (None,List(mkap(mapop.expr, maptermlist))) else
              { val procty = mapop.proc.proctype
	        val (valtys, vartys, restype) = (procty.mvalueparams, procty.mvarparams, procty.resulttype)
                // With a unit result, the outputs are the out-parameters. Otherwise the result
                // value comes first and is assigned from the call, whose out-arguments are the
                // remaining fresh variables.
                val no_returnval = (restype == unit_type)
	        val outtys = if (no_returnval) procty.moutparams else restype :: procty.moutparams
		if(maptermtypes != valtys:::vartys)
		  throw Typeerror(List("Internal error: Arguments " + maptermlist + " have different type than value + var-parameters of procedure " +
                                     mapop.proc))
                else {
		 val (valparams,origvarparams) = maptermlist.splitAt(valtys.length)
                 val (varparams, asgs) =
                   // Var-parameters have to be distinct variables, so split_varparams_vars
                   // supplies them. Its assignments run before the call.
                   ApplyMapping.split_varparams_vars(origvarparams, Nil, hmap)
                 val optvarparamsasg = if (!asgs.isEmpty) Some(Parasg1(asgs)) else None
		 val newouts = hmap.gen_and_add_actvars_for_types(outtys)
		 if(no_returnval) (Some(ApplyMapping.mkcompoundb1(optvarparamsasg,
			mkcall(mapop.proc, Apl(valparams,varparams,newouts)))),
			newouts) else
                 (Some(ApplyMapping.mkcompoundb1(optvarparamsasg,
			Parasg1(List(Asg(newouts.head,
				    mkcall(mapop.proc, Apl(valparams,varparams,newouts.tail))))))), newouts)}}
	(ApplyMapping.mkcompound(mapprg,
	   progexprlist.foldLeft(None:Option[PExpr])(
	      (prg, pa) => kiv.spec.ApplyMapping.mkcompound(prg, pa._1))),
     FlatMapCopy((pa : MapResult) => pa._2, progexprlist))
      // Other function expressions, such as variables or lambdas, are mapped themselves. Each
      // result needs a function type whose argument types equal the mapped argument types. The
      // function's program is placed before the arguments' programs.
      case _ => val (fctprog, fctexprs) = fc.ap_hmap(hmap)
                if(mapprg.isEmpty && fctprog.isEmpty &&
                   List(fc) == fctexprs && p.termlist == maptermlist) (None, List(this)) else
                  if(!fctexprs.forall(_.typ.funtypep))
                    throw Typeerror(List("Mapping function " + fc + " gives " +
                                        fctexprs.filterNot(_.typ.funtypep) +
                                        " without function types"))
                 else if(fctexprs.exists(_.typ.typelist != maptermtypes)) {
                       val illegalfctexprs = fctexprs.filter(_.typ.typelist != maptermtypes)
                         throw Typeerror(List(Prettyprint.lformat("Incompatible types applying ~A: ~A on ~A: ~A",
                                     illegalfctexprs,
                                    illegalfctexprs.flatMap(_.typ.typelist), maptermlist,
                                     maptermtypes)))}
                 else
                       (ApplyMapping.mkcompound(fctprog, mapprg),
                        for(fctexpr <- fctexprs)
                        yield mkap(fctexpr, maptermlist))
    }
  }

  def ap_hmap_expr(hmap : Sigmap) : MapResult = self match {
    // Integer and string literals are never mapped.
    case i : InstOp if i.rawop.isInstanceOf[Numint] =>
      (None,List(self))
    case i : InstOp if i.rawop.isInstanceOf[Numstring] =>
      (None,List(self))
    // The operation is mapped by ap_hmap_op. Its instance type arguments are mapped, and the
    // program and expressions are then instantiated with them.
    case i : InstOp => {
      val op = i.rawop
      val (tyvs, tyts) = i.inst
      val mtyts = tyts.map(tyt => mktupty(tyt.ap_hmap(hmap.sortmap)))
      val tysub = tyvs.zip(mtyts).toMap
      val (optprog, exprs) = op.ap_hmap_op(hmap)
      (optprog.map(_.tysubst(tysub)), exprs.map(_.tysubst(tysub)))
    }

    case x : Xov => (None,x.ap_hmap_xov(hmap))
    case Ap(_,_) => self.ap_hmap_ap(hmap)
    // A universal quantifier binds the representation variables of each bound variable, and the
    // body is guarded by their restrictions. Example: x of a sort with restriction R, mapped to x1
    // and x2, turns All x. phi into All x1, x2. R(x1, x2) -> phi'. The implication is left out
    // when every restriction is true_op.
    case All(vl,fma) => {
      val allbody = fma.ap_hmap_fma(hmap)
      val (varl, mappedvars) =
         (vl, vl.map(x => hmap.getOrElseError(x)))
      val vmaps  = varl.zip(mappedvars)
      val restrs = for(vmap <- vmaps)
	           yield (ApplyMapping.restr_for_type(vmap._1.typ,Some(vmap), hmap))
      val restr = FormulaFct.mk_t_f_conjunction(restrs)
      (None, List(All(mappedvars.flatten, if(restr == true_op) allbody else Imp(restr, allbody))))
    }

    // An existential quantifier conjoins the restrictions with the body instead of using an
    // implication. Restriction conjuncts that already occur among the body's conjuncts are
    // dropped.
    case Ex(vl,fma) => {
      val exbody = fma.ap_hmap_fma(hmap)
      val mappedvars =
           vl.map(x => hmap.getOrElseError(x))
      val vmaps  = vl.zip(mappedvars)
      val restrs = vmaps.flatMap(vmap =>
          ApplyMapping.restr_for_type(vmap._1.typ, Some(vmap), hmap).split_conjunction)
      val restrestrs = Primitive.detdifference(restrs, exbody.split_conjunction)
      (None, List(Ex(mappedvars.flatten, if(restrestrs.isEmpty) exbody
                                      else FormulaFct.mk_t_f_conjunction(restrestrs :+ exbody))))
    }

  // A lambda on the full path is mapped only when its parameters have no restrictions and its body
  // needs no program. Otherwise it throws a Typeerror.
  case Lambda(vl, lambdaexpr) => {
    val lambdabody = lambdaexpr.ap_hmap(hmap)
    val mappedvars = vl.map(x => hmap.getOrElseError(x))
    val vmaps = vl.zip(mappedvars)
    val restrs = for(vmap <- vmaps)
                 yield (ApplyMapping.restr_for_type(vmap._1.typ, Some(vmap), hmap))
    val restr = FormulaFct.mk_t_f_conjunction(restrs)
    if(restr != true_op)
      throw Typeerror(List("Restrictions in lambda-body not yet implemented"))
    if(lambdabody._1.isDefined)
      throw Typeerror(List("Programs in lambda-body not yet implemented"))
    (None, lambdabody._2.map(bodyexpr => Lambda(mappedvars.flatten, bodyexpr)))

   }

    case Boxe(_,_, _)           => (None, ap_hmap_dl(hmap, Boxe(_, _, _)))
    case Diae(_,_, _)           => (None, ap_hmap_dl(hmap, Diae(_, _, _)))
    case Sdiae(_,_, _)           => (None, ap_hmap_dl(hmap, Sdiae(_, _, _)))
    case _ : Rgbox0   => (None, ap_hmap_rgboxdia(hmap, true) )
    case _ : Rgdia0   => (None, ap_hmap_rgboxdia(hmap, false))

    case Laststep             => (None, List(self))

    // An exception operation has to map to a single partial operation, which ap_hmap_partialop
    // ensures.
    case LastExc(optop)       =>
      if(optop.isEmpty) (None, List(self))
      else {
        val exc = LastExc(Some(optop.get.ap_hmap_partialop(hmap)))
        (None, List(exc))
      }

    case p : Prime =>
      val mappedvs = p.vari.ap_hmap_xov(hmap)
      (None, for(v <- mappedvs) yield Prime(v))
    case dp : Dprime =>
      val mappedvs = dp.vari.ap_hmap_xov(hmap)
      (None, for(v <- mappedvs) yield Dprime(v))

    case Alw(_)           => (None, ap_hmap_nx(hmap, Alw(_)))
    case Ev(_)            => (None, ap_hmap_nx(hmap, Ev(_)))
    case Until(_,_)       => (None, ap_hmap_un(hmap, Until(_, _)))
    case Unless(_,_)      => (None, ap_hmap_un(hmap, Unless(_, _)))
    case Sustains(_,_)    => (None, ap_hmap_un(hmap, Sustains(_, _)))
    case Tlprefix(_,_)    => (None, ap_hmap_un(hmap, Tlprefix(_, _)))
    case Snx(_)           => (None, ap_hmap_nx(hmap, Snx(_)))
    case Wnx(_)           => (None, ap_hmap_nx(hmap, Wnx(_)))
    case Pall(_)           => (None, ap_hmap_nx(hmap, Pall(_)))
    case Pex(_)           => (None, ap_hmap_nx(hmap, Pex(_)))

    // Unlike most cases here, the program of the mapped numeric expression is passed on to the
    // caller.
    case n@Numexpr(numexpr) =>
      val (optp1,es1) = numexpr.ap_hmap(hmap)
      (optp1, es1.map ( x => if (x.xovp) Numexpr(x) else x ))

    case Blocked              => (None, List(self))
    // The variables are flattened into their representations, and the original is kept when the
    // program and the variables are unchanged.
    case v@Varprogexpr(vl, prog) =>
      val mapprg = prog.ap_hmap_pexpr(hmap)
      val mappedvars = vl.flatMap(x => hmap.getOrElseError(x))
      if((prog eq mapprg) && (vl == mappedvars)) (None, List(self))
      else (None, List(Varprogexpr(mappedvars, mapprg)))

    case Star(_)          => (None, ap_hmap_nx(hmap, Star(_)))

    case OldXov(x) => (None, for(x <- x.ap_hmap_xov(hmap)) yield OldXov(x))
  }

  // Wraps the program in diamonds only for a single boolean result. With several results, or a
  // non-formula, the program is returned to the caller, as ap_hmap_ap does when it collects
  // argument programs.
  def ap_hmap(hmap : Sigmap) : MapResult = {
    val res @ (optprog,resphis) = ap_hmap_expr(hmap)
    // a single formula that needs a program is put into a diamond
    if(resphis.length == 1 && optprog.nonEmpty && (resphis.head.typ eq bool_type))
      (None,List(ApplyMapping.make_split_dia(optprog.get, resphis.head)))
    else res
  }

  // Chooses the path. On the simple path no program is ever produced.
  def ap_hmap_expr_both(hmap : Sigmap, simple : Boolean) : MapResult =
    if(simple) (None, ap_simplehmap(hmap)) else self.ap_hmap(hmap)

  // Requires exactly one mapped expression, and the program from apply_mapping, which is Skip if
  // there is none, is discarded.
  def apply_mapping_expr_simple(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Expr = {
    val r = apply_mapping(mapping,genvars,actvars)
    if (r._2.length != 1) throw Typeerror("apply_mapping_expr_simple can only map simple Exprs")
    r._2.head
  }

  // Simplicity is decided from the Mapping, and a Mapping with program operations is never simple.
  // Those operations are first removed by RemoveProgops. The Sigmap is built over the variables of
  // the resulting expression, and a missing program is returned as Skip.
  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : (PExpr, List[Expr]) = {
    val simple = ApplyMapping.is_simple_mapping(mapping.extsymmaplist, mapping.progopli)
    val obj = if(mapping.progopli.isEmpty) this else
              RemoveProgops.removeProgopsFma(self, genvars,mapping.progopli)
    val hmap = mapping.toSigMap(obj.allvars, genvars, actvars)
    val res = obj.ap_hmap_expr_both(hmap, simple)
    (if(res._1.isEmpty) Skip else res._1.get, res._2)
  }

  def apply_mapping_fma(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Expr =
    // The type is compared by reference with bool_type.
    if(typ ne bool_type)
      throw Typeerror(List("argument is no formula",
                           "type error in apply-mapping-on-fma"))
    else {
      val res = apply_mapping(mapping, genvars, actvars)
      // The result is always a diamond, around Skip when no program was needed. Only the first
      // mapped expression is used.
      Diae(res._1, res._2.head, ExceptionSpecification.default_dia)
    }

  // Here simplicity is judged on the built Sigmap with is_simple_hmap, not on the Mapping's symbol
  // maps.
  def apply_mapping_lambdaresiduum(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Expr = {
    val hmap = mapping.toSigMap(this.allvars, genvars, actvars)
    val simple = ApplyMapping.is_simple_hmap(hmap, mapping.progopli)
    this.ap_hmap_domain(hmap, simple)
  }

  /** As apply_mapping_domain, with the variable maps varmaps and simplicity given. */
  def apply_mapping_domain(mapping : Mapping, varmaps : List[Varmap], genvars : List[Xov], actvars : List[Xov], simple : Boolean) : Expr = {
    val hmap = Mapping.adjust_varmaps_hmap(mapping.sortmap, mapping.opmap, mapping.procmap,
      scala.collection.mutable.HashMap(varmaps.map(_.toPair):_*), this.allvars, genvars, actvars, false)
    this.ap_hmap_domain(hmap, simple)
  }

  def apply_mapping_domain(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Expr = {
    val hmap = mapping.toSigMap(this.allvars, genvars, actvars)
    val simple = ApplyMapping.is_simple_hmap(hmap, mapping.progopli)
    this.ap_hmap_domain(hmap, simple)
  }

  // Used for domains. A lambda gets its parameters replaced by their representations, and the
  // restriction conjuncts not already in the body are conjoined to it, as for Ex. Nested lambdas
  // are handled recursively, and any other expression is mapped as a formula on the chosen path.
  def ap_hmap_domain(hmap : Sigmap, simple : Boolean) : Expr = self match {
    case Lambda(vl, lbody) =>
      val lambdabody = lbody.ap_hmap_domain(hmap, simple)
      val mappedvars = vl.map(x => hmap.getOrElseError(x))
      val vmaps = vl.zip(mappedvars)
      val restrs = vmaps.flatMap(vmap =>
          ApplyMapping.restr_for_type(vmap._1.typ, Some(vmap), hmap).split_conjunction)
      val restrestrs = Primitive.detdifference(restrs, lambdabody.split_conjunction)
      Lambda(mappedvars.flatten,
             if(restrestrs.isEmpty) lambdabody else FormulaFct.mk_t_f_conjunction(restrestrs :+ lambdabody))
    case _ => if(simple) self.ap_simplehmap_fma(hmap) else self.ap_hmap_fma(hmap)
  }

}
