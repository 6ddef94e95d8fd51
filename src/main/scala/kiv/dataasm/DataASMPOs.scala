package kiv.dataasm

import kiv.expr.{ExceptionSpecification, Expr, FormulaFct, OpExceptionSpecification, Rgbox0, Sdiae}
import kiv.prog.{AuxiliaryOperation0, Opdeclaration0, ProgConstrs, RecoveryOperation}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.spec.{DataASMSpec7, Theorem}
import kiv.spec.DataASMOptions.SimpleGuarantee
import kiv.util.Primitive

/**
 * The proof obligations of a data ASM and the definitions of its RGI predicates (see
 * RGIDefinitions; they exist if the predicate Inv-NAME of the ASM NAME is declared).
 *
 * A sequential operation (every operation of a sequential ASM; the initialization and the
 * operations outside the concurrent part of a concurrent one) has the obligation "inv-OP": its
 * precondition and the invariants imply that a call terminates (strong diamond, as the sequential
 * refinement obligations) in a state where its postcondition and the invariants hold, and the
 * invariants hold when it throws an exception of its contract. The initialization assumes its
 * restriction instead of the invariants; an auxiliary operation keeps the invariants named in its
 * declaration (all with an empty list), or none without "with invariants". An operation without
 * contract in an ASM without invariants has none. The recovery has no obligation here (its
 * crash conditions are those of a refinement, see RecoveryPO).
 *
 * A concurrent operation has the obligation "rg-OP" (the name a refinement of the ASM looks for):
 * under its precondition and the invariants, the call keeps the guarantee of the ASM and its
 * contract's guarantee, and the invariants, while the environment keeps the rely (and leaves
 * the flexible parameters unchanged), and ends in its postcondition.
 */
object DataASMPOs {

  /** The RGI definitions of the ASM (whose declarations come from a reduction if isReduced). */
  def rgidefinitions(dataasm: DataASMSpec7, isReduced: Boolean): List[Theorem] =
    GlobalSig.withCurrentSig(dataasm.specsignature)(rgidefs(dataasm).genRGIDefs(isReduced, dataasm.options))

  /** The proof obligations of the ASM (see above). */
  def obligations(dataasm: DataASMSpec7, isReduced: Boolean): List[Theorem] =
    GlobalSig.withCurrentSig(dataasm.specsignature) {
      val rgi = rgidefs(dataasm)
      val (sequential, concurrent) = ProofObligations.split_sequential_concurrent(dataasm.opdecls, dataasm.dataasmtype,
        dataasm.initproc, dataasm.crash.recoveryproc)
      sequential.flatMap(sequentialPO(dataasm, rgi, _)) ++
        concurrent.map(concurrentPO(dataasm, rgi, _, dataasm.options.contains(SimpleGuarantee), isReduced))
    }

  private def rgidefs(dataasm: DataASMSpec7): RGIDefinitions = {
    val state = dataasm.globalFullStateWithoutTid
    val rgiPrds = RGIprds.genRGIprds(dataasm.name, dataasm.options, dataasm.threadid, state)
    // as RGIDefinitions.rely: established definitions exist only if the EInv predicate is declared
    val nothingEstablished = rgiPrds.isEmpty || !dataasm.csignature.opcommentlist.exists(_._1 == rgiPrds.getEInv)
    new RGIDefinitions(dataasm.threadid, state, dataasm.dataasmtype, dataasm.submachines,
      dataasm.specsignature.varlist, rgiPrds, nothingEstablished)
  }

  private def call(decl: Opdeclaration0) = {
    val fpl = decl.declprocdecl.fpl
    ProgConstrs.mkcall(decl.declprocdecl.proc, ProgConstrs.mkapl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams))
  }

  private def sequentialPO(dataasm: DataASMSpec7, rgi: RGIDefinitions, decl: Opdeclaration0): List[Theorem] = {
    val (assumed, kept) = decl.decltype match {
      case _: RecoveryOperation => (Nil, Nil)
      case AuxiliaryOperation0(false, _, _) => (Nil, Nil)
      case AuxiliaryOperation0(true, names, _) if names.nonEmpty =>
        val invs = RGIDefinitions.invariants(dataasm.dataasmtype, dataasm.submachines, AllFormulas, names)
        (invs, invs)
      case _ => (rgi.genInvfmas(AllFormulas), rgi.genInvfmas(StrengthenedFormulas))
    }
    val post = decl.contract.map(_.post).getOrElse(GlobalSig.true_op)
    if (decl.decltype.isInstanceOf[RecoveryOperation] || (kept.isEmpty && decl.contract.isEmpty)) Nil
    else {
      val inv = FormulaFct.mk_t_f_conjunction(kept)
      val ant = if (decl.decltype.isInitialization()) List(decl.pre, dataasm.initproc.restriction) else decl.pre :: assumed
      val exceptions = decl.contract.toList.flatMap(_.throws).map(e => OpExceptionSpecification(e.op, FormulaFct.mk_t_f_con(inv, e.fma)))
      val fma = Sdiae(call(decl), FormulaFct.mk_t_f_con(inv, post), exceptions ++ ExceptionSpecification.default_dia)
      val seq = MakeStaticSeq.static_seq_specvars(Seq(ant.filter(_ != GlobalSig.true_op), List(fma)), dataasm.specsignature.varlist)
      List(Theorem("inv-" + decl.declname, seq, Nil, ""))
    }
  }

  private def concurrentPO(dataasm: DataASMSpec7, rgi: RGIDefinitions, decl: Opdeclaration0,
                           simpleGuarantee: Boolean, isReduced: Boolean): Theorem = {
    val fpl = decl.declprocdecl.fpl
    val state = dataasm.globalFullState
    val params = Primitive.detdifference_eq(fpl.allparams, state).filter(_.flexiblep)
    val contract = decl.contract
    val rely = rgi.genRelyfma(AllFormulas, params)
    val guar = rgi.genGuarfma(contract.map(_.guar).getOrElse(GlobalSig.true_op), AllFormulas, false, simpleGuarantee, isReduced)
    val invs = rgi.genInvfmas(AllFormulas)
    val post = contract.map(_.post).getOrElse(GlobalSig.true_op)
    val rgfma = Rgbox0(Primitive.detunion_eq(state, fpl.allparams), rely, guar, FormulaFct.mk_t_f_conjunction(invs), call(decl),
      post, ExceptionSpecification.default_dia)
    Theorem("rg-" + decl.declname, Seq((decl.pre :: invs).filter(_ != GlobalSig.true_op), List(rgfma)), Nil, "")
  }
}
