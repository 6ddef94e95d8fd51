/*
 * Rewrites higher-order specifications, goals and lemma bases into many-sorted first-order logic,
 * threading one mutable HOLFunctionStore through every step. The store records the function sorts,
 * "@" application ops, modify ops and function constants that the rewriting introduces.
 * Expressions go through the private toFirstOrder(state, Expr), and operation signatures through
 * firstOrderOp. Both register function sorts in the store as they go, so any axioms read from the
 * store must be generated after the transformations that fill it. resetNew is called before a
 * lemma base is processed, and newfunSortsMap is read afterwards to emit that base's
 * extensionality axioms.
 */
package kiv.smt

import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.lemmabase._
import kiv.signature.{GlobalSig, Signature}
import kiv.util._
import kiv.util.Primitive.detunionmap_eq
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.config
import kiv.smt.ToolBox.create_smt_linfo

import collection.mutable
import mutable.ListBuffer

/**
  * Removes all higher-order concepts including functions that are not (fully) applied.
  * HOL formulas are transformed to many-sorted first-order logic using application functions (denoted by @).
  *
  * Terms headed by a function constant are replaced by a constant (applyFunctionConstant in HOLFunctionStore).
  * Terms headed by a variable of a function sort are replaced by "@" symbols (toFirstOrder).
  */
object FOLTransformer {

  /**
   * The alias stands for a mutable store; the same instance is passed to every call of one
   * transformation run.
   */
  type State = HOLFunctionStore

  /**
    * Transforms an export specification to a first-order one.
    * @param spec the specification to transform
    * @return the transformed specification and a HOLFunctionStore containing all new symbols
    */
  def apply(spec : ExportSpec) : (ExportSpec, State) = {
    /* Order of transformations is important */
    assert(spec.arrayInstances.isEmpty)

    // A single store is shared by every step below, and later steps read the sorts and constants
    // registered by earlier ones.
    val holState = new State

    /* Spec Bases */
    val FOLspecbases1 = {
    val lspecbases = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases)
    // Each base is rewritten, and funeq axioms are prepended for the function sorts that became
    // new while that base was processed.
    lspecbases.mapBases((lbase : Lemmabase) => toFirstOrder(holState, lbase))
    }

    /* Uninterpreted Ops */
    holState.resetNew()
    // After the reset, newfunSortsMap collects only the sorts first met in ops, datatypes, list
    // instances and array instances; the axioms built from it at the functional-axioms step cover
    // exactly those.
    val FOLUninterpretedOps = spec.uninterpretedOps.map(firstOrderOp(holState, _))

    /* Datatypes */
    val FOLDatatypes = spec.dataTypes.map { dt =>
        val FOLConstructors = dt.constructorlist.map { ca =>
            val FOLOp = ca.constrop match {
              case op: Op => firstOrderOp(holState, op)
              // Constructor entries that are not an Op are kept unchanged.
              case constrop => constrop
            }
            val FOLSelectors = ca.selectors map (_ map (op => firstOrderOp(holState, op)))
            ca.copy(constrop = FOLOp, selectors = FOLSelectors)
        }
        val FOLExtensionalities = dt.extensionalityAxioms.map(_.map {
          // Only the sequent of each named axiom is rewritten; the name is kept.
          nameseq => (nameseq._1, toFirstOrderSeq(holState, nameseq._2))
        })
        dt.copy(constructorlist = FOLConstructors, extensionalityAxioms = FOLExtensionalities)
    }

    /*ListInstances*/
    val FOLListInstances = spec.listInstances.map { li =>
        // Converting the element type also registers any function sorts it contains.
        val nelem = holState.TypeToFOL_addfunSorts(li.elem)
        val nprepend = firstOrderOp(holState, li.prepend)
        val nfirst = firstOrderOp(holState, li.first)
        val nrest = firstOrderOp(holState, li.rest)
        val nsequenceOps = li.sequenceOps.map(transformSequenceOps(holState, _))
        li.copy(elem = nelem, prepend = nprepend, first = nfirst, rest = nrest, sequenceOps = nsequenceOps)
    }

