/*
 * Builds rely, guarantee, guarantee-h and invariant formulas for a data ASM and wraps each as a
 * definition theorem named "<predicate>-def", whose sequent has no antecedent and a single
 * equivalence as succedent. When RGI predicates are present, one side is the predicate application
 * and the other the expanded formula. Without them, genRelyfma, genGuarfma, genGuarhfma and
 * genInvfmas expand the formulas directly from the ASM type through the companion's
 * unquantifiedGuarantee and invariants. The companion object also builds the ownership clauses of
 * a concurrent guarantee (owner fields, ownee trees, ASM ownership) and offers rely and guarantee
 * entry points that set up a class instance from a DataASMSpec7. The nothingEstablished flag
 * controls whether established and all-formula variants are produced alongside the strengthened
 * ones.
 */
package kiv.dataasm

import kiv.spec.DataASMOptions.SimpleGuarantee
import kiv.expr._
import kiv.expr.FormulaPattern._
import kiv.expr.ExprConstrs.OpAp
import kiv.parser.Machine
import kiv.printer.Prettyprint.xformat
import kiv.proof.Seq
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.{Theorem, _}
import kiv.util.{Brancherror, Primitive, Typeerror}
import PredLogicPOs.primeExpr
import Ownership._

/**
  * Generates RGI-Defs as Simple Sequents
  */
