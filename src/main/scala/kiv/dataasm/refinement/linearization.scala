package kiv.dataasm.refinement

import kiv.expr.{OpXovConstrs, Xov}
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Anydeclaration, Fpl, Opdeclaration0, Proc}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.{LinPoint, ProcMappingWithLPs}
import kiv.util.{Primitive, Typeerror}

/**
 * The state of one linearization run (see LinearizationPOs.generateLinearizationPOs): for the
 * procedure being linearized (LinearizeProcdecl), its linearization points, its abstract procedure
 * and the variables of the mixed procedure. LinearizeProg reads it while it places the
 * linearization points.
 */
object linearization {

  /** The flag that holds once the linearization point of a run has been passed. */
  val LIN: Xov = OpXovConstrs.mkcachedxov(Symbol("LIN"), GlobalSig.bool_type, true)
  /** The flag that holds once a run has modified the abstract state (readonly LPs may fire until then). */
  val MOD: Xov = OpXovConstrs.mkcachedxov(Symbol("MOD"), GlobalSig.bool_type, true)

  /** Whether the procedure being linearized needs MOD, i.e. has a readonly linearization point. */
  var useMod: Boolean = false

  // the data of the whole run (generateLinDecls)
  private var abstrFplMap: List[(Proc, Fpl)] = Nil
  private var abstrProcMap: List[(Proc, Proc)] = Nil
  private var linpointMap: List[(Proc, List[LinPoint])] = Nil
  private var atomicProcs: List[Proc] = Nil

  // the data of the procedure being linearized (initProcdeclData)
  private var currentProc: Option[Proc] = None
  private var currentMixedProc: Option[Proc] = None
  private var currentLps: List[LinPoint] = Nil
  private var absouts: List[Xov] = Nil
  private var cin: List[Xov] = Nil
  private var ain: List[Xov] = Nil
  private var mixedVarparams: List[Xov] = Nil
  private var stateVars: List[Xov] = Nil

  /**
   * Linearizes every concrete procedure that has linearization points: its declaration in
   * importdecls becomes a declaration of the mixed procedure of linearizationMap, in which each
   * LP calls the (determinized) abstract procedure. Returns the mixed declarations paired with
   * their concrete procedures, and LIN.
   */
  def generateLinDecls(concProcAbstrFplMap: List[(Proc, Fpl)], detexportopdecls: List[Opdeclaration0],
                       importdecls: List[Anydeclaration], atomicprocs: List[Proc],
                       lpmappings: List[ProcMappingWithLPs],
                       linearizationMap: Map[Proc, (Proc, List[Xov], Fpl)]): (List[(Proc, Opdeclaration0)], Xov) = {
    abstrFplMap = concProcAbstrFplMap
    abstrProcMap = lpmappings.map(pm => (pm.concreteProc, pm.abstractProc))
    linpointMap = lpmappings.map(pm => (pm.concreteProc, pm.linpoints))
    atomicProcs = atomicprocs
    val mixeddecls = lpmappings.map(pm => {
      val cproc = pm.concreteProc
      val cdecl = importdecls.find(_.declprocdecl.proc == cproc) match {
        case Some(d: Opdeclaration0) => d
        case _ => throw Typeerror(xformat("No operation declaration for the concrete procedure ~A", cproc))
      }
      val (mixedproc, aouts, mixedfpl) = linearizationMap(cproc)
      val mixedprocdecl = cdecl.declprocdecl.LinearizeProcdecl(mixedproc, aouts, mixedfpl)
      (cproc, cdecl.copy(declname = mixedproc.procsym.name, declprocdecl = mixedprocdecl))
    })
    (mixeddecls, LIN)
  }

  /**
   * Starts the linearization of the concrete procedure proc into mixedProc. The concrete inputs
   * (cin) are the abstract value parameters that are also concrete value parameters; the abstract
   * inputs (ain) hold their values from the start of the procedure. MOD is used when one of the
   * LPs of proc is readonly.
   */
  def initProcdeclData(proc: Proc, mixedProc: Proc, aouts: List[Xov], cvalueparams: List[Xov], allvars: List[Xov],
                       mixedvarparams: List[Xov], asgvars: List[Xov]): Unit = {
    currentProc = Some(proc)
    currentMixedProc = Some(mixedProc)
    currentLps = linpointMap.find(_._1 == proc).map(_._2).getOrElse(Nil)
    absouts = aouts
    val afpl = getOldAbstractFpl(proc)
    cin = Primitive.detintersection(afpl.fvalueparams, cvalueparams)
    // A shared input that the procedure assigns is copied at the start, so that the abstract call
    // sees the value of the input; the others are used as they are.
    val forbs = LIN :: MOD :: allvars ::: afpl.allparams ::: mixedvarparams ::: aouts
    ain = cin.map(x => if (asgvars.contains(x)) DefNewSig.new_xov_list(List(x), forbs, forbs, true).head else x)
    mixedVarparams = afpl.fvarparams.filter(mixedvarparams.contains)
    stateVars = Nil
    useMod = currentLps.exists(_.readonly)
  }

  def getLinpoint(label: String): List[LinPoint] = currentLps.filter(_.label == label)

  /** Consumes lp: it is placed at most once. */
  def removeLp(lp: LinPoint): Unit = currentLps = currentLps.filterNot(_ eq lp)

  /** Fails if an LP of proc was not placed (its label does not occur in the procedure). */
  def checkLps(proc: Proc): Unit =
    if (currentLps.nonEmpty)
      throw Typeerror(xformat("Linearization points of ~A at labels ~{~A~^, ~} were not found", proc, currentLps.map(_.label)))

  def getCurrentMixedProc: Proc = currentMixedProc.getOrElse(throw Typeerror("Internal error: no procedure is being linearized" :: Nil))

  def getAbstrProc(proc: Proc): Proc =
    abstrProcMap.find(_._1 == proc).map(_._2).getOrElse(throw Typeerror(xformat("No abstract procedure for ~A", proc)))

  def getOldAbstractFpl(proc: Proc): Fpl =
    abstrFplMap.find(_._1 == proc).map(_._2).getOrElse(throw Typeerror(xformat("No abstract parameters for ~A", proc)))

  def getAbsouts: List[Xov] = absouts
  def getAin: List[Xov] = ain
  def getCin: List[Xov] = cin
  def getAtomicProcs: List[Proc] = atomicProcs
  def getMixedVarparams: List[Xov] = mixedVarparams
  def getStateVars: List[Xov] = stateVars
  def setStateVar(vars: List[Xov]): Unit = stateVars = vars
}
