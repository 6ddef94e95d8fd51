package kiv.automaton

import kiv.expr._
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.signature.GlobalSig
import kiv.spec.Theorem
import kiv.util._

import collection.mutable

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
   * Names end in "0" for the rely's second global state. The list is empty without a rely, because
   * only the rely POs substitute it.
   */
  val gstatevars0: List[Xov] =
    if (optrely.isEmpty) List()
    else gstatevars.map(xov =>
      OpXovConstrs.mkxov(Symbol(xov.xovsym.name + "0")))

  def mklsAp(lsvars: List[Expr]): Expr =
    ExprConstrs.mkopap(mklsOp, lsvars)

  def mkgsAp(gsvars: List[Expr]): Expr =
    ExprConstrs.mkopap(mkgsOp, gsvars)

  val tidSel = OpXovConstrs.makeop(
    AutomatonSpecUtils.mkSelSym(threadid.xovsym),
    Type.mkfuntype(List(lstateType), threadid.typ)
  )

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
  val allstatevars = localvars ::: gstatevars
  /**
   * The argument types come from the state variables, so mklsAp and mkgsAp need one argument per
   * variable, in the same order.
   */
  val mklsOp = OpXovConstrs.makeop(lstateConstrSym, Type.mkfuntype(lstatevars.map(x => x.typ), ls.typ))
  val mkgsOp = OpXovConstrs.makeop(gstateConstrSym, Type.mkfuntype(gstatevars.map(x => x.typ), gs.typ))
  /**
   * These are the free variables of the rely formula, or empty when there is no rely.
   */
  val xovli_rely: List[Xov] = if (optrely.nonEmpty) optrely.get._1.free else Nil

  var ref_ginvExpr: Expr = _
  var ref_linvMap: Map[String, Expr] = _
  var ref_lstepExpr: Expr = _

  // program counter constant for the given label
  private def mkpc(label: String): Expr = OpXovConstrs.makeop(Symbol(label), pcType).toInstOp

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
    val ginvExpr = FormulaFct.mk_t_f_conjunction(ginvList.map(_._2))
    // The ref_ fields stay null until generateProofObligations has run. They hold GINV and the psi
    // map for later use.
    ref_ginvExpr = ginvExpr

    // foldRight keeps each label's invariants in their order in labinvariants. A label listed
    // twice in one entry still gets that invariant only once, because every new key is built from
    // the same currMap.
    val linvListMap = linvList.foldRight(Map[String, List[Expr]]()) { case ((labels, invariant),
    currMap) => {
      val newKeys = labels.map(lab => lab -> (invariant :: currMap.getOrElse(lab, List[Expr]())))
      currMap ++ newKeys
    }
    }

    val inlinedLabels = internalLabels.filter(_.contains('_')).distinct

    val missingLabs = Primitive.detdifference(assertionByLabel.keySet.toList, linvListMap.keySet.toList)
    // Inlined labels take the invariants of their last '_' segment (for "p_L", those of "L") and
    // override any entry of their own. Labels that have an assertion but no local invariant get an
    // empty list, so psi and phi still have an entry for them.
    val linvListMap0 = linvListMap ++ (missingLabs.map(_ -> List[Expr]()) ::: inlinedLabels.map(lab => lab -> linvListMap.getOrElse(lab.split('_').last, List[Expr]())))

    // psi[L] is assertion[L] plus the local invariants of L. Phi below adds GINV. Missing
    // assertions count as true_op.
    val psiMap: Map[String, Expr] = linvListMap0.map(elem => elem._1 -> FormulaFct.mk_t_f_conjunction(assertionByLabel.getOrElse(elem._1, GlobalSig.true_op) :: elem._2))

    ref_linvMap = psiMap

    val phiMap: Map[String, Expr] = linvListMap0.map(elem =>
      elem._1 -> FormulaFct.mk_t_f_conjunction(assertionByLabel.getOrElse(elem._1, GlobalSig.true_op) :: ginvExpr :: elem._2)
    )

    val ginv = (gsExpr: Expr) => substSel(ginvExpr, Nil, ls, gsExpr)
    // psi and phi fail with NoSuchElementException for a label that has neither an assertion, a
    // local invariant nor an inlined entry. Every step label and next label must therefore be a
    // key of linvListMap0.
    val psi = (label: String, gsExpr: Expr, lsExpr: Expr) => substSel(psiMap(label), Nil, lsExpr, gsExpr)
    val phi = (label: String, gsExpr: Expr, lsExpr: Expr) => substSel(phiMap(label), Nil, lsExpr, gsExpr)
    val labelDeltas = definednessByLabel.map(delta => {
      val substDelta = substSel(delta.deltaExprs, delta.action.free, ls, gs)
      LabelDelta(delta.label, delta.action, substDelta)
    })

    //Now we calculate some data which stays constant in all these methods
    val stableLabels = Primitive.detdifference(phiMap.keySet.toList, inlinedLabels).distinct.sortBy(s => s)

    //Now generate the different POs for each protocol automaton edge
    val sequentialPOs = generateStepPOs(stepDataList, ginv, phi, postMap)
    // NoDefinednessAutomatonOption suppresses all definedness POs, for labels and for steps alike.
    val deltaPOs = if (options.contains(NoDefinednessAutomatonOption)) Nil else
      generateDeltaPOs(stableLabels, stepDataList, ginv, phi, labelDeltas)
    // Without a rely, interference is checked pairwise between labels (Owicki-Gries). With a rely,
    // each step must satisfy the rely, and each psi must be stable under it.
    val parallelPOs = if (optrely.isEmpty) generateOwickiGriesPOs(stableLabels, stepDataList, ginv, psi) else {
      // Renaming each x0 back to x gives rely(gs, gs). Under GINV the rely must therefore hold for
      // a step that changes nothing.
      val relyReflSuc = optrely.get._1.subst(gstatevars0, gstatevars, true, false)
      val relyReflPO = Theorem("rely-reflexive", TreeConstrs.mkseq(List(ginvExpr), List(relyReflSuc)), Nil, "")

      relyReflPO :: generateRelyGuaranteePOs(stableLabels, stepDataList, ginv, psi, phi)
    }

    // Only a literal true_op init predicate drops this PO.
    val initPO = if (initpred == GlobalSig.true_op) Nil else {
      List(Theorem("init-state-inv",
        TreeConstrs.mkseq(List(substInitpred(gs)),
          List(ExprConstrs.mkopap(invOp, List(gs, lsf, pcf)))), Nil, ""))
    }

    // Result order is init, step, interference (rely or Owicki-Gries), then definedness.
    initPO ::: sequentialPOs ::: parallelPOs ::: deltaPOs
  }

  def procToName(p: Proc): String = StringFct.string_right_trim("#", p.procsym.name)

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

    val linv_gs_tid = ExprConstrs.mkopap(linvOp, List(gs,
      ExprConstrs.mkap(lsf, List(threadid)),
      ExprConstrs.mkap(pcf, List(threadid))))

    stepDataList.flatMap {
    case normal: StepDataNormal =>
      val label = normal.label
      val nextLabel = normal.nextLabel
      val nextgs = gstepfAp(gs, ls, mkpc(label), a)
      val nextls = lstepfAp(gs, ls, mkpc(label), a)
      val nextphi = phi(nextLabel, nextgs,nextls)

      val rawpost = postMap.getOrElse((label, nextLabel), GlobalSig.true_op)
      // The post-condition for the edge L->M is read on the successor states. An edge with no
      // entry in postMap adds nothing (true_op).
      val nextphi_and_post = FormulaFct.mk_t_f_con(nextphi, substSel(rawpost, Nil, nextls, nextgs))

      // Step PO: phi[L] together with pre and the pc moving to M implies phi[M] on the successor
      // state, plus the edge's post-condition.
      val stepPO = FormulaFct.mk_t_f_imp(
        FormulaFct.mk_t_f_conjunction(List(phi(label, gs, ls),
          preAp(gs, ls, mkpc(label), a),
          Exprfuns.mkeq(
            pcstepfAp(gs, ls, mkpc(label), a),
            mkpc(nextLabel)))),
        nextphi_and_post)

      if (stepPO == GlobalSig.true_op) Nil // Drop trivial POs
      else List(Theorem("step-" + label + "-" + nextLabel, TreeConstrs.mkseq(Nil, List(stepPO)), Nil, ""))

    case atomic: StepDataAtomic =>
      val label = atomic.label
      val nextLabel = atomic.nextLabel
      val prec = atomic.precondition
      val call = atomic.callProg
      val declname = atomic.declproc

      // An atomic step runs callProg and must establish phi of the next label. Gs and ls are
      // reused as the program's state variables.
      val stepPO = FormulaFct.mk_t_f_imp(
        FormulaFct.mk_t_f_conjunction(List(phi(label, gs, ls), prec(gs, ls))),
        ExprConstrs.mksdia(call, phi(nextLabel, gs, ls), ExceptionSpecification.default_dia)
      )
      if (stepPO == GlobalSig.true_op) Nil // Drop trivial POs
      else List(Theorem("step-" + declname, TreeConstrs.mkseq(Nil, List(stepPO)), Nil, ""))

    case simple: StepDataGlobalSimple =>
      val prec = simple.precondition
      val gsUpdate = simple.gsUpdate
      val declproc = simple.declproc
      val stepPO: Expr =
        // A simple global update that leaves gs unchanged up to AC cannot break GINV.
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
        // When pcf changes, the calling thread's local invariant linv_gs_tid must survive the call
        // along with GINV.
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

  private def generateOwickiGriesPOs(stableLabels: List[String], stepDataList: List[StepData], ginv: Expr => Expr, psi: (String, Expr, Expr) => Expr): List[Theorem] =
{
    // This set is shared by every step of the flatMap. Only the first step with a given (stable
    // label, step label) pair yields a PO, whether it is normal or atomic. The pair counts as done
    // even if that PO was trivial. Global steps are never deduplicated.
    val treatedLabelCombos: mutable.HashSet[(String, String)] = new mutable.HashSet()
    // ls0 is the state of the interfering thread. The stable thread ls keeps its local state, and
    // only gs changes through the other thread's step.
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
          val stablePO = FormulaFct.mk_t_f_imp(
            FormulaFct.mk_t_f_conjunction(List(
              lstid_neq_ls0tid, // TODO check: In owicki-gries, but not in rely-guarantee (but should be there...)
              ginv(gs),
              psi(stableLab, gs, ls),
              psi(label, gs, ls0),
              preAp(gs, ls0, mkpc(label), a))),
            psi(stableLab, gstepfAp(gs, ls0, mkpc(label), a), ls))
          if (isTreated || stablePO == GlobalSig.true_op) Nil // Drop trivial and duplicate POs
          else List(Theorem("stable-" + stableLab + "-" + label, TreeConstrs.mkseq(Nil, List(stablePO)), Nil, ""))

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

  private def generateRelyGuaranteePOs(stableLabels: List[String], stepDataList: List[StepData],
                                       ginv: Expr => Expr,
                                       psi: (String, Expr, Expr) => Expr,
                                       phi: (String, Expr, Expr) => Expr
                                      ): List[Theorem] = {
    // The rely is instantiated with the stable thread's own id. Rely POs for steps use a fresh
    // threadid0 that differs from it instead.
    val rely_gs_lstid_gs0 = substRely(gs, ExprConstrs.mkopap(tidSel, List(ls)), gs0)
    val rely_gs_tid0_gs0 = substRely(gs, threadid0, gs0)
    val lstid_neq_tid0 = Exprfuns.mkneg(Exprfuns.mkeq(
      ExprConstrs.mkopap(tidSel, List(ls)), threadid0))

    val relyStepPOs = stepDataList.map {
      case normal: StepDataNormal =>
        val label = normal.label
        val nextLabel = normal.nextLabel
        // A step whose global state stays the same cannot violate the rely, so it gets no rely PO.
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
        // Steps that modify pcf get no rely PO, only the step PO that also preserves the local
        // invariant.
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

    // The set starts with true_op so that trivial psi get no PO. Labels whose psi is structurally
    // equal share one stable PO, named after the first such label in stableLabels' sorted order.
    val treatedPsiExprs: mutable.HashSet[Expr] = mutable.HashSet[Expr](GlobalSig.true_op)
    val relyStablePOs = stableLabels.map({
      stableLab => {
        val psi_L_gs_ls = psi(stableLab, gs, ls)
        if (treatedPsiExprs.contains(psi_L_gs_ls)) {
          Nil
        } else {
          treatedPsiExprs += psi_L_gs_ls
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

  private def generateDeltaPOs(definednessLabels: List[String], stepDataList: List[StepData], ginv: Expr => Expr,
                               phi: (String, Expr, Expr) => Expr,
                               labelDeltas: List[LabelDelta]): List[Theorem] = {
    // Only labels passed in get definedness POs; callers pass the stable labels.
    val relevantLabelDeltas = labelDeltas.filter(ld => definednessLabels.contains(ld.label))

    val labelDeltaPOs = relevantLabelDeltas.flatMap(ld => {
      val (label, action, delta) = (ld.label, ld.action, ld.deltaExprs)
      val poNamePostfix =
        // The generic action variable a gives no name suffix. A concrete action adds its operation
        // name, so POs for the same label stay distinct.
        if (action == a) ""
        else "-" + (if (action.instopp) action.rawop.opsym.name else action.fct.opsym.name)
      val deltaPO = FormulaFct.mk_t_f_imp(
        FormulaFct.mk_t_f_conjunction(List(phi(label, gs, ls), preAp(gs, ls, mkpc(label), action))),
        delta)
      if (deltaPO == GlobalSig.true_op) Nil
      else List(Theorem("definedness-" + label + poNamePostfix, TreeConstrs.mkseq(Nil,
        List(deltaPO)), Nil, ""))
    })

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
   * The rely and stable follow-ups exist only with a rely, because Option.toList gives zero or one
   * theorem.
   */
  def mkFollowupTheorems(): List[Theorem] = {
    mkInvTheorem() :: mkLInvStepTheorem() :: mkLInvOtherStepTheorem() ::
      mkLInvRelyTheorem() ::: mkLInvStableTheorem()
  }

  /**
   * A local step keeps GINV and its own LInv and does not change the thread id.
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
   * ls1 and pcVar1 are the stepping thread's successor. LInv of the other thread ls0 must hold at
   * gs0.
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
    val com =
      if (optrely.isEmpty) "follows from other other-VCs for each label"
      else "follows from rely-LInv and stable-LInv"
    Theorem("other-" + linvOp.opsym.name, TreeConstrs.mkseq(Nil, List(linvImp)), Nil, com)
  }

  /**
   * Another thread's local step must satisfy the rely for threadid0.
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
   * LInv must be stable under any rely step that keeps GINV.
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
   * Inv over the full state is preserved by every step.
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
}