    /* Array Instances */
    val FOLArrayInstances = spec.arrayInstances.map(transformArrayInstance(holState, _))

    /* Functional Axioms*/
    val topSbase = FOLspecbases1.head
    // Only the first instance base of the first spec base receives the extra extensionality
    // axioms; all other bases are kept as they are.
    val topIbase = topSbase.speclbbases.head
    val topBase = topIbase.instlbbase
    val FOLExtensionality = holState.newfunSortsMap flatMap {
      // functionEqualityAxiom yields None for one-argument sorts when the monadic option is on,
      // and flatMap drops those entries.
      entry => functionEqualityAxiom(entry._1, entry._2._1, entry._2._2, holState)
    }
    val newtopBase = topBase.copy(thelemmas = topBase.thelemmas ::: FOLExtensionality.toList)
    val newTopIbase = topIbase.copy(instlbbase = newtopBase)
    val newtopSbase = topSbase.copy(speclbbases = newTopIbase :: topSbase.speclbbases.tail)
    val FOLspecbases2 = newtopSbase :: FOLspecbases1.tail

    /*apply Axioms */
    val FOLspecbases3 = {
      val lspecbases = SpeclemmabaseList.toSpeclemmabaseList(FOLspecbases2)
      // This second pass runs after every sort is registered. It rewrites each lemma again and
      // prepends @-def axioms for the top-signature ops whose function sort occurs anywhere in the
      // store.
      lspecbases.mapIBases(addApply(holState, _))
    }

    /*unconstrained Array instances */
    val FOLUnconstrainedArrayInstances = spec.unconstrainedArrayInstances map { uai =>
        val elemNew = holState.TypeToFOL_addfunSorts(uai.elem)
        val readNew = firstOrderOp(holState, uai.read)
        val writeNew = firstOrderOp(holState, uai.write)
        val arrayInstanceNew = uai.arrayInstance.map(transformArrayInstance(holState, _))
        uai.copy(elem = elemNew, read = readNew, write = writeNew, arrayInstance = arrayInstanceNew)
    }

    /*Monadic Transformation */
    val (folFunctionSortsFinal, folApplyFunctionsFinal, folUnconstrainedArrayInstancesFinal) =
      // With the option off, every function sort not already declared by the spec becomes an
      // uninterpreted sort, and every apply function becomes an op.
      if (!config.smt.monadicFunctionToUnconstrainedArray) {
        (holState.functionSorts -- spec.sorts, holState.applyFuns, FOLUnconstrainedArrayInstances)
      } else {
        // One-argument sorts become unconstrained arrays: for A -> B, the index is A's sort, the
        // element is B, read is @ and write is the modify op. Sorts with several arguments stay
        // uninterpreted.
        val (mapMonadic, mapNonMonadic) = holState.funSortsMap.partition(_._2._1.length == 1)
        val MonadicUnconstrainedArrayInstances = mapMonadic.map {
          case (funsort, (argtys, resty)) =>
            val index = holState.TypeToSort(argtys.head)
            val const = holState.TypeToSort(resty).toType
            val readFun = holState.applyFun(argtys, resty)
            val writeFun = holState.modifyFun(argtys, resty)
            UnconstrainedArrayInstance(funsort, index, const, readFun, writeFun, None)
        }
        val FOLNonMonadicFunctionSorts = mapNonMonadic.map(_._1)
        val FOLNonMonadicApplyFunctions = mapNonMonadic.map(entry => holState.applyFun(entry._2._1, entry._2._2))
        // Sorts the specification already declares are removed from this mutable collection before
        // they are added as uninterpreted sorts.
        FOLNonMonadicFunctionSorts --= spec.sorts
        (FOLNonMonadicFunctionSorts, FOLNonMonadicApplyFunctions, (MonadicUnconstrainedArrayInstances ++ FOLUnconstrainedArrayInstances).toList)
      }

    /*Function Constants */
    val FOLFunctionConstants = holState.functionConstants

