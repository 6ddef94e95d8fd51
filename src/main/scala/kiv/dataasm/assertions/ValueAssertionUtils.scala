/*
 * Derives label-ranged EQUAL assertions for a program from its assignments, let and while
 * constructs, and procedure calls. Each analysis step opens an OpenAssertionRange when an
 * expression is stable. An expression is stable when each of its variables is either local or a
 * global guarded by an ownership whose owner holds a locked assertion covering the current label.
 * The earliest end label of those locks caps the range. A later write to any variable in an open
 * range closes it, and createAssertion turns it into a LabelRangedAssertion. Callers pass the open
 * ranges and local variables in and must feed the returned lists into the next call in program
 * order.
 */
package kiv.dataasm.assertions

import kiv.dataasm.ExprOwnedBy
import kiv.expr.All
import kiv.expr.Alw
import kiv.expr.Blocked
import kiv.expr.Boxe
import kiv.expr.Diae
import kiv.expr.Dprime
import kiv.expr.Ev
import kiv.expr.Ex
import kiv.expr.InstOp
import kiv.expr.Lambda
import kiv.expr.LastExc
import kiv.expr.Laststep
import kiv.expr.Numexpr
import kiv.expr.Pall
import kiv.expr.Pex
import kiv.expr.Prime
import kiv.expr.Rgbox0
import kiv.expr.Rgdia0
import kiv.expr.Sdiae
import kiv.expr.Snx
import kiv.expr.Star
import kiv.expr.Sustains
import kiv.expr.Tlprefix
import kiv.expr.Unless
import kiv.expr.Until
import kiv.expr.Varprogexpr
import kiv.expr.Wnx
import kiv.prog.Rvardecl
import kiv.prog.Vardecl
import kiv.prog.Vdecl
import kiv.expr.Ap
import kiv.expr.Expr
import kiv.expr.OldXov
import kiv.expr.PExpr
import kiv.expr.Xov
import kiv.expr.Exprfuns.mkeq
import kiv.expr.Exprfuns.mkneg
import kiv.printer.Prettyprint
import kiv.prog.Apl
import kiv.prog.Asg
import kiv.prog.Assign
import kiv.prog.Casg
import kiv.prog.Rasg
import kiv.spec.LabelRange
import kiv.util._
import scala.annotation.tailrec

object ValueAssertionUtils {

