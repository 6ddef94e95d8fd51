package kiv.smt

import kiv.config
import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig.{nat_less_op, nat_sort, nat_type}
import kiv.smt.ToolBox._
import kiv.util.Typeerror

import scala.language.postfixOps

/**
  * Transforms the Spec, the lemmabases and the GoalState, so that SMT-LIBv2 with the Array-Theory can be used.
  * This means that the array with the kiv specialelement: specelemarray at is transformed into a new array-type where all array functions can be used.
  */
object ArrayConverter {
  /**
    * @param arrayInstanceMap: Holds all data for the replacement of the arrays in the GoalState.
    */
  case class State(arrayInstanceMap: Map[Op, ArrayInstance])

  /**
    * Removes unneeded axioms of the array-spec and replaces the array operations by a new set of functions that is closer to smt lib
    * @param spec: The spec that is currently used.
    * @param solver: The solver that should be used.
    * @return A new spec and the state to convert the goal.
    */
  def apply(spec: ExportSpec,solver: SMTSolver): (ExportSpec,State) = {
    // Without unconstrained-array support the array sort stays a non-free datatype built from
    // mkarray and write, with the original extensionality axiom. The goal needs no rewriting, so
    // the state map is empty.
    if (!solver.features.contains(SMTSolver.Features.UnconstrainedArrays)){
      val newNonfreeDatatypes = spec.arrayInstances.map(arrayInstance =>
        OldDatatype("array",arrayInstance.instname,List(arrayInstance.sort),
        List(Constructor(arrayInstance.mkarray,None),Constructor(arrayInstance.write,None)),
        false, List(arrayInstance.extensionalityAxiom)))
      val newOps = spec.arrayInstances.flatMap(arrayInstance =>
      Set(arrayInstance.read, arrayInstance.size))
      val newUninterpretedOps = spec.uninterpretedOps ++ newOps
        val newDataTypes = spec.dataTypes ++ newNonfreeDatatypes
      // no constructors have to be replaced in the goal
      (spec.copy(uninterpretedOps = newUninterpretedOps,dataTypes = newDataTypes,
        arrayInstances = Nil),
        State(Map()))
    }else{
    //generates Non-free datatypes and the operations for the spec
    val newNonfreeDatatypes: List[OldDatatype] = spec.arrayInstances.map{ arrayInstance =>
      // This branch needs every array instance to have an extensionality axiom; `.get` throws
      // otherwise.
      val (extAxName,extaxiom) = arrayInstance.extensionalityAxiom.get
      val (ar1, ar2) = extaxiom match {
        // Only the shape `⊢ ar1 = ar2 <-> ...` with two variables is accepted. Its right side is
        // discarded and rebuilt below; any other shape raises a Typeerror.
        case Seq(Nil, List(Ap(GlobalSig.equiv_op, List(Ap(InstOp(GlobalSig.eq_rop, _), List(ar1: Xov, ar2: Xov)), _)))) =>
          (ar1, ar2)
        case _ => throw Typeerror("predefined array-spec has illegal extensionality axiom.")
      }
      // two arrays are equal iff they have the same size and the same function
      val newrhs = FormulaPattern.Con(
        FormulaPattern.Eq(OpAp(arrayInstance.size, List(ar1)), OpAp(arrayInstance.size, List(ar2))),
        FormulaPattern.Eq(OpAp(toFunOp(arrayInstance), List(ar1)), OpAp(toFunOp(arrayInstance), List(ar2))))
      // The axiom keeps its name but now reads `ar1 = ar2 <-> size(ar1) = size(ar2) ∧ toFun(ar1) =
      // toFun(ar2)`.
      val newextaxiom = Seq(Nil, List(FormulaPattern.Equiv(FormulaPattern.Eq(ar1, ar2), newrhs)))
      // toArray is the only constructor. write stops being a constructor and is defined by the
      // write-def axiom added in replaceArrayConstructor.
      OldDatatype("array",arrayInstance.instname,List(arrayInstance.sort),
        List(mkarrayConstructor(arrayInstance)), false,
        List(Some((extAxName,newextaxiom))))
    }

    // toArray is not listed here because it is introduced as the constructor of the datatype.
    val newOps = spec.arrayInstances.flatMap(arrayInstance =>
      List(arrayInstance.read,arrayInstance.write,mkFunarrayOp(arrayInstance),
        toFunOp(arrayInstance),arrayInstance.size)).toSet
    val newUninterpretedOps = spec.uninterpretedOps ++ newOps
    // Each array sort gets a solver-level array over its function sort, indexed by nat, with read
    // and write retyped to that sort. The original instance is kept alongside.
    val smtArrayInstances = spec.arrayInstances.map(arrayInstance =>
      UnconstrainedArrayInstance(FunarraySort(arrayInstance),nat_sort,arrayInstance.elem,
        FunarrayRead(arrayInstance),FunarrayWrite(arrayInstance),Some(arrayInstance)))
    val smtArrayInstancesFinal = if (config.smt.arrayConverterTest) {
      // only for tests
      val funarry = spec.arrayInstances.map(arrayInstance =>
        UnconstrainedArrayInstance(FunarraySortNew(arrayInstance), nat_sort, arrayInstance.elem,
          FunarrayReadNew(arrayInstance), FunarrayWriteNew(arrayInstance), Some(arrayInstance)))
        // Test mode keeps only those instances that differ from the New-variant instance built
        // from the same array instance.
        smtArrayInstances.flatMap { uai =>  if(!funarry.contains(uai)) Some(uai) else None}
    } else smtArrayInstances
    val newDatatypes = spec.dataTypes ++ newNonfreeDatatypes
    // The keys are the mkarray ops; replaceArrayConstructor rewrites exactly the ops found in this
    // map.
    val state = State(spec.arrayInstances.map(inst => (inst.mkarray,inst)).toMap)
    // Filtering runs before replacement, so dropped axioms are never rewritten.
    val remainingSpecbases = spec.allspecbases.mapBases(filterAxioms(_,spec.arrayInstances))
    val optArrayInstance = {
      if (spec.specname == "array")
        spec.arrayInstances.find(_.instname == "")
      else
        None}
    // Only bases of the spec "array" get an instance, matched by instname. Those bases receive the
    // four generated definitional axioms.
    val newSpecbases = remainingSpecbases.mapBases{ (base,specname,instname) =>
      val optArrayInstance = {
        if (specname == "array")
          spec.arrayInstances.find(_.instname == instname)
        else
          None
      }
    replaceArrayConstructor(base,optArrayInstance,state)
    }
    // arrayInstances is emptied because the arrays are now described by smtArrayInstances and the
    // new datatypes.
    val newSpec=spec.copy(unconstrainedArrayInstances = smtArrayInstancesFinal,arrayInstances = Nil,
      uninterpretedOps = newUninterpretedOps,dataTypes = newDatatypes,specbases = newSpecbases)
    (newSpec,state)
    }
  }

