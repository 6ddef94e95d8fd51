/*
 * Translates KIV goals, axioms, sorts and operations into Z3 through its Java API, runs one
 * satisfiability check and turns the answer back into KIV terms. `checkSatisfiability` loads the
 * native library once and checks its version. `ContextWrapper.initialize` then builds a Z3 context
 * and solver and registers sorts and operations in the wrapper's mutable maps. After that, each
 * axiom is asserted with its own tracking literal and the goal is checked in a future. The same
 * maps drive `ToZ3Expr` on the way in and `getKivExpr` on the way back, so all sorts and
 * operations must be registered before any formula is translated. The wrapper owns the native
 * context, and every path closes it once.
 */
package kiv.smt
package solver

import kiv.config
import kiv.util.{Usererror, Typeerror, Brancherror}
import kiv.expr.{Xov, Op, Sorttype, Funtype, Expr, Ap, All, Ex, NumOp, InstOp, Numint, Numstring, Numexpr, TyCo, FormulaPattern, FormulaFct, ExprConstrs}
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint.xpp
import kiv.compat.CollectionConverters
import kiv.smt.Constructor
import kiv.smt.SMTSolver.{Features, RuntimeOptions, Output, ReturnStatus, Model}
import kiv.lemmabase.Lemmainfo0

import com.microsoft.z3.{Expr => _, FuncDecl => _, DatatypeExpr => _, SeqExpr => _, ArrayExpr => _, ArithExpr => _, Constructor => _, _}

import java.nio.file.Files
import java.nio.file.Path

import scala.concurrent._
import scala.concurrent.duration.Duration
import scala.util.{Success, Failure}

/**
 * The solver backend object: it holds no per-check state, since each call to checkSatisfiability
 * builds and disposes its own ContextWrapper.
 */
object Z3Java extends SMTSolver {
  // The Z3 Java API types are generic in the sort; expressions are handled here at the general
  // sort, and the erased generic types are cast where the API wants a specific one.
  type Z3Expr = com.microsoft.z3.Expr[_ <: Sort]
  /**
   * Fixed at Sort so it can serve as the cast target wherever an API method wants Expr[Sort]
   * rather than a wildcard type.
   */
  type SExpr = com.microsoft.z3.Expr[Sort]
  type FuncDecl = com.microsoft.z3.FuncDecl[_ <: Sort]
  type SFuncDecl = com.microsoft.z3.FuncDecl[Sort]
  type DatatypeExpr = com.microsoft.z3.DatatypeExpr[_ <: Sort]
  type SeqExpr = com.microsoft.z3.SeqExpr[BitVecSort]
  type ArrayExpr = com.microsoft.z3.ArrayExpr[Sort, Sort]
  type ArithExpr = com.microsoft.z3.ArithExpr[ArithSort]
  type Z3Constructor = com.microsoft.z3.Constructor[_ <: Sort]

  // default weight for quantifiers
  val default_weight = 1

  /**
   * Only checks that a library path is configured; whether the library actually loads is found out
   * by load.
   */
  def checkAvailability: Boolean = config.LibZ3JavaPath.isDefined

  /**
   * addListSort tests this set for Sequences, and because Sequences is listed here, list instances
   * are always encoded as Z3 sequences.
   */
  override def features: Set[Features.Value] = Set(Features.FreeDatatypes, Features.LinearArithmetic, Features.NonlinearArithmetic, Features.Lists, Features.Model, Features.UnsatCore, Features.Sequences)

  val allintOps = List(GlobalSig.int_succ_rop, GlobalSig.int_pred_rop, GlobalSig.int_unary_sub_rop,
    GlobalSig.int_abs_rop, GlobalSig.int_add_rop, GlobalSig.int_sub_rop, GlobalSig.int_less_rop,
    GlobalSig.int_greater_rop, GlobalSig.int_lesseq_rop, GlobalSig.int_greatereq_rop, GlobalSig.int_pmod_rop,
    GlobalSig.int_pdiv_rop, GlobalSig.int_mult_rop)

  /**
   * Compared component by component in versionCheck: major first, then minor, then revision.
   */
  val requiredVersion = (4, 3, 2)

  /**
   * The steps are load, version check, context setup, axioms, goal check. The returned string is
   * always empty, and all results travel in the Output.
   */
  override def checkSatisfiability(goal: Expr,
                          goalname : String,
                          uninterpretedSorts: Set[TyCo],
                          uninterpretedOps: Set[Op],
                          axioms: List[(KIVLemmaName, Lemmainfo0)],
                          dataTypes: List[OldDatatype],
                          unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                          listInstances: List[ListInstance],
                          setInstances: List[SetInstance],
                          runtimeOptions: Set[RuntimeOptions.Type],
                          timeout: Int): (String, Output) = {

    // Set instances have no encoding here; initialize also passes an empty set list to the
    // datatype sorter.
    assert(setInstances.isEmpty)

    // load Z3 if available and check version
    load
    // Runs on every call, while the library itself is loaded only once by the lazy val.
    versionCheck()

    // If initialization fails, initialize closes the context itself, so no dispose is needed here.
    val cxtWrapper = ContextWrapper.initialize(uninterpretedSorts,
                                               uninterpretedOps,
                                               dataTypes,
                                               unconstrainedArrayInstances,
                                               listInstances,
                                               runtimeOptions,
                                               timeout)

    // Each axiom is added separately so that a failure can be reported with that lemma's name and
    // pretty-printed formula.
    for (axiom <- axioms) {
      try {
          cxtWrapper.addAxiom(axiom._1, axiom._2, goalname)
      } catch {
        // The context is disposed before rethrowing, because the finally below is only reached
        // once all axioms are added.
        case e: Throwable => 
          cxtWrapper.dispose()
          throw new Exception("in axiom " + axiom._1 + ": " + xpp(axiom._2.thelemma), e)
      }
    }

    // The finally closes the native context whether the check returns, throws or is interrupted.
    val output: Output = try { 
      cxtWrapper.checkSatGoal(goal)
    } finally {
      // release the native Z3 objects
      cxtWrapper.dispose()
    }

    ("", output)
  }

  /**
   * A lazy val runs this body at most once per JVM after it succeeds. If it throws, Scala leaves
   * it uninitialised, so the next access tries again.
   */
  private lazy val load = {
    if (!checkAvailability)
      throw Usererror(List(
        "The Java interface to Z3 is not available, please set the environment variable \"" +
          config.environment.KIV_LIBZ3JAVA_PATH + "\""))
    // System.load requires an absolute path, hence getAbsoluteFile.
    val libraryPath = config.LibZ3JavaPath.get.getAbsoluteFile().getPath()
    println("smt: loading "+libraryPath)
    System.load(libraryPath)
  }