class RGIDefinitions(val threadid : Option[Xov],
                     val state: List[Xov],
                     val dataasmtype : DataASMType,
                     val submachines : List[Machine],
                     val specvars: List[Xov],
                     val rgiPrds : OptRGIprds,
                     val nothingEstablished: Boolean) {


  /**
   * Lazy, so the Typeerror is thrown only when a member that needs the thread id runs. Code paths
   * that go through threadid.toList or a match on threadid still work without one.
   */
  lazy val theThreadid: Xov = threadid.getOrElse(throw Typeerror("No thread id defined!"))

  // static version of the thread id, used to quantify over other threads
  lazy val staticThreadId: Xov = DefNewSig.new_static_xov_list(List(theThreadid), specvars, Nil).head

  /**
    * Generates RGI definitions as sequents, including requested RGI predicates defaults:
    * Concurrent ASM: RelyDef, GuarDef, GuarhDef, and InvDef
    * Sequential ASM: InvDef
    * @param isReduced
    * @param options user specified options
    * @return
    */
  def genRGIDefs(isReduced : Boolean, options : List[DataASMOption]) : List[Theorem] = {
    // The sequential definitions are always attempted. The concurrent rely/guarantee definitions
    // are appended only for concurrent ASMs, so the result lists the sequential ones first.
    val sequentialDefs = genSequentialRGIDefs
    val concurrentDefs = if (dataasmtype.isConcurrent) genConcurrentRGIDefs(options.contains(SimpleGuarantee), isReduced) else Nil
    sequentialDefs:::concurrentDefs
  }

  /**
   * Without RGI predicates this yields Nil. Otherwise it yields the SGuar and Inv definitions,
   * followed by EInv and AInv when something is established.
   */
  def genSequentialRGIDefs : List[Theorem] =
    rgiPrds match {
      case NoRGIprds => Nil
      case prds : RGIprds  =>
        val sguarprd = prds.getSGuar
        val sguarphi = prePostGuarantee
        val sguarPrdAp = prds.sguarFma(threadid, state)
        val sguarequiv0 = Equiv(sguarPrdAp, sguarphi)
        val oldVars = threadid.toList:::state
        val newVars = DefNewSig.new_xov_list(oldVars, oldVars, oldVars,false)
        val sguarequiv = sguarequiv0.replold(oldVars, newVars)
        val sguarseq = MakeStaticSeq.static_seq_specvars(Seq(Nil, List(sguarequiv)), specvars)
        val guardef = Theorem(sguarprd.opsym.name+"-def", sguarseq, Nil, "")

        // The Inv definition covers only the strengthened invariants; established ones go into
        // EInv below.
        val invprd = prds.getInvPrd(StrengthenedFormulas, false)
        val invphi = FormulaFct.mk_t_f_conjunction(RGIDefinitions.invariants(dataasmtype, submachines, StrengthenedFormulas))
        val invprdAp = prds.invFma(StrengthenedFormulas, threadid, state, nothingEstablished)
        val invequiv0 = Equiv(invprdAp, invphi)
        // Flexible variables among the thread id, the state and the invariant's variables are
        // renamed to fresh static variables. The already-static ones and specvars are passed as
        // context for the fresh names, so the definition is stated over static variables only.
        val (vars, staticvars) = Primitive.detunion_eq(threadid.toList:::state, invphi.allvars).partition(_.flexiblep)
        val svars0 = DefNewSig.new_static_xov_list(vars, specvars,staticvars)
        val invmapping = vars.zip(svars0)
        val invequiv = invequiv0.mapping_apply_expr(invmapping)
        val invdef = Theorem(invprd.opsym.name+"-def", Seq(Nil, List(invequiv)), Nil, "")
        // EInv and AInv definitions exist only when some established invariant predicate is
        // declared.
        val einvdefs = if (nothingEstablished) Nil else {
          val einvprd = prds.getEInv
          val einvphi = FormulaFct.mk_t_f_conjunction(RGIDefinitions.invariants(dataasmtype, submachines, EstablishedFormulas))
          val einvprdAp = prds.invFma(EstablishedFormulas, threadid, state, nothingEstablished)
          val einvequiv0 = Equiv(einvprdAp, einvphi)
          val (evars, staticevars) = Primitive.detunion_eq(threadid.toList:::state, einvphi.allvars).partition(_.flexiblep)
          val sevars0 = DefNewSig.new_static_xov_list(evars,specvars,staticevars)
          val einvmapping = evars.zip(sevars0)
          val einvequiv = einvequiv0.mapping_apply_expr(einvmapping)
          val ainvprd = prds.getAInv
          // AInv is defined as the conjunction of the EInv and Inv predicate applications, not of
          // their expanded bodies. It therefore only unfolds through the two other definitions.
          val ainvphi = Con(einvprdAp, invprdAp)
          val ainvprdAp = prds.invFma(AllFormulas, threadid, state,nothingEstablished)
          val ainvequiv0 = Equiv(ainvprdAp, ainvphi)
          val (avars, staticavars) = Primitive.detunion_eq(threadid.toList:::state, ainvphi.allvars).partition(_.flexiblep)
          val savars0 = DefNewSig.new_static_xov_list(avars,specvars,staticavars)
          val ainvmapping = avars.zip(savars0)
          val ainvequiv = ainvequiv0.mapping_apply_expr(ainvmapping)
          List(
            Theorem(einvprd.opsym.name+"-def", Seq(Nil, List(einvequiv)), Nil, ""),
            Theorem(ainvprd.opsym.name+"-def", Seq(Nil, List(ainvequiv)), Nil, "")
          )
        }
        // Order is SGuar, Inv, then EInv and AInv if present.
        List(guardef, invdef):::einvdefs
    }

  /**
   * This public overload runs the private worker once for strengthened formulas and, when
   * something is established, also for established and all formulas. Each run adds three theorems
   * (Rely, Guar, Guarh), giving three or nine in total.
   */
  def genConcurrentRGIDefs(simpleGuarantee: Boolean, isReduced: Boolean): List[Theorem] = rgiPrds match {
    case NoRGIprds => Nil
    case prds : RGIprds =>
      val defaultDefs = genConcurrentRGIDefs(StrengthenedFormulas, simpleGuarantee, isReduced)
      val einvdefs =
        if (nothingEstablished) Nil
        else
          genConcurrentRGIDefs(EstablishedFormulas, simpleGuarantee, isReduced) :::
          genConcurrentRGIDefs(AllFormulas, simpleGuarantee, isReduced)
      defaultDefs:::einvdefs
  }

  /**
   * When predicates exist and the option is AllFormulas, each right-hand side is the conjunction
   * of the Established and Strengthened predicate applications. It is not an expansion, which
   * mirrors how AInv is defined.
   */
  private def genConcurrentRGIDefs(rgioption: POFormulasOptions, simpleGuarantee: Boolean, isReduced: Boolean): List[Theorem] = {

    val relyphi = if (rgioption==AllFormulas && rgiPrds.nonEmpty) Con(genRelyfma(EstablishedFormulas),
      genRelyfma(StrengthenedFormulas)) else rely(rgioption)
    val relyequiv0 = Equiv(genRelyfma(rgioption), relyphi)
    val guarphi = if (rgioption==AllFormulas && rgiPrds.nonEmpty) Con(genGuarfma(EstablishedFormulas, simpleGuarantee, isReduced),
      genGuarfma(StrengthenedFormulas, simpleGuarantee, isReduced)) else FormulaFct.mk_t_f_conjunction(guarantee(rgioption, simpleGuarantee, isReduced))
    val guarequiv0 = Equiv(genGuarfma(rgioption, simpleGuarantee, isReduced), guarphi)
    val guarhphi = if (rgioption==AllFormulas && rgiPrds.nonEmpty) Con(genGuarhfma(EstablishedFormulas),
      genGuarhfma(StrengthenedFormulas)) else RGIDefinitions.unquantifiedGuarantee(Some(theThreadid), state, dataasmtype, submachines, rgioption)
    val guarhequiv0 = Equiv(genGuarhfma(rgioption), guarhphi)
    // The variables renamed here are the flexible ones among the thread id, the state and the free
    // variables of the rely and guarantee-h bodies.
    val (vars, staticvars) = Primitive.detunionfold_eq(theThreadid::state, relyphi.allvars, guarhphi.allvars).partition(_.flexiblep)
    val svars0 = DefNewSig.new_static_xov_list(vars, specvars,staticvars)
    // A second list of static variables is made with svars0 also passed as context, so unprimed
    // and primed versions get different static names.
    val svars1 = DefNewSig.new_static_xov_list(vars, specvars,staticvars ++ svars0)
    // Guarantee mapping: x becomes s0 and x' becomes s1. The rely mapping sends x'' to s0 and x'
    // to s1. For example, the guarantee x' = x turns into s1 = s0, and its primed rely form x'' =
    // x' turns into s0 = s1.
    val guarmapping = vars.zip(svars0):::vars.map(Prime).zip(svars1)
    val relymapping = vars.map(Dprime).zip(svars0):::vars.map(Prime).zip(svars1)

    val guarequiv = guarequiv0.mapping_apply_expr(guarmapping)
    val guarhequiv = guarhequiv0.mapping_apply_expr(guarmapping)
    val relyequiv = relyequiv0.mapping_apply_expr(relymapping)

    // The predicates are looked up per option, so each run names its theorems after that option's
    // predicates.
    val relyprd = rgiPrds.getRelyPrd(rgioption, false)
    val guarprd = rgiPrds.getGuarPrd(rgioption, false)
    val guarhprd = rgiPrds.getGuarhPrd(rgioption, false)
    List(
      Theorem(relyprd.opsym.name+"-def", Seq(Nil, List(relyequiv)), Nil, ""),
      Theorem(guarprd.opsym.name+"-def",  Seq(Nil, List(guarequiv)), Nil, ""),
      Theorem(guarhprd.opsym.name+"-def", Seq(Nil, List(guarhequiv)), Nil, "")
    )
  }

  /**
   * This gives the SGuar predicate application when predicates exist, otherwise the expanded
   * pre/post guarantee built below.
   */
  def genPrePostGuarantee : Expr = {
   if (rgiPrds.nonEmpty) rgiPrds.sguarFma(threadid, state) else prePostGuarantee
  }
  /**
    * Simple post-condition quantified by arbitrary tid
    * @return the expression
    */
  private def prePostGuarantee: Expr = {
    // The explicit and the established guarantee are conjoined into one formula.
    val fullguarantee = FormulaFct.mk_t_f_con(dataasmtype.explicitGuarantee, dataasmtype.establishedGuarantee)
    threadid match {
      // Only when the guarantee mentions the thread id is it rewritten. The id is replaced by
      // staticThreadId under a universal quantifier restricted to values different from the
      // current thread, so it constrains every other thread.
      case Some(tid) if fullguarantee.free.contains(tid) =>
        val fullguarTid = fullguarantee.replold(List(tid), List(tid))
        FormulaFct.mk_t_f_all(
          List(staticThreadId),
          FormulaFct.mk_t_f_imp(Neg(Eq(staticThreadId, tid)),
            fullguarTid.repl(List(tid), List(staticThreadId), true)))
      // With no thread id, or a guarantee that does not mention it, the conjunction is returned
      // unchanged.
      case _ => fullguarantee
    }
  }

  def genRelyfma(rgioption: POFormulasOptions, unchVars : List[Xov] = Nil): Expr = {
    if (rgiPrds.nonEmpty) {
      val rely = rgiPrds.relyFma(rgioption, theThreadid, state,nothingEstablished)
      if (rgioption == StrengthenedFormulas) {
        // For strengthened formulas each extra unchanged variable except the thread id adds x'' =
        // x' to the rely predicate application. Duplicates in unchVars are removed first.
        val unchEnv = (Primitive.remove(theThreadid, unchVars)).distinct.map(variable => Eq(variable.dprime_plfma, variable.prime_plfma))
        FormulaFct.mk_t_f_conjunction(rely::unchEnv)
      }
      else rely
    } else rely(rgioption, unchVars)
  }

  /**
    * Defines the rely as the related guarantee where we switch primes to handlers.
    * Additionally, unchanged un-owned variables have to be taken into account.
    * The guarantee h' = h is translated within the rely h'' = h'
    * @param option
    * @return the expression
    */
  def rely(option: POFormulasOptions, unchVars : List[Xov] = Nil) : Expr = {
    // get all additional variables that are not allowed to change (except the state)
    val unchEnv = option match {
      // Established formulas get no frame equations.
      case EstablishedFormulas => Nil
      // Every other option adds x'' = x' for the thread id and each unchVars entry.
      case _ => (theThreadid::unchVars).distinct.map(variable => Eq(variable.dprime_plfma, variable.prime_plfma))
    }
    // Each guarantee-h conjunct is primed one more time by primeExpr, so h' = h becomes h'' = h'
    // as the doc comment describes.
    val guars = genGuarhfma(option).split_conjunction
    FormulaFct.mk_t_f_conjunction(unchEnv ++ guars.map(primeExpr(_)))
  }

  /**
    * Returns the Guarantee formula for the given options
    * With rgiPredicates, only invokes the generation of the Guar-Def
    * @param rgioption
    * @return
    */
  def genGuarfma(rgioption: POFormulasOptions, simpleGuarantee: Boolean, isReduced: Boolean) : Expr = {
    // With predicates this is just the Guar predicate application; otherwise it is the conjunction
    // of the list built by guarantee.
    if (rgiPrds.nonEmpty) rgiPrds.guarFma(rgioption, theThreadid, state, nothingEstablished) else
      FormulaFct.mk_t_f_conjunction(guarantee(rgioption, simpleGuarantee, isReduced))
  }

  /**
    * The global guarantee is not just
    * union(establishedGuarantee, explicitGuarantee)
    * Instead, the explicit guarantee is limited by
    * the ownership model.
    * Additionally, we need to transform the postcondition to a step relation,
    * e.g. by priming all variables, and we need to translate 'quantified' post
    * conditions by duplicating them
    * @return
    */
  def genGuarfma (declguar : Expr, rgioption: POFormulasOptions, isAxiom: Boolean, simpleGuarantee: Boolean, isReduced: Boolean) : Expr = {
    // TODO: fails if only statvar-version of guarantee stated, but not normal version => need to use static vars if provided guarantee uses static version
    val declGuarFmas = if (rgioption == EstablishedFormulas && !isAxiom) Nil else declguar.split_conjunction
    // The ASM's own guarantee conjuncts are combined with the declared ones using
    // Primitive.detunion.
    val asmGuarFmas = genGuarfma(rgioption, simpleGuarantee, isReduced).split_conjunction
    val guarfmas = Primitive.detunion(asmGuarFmas, declGuarFmas)
    FormulaFct.mk_t_f_conjunction(guarfmas)
  }

  /**
   * The Guarh predicate application when predicates exist; otherwise the unquantified guarantee
   * for the current thread id.
   */
  def genGuarhfma(rgioption: POFormulasOptions): Expr = {
    if (rgiPrds.nonEmpty) rgiPrds.guarhFma(rgioption, theThreadid, state,nothingEstablished) else
      RGIDefinitions.unquantifiedGuarantee(Some(theThreadid), state, dataasmtype, submachines, rgioption)
  }

  def guarantee(option: POFormulasOptions, simpleGuarantee: Boolean, isReduced: Boolean) : List[Expr] = {
    val fullguarantee = RGIDefinitions.unquantifiedGuarantee(threadid, state , dataasmtype, submachines, option)
    // The conjuncts are split into those with the thread id free (guar_tid) and those without it
    // (guar_wo_tid).
    val (guar_tid, guar_wo_tid) = fullguarantee.split_conjunction.partition(_.free.contains(theThreadid))

    // If we take the simple guarantee def, we just substitute freeTid
    // by quantifiedTid; otherwise we quantify over a new Tid and make
    // reasoning about it using the ownership information
    val simpleGuar = FormulaFct.mk_t_f_conjunction(guar_tid).repl(List(theThreadid), List(staticThreadId),true)
    // In the non-simple form the substituted conjuncts sit under an explicit universal over
    // staticThreadId restricted to other threads. The simple form leaves staticThreadId free.
    val quantGuar = if(simpleGuarantee) simpleGuar else
      FormulaFct.mk_t_f_all(List(staticThreadId),
        FormulaFct.mk_t_f_imp(Neg(Eq(staticThreadId, theThreadid)), simpleGuar))
    // in the Concurrent case we need to add an equation that ensures that the TID
    // did not change; implicit for local variables
    // TODO: just some constant function causes trouble here
    val addTidEq = if (isReduced) option!=StrengthenedFormulas else option!=EstablishedFormulas
    // The quantified part always heads the list, and the thread-id equation is merged into the
    // conjuncts without the thread id.
    quantGuar :: Primitive.detunion(guar_wo_tid ,if (addTidEq) List(Equal(Prime(theThreadid), theThreadid)) else Nil)
  }

  def declGuarantee(declguar: Expr, option: POFormulasOptions, simpleGuarantee: Boolean, isReduced: Boolean) : Expr = {
    // Despite its name, this holds the full guarantee list from guarantee, including the
    // quantified conjunct.
    val guar_wo_tid = guarantee(option, simpleGuarantee, isReduced)
    // Declared conjuncts are added except for established formulas.
    FormulaFct.mk_t_f_conjunction(Primitive.detunion(guar_wo_tid, if (option != EstablishedFormulas) declguar.split_conjunction else Nil))
  }

  def genInvfmas(rgioption: POFormulasOptions): List[Expr] = {
    // With predicates the list has a single element, the Inv predicate application for the option;
    // otherwise it has one entry per invariant conjunct.
    if (rgiPrds.nonEmpty) List(rgiPrds.invFma(rgioption, threadid, state,nothingEstablished))
    else RGIDefinitions.invariants(dataasmtype, submachines, rgioption)
  }
}