  /**
    * applies a state to a GoalState in order to replace the array constructors in the goal and the axioms
    * @param goalState: The GoalState that has to be transformed to use Smt-Lib-Datatypes
    * @param state: The state that specifies the new array functions.
    * @return The converted GoalState
    */
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState =
    // The goal and its axioms need the same rewrite as the spec, so that no mkarray term remains
    // anywhere. With an empty state map nothing changes.
    goalState.copy(goal = goalState.goal.mapFmas(e => replaceArrayConstructor(state)(e)),
                   axioms = goalState.axioms.map(_.applySeqandSMTInfo(replaceArrayConstructor(state)(_))))

  /**
    * Filters unneeded axioms so that they don't need to be converted.
    * @param base: The current base to work on.
    * @param arrayInstances: all relevant array instances for this base
    * @return The filtered base.
    */
  private def filterAxioms(base: Lemmabase,arrayInstances: List[ArrayInstance]): Lemmabase = {
    val sizeOps = arrayInstances.map(_.size)
    val atOps = arrayInstances.map(_.read)
    val arraySorts = arrayInstances.map(_.sort)

    //Get all axiom types (recursive/...) of all axioms
    val axiomTypes = base.thelemmas.map{ axiom =>
      (axiom,getAxiomType(axiom,sizeOps,atOps,arraySorts))}

    //There are all functions which show up in a size or recursive axiom
    val funToAxiomTypes = axiomTypes.flatMap(_._2).foldLeft(Map[Op,Set[AxiomType.Type]]())((state,pair) =>
      state updated (pair._1,state.getOrElse(pair._1,Set()) + pair._2))

    // These are the functions that have both an at-axiom and a size-axiom.
    val funWithAtSize = (funToAxiomTypes filter {pair =>
      pair._2.contains(AxiomType.At) && pair._2.contains(AxiomType.Size)}).map(_._1).toSet

    val newlemmas = axiomTypes filter{ pair =>
      // Unclassified axioms are always kept. A recursive axiom is dropped only when its function
      // is in funWithAtSize.
      pair._2.isEmpty || !(pair._2.get._2 == AxiomType.Recursive && funWithAtSize.contains(pair._2.get._1))
    } map (_._1)

    base.copy(thelemmas = newlemmas)
  }

