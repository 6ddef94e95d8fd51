/*
 * Builds, from one protocol automaton specification, the theorems that define its operators (init,
 * step, local step, pre, lstepf, gstepf, pcstepf, invariants, rely) and the proof obligations that
 * must be proved about them. generateDeclAxioms walks the program of each labelled declaration
 * into AxiomData records, turns those into axioms, and returns StepData records and a map of
 * post-conditions. generateProofObligations then combines that StepData with label invariants and
 * assertions to emit step, stability (Owicki-Gries without a rely, rely-guarantee with one),
 * definedness and init obligations. Throughout, substSel rewrites state variables into selector
 * applications on a global state term and a local state term, and stateXovUpdate builds the
 * matching setter terms. The mutable ref_ fields are filled only as side effects of
 * generateProofObligations and generateLStepAxiom, so anything reading them must run after those
 * calls.
 */
package kiv.automaton

import kiv.expr._
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.signature.GlobalSig
import kiv.spec.Theorem
import kiv.util._
import collection.mutable
import kiv.automaton.AutomatonSpecUtils._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.FunctionModification
import kiv.util.Primitive._
import kiv.signature.GlobalSig.{true_op, false_op}
import kiv.util.ScalaExtensions._
import kiv.util.{StringFct, Typeerror}
import scala.collection.mutable.HashMap
import kiv.automaton.AutomatonSpecUtils.{progNextLabels, simpleProgp}
import kiv.expr.{ExceptionSpecification, Expr, FormulaFct, OpXovConstrs, PAp, PExpr, Xov}
import kiv.expr.ExprConstrs.{mkdia, mkopap}
import kiv.expr.Exprfuns.{mkcon, mkeq, mkimp}
import kiv.printer.Prettyprint.xpp
import kiv.proof.TreeConstrs.mkseq
import kiv.util.Primitive.detdifference_eq
import kiv.util.Typeerror
import kiv.expr.OpXovConstrs._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{Primitive, Typeerror}
import scala.language.postfixOps
import kiv.printer.Prettyprint
import Primitive.detunion
import AutomatonSpecUtils._
import kiv.util.Primitive.{detdifference_eq, detintersection_eq}

/**
 * The constructor supplies every operator and variable that the generated formulas mention. a, gs,
 * ls and pcVar are the action, global state, local state and program counter variables that appear
 * free in almost every theorem. threadid is the thread identifier variable, and tau is the action
 * used for internal steps. optrely, when present, pairs a rely formula over gstatevars, their "0"
 * copies and threadid with the operator that names that rely.
 */