object RGIDefinitions {
  def invariant(dataasmtype: DataASMType, submachines: List[Machine], poOption: POFormulasOptions) : Expr = FormulaFct.mk_t_f_conjunction(invariants(dataasmtype, submachines, poOption))


  def invariants(dataasmtype: DataASMType, submachines: List[Machine], poOption: POFormulasOptions) : List[Expr] = {
    // Strengthened invariants are included for every option except EstablishedFormulas.
    val inv = if (poOption != EstablishedFormulas) toExprs(dataasmtype.invariantExprs) else Nil
    // Established invariants and submachine invariants are included for every option except
    // StrengthenedFormulas, so AllFormulas gets both groups. Duplicates are dropped by distinct.
    val einv = if (poOption != StrengthenedFormulas)
      toExprs(dataasmtype.establishedInvariantExprs) ++ submachines.flatMap(_.invariants)
    else Nil

    (inv++einv).distinct
  }

  // used for invariant generation with given names
  def invariants(dataasmtype: DataASMType, submachines: List[Machine], poOption: POFormulasOptions, names: List[String]) : List[Expr] = {
    // Names are matched exactly, and an invariant is kept if its name appears in names.
    val namedInvs = namedInvariants(dataasmtype, submachines, poOption)
    namedInvs.filter(names contains _.name).map(_.expr)
  }