  object AxiomType extends Enumeration{
    type Type = Value
    val At, Size, Recursive = Value}

  /**
    * Determines whether an axiom defines a size, an at or a recursive function over an array sort.
    * @return The defined function and the kind of the axiom, if any.
    */
  private def getAxiomType(axiom: Lemmainfo0, sizeOps: List[Op], atOps: List[Op], arraySorts: List[TyCo]): Option[(Op,AxiomType.Type)] = {
    // Only sequents with exactly one succedent formula are classified; the antecedent is ignored.
    if (axiom.thelemma.suc.size != 1) None
    else {
      val suc = axiom.thelemma.suc.head
      val realSuc = suc match{
        // For an implication the conclusion is classified, so conditional definitions count too.
        case FormulaPattern.Imp(_,e1) => e1
        case notImp => notImp
      }
      realSuc match{
        // Case order matters. Size matches a one-argument application `size(f(..)) = _`, at
        // matches a two-argument application `at(f(..), i) = _`, and anything else defining an op
        // whose result sort is an array sort counts as recursive.
        case FormulaPattern.Eq(Ap(InstOp(op: Op, _),List(Ap(InstOp(f: Op, _),_))), _) if sizeOps.contains(op) =>
          Some((f,AxiomType.Size))
        case FormulaPattern.Eq(Ap(InstOp(op: Op, _),List(Ap(InstOp(f: Op, _),_), _)), _) if atOps.contains(op) =>
          Some((f,AxiomType.At))
        // funtypep excludes constants, so only functions with arguments can be recursive.
        case FormulaPattern.Eq(Ap(InstOp(f: Op, _),_), _) if f.typ.funtypep && f.typ.typ.sortp
          && arraySorts.contains(f.typ.typ.toSort) => Some((f,AxiomType.Recursive))
        case _ => None}
    }
  }

  // Generate functions for arrays
  private def FunarraySort(arrayInstance: ArrayInstance) =
    // The name is "fun" followed by the array sort name. For example, sort `array` yields
    // `funarray`.
    TyCo(Symbol("fun"+arrayInstance.sort.sortsym.name),0)

  /**
    * The read function on the function sort of the array
    * @param arrayInstance: current arrayinstance
    * @return The function read with the new type
    */
  def FunarrayRead(arrayInstance: ArrayInstance) = arrayInstance.read.copy(
      typ = Type.mkfuntype((FunarraySort(arrayInstance) toType) :: nat_type :: Nil, arrayInstance.elem), optdomain = None)

  /**
   * Same op as write, retyped to `(funX, nat, elem) -> funX`.
   */
  private def FunarrayWrite(arrayInstance: ArrayInstance) = arrayInstance.write.copy(
      typ = Type.mkfuntype((FunarraySort(arrayInstance) toType) :: nat_type :: arrayInstance.elem :: Nil,
      FunarraySort(arrayInstance) toType), optdomain = None)

  /**
    * The toArray function for this arraySort.
    * @param arrayInstance: current arrayinstance
    * @return The toArray operation
    */
  private def toArrayOp(arrayInstance: ArrayInstance) = {
    val smtSort = FunarraySort(arrayInstance).toType
    val arraySort = arrayInstance.sort.toType
    // toArray takes a function and a size, for example `toArray(f, 3)`.
    OpXovConstrs.mkcachedop(Symbol(".toArray"),
      Type.mkfuntype(smtSort :: GlobalSig.nat_type :: Nil,arraySort),16,None)
  }

  /**
    * The toFun function for this arraySort.
    * @param arrayInstance: current arrayinstance
    * @return The toFun operation
    */
  def toFunOp(arrayInstance: ArrayInstance) =
    OpXovConstrs.mkcachedop(Symbol(".toFun"),
      Type.mkfuntype(List(arrayInstance.sort.toType),FunarraySort(arrayInstance).toType),1,None)

  private def FunarraySortNew(arrayInstance: ArrayInstance) =
    TyCo(toFunOpNew(arrayInstance).opsym,0)

  def FunarrayReadNew(arrayInstance: ArrayInstance) = arrayInstance.read.copy(
    typ = Type.mkfuntype((FunarraySortNew(arrayInstance) toType) :: nat_type :: Nil, arrayInstance.elem), optdomain = None)