   /**
    * Walks the assignments of one parallel assignment at a single label and returns the assertions
    * it closed, the remaining open ranges and the updated local variables. The two vars carry
    * state from one assignment to the next, so an earlier assignment's new local variable or
    * closed range is visible to later ones.
    */
   def analyseAssignments(assignlist: List[Assign],
                          assertions: List[LabelRangedAssertion],
                          ownerships: List[ExprOwnedBy],
                          localVars: List[Expr],
                          openAssertionRanges: List[OpenAssertionRange],
                          label: String,
                          state: List[Xov],
                          labels:Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr]) = {
    var _localVars: List[Expr] = localVars
    var _openAssertionRanges: List[OpenAssertionRange] = openAssertionRanges
    val createdAssertions: List[LabelRangedAssertion] = assignlist.flatMap(assign => assign match {
      case a: Asg => {
        // Both sides are shifted back before any lookup, so the membership tests and the equation
        // stored in a new range use the shifted forms.
        val (shiftedVari, shiftedTerm) : (Expr, Expr) = a.vari.shift_var_term_back(a.termAsExpr, true)
        // A plain variable seen for the first time only opens a range and registers itself as
        // local; it cannot close anything, so it contributes no assertions.
        if (isNewLocalVarAssignment(shiftedVari, _localVars, state)) {
          val analyseRet: (List[OpenAssertionRange],List[Expr]) = analyseNewLocalVariableAssignment(shiftedVari.asInstanceOf[Xov], shiftedTerm, assertions, ownerships, _localVars, _openAssertionRanges, label, state)
          _openAssertionRanges = analyseRet._1
          _localVars = analyseRet._2
          List()
        }
        else {
          val analyseRet : (List[LabelRangedAssertion], List[OpenAssertionRange]) = analyseAssignment(shiftedVari, shiftedTerm, assertions, ownerships, _localVars, _openAssertionRanges, label, state, labels)
          _openAssertionRanges = analyseRet._2
          analyseRet._1
        }
       }
      // Casg and Rasg are both treated as writes of an unknown value: they close ranges but never
      // open one.
      case a: Casg => {
        val analyseRet: (List[LabelRangedAssertion], List[OpenAssertionRange],List[Expr]) = analyseRandomVarAssignments(a.vari, _localVars, _openAssertionRanges, label, labels, ownerships, state, assertions)
        _openAssertionRanges = analyseRet._2
        _localVars = analyseRet._3
        analyseRet._1
      }
      case a: Rasg => {
        val analyseRet: (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr]) = analyseRandomVarAssignments(a.vari, _localVars, _openAssertionRanges, label, labels,ownerships, state, assertions)
        _openAssertionRanges = analyseRet._2
        _localVars = analyseRet._3
        analyseRet._1
      }
                          })
    return (createdAssertions, _openAssertionRanges, _localVars)
  }

  /**
   * Returns true only for an Xov or OldXov that is in neither localVars nor state; any Ap or other
   * expression counts as not new.
   */
  def isNewLocalVarAssignment(vari: Expr, localVars: List[Expr], state: List[Xov]): Boolean = {
    vari.xovp && !localVars.contains(vari) && !state.contains(vari)
    vari match {
      case xov: Xov => if (!localVars.contains(vari) && !state.contains(vari)) true else false
      case xov: OldXov => if (!localVars.contains(vari) && !state.contains(vari)) true else false
      case xov: Ap => false
      case _ => false
    }
  }

  /**
   * For a variable that is not new, it closes every open range that mentions its corrected form,
   * and that corrected form is prepended to the local variables. A new variable leaves all three
   * lists unchanged.
   */
  def analyseRandomVarAssignments(vari: Expr,
                                  localVars: List[Expr],
                                  openAssertionRanges: List[OpenAssertionRange],
                                  label: String,
                                  labels: Set[String],
                                  ownerships: List[ExprOwnedBy],
                                  state: List[Xov],
                                  assertions: List[LabelRangedAssertion]): (List[LabelRangedAssertion], List[OpenAssertionRange], List[Expr]) = {

    if (isNewLocalVarAssignment(vari, localVars, state)) {
      (List(), openAssertionRanges, localVars)
    } else {
      val correctedVariabe: Expr = getCorrectedTerm(vari)
      val ret = invalidateOpenAssertionRanges(correctedVariabe, openAssertionRanges, label, labels)
      (ret._1, ret._2, correctedVariabe :: localVars)
    }
  }

  /**
   * Removes each open range whose local or global variables contain vari and prepends the
   * assertions createAssertion builds for it. The other ranges keep their order.
   */
  def invalidateOpenAssertionRanges(vari: Expr,
                                    openAssertionRanges: List[OpenAssertionRange],
                                    label: String,
                                    labels: Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange]) = {
    var createdAssertions: List[LabelRangedAssertion] = List()
    val newOpenAssertionRanges: List[OpenAssertionRange] = openAssertionRanges.flatMap(openAssertionRange =>
    if (openAssertionRange.localVars.contains(vari) || openAssertionRange.globalVars.contains(vari)) {
      createdAssertions = createAssertion(openAssertionRange, label, labels) ++ createdAssertions
      List()
    }
    else List(openAssertionRange))
    (createdAssertions, newOpenAssertionRanges)
  }

  /**
   * The term must be stable for a range to open; otherwise vari is only appended to the local
   * variables. The opened range records the equation vari = term, lists vari among its locals so
   * that a later write to vari closes it, and starts at label with correctStartLabel false. The
   * assertion will therefore begin at the following label.
   */
  def analyseNewLocalVariableAssignment(vari: Xov,
                                        term: Expr,
                                        assertions: List[LabelRangedAssertion],
                                        ownerships: List[ExprOwnedBy],
                                        localVars: List[Expr],
                                        openAssertionRanges: List[OpenAssertionRange],
                                        label: String,
                                        state: List[Xov]): (List[OpenAssertionRange], List[Expr]) = {

    val ret = checkIsStableExpression(term.vars, localVars, label, assertions, ownerships)
    val localVarsforOpenAssertionRange = ret._1
    val globalVarsForOpenAssertionRange = ret._2
    val labelsForMaxLabel = ret._3
    val isStable = ret._4
    // Either way, vari is appended, so later terms that mention it are checked as local rather
    // than looked up in the ownerships.
    if (!isStable) (openAssertionRanges, localVars ++ List(vari))
    else {
      val maxLabelForOpenAssertionRange: Option[String] = getMinLabel(labelsForMaxLabel)
      return (openAssertionRanges ++ List(OpenAssertionRange(mkeq(vari, term), globalVarsForOpenAssertionRange, vari :: localVarsforOpenAssertionRange, label, false, maxLabelForOpenAssertionRange)), localVars ++ List(vari))
    }
  }

  /**
   * First closes each range mentioning the corrected form of vari, which for an Ap is its function
   * symbol, so writing f(x) closes ranges on any f(...). It then tries to open a new range for
   * vari = term over the variables of both sides.
   */
  def analyseAssignment(vari: Expr,
                        term: Expr,
                        assertions: List[LabelRangedAssertion],
                        ownerships: List[ExprOwnedBy],
                        localVars: List[Expr],
                        openAssertionRanges: List[OpenAssertionRange],
                        label: String,
                        state: List[Xov],
                        labels: Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange]) = {
    var createdAssertions: List[LabelRangedAssertion] = List()
    val newOpenAssertionRanges: List[OpenAssertionRange] = openAssertionRanges.flatMap(openAssertionRange =>
      if (openAssertionRange.globalVars.contains(getCorrectedTerm(vari)) || openAssertionRange.localVars.contains(getCorrectedTerm(vari))) {
        createdAssertions = createdAssertions ++ createAssertion(openAssertionRange, label, labels)
        List()
      }
      else List(openAssertionRange))
    val ret = checkIsStableExpression(vari.vars ++ term.vars, localVars, label, assertions, ownerships)
    val localVarsforOpenAssertionRange = ret._1
    val globalVarsForOpenAssertionRange = ret._2
    val labelsForMaxLabel = ret._3
    val isStable = ret._4

    if (!isStable) return (createdAssertions, newOpenAssertionRanges)
    else {
      return (createdAssertions, newOpenAssertionRanges ++ List(OpenAssertionRange(mkeq(vari, term), globalVarsForOpenAssertionRange, localVarsforOpenAssertionRange, label, false, getMinLabel(labelsForMaxLabel))))
    }
  }

  /**
   * Splits the variables into locals and globals. Each global must resolve through ownership, then
   * owner, then a locked assertion valid at label. The return inside foreach exits the whole
   * method on the first failure, yielding empty lists and false. On success the lists are in
   * reverse input order, each global appears both as itself and as its corrected term, and the
   * third list holds the end labels of the matching locks.
   */
  def checkIsStableExpression(terms: List[Expr],
                              localVars: List[Expr],
                              label: String,
                              assertions: List[LabelRangedAssertion],
                              ownerships: List[ExprOwnedBy]) : (List[Expr], List[Expr], List[String], Boolean) = {
    var globalVarsForOpenAssertionRange: List[Expr] = List()
    var localVarsForOpenAssertionRange: List[Expr] = List()
    var labelsForMaxLabel: List[String] = List()
    terms.foreach(term =>
      if (localVars.contains(term)) localVarsForOpenAssertionRange = term :: localVarsForOpenAssertionRange
      else {
        val matchingOwnership: Option[ExprOwnedBy] = getMatchingOwnership(term, ownerships)
        if (matchingOwnership.isEmpty) {
          System.err.println("Could not create a OpenAssertionRange for Expression containing: " + terms + " at Label: " + label + ", a matching ownership for a global variable: " + term + " could not be found, could be a unsafe expression")
          return (List(), List(), List(), false)
        }
        else {
          val owner: Option[Expr] = getOwner(matchingOwnership.get.owner)
          if (owner.isEmpty) {
            System.err.println("Could not create a OpenAssertionRange for Expression containing: " + terms + " at Label: " + label + ", unknown owner for ownership: " + matchingOwnership.get)
            return (List(), List(), List(), false)
          }
          else {
            val matchingAssertion: Option[LabelRangedAssertion] = getMatchingLockedAssertion(owner.get, getKey(term), label, assertions)
            if (matchingAssertion.isEmpty) {
              System.err.println("Could not create a OpenAssertionRange for Expression containing: " + terms + " at Label: " + label + ", no matching assertion could be found for the owner of the global variable: " + term + " could be a unsafe expression")
              return (List(), List(), List(), false)
            }
            else {
              globalVarsForOpenAssertionRange = term :: getCorrectedTerm(term) :: globalVarsForOpenAssertionRange
              labelsForMaxLabel = matchingAssertion.get.labelRange.tolabel :: labelsForMaxLabel
            }
          }
        }
      })
    return (localVarsForOpenAssertionRange, globalVarsForOpenAssertionRange, labelsForMaxLabel, true)
  }

  /**
   * Ends at the earlier, under labelless, of endLabel and the range's maxLabel. For example, if
   * labelless(endLabel, max) is false, max is used. An empty list is returned when the start
   * cannot be advanced or when toLabel falls before fromLabel.
   */
  def createAssertion(openAssertionRange: OpenAssertionRange, endLabel: String, labels: Set[String]): List[LabelRangedAssertion] = {

    var toLabel = endLabel
    if (openAssertionRange.maxLabel.isDefined) toLabel = if (StringFct.labelless(endLabel, openAssertionRange.maxLabel.get)) endLabel else openAssertionRange.maxLabel.get
    val fromLabel: String = if (openAssertionRange.correctStartLabel) openAssertionRange.startLabel
    else AssertionUtils.getNextLabel(openAssertionRange.startLabel, labels)
    // When getNextLabel gives back the start label itself, no later label exists to begin the
    // assertion, so nothing is produced.
    if (!openAssertionRange.correctStartLabel && fromLabel == openAssertionRange.startLabel) {
      return List()
    }
    if (!StringFct.labelless(toLabel, fromLabel))
      return List(LabelRangedAssertion(LockTyp.EQUAL, openAssertionRange.assertionExpression, LabelRange(fromLabel, toLabel)))
    return List()
  }

  /**
   * Returns the smallest label under labelless. An empty string is never chosen as a replacement,
   * and an empty result gives None. An empty list also gives None.
   */
  def getMinLabel(labels: List[String]): Option[String] = {
    if (labels.isEmpty) return Option.empty
    var min: String = labels(0)
    labels.foreach(label => {
      if (StringFct.labelless(label, min))
        if (label != "") min = label
    })
    if (min != "") Some(min) else Option.empty
  }

  /**
   * Fallback match by ownee. An Xov must equal the ownee exactly, while an Ap matches any ownee Ap
   * with the same function symbol, whatever its arguments. An Ap whose function is not an Xov
   * gives None, and other expressions throw.
   */
  def getUncorrectedTermOwnership(vari: Expr, ownerships: List[ExprOwnedBy]): Option[ExprOwnedBy] = {
    if (vari.isInstanceOf[Xov])
      return ownerships.find(ownership => ownership.ownee == vari)
    else if (vari.isInstanceOf[Ap]) {
      val ap: Ap = vari.asInstanceOf[Ap]
      val fct: Expr = ap.fct
      if (fct.isInstanceOf[Xov]) return ownerships.find(ownership => ownership.ownee match {
        case ap: Ap if ap.fct == fct => true
        case _ => false
      })
    }
    else throw Usererror("Unexpected expression in getUncorrectedTermOwnership")
    return Option.empty
  }

  /**
   * Reduces an owner expression to a variable. OldXov unwraps to its variable, and an Ap yields
   * its function when that is an Xov, otherwise the search recurses into its first argument.
   */
  @tailrec
  def getOwner(owner: Expr): Option[Expr] = {
    if (owner.isInstanceOf[Xov]) Option(owner)
    else if (owner.isInstanceOf[OldXov]) Option(owner.asInstanceOf[OldXov].vari)
    else if (owner.isInstanceOf[Ap]) {
      val ap: Ap = owner.asInstanceOf[Ap]
      ap.fct match {
        case fct: Xov => Option(fct)
        case _ => getOwner(ap.termlist(0))
      }
    }
    else throw Usererror("Unexpected expression in getOwner")

  }

  /**
   * An exact guardedstate match wins; only when none exists is the looser ownee-based lookup used.
   */
  def getMatchingOwnership(term: Expr, ownerships: List[ExprOwnedBy]): Option[ExprOwnedBy] = {
    var ownership = ownerships.find(ownership => ownership.guardedstate == term)
    if (ownership.isEmpty) ownership = getUncorrectedTermOwnership(term, ownerships)
    return ownership
  }

  /**
   * Returns the first assertion in list order that passes isMatchingLockedAssertion.
   */
  def getMatchingLockedAssertion(owner: Expr, key: Option[Expr], label: String, assertions: List[LabelRangedAssertion]): Option[LabelRangedAssertion] = {
    assertions.find(assertion => isMatchingLockedAssertion(owner, key, label, assertion))
  }

  /**
   * A lock matches when its type is not NO and its variables include every variable of the owner
   * and, if present, the key. Label must also lie in the lock's range, inclusive at both ends:
   * neither before fromlabel nor after tolabel.
   */
  def isMatchingLockedAssertion(owner: Expr, key: Option[Expr], label: String, assertion: LabelRangedAssertion): Boolean = {
    if (assertion.typ != LockTyp.NO) {
      val completeTermlist: List[Expr] = getCompleteTermlist(assertion.assertion.termlist)
      if (key.isEmpty)
      // check if owner is contained in termlist and label lies within the assertion's label range
        return containsEveryElement(completeTermlist, getCompleteTermlist(List(owner))) &&
          !StringFct.labelless(label, assertion.labelRange.fromlabel) &&
          !StringFct.labelless(assertion.labelRange.tolabel, label)
      else return containsEveryElement(completeTermlist, getCompleteTermlist(List(owner))) &&
        completeTermlist.contains(key.get) &&
        !StringFct.labelless(label, assertion.labelRange.fromlabel) &&
        !StringFct.labelless(assertion.labelRange.tolabel, label)
    }
    return false
  }

  /**
   * Concatenates the variables of each term in order and keeps duplicates; only membership is
   * tested on the result.
   */
  def getCompleteTermlist(terms: List[Expr]): List[Expr] = {
    var newTerms: List[Expr] = List()
    terms.foreach(term => newTerms = newTerms ++ term.vars)
    return newTerms
  }

  def containsEveryElement(terms: List[Expr], elements: List[Expr]): Boolean = {
    elements.forall((element) => terms.contains(element))
  }

  /**
   * The key of an Ap is its first argument when that argument is a plain or old variable. For
   * example, f(x) gives Some(x) while f(g(x)) gives None; non-Ap terms have no key.
   */
  def getKey(term: Expr): Option[Expr] = {
    term match {
      case ap: Ap => {
        if ((ap.termlist)(0).xovp || (ap.termlist)(0).oldxovp) Option((ap.termlist)(0))
        else Option.empty
      }
      case _ => Option.empty
    }
  }

  /**
   * Maps a written location to what ranges are indexed by: an Xov stays, an OldXov becomes its
   * variable, and an Ap becomes its function symbol. The listed temporal and binder forms throw.
   */
  def getCorrectedTerm(term: Expr): Expr = {
    term match {
      case xov: Xov => xov
      case oldXov: OldXov => oldXov.vari
      case ap: Ap => ap.fct
      case _: All | Blocked | _: Diae | _: Dprime | _: Ev | _: Ex | _: InstOp | _: Lambda | _: LastExc | Laststep |
           _: Numexpr | _: Pall | _: Prime | _: Rgbox0 | _: Sdiae | _: Snx | _: Star | _: Sustains | _: Until |
           _: Varprogexpr | _: Alw | _: Boxe | _: Pex | _: Rgdia0 | _: Tlprefix | _: Unless | _: Wnx =>
        throw Typeerror("Unknown expr type for vari")
    }
  }

  /**
   * Each Vardecl with an Expr term opens a range for the shifted equation. The original variable
   * is added as an extra local, so a write to either form closes the range. Rvardecl only declares
   * a local. The stability check uses the incoming localVars, and the returned locals are in
   * reverse declaration order.
   */
  def createLetOpenAssertionRange(varDeclList: List[Vdecl], assertions: List[LabelRangedAssertion], ownerships: List[ExprOwnedBy], localVars: List[Expr], label: String, state: List[Xov], labels: Set[String], lastLabel: Option[String]): (List[OpenAssertionRange], List[Expr]) = {
    var localVariables: List[Expr] = List()
    val openAssertionRanges: List[OpenAssertionRange] = varDeclList.flatMap(varDecl => varDecl match {
      case vardecl: Vardecl => {
        val vari: Xov = vardecl.vari
        if (vardecl.term.isInstanceOf[Expr]) {
          val term: Expr = vardecl.term.asInstanceOf[Expr]
          val (newvari, newterm): (Expr, Expr) = vari.shift_var_term_back(term, true)
          localVariables = newvari :: localVariables
          createOpenAssertionRange(mkeq(newvari, newterm), List(vari), newterm.vars, assertions, ownerships, localVars, label, lastLabel, false)
        } else {
          // A non-Expr initialiser is rejected outright rather than skipped.
          throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: 'createLetOpenAssertionRange' called with let term ~A", vardecl.term))
        }
      }
      case rvardecl: Rvardecl => {
        localVariables = rvardecl.vari :: localVariables
        List()
      }
    })
    return (openAssertionRanges, localVariables)
  }

  /**
   * Opens a range for the guard from label up to endLabel, then a range for the negated guard
   * starting at endLabel with no cap. endLabel must be defined, or get throws.
   */
  def createWhileOpenAssertionRange(bxp: PExpr,
                                    assertions: List[LabelRangedAssertion],
                                    ownerships: List[ExprOwnedBy],
                                    localVars: List[Expr],
                                    label: String,
                                    endLabel: Option[String]): List[OpenAssertionRange] = {
    // This call happens before the exprp check, so a stable non-Expr guard throws from inside
    // createOpenAssertionRange.
    val loopOpenAssertionRange: List[OpenAssertionRange] = createOpenAssertionRange(bxp, List(), bxp.vars, assertions, ownerships, localVars, label, endLabel, false)
    if (bxp.exprp) {
      val assertion: Expr = mkneg(bxp.toExpr)
      return loopOpenAssertionRange ++ createOpenAssertionRange(assertion, List(), bxp.vars, assertions, ownerships, localVars, endLabel.get, Option.empty, false)
    }
    else {
      throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: 'createOpenAssertionRange' called with non-Expr ~A", bxp))
    }
  }

  /**
   * An unstable expression yields an empty list. Otherwise the cap is the earliest of endLabel and
   * the lock end labels, and a non-Expr assertion then throws Typeerror.
   */
  def createOpenAssertionRange(assertionExpression: PExpr,
                               additionalLocalVarsForOpenAssertionRange: List[Expr],
                               completeTermlist: List[Expr],
                               assertions: List[LabelRangedAssertion],
                               ownerships: List[ExprOwnedBy],
                               localVars: List[Expr],
                               label: String,
                               endLabel: Option[String],
                               correctStartLabel: Boolean): List[OpenAssertionRange] = {
    val ret = checkIsStableExpression(completeTermlist, localVars, label, assertions, ownerships)
    val localVarsforOpenAssertionRange = ret._1
    val globalVarsForOpenAssertionRange = ret._2
    val labelsForMaxLabel = ret._3
    val isStable = ret._4
    if (!isStable) List()
    else {
      val maxLabelForOpenAssertionRange: Option[String] = getMinLabel(if (endLabel.isDefined) endLabel.get :: labelsForMaxLabel else labelsForMaxLabel)
      if (assertionExpression.exprp) {
        val assertion = assertionExpression.toExpr
        List(new OpenAssertionRange(assertion, globalVarsForOpenAssertionRange, localVarsforOpenAssertionRange ++ additionalLocalVarsForOpenAssertionRange, label, correctStartLabel, maxLabelForOpenAssertionRange))
      } else {
        throw Typeerror(Prettyprint.xformat("Error in DataASM Assertions: 'createOpenAssertionRange' called with non-Expr ~A", assertionExpression))
      }
    }
  }

  /**
   * Treats each var and out parameter of the call as written. A range closes when its locals
   * contain the parameter, or its globals contain the parameter or its corrected form.
   */
  def analyseCall(apl: Apl,
                  openAssertionRanges: List[OpenAssertionRange],
                  ownerships: List[ExprOwnedBy],
                  label: String,
                  labels: Set[String]): (List[LabelRangedAssertion], List[OpenAssertionRange]) = {
    val callVariables: List[Expr] = apl.avarparams ++ apl.aoutparams
    var remainingOpenAssertionRanges: List[OpenAssertionRange] = openAssertionRanges
    var newAssertions: List[LabelRangedAssertion] = List()
    // Parameters are processed in order against the shrinking list, so a range closed by one
    // parameter is not closed again by a later one.
    callVariables.foreach(variable =>
      remainingOpenAssertionRanges = remainingOpenAssertionRanges.flatMap(openAssertionRange =>
        if (openAssertionRange.localVars.contains(variable)) {
          newAssertions = createAssertion(openAssertionRange, label, labels) ++ newAssertions
          List()
        } else if (openAssertionRange.globalVars.contains(variable) || openAssertionRange.globalVars.contains(getCorrectedTerm(variable))) {
          newAssertions = createAssertion(openAssertionRange, label, labels) ++ newAssertions
          List()
        }
        else List(openAssertionRange)))
    return (newAssertions, remainingOpenAssertionRanges)
  }

}