    /* return */
    val resspec = spec.copy(specbases = FOLspecbases3,
      uninterpretedSorts = spec.uninterpretedSorts ++ folFunctionSortsFinal,
      uninterpretedOps = FOLUninterpretedOps ++ folApplyFunctionsFinal ++ FOLFunctionConstants,
      dataTypes =  FOLDatatypes, arrayInstances = FOLArrayInstances, listInstances = FOLListInstances,
      unconstrainedArrayInstances = folUnconstrainedArrayInstancesFinal)

    (resspec, holState)
  }

  /**
   * Antecedent and succedent formulas are rewritten with the same state, so sorts met in either
   * are registered once.
   */
  def toFirstOrderSeq(state : State, seq : Seq) : Seq = Seq(seq.ant.map(toFirstOrder(state, _)), seq.suc.map(toFirstOrder(state, _)))

  /**
   * The element type and every array op get first-order types, and the optional extensionality
   * axiom's sequent is rewritten.
   */
  def transformArrayInstance(holState: HOLFunctionStore, ai: ArrayInstance): ArrayInstance = {
    val nelem = holState.TypeToFOL_addfunSorts(ai.elem)
    val nmkarray = firstOrderOp(holState, ai.mkarray)
    val nread = firstOrderOp(holState, ai.read)
    val nwrite = firstOrderOp(holState, ai.write)
    val nsize = firstOrderOp(holState, ai.size)
    val nextensionalityAxiom = ai.extensionalityAxiom.map(nameseq => (nameseq._1, toFirstOrderSeq(holState, nameseq._2)))
    ai.copy(elem = nelem, mkarray = nmkarray, read = nread, write = nwrite, size = nsize, extensionalityAxiom = nextensionalityAxiom)
  }

  def transformSequenceOps(holState: HOLFunctionStore, seq: SequenceOps): SequenceOps = {
    // Mandatory ops are converted directly; optional ones are converted only when present.
    seq.copy(oneop = firstOrderOp(holState, seq.oneop),
      appendop = seq.appendop.map(firstOrderOp(holState, _)),
      lengthop = firstOrderOp(holState, seq.lengthop),
      firstnop = seq.firstnop.map(firstOrderOp(holState, _)),
      restnop = seq.restnop.map(firstOrderOp(holState, _)),
      lastnop = seq.lastnop.map(firstOrderOp(holState, _)),
      butlastnop = seq.butlastnop.map(firstOrderOp(holState, _)),
      sublistop = seq.sublistop.map(firstOrderOp(holState, _)),
      positionop = seq.positionop.map(firstOrderOp(holState, _)),
      getop = seq.getop.map(firstOrderOp(holState, _)),
      memberop = seq.memberop.map(firstOrderOp(holState, _)),
      prefixop = seq.prefixop.map(firstOrderOp(holState, _)),
      postfixop = seq.postfixop.map(firstOrderOp(holState, _)),
      extractop = firstOrderOp(holState, seq.extractop),
      indexofop = firstOrderOp(holState, seq.indexofop),
      atop = firstOrderOp(holState, seq.atop),
      containsop = firstOrderOp(holState, seq.containsop)
    )
  }

  /**
    * Axiom stating that applying the function constant of `function` via "@" equals
    * applying the first-order version of `function`.
    */
  def applyAxiom(function : Op, constant : Op, holState : HOLFunctionStore) : Lemmainfo0 = {

    val funty = function.typ
    val applyFun = holState.applyFun(funty.typelist, funty.typ)
    val FOfunction = firstOrderOp(holState, function)
    val argtys = FOfunction.typ.typelist
    val args = argtys.zipWithIndex.map({ case (ty, i) => Xov(Symbol("x" + i), ty, false) })
    // For f : nat × nat -> bool this builds ⊢ @(@-f, x0, x1) = f(x0, x1). @ is looked up by f's
    // higher-order types, while x0 and x1 get the first-order argument types.
    val succedent = FormulaPattern.Eq(OpAp(applyFun, constant.toInstOp :: args), OpAp(FOfunction, args))
    create_smt_linfo(s"@-def ${Prettyprint.xpp(function)}", mkseq(Nil, List(succedent)))
  }

  /**
   * Builds f = g ↔ ∀ x0..xn. @(f, x..) = @(g, x..) over the function sort. Argument variables get
   * first-order types, and the lemma name is the sort name with spaces replaced by hyphens.
   */
  def functionEqualityAxiom(sort : TyCo, argTypes : List[Type], tarType : Type, holState : HOLFunctionStore) : Option[Lemmainfo0] = {
    /* This axiom is incomplete in the following empty-sort case:
     *  f,g : A -> B,  A empty, B minimum cardinality 2
     * Then the function sort contains (at least) the two elements f and g.
     * But since A is empty, the two functions are equal.
     */

    if(argTypes.length == 1 && config.smt.monadicFunctionToUnconstrainedArray) {
      // With the monadic option on, one-argument sorts are turned into unconstrained arrays, so no
      // funeq axiom is produced for them.
      None
    } else {
      val fXov = Xov(Symbol("f"), sort.toType, false)
      val gXov = Xov(Symbol("g"), sort.toType, false)
      val args = argTypes.zipWithIndex.map({ case (ty, i) => Xov(Symbol("x" + i), holState.TypeToFOLType(ty), false) })
      val succedent = FormulaPattern.Equiv(
        FormulaPattern.Eq(fXov, gXov),
        All(args,
          FormulaPattern.Eq(OpAp(holState.applyFun(argTypes, tarType), fXov :: args),
            OpAp(holState.applyFun(argTypes, tarType), gXov :: args))))

      Some(create_smt_linfo("funeq " + sort.sortsym.name.replace(" ", "-"), mkseq(Nil, List(succedent))))
    }
  }

  /**
    * Transforms a goal to first-order and adds the apply axioms, operations and sorts
    * that are new compared to the given state.
    */
  def apply(goalState: GoalTransformationState, holState: State): GoalTransformationState = {
    // The store is copied so the caller's store is left as it was; everything new is computed
    // afterwards as a difference against it.
    val tmpHolState = new HOLFunctionStore(holState)

    val newGoal = goalState.goal.mapFmas(toFirstOrder(tmpHolState, _))
    val newOps = goalState.ops.map(firstOrderOp(tmpHolState, _))
    val newAxioms = goalState.axioms.map((x : Lemmainfo0) => x.applySeqandSMTInfo((y : Expr) => toFirstOrder(tmpHolState, y)))

    // Constants already known to the original store are dropped, so @-def axioms are produced only
    // for constants first met in this goal.
    tmpHolState.funConstantsMap --= holState.funConstantsMap.keys

    val newApplyAxioms = tmpHolState.funConstantsMap.map({case (a, b) => applyAxiom(a, b, tmpHolState)})
    val applyOps = tmpHolState.applyFuns -- holState.applyFuns
    val functionConstants = tmpHolState.functionConstants -- holState.functionConstants
    val newSorts = tmpHolState.functionSorts -- holState.functionSorts


    // The returned ops are the converted goal ops plus only the newly introduced apply functions
    // and function constants.
    GoalTransformationState(newGoal, newOps ++ applyOps ++ functionConstants, newAxioms ++ newApplyAxioms, newSorts)
  }

  def toFirstOrder(state : State, ibase : Instlemmabase) : Instlemmabase = {
    val base = ibase.instlbbase
    // The ops and pops of all top signatures are merged into one list; these are the candidates
    // for @-def axioms.
    val defops = detunionmap_eq((sig: Signature) => sig.oplist ++ sig.poplist, ibase.instlbtopsigs)
    ibase.copy(instlbbase = toFirstOrder(state, base, defops))
  }

  private def toFirstOrder(state : State, base : Lemmabase, defops: List[Op]) : Lemmabase = {
    // After the reset, newfunSortsMap reflects only the sorts first met while rewriting this base,
    // which drives the funeq axioms below.
    state.resetNew()

    val replbase = base.mapBase((x : Lemmainfo0) => x.applySeqandSMTInfo((y : Expr) => toFirstOrder(state, y)))

    val applyAxioms = defops flatMap ((defop: Op) => {
      val ty = defop.typ
      if (!ty.funtypep) {
        None
      } else {
        val argtys = ty.typelist map state.TypeToFOLType
        val resty = state.TypeToFOLType(ty.typ)
        val funsort = state.TypeToSort(ty)
        // An @-def axiom is emitted only if the op's function sort, with first-order argument and
        // result types, is already registered, meaning the function occurs as a value somewhere.
        if (!state.funSortsMap.contains((funsort, (argtys, resty)))) {

          /* function does not occur */
          None
        } else {
          state.TypeToFOLType(ty)
          Some(applyAxiom(defop, state.applyFunctionConstant(defop), state))
        }
      }
    })
    val functionEqAxioms = FlatMapSetToList[(TyCo, (List[Type], Type)), Lemmainfo0](state.newfunSortsMap, {case (sort, (argTypes, tarType)) => functionEqualityAxiom(sort, argTypes, tarType, state)})
    // The resulting lemma order is funeq axioms, then @-def axioms, then the rewritten lemmas.
    replbase.copy(thelemmas = functionEqAxioms ::: applyAxioms ::: replbase.thelemmas)
  }

  /**
   * Each set element is passed to f and only the defined results are kept, for example {a, b, c}
   * with f(b) = None gives [f(a), f(c)] in the set's iteration order.
   */
  def FlatMapSetToList[A,B](s : mutable.Set[A], f : A => Option[B]) : List[B] = {
    val lb = new ListBuffer[B]
    s.foreach(
      (x : A) => {
        val y = f(x)
        if(y.isDefined) lb += y.get
      }
    )
    lb.toList
  }

  /**
   * Used in the first pass of the spec transformation; it adds funeq axioms but no @-def axioms,
   * which addApply adds later once all sorts are known.
   */
  private def toFirstOrder(state : State, lbase : Lemmabase) : Lemmabase = {
    state.resetNew()

    val replbase = lbase.mapBase((x : Lemmainfo0) => x.applySeqandSMTInfo((y : Expr) => toFirstOrder(state, y)))
    val functionEqAxioms = FlatMapSetToList[(TyCo, (List[Type], Type)), Lemmainfo0](state.newfunSortsMap, {
      case (sort, (argTypes, tarType)) => functionEqualityAxiom(sort, argTypes, tarType, state)
    })
    lbase.copy(thelemmas = functionEqAxioms ::: replbase.thelemmas)
  }
  /**
   * Unlike the three-argument variant, it neither resets the store nor adds funeq axioms; it only
   * rewrites the lemmas and prepends @-def axioms.
   */
  private def addApply(state : State, ibase : Instlemmabase) : Instlemmabase = {
    val base = ibase.instlbbase
    val defops = detunionmap_eq((sig: Signature) => sig.oplist ++ sig.poplist, ibase.instlbtopsigs)

    val replbase = base.mapBase((x : Lemmainfo0) => x.applySeqandSMTInfo((y : Expr) => toFirstOrder(state, y)))

    val applyAxioms = defops flatMap((defop: Op) => {
      val ty = defop.typ
      if (!ty.funtypep) {
        None
      } else {
        val argtys = ty.typelist map state.TypeToFOLType
        val resty = state.TypeToFOLType(ty.typ)
        val funsort = state.TypeToSort(ty)
        if (!state.funSortsMap.contains((funsort, (argtys, resty)))) {

          /* function does not occur */
          None
        } else {
          Some(applyAxiom(defop, state.applyFunctionConstant(defop), state))
        }
      }
    })
    ibase.copy(instlbbase = replbase.copy(thelemmas = applyAxioms ::: replbase.thelemmas))
  }
  /**
    * Transforms a formula to first-order (FOL) including sorts that may be introduced by the HOLFunctionStore.
    * We apply the following rewritings:
    *
    * f                 ->  @-f   (function constants)
    * f(t1, ..., tn)    ->  @(f, t1, ..., tn)   (f of a function sort)
    *
    * @param holState State shared between invocations
    * @param e Expression to transform
    * @return First-Order expression
    */
  private def toFirstOrder(holState : State, e : Expr): Expr = {
    e match {
      case Ap(fct, termlist) =>
        val newParameters = termlist.map(toFirstOrder(holState, _))
        val newFunction = fct match {
          case InstOp(op: Op, insttype) =>
            val newop: Op =
              // Conditional and equality ops are kept with their original type.
              if (op == GlobalSig.ite_rop || op == GlobalSig.eq_rop) {
                op
              } else if (op.modfunopp) {
                val t1 = newParameters.head.typ
                val argrestypes = newParameters.tail.map(_.typ)
                val argtypes = argrestypes.init
                val restype = argrestypes.last
                val t2 = holState.modifyFun(argtypes, restype)
                t2
              } else {
                // Any other op keeps its name, but its argument and result types are converted,
                // and function sorts among them are registered.
                val Funtype(opargs, opres) = op.typ
                val newoptype = Type.mkfuntype(opargs.map(holState.TypeToFOL_addfunSorts), holState.TypeToFOL_addfunSorts(opres))
                op.copy(typ = newoptype)
              }

            // The instance type is converted in the same way, so the op's type and its instance
            // type stay consistent.
            val Funtype(instargs, instres) = insttype
            val newinsttype = Type.mkfuntype(instargs.map(holState.TypeToFOL_addfunSorts), holState.TypeToFOL_addfunSorts(instres))
            InstOp(newop, newinsttype)
          case _ =>
            // A head that is not an op, for example a variable of function type, is rewritten
            // recursively and usually ends up with a sort type.
            toFirstOrder(holState, fct)
        }
        // If the head still has a function type, the application stays ordinary. If it now has a
        // sort, the application goes through @: f(t1, t2) with f : A × B -> C becomes @(f, t1,
        // t2), with @ chosen by f's original types.
        newFunction.typ match {
          case Funtype(_, _) =>
            ExprConstrs.mkap(newFunction, newParameters)
          case Sorttype(_) =>
            val applied = holState.applyFun(fct.typ.typelist, fct.typ.typ).toInstOp
            Ap(applied, newFunction :: newParameters)
          case _ =>
            throw Typeerror("Unexpected type " + newFunction.typ + " in toFirstOrder")
        }
      // A function-typed op that is not in head position becomes its function constant.
      case InstOp(op : Op, _) if op.typ.funtypep => holState.applyFunctionConstant(op).toInstOp
      case InstOp(_ : Numint, _) => e
      case InstOp(_ : Numstring, _) => e
      case InstOp(_ : Op, _) => e
      // Variables get converted types, so a function-typed variable becomes a variable of the
      // function sort.
      case xov : Xov => xov.copy(typ = holState.TypeToFOL_addfunSorts(e.typ))
      // The cast holds because the Xov case above always returns an Xov.
      case All(vl,fma) => All(vl.map(x => toFirstOrder(holState, x).asInstanceOf[Xov]), toFirstOrder(holState, fma))
      case Ex(vl,fma) => Ex(vl.map(x => toFirstOrder(holState, x).asInstanceOf[Xov]), toFirstOrder(holState, fma))
      // The numeric wrapper is dropped and its contents are rewritten.
      case Numexpr(numexpr) => toFirstOrder(holState, numexpr)
      // Any other expression form is rejected with a Typeerror.
      case _ =>
        throw Typeerror(List("Unexpected argument in toFirstOrder."))
    }

  }

  private def firstOrderOp(holState : HOLFunctionStore, op : Op) : Op = {
    // Ops of sort type are returned unchanged; function-typed ops get converted argument and
    // result types, and any function sorts met are registered in the store.
    op.typ match {
      case Sorttype(_) =>
        op
      case Funtype(typelist, typ) =>
        val newargtys = typelist.map(holState.TypeToFOL_addfunSorts)
        op.copy(typ = Type.mkfuntype(newargtys,holState.TypeToFOL_addfunSorts(typ)))
      case _ =>
        throw Typeerror("Unexpected type " + op.typ + " in firstOrderOp")
    }
  }
}