  private def FunarrayWriteNew(arrayInstance: ArrayInstance) = arrayInstance.write.copy(
    typ = Type.mkfuntype((FunarraySortNew(arrayInstance) toType) :: nat_type :: arrayInstance.elem :: Nil,
      FunarraySortNew(arrayInstance) toType), optdomain = None)

  def toFunOpNew(arrayInstance: ArrayInstance) =
    OpXovConstrs.mkcachedop(Symbol("]"),
      Type.mkfuntype(List(nat_type),arrayInstance.elem),1,None)

  /** Creates the constructor (toArray) that replaces mkarray in the non-free datatypes.
    * @param arrayInstance: current arrayinstance
    * @return: The constructor replacing mkarray
    */
  private def mkarrayConstructor(arrayInstance: ArrayInstance) = Constructor(toArrayOp(arrayInstance),None)

  /** Creates a mkfun### function.*/
  private def mkFunarrayOp(arrayInstance: ArrayInstance) = OpXovConstrs.mkcachedop(Symbol("mkfun"+arrayInstance.sort.sortsym.name),
      Type.mkfuntype(List(nat_type),FunarraySort(arrayInstance) toType), 0, None)

  /**
    * @param base: the lemmabase to transform
    * @param optArrayInstance: currently used arrayinstance
    * @param state: the current state
    * @return A lemmabase where all axioms  regarding the array are replaced with their appropriate functions
    */
  def replaceArrayConstructor(base: Lemmabase,optArrayInstance: Option[ArrayInstance],state: State): Lemmabase = {
      // All existing lemmas are rewritten first. The generated axioms are built with toArray
      // directly and contain no mkarray.
      val replbase = base mapBase (_.applySeqandSMTInfo(replaceArrayConstructor(state)(_)))
      optArrayInstance match{
      case None => replbase
      case Some(arrayInstance) => {
        // Throws if the instance has no extensionality axiom.
        val extName = arrayInstance.extensionalityAxiom.get._1
        val readax = readAxiom(arrayInstance,extName)
        val writeax = writeAxiom(arrayInstance,extName)
        val sizeax = sizeAxiom(arrayInstance,extName)
        val funarreadax = toArraytoFunReadAxiom(arrayInstance,extName)
        // The four definitional axioms are prepended to the rewritten lemmas.
        val newLemmas = funarreadax::sizeax::readax::writeax::replbase.thelemmas
        replbase.copy(thelemmas = newLemmas)
      }
    } }

  /**
    * replaces the mkarray operations of the array-spec by toArray(mkfun(size), size).
    * @param state: current state
    * @param e: The term or formula that might contain one of the mkarray operations
    * @return: a new term or formula with replaced operations
    */
  private def replaceArrayConstructor(state: State)(e: Expr): Expr = {
    def replaceFun: PartialFunction[Expr, Expr] = {
      case Ap(InstOp(op: Op, _), termlist)
        // mkarray takes exactly the size as its single argument.
        if state.arrayInstanceMap.contains(op) => assert(termlist.size == 1)
        val arrayInstance = state.arrayInstanceMap(op)
        val size = termlist.head
        // For example, `mkarray(3)` becomes `toArray(mkfunarray(3), 3)`.
        OpAp(toArrayOp(arrayInstance), List(OpAp(mkFunarrayOp(arrayInstance), List(size)), size))
    }
    ToolBox.replaceHOL(e,replaceFun)
  }

  /** Returns the lemma-names of lemmas which are needed. */
  def readWriteDependencies(extAxiomKivName: KIVLemmaName) = {
    // Every generated axiom depends on Put-same, Put-other and Size-put from the same spec
    // instance, plus the extensionality axiom.
    val putsame = extAxiomKivName copy (lemmaname = "Put-same")
    val putother = extAxiomKivName copy (lemmaname = "Put-other")
    val sizeput = extAxiomKivName copy (lemmaname = "Size-put")
    List(putsame, putother, sizeput, extAxiomKivName)
  }