class TheoremGeneratorEnv(private val gstatevars: List[Xov],
                          localvars: List[Xov],
                          private val lstatevars: List[Xov],
                          private val optrely: Option[(Expr, Op)],
                          private val initpred: Expr,
                          private val options: List[AutomatonOption],
                          private val subspecDecls: List[Anydeclaration],
                          private val actionType : Type,
                          private val gstateType: Type,
                          private val lstateType: Type,
                          private val pcType: Type,
                          private val stateOp: Op,
                          private val initOp: Op,
                          private val stepOp: Op,
                          private val lstepOp: Op,
                          private val ginvOp: Op,
                          private val linvOp: Op,
                          private val invOp: Op,
                          private val preOp: Op,
                          private val gstepfOp: Op,
                          private val lstepfOp: Op,
                          private val pcstepfOp: Op,
                          private val threadid: Xov,
                          private val tau: InstOp,
                          private val a: Xov,
                          private val gs: Xov,
                          private val ls: Xov,
                          private val pcVar: Xov,
                          gstateConstrSym: Symbol,
                          lstateConstrSym: Symbol)
{

  /**
   * For every global state variable this makes a copy whose name has "0" appended, for example x
   * gives x0. The copies exist only when a rely formula is given. substRely maps them to selectors
   * on the post-state, and the rely-reflexive obligation maps them back to the original variables.
   */
  val gstatevars0: List[Xov] =
    if (optrely.isEmpty) List()
    else gstatevars.map(xov =>
      OpXovConstrs.mkxov(Symbol(xov.xovsym.name + "0")))

  /**
   * Applies the local state constructor to one term per local state variable. The terms must
   * follow the order and types of lstatevars, because mklsOp's type is built from that list. It is
   * used when ExpandStateAutomatonOption spells the local state out as a constructor term instead
   * of the variable ls.
   */
  def mklsAp(lsvars: List[Expr]): Expr =
    ExprConstrs.mkopap(mklsOp, lsvars)

  /**
   * This is the global counterpart of mklsAp. Its argument list must line up with gstatevars,
   * whose types make up mkgsOp's signature.
   */
  def mkgsAp(gsvars: List[Expr]): Expr =
    ExprConstrs.mkopap(mkgsOp, gsvars)

  /**
   * tidSel(ls) is the thread identifier stored in a local state. It is used to tell whether two
   * local states belong to different threads, and to replace threadid inside actions (see
   * substTid).
   */
  val tidSel = OpXovConstrs.makeop(
    AutomatonSpecUtils.mkSelSym(threadid.xovsym),
    Type.mkfuntype(List(lstateType), threadid.typ)
  )

  /**
   * The numbered copies of the state and program counter variables are built by appending "0" or
   * "1" to a symbol name. In every formula here, the plain variable denotes the state before a
   * step and the "0" copy the state after it. The "1" copies stand for the post-state of the
   * stepping thread in mkLInvOtherStepTheorem.
   */
  val threadid0 = OpXovConstrs.mkxov(Symbol(threadid.xovsym.name + "0"))
  val gs0 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.gstateVarSym.name + "0"))
  val gs1 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.gstateVarSym.name + "1"))
  val ls0 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.lstateVarSym.name + "0"))
  val ls1 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.lstateVarSym.name + "1"))
  val pcVar0 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.pcVarSym.name + "0"))
  val pcVar1 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.pcVarSym.name + "1"))
  val lsf = OpXovConstrs.mkxov(AutomatonSpecUtils.lstatefVarSym)
  val lsf0 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.lstatefVarSym.name + "0"))
  val pcf = OpXovConstrs.mkxov(AutomatonSpecUtils.pcfVarSym)
  val pcf0 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.pcfVarSym.name + "0"))
  val s0 = OpXovConstrs.mkxov(Symbol(AutomatonSpecUtils.stateVarSym.name + "0"))
  /**
   * Local variables come first, then global state variables. The list is used to strip state
   * variables from parameter lists, so that only genuine operation inputs remain.
   */
  val allstatevars = localvars ::: gstatevars
  /**
   * The constructor types are derived from lstatevars and gstatevars in order. Every mklsAp and
   * mkgsAp call therefore has to pass its arguments in that same order.
   */
  val mklsOp = OpXovConstrs.makeop(lstateConstrSym, Type.mkfuntype(lstatevars.map(x => x.typ), ls.typ))
  val mkgsOp = OpXovConstrs.makeop(gstateConstrSym, Type.mkfuntype(gstatevars.map(x => x.typ), gs.typ))
  /**
   * Holds the free variables of the rely formula, or Nil without a rely. substRely maps each of
   * them to a term and rejects any variable that is not a global state variable, one of its "0"
   * copies, or threadid.
   */
  val xovli_rely: List[Xov] = if (optrely.nonEmpty) optrely.get._1.free else Nil

  /**
   * These three fields stay unset until filled. ref_ginvExpr and ref_linvMap are assigned inside
   * generateProofObligations, and ref_lstepExpr inside generateLStepAxiom.
   */
  var ref_ginvExpr: Expr = _
  var ref_linvMap: Map[String, Expr] = _
  var ref_lstepExpr: Expr = _

  // program counter constant for the given label
  private def mkpc(label: String): Expr = OpXovConstrs.makeop(Symbol(label), pcType).toInstOp

  /**
   * The four helpers apply pre, lstepf, gstepf and pcstepf with the fixed argument order (global
   * state, local state, pc, action). Every axiom and obligation builds these applications through
   * them, so that order is defined in one place only.
   */
  def preAp(gsExpr: Expr, lsExpr: Expr, pcExpr: Expr, action: Expr): Expr =
    ExprConstrs.mkopap(preOp, List(gsExpr, lsExpr, pcExpr, action))

  def lstepfAp(gsExpr: Expr, lsExpr: Expr, pcExpr: Expr, action: Expr): Expr =
    ExprConstrs.mkopap(lstepfOp, List(gsExpr, lsExpr, pcExpr, action))

  def gstepfAp(gsExpr: Expr, lsExpr: Expr, pcExpr: Expr, action: Expr): Expr =
    ExprConstrs.mkopap(gstepfOp, List(gsExpr, lsExpr, pcExpr, action))

  def pcstepfAp(gsExpr: Expr, lsExpr: Expr, pcExpr: Expr, action: Expr): Expr =
    ExprConstrs.mkopap(pcstepfOp, List(gsExpr, lsExpr, pcExpr, action))

  /**
   * Given all that data, generate all proof obligations and
   * return them as a list of theorems in sequent representation.
   */
  def generateProofObligations(
                               labinvariants: List[(List[String], Expr)],
                               assertionByLabel: Map[String, Expr],
                               stepDataList: List[StepData],
                               internalLabels: List[String],
                               definednessByLabel: List[LabelDelta],
                               postMap: Map[(String, String), Expr]
                             ): List[Theorem] =
  {
    /* schematic overview over the protocol automaton:
    +------------------+------------------------------+------------
    | INVARIANT LABELS |          LABEL L             |   LABEL M
    +------------------+------------------------------+-------------
                       ^                              ^
                       |                              |
                       |   assertion[L]               | assertion[M]
    psi[L]                                            | psi[M]
    phi[L]             |                              |            (=psi[L] + GINV + assertion[L])
    GINV               |                              |

     pre[L] ->       step[L_M]         ->
    psi[L](gs.ls.pc) -------> --- phi[M](gs', ls', M)
    phi[L](gs.ls.pc) ----------------->
      (this is the post-condition for step L_M)      |
    */

    val (ginvList, linvList) = labinvariants.partition(_._1.isEmpty)
    // Entries with an empty label list count as global invariants. They are conjoined into a
    // single formula, which is also published through ref_ginvExpr.
    val ginvExpr = FormulaFct.mk_t_f_conjunction(ginvList.map(_._2))
    ref_ginvExpr = ginvExpr

    // Builds a map from each label to its local invariants. An invariant listed under several
    // labels is added to each of them, and foldRight keeps the input order within a label.
    // Example: [([L],I1), ([L,M],I2)] gives L -> [I1, I2] and M -> [I2].
    val linvListMap = linvList.foldRight(Map[String, List[Expr]]()) { case ((labels, invariant),
    currMap) => {
      val newKeys = labels.map(lab => lab -> (invariant :: currMap.getOrElse(lab, List[Expr]())))
      currMap ++ newKeys
    }
    }

    // An internal label counts as inlined when it contains an underscore; duplicates are removed.
    val inlinedLabels = internalLabels.filter(_.contains('_')).distinct

    // Labels that have an assertion but no local invariant get an empty list, so they still appear
    // in psiMap and phiMap. Each inlined label inherits the invariants of the label after its last
    // underscore, so "x_L3" takes those of "L3". Because the inlined entries are appended last,
    // they override any earlier entry for the same key.
    val missingLabs = Primitive.detdifference(assertionByLabel.keySet.toList, linvListMap.keySet.toList)
    val linvListMap0 = linvListMap ++ (missingLabs.map(_ -> List[Expr]()) ::: inlinedLabels.map(lab => lab -> linvListMap.getOrElse(lab.split('_').last, List[Expr]())))

    // psi for a label is its assertion (true when it has none) conjoined with its local
    // invariants. It is still stated over plain state variables and only later rewritten to
    // selectors.
    val psiMap: Map[String, Expr] = linvListMap0.map(elem => elem._1 -> FormulaFct.mk_t_f_conjunction(assertionByLabel.getOrElse(elem._1, GlobalSig.true_op) :: elem._2))

    // The published map holds psi, the version without the global invariant.
    ref_linvMap = psiMap

    // phi extends psi with the global invariant. It is used where both invariants must hold for
    // the running thread, whereas psi is used where only the label-local part has to be stable.
    val phiMap: Map[String, Expr] = linvListMap0.map(elem =>
      elem._1 -> FormulaFct.mk_t_f_conjunction(assertionByLabel.getOrElse(elem._1, GlobalSig.true_op) :: ginvExpr :: elem._2)
    )

    // These closures rewrite state variables to selectors on the given state terms, so one
    // invariant can be stated for the pre-state, the post-state or another thread's state. psi and
    // phi use Map.apply, so every label named by step data must be a key of linvListMap0, or the
    // lookup throws.
    val ginv = (gsExpr: Expr) => substSel(ginvExpr, Nil, ls, gsExpr)
    val psi = (label: String, gsExpr: Expr, lsExpr: Expr) => substSel(psiMap(label), Nil, lsExpr, gsExpr)
    val phi = (label: String, gsExpr: Expr, lsExpr: Expr) => substSel(phiMap(label), Nil, lsExpr, gsExpr)
    // State variables in each delta formula become selectors on ls and gs. The free variables of
    // the delta's action are left alone, so they stay tied to the action term.
    val labelDeltas = definednessByLabel.map(delta => {
      val substDelta = substSel(delta.deltaExprs, delta.action.free, ls, gs)
      LabelDelta(delta.label, delta.action, substDelta)
    })

    //Now we calculate some data which stays constant in all these methods
    val stableLabels = Primitive.detdifference(phiMap.keySet.toList, inlinedLabels).distinct.sortBy(s => s)

    //Now generate the different POs for each protocol automaton edge
    val sequentialPOs = generateStepPOs(stepDataList, ginv, phi, postMap)
    // With NoDefinednessAutomatonOption, no definedness obligations are produced at all.
    val deltaPOs = if (options.contains(NoDefinednessAutomatonOption)) Nil else
      generateDeltaPOs(stableLabels, stepDataList, ginv, phi, labelDeltas)
    // Without a rely, stability is checked pairwise against every step of other threads. With a
    // rely, the rely formula must first be reflexive under the global invariant. That is obtained
    // by substituting every "0" copy by its unprimed variable, so the post-state equals the
    // pre-state.
    val parallelPOs = if (optrely.isEmpty) generateOwickiGriesPOs(stableLabels, stepDataList, ginv, psi) else {
      val relyReflSuc = optrely.get._1.subst(gstatevars0, gstatevars, true, false)
      val relyReflPO = Theorem("rely-reflexive", TreeConstrs.mkseq(List(ginvExpr), List(relyReflSuc)), Nil, "")

      relyReflPO :: generateRelyGuaranteePOs(stableLabels, stepDataList, ginv, psi, phi)
    }

    // The init obligation is skipped only when initpred is exactly true_op. Otherwise it states
    // that the init predicate, together with each thread holding its own id, implies the full
    // invariant on gs, lsf and pcf.
    val initPO = if (initpred == GlobalSig.true_op) Nil else {
      List(Theorem("init-state-inv",
        TreeConstrs.mkseq(List(substInitpred(gs)),
          List(ExprConstrs.mkopap(invOp, List(gs, lsf, pcf)))), Nil, ""))
    }

    // The result lists the init obligation first, then sequential step obligations, then the
    // stability or rely obligations, then the definedness obligations.
    initPO ::: sequentialPOs ::: parallelPOs ::: deltaPOs
  }

  /**
   * Turns a procedure symbol into a theorem name suffix by trimming '#' characters from the right
   * of its name.
   */
  def procToName(p: Proc): String = StringFct.string_right_trim("#", p.procsym.name)

  /**
   * Pairs a label with the action under which its step is taken and the conjunction of definedness
   * formulas for that step.
   */
  case class LabelDelta(label: String, action: Expr, deltaExprs: Expr)

  /**
   * Given all required input for the POs, generate all proof obligations required for normal
   * sequential execution.
   */
  private def generateStepPOs(stepDataList: List[StepData],
                              ginv: Expr => Expr,
                              phi: (String, Expr, Expr) => Expr,
                              postMap: Map[(String, String), Expr]
                             ): List[Theorem] = {

    // This is the local invariant of the single thread threadid, read out of the function-valued
    // states lsf and pcf. Global steps keep it as a hypothesis because they may touch any thread's
    // view of gs.
    val linv_gs_tid = ExprConstrs.mkopap(linvOp, List(gs,
      ExprConstrs.mkap(lsf, List(threadid)),
      ExprConstrs.mkap(pcf, List(threadid))))

    // Each StepData kind yields at most one obligation, named after the label pair or the
    // procedure.
    stepDataList.flatMap {
    // A normal step from label L to M states that phi(L), pre(L) and a pcstepf result equal to M
    // imply phi(M) on the lstepf and gstepf results. Since one label can branch to several next
    // labels, there is one obligation per pair, and the pc equation selects the branch.
    case normal: StepDataNormal =>
      val label = normal.label
      val nextLabel = normal.nextLabel
      val nextgs = gstepfAp(gs, ls, mkpc(label), a)
      val nextls = lstepfAp(gs, ls, mkpc(label), a)
      val nextphi = phi(nextLabel, nextgs,nextls)

      // A post-condition exists only for pairs recorded by a return step. It is rewritten onto the
      // post-states, so it is checked together with phi at the next label.
      val rawpost = postMap.getOrElse((label, nextLabel), GlobalSig.true_op)
      val nextphi_and_post = FormulaFct.mk_t_f_con(nextphi, substSel(rawpost, Nil, nextls, nextgs))

      val stepPO = FormulaFct.mk_t_f_imp(
        FormulaFct.mk_t_f_conjunction(List(phi(label, gs, ls),
          preAp(gs, ls, mkpc(label), a),
          Exprfuns.mkeq(
            pcstepfAp(gs, ls, mkpc(label), a),
            mkpc(nextLabel)))),
        nextphi_and_post)

      // An obligation is dropped only when the builders reduced it to the literal true_op.
      if (stepPO == GlobalSig.true_op) Nil // Drop trivial POs
      else List(Theorem("step-" + label + "-" + nextLabel, TreeConstrs.mkseq(Nil, List(stepPO)), Nil, ""))

    // For an atomic step, phi(L) and the contract precondition must ensure that the call program
    // terminates in a state satisfying phi at the next label. That call assigns ls and gs itself
    // (see generateAtomicStepCall), which is why phi(nextLabel) is stated over the same gs and ls.
    case atomic: StepDataAtomic =>
      val label = atomic.label
      val nextLabel = atomic.nextLabel
      val prec = atomic.precondition
      val call = atomic.callProg
      val declname = atomic.declproc

      val stepPO = FormulaFct.mk_t_f_imp(
        FormulaFct.mk_t_f_conjunction(List(phi(label, gs, ls), prec(gs, ls))),
        ExprConstrs.mksdia(call, phi(nextLabel, gs, ls), ExceptionSpecification.default_dia)
      )
      if (stepPO == GlobalSig.true_op) Nil // Drop trivial POs
      else List(Theorem("step-" + declname, TreeConstrs.mkseq(Nil, List(stepPO)), Nil, ""))

    // A simple global step whose update is gs modulo AC changes nothing, so no obligation is made.
    // Otherwise the global invariant, one thread's local invariant and the precondition must carry
    // the global invariant over to gs0 = gsUpdate.
    case simple: StepDataGlobalSimple =>
      val prec = simple.precondition
      val gsUpdate = simple.gsUpdate
      val declproc = simple.declproc
      val stepPO: Expr =
        if (gsUpdate eql_mod_ac gs) GlobalSig.true_op
        else {
          FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(ginv(gs),
              linv_gs_tid,
              prec(gs),
              Exprfuns.mkeq(gs0, gsUpdate))),
            ginv(gs0))
        }

      if (stepPO == GlobalSig.true_op) Nil // Drop trivial POs
      else List(Theorem("step-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(stepPO)), Nil, ""))

    case global: StepDataGlobal =>
      val prec = global.precondition
      val call = global.callProg
      val declproc = global.declproc
      val stepPO =
        // When the global procedure assigns pcf, it may move threads between labels, so the local
        // invariant of threadid must also be re-established. Otherwise only the global invariant
        // is required afterwards.
        if (global.pcfModified) {
          FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(ginv(gs), linv_gs_tid, prec(gs))),
            ExprConstrs.mksdia(call, Exprfuns.mkcon(ginv(gs), linv_gs_tid), ExceptionSpecification.default_dia))
        } else {
          FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(ginv(gs), prec(gs))),
            ExprConstrs.mksdia(call, ginv(gs), ExceptionSpecification.default_dia))
        }

      if (stepPO == GlobalSig.true_op) Nil // Drop trivial POs
      else List(Theorem("step-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(stepPO)), Nil, ""))
    }
  }

  /**
   * For each stable label L whose psi is not true_op, and for each step of any kind, the step must
   * preserve psi(L). ls is the observing thread's local state, and ls0 is the local state of the
   * thread that takes a normal or atomic step.
   */
  private def generateOwickiGriesPOs(stableLabels: List[String], stepDataList: List[StepData], ginv: Expr => Expr, psi: (String, Expr, Expr) => Expr): List[Theorem] =
{
    // The set is shared across all labels and step kinds. It ensures that a (stable label, step
    // label) pair gets one obligation even though StepDataNormal repeats a label once per next
    // label.
    val treatedLabelCombos: mutable.HashSet[(String, String)] = new mutable.HashSet()
    // Requires that the observing and the stepping local states belong to different threads. It is
    // only a hypothesis for normal and atomic steps, which run in some thread's local state.
    val lstid_neq_ls0tid = Exprfuns.mkneg(Exprfuns.mkeq(
      ExprConstrs.mkopap(tidSel, List(ls)),
      ExprConstrs.mkopap(tidSel, List(ls0))))
    stableLabels.flatMap(stableLab =>
      if (psi(stableLab, gs, ls) eq GlobalSig.true_op) Nil
      else stepDataList.flatMap {
        case normal: StepDataNormal =>
          val label = normal.label
          val isTreated = treatedLabelCombos.contains(stableLab -> label)
          treatedLabelCombos.add(stableLab -> label)
          // The conclusion evaluates psi(L) on the global state produced by the other thread's
          // gstepf, with the observer's ls unchanged.
          val stablePO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              lstid_neq_ls0tid, // TODO check: In owicki-gries, but not in rely-guarantee (but should be there...)
              ginv(gs),
              psi(stableLab, gs, ls),
              psi(label, gs, ls0),
              preAp(gs, ls0, mkpc(label), a))),
            psi(stableLab, gstepfAp(gs, ls0, mkpc(label), a), ls))
          // The pair is marked as treated before this check, so a later entry with the same label
          // is skipped even if this one was dropped as trivial.
          if (isTreated || stablePO == GlobalSig.true_op) Nil // Drop trivial and duplicate POs
          else List(Theorem("stable-" + stableLab + "-" + label, TreeConstrs.mkseq(Nil, List(stablePO)), Nil, ""))

        // For an atomic step of another thread, the diamond links the pre global state gs to the
        // post global state gs0, and psi(L) must hold on gs0.
        case atomic: StepDataAtomic =>
          val label = atomic.label
          val prec = atomic.precondition
          val call = atomic.callProg
          val declproc = atomic.declproc
          val isTreated = treatedLabelCombos.contains(stableLab -> label)
          treatedLabelCombos.add(stableLab -> label)
          val stablePO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              lstid_neq_ls0tid, // TODO check: In owicki-gries, but not in rely-guarantee (but should be there...)
              ginv(gs),
              psi(stableLab, gs, ls),
              psi(label, gs, ls0),
              prec(gs, ls),
              ExprConstrs.mkdia(call, Exprfuns.mkeq(gs0, gs), ExceptionSpecification.default_dia))),
            psi(stableLab, gs0, ls)
          )
          if (isTreated || stablePO == GlobalSig.true_op) Nil // Drop trivial and duplicate POs
          else List(Theorem("stable-" + stableLab + "-" + label + "-" + declproc,
            TreeConstrs.mkseq(Nil, List(stablePO)), Nil, ""))

        // Global steps are not tied to a local state, so there is no thread-distinctness
        // hypothesis and no deduplication. gs0 is fixed directly by the update term.
        case simple: StepDataGlobalSimple =>
          val prec = simple.precondition
          val gsUpdate = simple.gsUpdate
          val declproc = simple.declproc
          val stablePO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              ginv(gs),
              psi(stableLab, gs, ls),
              prec(gs),
              Exprfuns.mkeq(gs0, gsUpdate))),
            psi(stableLab, gs0, ls)
          )
          if (stablePO == GlobalSig.true_op) Nil // Drop trivial POs
          else List(Theorem("stable-" + stableLab + "-" + declproc,
            TreeConstrs.mkseq(Nil, List(stablePO)), Nil, ""))

        // The general global step is like the simple one, except that gs0 is the result of running
        // the call program rather than an explicit update term.
        case global: StepDataGlobal =>
          val prec = global.precondition
          val callProg = global.callProg
          val declproc = global.declproc
          val stablePO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              ginv(gs),
              psi(stableLab, gs, ls),
              prec(gs),
              ExprConstrs.mkdia(callProg, Exprfuns.mkeq(gs0, gs), ExceptionSpecification.default_dia))),
            psi(stableLab, gs0, ls))
          if (stablePO == GlobalSig.true_op) Nil // Drop trivial POs
          else List(Theorem("stable-" + stableLab + "-" + procToName(declproc),
            TreeConstrs.mkseq(Nil, List(stablePO)), Nil, ""))
      })
  }

  /**
   * Produces two groups of obligations. Rely obligations show that each step of the thread owning
   * ls satisfies the rely formula of every other thread threadid0. Stable obligations show that
   * psi of each label survives any environment step allowed by the rely.
   */
  private def generateRelyGuaranteePOs(stableLabels: List[String], stepDataList: List[StepData],
                                       ginv: Expr => Expr,
                                       psi: (String, Expr, Expr) => Expr,
                                       phi: (String, Expr, Expr) => Expr
                                      ): List[Theorem] = {
    // This is the rely of the thread owning ls, from gs to gs0. It describes the environment steps
    // that the stable obligations must tolerate.
    val rely_gs_lstid_gs0 = substRely(gs, ExprConstrs.mkopap(tidSel, List(ls)), gs0)
    // This is the rely of the other thread threadid0, from gs to gs0. It is the guarantee that
    // this thread's own steps must meet.
    val rely_gs_tid0_gs0 = substRely(gs, threadid0, gs0)
    // The hypothesis that the stepping thread differs from threadid0. The simple and general
    // global cases quantify over threadid0 instead.
    val lstid_neq_tid0 = Exprfuns.mkneg(Exprfuns.mkeq(
      ExprConstrs.mkopap(tidSel, List(ls)), threadid0))

    // Each case yields a list of zero or one theorem, and the results are flattened afterwards.
    val relyStepPOs = stepDataList.map {
      case normal: StepDataNormal =>
        val label = normal.label
        val nextLabel = normal.nextLabel
        // gsunchanged is true when every gstepf result recorded for the label is gs itself (see
        // generateDeclAxioms). Such a step needs no rely obligation, because the rely-reflexive
        // obligation covers a step that leaves gs unchanged.
        if (normal.gsunchanged) {
          Nil
        } else {
          val relyPO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              lstid_neq_tid0,
              phi(label, gs, ls),
              preAp(gs, ls, mkpc(label), a),
              Exprfuns.mkeq(
                pcstepfAp(gs, ls, mkpc(label), a),
                mkpc(nextLabel)))),
            substRely(
              gs,
              threadid0,
              gstepfAp(gs, ls, mkpc(label), a)))
          if (relyPO == GlobalSig.true_op) Nil
          else List(Theorem("rely-" + label + "-" + nextLabel, TreeConstrs.mkseq(Nil, List(relyPO)), Nil, ""))
        }
      // An atomic step's post global state gs0 comes from a diamond over its call program, and
      // that transition must satisfy the rely of the other thread.
      case atomic: StepDataAtomic =>
        val label = atomic.label
        val prec = atomic.precondition
        val call = atomic.callProg
        val declproc = atomic.declproc
        val relyPO = FormulaFct.mk_t_f_imp(
          FormulaFct.mk_t_f_conjunction(List(
            lstid_neq_tid0,
            phi(label, gs, ls),
            prec(gs, ls),
            ExprConstrs.mkdia(call, Exprfuns.mkeq(gs0, gs), ExceptionSpecification.default_dia))),
          rely_gs_tid0_gs0)
        if (relyPO == GlobalSig.true_op) Nil
        else List(Theorem("rely-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(relyPO)), Nil, ""))

      // The conclusion is universally quantified over threadid0, because a global step must
      // satisfy the rely of every thread.
      case simple: StepDataGlobalSimple =>
        val prec = simple.precondition
        val gsUpdate = simple.gsUpdate
        val declproc = simple.declproc
        val relyPO = FormulaFct.mk_t_f_imp(
          FormulaFct.mk_t_f_conjunction(List(
            ginv(gs),
            prec(gs),
            Exprfuns.mkeq(gs0, gsUpdate))),
          ExprConstrs.mkall(List(threadid0), rely_gs_tid0_gs0))
        if (relyPO == GlobalSig.true_op) Nil
        else List(Theorem("rely-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(relyPO)), Nil, ""))

      case global: StepDataGlobal =>
        val prec = global.precondition
        val call = global.callProg
        val declproc = global.declproc
        // A global step that assigns pcf gets no rely obligation: the relyPO is set to true_op and
        // then dropped.
        val relyPO: Expr = if (global.pcfModified) GlobalSig.true_op else
          FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              ginv(gs),
              prec(gs),
              ExprConstrs.mkdia(call, Exprfuns.mkeq(gs0, gs), ExceptionSpecification.default_dia))),
            ExprConstrs.mkall(List(threadid0), rely_gs_tid0_gs0))
        if (relyPO == GlobalSig.true_op) Nil
        else List(Theorem("rely-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(relyPO)), Nil, ""))
    }.flatten

    // Seeding the set with true_op skips labels whose psi is trivial. The set also skips labels
    // whose rewritten psi equals one already handled, so identical invariants give one obligation.
    val treatedPsiExprs: mutable.HashSet[Expr] = mutable.HashSet[Expr](GlobalSig.true_op)
    val relyStablePOs = stableLabels.map({
      stableLab => {
        val psi_L_gs_ls = psi(stableLab, gs, ls)
        if (treatedPsiExprs.contains(psi_L_gs_ls)) {
          Nil
        } else {
          treatedPsiExprs += psi_L_gs_ls
          // The stable obligation says: ginv holds before and after, psi(L) holds before, and the
          // move from gs to gs0 is allowed by the rely of ls's own thread. Under those hypotheses
          // psi(L) must hold on gs0 with the same ls. It is named "stable-" plus the label.
          val stablePO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_con(ginv(gs), psi_L_gs_ls), ginv(gs0)),
              rely_gs_lstid_gs0)),
            psi(stableLab, gs0, ls))
          if (stablePO == GlobalSig.true_op) Nil else
            List(Theorem("stable-" + stableLab,
              TreeConstrs.mkseq(Nil, List(stablePO)), Nil, ""))
        }
      }
    }).flatten

    relyStepPOs ::: relyStablePOs
  }

  /**
   * Builds definedness obligations per label and per simple global step. Expressions in the steps
   * must be defined whenever the step is enabled.
   */
  private def generateDeltaPOs(definednessLabels: List[String], stepDataList: List[StepData], ginv: Expr => Expr,
                               phi: (String, Expr, Expr) => Expr,
                               labelDeltas: List[LabelDelta]): List[Theorem] = {
    // Only deltas of stable labels are kept, so inlined labels get no definedness obligation.
    val relevantLabelDeltas = labelDeltas.filter(ld => definednessLabels.contains(ld.label))

    val labelDeltaPOs = relevantLabelDeltas.flatMap(ld => {
      val (label, action, delta) = (ld.label, ld.action, ld.deltaExprs)
      // A delta taken under the generic action a needs no suffix. Otherwise the suffix is the
      // operator name of the action: the operator itself for a constant action, or the function of
      // an application.
      val poNamePostfix =
        if (action == a) ""
        else "-" + (if (action.instopp) action.rawop.opsym.name else action.fct.opsym.name)
      // When phi(L) holds and the step is enabled for this action, the delta formula must hold.
      val deltaPO = FormulaFct.mk_t_f_imp(
        FormulaFct.mk_t_f_conjunction(List(phi(label, gs, ls), preAp(gs, ls, mkpc(label), action))),
        delta)
      if (deltaPO == GlobalSig.true_op) Nil
      else List(Theorem("definedness-" + label + poNamePostfix, TreeConstrs.mkseq(Nil,
        List(deltaPO)), Nil, ""))
    })

    // For each simple global step, the global invariant and the precondition must imply the
    // definedness of its optimized program. The procedure's in/out variables stay as variables
    // during the selector rewrite.
    val stepDeltaPOs = stepDataList.flatMap({
        case simple: StepDataGlobalSimple =>
          val prec = simple.precondition
          val declproc = simple.declproc
          val optimizedProg = simple.optimizedProg
          val inoutVars = simple.inoutVars
          val deltaPO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(ginv(gs), prec(gs))),
            substSel(FormulaFct.mk_t_f_conjunction(buildDeltaAssertions(optimizedProg)), inoutVars, ls, gs)) // TODO check whether this is correct!
          if (deltaPO == GlobalSig.true_op) Nil
          else List(Theorem("definedness-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(deltaPO)), Nil, ""))
        case _ => Nil
    })

    labelDeltaPOs ::: stepDeltaPOs
  }

  /**
   * Collects lemmas over the defined predicates. The rely and stable lemmas appear only when a
   * rely exists. The comment string of each theorem names the obligations it follows from.
   */
  def mkFollowupTheorems(): List[Theorem] = {
    mkInvTheorem() :: mkLInvStepTheorem() :: mkLInvOtherStepTheorem() ::
      mkLInvRelyTheorem() ::: mkLInvStableTheorem()
  }

  /**
   * The stepping thread's own step from (gs,ls,pcVar) to (gs0,ls0,pcVar0) preserves the global
   * invariant and its local invariant, and keeps its thread id unchanged.
   */
  private def mkLInvStepTheorem(): Theorem = {
    val linvImp = Exprfuns.mkimp(
      Exprfuns.mkcon(
        ExprConstrs.mkopap(ginvOp, List(gs)),
        Exprfuns.mkcon(
          ExprConstrs.mkopap(linvOp, List(gs, ls, pcVar)),
          ExprConstrs.mkopap(lstepOp, List(gs, ls, pcVar, a, gs0, ls0, pcVar0)))),
      Exprfuns.mkcon(
        ExprConstrs.mkopap(ginvOp, List(gs0)),
        Exprfuns.mkcon(
          ExprConstrs.mkopap(linvOp, List(gs0, ls0, pcVar0)),
          Exprfuns.mkeq(
            ExprConstrs.mkopap(tidSel, List(ls)),
            ExprConstrs.mkopap(tidSel, List(ls0))))))
    Theorem("step-" + linvOp.opsym.name, TreeConstrs.mkseq(Nil, List(linvImp)), Nil, "follows from step-VCs for each label")
  }

  /**
   * A step of ls's thread to (gs0,ls1,pcVar1) keeps the local invariant of a different thread with
   * state ls0 and pcVar0. Only the global state changes for that observer, so its invariant is
   * re-stated on gs0.
   */
  private def mkLInvOtherStepTheorem(): Theorem = {
    val linvImp = Exprfuns.mkimp(
      Exprfuns.mkcon(
        ExprConstrs.mkopap(ginvOp, List(gs)),
        Exprfuns.mkcon(
          ExprConstrs.mkopap(linvOp, List(gs, ls, pcVar)),
          Exprfuns.mkcon(
            Exprfuns.mkneg(Exprfuns.mkeq(
              ExprConstrs.mkopap(tidSel, List(ls)),
              ExprConstrs.mkopap(tidSel, List(ls0)))),
            Exprfuns.mkcon(
              ExprConstrs.mkopap(linvOp, List(gs, ls0, pcVar0)),
              ExprConstrs.mkopap(lstepOp, List(gs, ls, pcVar, a, gs0, ls1, pcVar1)))))),
      ExprConstrs.mkopap(linvOp, List(gs0, ls0, pcVar0)))
    // The comment text attached to the lemma depends on whether a rely formula is present.
    val com =
      if (optrely.isEmpty) "follows from other other-VCs for each label"
      else "follows from rely-LInv and stable-LInv"
    Theorem("other-" + linvOp.opsym.name, TreeConstrs.mkseq(Nil, List(linvImp)), Nil, com)
  }

  /**
   * Only with a rely: a step of ls's thread, taken from a state satisfying both invariants, meets
   * the rely operator of any other thread threadid0.
   */
  private def mkLInvRelyTheorem(): List[Theorem] = optrely.map { orely => {
    val linvImp = Exprfuns.mkimp(
      Exprfuns.mkcon(
        Exprfuns.mkneg(Exprfuns.mkeq(
          ExprConstrs.mkopap(tidSel, List(ls)),
          threadid0)),
        Exprfuns.mkcon(
          ExprConstrs.mkopap(ginvOp, List(gs)),
          Exprfuns.mkcon(
            ExprConstrs.mkopap(linvOp, List(gs, ls, pcVar)),
            ExprConstrs.mkopap(lstepOp, List(gs, ls, pcVar, a, gs0, ls0, pcVar0))))),
      ExprConstrs.mkopap(orely._2, List(gs, threadid0, gs0)))
    Theorem("rely-" + linvOp.opsym.name, TreeConstrs.mkseq(Nil, List(linvImp)), Nil,
      "follows from rely-VCs + step-VCs for each label")
    }
  }.toList

  /**
   * Only with a rely: the local invariant of ls's thread survives an environment step allowed by
   * its rely, given that the global invariant holds before and after.
   */
  private def mkLInvStableTheorem(): List[Theorem] = optrely.map { orely => {
    val linvImp = Exprfuns.mkimp(
      Exprfuns.mkcon(
        ExprConstrs.mkopap(ginvOp, List(gs)),
        Exprfuns.mkcon(
          ExprConstrs.mkopap(linvOp, List(gs, ls, pcVar)),
          Exprfuns.mkcon(
            ExprConstrs.mkopap(ginvOp, List(gs0)),
            ExprConstrs.mkopap(orely._2,
              List(gs, ExprConstrs.mkopap(tidSel, List(ls)), gs0))))),
      ExprConstrs.mkopap(linvOp, List(gs0, ls, pcVar)))
    Theorem("stable-" + linvOp.opsym.name,
      TreeConstrs.mkseq(Nil, List(linvImp)), Nil,
      "follows from stable-VCs for each label")
    }
  }.toList

  /**
   * The full-state invariant over (gs,lsf,pcf) is preserved by every automaton step to
   * (gs0,lsf0,pcf0).
   */
  private def mkInvTheorem(): Theorem = {
    val invImp = Exprfuns.mkimp(
      Exprfuns.mkcon(
        ExprConstrs.mkopap(invOp, List(gs, lsf, pcf)),
        ExprConstrs.mkopap(stepOp, List(
          ExprConstrs.mkopap(stateOp, List(gs, lsf, pcf)), a,
          ExprConstrs.mkopap(stateOp, List(gs0, lsf0, pcf0))))),
      ExprConstrs.mkopap(invOp, List(gs0, lsf0, pcf0)))
    Theorem(invOp.opsym.name+"-thm",
      TreeConstrs.mkseq(Nil, List(invImp)), Nil,
      "follows from step-LInv and otherstep-Linv")
  }
  /**
   * The purpose of this function is to create the invariant axiom.
   * Example:
   *
   * INVARIANTAXIOM
   *   INV(gs,ls10,pc1,ls2,...,lsn,pc2,...,pcn) <-> Inv_g(gs) & (FORALL t : lsid(ls_t) = t -> Inv_l(gs,ls_t,pc_t))
   * @return The invariant axiom as a theorem
   */
	def mkInvAxiom : Theorem = {
    //Note that the invariant Inv is on the whole linear representation of the state (plus program counters) where
    //the invariants for the individual components only have to hold based on the lsid.

    //INV(gs,lsf,pcf)
	  val invAp = mkopap(invOp, List(gs, lsf, pcf))
    //Inv_g(gs)
	  val ginvAp = mkopap(ginvOp, List(gs))
    //lsid(lsf t)=t
	  val lsidEqn = mkeq(mkopap(tidSel, List(mkap(lsf, List(threadid)))), threadid)
    //lsf t
	  val ls0Ap = mkap(lsf, List(threadid))
    //Inv(gs,lsf,pcf) <-> Inv_g(gs) & (FORALL t. lsid(lsf t))=t ->
    //                      Inv_1(gs,lsf t, pcf t))
	  val invEquiv = mkequiv(invAp, mkcon(ginvAp, mkall(List(threadid),
	  mkimp(lsidEqn, mkopap(linvOp, List(gs, ls0Ap, mkap(pcf, List(threadid))))))))
	  // The theorem has no antecedent and an empty used-for list. By contrast, the per-label pre,
	  // lstepf, gstepf and pcstepf axioms below pass "s" and "ls".
	  new Theorem(invOp.opsym.name, TreeConstrs.mkseq(Nil, List(invEquiv)), Nil, "")
	}
  
  /**
   * Create global invariant axiom
   * @param globalinvariants List of global invariant expressions
   * @return The ginv axiom
   */
  def mkGInvAxiom(globalinvariants : List[Expr]) : Theorem = {
    //Inv_g(gs) <-> Ass1(gs) & ... & Assn(gs)
    val ginvEquiv = mkequiv(mkopap(ginvOp, List(gs)), mk_t_f_conjunction(
      globalinvariants.map(inv => substSel(inv, List(), ls, gs))))
    // Each global invariant is rewritten to selectors on gs before conjunction, so the axiom
    // mentions only gs.
    new Theorem(ginvOp.opsym.name, TreeConstrs.mkseq(Nil, List(ginvEquiv)), Nil, "")
  }

  /**
   * Create local invariant axiom
   * @param localinvariants list of local invariants (labels, expressions)
   * @param assertionByLabel assertions by label
   * @param internalLabels list of internal labels
   * @return The linv axiom
   */
  def mkLInvAxiom(localinvariants : List[(List[String],Expr)],
                  assertionByLabel : Map[String,Expr],
                  internalLabels : List[String]) : Theorem = {
    //Inv_l(gs,ls,pc) <-> /\(pc=lab and ls=ass)_(lab,ass) in localinv etc.

    //(pc=lab1 | ... | pc=labn) -> ls=lse
    val localinvimps = localinvariants.map({case (labels, ass) =>
      // Gives one implication per local invariant: if the pc is any of its labels, the invariant
      // holds on the selectors. An invariant listing labels L1 and L2 yields (pc = L1 or pc = L2)
      // implies the invariant.
      val lbleqs = labels.map(label => mkeq(pcVar, mkpc(label)))
      mkimp(mk_disjunction(lbleqs), substSel(ass, List(), ls, gs))})

    // An assertion given for an external label is copied to every internal label whose last
    // underscore segment equals that label; the external label itself gets no entry. Internal
    // labels keep their own assertion. Entries equal to true are dropped, and labelless sorting
    // gives a fixed order. Example: an assertion for "L3" with internal labels "a_L3" and "b_L3"
    // yields two entries.
    val assertionByLabelAdjusted = assertionByLabel.flatMap({ case (s, expr) =>
      if (!internalLabels.contains(s)){
        //only for external labels
        //for all internal labels ending with label
        for (x <- internalLabels.filter(_.split("_").last==s)) yield (x, expr)}
      else List((s, expr))
      }).toList.filterNot({case (s, e) => e.eql_mod_ac(true_op)}).sortWith((a, b) => StringFct.labelless(a._1, b._1))
    //pc=lab -> ass
    val assertionimps = assertionByLabelAdjusted.map({ case (s, ass) =>
      // Each remaining assertion becomes the implication "pc equals this label implies the
      // assertion on the selectors".
      mkimp(mkeq(pcVar, mkpc(s)), substSel(ass, List(), ls, gs))})

    // The local invariant is defined as the conjunction of the assertion implications followed by
    // the invariant implications.
    val linvEquiv = mkequiv(mkopap(linvOp, List(gs, ls, pcVar)),
      mk_t_f_conjunction(assertionimps ::: localinvimps))
    new Theorem(linvOp.opsym.name, TreeConstrs.mkseq(Nil, List(linvEquiv)), Nil, "")
  }

  /**
   * The purpose of this function is to create the rely axiom.
   * Example:
   *
   * RELYAXIOM
   *   QR(gs,t,gs0) <-> if R_en(gs,t) then R(gs,t,gs0) else Gs0=gs endif
   * @return The rely axiom as a theorem
   */
	def mkRelyAxiom : List[Theorem] = optrely match {
    // With a rely, the named rely operator on (gs, threadid, gs0) is defined as the rely formula
    // rewritten by substRely. Without one, no axiom is produced.
    case Some((ren, rop)) =>
    // QR(gs,t,gs0) <-> if R_en(gs,t) then R(gs,t,gs0) else Gs0=gs endif
    val relyEquiv = mkequiv(mkopap(rop, List(gs, threadid, gs0)), substRely(gs, threadid, gs0))
    List(new Theorem(rop.opsym.name, TreeConstrs.mkseq(Nil, List(relyEquiv)), Nil, ""))

    case _ => Nil
  }

  /**
   * The purpose of this function is to generate axioms from operations calls and take into account what kind
   * of xl-operation is given.
   *
   * @param normalDecls List of normal operation declarations with a label.
   * @param auxDecls List of auxiliary operation declarations.
   * @param atomicDecls List of atomic operation declarations with a label.
   * @param globalDecls List of global operation declarations with a label.
   * @param externalLabels List of external labels
   * @return A 3-tuple consisting of:
   *         - A list of theorems, which correspond to axioms that have to be generated. These are only simple axioms
   *         consisting of a single sequent in the succedent of the axiom.
   *         - A list of step data used to generate the sequents of the step axioms (and local / global step axioms).
   *         - Map from labels/nextlabels to post conditions.
   */
  def generateDeclAxioms(normalDecls: List[LabOpdecl], auxDecls : List[LabOpdecl], atomicDecls: List[LabOpdecl],
                         globalDecls: List[LabOpdecl], externalLabels : List[String]) :
          (List[Theorem], List[StepData], Map[(String,String), Expr]) = {
    // Normal declarations are translated together with the auxiliary declarations, so that calls
    // to auxiliaries can be inlined into their programs.
    val axiomDataNormal = generateAxiomDataNormal(normalDecls, auxDecls)
    val (axiomDataAtomic, stepDataAtomic) = generateAxiomDataAtomic(atomicDecls)
    val (axiomDataGlobal, stepDataGlobal) = generateAxiomDataGlobal(globalDecls)
    // The order of this list is kept in every axiom list derived from it, and in postMap, where a
    // later entry wins.
    val axiomData = axiomDataNormal ::: axiomDataAtomic ::: axiomDataGlobal

    val preAxioms = generatePreAxioms(axiomData, externalLabels)
    val lstepfAxioms = generateLstepfAxioms(axiomData)
    val (gstepfAxioms, gsunchangedList) = generateGstepfAxioms(axiomData)
    val (pcstepfAxioms, nextLabellist) = generatePCstepfAxioms(axiomData)

    //Post conditions by label
    val postlist = axiomData.filterType[AxiomDataProgStepReturn] map (r => ((r.label, r.nextLabel), r.post))
    // postMap comes only from return records; toMap keeps the last post for a repeated (label,
    // next label) pair.
    val postMap = postlist.toMap

    //Label/ next pairs by label
    val nextLblMap = new HashMap[String, List[String]]
    for ((lbl, nextLbls) <- nextLabellist){
      val processedNextLbls = nextLblMap.getOrElse(lbl, Nil)
      nextLblMap += (lbl -> detunion(processedNextLbls, nextLbls))
    }

    //Generate additional sequents
    val stepDataNormal = fsts(nextLabellist).distinct flatMap (lbl => {
      // gsunchanged is true only if every gstepf result recorded for the label is gs; it is also
      // true when no result was recorded.
      val gsunchanged = snds(gsunchangedList.filter(r => r._1 == lbl)).forall(identity)
      nextLblMap(lbl).map(StepDataNormal(lbl, _, gsunchanged))})

    val axioms = preAxioms ::: lstepfAxioms ::: gstepfAxioms ::: pcstepfAxioms
    // The init, step and local step axioms come first, followed by the pre, lstepf, gstepf and
    // pcstepf axioms.
    val stepDataList = stepDataNormal ::: stepDataAtomic ::: stepDataGlobal
    (generateInitAxiom :: generateStepAxiom(axiomDataGlobal) :: generateLStepAxiom(axiomDataAtomic) :: axioms, stepDataList, postMap)
  }

  /**
   * The purpose of this function is to generate the init axiom.
   * Example:
   *
   * INITAXIOM
   *   INIT(state(gs,y,u))
   * -> (FORALL t . y~[t] -> gs~ = gs) & y~[3] = u~
   * @return The init axiom of as a theorem
   */
  def generateInitAxiom: Theorem = {
    // INIT is applied to the full state built from gs and the function-valued lsf and pcf.
    val initExpr = mkopap(initOp, List(mkopap(stateOp, List(gs, lsf, pcf))))
	  //INIT(state(gs,lsf,pcf)) = initpred & (FORALL t . lsid(lsf[t])=t)
	  val initfma0 = substSel(initpred, List(pcf), ls, gs)
	  // Every thread's local state must carry its own identifier.
	  val initfma1 = mkall(List(threadid), mkeq(mkopap(tidSel, List(mkap(lsf, List(threadid)))), threadid))
	  val initfma = mk_t_f_con(initfma0, initfma1)
	  // The axiom is stated as an equality between the INIT application and the formula.
	  new Theorem(initOp.opsym.name, TreeConstrs.mkseq(Nil, List(mkeq(initExpr, initfma))), Nil, "")
  }

  /**
   * The purpose of this function is to translate declarations to axioms in a normal way.
   * Additional instances are generated which are used to instantiate theorems that are generated sequentially.
   *
   * Example (if add is a normal operation):
   *
   * ADDPROGSTEP
   *   Gs~ = gs~ & ls~[t] = pl~ & pc~[t] = "1" & pl~ != null
   * -> stepl(t,gs,ls[t],pc[t],add(t),gs,ls[t],pc[t])[ls[t] <- add_l(t,gs,ls[t])]
   *    & [ls[t] <- add_l(t,gs,ls[t])](pc[t] = "2")
   *
   * However, generateAxiomDataNormal only generates the axiom data. This data is then used to generate
   * the actual theorem and additional instances.
   *
   * @param normalDecls Operation declarations of normal operations.
   * @param auxDecls Operation declarations of (pure sequential) auxiliary operations.
   * @return Data that is required to generate the axioms.
   */
  def generateAxiomDataNormal(normalDecls : List[LabOpdecl], auxDecls : List[LabOpdecl]) : List[AxiomData] = {
    // For each normal declaration: inline the auxiliary calls, find and rename the true inputs,
    // build the invoke action and its precondition element, then translate the program into step
    // records.
    normalDecls flatMap (decl => {
      val procdecl = decl.declprocdecl //get procdecl
      // Only the program result of inlineAuxiliaryCalls is used here.
      val (alpha) = inlineAuxiliaryCalls(procdecl.prog, "", procdecl, auxDecls, None, None)
      // Inputs are the value parameters that are not state variables.
      val inputVars = detdifference_eq(procdecl.fpl.fvalueparams, allstatevars) //get input variables
      // DefNewSig supplies fresh variables for the inputs that avoid the local state variables.
      // The renamed inputs can then be quantified without clashing with state selectors.
      val inputVars0 = mkNewExVars(inputVars, lstatevars) //rename input variables

      // Without a contract, both the precondition and the post-condition are true.
      val (prec,post) = if (decl.contract.nonEmpty) //get contract
        (decl.contract.get.pre, decl.contract.get.post) else (true_op, true_op)
      
      // With no declared action, a new operator "inv" plus the procedure name, taking the thread
      // id and the inputs, is applied to threadid and the renamed inputs. A declared action
      // instead has its inputs replaced by the renamed copies.
      val invActionAp =
      if (decl.optaction.isEmpty) { //get abstract action / declare if necessary
        val tidType = threadid.typ
        val invActionType = Type.mkfuntype(tidType :: (inputVars map (v => v.typ)), actionType)
        val invOp = OpXovConstrs.makeop(Symbol("inv" + procdecl.procsym.name), invActionType)
        mkopap(invOp, threadid :: inputVars0)
      } else
        decl.optaction.get.subst(inputVars, inputVars0, true, false)

      val prec0 = prec.replace(inputVars, inputVars0, true)

      //Pre (without program counter adjustment) for invoking the operation
      //ex(inputVars0) XactionX=invActionAp & complete pre
      val preDisElem0 =
        // Requires that the action equals the invoke action and the precondition holds. State
        // variables other than the renamed inputs become selectors on ls and gs.
        substSel(mk_t_f_con(mkeq(a, invActionAp), prec0), inputVars0, ls, gs)

      // The existential quantifier is added only when there are inputs to bind.
      val preDisElem = if (inputVars0.nonEmpty) mkex(inputVars0, preDisElem0) else preDisElem0
      // The declaration must carry a label, or optlabel.get throws. The invoke record continues at
      // the first label of the inlined program; progNextLabels must return at least one label, or
      // head throws.
      val invoke = AxiomDataProgStepInvoke(decl.optlabel.get, progNextLabels(alpha).head, invActionAp, inputVars, inputVars0, preDisElem, procdecl.proc)

      // The body is translated with no current label, no continuation and no pending return
      // labels, so only labelled statements inside it produce records.
      invoke :: generateAxiomDataNormal_h(alpha, "", "", Nil, procdecl, post, None)
    })
  }

  /**
   * Helper function to translate the program for an operation.
   *
   * These functions, e.g., generate the axiom for
   *
   * y := alloc() ~> add(pl)
   *
   * These axioms are used to generate instances of the step, lstepf, and pre theorems.
   *
   * @param alpha next program step which is translated to an axiom
   * @param label label of the current program step (empty if none)
   * @param nextCompLabel next label to be executed
   * @param retLabels labels where control flow returns if a return statement is found
   * @param procdecl procedure declaration
   * @param post postcondition of current operation
   * @param customAction action to be used instead of the standard XactionX.
   *                     This is used if inlining of auxiliary calls takes place.
   * @return List (can be empty) of data that is used to generate the sequents at the step axiom.
   */
  def generateAxiomDataNormal_h(alpha : PExpr, label : String, nextCompLabel : String,
                                retLabels : List[String], procdecl : Procdecl, post: Expr,
                                customAction : Option[Expr]) : List[AxiomData] = {
    // The next label is the explicit continuation if one is given, else the first pending return
    // label, else empty. updatedRetLabels pops that return label when it is used. Example:
    // nextCompLabel "" and retLabels [L5, L9] give nextLabel L5 and updatedRetLabels [L9].
    val nextLabel = if(nextCompLabel.nonEmpty) nextCompLabel else
      if(retLabels.nonEmpty) retLabels.head else ""
    val updatedRetLabels = if(nextCompLabel.nonEmpty) retLabels else
      if(retLabels.nonEmpty) retLabels.tail else Nil

    //If we inline an auxiliary call we have in general no leaf of the program tree and hence we need to print
    //the abstract action instead of XactionX.
    val absAct = customAction.nonEmpty

    alpha match {
      // A labelled await together with the rest of the sequence forms one step record, whose
      // abstract-action flag is always false. Its next label is the first label of prog2, else the
      // first return label, else "".
      case Comp(Annotated(Some(label), _, _, Some(Await(bxp))), prog2) =>
        //Step over the await statement
        val nextLabel = ((progNextLabels(prog2) ::: retLabels) :+ "").head
        List(AxiomDataProgStep(label, nextLabel, substAction(customAction), Comp(Await(bxp), prog2), false))
        
      // prog1 continues at the first label of prog2 and pushes nextLabel onto the return stack, so
      // that nested structures inside prog1 still know where control goes afterwards.
      case Comp(prog1, prog2) =>
        generateAxiomDataNormal_h(prog1, "", progNextLabels(prog2).head, nextLabel :: updatedRetLabels, procdecl, post, None) :::
        generateAxiomDataNormal_h(prog2, "", nextLabel, updatedRetLabels, procdecl, post, None)
      // Leaf statements produce a record only under a label. Unlabelled leaves are part of an
      // enclosing step.
      case _: Parasg1 | Skip | Abort | _: Atomic | _: Call | _: Loop =>
        if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), alpha, absAct)) else Nil

      // A labelled let is itself a step, and its body is then walked with nextLabel pushed as the
      // place control returns to.
      case lt: AnyLet =>
        (if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), lt, absAct)) else Nil) :::
          generateAxiomDataNormal_h(alpha.prog, "", "", nextLabel :: updatedRetLabels, procdecl, post, None)
      // Both branches are walked with nextLabel as their return target. A plain if without an else
      // has no second branch to walk.
      case _: AnyIf | _: AnyPor =>
        val list1 = if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel,  substAction(customAction), alpha, absAct)) else Nil
        list1 :::
          generateAxiomDataNormal_h(alpha.prog1, "", "", nextLabel :: updatedRetLabels, procdecl, post, None) :::
          (if (alpha.ifp && !alpha.optprog2.nonEmpty) Nil else generateAxiomDataNormal_h(alpha.prog2, "", "", nextLabel :: updatedRetLabels, procdecl, post, None))
      // For a labelled choose, the abstract-action flag is always false, whatever action was
      // supplied.
      case ch: AnyChoose =>
        val list1 = if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), ch, false)) else Nil
        list1 :::
          generateAxiomDataNormal_h(alpha.prog, "", "", nextLabel :: updatedRetLabels, procdecl, post, None) :::
          generateAxiomDataNormal_h(alpha.prog2, "", "", nextLabel :: updatedRetLabels, procdecl, post, None)
      // The loop body returns to the loop's own label rather than to nextLabel, which closes the
      // cycle.
      case wh: AnyWhile =>
        (if (label.nonEmpty) List(AxiomDataProgStep(label, nextLabel, substAction(customAction), wh, absAct)) else Nil) :::
        generateAxiomDataNormal_h(alpha.prog, "", "", label :: updatedRetLabels, procdecl, post, None)

      // When the annotation gives no action, the return action is a new operator "ret" plus the
      // procedure name over the thread id and the output parameters. The return target comes from
      // returnlabel, which must be present.
      case Annotated(Some(lbl), sact, _, Some(ret: ReturnProg)) =>
        val optretlabel = ret.returnlabel
        val returnAction = if(sact.isEmpty) {
          val tidType = threadid.typ
          val retActionType = Type.mkfuntype(tidType :: procdecl.proc.proctype.moutparams, actionType)
          val retOp = OpXovConstrs.makeop(Symbol("ret" + procdecl.procsym.name), retActionType)
          mkopap(retOp, threadid :: procdecl.fpl.foutparams)
        }else sact.get
        val adpsr = AxiomDataProgStepReturn(lbl, optretlabel.get, returnAction, post)
        List(adpsr)
      // A labelled annotation that is not a return recurses into its program with that label and
      // its action as the custom action.
      case Annotated(Some(lbl), optaction, _, Some(prog)) => generateAxiomDataNormal_h(prog, lbl, nextLabel, retLabels, procdecl, post, optaction)
      // Any annotation not matched above, meaning one without a label or without a program, is
      // rejected.
      case _: Annotated => throw Typeerror("Illegal annotation without program in generateAxiomDataNormal_h")
    }
  }

  /**
   * The purpose of this function is to translate declarations to axioms in case of atomic programs.
   * Additional instances are generated which are used to instantiate theorems that are generated sequentially.
   *
   * Example:
   *
   * POPATOMICSTEP
   *     Gs~ = gs~ & ls~[t] = lp~ & pc~[t] = "1" & lp~ != null & Inv_L(gs~,ls~[t],pc~[t])
   * &   Inv_L(gs~,ls~[t := ls_l(t,gs~,ls~[t])][pc~[t] := "2"],pc~[t := "2"][t])
   * & [FORALL y,y90`,gl,gl0,u,u0 . y~=null
   *                              &   gl=gs~(list:=gl0(y~:=first_g(gs~) . lp~=last_g(gs~)))
   *                               gl0=gs~(lc~:=u(lp~:=private_g(gs~)))
   *                              -> y=y90`][gs1gs:=xl-pop_g(gs~) <- gs1gs,ls1ls:=xl-pop_l(gs~,ls~[t],pc~[t]) <- ls1ls,pc1=="2",ds,u0gs:=gs1gs <- u0gs]
   * -> stepl(t,gs~,ls~[t],pc~[t],pop(ds),gs~,ls~[t := ls_l(t,gs~,ls~[t])][pc~[t] := "2"],pc~[t := "2"][t])
   *
   * However, generateAxiomDataAtomic only generates the axiom data. This data is then used to generate
   * the actual theorem and additional instances.
   *
   * @param atomicDecls Operation declarations with atomic implementation.
   * @return Tuple of data that is required to generate the axioms and instances.
   */
	def generateAxiomDataAtomic(atomicDecls : List[LabOpdecl]) : (List[AxiomData], List[StepData]) = {
    // Each atomic declaration yields one axiom record and zero or one step record; unzip separates
    // them.
    val (axiomData, stepData) = (atomicDecls map (decl => {
      val procdecl = decl.declprocdecl //get procdecl
      val label = decl.optlabel.get //get label
      val nextLabel = atomicStepReturnLabel(decl) //get next label
      val prec = if (decl.contract.nonEmpty) //get precondition
        decl.contract.get.pre else true_op
      val inputVars = detdifference_eq(procdecl.fpl.fvalueparams, allstatevars) //get input variables
      val outputVars = procdecl.fpl.foutparams //get output variables
      // The quantified variables are the inputs followed by "0" copies of the outputs.
      val exVars = inputVars ::: mkExVars(outputVars) //build existentially quantified variables
      // The action keeps threadid; lstid_action is the same action with threadid replaced by
      // tidSel(ls), for formulas stated over a single local state.
      val tid_action = atomicStepAction(decl)
      val lstid_action = substTid(tid_action)
      // A non-deterministic procedure gets a record that keeps its diamond call, because its
      // effect cannot be written as a function of the state.
      if(!decl.declproc.determp) {
      //non-deterministic
        val callProg = generateAtomicStepCall(decl, false)
        val axiomData = AxiomDataAtomicStepIndeterm(label, nextLabel, tid_action, callProg,
          substSel(prec, exVars, ls, gs), outputVars)
        val stepData = StepDataAtomic(label, nextLabel, (gsExpr, lsExpr) => substSel(prec, exVars, lsExpr, gsExpr), callProg, procdecl.proc)
        (axiomData, List(stepData))
      } else
      //deterministic
      {
        val optimizedProg = optimizedAtomicStepProg(procdecl.prog)
        // This is the deterministic case without an optimized program: the action and precondition
        // must hold and, if there are outputs, a diamond over the call binds each output to its
        // "0" copy.
        if (optimizedProg.isEmpty) {
          //generic deterministic case
          //non-simplifyable to gstepf-gstepr form
          //exists(inputVars,rets) abstractAction=XactionX & incomplete precondition &
          //  diamond(atomicOp, (outputVars1,...,outputVarsn) = (ret1,...,retn))
          val preElem0 = mk_t_f_con(mkeq(a, lstid_action), substSel(prec, exVars, ls, gs))
          val preElemOut = if (outputVars.nonEmpty) { //build diamond formula if necessary
            val call = generateAtomicStepCall(decl, false)
            val outZip = outputVars.zip(mkExVars(outputVars))
            val diaElem = mkdia(call, mk_t_f_conjunction(outZip.map(e => mkeq(e._1, e._2))), ExceptionSpecification.default_dia)
            mk_t_f_con(preElem0, diaElem)
          } else preElem0
          val preElem = if (exVars.nonEmpty) mkex(exVars, preElemOut) else preElemOut
          // The axiom record uses the call without selector wrapping (nosubst = true), while the
          // step record uses the wrapped call that reads and writes ls and gs.
          val axiomData = AxiomDataAtomicStepDeterm(label, nextLabel, tid_action, generateAtomicStepCall(decl, true),
            preElem, outputVars, procdecl.proc)
          val stepData = StepDataAtomic(label, nextLabel, (gsExpr, lsExpr) => substSel(prec, exVars, lsExpr, gsExpr), generateAtomicStepCall(decl, false), procdecl.proc)
          (axiomData, List(stepData))
        } else { //simplifyable case
          //AxiomDataAtomicStepSimple is used if there exists an optimized program
          val atomicVarsExVars = (inputVars:::outputVars).zip(exVars)
          //approx. = \exists \bar{k}, \bar{rets} pre-pi_a(gs,ls,pc,XactionX) & SpecPre(gs,\bar{k},ls,\bar{ret})
          val preElem0 = mk_t_f_con(progStepPreExpr(optimizedProg.get, label, nextLabel,
            lstid_action, atomicVarsExVars), substSel(prec, exVars, ls, gs))
          // For the simplifiable case, atomicVarsExVars pairs each input with itself, since exVars
          // starts with the inputs, and each output with its "0" copy. Example: inputs [k] and
          // outputs [r] give [(k,k), (r,r0)], so progStepPreExpr writes output assignments as
          // equations on r0.
          val preElem = if(exVars.nonEmpty) mkex(exVars, preElem0) else preElem0 //build precondition
          // The simple case returns no step data; its effect is described entirely by the pre,
          // lstepf, gstepf and pcstepf axioms.
          val axiomData = AxiomDataAtomicStepSimple(label, nextLabel, tid_action, inputVars:::outputVars,
            optimizedProg.get, preElem, procdecl.proc)
          (axiomData, Nil) //empty step data
        }
      }
    })).unzip //axiom data, step data
    (axiomData, stepData.flatten)
  }

  /**
   * The purpose of this function is to translate declarations to axioms in case of global atomic programs.
   * In contrast to the atomic case it is allowed to call labelled procedures and to create local variables
   * since these calls are encapsulated within the declared global procedure.
   *
   * Example:
   *
   * MOVEGLOBALSTEP
   *   ex(ex(ex(l1~2,l2~,u~,t),y,gl,gl0),u0).
   *     y~=null & l1=gs~(list:=gl0(y~:=first_g(gs~))) &
   *     l2=private_g(gs~)(pool:=u(y~:=first_g(gs~))) &
   *     gl0=gs~(lc~:=insert_list(ar_int_,lc,hi(private_g(gs~)),lo(private_g(gs~)),
   *                         private_g(gs~))(pool:=u(list~:=gl0,y~:=first_g(gs~),gl,gl0)))
   *   &
   *   gs1=gs~(u0gs:=l1,list:=l1,pool:=l2,lc:=gs1gs) |
   * gs1=gs~(u0gs:=l1,list:=l1,pool:=l2,lc:=gs1gs)
   * &
   * (pc~[t],pc1)=(start,exit) | (pc~[t],pc1)=(start,error) | (pc~[t],pc1)=(exit,start)
   * -> (stepg(t,gs~,ls~[t],pc~[t],gsops(MoveGlobal,ds),gs1,lsf(t),pcf(t)) -> stepl(t,gs~,ls~[t],pc~[t],pop(t),gs1,ls~,pcf(t)))
   *
   * @param globalDecls Declarations which use a global atomic implementation.
   * @return Tuple of data that is required to generate the axioms.
   */
  def generateAxiomDataGlobal(globalDecls : List[LabOpdecl]) : (List[AxiomData], List[StepData]) =
    (globalDecls map (decl => {
      // Each global declaration yields exactly one axiom record and one step record.
      val procdecl = decl.declprocdecl //get procdecl
      val opname = procdecl.procsym.name
      // The in/out variables are all parameters except pcf, lsf and the global state variables.
      val inoutVars = detdifference_eq(procdecl.fpl.allparams, pcf :: lsf :: gstatevars)
      val prec = if(decl.contract.nonEmpty)
        decl.contract.get.pre
      else
        true_op
      // The closure lets each obligation state the precondition over whichever global state term
      // it needs.
      val gsPrecAp = (gsExpr: Expr) => substSel(prec, inoutVars, ls, gsExpr)

      //Whether the program modifies pcf
      val pcfModified = procdecl.prog.asgv.contains(pcf)

      val optimizedProg = optimizedGlobalStepProg(procdecl.prog)
      // In the simple case, gsUpdate is the gstepf term for the generic action a, or gs itself
      // when the map has no entry under a.
      if (optimizedProg.nonEmpty && !pcfModified){
        //Simple case
        val gsUpdate = progStepGstepfMap(optimizedProg.get, "", "", a, false, inoutVars).getOrElse(a,gs)
        (AxiomDataGlobalStepSimple(globalStepAction(decl), gsUpdate, substSel(prec, inoutVars, ls, gs), inoutVars),
          StepDataGlobalSimple(gsPrecAp, gsUpdate, procdecl.proc, optimizedProg.get, inoutVars))
      }
      else {
        //General case
        val callProg = generateGlobalStepCall(decl)
        (AxiomDataGlobalStep(globalStepAction(decl), callProg, substSel(prec, inoutVars, ls, gs), inoutVars),
          StepDataGlobal(gsPrecAp, callProg, procdecl.proc, pcfModified))
      }
    })).unzip

  /**
   * The purpose of this function is to generate the sequents of the step axiom from AxiomData.
   *
   * Example:
   *
   * STEPAXIOM
   *   stepg(t,gs,lsf,pcf,a,gs0,lsf0,pcf0) <->
   *   ex(ls,pc) stepl(t,gs,lsf(t),pcf(t),a,gs0,ls,pc) & lsf0=lsupd(lsf,t,ls).pcf0=lsupd(pcf,t,pc) |
   *   ex(inputVars1) A=gsops(XX1XX,inputVars1) & Pre1(gs,inputVars1) & gs0=gs & lsf0=lsf & pcf0=pcf |
   *   ex(inputVars2) A=gsops(XX2XX,inputVars2) & Pre2(gs,inputVars2) & diamond(atOp2,(gs0,lsf0,pcf0)=(gs,lsf,pcf)) |
   *   ex(inputVars3) A=gsops(XX3XX,inputVars3) & Pre3(gs,inputVars3) & diamond(atOp3,(gs0,lsf0,pcf0)=(gs,lsf,pcf))
   *
   * @param axiomDataList List of AxiomData from which sequents are generated.
   * @return The step axiom.
   */
  def generateStepAxiom(axiomDataList : List[AxiomData]) : Theorem = {
    //1st part of step axiom
    // stepg(t,gs,lsf,pcf,a,gs0,lsf0,pcf0)
    val stepExpr = mkopap(stepOp, List(mkopap(stateOp, List(gs, lsf, pcf)), //lhs of step predicate
      a, mkopap(stateOp, List(gs0,lsf0,pcf0))))
    //ex(t,ls,pc) stepl(gs,lsf(t),pcf(t),a,gs0,ls,pc) & lsf0 = lsupd(lsf,t,ls) & pcf0 = lsupd(pcf,t,pc)
    val lstepExpr = {
      // The local disjunct says that some thread t takes a local step, and lsf0 and pcf0 equal lsf
      // and pcf updated at t only.
      mkex(List(threadid, ls, pcVar), mk_conjunction(List(
        mkopap(lstepOp, List(gs, mkap(lsf, List(threadid)), mkap(pcf, List(threadid)), a, gs0, ls, pcVar)),
        mkeq(lsf0, FunctionModification(lsf, List(threadid), ls)),
        mkeq(pcf0, FunctionModification(pcf, List(threadid), pcVar)))))
    }

    //2nd part of step axiom
    //Simple case:  ex(inputVars) A=gsops(FUNID, inputVars) & Precondition & gs0=gs_gupd(gs)) & lsf0 = lsf & pcf0 = pcf
    //General with diamond formula: ex(inputVars) A=gsops(FUNID, inputVars) & Precondition & diamond(prog. FUNID(inputVars), gs0 = gs & lsf0=lsf & pcf0=pcf)

    val gStepExprs = axiomDataList flatMap {
      // A simple global step leaves lsf and pcf unchanged and sets gs0 to its update term.
      case(AxiomDataGlobalStepSimple(action, gsUpdate, precondition, inoutVars)) =>
        //ex(input) XActionX=action & Precondition & gs0=gsUpdate & lsf0=lsf & pcf0=pcf
        val exp =  mk_t_f_conjunction(List(mkeq(a, action), precondition,
          mkeq(gs0, gsUpdate), mkeq(lsf0, lsf), mkeq(pcf0, pcf)))
        // The existential quantifier over the in/out variables is added only when there are any.
        if (inoutVars.nonEmpty) List(mkex(inoutVars, exp)) else List(exp)
      // A general global step requires its call program to end in a state equal to (gs0, lsf0,
      // pcf0).
      case(AxiomDataGlobalStep(action, call, precondition, inoutVars)) =>
        //ex(input) XActionX=action & Precondition & diamond(progcall, gs0=gs & lsf0=lsf & pcf0=pcf)
        val exp =  mk_t_f_conjunction(List(mkeq(a, action), precondition,
          mkdia(call, mk_t_f_conjunction(List(mkeq(gs0, gs), mkeq(lsf0, lsf), mkeq(pcf0, pcf))), ExceptionSpecification.default_dia)))
        if (inoutVars.nonEmpty) List(mkex(inoutVars, exp)) else List(exp)
      case _ => Nil
    }

    // The step axiom is an equality between the step application and the disjunction of the local
    // part with each global part. Without global steps, the local part stands alone.
    val fma = mkeq(stepExpr, if (gStepExprs.nonEmpty) mk_t_f_disjunction(lstepExpr :: gStepExprs) else lstepExpr)
    new Theorem(stepOp.opsym.name, TreeConstrs.mkseq(Nil, List(fma)), Nil, "")
  }

  /**
   * The purpose of this function is to generate the sequents of the local step axiom from AxiomData.
   *
   * Example:
   *
   * LSTEPAXIOM
   *   lstepl(t,gs,ls[t],pc[t],a,gs0,ls0,pc0)
   * <->
   *   Inv_G(gs) & Inv_L(gs,ls[t],pc[t]) &
   *   //NORMAL OPERATIONS and DIAMOND INDETERM ATOMIC OPERATIONS
   *   (EX(pp . a=lsid~(pp))
   *     & lsid~(gs,ls[t],pc[t])=pp & pc~[t]="3"
   *     & Inv_L(gs,ls[t][pc[t] := "4"],pc[t := "4"][t])
   *     & lsid~(gs,ls[t][pc[t] := "4"],pc[t := "4"][t])=pp & pc0~[t]="4" & gs0~=gs )
   *   | ...
   *   //EXISTENTIAL TRANS ATOMIC OPERATIONS (get, getanynonbl)
   *    | (ex(retele,inputvarprimed) a~=xg-get(pp,retele) & prea-geta(gs,ls[t],pc[t],gs0~,pp,retele,inputvarprimed) & ls0~=ls[t] & pc0~=pc[t])
   *   ...
   *   //OTHER ATOMIC OPERATIONS (insert, remove, pop, push, ... , )
   *   | EX(retvars)
   *     ((EX(insprime,pp . a~=xg-insert(pp,insprime) & pp~=lsid~(gs,ls[t],pc[t]) & prea-insert(gs,ls[t],pc[t],gs0~,insprime,retvars)) & [ls~=inv_l(t,gs) & pc~=inv_pc(t)](ls0~=ls & pc0~=pc) & pp~=lsid~(gs,ls0~,pc0~) & ins(gs,ls[t],pc[t],gs0~,ls0~,pc0~,retvars))
   *   ...
   *
   * @param axiomDataList List of AxiomData from which sequents are generated.
   * @return The local step axiom.
   */
  def generateLStepAxiom(axiomDataList : List[AxiomData]) : Theorem = {
    // A non-deterministic atomic operation gets its own disjunct, because lstepf, gstepf and
    // pcstepf give no function value for it. The pc and the action are fixed, and the diamond
    // relates pre and post states and binds the outputs.
    val indetAtomicExprs = axiomDataList flatMap { //Check if there is an indeterm atomic operation
      case(AxiomDataAtomicStepIndeterm(label, nextlabel, action, call, precondition, outparams)) =>
        val outeqs = outparams.zip(mkExVars(outparams)).map(e => mkeq(e._1,e._2))
        //pc=label & a=action & pc0=nextlabel
        // & precondition
        // & diamond(call, gs0=gs & ls0=ls & outeqs)
        val exp = mk_t_f_conjunction(List(mkeq(mkpc(label), pcVar),
          mkeq(a, substTid(action)),
          mkeq(mkpc(nextlabel), pcVar0), precondition,
          mkdia(call, mk_t_f_conjunction(mkeq(gs0, gs) ::
            mkeq(ls0, ls) :: outeqs), ExceptionSpecification.default_dia)))
        List(exp)
      case _ => Nil
    }

    // The deterministic disjunct requires pre to hold and the three post values to equal lstepf,
    // gstepf and pcstepf. The whole disjunction is also stored in ref_lstepExpr.
    ref_lstepExpr = mk_t_f_disjunction(mk_conjunction(List(
      preAp(gs, ls, pcVar, a),
      mkeq(ls0,lstepfAp(gs, ls, pcVar, a)),
      mkeq(gs0,gstepfAp(gs, ls, pcVar, a)),
      mkeq(pcVar0,pcstepfAp(gs, ls, pcVar, a)))) :: indetAtomicExprs)

    // The local step operator is defined by equality with ref_lstepExpr.
    new Theorem(lstepOp.opsym.name, TreeConstrs.mkseq(Nil, List(mkeq(
      mkopap(lstepOp, List(gs, ls, pcVar, a, gs0, ls0, pcVar0)), ref_lstepExpr))), Nil, "")
  }

  /**
   * The purpose of this function is to generate the precondition theorems of the form pre-lab from AxiomData.
   *
   * Example:
   *
   * PRE-II
   *   pre-i(gs,ls[t],pc[t],a) <-> a=gsops(GOOP_III,v,vis')
   *
   * For invoked and atomic operations a disjunction of the preconditions is built for each label.
   *
   * Example:
   *
   * PRE-IIIB
   *   pre-fourb(gs,ls[t],pc[t],a, k) <->
   *     (a=ls_action(k, new_init) & pre-new_init(gs,ls,pc,ls_action(k, new_init)))
   *   | (a=ls_action(k, prop_step) & pre-prop_step(gs,ls,pc,ls_action(k, prop_step)))
   *
   * @param axiomDataList List of AxiomData from which sequents are generated.
   * @param externalLabels List of external labels, used to build the "external" precondition.
   * @return List of theorems which holds the pre axioms.
   */
  def generatePreAxioms(axiomDataList : List[AxiomData], externalLabels : List[String]) : List[Theorem] = {
    // Step and return records yield one (label, precondition) pair each. A return's precondition
    // only fixes the action, with state variables rewritten to selectors.
    val labexprs = axiomDataList flatMap {
      case AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct) =>
        List((label, progStepPreExpr(alpha, label, nextCompLabel, substSel(action, List(), ls, gs), Nil)))
      case AxiomDataProgStepReturn(label, nextLabel, action, post) =>
        List((label, mkeq(a, substSel(action, List(), ls, gs))))
      case _ => Nil
    }
    //NORMAL OPERATIONS
    //Equivalence for the precondition of each label
    val preAxiomsInternal = labexprs.map({ case (lab, expr) =>
      // Each pair becomes "pre-" plus the label, an equation between pre at that label and the
      // formula.
      val seq = TreeConstrs.mkseq(Nil, List(mkeq(preAp(gs, ls, mkpc(lab), a), expr)))
      // The used-for list gets "s" and "ls" only when good_as_simp_rule accepts the sequent.
      val usedfors = if (seq.good_as_simp_rule._1) List("s", "ls") else Nil
      new Theorem("pre-" + lab, seq, usedfors, "")
    })

    //EXTERNAL LABELS
    //Build big disjunctions for all external labels.
    val externalMap = axiomDataList.foldLeft(Map.empty[String,List[Expr]]){
      // Preconditions of external labels come from invoke records and from simple and
      // deterministic atomic records. They accumulate in list order per label.
      case (currMap, AxiomDataProgStepInvoke(label, nextCompLabel, action, inputVars, inputVars0, preElem, declproc)) =>
        currMap + (label -> (currMap.getOrElse(label, Nil) :+ preElem))
      case (currMap, AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, simplifiedProg, preElem, declproc)) =>
        currMap + (label -> (currMap.getOrElse(label, Nil) :+ preElem))
      case (currMap, AxiomDataAtomicStepDeterm(label, nextLabel, action, call, preElem, outvars, declproc)) =>
        currMap + (label -> (currMap.getOrElse(label, Nil) :+ preElem))
      case (currMap, _) => currMap
    }
    // Each external label's precondition is the disjunction of its collected elements. The
    // theorems are sorted by name.
    val preAxiomsExternal = externalMap.map({ case (lab, exprs) =>
      val seq = TreeConstrs.mkseq(Nil, List(mkeq(preAp(gs, ls, mkpc(lab), a), mk_t_f_disjunction(exprs))))
      val usedfors = if (seq.good_as_simp_rule._1) List("s", "ls") else Nil
      new Theorem("pre-" + lab, seq, usedfors, "")
      //Sorted to have a predictable order
    }).toList.sortBy(thm => thm.theoremname)

    //Missing external labels (for which no operation is declared), a theorem pre-lab <-> False is added
    val preAxiomsMissing = detdifference(externalLabels,externalMap.keySet.toList).map(lab => {
      val seq = TreeConstrs.mkseq(Nil, List(mkeq(preAp(gs, ls, mkpc(lab), a), false_op)))
      new Theorem("pre-" + lab, seq, List("s","ls"), "")
    }).sortBy(thm => thm.theoremname)

    //Build complete list
    preAxiomsInternal ::: preAxiomsExternal ::: preAxiomsMissing
  }

  /**
   * The purpose of this function is to generate the Lstepf equalities from the AxiomData.
   *
   * Example:
   *
   * LSTEPFJA-S1
   *   lstepfja(gs,ls[t],pc[t])(Xstep-sort-XgXandXlX(XaX)X) = ls[t := ins_l(falsept_l(gs), splitkey_l(gs, falsept_l(gs)), ls[t])]
   *
   * (Inlining auxiliary calls)
   * LSTEPFIAP-CCDRIV1
   *   lstepfiap_cc(gs,ls[t],pc[t])(Xo-driv-lockXaX) = ls[t := alloclockedtes_l(gs, ls[t], inv_l(t))]
   *
   * (Invoking operations, inlining auxiliaries)
   * LSTEPFIAP-CCSRVIR0
   *   lstepfiap_cc(gs,ls[t],pc[t])(Xser-vir-navXXXX) = ls[t := vipapgetbybkl0_l(gs, ls[t], inv_l(t, gs, ls[t]), glemptyv_g(gs))]
   *
   * (Lstepf when returning from operation)
   * LSTEPFJA-CCCHECKPARITY1
   *   lstepfja_cc(gs,ls[t],pc[t])(XcheckparityX(out, i)) = ls[t]
   */
  def generateLstepfAxioms(axiomDataList : List[AxiomData]) : List[Theorem] = {
    // Builds lstepf axioms for step, return, invoke and deterministic atomic records; all other
    // records yield nothing.
    axiomDataList.flatMap({
      case(AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct)) =>
        //lstepf-label

        val actionWithTid = action.free.contains(threadid) && !absAct
        // Expanded mode replaces ls by the constructor tuple over lstatevars. It applies only when
        // the action mentions threadid.
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        //absAct => action will only be inside the lstepf not a global operation
        val exprMap = progStepLstepfMap(alpha, label, nextCompLabel, if(absAct) a else action, expandLS, Nil)
        //Output as -index if several instances with the same label are created.
        exprMap.zipWithIndex.map({
          case ((act, lstepf), index) =>
            //Append label extension
            val ind = if (exprMap.size>1) ("-"+index) else ""
            // Three shapes: the expanded form, the tid-guarded form with threadid kept in the
            // action, and the plain form.
            val succ = if (expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), act), lstepf) else
            if (actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid), mkeq(lstepfAp(gs, ls, mkpc(label),
              substSel(act, List(threadid), ls, gs)), lstepf)) else
              mkeq(lstepfAp(gs, ls, mkpc(label), substSel(act, Nil, ls, gs)), lstepf)
            new Theorem("lstepf-"+label+ind, TreeConstrs.mkseq(Nil, List(succ)), List("s", "ls"), "")
        })

      // A return step leaves the local state unchanged.
      case(AxiomDataProgStepReturn(label, nextLabel, action, post)) =>
        //lstepf-label
        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        val succ = if (expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), action), mklsAp(lstatevars)) else
        if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid), mkeq(lstepfAp(gs, ls, mkpc(label),
          substSel(action, List(threadid), ls, gs)),ls))
        else mkeq(lstepfAp(gs, ls, mkpc(label),
          substSel(action, Nil, ls, gs)), ls)
        List(new Theorem("lstepf-" + label, TreeConstrs.mkseq(Nil, List(succ)), List("s", "ls"), ""))

      // Invoking an operation stores each input in the local state as its renamed copy. The
      // procedure name is appended to the theorem name.
      case(AxiomDataProgStepInvoke(label, nextCompLabel, action, inputVars, inputVars0, preElem, declproc)) =>
        //lstepf-label-callee

        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        // threadid is excluded from the update when the action mentions it, so it keeps referring
        // to the guarded thread.
        val invokeUpdate = if(actionWithTid) stateXovUpdate(inputVars.zip(inputVars0), ls, expandLS, substTerms = false, List(threadid)) else
          stateXovUpdate(inputVars.zip(inputVars0), ls, expandLS, substTerms = false, Nil)
        val laxiom = if(expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), action), invokeUpdate) else
        if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
          mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, threadid :: inputVars0, ls, gs)), invokeUpdate))
        else mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, inputVars0, ls, gs)), invokeUpdate)
        List(new Theorem("lstepf-" + label + "-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(laxiom)), List("s", "ls"), ""))

      // The first entry of the optimized program's lstepf map is taken; the in/out variables are
      // excluded from the selector rewrite.
      case(AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, userprog, preElem, declproc)) =>
        //lstepf-label-callee
        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        // Relies on the map being non-empty, since toList.head throws on an empty map.
        val lstepf = progStepLstepfMap(userprog, label, nextLabel, action, expandLS, inoutvars).toList.head._2
        val laxiom = if(expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), action), lstepf) else
        if(actionWithTid)
          mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, threadid :: detdifference_eq(action.free,allstatevars),
              ls, gs)), lstepf))
        else mkeq(lstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free,allstatevars), ls, gs)), lstepf)
        List(new Theorem("lstepf-" + label + "-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(laxiom)), List("s","ls"), ""))

      // For a deterministic atomic step, the lstepf value is defined by an equivalence:
      // "lstepf(...) = ls0" holds exactly when the call ends with local state ls0 and the outputs
      // equal their "0" copies. The used-for list is empty.
      case(AxiomDataAtomicStepDeterm(label, nextLabel, action, call, preElem, outvars, declproc)) =>
        //lstepf-label-callee
        val actionWithTid = action.free.contains(threadid)
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        val outeqs =  outvars.zip(mkExVars(outvars)).map(e => mkeq(e._1,e._2))
        val laxiom = if(expandLS) mkeq(lstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars,ls,gs)),
          ls0) else
        if(actionWithTid)  mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
          mkeq(lstepfAp(gs, ls, mkpc(label),
            substSel(action, threadid :: detdifference_eq(action.free, allstatevars), ls,gs)), ls0))
        else mkeq(lstepfAp(gs, ls, mkpc(label),
          substSel(action, detdifference_eq(action.free, allstatevars), ls,gs)), ls0)
        val ldesc = if(expandLS)
          substSel(mkdia(call, mk_t_f_conjunction(mkeq(mklsAp(lstatevars), ls0) :: outeqs), ExceptionSpecification.default_dia), lstatevars,ls,gs) else
          substSel(mkdia(call, mk_t_f_conjunction(mkeq(mklsAp(lstatevars), ls0) :: outeqs), ExceptionSpecification.default_dia), Nil,ls,gs)
        // The theorem is an equation between two formulas, the lstepf equation and the diamond
        // description.
        List(new Theorem("lstepf-" + label + "-" + procToName(declproc), TreeConstrs.mkseq(Nil, List(mkeq(laxiom,ldesc))), Nil, ""))

      case _ => Nil
    })
  }
  // Returns the gstepf axioms and, per label and action, whether the global state stays gs. The
  // second part feeds gsunchanged in generateDeclAxioms.
  def generateGstepfAxioms(axiomDataList : List[AxiomData]) : (List[Theorem], List[(String, Boolean)]) = {
    // Deterministic atomic records get an equivalence axiom built like the lstepf one, defined by
    // a diamond. Their labels are collected so that later merging never collapses them into one
    // generic axiom.
    val (determAxioms, distinctLabs) = axiomDataList.flatMap({

      case determ : AxiomDataAtomicStepDeterm =>

        val label = determ.label
        val action = determ.action
        val atomicDiaProg = determ.atomicDiaProg
        val outvars = determ.outvars
        val declproc = determ.declproc

        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val outeqs = outvars.zip(mkExVars(outvars)).map(e => mkeq(e._1, e._2))
        
        val gaxiom =
          if(expandLS) mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), gs0)
          else mkeq(gstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), gs0)
        val gdesc =
          if(expandLS) substSel(mkdia(atomicDiaProg, FormulaFct.mk_t_f_conjunction(mkeq(mkgsAp(gstatevars), gs0)::outeqs), ExceptionSpecification.default_dia), lstatevars, ls, gs)
          else substSel(mkdia(atomicDiaProg, FormulaFct.mk_t_f_conjunction(mkeq(mkgsAp(gstatevars), gs0)::outeqs), ExceptionSpecification.default_dia), Nil, ls, gs)
        
        List((new Theorem("gstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(mkeq(gaxiom, gdesc))), Nil, ""), label))

      case _ =>
        Nil
    }).unzip

    // Collects triples of label, map from action to gstepf term, and procedure name. Plain steps
    // and returns carry an empty name, and returns and invokes leave gs unchanged.
    val gstepData0 = axiomDataList flatMap {
      
      case AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct) =>
        
        val expandLS : Boolean = options.contains(ExpandStateAutomatonOption) && !absAct && action.free.contains(threadid)
        
        val exprMap : Map[Expr, Expr] = progStepGstepfMap(alpha, label, nextCompLabel, if (absAct) a else action, expandLS, Nil)
        
        List((label, exprMap, ""))

      case stepReturn : AxiomDataProgStepReturn =>
      
        List((stepReturn.label, Map(stepReturn.action -> gs), ""))

      case invoke : AxiomDataProgStepInvoke =>
      
        List((invoke.label, Map(invoke.action -> gs), procToName(invoke.declproc)))

      case AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, alpha, _, declproc) =>
        
        val expandLS = options.contains(ExpandStateAutomatonOption) && action.free.contains(threadid)        
        
        val exprMap = progStepGstepfMap(alpha, label, nextLabel, action, expandLS, inoutvars)        
        
        List((label, exprMap, procToName(declproc)))
        
      case _ =>
        Nil
    }
    
    // Merges all maps per label into action -> (gstepf, procedure name). A later record overrides
    // an earlier one for the same action key.
    val gstepData = gstepData0.foldLeft[Map[String, Map[Expr, (Expr, String)]]](Map()) ((currMap, t) => {
      val s = t._1
      val exprMapNames = (t._2 transform ((ac, e) => (e, t._3))).toList
      
      //we have to sort the actions so that we get a deterministic order of the theorems below
      val exprMapNamesSorted = exprMapNames.sortBy(ae => ae._2._2)
      
      // Entries are sorted by procedure name before they are merged into the label's map.
      currMap + (s -> (currMap.getOrElse(s, Map()) ++ exprMapNamesSorted))
    })

    // Gives one (label, gstepf equals gs modulo AC) pair per action, sorted by label.
    val gsunchangedList = gstepData.toList.flatMap({
      case (label, actExprMap) =>
        actExprMap.toList.map(actEx => (label, actEx._2._1 eql_mod_ac gs))
    }).sortBy((lb_bres: (String, Boolean)) => lb_bres._1)
    
    // Per-action axioms are emitted when a label has a single action, is deterministic atomic, or
    // its actions give different gstepf terms. Otherwise, when all actions agree, one axiom with
    // the generic action a is emitted. Example: two actions both giving gs yield the single axiom
    // "gstepf-L" stating gstepf(gs,ls,L,a) = gs.
    val baseAxioms = gstepData.flatMap({ case(s, actExprMap) =>
      //we have to sort the actions so that we get a deterministic order of the theorems below
      val aeList = actExprMap.toList.sortBy(ae => ae._2._2)
      if(aeList.length==1 || distinctLabs.contains(s) ||
        aeList.tail.exists(ae => !(ae._2._1 eql_mod_ac aeList.head._2._1)))
        // When the first sorted entry names a procedure, theorems are called "gstepf-L-proc";
        // otherwise an index suffix is used if there are several actions.
        if(aeList.head._2._2.nonEmpty)
          actExprMap.map({
            case (action, (gstepf, declname)) =>
              val actionWithTid = action.free.contains(threadid)
              val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
              val expr =
                if(expandLS) mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(s), action), gstepf)
                else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
                  mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), gstepf))
                else mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), gstepf)
              new Theorem("gstepf-" + s + "-" + declname, mkseq(Nil, List(expr)), List("s", "ls"), "")
          })
        else {
          actExprMap.toList.zipWithIndex.map({
            case ((action, (gstepf, _)), index) =>
            val ind = if (actExprMap.size > 1) "-" + index else ""
            val actionWithTid = action.free.contains(threadid)
            val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
            val expr =
              if(expandLS) mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(s), action), gstepf)
              else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
                mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), gstepf))
              else mkeq(gstepfAp(gs, ls, mkpc(s), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), gstepf)
            new Theorem("gstepf-" + s + ind, mkseq(Nil, List(expr)), List("s", "ls"), "")
          })
        }
      else
        // The shared axiom uses the expanded local state only when expansion is enabled and the
        // first action mentions threadid.
        List(new Theorem("gstepf-" + s, mkseq(Nil, List(if(options.contains(ExpandStateAutomatonOption) &&
            aeList.head._1.free.contains(threadid))
          mkeq(gstepfAp(gs, mklsAp(lstatevars), mkpc(s), a), aeList.head._2._1)
        else mkeq(gstepfAp(gs, ls, mkpc(s), a), aeList.head._2._1))), List("s", "ls"), ""))
    }).toList.sortBy(th => th.theoremname)
    
    (baseAxioms ::: determAxioms, gsunchangedList)
  }
  
  // Each step, return, invoke or atomic record gives a pcstepf theorem, paired with the labels the
  // step can reach; these pairs drive the StepDataNormal construction.
  def generatePCstepfAxioms(axiomDataList : List[AxiomData]) : (List[Theorem], List[(String, List[String])]) = {
    axiomDataList.flatMap({

      case AxiomDataProgStep(label, nextCompLabel, action, alpha, absAct) =>

        // For a program step, the pc expression and reachable labels come from the program's
        // structure.
        val (pcExpr, nextLabels) = progStepPCstepfExpr(alpha, label, nextCompLabel)

        List((new Theorem("pcstepf-" + label, mkseq(Nil, List(mkeq(pcstepfAp(gs, ls, mkpc(label), a), pcExpr))), List("s", "ls"), ""), (label, nextLabels)))

      case stepReturn : AxiomDataProgStepReturn =>

        val label = stepReturn.label
        val nextLabel = stepReturn.nextLabel
        
        List((new Theorem("pcstepf-" + label, mkseq(Nil, List(mkeq(pcstepfAp(gs, ls, mkpc(label), a), mkpc(nextLabel)))), List("s", "ls"), ""), (label, List(nextLabel))))
        
      // An invoke always moves to the first label of the invoked program.
      case invoke : AxiomDataProgStepInvoke =>

        val label = invoke.label
        val nextLabel = invoke.nextLabel
        val action = invoke.action
        val declproc = invoke.declproc
        
        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val pcaxiom = 
          if(expandLS) mkeq(pcstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), mkpc(nextLabel))
          else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, List(threadid), ls, gs)), mkpc(nextLabel)))
          else mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, Nil, ls, gs)), mkpc(nextLabel))

        List((new Theorem("pcstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(pcaxiom)), List("s", "ls"), ""), (label, List(nextLabel))))

      case AxiomDataAtomicStepSimple(label, nextLabel, action, inoutvars, alpha, _, declproc) =>
        
        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val pcaxiom = 
          if(expandLS) mkeq(pcstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), mkpc(nextLabel))
          else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel)))
          else mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel))

        List((new Theorem("pcstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(pcaxiom)), List("s", "ls"), ""), (label, List(nextLabel))))

      case determ : AxiomDataAtomicStepDeterm =>

        val label = determ.label
        val nextLabel = determ.nextLabel
        val action = determ.action
        val declproc = determ.declproc

        val actionWithTid = action.free.contains(threadid)
      
        val expandLS = options.contains(ExpandStateAutomatonOption) && actionWithTid
        
        val pcaxiom = 
          if(expandLS) mkeq(pcstepfAp(gs, mklsAp(lstatevars), mkpc(label), substSel(action, lstatevars, ls, gs)), mkpc(nextLabel))
          else if(actionWithTid) mkimp(mkeq(mkopap(tidSel, List(ls)), threadid),
            mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, threadid::detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel)))
          else mkeq(pcstepfAp(gs, ls, mkpc(label), substSel(action, detdifference_eq(action.free, allstatevars), ls, gs)), mkpc(nextLabel))

        List((new Theorem("pcstepf-" + label + "-" + procToName(declproc), mkseq(Nil, List(pcaxiom)), List("s", "ls"), ""), (label, List(nextLabel))))

      case _ =>
        Nil
    }).unzip
  }
  
  // Computes the precondition of one labelled step from its program. Usually it is "a = action",
  // strengthened by guards, branch tests or diamond conditions depending on the statement.
  def progStepPreExpr(alpha : PExpr, label : String, nextCompLabel : String, action : Expr, atomicVarsExVars : List[(Xov, Xov)]) : Expr = {
    alpha match {
      case pap : PAp => throw Typeerror("progStepPreExpr: " + xpp(pap) + " not supported as a program.")
      case e : Expr => throw Typeerror("progStepPreExpr: Expression " + xpp(e) + " not supported as a program.")
      // An await guard, on selectors, is conjoined with the precondition of the rest. The rest is
      // computed without atomic variable pairs.
      case Comp(await : Await, s2) =>
        mkcon(substSel(await.simplebxp, Nil, ls, gs), progStepPreExpr(s2, label, nextCompLabel, action, Nil))
      // Only the first statement of a sequence determines the step, and it continues at the first
      // label of the second.
      case Comp(s1, s2) =>
        progStepPreExpr(s1, label, progNextLabels(s2).head, action, atomicVarsExVars)
      // Only assignments to variables listed in atomicVarsExVars add an equation. That equation
      // sets the "0" copy to the assigned term, after the term's state variables become selectors
      // and the listed variables are renamed to their copies. Example: pairs [(k,k), (r,r0)] and r
      // := k + 1 give r0 = k + 1.
      case Parasg1(asgl) =>
        val (atomicVars, atomicExVars) = atomicVarsExVars.unzip
        val asgelems = asgl.flatMap({
          case Asg(vari, term : Expr) =>
            val optVarExVar = atomicVarsExVars.find(vEx => vEx._1 eq vari)
            if(optVarExVar != None) List(mkeq(optVarExVar.get._2, substSel(term, atomicVars, ls, gs)).subst(atomicVars, atomicExVars, true, false))
            else Nil
          case _ =>
            Nil
        })
        FormulaFct.mk_t_f_conjunction(mkeq(a, action)::asgelems)
      // These statements add no condition beyond the action equation.
      case Skip | Abort | _ : Let | _ : If0 | _ : While =>
        mkeq(a, action)
      case Itllet(_, prog) =>
        progStepPreExpr(prog, label, nextCompLabel, action, atomicVarsExVars)
      // The if-then-else over the test is built only when the two branch preconditions differ.
      case Itlif(bxp, prog1, prog2) =>
        val prog1pre = progStepPreExpr(prog1, label, nextCompLabel, action, atomicVarsExVars)
        val prog2pre = progStepPreExpr(prog2, label, nextCompLabel, action, atomicVarsExVars)
        mkIteIfRequired(substSel(bxp.toExpr, Nil, ls, gs), prog1pre, prog2pre)
      // Either some chosen values satisfy the guard and the action is the choose action, or none
      // do and the action is tau.
      case choose : Choose =>
        preChooseActionExpr(label, choose.choosevl, choose.simplebxp)
      case itlchoose : Itlchoose =>
        val prog2pre = progStepPreExpr(itlchoose.prog2, label, nextCompLabel, action, Nil)
        preItlChooseActionExpr(label, itlchoose.choosevl, itlchoose.simplebxp, prog2pre)
      case _ : AnyPor =>
        preOrActionExpr(label)
      // When the test holds, the body's precondition applies; otherwise the step exits with "a =
      // action".
      case Itlwhile(bxp, prog) =>
        val prog1pre = progStepPreExpr(prog, label, nextCompLabel, action, Nil)
        mkIteIfRequired(substSel(bxp.toExpr, Nil, ls, gs), prog1pre, mkeq(a, action))
      // An atomic block with a simple body conjoins its guard with the body's precondition. Any
      // other body gets the existential diamond form from preAtomicActionExpr.
      case atomic : Atomic =>
        val bxp = atomic.simplebxp
        val p = atomic.prog
        if (simpleProgp(p))
          mkcon(substSel(bxp, Nil, ls, gs), progStepPreExpr(p, label, nextCompLabel, action, Nil))
        else
          preAtomicActionExpr(label, p.vars, p.asgv, bxp, p)
      // The callee's declaration is looked up by reference identity among the subspecification
      // declarations. preCallActionExpr uses it only for atomic callees.
      case call : Call =>
        preCallActionExpr(label, call.apl, call, subspecDecls.find(decl => decl.declproc eq call.proc))
    }
  }
  
  // Maps each possible action of one labelled step to the resulting local state term. There are
  // several entries when the step's action is itself chosen by the program (choose, por, the itl
  // forms).
  def progStepLstepfMap(alpha : PExpr, label : String, nextCompLabel : String, action : Expr, expandLS : Boolean, substIgnore : List[Xov]) : Map[Expr, Expr] = {
    alpha match {
      case pap : PAp => throw Typeerror("progStepLstepfMap: " + xpp(pap) + " not supported as a program.")
      case e : Expr => throw Typeerror("progStepLstepfMap: Expression " + xpp(e) + " not supported as a program.")
      case Comp(_ : Await, s2) =>
        progStepLstepfMap(s2, label, nextCompLabel, action, expandLS, substIgnore)
      case Comp(s1, s2) =>
        progStepLstepfMap(s1, label, progNextLabels(s2).head, action, expandLS, substIgnore)
      case Parasg1(asgl) =>
        // Only assignments to non-global variables update ls. substIgnore names variables whose
        // assignment is skipped and which stay unsubstituted in the terms.
        Map(action -> stateXovUpdate(asgl.filterNot(asg => gstatevars.contains(asg.vari)).map(asg => (asg.vari, asg.term.toExpr)), ls, expandLS, true, substIgnore))
      case Skip | Abort | _ : If0 | _ : While =>
        // These statements leave the local state as it is, either the variable or its expanded
        // tuple.
        Map(action -> (if(expandLS) mklsAp(lstatevars) else ls))
      case Let(vdecls, _) =>
        Map(action -> stateXovUpdate(vdecls.map(vdecl => (vdecl.vari, vdecl.term.toExpr)), ls, expandLS, true, substIgnore))
      // The body's result is computed first, then the let bindings are substituted into it.
      case Itllet(vdecls, prog : Prog) =>
        progStepLstepfMap(prog, label, nextCompLabel, action, expandLS, substIgnore) transform ((lab, v) =>
          substUpdatedLS(v, vdecls.map(vdecl => (vdecl.vari, vdecl.term.toExpr)), expandLS, true))
      // A missing else acts as skip. Both branches are merged under the test, and ls is used for
      // actions that only one branch knows.
      case itlif : Itlif0 =>
        val bxp0 = itlif.bxp
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1lstepf = progStepLstepfMap(itlif.prog1, label, nextCompLabel, action, expandLS, substIgnore)
          val prog2lstepf = progStepLstepfMap(itlif.optprog2.getOrElse(Skip), label, nextCompLabel, action, expandLS, substIgnore)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1lstepf, prog2lstepf, ls)
        } else
          throw Typeerror("progStepLstepfMap: " + xpp(bxp0) + " not supported as a test.")
      // There are two entries: under the choose action each chosen variable takes its "0" copy,
      // and under tau the local state is unchanged.
      case Choose(choosevl, _, _, _) =>
        // the chosen variables are replaced by fresh copies
        Map(chooseActionExpr(label, choosevl) -> stateXovUpdate(choosevl.zip(mkExVars(choosevl)), ls, expandLS, false, substIgnore), tau -> ls)
      // Else-branch entries keyed by the generic a are rekeyed to tau. The choose action maps to
      // the first then-branch result, with the chosen variables replaced by their "0" copies.
      case Itlchoose(choosevl, bxp, prog1 : Prog, prog3 : Prog) =>
        val prog1lstepf = progStepLstepfMap(prog1, label, nextCompLabel, action, expandLS, substIgnore)
        val prog2lstepf = progStepLstepfMap(prog3, label, nextCompLabel, action, expandLS, substIgnore)
        val prog2map = (prog2lstepf.toList.map({case (act, lstepf) => if(act eql_mod_ac a) (tau, lstepf) else (act, lstepf) })).toMap // choose is translated to tau
        val prog1vals = prog1lstepf transform ((prog, lstepf) => (substUpdatedLS(lstepf, choosevl.zip(mkExVars(choosevl)), expandLS, false)))
        prog2map + ((chooseActionExpr(label, choosevl) -> prog1vals.toList.head._2))
      // A por leaves the local state unchanged; the choice is recorded only in the pc through the
      // or-action.
      case _ : Por =>
        Map(action -> (if(expandLS) mklsAp(lstatevars) else ls))
      // Branch results are merged under the test "a is the or-action with true".
      case Itlpor(s1, s2) =>
        val prog1lstepf = progStepLstepfMap(s1, label, nextCompLabel, action, expandLS, substIgnore)
        val prog2lstepf = progStepLstepfMap(s2, label, nextCompLabel, action, expandLS, substIgnore)
        mkIteIfRequiredMap(orActionBxp(label), prog1lstepf, prog2lstepf, if(expandLS) mklsAp(lstatevars) else ls)
      // When the test is false the loop exits, and the local state is unchanged under a.
      case Itlwhile(bxp0, prog : Prog) =>
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1lstepf = progStepLstepfMap(prog, label, nextCompLabel, action, expandLS, substIgnore)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1lstepf, Map(a -> (if(expandLS) mklsAp(lstatevars) else ls)), if(expandLS) mklsAp(lstatevars) else ls)
        } else
          throw Typeerror("progStepLstepfMap: " + xpp(bxp0) + " not supported as a test.")
      case Atomic(_, _, p) if simpleProgp(p) =>
        progStepLstepfMap(p, label, nextCompLabel, action, expandLS, substIgnore)
      // Under the atomic action, each assigned non-global variable takes its "0" copy, which the
      // action's own arguments bind.
      case Atomic(_, _, prog) =>
        val atomicVars = prog.vars
        val atomicAsgv = prog.asgv
        Map(atomicActionExpr(label, atomicVars, atomicAsgv) -> stateXovUpdate(atomicAsgv.filterNot(v => gstatevars.contains(v)).map(v => (v, OpXovConstrs.mkxov(Symbol(v.xovsym.name + "0")))), ls, expandLS, false, substIgnore))
      // Var and out parameters of the call take their "0" copies under the call action; global
      // ones are left to progStepGstepfMap.
      case call : Call =>
        val apl = call.apl
        val varp = apl.avarparams.flatMap(avp => avp.vars).distinct
        val outp = apl.aoutparams.flatMap(aop => aop.vars).distinct
        val stateZip = (varp:::outp).zip(mkExVars(varp):::mkExVars(outp))
        callActionExpr(label, apl)
        Map(callActionExpr(label, apl) -> stateXovUpdate(stateZip.filterNot(vvl => gstatevars.contains(vvl._1)), ls, expandLS, false, substIgnore))
    }
  }
  
  // Mirrors progStepLstepfMap for the global state: only assignments to global state variables
  // change gs.
  def progStepGstepfMap(alpha : PExpr, label : String, nextCompLabel : String, action : Expr, expandLS : Boolean, noSubst : List[Xov]) : Map[Expr, Expr] = {
    alpha match {
      case pap : PAp => throw Typeerror("progStepGstepfMap: " + xpp(pap) + " not supported as a program.")
      case e : Expr => throw Typeerror("progStepGstepfMap: Expression " + xpp(e) + " not supported as a program.")
      case Comp(_ : Await, s2) =>
        progStepGstepfMap(s2, label, nextCompLabel, action, expandLS, noSubst)
      case Comp(s1, s2) =>
        progStepGstepfMap(s1, label, progNextLabels(s2).head, action, expandLS, noSubst)
      case Parasg1(asgl) =>
        // In expanded mode, local state variables are added to the no-substitution list, so the
        // terms mention them as variables. That matches the constructor tuple used in the expanded
        // axioms.
        val realNoSubst = if(expandLS) lstatevars:::noSubst else noSubst
        Map(action -> stateXovUpdate(asgl.filter(asg => gstatevars.contains(asg.vari)).map(asg => (asg.vari, asg.term.toExpr)), gs, false, true, realNoSubst))
      case Skip | Abort | _ : If0 | _ : While =>
        Map(action -> gs)
      // A let binds only local variables, so gs is unchanged.
      case Let(vdecls, _) =>
        Map(action -> gs)
      case Itllet(vdecls, prog) =>
        progStepGstepfMap(prog, label, nextCompLabel, action, expandLS, noSubst) transform ((lab, v) =>
          substUpdatedLS(v, vdecls.map(vdecl => (vdecl.vari, vdecl.term.toExpr)), false, true))
      case itlif : Itlif0 =>
        val bxp0 = itlif.bxp
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1gstepf = progStepGstepfMap(itlif.prog1, label, nextCompLabel, action, expandLS, noSubst)
          val prog2gstepf = progStepGstepfMap(itlif.optprog2.getOrElse(Skip), label, nextCompLabel, action, expandLS, noSubst)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1gstepf, prog2gstepf, gs)
        } else
          throw Typeerror("progStepGstepfMap: " + xpp(bxp0) + " not supported as a test.")
      // A non-itl choose leaves gs unchanged under the generic action.
      case _ : Choose =>
        Map(a -> gs)
      case Itlchoose(choosevl, bxp, prog, prog2) =>
        val prog1gstepf = progStepGstepfMap(prog, label, nextCompLabel, action, expandLS, noSubst)
        val prog2gstepf = progStepGstepfMap(prog2, label, nextCompLabel, action, expandLS, noSubst)
        // As in the local case, else-branch entries under a are rekeyed to tau, and the choose
        // action takes the first then-branch result.
        val prog2map = (prog2gstepf.toList.map({case (act, gstepf) => if(act eql_mod_ac a) (tau, gstepf) else (act, gstepf) })).toMap // choose is translated to tau
        val prog1vals = prog1gstepf transform ((prog, gstepf) => (substUpdatedLS(gstepf, choosevl.zip(mkExVars(choosevl)), false, false)))
        prog2map + ((chooseActionExpr(label, choosevl) -> prog1vals.toList.head._2))
      case _ : Por =>
        Map(action -> gs)
      case Itlpor(prog1, prog2) =>
        val prog1gstepf = progStepGstepfMap(prog1, label, nextCompLabel, action, expandLS, noSubst)
        val prog2gstepf = progStepGstepfMap(prog2, label, nextCompLabel, action, expandLS, noSubst)
        mkIteIfRequiredMap(orActionBxp(label), prog1gstepf, prog2gstepf, gs)
      case Itlwhile(bxp0, prog) =>
        if (bxp0.exprp) {
          val bxp = bxp0.asInstanceOf[Expr]
          val prog1gstepf = progStepGstepfMap(prog, label, nextCompLabel, action, expandLS, noSubst)
          val nbxp = if(expandLS) substSel(bxp, lstatevars, ls, gs) else substSel(bxp, Nil, ls, gs)
          mkIteIfRequiredMap(nbxp, prog1gstepf, Map(a -> gs), gs)
        } else
          throw Typeerror("progStepGstepfMap: " + xpp(bxp0) + " not supported as a test.")
      case Atomic(_, _, p) if simpleProgp(p) =>
        progStepGstepfMap(p, label, nextCompLabel, action, expandLS, noSubst)
      case Atomic(_, _, prog) =>
        val atomicVars = prog.vars
        val atomicAsgv = prog.asgv
        Map(atomicActionExpr(label, atomicVars, atomicAsgv) -> stateXovUpdate(atomicAsgv.filter(v => gstatevars.contains(v)).map(v => (v, OpXovConstrs.mkxov(Symbol(v.xovsym.name + "0")))), gs, false, false, noSubst))
      case call : Call =>
        val apl = call.apl
        val varp = apl.avarparams.flatMap(avp => avp.vars).distinct
        val outp = apl.aoutparams.flatMap(aop => aop.vars).distinct
        val stateZip = (varp:::outp).zip(mkExVars(varp):::mkExVars(outp))
        Map(callActionExpr(label, apl) -> stateXovUpdate(stateZip.filter(vvl => gstatevars.contains(vvl._1)), gs, false, false, noSubst))
      // Program forms not handled above are rejected with a type error.
      case _ : AnyPar | _ : Await | _ : Bcall | _ : Call | _ : Exprprog | _ : Forall | _ : IntPar | Pblocked | _ : Throw0 | _ : TryCatch | _ : Pstar =>
        throw Typeerror("Illegal program in progStepGstepfMap")
      case _ : IntPar | _ : Bcall | _ : Labeled3 | _ : Precall | _ : ReturnAsg | _ : When | _ : Loop =>
        throw Typeerror("Illegal program in progStepGstepfMap")
      case _ : Annotated | _ : ReturnProg | _ : MatchProg =>
        throw Typeerror("Illegal program in progStepGstepfMap")
    }
  }
  
  /**
    * Generates the pc step for a program of an automaton spec.
    * Returns:
    *   - An Expr giving the pc after the step for label.
    *   - A list of labels that this step can result in. For example, after the step for a nested if-else
    *     statement the automaton can be at one of the inner branch statement labels.
    *
    * @param alpha                 - The program that should be used to generate the pc test.
    * @param label                 - The current label.
    * @param nextCompLabel         - The label that should be followed when the current program is complete.
    * @return The pc expression and the labels the step can result in.
    */
  def progStepPCstepfExpr(alpha: PExpr, label: String, nextCompLabel: String): (Expr, List[String]) = {
    // Unlike the lstepf and gstepf maps, this yields a single pc expression, because the pc update
    // depends only on tests and actions, not on which action key is used.
    alpha match {
      case ap: PAp => throw Typeerror("progStepPCstepfExpr: " ++ Prettyprint.xpp(ap) ++ " not supported as a program.")
      case fma: Expr => throw Typeerror("progStepPCstepfExpr: Expression " ++ Prettyprint.xpp(fma) ++ " not supported as a program.")
      case prog: Prog =>
        prog match {

          // For programs that will result in the automaton progressing to the next label (skip, assignment & procedure call),
          // return the pc equality test and the next label.
          case Comp(_: Await, prog2) => progStepPCstepfExpr(prog2, label, nextCompLabel)
          // Only the first statement counts, continuing at the second statement's first label.
          case Comp(prog1, prog2) => progStepPCstepfExpr(prog1, label, progNextLabels(prog2).head)
          // Straight-line steps always move to the continuation label.
          case _: Parasg1 | Skip | _: Atomic | _: Call =>
            (mkpc(nextCompLabel), List(nextCompLabel))
          // Abort keeps the pc at its own label.
          case Abort => (mkpc(label), List(label))
          // A let moves to the first label of its body.
          case Let(avdecl, prog) =>
            val nextLbl = progNextLabels(prog).head
            (mkpc(nextLbl), List(nextLbl))

          // Anyif handler.
          case If0(bxp0, prog1, optprog2) =>
            // The pc becomes an if-then-else over the test between the branches' first labels; a
            // missing else goes to nextCompLabel. Example: a then-branch at L2, no else and
            // continuation L7 give ite(b, L2, L7) and labels [L2, L7].
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val nextLbl1 = progNextLabels(prog1).head
              val nextLbl2 = if (optprog2.nonEmpty) progNextLabels(optprog2.get).head else nextCompLabel
              (pcBranchExpr(substSel(bxp, Nil, ls, gs), nextLbl1, nextLbl2), List(nextLbl1, nextLbl2))
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as an if test.")

          // Anywhile handler.
          case While(bxp0, prog) =>
            // The loop enters the body's first label while the test holds, and otherwise moves to
            // the continuation.
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val nextLbl = progNextLabels(prog).head
              (pcBranchExpr(substSel(bxp, Nil, ls, gs), nextLbl, nextCompLabel), List(nextLbl, nextCompLabel))
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as a while test.")

          // Itlanyif handler.
          case Itllet(_, prog2) => progStepPCstepfExpr(prog2, label, nextCompLabel)
          // Branch pc expressions are merged under the test, and the reachable labels of both
          // branches are united.
          case Itlif0(bxp0, prog1, optprog2) =>
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog1, label, nextCompLabel)
              val (prog2pcstepf, prog2labs) = progStepPCstepfExpr(optprog2.getOrElse(Skip), label, nextCompLabel)
              (mkIteIfRequired(substSel(bxp, Nil, ls, gs), prog1pcstepf, prog2pcstepf), detunion(prog1labs, prog2labs))
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as an if* test.")

          // Anychoose handler.
          case Choose(vl, bxp, prog, prog2) =>
            // The pc goes to the first branch when the action is a choose action for some values;
            // otherwise it goes to the second branch.
            val nextLbl1 = progNextLabels(prog).head
            val nextLbl2 = progNextLabels(prog2).head
            (pcChooseExpr(label, nextLbl1, nextLbl2, vl), List(nextLbl1, nextLbl2))
          case Itlchoose(vl, bxp, prog, prog2) =>
            val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog, label, nextCompLabel)
            val (prog2pcstepf, prog2labs) = progStepPCstepfExpr(prog2, label, nextCompLabel)
            // The if-then-else is built only when the branch pc expressions differ, and its test
            // asks whether some values make a the choose action.
            val chooseEx = mkExVars(vl)
            (mkIteIfRequired(mkex(chooseEx, mkeq(a, chooseActionExpr(label, vl))),
                             prog1pcstepf, prog2pcstepf), detunion(prog1labs, prog2labs))

          // Anypor handler.
          case Por(prog1, prog2) =>
            // The or-action with argument true selects the first branch. The operator name here
            // uses the full label.
            val nextLbl1 = progNextLabels(prog1).head
            val nextLbl2 = progNextLabels(prog2).head
            (pcOrExpr(label, nextLbl1, nextLbl2), List(nextLbl1, nextLbl2))
          case Itlpor(prog1, prog2) =>
            val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog1, label, nextCompLabel)
            val (prog2pcstepf, prog2labs) = progStepPCstepfExpr(prog2, label, nextCompLabel)
            (mkIteIfRequired(orActionBxp(label), prog1pcstepf, prog2pcstepf), detunion(prog1labs, prog2labs))

          // Itlwhile handler. Create if-then-else expressions & combine them together into one pcstepf
          case Itlwhile(bxp0, prog) =>
            // On exit the pc moves to nextCompLabel, which is listed first among the reachable
            // labels.
            if (bxp0.exprp) {
              val bxp = bxp0.asInstanceOf[Expr]
              val (prog1pcstepf, prog1labs) = progStepPCstepfExpr(prog, label, nextCompLabel)
              (mkIteIfRequired(substSel(bxp, Nil, ls, gs), prog1pcstepf, mkpc(nextCompLabel)),
                nextCompLabel :: prog1labs)
            } else
              throw Typeerror("progStepLstepfMap: " ++ Prettyprint.xpp(bxp0) ++ " not supported as a test.")

          // Unexpected programs.
          case _: AnyPar | _: Await | _: Bcall | _: Call | _: Exprprog | _: Forall | _: IntPar | Pblocked | _: Throw0 | _: TryCatch | _: Pstar =>
            throw Typeerror("Illegal program in progStepPCstepfExpr")
          // Non-core programs.
          case _: IntPar | _: Bcall | _: Labeled3 | _: Precall | _: ReturnAsg | _: When | _: Loop =>
            throw Typeerror("Illegal program in progStepPCstepfExpr")
          case Annotated(optlabel, _, _, prog) =>
            throw Typeerror("Illegal program in progStepPCstepfExpr")
          case _: ReturnProg | _:MatchProg => throw Typeerror("Illegal program in progStepPCstepfExpr")
        }
    }
  }

  // program expression constructors
  /**
    * Takes a list of xov expressions and returns an updated local state with the updated expressions.
    *
    * @param expr        The expression to be updated.
    * @param asglist     The list of assignments that should be updated.
    * @param expandBase  Controls whether the variables are substituted directly or
    *                    if nested set functions should be created instead (e.g. set_a (a l) e).
    * @param substTerm   Controls whether the term in each assignment should have reads to the state
    *                    substituted (i.e. select_* l). Should be set to true if term contains reads to the state.
    * @return            The updated expression.
    */
  private def substUpdatedLS(expr: Expr, asglist: List[(Xov, Expr)], expandBase: Boolean, substTerm: Boolean): Expr = {
    // In expanded mode, assigned variables are substituted directly. In simplified-itl mode, each
    // variable's selector on ls is replaced by its term, one assignment at a time. Otherwise ls
    // itself is replaced by a setter chain over ls.
    if (expandBase) {
      val (xovli, termli) = asglist.unzip
      expr.subst(xovli, termli, true, false)
    } else {
      if (options.contains(SimplifiedItlAutomatonOption))
        asglist.foldLeft(expr) { case (expr_state, asg) => expr_state.subst_trm(substSel(asg._1, Nil, ls, gs),
          if (substTerm) substSel(asg._2, Nil, ls, gs) else asg._2) }
      else {
        val updatedLs = stateXovUpdate(asglist, ls, expandBase=false, substTerms=substTerm, Nil)
        expr.subst_trm(ls, updatedLs)
      }
    }
  }

  // A step without its own action uses tau.
  private def substAction(optaction: Option[Expr]): Expr =
    // TODO We might want to check that action does not modify variables in pc & ls.
    //  The meaning of the automaton gets complicated otherwise.
    optaction getOrElse tau

  /* Helper function that returns the procedure call corresponding to an atomic label. */
  private def generateAtomicStepCall(decl: LabOpdecl, nosubst: Boolean): Prog = {
    // Builds the program that runs an atomic procedure on the automaton state. It loads
    // state-valued value parameters and var parameters from selectors, calls the procedure with
    // threadid replaced by tidSel(ls), then writes the assigned state variables back into ls and
    // gs. Example: a local var parameter x assigned in the body gives x := selector(ls); call; ls
    // := setter(ls, x).
    val procdecl = decl.declprocdecl

    // threadid is not loaded from the state, since the call receives tidSel(ls) in its place.
    val valueparams = procdecl.fpl.fvalueparams.filterNot(_ eq threadid).distinct
    val varparams = procdecl.fpl.fvarparams.distinct
    val outparams = procdecl.fpl.foutparams.distinct
    val usedvars = detintersection_eq(varparams ::: outparams, procdecl.prog.asgv)
    val usedvarsLS = detintersection_eq(usedvars, lstatevars)
    val usedvarsGS = detintersection_eq(usedvars, gstatevars)

    // The unwrapped call passes the formal parameters unchanged, for axioms stated over plain
    // variables.
    if (nosubst) return Call(procdecl.proc, fplToAplNoSubst(procdecl.fpl))

    // replace extracted parts of state with selector function applications to ls and gs
    val initAsgs = (detintersection_eq(valueparams, allstatevars) ::: varparams).
      map(x => Asg(x, substSel(x, Nil, ls, gs)))
    // Write-back happens only for var and out parameters that the body assigns and that are state
    // variables, separately for ls and gs.
    val endAsgs = (if (usedvarsLS.nonEmpty) List(Asg(ls, stateXovUpdate(usedvarsLS.map(x => (x, x)), ls, expandBase = false, substTerms = false, Nil))) else Nil) :::
      (if (usedvarsGS.nonEmpty) List(Asg(gs, stateXovUpdate(usedvarsGS.map(x => (x, x)), gs, expandBase = false, substTerms = false, Nil))) else Nil)

    // glue everything together
    val cpart = Call(procdecl.proc, fplToApl(procdecl.fpl))
    val rpart = if (endAsgs.nonEmpty) Comp(cpart, Parasg1(endAsgs)) else cpart
    // Loading assignments are added only when there is something to load.
    if (initAsgs.nonEmpty) Comp(Parasg1(initAsgs), rpart) else rpart
  }

  /* Helper function that returns the procedure call corresponding to an global label. */
  private def generateGlobalStepCall(decl: LabOpdecl): Prog = {
    // Like the atomic version, except that pcf and lsf are passed through untouched and only gs is
    // written back.
    val procdecl = decl.declprocdecl

    val valueparams = procdecl.fpl.fvalueparams.filterNot(x => (x eq pcf) || (x eq lsf)).distinct
    val varparams = procdecl.fpl.fvarparams.filterNot(x => (x eq pcf) || (x eq lsf)).distinct
    val usedvars = detintersection_eq(varparams, procdecl.prog.asgv)
    val usedvarsGS = detintersection_eq(usedvars, gstatevars)

    // replace extracted parts of state with selector function applications to ls and gs
    val initAsgs = (detintersection_eq(valueparams, allstatevars) ::: varparams).
      map(x => Asg(x, substSel(x, Nil, ls, gs)))
    val endAsgs = (if (usedvarsGS.nonEmpty) List(Asg(gs, stateXovUpdate(usedvarsGS.map(x => (x, x)), gs, expandBase = false, substTerms = false, Nil))) else Nil)

    // glue everything together
    val cpart = Call(procdecl.proc, fplToApl(procdecl.fpl))
    val rpart = if (endAsgs.nonEmpty) Comp(cpart, Parasg1(endAsgs)) else cpart
    if (initAsgs.nonEmpty) Comp(Parasg1(initAsgs), rpart) else rpart
  }

  // Turns the formal parameters into actual ones, replacing threadid by the thread id of ls.
  private def fplToApl(fpl: Fpl) = Apl(fpl.fvalueparams.map(x => if (x eq threadid) mkopap(tidSel, List(ls)) else x), fpl.fvarparams, fpl.foutparams)

  private def fplToAplNoSubst(fpl: Fpl) = Apl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams)

  // A declared action gets each state variable replaced by its selector and each output replaced
  // by its "0" copy. Otherwise a new atomic action operator over the thread id, inputs and output
  // copies is applied.
  private def atomicStepAction(decl: LabOpdecl): Expr = {
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars)
    val outVars0 = mkExVars(decl.declprocdecl.fpl.foutparams)

    if (decl.optaction.nonEmpty)
      decl.optaction.get.subst(allstatevars ::: decl.declprocdecl.fpl.foutparams, allstatevars.map(substSel(_, List(threadid), ls, gs)) ::: outVars0, true, false)
    else {
      val atomicActionType = Type.mkfuntype(threadid.typ :: inVars.map(_.typ) ::: outVars0.map(_.typ), actionType)
      val atomicOp = makeop(mkatomicActionOpSym(decl.declprocdecl.procsym), atomicActionType)
      mkopap(atomicOp, substSel(threadid, List(threadid), ls, gs) :: inVars ::: outVars0)
    }
  }

  // A declared global action has only its global state variables replaced by selectors on gs.
  private def globalStepAction(decl: LabOpdecl): Expr = {
    val gstateSels = gstatevars.map(gsv =>
      mkopap(makeop(mkSelSym(gsv.xovsym), Type.mkfuntype(List(gstateType), gsv.typ)), List(gs)))
    val inVars = detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars)
    val outVars0 = mkExVars(decl.declprocdecl.fpl.foutparams)

    if (decl.optaction.nonEmpty)
      decl.optaction.get.subst(gstatevars, gstateSels, true, false)
    else if (inVars.isEmpty && outVars0.isEmpty)
      // With no inputs or outputs, the global action is a constant operator.
      makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), actionType).toInstOp
    else {
      val globalActionType = Type.mkfuntype(inVars.map(_.typ) ::: outVars0.map(_.typ), actionType)
      val globalOp = makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), globalActionType)
      mkopap(globalOp, inVars ::: outVars0)
    }
  }
  // end

  // action constructors

  private def mkIteIfRequired(bxp: Expr, e1: Expr, e2: Expr): Expr = if (e1.eql_mod_ac(e2)) e1 else mkite(bxp, e1, e2)

  // Merges two branch maps under a test. An action missing from one side uses defaultExpr there.
  // If all merged results are equal, the map collapses to one entry, keyed by the sole action or
  // by a. Example: {a -> ls1} and {tau -> ls} with default ls give {a -> ite(b, ls1, ls), tau ->
  // ls}.
  private def mkIteIfRequiredMap(bxp: Expr, e1: Map[Expr, Expr], e2: Map[Expr, Expr], defaultExpr: Expr) = {
    val e1Actions = e1.keySet
    val e2Actions = e2.keySet
    val actions = detunion(e1Actions.toList, e2Actions.toList)
    val exprs: Map[Expr, Expr] = actions.map(action =>
      action -> mkIteIfRequired(bxp, e1.getOrElse(action, defaultExpr), e2.getOrElse(action, defaultExpr))).toMap
    // Keying by the generic a when several actions share one result keeps the theorem independent
    // of the concrete action.
    val resaction = if (actions.length == 1) actions.head else a // simplify if we can
    if (exprs.values.toList.distinct.size == 1) Map(resaction -> exprs.values.toList.head) else exprs // simplify if we can
  }

  // The test is "a equals or<L>(true)", where L is the label after its last underscore.
  private def orActionBxp(label: String): Expr = {
    val realLabel = label.split("_").last
    val orActionType = Type.mkfuntype(List(GlobalSig.bool_type), actionType)
    val orOp = makeop(Symbol("or" ++ realLabel), orActionType)
    mkeq(a, mkopap(orOp, List(GlobalSig.true_op)))
  }

  // The precondition of a por allows both or-actions, one for each branch.
  private def preOrActionExpr(label: String): Expr = {
    val realLabel = label.split("_").last
    val orActionType = Type.mkfuntype(List(GlobalSig.bool_type), actionType)
    val orOp = makeop(Symbol("or" ++ realLabel), orActionType)
    mkdis(mkeq(a, mkopap(orOp, List(GlobalSig.true_op))), mkeq(a, mkopap(orOp, List(GlobalSig.false_op))))
  }

  // The copies are formed by name alone, so x always becomes x0. mkNewExVars instead asks
  // DefNewSig for variables that avoid a forbidden list.
  private def mkExVars(varlist: List[Xov]): List[Xov] = varlist.map(xov => mkxov(Symbol(xov.xovsym.name + "0")))

  private def mkNewExVars(varlist: List[Xov], forbs: List[Xov]): List[Xov] = DefNewSig.new_xov_list(varlist, varlist, forbs, true)

  // The choose action of a label is applied to the "0" copies of the chosen variables.
  private def chooseActionExpr(label: String, choosevl: List[Xov]): Expr = {
    val realLabel = label.split("_").last
    val chooseActionType = Type.mkfuntype(choosevl.map(_.typ), actionType)
    val chooseOp = makeop(Symbol("choose" ++ realLabel), chooseActionType)
    mkopap(chooseOp, mkExVars(choosevl))
  }

  // The guard is stated on the copies of the chosen variables and the selectors of the state.
  // Either some copies satisfy it and a is the choose action, or none do and a is tau.
  private def preChooseActionExpr(label: String, choosevl: List[Xov], bxp: Expr): Expr = {
    val sbxp = substSel(bxp.subst(choosevl, mkExVars(choosevl), false, false), mkExVars(choosevl), ls, gs)
    mkdis(
      mkex(mkExVars(choosevl),
         mkcon(sbxp, mkeq(a, chooseActionExpr(label, choosevl)))),
      mkcon(mkeq(a, tau),
            mkneg(mkex(mkExVars(choosevl), sbxp))))
  }

  // Without read or assigned variables, the atomic action is a constant.
  private def atomicActionExpr(label: String, atomicVars: List[Xov], atomicAsgv: List[Xov]): Expr = {
    val realLabel = label.split("_").last
    val atomicActionArgs = atomicVars.map(_.typ) ::: atomicAsgv.map(_.typ)
    val atomicActionType = if(atomicActionArgs.nonEmpty) Type.mkfuntype(atomicActionArgs, actionType) else actionType
    val atomicOp = makeop(Symbol("atomic" ++ realLabel), atomicActionType)
    // The arguments are the read variables and the copies of the assigned ones, in that order.
    if (atomicActionArgs.nonEmpty) mkopap(atomicOp, atomicVars ::: mkExVars(atomicAsgv)) else new InstOp(atomicOp, actionType)
  }

  // Read variables and copies of assigned ones are quantified existentially. The guard must hold,
  // the action must match, each read variable must equal its selector, and the program must be
  // able to end with the assigned variables equal to their copies.
  private def preAtomicActionExpr(label: String,
                                  atomicVars: List[Xov], atomicAsgv: List[Xov],
                                  bxp: Expr,
                                  alpha: PExpr): Expr = {
    mkex(atomicVars ::: mkExVars(atomicAsgv),
      mk_t_f_conjunction(List(
        substSel(bxp, Nil, ls, gs),
        mkeq(a, atomicActionExpr(label, atomicVars, atomicAsgv)),
        mk_t_f_conjunction(atomicVars.map(v => mkeq(v, substSel(v, Nil, ls, gs)))),
        mkdia(alpha,
          mk_t_f_conjunction(atomicAsgv.zip(mkExVars(atomicAsgv)).map(v => mkeq(v._1, v._2))),
          ExceptionSpecification.default_dia))))
  }

  // The call action takes the copies of all var and out parameters; with none, it is a constant
  // operator.
  private def callActionExpr(label: String, apl: Apl): Expr = {
    val varp = apl.avarparams.flatMap(_.vars).distinct
    val outp = apl.aoutparams.flatMap(_.vars).distinct
    val realLabel = label.split("_").last
    if (varp ::: outp nonEmpty) {
      val callActionType = Type.mkfuntype(varp.map(_.typ) ::: outp.map(_.typ), actionType)
      val callOp = makeop(Symbol("call" ++ realLabel), callActionType)
      mkopap(callOp, mkExVars(varp) ::: mkExVars(outp))
    } else {
      makeop(Symbol("call" ++ realLabel), actionType).toInstOp
    }
  }

  // Inputs are bound to their selector values, the action must match, and the call must be able to
  // end with var and out parameters equal to their copies.
  private def preCallActionExpr(label: String, apl: Apl, call: Call, optdecl: Option[Anydeclaration]): Expr = {
    val valuep = apl.avalueparams.flatMap(_.vars).distinct
    val varp = apl.avarparams.flatMap(_.vars).distinct
    val outp = apl.aoutparams.flatMap(_.vars).distinct

    val inputVars = valuep ::: varp
    val inputZip = inputVars.zip(inputVars.map(substSel(_, Nil, ls, gs)))
    val diaZip = mkExVars(varp).zip(varp) ::: mkExVars(outp).zip(outp)
    // Only when the callee's program is atomic is its guard, instantiated with the actual
    // parameters, added as a condition; otherwise true is used.
    val preElem = optdecl.map(decl =>
      if (decl.declprocdecl.prog.atomicp)
        decl.declprocdecl.prog.simplebxp.subst(decl.declprocdecl.fpl.allparams, apl.allparams.map(_.toExpr), true, false)
      else GlobalSig.true_op).getOrElse(GlobalSig.true_op) // if atomic we get the pre-cond of the corresponding atomic block, otherwise true
    mkex(inputVars ::: mkExVars(varp) ::: mkExVars(outp),
      mk_t_f_conjunction(List(
                        mkeq(a, callActionExpr(label, apl)),
                        mk_t_f_conjunction(inputZip.map(pr => mkeq(pr._1, pr._2))),
                        preElem,
                        mkdia(call,
                                       mk_t_f_conjunction(diaZip.map(pr => mkeq(pr._1, pr._2))),
                                       ExceptionSpecification.default_dia))))
  }

  // Works like preChooseActionExpr, except that when no values fit, the else branch's precondition
  // is used instead of requiring tau.
  private def preItlChooseActionExpr(label: String, choosevl: List[Xov], bxp: Expr, prog2pre: Expr): Expr = {
    val sbxp = substSel(bxp.subst(choosevl, mkExVars(choosevl), false, false), mkExVars(choosevl), ls, gs)
    mkdis(
      mkex(mkExVars(choosevl),
        mkcon(sbxp, mkeq(a, chooseActionExpr(label, choosevl)))),
      mkcon(prog2pre,
        mkneg(mkex(mkExVars(choosevl), sbxp))))
  }

  // substitution helpers
  private def substSel(term : Expr, nosubst : List[Xov], lsExpr : Expr, gsExpr : Expr) : Expr = {
    // This is the central rewrite. Each free variable not in nosubst is replaced: a global state
    // variable by its selector on gsExpr, a local one by its selector on lsExpr, anything else by
    // itself. A variable in both lists is treated as global.
    val xovli = term.free.filterNot(nosubst.contains)
    val termli = xovli.map {
      case x if gstatevars.contains(x) =>
        val selop = makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(gstateType), x.typ))
        mkopap(selop, List(gsExpr))
      case x if lstatevars.contains(x) =>
        val selop = makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(lstateType), x.typ))
        mkopap(selop, List(lsExpr))
      case x => x
    }
    term.subst(xovli, termli, true, false)
  }

  // Instantiates the rely formula. A global variable x becomes its selector on gsExpr, its copy x0
  // becomes the same selector on gs0Expr, and threadid becomes tidExpr. Callers must ensure
  // optrely is defined, since optrely.get throws otherwise.
  private def substRely(gsExpr: Expr, tidExpr: Expr, gs0Expr: Expr): Expr = {
    val termli = xovli_rely.map {
      case x if gstatevars.contains(x) =>
        val selop = makeop(mkSelSym(x.xovsym), Type.mkfuntype(List(gstateType), x.typ))
        mkopap(selop, List(gsExpr))
      case x if gstatevars0.contains(x) =>
        // the selector is named after the variable without its trailing "0"
        val selop = makeop(mkSelSym(Symbol(x.xovsym.name.init)), Type.mkfuntype(List(gstateType), x.typ))
        mkopap(selop, List(gs0Expr))
      case x if x eq threadid => tidExpr
      // Any other free variable in the rely formula is an error.
      case x => throw Typeerror("Unexpected variable " ++ x.xovsym.name ++ " in rely condition.")
    }
    optrely.get._1.subst(xovli_rely, termli, true, false)
  }

  // Replaces threadid by the thread id stored in ls.
  def substTid(e: Expr): Expr = {
    e.subst(List(threadid), List(mkopap(tidSel, List(ls))), true, false)
  }

  // Rewrites the init predicate onto gsExpr, keeping pcf, and adds that every thread's local state
  // in lsf carries its own id.
  private def substInitpred(gsExpr : Expr) : Expr = {
    val lsfAp = mkap(lsf, List(threadid))
    val lsfTidSel = mkopap(makeop(mkSelSym(threadid.xovsym), Type.mkfuntype(List(lstateType), threadid.typ)), List(lsfAp))
    mk_t_f_con(substSel(initpred, List(pcf), ls, gsExpr), mkall(List(threadid), mkeq(threadid, lsfTidSel)))
  }

  // Builds the state term after a list of assignments. In expanded mode it is a constructor tuple
  // over all state variables, using each assigned value or the variable itself. Otherwise it is a
  // chain of setters applied in list order, skipping variables in noSubst. Example: [(x,e1),
  // (y,e2)] on ls gives setter_y(setter_x(ls, e1), e2).
  private def stateXovUpdate(assignlist: List[(Xov, Expr)], base: Xov,
                             expandBase: Boolean, substTerms: Boolean,
                             noSubst: List[Xov]): Expr = {
    // Whether base is local or global is decided by comparing its type with ls's type.
    if (expandBase) {
      val statevs = if (base.typ eq ls.typ) lstatevars else gstatevars
      val realNoSubst = if (base.typ eq ls.typ) noSubst ::: lstatevars else noSubst ::: gstatevars
      val statevsUpdate = statevs.map {
        v =>
          // The first assignment to a variable wins; unassigned variables keep their own value.
          val upd = assignlist.find(_._1 eq v) getOrElse ((v, v)) _2

          if (substTerms) substSel(upd, realNoSubst, ls, gs) else upd
      }
      if (base.typ eq ls.typ) mklsAp(statevsUpdate) else mkgsAp(statevsUpdate)
    } else
      // Starting from the base variable, each assignment wraps the current term in the setter of
      // its variable.
      assignlist.foldLeft(base.asInstanceOf[Expr])((state, asg) => {
        if (noSubst contains asg._1)
          state
        else {
          val updateFct = makeop(mkSetSym(asg._1.xovsym), Type.mkfuntype(List(base.typ, asg._1.typ), base.typ))
          val term = if (substTerms) substSel(asg._2, noSubst, ls, gs) else asg._2
          mkopap(updateFct, List(state, term))
        }
      })
  }

  // pc helpers

  private def pcBranchExpr(bxp: Expr, ifTrue: String, ifFalse: String): Expr = mkite(bxp, mkpc(ifTrue), mkpc(ifFalse))

  // The pc moves to the first label when the action is the or-action with true, and otherwise to
  // the second.
  private def pcOrExpr(label: String, first: String, second: String): Expr = {
    val orActionType = Type.mkfuntype(List(GlobalSig.bool_type), actionType)
    val orOp = makeop(Symbol("or" ++ label), orActionType)
    val bxp = mkeq(a, mkopap(orOp, List(GlobalSig.true_op)))
    pcBranchExpr(bxp, first, second)
  }

  // The pc moves to the first label when some copies of the chosen variables make a equal to the
  // choose action.
  private def pcChooseExpr(label: String, first: String, second: String, choosevl: List[Xov]): Expr = {
    val chooseActionType = Type.mkfuntype(choosevl.map(_.typ), actionType)
    val chooseOp = makeop(Symbol("choose" ++ label), chooseActionType)
    val chooseExVars = choosevl.map(xov => mkxov(Symbol(xov.xovsym.name + "0")))
    val bxp = mkex(chooseExVars, mkeq(a, mkopap(chooseOp, chooseExVars)))
    pcBranchExpr(bxp, first, second)
  }

  /**
    * Delta computation for Itl programs
    *
    * @param decllist - A list of LabOpdecl containing (composite) procedures for each label
    * @param atomicDecllist - A list of LabOpdecl containing atomic actions that need deltas
    * @return A list of LabelDelta for the declarations
    */
  def deltaByLabelDecls(decllist: List[LabOpdecl], atomicDecllist: List[LabOpdecl]): List[LabelDelta] = {
    // With NoDefinednessAutomatonOption, no deltas are computed at all.
    if (options.contains(NoDefinednessAutomatonOption))
      return List()

    // Each composite declaration contributes one delta per labelled statement inside its program.
    val declDeltas = decllist.flatMap(decl => delta_h(decl.declprocdecl.prog))
    // An atomic declaration contributes a delta only if it has an optimized program. The delta is
    // keyed by its atomic action, with threadid replaced by tidSel(ls).
    val optimizedAtomicDeltas = atomicDecllist.flatMap(decl => {
      val optProg = optimizedAtomicStepProg(decl.declprocdecl.prog).toList
      optProg.map(opr => new LabelDelta(decl.optlabel.get,
                                        substTid(atomicStepAction(decl)),
                                        mk_t_f_conjunction(buildDeltaAssertions(opr))))
    })
    declDeltas ++ optimizedAtomicDeltas
  }

  /**
    * Identify delta formulas
    *
    * @param alpha - The program to find Deltas for
    * @return A list of LabelDelta relating to alpha
    */
  private def delta_h(alpha: PExpr): List[LabelDelta] = {
   // Walks a program and emits, for every labelled annotation with a program, a delta under the
   // generic action a. Deltas of labels nested inside are listed before the enclosing one.
   alpha match {
      case ap: PAp => throw Typeerror("delta_h: " ++ Prettyprint.xpp(ap) ++ " not supported as a program.")
      case fma: Expr => throw Typeerror("delta_h: Expression " ++ Prettyprint.xpp(fma) ++ " not supported as a program.")
      case prog: Prog =>
        prog match {
          // A one-armed if has no second branch to visit.
          case _: Comp | _: AnyIf | _: AnyPor => delta_h(alpha.prog1) ++ (if (!alpha.anyifp || alpha.optprog2.nonEmpty) delta_h(alpha.prog2) else Nil)
          case _: AnyWhile | _: Loop | _: AnyLet => delta_h(alpha.prog)
          case _: AnyChoose => delta_h(alpha.prog) ++ delta_h(alpha.prog2)
          case Annotated(optlabel, _, _, prog) =>
            if(optlabel.isDefined)
              optlabel.get match {
                // The label's delta is the conjunction of the assertions built for its own
                // program.
                case label if prog.isDefined => delta_h(prog.get) :+ new LabelDelta(label, a, mk_t_f_conjunction(buildDeltaAssertions(prog.get)))
                case _ => List()
              }
            else
              List()
          case _ => List()
        } 
    }
  }

  /**
    * Returns a list of delta assertions for the given program alpha. The delta assertions are returned as a list
    * where each assertion is a subformula of delta(alpha) such that their conjunction is logically equivalent to
    * delta(alpha). The delta assertions in the returned list should be simpler so that automated provers are able
    * to discharge resulting theorems.
    *
    * @param alpha - The program to get delta assertions for
    * @return A list of delta assertions of alpha
    */
  private def buildDeltaAssertions(alpha: PExpr): List[Expr] = {
    // Returns formulas whose conjunction is the definedness condition of the program, split so
    // that provers can handle them one at a time.
    alpha match {
      case ap: PAp => throw Typeerror("buildDeltaAssertions: " ++ Prettyprint.xpp(ap) ++ " not supported as a program.")
      case fma: Expr => throw Typeerror("buildDeltaAssertions: Expression " ++ Prettyprint.xpp(fma) ++ " not supported as a program.")
      case prog: Prog =>
        prog match {
          // Every assigned term must be defined.
          case Parasg1(assignlist1) => assignlist1.map(asg => asg.term.toExpr.delta)
          // The await guard must be defined, and the rest must be defined whenever the guard
          // holds.
          case Comp(Annotated(Some(_), _, _, Some(bxp: Await)), prog2) =>
            List(bxp.simplebxp.delta,
              mk_t_f_imp(bxp.simplebxp,
                mk_t_f_conjunction(buildDeltaAssertions(prog2))))
          // Sequences concatenate the assertion lists of both parts.
          case Comp(prog1, prog2) => buildDeltaAssertions(prog1) ::: buildDeltaAssertions(prog2)
          // For a non-itl if only the test is checked; its branches are separate labelled steps.
          case If0(bxp, _, _) => List(bxp.toExpr.delta)
          // The test must be defined, and the chosen branch's assertions apply under an
          // if-then-else on the test.
          case itlif @ Itlif0(bxp, prog1, _) =>
            List(bxp.toExpr.delta,
              mkite(bxp.toExpr,
                mk_t_f_conjunction(buildDeltaAssertions(prog1)),
                mk_t_f_conjunction(buildDeltaAssertions(itlif.prog2))))
          // For a non-itl while, only the test is checked.
          case While(bxp, _) => List(bxp.toExpr.delta)
          // The body's assertions are required only when the test holds.
          case Itlwhile(bxp, prog) =>
            List(bxp.toExpr.delta,
              mk_t_f_imp(bxp.toExpr,
                mk_t_f_conjunction(buildDeltaAssertions(prog))))
          case loop: Loop =>
            val cxp = loop.cxp
            List(cxp.delta)
          // The call must terminate without exception, and every actual parameter must be defined.
          case Call(_, apl)  => mksdia(alpha, GlobalSig.true_op, ExceptionSpecification.default_dia) :: apl.allparams.map(_.toExpr.delta)
          case Bcall(_, apl, cxp) => mksdia(alpha, GlobalSig.true_op, ExceptionSpecification.default_dia) :: (cxp :: apl.allparams).map(_.toExpr.delta)
          // Every bound term of a let must be defined.
          case Let(vdl, _) => vdl.map(_.term.toExpr.delta)
          // The body's assertions must hold for all bound variables equal to their terms, and each
          // bound term must be defined.
          case Itllet(vdl, prog) => mk_t_f_all(vdl.map(_.vari),
            mk_t_f_imp(
              mk_t_f_conjunction(vdl.map(vd => mkeq(vd.vari, vd.term.toExpr))),
              mk_t_f_conjunction(buildDeltaAssertions(prog)))
          ) :: vdl.map(_.term.toExpr.delta)
          // The guard must be defined for every choice of the chosen variables.
          case choose @ Choose(choosevl, _, _, _) =>
            val bxp = choose.simplebxp
            List(mk_t_f_all(choosevl, bxp.delta))
          // The guard must be defined for all choices, the then-branch must be defined for every
          // choice that satisfies it, and the else-branch must be defined when no choice does.
          case itlchoose @ Itlchoose(choosevl, _, prog, prog2) =>
            val bxp = itlchoose.simplebxp
            List(mk_t_f_all(choosevl, bxp.delta),
              mk_t_f_all(choosevl,
                mk_t_f_imp(bxp,
                  mk_t_f_conjunction(buildDeltaAssertions(prog)))),
              mk_t_f_imp(mk_t_f_all(choosevl, mkneg(bxp)),
                mk_t_f_conjunction(buildDeltaAssertions(prog2))))
          // A por has no definedness condition of its own.
          case Por(_, _) => Nil
          // At least one branch must be defined.
          case Itlpor(prog1, prog2) => List(mk_t_f_dis(
            mk_t_f_conjunction(buildDeltaAssertions(prog1)),
            mk_t_f_conjunction(buildDeltaAssertions(prog2))))
          // The guard must be defined and, when it holds, the body must be defined. A simple body
          // is checked through its assertions; any other body must terminate without exception.
          case atomic @ Atomic(_, _, p) =>
            val bxp = atomic.simplebxp
            if (simpleProgp(p)) {
              List(mk_t_f_con(bxp.delta,
                mk_t_f_imp(bxp,
                  mk_t_f_conjunction(buildDeltaAssertions(p)))))
            } else {
              List(mk_t_f_con(bxp.delta,
                   mk_t_f_imp(bxp,
                              mksdia(p, GlobalSig.true_op, ExceptionSpecification.default_dia))))
             }
          // These forms contribute no assertions; a return must have its value defined, and a
          // return assignment its body.
          case Skip => Nil
          case Annotated(_, _, _, _) => Nil
          case Labeled3(_, _, _, _, _) => Nil
          case ReturnProg(_, optexpr) =>
            if(optexpr.isEmpty) Nil else List(optexpr.get.toExpr.delta)
          case ReturnAsg(isGlobal, body) => List(body.toExpr.delta)
          case Abort => Nil

          // All remaining program forms are rejected with a type error.
          case _: When | _: Pstar | _: TryCatch | _: Throw0 | _: MatchProg =>
            throw Typeerror("Illegal program in buildDeltaAssertions")
          case _: Spar | _: Rpar | _: Apar  | _: IntPar | _: Exprprog | _: Forall |
                _: Await | Pblocked | _:Precall =>
            throw Typeerror("Illegal program in buildDeltaAssertions")
        }
    }
  }
}