  def namedInvariants(dataasmtype: DataASMType, submachines: List[Machine], poOption: POFormulasOptions) : List[NamedExpr] = {
    // Each named invariant's expression is rebuilt from its own conjuncts with mk_t_f_conjunction
    // while keeping the name.
    def filterTF(thms : List[NamedExpr]) = thms map (nexpr => NamedExpr(nexpr.name, FormulaFct.mk_t_f_conjunction(nexpr.expr.split_conjunction)))

    val inv = if (poOption != EstablishedFormulas) filterTF(dataasmtype.invariants) else Nil
    val einv = if (poOption != StrengthenedFormulas)
      filterTF(dataasmtype.establishedInvariants) ++ submachines.flatMap(_.namedInvariants)
    else Nil

    (inv++einv).distinct
  }

  /**
   * Conjunctions are flattened into single conjuncts and literal true conjuncts are dropped.
   */
  private def toExprs(thms: List[Expr]): List[Expr] = thms.flatMap(_.split_conjunction) filter (_ != GlobalSig.true_op)


  /**
   * A user predicate, when present, replaces the raw formula and is applied to the thread id, the
   * owner parameters and their primed copies, in that order.
   */
  def ownerGuarantee(ownershipfield: OwnershipField, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    ownershipfield.predicate match {
      case None => ownerRawGuarantee(ownershipfield, threadid, fullstate, ownersort)
      case Some(predicate) =>
        val ownerPrgVar = ownershipfield.field
        val params = ownerPredicateParams(ownerPrgVar)
        OpAp(predicate, threadid :: (params ++ params.map(_.prime_plfma)))
    }
  }