  /**creates the axiom for read
    */
  private def readAxiom(arrayInstance: ArrayInstance, extKivName: KIVLemmaName) = {
    val arXov = Xov('ar,arrayInstance.sort.toType,false)
    val nXov = Xov('n,nat_type,false)
    val lhs = OpAp(arrayInstance.read, List(arXov, nXov))
    val arraysize = OpAp(arrayInstance.size, List(arXov))
    val oldrhs = OpAp(FunarrayRead(arrayInstance),
      List(OpAp(toFunOp(arrayInstance),List(arXov)), nXov))
    val newrhselse = OpAp(FunarrayRead(arrayInstance),
      List(OpAp(mkFunarrayOp(arrayInstance),List(arraysize)), nXov))
    // `at(ar, n)` reads toFun(ar) when `n < size(ar)`, and otherwise reads the default function
    // mkfun(size(ar)). For example, with size 3, `at(ar, 5)` is `read(mkfun(3), 5)`, the same for
    // every array of size 3.
    val newrhs = FormulaPattern.Ite(Ap(nat_less_op, List(nXov, arraysize)), oldrhs, newrhselse)
    val suc = FormulaPattern.Eq(lhs,newrhs)
    val smtInfo = SMTInfo(List(lhs),Nil, readWriteDependencies(extKivName))
    create_smt_linfo(arrayInstance.sort.sortsym.name + " read-def", mkseq(Nil, List(suc)), smtInfo)
  }

  /**creates the axiom for size
    */
  private def sizeAxiom(arrayInstance: ArrayInstance, extKivName: KIVLemmaName) = {
    val funXov = Xov('fun,FunarraySort(arrayInstance) toType,false)
    val nXov = Xov('n,nat_type,false)
    val lhs = OpAp(arrayInstance.size,List(OpAp(toArrayOp(arrayInstance),List(funXov, nXov))))
    // `size(toArray(fun, n)) = n`.
    val suc = FormulaPattern.Eq(lhs,nXov)
    val smtInfo = SMTInfo(List(lhs),Nil, readWriteDependencies(extKivName))
    create_smt_linfo(arrayInstance.sort.sortsym.name + " size-def", mkseq(Nil, List(suc)), smtInfo)
  }

  /**creates the axiom for write
    */
  private def writeAxiom(arrayInstance: ArrayInstance, extKivName: KIVLemmaName) = {
    val arXov = Xov('ar,arrayInstance.sort.toType,false)
    val nXov = Xov('n,nat_type,false)
    val eXov = Xov('e,arrayInstance.elem,false)
    val lhs = OpAp(arrayInstance.write,List(arXov,nXov,eXov))
    val size = OpAp(arrayInstance.size,List(arXov))
    // An in-range write updates the function and keeps the size. A write with `n >= size` returns
    // ar unchanged; for example, with size 3, a write at 3 is a no-op.
    val suc = FormulaPattern.Eq(lhs,
      FormulaPattern.Ite(Ap(nat_less_op, List(nXov,size)),
        OpAp(toArrayOp(arrayInstance),List(OpAp(FunarrayWrite(arrayInstance),List(OpAp(toFunOp(arrayInstance),List(arXov)), nXov, eXov)),size)),
        arXov))
    val smtInfo = SMTInfo(List(lhs),Nil, readWriteDependencies(extKivName))
    create_smt_linfo(arrayInstance.sort.sortsym.name + " write-def", mkseq(Nil, List(suc)), smtInfo)
  }

  /**creates the axiom for reading a toFun of a toArray
    */
  private def toArraytoFunReadAxiom(arrayInstance: ArrayInstance, extKivName: KIVLemmaName) = {
    val funXov = Xov('fun,FunarraySort(arrayInstance) toType,false)
    val nXov = Xov('n,nat_type,false)
    val mXov = Xov('m,nat_type,false)
    val lhs = OpAp(FunarrayRead(arrayInstance),List(OpAp(toFunOp(arrayInstance),List(OpAp(toArrayOp(arrayInstance),List(funXov, nXov)))), mXov))

    // Positions below n keep fun's values, and positions at or above n read mkfun(n). toArray
    // therefore normalises everything past the size, which makes equal size plus equal toFun match
    // equal in-range contents.
    val suc = FormulaPattern.Eq(lhs,
      FormulaPattern.Ite(Ap(nat_less_op, List(mXov,nXov)),
        OpAp(FunarrayRead(arrayInstance),List(funXov,mXov)),
        OpAp(FunarrayRead(arrayInstance),List(OpAp(mkFunarrayOp(arrayInstance),List(nXov)),mXov))))
    val smtInfo = SMTInfo(List(lhs),Nil, readWriteDependencies(extKivName))
    create_smt_linfo(arrayInstance.sort.sortsym.name + " toArraytoFunRead-def", mkseq(Nil, List(suc)), smtInfo)
  }

}