  /**
   * Lexicographic comparison against requiredVersion. For example, 4.3.1 fails on the third clause
   * (revision 1 < 2), while 4.4.0 passes because minor 4 > 3 and the third clause only applies
   * when minor equals 3.
   */
  private def versionCheck() {
    val major    = Version.getMajor()
    val minor    = Version.getMinor()
    val revision = Version.getRevision()
    if (major < requiredVersion._1 ||
        (major == requiredVersion._1 && minor < requiredVersion._2) ||
        (major == requiredVersion._1 &&  minor == requiredVersion._2 && revision < requiredVersion._3))
      throw Usererror(List(
        "The installed Z3 version is " +
        Version.getString +
        ", KIV requires at least " +
        requiredVersion._1 + "." + requiredVersion._2 + "." + requiredVersion._3))
  }

  /**
   * Built only through the companion's initialize. The maps start empty, the add* methods fill
   * them during initialization, and ToZ3Expr and getKivExpr only read them afterwards. sortmap and
   * opmap translate KIV sorts and ops into Z3 declarations. revnamemap maps every Z3 name already
   * handed out back to its op. The sets mark ops that get a built-in array or sequence encoding,
   * and axiommap maps tracking literals back to lemma names.
   */
  private class ContextWrapper private(
    context                 : Context,
    final val solver        : Solver,
    val tracefile           : Option[Path],
    val modelActivated      : Boolean,
    sortmap                 : collection.mutable.Map[TyCo,    Sort]         = collection.mutable.Map[TyCo, Sort](),
    opmap                   : collection.mutable.Map[Op,      FuncDecl]     = collection.mutable.Map[Op, FuncDecl](),
    revnamemap              : collection.mutable.Map[String, Op]            = collection.mutable.Map[String, Op](),
    selectset               : collection.mutable.Set[Op]                    = collection.mutable.Set[Op](),
    storeset                : collection.mutable.Set[Op]                    = collection.mutable.Set[Op](),
    nilops                  : collection.mutable.Set[NumOp]                = collection.mutable.Set[NumOp](),  
    oneops                  : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    appendops               : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    lengthops               : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    prefixops               : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    postfixops              : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    extractops              : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    indexofops              : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    atops                   : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    containsops             : collection.mutable.Set[Op]                = collection.mutable.Set[Op](),
    nilmap                  : collection.mutable.Map[NumOp, Z3Expr] = collection.mutable.Map[NumOp, Z3Expr](),
    consmap                 : collection.mutable.Map[Op, FuncDecl]        = collection.mutable.Map[Op, FuncDecl](),
    headmap                 : collection.mutable.Map[Op, FuncDecl]        = collection.mutable.Map[Op, FuncDecl](),
    tailmap                 : collection.mutable.Map[Op, FuncDecl]        = collection.mutable.Map[Op, FuncDecl](),
    axiommap                : collection.mutable.Map[BoolExpr, KIVLemmaName]          = collection.mutable.Map[BoolExpr, KIVLemmaName](),
    charmap                 : collection.mutable.Map[Numstring, FuncDecl]  = collection.mutable.Map[Numstring, FuncDecl]()
  ) {

    /**
     * Releases all native Z3 objects associated with this context.
     */
    def dispose(){
      // Closing the context invalidates the solver and every Z3 expression and declaration created
      // from it, so nothing from this wrapper may be used afterwards.
      context.close()
    }
    
    /**
     * The lemma id becomes the quantifier id of the top-level All, and the lemma's pattern and
     * no-pattern lists become its triggers.
     */
    def addAxiom(name: KIVLemmaName, linfo: Lemmainfo0, goalname:String){

      val linfopattern = linfo.pattern
      
      val axfma = linfo.thelemma.seq_to_closedfma()

      val lemmaid = name.LemmaId()

      // Only the outermost quantifier receives the id and patterns; ToZ3Expr translates nested
      // quantifiers with the defaults.
      val formula = ToZ3Expr(axfma, lemmaid, linfopattern, linfo.nopattern).asInstanceOf[BoolExpr]
      
      // Fresh constants get distinct names, so each axiom has its own tracking literal, and
      // axiommap maps it back to the lemma when it shows up in an unsat core.
      val unsatCoreId = context.mkFreshConst("unsatcore", context.getBoolSort()).asInstanceOf[BoolExpr]
      
      solver.assertAndTrack(formula, unsatCoreId)
      axiommap += (unsatCoreId -> name)
    }

    def checkSatGoal(goal: Expr) : Output = {

      val free = goal.free
      free.map(xov => context.mkFreshConst(xov.xovsym.name, sortmap(xov.typ.toSort)))
      
      // Free variables of the goal become Z3 constants through the Xov case of ToZ3Expr, which
      // uses the variable's own name and sort.
      val formula = ToZ3Expr(goal).asInstanceOf[BoolExpr]
      // The goal is tracked as well, so the unsat core shows whether the goal was needed to reach
      // unsat.
      val goalId = context.mkFreshConst("goal", context.getBoolSort()).asInstanceOf[BoolExpr]
      
      solver.assertAndTrack(formula, goalId)

      // the check runs in a future; on interruption the Z3 context is interrupted
      import ExecutionContext.Implicits.global
      // Running check in a future lets this thread keep waiting and react to interrupts while Z3
      // works.
      val z3Future = Future { solver.check() }

      // Await.ready with an infinite duration returns only when the future completes or the thread
      // is interrupted. On interrupt, Z3 is asked to stop and the loop waits again, so the context
      // is never closed while check is still running.
      while (!z3Future.isCompleted) {
        try{
          Await.ready(z3Future,Duration.Inf)
        } catch {
          case e: InterruptedException =>
            context.interrupt()
        }
      }
            
      // The loop above exits only after completion, so value is defined here.
      val result = z3Future.value.get

      val parsedTraceFile:List[SMTLibLine] = Nil
      
      val (returnStatus, unsatCoreAxioms, model) = result match {
        // Exceptions from solver.check propagate; the caller's finally still disposes the context.
        case Failure(e) =>
          throw e
        case Success(Status.UNKNOWN) =>
          (ReturnStatus.Unknown, List(), None)
        // Without AssumeSatisfiable, model generation is switched off in initialize, so a
        // satisfiable result is reported without a model.
        case Success(Status.SATISFIABLE) if !modelActivated =>
          (ReturnStatus.Counterexample, List(), None)
        case Success(Status.SATISFIABLE) =>
          // Model declarations are matched by Z3 id, because the objects returned by the model are
          // not the ones stored in opmap.
          val revopmap = opmap.map(pair => (pair._2.getId, pair._1)).toMap
          val revsortmap = sortmap.map(_.swap).toMap
          
          val model = solver.getModel
          val freevars = goal.free
          freevars.foreach{ variable => 
            model.eval(ToZ3Expr(variable), true)
          }
          
          var xovModelMap = Map[Xov, Expr]()
          var opModelMap  = Map[Op, (List[Xov], Expr)]()

          // Each sort the model reports becomes an OldDatatype named after the Z3 sort. Its
          // constructors are the universe elements, each turned into a KIV op through getKivExpr.
          val free_datatype_solution = {
            var sortUniverseList = List[Z3Expr]()
            val z3sorts = model.getSorts().toList
            z3sorts.map{z3so => 
              val sortUniverse = model.getSortUniverse(z3so).toList
              val constructors = sortUniverse.map(expr =>
                // FIXME: all datatypes are treated as freely generated
                new Constructor(getKivExpr(expr, sortUniverse).rawop, None))
              sortUniverseList = sortUniverseList ++ sortUniverse
              val name = z3so.getName.toString
              val newSort = new TyCo(scala.Symbol(name),0)
                new OldDatatype("", "", List(newSort), constructors, true, List(None)) }
          }

          //parse interpretation of nullary functions from the model
          val xx = model.getConstDecls
          xx.foreach{f => 
            val interpr = getKivExpr(model.getConstInterp(f), List())
            if(!revopmap.contains(f.getId())) {
              val xov = new Xov(scala.Symbol.apply(f.getName.toString),
                                 revsortmap(model.getConstInterp(f).getSort).toType, false);
              if(free.contains(xov))
              {
                xovModelMap = xovModelMap + (xov -> interpr)
              }
            }
            else opModelMap = opModelMap + (revopmap(f.getId()) -> (List(), interpr))
          }
          
          //parse interpretation of functions from the model
          model.getFuncDecls().foreach{f => 
            // Nullary declarations were already handled by the constant pass above.
            val num = f.getArity
            if(num != 0) {
            // Each Z3 argument sort is mapped back to its KIV sort through revsortmap.
            val domain = f.getDomain().map(x => revsortmap(x)).toList
            var names = List[String]()
            // Names are built in reverse and then reversed. For arity 2 this gives x1, x0 before
            // the reverse and x0, x1 after, so name i belongs to argument i.
            for (i <- (0 until num))
            {
              names=("x"+i.toString) :: names
            }
            names=names.reverse
            assert(names.size==domain.size)
            // These variables become the parameter list in opModelMap, matching the names
            // createITE compares against.
            val vars      = (names.zip(domain)).map(pair => Xov(scala.Symbol.apply(pair._1), pair._2.toType, false))
            val entries   = model.getFuncInterp(f).getEntries.toList
            // The else value refers to argument i as the bound variable i.
            val elseValue = model.getFuncInterp(f).getElse().substituteVars(names.zip(f.getDomain).map{ case (n, s) => context.mkConst(n, s): Z3Expr }.toArray)
            // The finite table of argument/value entries becomes nested if-then-else terms over
            // x0, x1, …, ending in the else value. The whole term is then translated back to KIV.
            val z3expr    = createITE(names, entries, elseValue)
            val expr      = getKivExpr(z3expr,List())

            // Only functions that translate KIV ops are reported; any other function the model
            // contains is dropped.
            if(revopmap.contains(f.getId()))
              opModelMap = opModelMap + (revopmap(f.getId()) -> (vars, expr))
            }
          }

          val kivModel = Model(opModelMap, xovModelMap, free_datatype_solution)
          
          (ReturnStatus.Counterexample, List(), Some(kivModel))
        case Success(Status.UNSATISFIABLE) =>
          // The core holds tracking literals. The goal's literal is removed, and every remaining
          // literal is mapped through axiommap to its lemma name.
          val unsatCoreIds = solver.getUnsatCore()
          val unsatCore = unsatCoreIds.filter(_ != goalId).map ( unsatCoreId =>
            axiommap(unsatCoreId)
          ).toList
          // If the goal is not in the core, the axioms alone are unsatisfiable, so the result is
          // Inconsistent rather than Proved.
          if (!unsatCoreIds.contains(goalId))
            (ReturnStatus.Inconsistent, unsatCore, None)
          else
            (ReturnStatus.Proved, unsatCore, None)
      }
      // No external process runs for this solver, so the process result is fixed and the trace
      // list is empty.
      return Output(returnStatus,
        ProcessResult(List(), List(), Some(0)),
        parsedTraceFile, unsatCoreAxioms.toSet, model)
    }

    /**
     * An empty entries list gives just elseValue. Argument i is compared against
     * the variable varnames(i). For example, for one argument, entries [(1 -> a), (2 -> b)] with
     * else c give ite(x0 = 1, a, ite(x0 = 2, b, c)).
     */
    private def createITE(varnames: List[String], entries: List[FuncInterp.Entry[_ <: Sort]], elseValue: Z3Expr): Z3Expr = {
      if (entries.isEmpty) return elseValue
      val e = entries.head
      val args = e.getArgs.toList
      val value = e.getValue
      // The constant for argument i takes the sort of the entry's own argument, so the equation
      // compares values of the same sort. Equal names and sorts give the same constant as in the
      // else value.
      val eqs = args.zipWithIndex.map{ case (a, i) => context.mkEq(context.mkConst(varnames(i), a.getSort.asInstanceOf[Sort]), a.asInstanceOf[SExpr]) }
      // All argument equations of one entry are joined, so an entry applies only when every
      // argument matches.
      val argsCon = context.mkAnd(eqs: _*)
      if(entries.size == 1)
        context.mkITE(argsCon, value.asInstanceOf[SExpr], elseValue.asInstanceOf[SExpr])
      else
        context.mkITE(argsCon, value.asInstanceOf[SExpr], createITE(varnames, entries.tail, elseValue).asInstanceOf[SExpr])
    }

    /**
     * The reverse maps are rebuilt on every call, recursive ones included. Case order matters:
     * IntNum comes before the more general IntExpr, and the empty-list lookup before the
     * constructor case, since both are DatatypeExpr.
     */
    private def getKivExpr(z: Z3Expr, sortConstructors: List[Z3Expr]): Expr = {
      val revopmap = opmap.map(_.swap).toMap
      val revsortmap = sortmap.map(_.swap).toMap
      val revconsmap = consmap.map(pair => (pair._2.getId, pair._1)).toMap
      val revnilmap = nilmap.map(_.swap).toMap

      val rec_result = z match {
        case z: IntNum =>
          {val value = z.getBigInteger;
            // The KIV type comes from the Z3 sort through revsortmap, so a numeral of an
            // unregistered sort fails the lookup.
            Numint(value, revsortmap(z.getSort).toType).toInstOp;}
        // An empty list or sequence matches by equality with the Z3 term stored in nilmap.
        case z: DatatypeExpr if revnilmap.contains(z) =>
          revnilmap(z).toInstOp
        case z: DatatypeExpr  =>
          {val args = z.getArgs
           val func = z.getFuncDecl
           // Constructor applications are recognised by declaration id in consmap, and their
           // arguments are translated recursively.
           if(revconsmap.contains(func.getId)) {
             val op = revconsmap(func.getId)
             val a = ExprConstrs.OpAp(op, args.map(getKivExpr(_,sortConstructors)).toList)
             a
           }
           else {
             println("fail: "+func)
             ???
           }}
        case z: Quantifier =>
          val z3Args = z.getArgs
          val z3Expr = z.getBody
          // Bound variables must translate to KIV variables; the cast throws if one does not.
          val kivArgs = z3Args.map(a => getKivExpr(a,sortConstructors).asInstanceOf[Xov]).toList
          val kivExpr = getKivExpr(z3Expr,sortConstructors)
          if(z.isExistential)
            Ex(kivArgs, kivExpr)
          else
            All(kivArgs, kivExpr)
        // Tests run from comparisons through arithmetic to equality; anything else falls through
        // to the constant or op lookup below.
        case z: IntExpr  =>
          {val args = z.getArgs.map(getKivExpr(_,sortConstructors)).toList;
            if(z.isLT)
              FormulaPattern.Int.Less(args(0), args(1))
            else if(z.isLE)
              FormulaPattern.Int.LessEq(args(0), args(1))
            else if(z.isGT)
              FormulaPattern.Int.Greater(args(0), args(1))
            else if(z.isGE)
              FormulaPattern.Int.GreaterEq(args(0), args(1))
            else if(z.isAdd)
              FormulaPattern.Int.Plus(args(0), args(1))
            else if(z.isUMinus)
              FormulaPattern.Int.UnaryMinus(args(0))
            else if(z.isSub)
              FormulaPattern.Int.Minus(args(0), args(1))
            else if(z.isMul)
              FormulaPattern.Int.Mult(args(0), args(1))
            else if(z.isDiv)
              FormulaPattern.Int.Div(args(0), args(1))
            else if(z.isModulus)
              FormulaPattern.Int.Mod(args(0), args(1))
            else if(z.isEq)
              FormulaPattern.Eq(args(0), args(1))
            else {
              val funcDecl: FuncDecl = z.getFuncDecl
              // A constant that is not a registered op is read back as a KIV variable with the
              // same name.
              if (z.isConst && !revopmap.contains(funcDecl))
              {
                val name = z.getFuncDecl.getName.toString
                Xov(scala.Symbol.apply(name), revsortmap(z.getSort).toType, false)
              }
              else if(revopmap.contains(funcDecl))
              {
                val op = revopmap(funcDecl)
                if(args.isEmpty) op.toInstOp
                else ExprConstrs.OpAp(op, args)
              }
              else {
                println("fail: "+z);
                ???}}}
        // Boolean connectives, equality, if-then-else and the remaining constants or applications
        // of non-integer sort are handled here.
        case _  =>
          val args = z.getArgs.map(getKivExpr(_,sortConstructors)).toList;
          if(z.isTrue) GlobalSig.true_op
          else if(z.isFalse) GlobalSig.false_op
          else if(z.isAnd)  FormulaFct.mkrawconjunction(args)
          else if(z.isOr) FormulaFct.mkrawdisjunction(args)
          else if(z.isImplies) FormulaPattern.Imp(args(0), args(1))
          else if(z.isEq) {
            assert(args.size == 2)
            FormulaPattern.Eq(args(0), args(1))
            }
          else if (z.isNot) FormulaPattern.Neg(args(0))
          else if (z.isITE) {
            // Argument 0 is the condition, so the ite op is typed by the then branch, argument 1.
            Ap(GlobalSig.ite_op(args(1).typ), args)
            }
          else {
            val funcDecl:FuncDecl = z.getFuncDecl
            if (z.isConst)
            {
              // Universe elements passed in sortConstructors are read as nullary ops of their
              // sort, as free_datatype_solution does. Other unregistered constants become
              // variables.
              if (!revopmap.contains(funcDecl) && !sortConstructors.contains(z))
              {
                val name = z.getFuncDecl.getName.toString
                Xov(scala.Symbol.apply(name), revsortmap(z.getSort).toType, false)
              }
              else
              {
                val op =
                  if(revopmap.contains(funcDecl)) revopmap(funcDecl)
                  else
                    // A new nullary op is built from the Z3 name, with its type taken from the
                    // declaration's range sort.
                    Op(scala.Symbol.apply(funcDecl.getName.toString),
                     revsortmap((funcDecl.getRange)).toType, 0, None)
                if(args.isEmpty) op.toInstOp
                else ExprConstrs.OpAp(op, args)
              }
            }
            else {
             println("fail: "+z);
             ???}}
      }
      rec_result
    }

    /**
     * Checks that a translated term really is a sequence; otherwise it raises a Typeerror that
     * quotes the KIV expression.
     */
    def ToSeqExpr(z3Expr : Z3Expr, e : kiv.expr.Expr) = z3Expr match {
      case x: SeqExpr => x
      case _ => throw Typeerror("Expression " + xpp(e) + " was not translated to a SeqExpr")
    }
    
    /**
     * Only the top-level call receives a quantifier id and patterns; recursive calls use the
     * defaults. Null for a missing id or pattern array leaves the choice to Z3.
     */
    private def ToZ3Expr(e: Expr, toplevelAllQuantifierId: Option[String] = None,
                         toplevelQuantifierPattern: List[Expr] = List(),
                         toplevelQuantifierNoPattern: List[Expr] = List()): Z3Expr = e match {
      case All (vl, fma) =>
        val formula = ToZ3Expr(fma)
        val boundVariables = vl.map{x => ToZ3Expr(x, None)}
        val qid = toplevelAllQuantifierId match {
          case None => null
          case Some(name) => context.mkSymbol(name)
        }
        // Each pattern expression becomes its own single-term pattern. Two pattern terms f(x) and
        // g(x) therefore give Z3 two alternative triggers, not one combined trigger.
        val pattern = if(toplevelQuantifierPattern != List())
          toplevelQuantifierPattern.map{ e =>
            context.mkPattern(ToZ3Expr(e, None, List()))
          }.toArray
          else null

        val nopattern = if(toplevelQuantifierNoPattern != List())
          toplevelQuantifierNoPattern.map{ e =>
            ToZ3Expr(e, None, List())
          }.toArray
          else null

        // Quantifiers get the fixed default_weight; the final null is the skolem id.
        return context.mkForall(boundVariables.toArray, formula.asInstanceOf[BoolExpr], default_weight, pattern, nopattern, qid, null)
      case Ex (vl, fma) =>
        val formula = ToZ3Expr(fma)
        val boundVariables = vl.map(ToZ3Expr(_,None))
        // Existential quantifiers never carry an id or patterns.
        return context.mkExists(boundVariables.toArray, formula.asInstanceOf[BoolExpr], default_weight, null, null, null, null)
      case FormulaPattern.True() => context.mkTrue()
      case FormulaPattern.False() => context.mkFalse()
      case FormulaPattern.Con(fma1, fma2) =>
        val z3fma1 = ToZ3Expr(fma1).asInstanceOf[BoolExpr];
        val z3fma2 = ToZ3Expr(fma2).asInstanceOf[BoolExpr];
        context.mkAnd(z3fma1, z3fma2)
      case FormulaPattern.Dis(fma1, fma2) =>
        val z3fma1 = ToZ3Expr(fma1).asInstanceOf[BoolExpr];
        val z3fma2 = ToZ3Expr(fma2).asInstanceOf[BoolExpr];
        context.mkOr(z3fma1, z3fma2)
      case FormulaPattern.Imp(fma1, fma2) =>
        val z3fma1 = ToZ3Expr(fma1).asInstanceOf[BoolExpr];
        val z3fma2 = ToZ3Expr(fma2).asInstanceOf[BoolExpr];
        context.mkImplies(z3fma1, z3fma2)
      case FormulaPattern.Equiv(fma1, fma2) =>
        // Equivalence is encoded as equality of two boolean terms.
        context.mkEq(ToZ3Expr(fma1), ToZ3Expr(fma2))
      // Double negation is removed before the general Neg case can match.
      case FormulaPattern.Neg(FormulaPattern.Neg(fma)) => ToZ3Expr(fma)
      case FormulaPattern.Neg(fma) => context.mkNot(ToZ3Expr(fma).asInstanceOf[BoolExpr])
      case FormulaPattern.Equal(lhs, rhs) =>
        context.mkEq(ToZ3Expr(lhs), ToZ3Expr(rhs))
      case FormulaPattern.Ite(bxp, either, qor) =>
        context.mkITE(ToZ3Expr(bxp).asInstanceOf[BoolExpr], ToZ3Expr(either), ToZ3Expr(qor))
      case FormulaPattern.Int.Less(lhs, rhs) =>
        return context.mkLt(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.LessEq(lhs, rhs) =>
        return context.mkLe(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.Greater(lhs, rhs) =>
        return context.mkGt(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.GreaterEq(lhs, rhs) =>
        return context.mkGe(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      // Successor and predecessor are spelled out as +1 and −1 on Z3 integers.
      case FormulaPattern.Int.PlusOne(n) =>
        return context.mkAdd(ToZ3Expr(n).asInstanceOf[ArithExpr], context.mkInt(1))
      case FormulaPattern.Int.Plus(lhs, rhs) =>
        return context.mkAdd(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.UnaryMinus(n) =>
        return context.mkUnaryMinus(ToZ3Expr(n).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.MinusOne(n) =>
        return context.mkSub(ToZ3Expr(n).asInstanceOf[ArithExpr], context.mkInt(1))
      case FormulaPattern.Int.Minus(lhs, rhs) =>
        return context.mkSub(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.Mult(lhs, rhs) =>
        return context.mkMul(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.Div(lhs, rhs) =>
        // For integer arguments Z3's div is integer division, and mod is defined only on IntExpr,
        // hence the different casts.
        return context.mkDiv(ToZ3Expr(lhs).asInstanceOf[ArithExpr], ToZ3Expr(rhs).asInstanceOf[ArithExpr])
      case FormulaPattern.Int.Mod(lhs, rhs) =>
        return context.mkMod(ToZ3Expr(lhs).asInstanceOf[IntExpr], ToZ3Expr(rhs).asInstanceOf[IntExpr])
      // Special encodings are tried in order: array read/write, list cons/head/tail, then sequence
      // ops. Only ops in none of these sets fall through to the declarations in opmap.
      case Ap(InstOp(op: Op, _), termlist) =>
            val z3terms = termlist.map(ToZ3Expr(_, None))
            if     (selectset.contains(op)) context.mkSelect(z3terms(0).asInstanceOf[ArrayExpr], z3terms(1).asInstanceOf[SExpr])
            else if(storeset.contains(op))  context.mkStore(z3terms(0).asInstanceOf[ArrayExpr], z3terms(1).asInstanceOf[SExpr], z3terms(2).asInstanceOf[SExpr])
            else if(consmap.contains(op))   context.mkApp(consmap(op), z3terms(0), z3terms(1))
            else if(headmap.contains(op))   context.mkApp(headmap(op), z3terms.head)
            else if(tailmap.contains(op))   context.mkApp(tailmap(op), z3terms.head)
            else if(oneops.contains(op))      context.mkUnit(z3terms.head)
            else if(appendops.contains(op))   context.mkConcat(ToSeqExpr(z3terms.head, termlist.head), ToSeqExpr(z3terms.tail.head, termlist.tail.head))
            else if(lengthops.contains(op))   context.mkLength(z3terms.head.asInstanceOf[SeqExpr])
            else if(prefixops.contains(op))   {
              val z3pfx = ToSeqExpr(z3terms.head, termlist.head)
              val z3seq = ToSeqExpr(z3terms.tail.head, termlist.tail.head)
              context.mkPrefixOf(z3pfx, z3seq)
            }
            else if(postfixops.contains(op))  {
              val z3sfx = ToSeqExpr(z3terms.head, termlist.head)
              val z3seq = ToSeqExpr(z3terms.tail.head, termlist.tail.head)
              context.mkSuffixOf(z3sfx, z3seq)
            }
            else if(extractops.contains(op))  {
              val z3seq = ToSeqExpr(z3terms.head, termlist.head)
              val z3offset = z3terms.tail.head.asInstanceOf[IntExpr]
              val z3len = z3terms.tail.tail.head.asInstanceOf[IntExpr]
              context.mkExtract(z3seq, z3offset, z3len)  
            }
            else if(indexofops.contains(op))  {
              val z3seq1 = ToSeqExpr(z3terms.head, termlist.head)
              val z3seq2 = ToSeqExpr(z3terms.tail.head, termlist.tail.head)
              val z3ix = z3terms.tail.tail.head.asInstanceOf[IntExpr]
              context.mkIndexOf(z3seq1, z3seq2, z3ix)  
            }
            else if(atops.contains(op))  {
              val z3seq = ToSeqExpr(z3terms.head, termlist.head)
              context.mkAt(z3seq, z3terms.tail.head.asInstanceOf[IntExpr])  
            }
            else if(containsops.contains(op))  {
              val z3seq1 = ToSeqExpr(z3terms.head, termlist.head)
              val z3seq2 = ToSeqExpr(z3terms.tail.head, termlist.tail.head)
              context.mkContains(z3seq1, z3seq2)  
            }
            else
              // Declarations come from addOp or addDatatype; an op registered by neither is
              // reported with its type and the expression it occurs in.
              opmap.get(op) match {
                case Some(z3fct) =>
                  context.mkApp(z3fct, z3terms:_*)
                case None =>
                  throw Usererror("Could not find operation " + xpp(op) + ": " + xpp(op.typ) + " in expression " + xpp(e))
              }
      case InstOp(op, _) =>
        op match {
          case op: Op =>
            // A function-typed op may only appear applied to arguments, never on its own.
            if(op.typ.funtypep) throw Usererror("ToZ3Expr: Lonely operation with function type")
            // Empty-list constants are looked up before ordinary constants.
            if(nilmap.contains(op)) nilmap(op)
            else if(opmap.contains(op)) context.mkApp(opmap(op))
            else throw Typeerror("Could not find operation " + op.opsym.name + ":" + op.typ)
          case n: Numint if n.typ == GlobalSig.int_type =>
            // Passing the numeral as a string keeps integers of any size.
            context.mkInt(n.numint.toString())
          case c: Numstring if c.typ == GlobalSig.char_type =>
            // Characters map to the nullary constructor declarations created in addDatatype.
            context.mkApp(charmap(c))
          case c: Numstring if c.typ == GlobalSig.string_type =>
            // A non-empty string is split into its first character and the rest, and the resulting
            // application is translated again. For example "ab" becomes 'a' + "b", then "b"
            // becomes 'b' + "", and "" is looked up in nilmap.
            if(c.numstring ==  "") nilmap(c)
            else ToZ3Expr(FormulaPattern.String.+(Numstring(c.numstring.head.toString, GlobalSig.char_type).toInstOp, Numstring(c.numstring.tail, GlobalSig.string_type).toInstOp))
          case _ => throw Typeerror("Unexpected non-PL fma in Z3Java")
        }
      case x: Xov =>
        // mkConst with the same name and sort gives the same Z3 constant, so every occurrence of a
        // variable denotes one value.
        context.mkConst(toSymbol(x), sortmap(x.typ.toSort))
      case n: Numexpr =>
        // The wrapped expression is translated directly.
        ToZ3Expr(n.numexpr)
      case _ => throw Typeerror("Unexpected non-PL fma in Z3Java")
    }

    /**
     * Bool and int map to Z3's built-in sorts. This must run first, since every later registration
     * looks its component sorts up in sortmap.
     */
    private def addPredefinedSorts() {
      sortmap += ((GlobalSig.bool_sort, context.getBoolSort))
      sortmap += ((GlobalSig.int_sort, context.getIntSort))
    }

    /**
     * Every other sort becomes an uninterpreted Z3 sort with the KIV sort's name.
     */
    private def addSort(sort : TyCo){
      if(sort == GlobalSig.bool_sort || sort == GlobalSig.int_sort)
        // Predefined sorts should already have been added
        return

      val z3sort = context.mkUninterpretedSort(sort.sortsym.name);

      sortmap += ((sort, z3sort))
    }

    /**
     * All sorts of one (possibly mutually recursive) group are created in a single mkDatatypeSorts
     * call. Component sorts outside the group must already be in sortmap.
     */
    private def addDatatype(dataType : OldDatatype) {
      assert(dataType.freely)
      if(dataType.sortlist.contains(GlobalSig.bool_sort) || dataType.sortlist.contains(GlobalSig.int_sort)){
        // Predefined sorts should already have been added
        return;
      }

      val sortList = dataType.sortlist
      val sortSymbols = sortList.map( sort => toSymbol(sort.sortsym))
      val constructorsMap : Map[TyCo, List[Constructor]] = dataType.constructorlist.groupBy( c => c.sort)
      var constructorToZ3 = Map[Constructor, Z3Constructor]()

      // create constructors and selectors
      val constructorsArray = sortList.map{ sort =>
        // Throws if a sort of the group has no constructors in the constructor list.
        val constructors = constructorsMap(sort)
        var usedConstrNames = List[String]()
        val z3Constructors = constructors.map{ constructor =>
          val fieldNames = if(constructor.isConst) List[String]()
                    else if(!constructor.selectors.isEmpty) constructor.selectors.get.map(x => x.opsym.name)
                    else constructor.constrop.typ.typelist.map(x => "blabla" + x)

          // A field whose sort belongs to the group is given by its index into sortList, with a
          // null sort. Any other field uses its Z3 sort with reference 0. For a group [T] with
          // cons(elem, T), this gives (sortmap(elem), 0) and (null, 0).
          val (fieldSorts, fieldSortRefs) =
            if(constructor.isConst) (List[Sort](), List[Int]())
            else constructor.constrop.typ.typelist.map(_.toSort match {
              case sort => val sortRefIndex = sortList.indexOf(sort)
                if(sortRefIndex != -1) {
                  (null, sortRefIndex)
                }
                else {
                    (sortmap(sort), 0)
                }
            }).unzip

          // Every constructor gets the same tester name.
          val testpred = "__testpred__"

          // Empty name, sort and reference lists are passed as null rather than as empty arrays.
          val fieldNamesArray = if(fieldNames.isEmpty) null else fieldNames.toArray
          val fieldSortsArray = if(fieldSorts.isEmpty) null else fieldSorts.toArray
          val fieldSortRefArray = if(fieldSortRefs.isEmpty) null else fieldSortRefs.toArray

          // Op constructors keep their symbol name, characters are quoted, and the empty string is
          // written as two double quotes.
          val opstring = constructor.constrop match {
            case o: Op => o.opsym.name
            case c: Numstring if c.typ == GlobalSig.char_type =>
              "'" + c.numstring + "'"
            case c: Numstring if c.numstring == "" && c.typ == GlobalSig.string_type =>
              "\"\""
            case _ => throw new Brancherror
          }
          //z3 does not allow multiple accessors/testers/constructors with same name, but constructor names are only relevant for model parsing
          var z3constrname = opstring
          var i = 0
          // If "c" is already taken, the loop tries "c0", then "c1", and so on. usedConstrNames is
          // reset for each sort, so names are only kept distinct within one sort.
          while(usedConstrNames.contains(z3constrname)){
            z3constrname = opstring + i.toString
            i = i + 1
          }
          usedConstrNames = z3constrname :: usedConstrNames

          val z3Constructor = context.mkConstructor(z3constrname, testpred, fieldNamesArray, fieldSortsArray, fieldSortRefArray)
          constructorToZ3 += ((constructor, z3Constructor))
          z3Constructor
        }.toArray

        z3Constructors
      }.toArray

      // The cast only satisfies the generic signature of mkDatatypeSorts.
      val z3Sorts = context.mkDatatypeSorts(sortSymbols.toArray, constructorsArray.asInstanceOf[Array[Array[com.microsoft.z3.Constructor[Object]]]])

      // Once the sorts exist, each constructor's declaration goes into opmap (or charmap for
      // characters). Its selectors are paired with the accessor declarations by position.
      constructorToZ3.foreach{ case (c, z3Constructor) =>
        val z3op = z3Constructor.ConstructorDecl
        val z3sels = z3Constructor.getAccessorDecls.toList
        c.constrop match {
          case o: Op =>
            opmap += ((o, z3op))
          case y: Numstring if y.typ == GlobalSig.char_type =>
            charmap += ((y, z3op))
          case _ => throw new Brancherror
        }
        if(c.selectors.isDefined) c.selectors.get.zip(z3sels).foreach(opmap += _)
      }

      // The group's sorts enter sortmap only after the whole group has been created.
      sortList.zip(z3Sorts).foreach(sortmap += _)
    }

    /**
     * Index and element sorts must already be registered. The read and write ops are only recorded
     * here, so the Ap case of ToZ3Expr emits select and store for them.
     */
    private def addArraySort(arrayType : UnconstrainedArrayInstance) {
      val z3sort = context.mkArraySort(sortmap(arrayType.index), sortmap(arrayType.elem.toSort))
      sortmap += ((arrayType.sort, z3sort))
      selectset += arrayType.read
      storeset  += arrayType.write
    }

    // Adds the list sort and its operations: as a Z3 sequence sort if
    // sequences are supported, otherwise as a Z3 list sort.
    private def addListSort(listType : ListInstance){
       // In the sequence encoding, first, rest and prepend stay uninterpreted ops, and only the
       // empty list and the optional sequence ops get built-in Z3 meanings.
       if(features.contains(SMTSolver.Features.Sequences)){
      val z3elemsort = sortmap(listType.elem.toSort)
      val z3seqsort = context.mkSeqSort(z3elemsort)
      sortmap += ((listType.sort, z3seqsort))
      addOp(listType.first)
      addOp(listType.rest)
      addOp(listType.prepend)
      nilmap += ((listType.empty, context.mkEmptySeq(z3seqsort)))
      // Optional sequence ops are recorded in the sets that the Ap case of ToZ3Expr consults.
      if(listType.sequenceOps.nonEmpty){
        val seqops = listType.sequenceOps.get
        oneops += seqops.oneop
        if(seqops.appendop.nonEmpty) appendops += seqops.appendop.get
        lengthops += seqops.lengthop
        if(seqops.prefixop.nonEmpty) prefixops += seqops.prefixop.get
        if(seqops.postfixop.nonEmpty)postfixops += seqops.postfixop.get
        extractops += seqops.extractop
        indexofops += seqops.indexofop
        atops += seqops.atop
        containsops += seqops.containsop
      }
    } else {
      // In the list encoding, the empty list, prepend, first and rest map onto the nil, cons, head
      // and tail of a Z3 list sort.
      val z3sort = context.mkListSort(toSymbol(listType.sort.sortsym), sortmap(listType.elem.toSort))
      sortmap += ((listType.sort, z3sort))
      nilmap += ((listType.empty, z3sort.getNil))
      consmap += ((listType.prepend, z3sort.getConsDecl))
      headmap += ((listType.first, z3sort.getHeadDecl()))
      tailmap += ((listType.rest, z3sort.getTailDecl()))
       }
    }

    /**
     * Returns a name not yet in revnamemap, and the caller must record it there. Arithmetic and
     * comparison symbols first get a trailing underscore. Retries append a counter to the original
     * name, so a clash on "+_" yields "+0", and a clash on "f" yields "f0", then "f1".
     */
    private def new_z3name(s : String) : String = {
    var z3name = s;
    var i=0
    if (List("+","-","*","/","%","<","<=",">",">=","=").contains(z3name)) z3name = z3name + "_"
    while (revnamemap.get(z3name).nonEmpty) {
      z3name = s + i.toString;
      i=i+1
    }
    return z3name
  }

    /**
     * Only first-order ops are accepted. Ops with a built-in Z3 equivalent get no declaration,
     * because ToZ3Expr matches them by pattern. Every other op gets a uniquely named constant or
     * function declaration over sorts that must already be in sortmap.
     */
    private def addOp(op : Op){
      if(!ToolBox.isFOL(op.typ))
        throw Usererror("Z3: addOp: Higher order operation" + op.opsym.name);

      //Operations that have a builtin equivalent in Z3
      val builtinOps = List(FormulaPattern.True.op.rawop, FormulaPattern.False.op.rawop, FormulaPattern.Con.op.rawop, FormulaPattern.Dis.op.rawop,
        FormulaPattern.Imp.op.rawop, FormulaPattern.Equiv.op.rawop, FormulaPattern.Neg.op.rawop, GlobalSig.eq_rop,
        GlobalSig.ite_rop,
                            FormulaPattern.Int.Less.op.rawop,
                            FormulaPattern.Int.LessEq.op.rawop,
                            FormulaPattern.Int.Greater.op.rawop,
                            FormulaPattern.Int.GreaterEq.op.rawop,
                            FormulaPattern.Int.Plus.op.rawop,
                            FormulaPattern.Int.PlusOne.op.rawop,
                            FormulaPattern.Int.UnaryMinus.op.rawop,
                            FormulaPattern.Int.Minus.op.rawop,
                            FormulaPattern.Int.MinusOne.op.rawop,
                            FormulaPattern.Int.Mult.op.rawop,
                            FormulaPattern.Int.Div.op.rawop,
                            FormulaPattern.Int.Mod.op.rawop)

      if (builtinOps.contains(op)) return
      
      val z3name = new_z3name(op.opsym.name)
      revnamemap += (z3name -> op)
      val z3sym = context.mkSymbol(z3name)
      val decl = op.typ match {
        case Sorttype(sort) =>
          context.mkConstDecl(z3sym, sortmap(sort))
        case Funtype(typlist, typ) =>
          // An argument or result sort missing from sortmap raises a Typeerror that names the
          // sort.
          val z3argsorts = typlist.map(s => sortmap.getOrElse(s.toSort, {val zz = s.toSort
          val qq = sortmap
          sortmap.get(zz)
          throw(Typeerror("Undefined sort "+s+" when translating to Z3"))}))
          val z3ressort = sortmap.getOrElse(typ.toSort, {val zz = typ.toSort
          val qq = sortmap
          sortmap.get(zz)

          throw(Typeerror("Undefined sort "+typ+" when translating to Z3"))})
          context.mkFuncDecl(z3sym, z3argsorts.toArray, z3ressort)
        case _ => throw new Brancherror
      }

      opmap += (op -> decl)
  }

    /**
     * Z3 symbols are made from the plain name, with no renaming; only addOp goes through
     * new_z3name.
     */
    private def toSymbol(sym: scala.Symbol): Symbol =
    context.mkSymbol(sym.name)

    private def toSymbol(op: Op): Symbol =
    toSymbol(op.opsym)

    private def toSymbol(xov: Xov): Symbol =
    toSymbol(xov.xovsym)
  }

  private object ContextWrapper {
    
    /**
     * Builds the context, the solver and all sort and op registrations. If any step fails, the
     * context is closed before the exception is passed on.
     */
    def initialize(uninterpretedSorts: Set[TyCo],
                   uninterpretedOps: Set[Op],
                   dataTypes: List[OldDatatype],
                   unconstrainedArrayInstances : List[UnconstrainedArrayInstance],
                   listInstances : List[ListInstance],
                   runtimeOptions : Set[RuntimeOptions.Type],
                   timeout: Int)
    : ContextWrapper = {

      // AssumeSatisfiable switches the configuration as a whole: models on, unsat cores off, MBQI
      // and pulling of nested quantifiers on, E-matching off. Without it, each of these is
      // reversed.
      val assumeSat =
        runtimeOptions contains RuntimeOptions.AssumeSatisfiable
      val modelActivated = assumeSat

      val modelParam =
        if (modelActivated)
          "true"
        else
          "false"
      val unsatCoreParam = if (assumeSat)
          "false"
        else
          "true"

      //tracefile logging
      val doTrace = runtimeOptions.contains(RuntimeOptions.TraceQI)
	  /**
	   * Quantifier-instantiation tracing writes to a fresh temporary file, whose path is stored on
	   * the wrapper.
	   */
	  var traceFile:Option[Path] =
	    if(!doTrace) None
	    else Some(Files.createTempFile("z3trace", ".log"))

      val auto_config = false
      // Z3 reads these settings when the context is created, so they cannot be changed for later
      // checks.
      val z3config = Map("auto_config" ->       (if(auto_config) "true" else "false"),
                       "timeout" ->           timeout.toString(),
                       "model" ->             modelParam,
                       "unsat_core" ->        unsatCoreParam,
                       "trace" ->             doTrace.toString(),
                       "trace_file_name" ->   (if(traceFile.isEmpty)
                                               ""
                                             else
                                               traceFile.get.toString()))

      // From here on the native context exists, so every later failure must close it, which the
      // catch below does.
      val context = new Context (CollectionConverters.scalaMapToJavaMap(z3config))

      try {

      // Tracing always uses plain smt, even if quantifier elimination is also requested; otherwise
      // quantifier elimination runs qe before smt.
      val tactic =
        if(doTrace)
          context.mkTactic("smt")
        else if(runtimeOptions contains RuntimeOptions.QuantifierElimination)
          context.then(context.mkTactic("qe"), context.mkTactic("smt"))
      else
          context.mkTactic("smt")
      
      val solver = context.mkSolver(tactic)
	  val params = context.mkParams
     
     // auto_config is fixed to false, so these solver parameters are always applied, mirroring the
     // mode chosen above.
     if(!auto_config){
	     params.add("unsat_core", !assumeSat)
       params.add("smt.mbqi", assumeSat)
       params.add("smt.ematching", !assumeSat) 
       params.add("smt.macro-finder", true)
       params.add("smt.pull_nested_quantifiers", assumeSat)
     }
      solver.setParameters(params)
      
      val wrapper = new ContextWrapper(context, solver, traceFile, modelActivated)

      // The order is fixed: built-in sorts, then uninterpreted sorts, then composite sorts, and
      // finally ops, whose declarations need every sort in sortmap.
      wrapper.addPredefinedSorts()
      
      uninterpretedSorts.foreach(wrapper.addSort)

	  /**
	   * addDatatype, addArraySort and addListSort look up their component sorts in sortmap, so
	   * they rely on receiving the nodes in the order returned here.
	   */
	  val complexSortNodes: List[DatatypeSorter.Node] =
        DatatypeSorter.sortDataTypes(
          dataTypes,
          unconstrainedArrayInstances,
          listInstances,
          setInstances = List())

      complexSortNodes.foreach{
        case DatatypeSorter.DatatypeNode(dataType) =>
          wrapper.addDatatype(dataType)
        case DatatypeSorter.ArrayNode(array) =>
          wrapper.addArraySort(array)
        case DatatypeSorter.ListNode(list) =>
          wrapper.addListSort(list)
      }

      uninterpretedOps.foreach(wrapper.addOp)
      
      wrapper
      } catch {
        // Closing here releases the native context when setup fails, since no wrapper is returned
        // for the caller to dispose.
        case e: Throwable =>
          context.close()
          throw e
      }
    }

  }
}