  def ownerRawGuarantee(ownershipfield: OwnershipField, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    val owner = ownershipfield.field
    // Free variables of the owner expression that are not state variables get universally
    // quantified by the final step.
    val freeowner = Primitive.detdifference_eq(owner.free, fullstate)
    val powner = owner.prime_plfma
    // There are three cases on owner.delta before and after the step. Both hold:
    // ownersort.rely(tid, owner, owner') must hold. Only the pre-state holds: owner must not be
    // readp for tid. Only the post-state holds: owner' must not be readp for tid.
    val phi = FormulaFct.mk_t_f_conjunction(List(
      FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(owner.delta, powner.delta) , OpAp(ownersort.rely, List(threadid, owner, powner))),
      FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(owner.delta, FormulaFct.mk_t_f_neg(powner.delta)) , FormulaFct.mk_t_f_neg(OpAp(ownersort.readp, List(owner, threadid)))),
      FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_neg(owner.delta), powner.delta) , FormulaFct.mk_t_f_neg(OpAp(ownersort.readp, List(powner, threadid))))
    ))
    FormulaFct.mk_t_f_all(freeowner, phi)
  }

  def owneeGuarantee(owned: ExprOwnedBy, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    owned.predicate match {
      case None => owneeRawGuarantee(owned, threadid, fullstate, ownersort)
      case Some(predicate) =>
        val ownerPrgVar = owned.owner
        val params = ownerPredicateParams(ownerPrgVar)
        // The predicate takes the thread id, the owner parameters, their primed copies, then the
        // guarded state and its primed copy.
        OpAp(predicate, threadid :: (params ++ params.map(_.prime_plfma) ++ List(owned.guardedstate, owned.guardedstate.prime_plfma)))
    }
  }

  def owneeRawGuarantee(owned: ExprOwnedBy, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    val preconditions = FormulaFct.mk_t_f_conjunction(owneeRawGuaranteePres(owned, threadid, ownersort))
    // Beyond the primed preconditions, the raw ownee guarantee also requires the ownee to be
    // unchanged (ownee' = ownee).
    val postconditions = FormulaFct.mk_t_f_conjunction(owneeRawGuaranteePosts(owned, threadid, ownersort) :+ Eq(owned.ownee.prime_plfma, owned.ownee))

    val owneeAdditionalFree = Primitive.detdifference_eq(owned.ownee.free, fullstate)
    val flexibleAdditionalFree = owneeAdditionalFree.filter(_.flexiblep)
    // Non-state variables of the ownee may be quantified only if they are static. A flexible one
    // raises a Typeerror naming the variables.
    if (flexibleAdditionalFree.nonEmpty)
      throw Typeerror(xformat("Internal error: found flexible non-state variables ~A while constructing ownee guarantee formula!", flexibleAdditionalFree))

    FormulaFct.mk_t_f_all(owneeAdditionalFree, FormulaFct.mk_t_f_imp(preconditions, postconditions))
  }

  def owneeRawGuarantee(guardedState: Xov, owneds: List[ExprOwnedBy], threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    owneds match {
      // An empty list gives true, and a single entry gives the plain ownee guarantee.
      case List() => GlobalSig.true_op
      case List(owned) => owneeRawGuarantee(owned, threadid, fullstate, ownersort)
      // Two or more entries that all share the head's depth give true.
      case owned :: otherOwneds if otherOwneds.forall(x => x.depth == owned.depth) => GlobalSig.true_op
      case _ =>
        // All remaining entries must guard the same state as guardedState, which the assertion
        // checks.
        assert(owneds.forall(_.guardedstate == guardedState))
        // Each entry contributes a sustain implication that has no ownee equation; it is
        // quantified over the owner's non-state free variables.
        val ownershipSustains = owneds.map(owned => {
          val pre = FormulaFct.mk_t_f_conjunction(owneeRawGuaranteePres(owned, threadid, ownersort))
          val post = FormulaFct.mk_t_f_conjunction(owneeRawGuaranteePosts(owned, threadid, ownersort))
          val ownerAdditionalFree = Primitive.detdifference_eq(owned.owner.free, fullstate)

          FormulaFct.mk_t_f_all(ownerAdditionalFree, FormulaFct.mk_t_f_imp(pre, post))
        })
        val allOwneds = owneds.map(owneeRawGuaranteeAllOwned(_, threadid, fullstate, ownersort))
        // The guarded state stays unchanged whenever every entry satisfies the
        // defined-and-readable condition from owneeRawGuaranteeAllOwned.
        val ownedStateSustains = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(allOwneds), Eq(guardedState.prime_plfma, guardedState))
        FormulaFct.mk_t_f_conjunction(ownershipSustains :+ ownedStateSustains)
    }
  }

  def owneeRawGuarantee(ownershipTree: OwnershipTree, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    ownershipTree match {
      // A root node adds no formula of its own and only conjoins its subtrees' guarantees.
      case _ : ExprOwnershipRoot =>
        val subOwnerships = ownershipTree.subOwnerships.toList
        val subOwneeGuarantees = subOwnerships.map(owneeRawGuarantee(_, threadid, fullstate, ownersort))
        FormulaFct.mk_t_f_conjunction(subOwneeGuarantees)
      case ownershipTree : ExprOwnershipTree =>
        val subOwnerships = ownershipTree.subOwnerships.toList
        val subOwneeGuarantees = subOwnerships.map(owneeRawGuarantee(_, threadid, fullstate, ownersort))

        // A leaf node uses the single-ownee form, which includes ownee' = ownee.
        if (subOwnerships.isEmpty) owneeRawGuarantee(ownershipTree.ownedExpr, threadid, fullstate, ownersort)
        else {
          val ownedExpr = ownershipTree.ownedExpr

          val pre = FormulaFct.mk_t_f_conjunction(owneeRawGuaranteePres(ownedExpr, threadid, ownersort))
          val post = FormulaFct.mk_t_f_conjunction(owneeRawGuaranteePosts(ownedExpr, threadid, ownersort))
          val ownerAdditionalFree = Primitive.detdifference_eq(ownedExpr.owner.free, fullstate)

          val ownershipSustains = FormulaFct.mk_t_f_all(ownerAdditionalFree, FormulaFct.mk_t_f_imp(pre, post))
          // An inner node also requires its root to stay unchanged when every ownership in
          // allOwnerships is defined and readable for the thread. This is conjoined after the
          // subtree guarantees and the node's own sustain implication.
          val allOwneds = ownershipTree.allOwnerships.map(owneeRawGuaranteeAllOwned(_, threadid, fullstate, ownersort))
          val ownedStateSustains = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(allOwneds), Eq(ownershipTree.root.prime_plfma, ownershipTree.root))
          FormulaFct.mk_t_f_conjunction(subOwneeGuarantees :+ FormulaFct.mk_t_f_con(ownershipSustains, ownedStateSustains))
        }
    }
  }

  /**
   * The preconditions are owner.delta, readp(owner, tid) and ownee.delta; owneeRawGuaranteePosts
   * lists the same three in primed form.
   */
  private def owneeRawGuaranteePres(owned: ExprOwnedBy, threadid: Xov, ownersort: OwnerSort): List[Expr] = {
    List(
      owned.owner.delta,
      OpAp(ownersort.readp, List(owned.owner, threadid)),
      owned.ownee.delta
    )
  }

  private def owneeRawGuaranteePosts(owned: ExprOwnedBy, threadid: Xov, ownersort: OwnerSort): List[Expr] = {
    List(
      owned.owner.delta.prime_plfma,
      OpAp(ownersort.readp, List(owned.owner.prime_plfma, threadid)),
      owned.ownee.delta.prime_plfma
    )
  }

  private def owneeRawGuaranteeAllOwned(owned: ExprOwnedBy, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    val delta = FormulaFct.mk_t_f_con(owned.owner.delta, owned.ownee.delta)
    // Whenever owner and ownee both satisfy delta, the owner must be readp for the thread.
    val definedOwned = FormulaFct.mk_t_f_imp(delta, OpAp(ownersort.readp, List(owned.owner, threadid)))
    val ownerAdditionalFree = Primitive.detdifference_eq(owned.owner.free, fullstate)
    FormulaFct.mk_t_f_all(ownerAdditionalFree, definedOwned)
  }

  def asmGuarantee(owned: ASMOwnedBy1, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    owned.predicate match {
      case None => asmRawGuarantee(owned.guardedstate, owned.owner, threadid, fullstate, ownersort)
      case Some(predicate) =>
        val ownerPrgVar = owned.owner
        val params = ownerPredicateParams(ownerPrgVar)
        // Unlike the ownee form, the guarded state here is a list, so all its variables and then
        // all their primed copies follow the owner parameters.
        OpAp(predicate, threadid :: (params ++ params.map(_.prime_plfma) ++ (owned.guardedstate ++ owned.guardedstate.map(_.prime_plfma))))
    }
  }

  def asmRawGuarantee(ownedstate: List[Xov], owner: Expr, threadid: Xov, fullstate: List[Xov], ownersort: OwnerSort): Expr = {
    val preconditions = FormulaFct.mk_t_f_conjunction(List(
      owner.delta,
      OpAp(ownersort.readp, List(owner, threadid))))
    // One equation v' = v is built for each owned state variable, conjoined.
    val postconditions = Exprfuns.mk_t_f_con_equation(ownedstate.map(_.prime_plfma), ownedstate)

    val ownedstateAdditionalFree = Primitive.detdifference_eq(ownedstate, fullstate)
    // Every owned state variable must belong to fullstate, so no quantifier is added.
    assert(ownedstateAdditionalFree.isEmpty) // variables that appear inside drags and are no globals?

    FormulaFct.mk_t_f_imp(preconditions, postconditions)
  }

  def rely(dataasm: DataASMSpec7): Expr = {
    val rgiPrds = RGIprds.genRGIprds(dataasm.name,
      dataasm.options,
      dataasm.threadid,
      dataasm.globalFullStateWithoutTid)

    // Nothing counts as established when there are no predicates or when the EInv predicate is not
    // among the signature's commented operations.
    val nothingEstablished = rgiPrds.isEmpty || !dataasm.csignature.opcommentlist.exists(_._1 == rgiPrds.getEInv)
    val rgiDefs = new RGIDefinitions(dataasm.threadid, dataasm.globalFullStateWithoutTid,
      dataasm.dataasmtype, dataasm.submachines, dataasm.specsignature.varlist, rgiPrds, nothingEstablished)

    // The rely is built for AllFormulas, so both the established and the strengthened parts are
    // covered.
    rgiDefs.genRelyfma(AllFormulas)
  }

  def guarantee(dataasm: DataASMSpec7): Expr = {
    val rgiPrds = RGIprds.genRGIprds(dataasm.name,
      dataasm.options,
      dataasm.threadid,
      dataasm.globalFullStateWithoutTid)

    val nothingEstablished = rgiPrds.isEmpty || !dataasm.csignature.opcommentlist.exists(_._1 == rgiPrds.getEInv)
    val rgiDefs = new RGIDefinitions(dataasm.threadid, dataasm.globalFullStateWithoutTid,
      dataasm.dataasmtype, dataasm.submachines, dataasm.specsignature.varlist, rgiPrds, nothingEstablished)

    // This uses the quantified, non-reduced guarantee form for AllFormulas.
    rgiDefs.genGuarfma(AllFormulas, simpleGuarantee=false, isReduced=false)
  }

  def unquantifiedGuarantee(dataasm: DataASMSpec7): Expr = unquantifiedGuarantee(dataasm.threadid, dataasm.globalFullStateWithoutTid, dataasm.dataasmtype, dataasm.submachines, AllFormulas)

  def unquantifiedGuarantee(dataasm: Machine) : Expr = unquantifiedGuarantee(dataasm.threadid, dataasm.globalFullStateWithoutTid, dataasm.dataasmtype, dataasm.submachines, AllFormulas)

  /**
    * Not quantified properly, but unprimed versions verify automatically
    * @return
    */
  def unquantifiedGuarantee(threadid: Option[Xov], fullstate:List[Xov], dataasmtype: DataASMType, submachines: List[Machine], option: POFormulasOptions) : Expr = {
    // The explicit guarantee is turned into a step formula unless only established formulas are
    // wanted, in which case true stands in its place.
    val stepGuarantee = if (option != EstablishedFormulas) DataASMType.toStepFormula(dataasmtype.explicitGuarantee, threadid) else GlobalSig.true_op
    // Symmetrically, the established guarantee is included unless only strengthened formulas are
    // wanted.
    val stepEstablishedGuarantee = if (option != StrengthenedFormulas) DataASMType.toStepFormula(dataasmtype.establishedGuarantee,threadid) else GlobalSig.true_op
    dataasmtype match {
      case ConcurrentDataASM(_, _, _, _, _, _, _, _, _, ownersort, ownershipfields, ownershiphierarchy, _, asmownershiphierarchy, invariantexpressions, establishedInvariantExpressions) =>
        // Ownership-dependent Guarantees
        val ownershipGuarantees = {
          // Ownership clauses belong to the strengthened side and are skipped for established
          // formulas.
          if (option == EstablishedFormulas) Nil else ownersort match {
            case None =>
              // An ASM without an owner sort must declare no ownership fields or hierarchy.
              assert(ownershipfields.isEmpty && ownershiphierarchy.isEmpty) // other diagnostics?
              Nil
            case Some(ownersort) =>
              // threadid.get throws when no thread id exists, so concurrent ASMs with an owner
              // sort need one.
              val ownerguars = ownershipfields.map(ownerGuarantee(_, threadid.get, fullstate, ownersort)) ++
                ownershiphierarchy.map(owneeGuarantee(_, threadid.get, fullstate, ownersort)) ++
                asmownershiphierarchy.map(asmGuarantee(_, threadid.get, fullstate, ownersort))

              // Implications with the same premise are merged into one. For example, A -> B and A
              // -> (B /\ C) become A -> (B /\ C), with distinct conjuncts. An implication that is
              // not a binary imp application raises Brancherror.
              val (imps, rest) = ownerguars.partition(_.impp)
              val mergedimps = imps.map(_ match {case Ap(fct, List(lhs, rhs)) if GlobalSig.imp_op == fct => (lhs, rhs) case _ => throw Brancherror()}).groupBy(_._1).map({case (lhs, rhss) =>
                val conjuncts = rhss.map(x => x._2).flatMap(_.split_conjunction)
                FormulaFct.mk_t_f_imp(lhs, FormulaFct.mk_t_f_conjunction(conjuncts.distinct))}).toList

              rest ++ mergedimps
          }
        }

        // Invariant Guarantees (necessary because variables can be in invariants and the asm-ownership-model
        // but not need to be in ownership or not even have an explicit owner at all)
        val invariantExprs = {
          if (option == EstablishedFormulas) Nil else {
            // Each invariant expression without quantified variables, strengthened or established,
            // must keep its value across a step (e' = e).
            val unquantifiedInvExprs = (invariantexpressions ++ establishedInvariantExpressions).filter(_.quantified.isEmpty)
            unquantifiedInvExprs.map(expr => Eq(expr.expr.prime_plfma, expr.expr))
          }
        }

        // add guarantees of submachines
        val submachineGuarantees = if (option!=StrengthenedFormulas) submachines.map(submachine => DataASMType.toStepFormula(submachine.unquantifiedGuarantee, threadid)) else Nil
        val guars = stepGuarantee::stepEstablishedGuarantee::ownershipGuarantees ++ invariantExprs ++ submachineGuarantees
        // All parts are flattened into conjuncts and deduplicated before being conjoined.
        val conjuncts = guars.flatMap(_.split_conjunction).distinct

        FormulaFct.mk_t_f_conjunction(conjuncts)
      // Sequential ASMs get only the two step guarantees, with no ownership, invariant or
      // submachine clauses.
      case _ : SequentialDataASM => FormulaFct.mk_t_f_con(stepGuarantee, stepEstablishedGuarantee)
    }
  }

}
