package kiv.dataasm.assertions

import kiv.expr.{Ap, Expr, ExprorPatExpr, InstOp, PAp, PExpr, Type, Xov}
import kiv.prog._
import kiv.spec.{LabelRange, LabelRangedAssertions0}
import kiv.util.{Primitive, Typeerror}

import scala.collection.mutable.ListBuffer
import kiv.printer.Prettyprint._
import scala.collection.SortedSet
import kiv.util.StringFct.labelless

object AssertionUtils {

  /**
   * The result is ordered by the given ordering. Both orderings here never return 0, so the
   * element order rests entirely on labelless.
   */
  def sortSet[A](unsortedSet: Set[A])(implicit ordering: scala.Ordering[A]): SortedSet[A] = SortedSet.empty[A] ++ unsortedSet

  /**
    * Ordering for the assertions by the first label of their first label range.
    */
  object assertionOrdering extends scala.Ordering[LabelRangedAssertions0] {
    def compare(assertion1: LabelRangedAssertions0, assertion2: LabelRangedAssertions0):Int =
      // Only the first label of the first label range is compared, so an assertion needs a
      // non-empty labelrangelist.
      if(labelless(assertion1.labelrangelist(0).fromlabel, assertion2.labelrangelist(0).fromlabel)) -1 else 1
  }

  /**
    * Ordering for labels.
    */
  object labelOrdering extends scala.Ordering[String] {
    def compare(label1: String, label2: String):Int =
      if(labelless(label1, label2)) -1 else 1
  }

  // Parts of procedure names that identify locking and unlocking calls
  val lockingCalls = Array("mutex_lock#", "acquire", "rwlock_rlock#", "rwlock_wlock#")
  val unlockingCalls = Array("mutex_unlock#", "release", "rwlock_runlock#", "rwlock_wunlock#")

  /**
    * Typpredicate: Decides if a type is a storetype.
    * @param ty a KIV-Type.
    * @return true, if the type is a storetype, false otherwise.
    */
  def storetypep(ty: Type) : Boolean = ty.tyapp && (ty.tyco.tycosym.name.contains("store") || ty.tyco.tycosym.name == "ovolumes" || ty.tyco.tycosym.name == "volume-locks")

  /**
    * Typpredicate: Decides if a type is an arraytype.
    * @param ty a KIV-Type.
    * @return true, if the type is an arraytype, false otherwise.
    */
  def arraytypep(ty: Type) : Boolean = ty.tyapp && (ty.tyco.tycosym.name.contains("array") || ty.tyco.tycosym.name == "opebs")

  /**
   * This is a nullary type constructor with no arguments. It is compared with == against parameter
   * types to recognise a thread id parameter.
   */
  val threadIdTyp = Type.mktyap(Type.mktyco('threadid,0),List())

  /**
    * Extracts the type of the lock(-parameter) from a given apl.
    * The type of the lock is either saved in avarparams(0) or, if the first parameter has the type threadid, in avarparams(1)
    *
    * @param apl The apl of which the type should be extracted.
    * @return The type of the lock(-parameter) in the apl.
    */
  def getLockTyp(apl: Apl): Expr = {
    if (apl.avarparams.isEmpty) {
      throw Typeerror("Cannot find the typ for the lock/owner")
    } else {
      // If the first var parameter is a variable of type threadid, the lock is taken from the
      // second var parameter. Such an apl must therefore have at least two var parameters.
      if (apl.avarparams(0).isInstanceOf[Xov]) {
        if(apl.avarparams(0).asInstanceOf[ExprorPatExpr].typ == threadIdTyp) {
          apl.avarparams(1).asInstanceOf[Expr]
        } else apl.avarparams(0).asInstanceOf[Expr]
      } else {
        // Otherwise the first var parameter is cast to PExpr, and a value of any other kind fails
        // the cast.
        val pe = apl.avarparams(0).asInstanceOf[PExpr] // Locktyp ist erster Parameter in aplparams
        pe.fct match {
          // For an application of the operator named "]", the result is its first argument, so the
          // index is dropped. For any other application the result is the applied function term.
          case _: InstOp if pe.fct.rawop.opsym.name == "]" => pe.termlist(0) // if array then p, else id
          case _ => pe.fct
        }
      }
    }
  }

  /**
    * Extracts the threadId type from a given apl.
    * The threadId is saved in the first value-parameter.
    *
    * @param apl The Apl of which the type should be extracted
    * @return The threadId variable of the apl.
    */
  def getThreadIdTyp(apl: Apl): Xov = {
    // The thread id is expected only in the first value parameter, and it must be a variable.
    if(apl.avalueparams.isEmpty) {
      throw Typeerror("Cannot find the threadid typ")
    } else {
      if(apl.avalueparams(0).isInstanceOf[Xov]) apl.avalueparams(0).asInstanceOf[Xov]
      else throw Typeerror("wrong instance for threadid typ")
    }
  }

  def getOwnerThreadIdTyp(apl: Apl): Xov = {
    if(apl.avarparams.isEmpty) {
      throw Typeerror("Cannot find the threadid typ")
    } else {
      // Owner calls carry the thread id as the first var parameter, not as a value parameter. A
      // non-variable there fails the cast instead of raising Typeerror.
      apl.avarparams(0).asInstanceOf[Xov]
    }
  }

  /**
    * Extracts the type of the key in a store
    * @param apl The apl to be searched
    * @return Either the key or throws an type error.
    */
  def getStoreKeyTyp(apl: Apl): Expr = {
    // The first var parameter must be an application with exactly two terms, (store, key), and the
    // key is the second term.
    if(apl.avarparams.isEmpty || apl.avarparams(0).asInstanceOf[PExpr].termlist.length != 2)
      throw Typeerror("Cannot find the key for the store")
    else apl.avarparams(0).asInstanceOf[PExpr].termlist(1)
  }

  /**
   * Extracts the type of the key in a function
   * @param apl The apl to be searched
   * @return Either the first argument of an apl-function or throws an type error.
   */
  def getFunKeyTyp(apl: Apl): Expr = {
    // The key of a function access is its first argument.
    if(apl.avarparams.isEmpty || apl.avarparams(0).asInstanceOf[PExpr].termlist.isEmpty)
      throw Typeerror("Cannot find the key for the  function")
    else apl.avarparams(0).asInstanceOf[PExpr].termlist(0)
  }

  /**
    * Extracts the type of the key in an owner
    * @param apl The apl to be searched
    * @return Either the key or throws an type error.
    */
  def getOwnerKeyTyp(apl: Apl): Expr = {
    // For owners the key is the first value parameter.
    if(apl.avalueparams.isEmpty)
      throw Typeerror("Cannot find the key for the store")
    else apl.avalueparamsAsExprs(0)
  }

  /**
    * Checks if a proc is a call to a function which opens a lock/volume/owner
    * @param proc   Proc
    * @return       Boolean
    */
  def isOpenlockCall(proc: Proc): Boolean =
    lockingCalls.exists(lockingCall => proc.procsym.name.contains(lockingCall))

  def isUnlockCall(proc: Proc): Boolean =
    unlockingCalls.exists(unlockingCall => proc.procsym.name.contains(unlockingCall))

  /**
   * Openranges are matched by procedure and argument list only, not by label.
   */
  def findMatchingOpenrange(openrange: Openrange, openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      matchingOpenrange.proc == openrange.proc && matchingOpenrange.apl == openrange.apl)
  }

  /**
   * The name test runs first, so the lock and thread id are extracted only from openranges whose
   * procedure name matches. The first match in list order wins.
   */
  def getMatchingOpenrange(lockTyp: Expr, threadIdTyp: Xov, matchingProcSymbolNames: List[String], openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      matchingProcSymbolNames.exists(matchingProcSymbolName => matchingOpenrange.proc.procsym.name.contains(matchingProcSymbolName))
        && isMatchingOpenrange(lockTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingOpenrange(lockTyp: Expr, threadIdTyp: Xov, openrange: Openrange): Boolean = {
    lockTyp == getLockTyp(openrange.apl) &&
      threadIdTyp == getThreadIdTyp(openrange.apl)
  }

  /**
   * Unlike the name-based lookups, the procedure filter here is a predicate, so the reader/writer
   * choice stays with the caller.
   */
  def getMatchingOwnerOpenrange(lockTyp: PExpr, threadIdTyp: Xov, isMathingReaderOrWriterLockCall: Proc => Boolean, openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      isMathingReaderOrWriterLockCall(matchingOpenrange.proc)
        && isMatchingOwnerOpenrange(lockTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingOwnerOpenrange(lockTyp: PExpr, threadIdTyp: Xov, openrange: Openrange): Boolean = {
    lockTyp == getLockTyp(openrange.apl) &&
      threadIdTyp == getOwnerThreadIdTyp(openrange.apl)
  }

  def getMatchingFunOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, matchingProcSymbolNames: List[String], openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      matchingProcSymbolNames.exists(matchingProcSymbolName => matchingOpenrange.proc.procsym.name.contains(matchingProcSymbolName))
        && isMatchingFunOpenrange(lockTyp, keyTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingFunOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, openrange: Openrange): Boolean = {
      lockTyp == getLockTyp(openrange.apl) &&
      threadIdTyp == getThreadIdTyp(openrange.apl) &&
      keyTyp == getFunKeyTyp(openrange.apl)
  }

  /**
   * This overload also compares the owner key, which is the first value parameter.
   */
  def getMatchingOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, isMathingReaderOrWriterLockCall: Proc => Boolean, openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      isMathingReaderOrWriterLockCall(matchingOpenrange.proc)
        && isMatchingOwnerOpenrange(lockTyp, keyTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange): Boolean = {
    lockTyp == getLockTyp(openrange.apl) &&
      threadIdTyp == getOwnerThreadIdTyp(openrange.apl) &&
      keyTyp == getOwnerKeyTyp(openrange.apl)
  }

  def getMatchingStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, matchingProcSymbolNames: List[String], openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      matchingProcSymbolNames.exists(matchingProcSymbolName => matchingOpenrange.proc.procsym.name.contains(matchingProcSymbolName))
        && isMatchingStoreOpenrange(lockTyp, keyTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange): Boolean =
    lockTyp == getLockTyp(openrange.apl) &&
    threadIdTyp == getThreadIdTyp(openrange.apl) &&
    keyTyp == getStoreKeyTyp(openrange.apl)

  def getMatchingSecondFunOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, matchingProcSymbolNames: List[String], openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      matchingProcSymbolNames.exists(matchingProcSymbolName => matchingOpenrange.proc.procsym.name.contains(matchingProcSymbolName))
        && isMatchingSecondFunOpenrange(lockTyp, keyTyp, threadIdTyp, matchingOpenrange))
  }

  /**
   * This matches an openrange on the same lock and thread that holds a different key, which is the
   * partner needed for a two-key assertion.
   */
  def isMatchingSecondFunOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange): Boolean =
    lockTyp == getLockTyp(openrange.apl) &&
    threadIdTyp == getThreadIdTyp(openrange.apl) &&
    keyTyp != getFunKeyTyp(openrange.apl)

  /**
   * No procedure filter is applied here, so every openrange in the list is examined.
   */
  def getMatchingSecondOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      isMatchingSecondOwnerOpenrange(lockTyp, keyTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingSecondOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange): Boolean =
    lockTyp == getLockTyp(openrange.apl) &&
    threadIdTyp == getOwnerThreadIdTyp(openrange.apl) &&
    keyTyp != getOwnerKeyTyp(openrange.apl)

  def getMatchingSecondStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, matchingProcSymbolNames: List[String], openranges: List[Openrange]): Option[Openrange] = {
    openranges.find(matchingOpenrange =>
      matchingProcSymbolNames.exists(matchingProcSymbolName => matchingOpenrange.proc.procsym.name.contains(matchingProcSymbolName))
        && isMatchingSecondStoreOpenrange(lockTyp, keyTyp, threadIdTyp, matchingOpenrange))
  }

  def isMatchingSecondStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange): Boolean =
    lockTyp == getLockTyp(openrange.apl) &&
    threadIdTyp == getThreadIdTyp(openrange.apl) &&
    keyTyp != getStoreKeyTyp(openrange.apl)

  /**
    *
                                                     openrange
                                                    __________
                                       ____________/          \
                                      /                        \
    Example: Combining two assertions________one assertion_______\
                       __________       /           \             \
                      /          \     /             \             \
            __________            \___/               \             \
           /          \                               \             \
    -------a------b------c------d------e------f------g------h------i-------> Program with Labels

      All labels have type String

    Let assertion1 be the assertion with labelrange [a,f] and assertion2 be the one with labelrange[d,h]

    one = L1\L2
    two = L1*L2

    With given order on the labels: a<b<c<d<e<f<g<h<i
    Define operator <= in the following way: assertion1 <= assertion2 if for all l1 in L1 and for all l2 in L2: l1 < l2.
    This operator is:
      But we do not need this! -> Reflexive: (a,b) with a=b in R: (a,b) in R -> a <= b ^ b <= a (a <= a)
      Antisymmetric: (a,b) and (b,a) in R -> a=b
      But not Asymmetric: (a,b) and (b,a) not in R only if labelless existed
      For two: L1 und L2 cannot brought into an order simply ordered by the labels
      Transitive: (a,b),(b,c) in R -> (a,c) in R
    A relation with the last properties is an order relation.
   */

  /* Take a set and turn it into a SortedSet with the given ordering.
  * This does not sort the set, but creates a container of type SortedSet for the given set.
  * Use 'toSeq' on the returned SortedSet to work with the ordering of the elements afterwards.
 * */

  /**
    * Creates two assertions for example for RW-Locks.
    * One for the locking call for a writer and one for a reader that is never locked at the same time.
    * If the matchingOpenrange is locked by a Writer, then the secondOpenrange (reader) must not have been locked before
    * or at some point in between (assertion will be: !W(lockTyp) | this call).
    * If the matchingOpenrange is locked by a Reader, we must not lock for a Writer between the reader and the current call
    * (assertion will be: (!W(lockTyp)|next call) & R(lockTyp) | this call).
    *
    * @param assertionLockTyp       The locktyp (lock/volume/owner) needed for an assertion object.
    * @param lockTyp                The locktyp to be used in the assertion.
    * @param keyTyp1                The first key-type to be used in the assertion.
    * @param keyTyp2                The second key-type to be used in the asssertion.
    * @param isWriterLock1          True if the first assertion should be for a writer, false otherwise.
    * @param isWriterLock2          True if the second assertion should be for a writer, false otherwise.
    * @param matchingOpenrange      The matchingOpenrange to be used for the current apl
    *                                 (shares lock/volume/owner type, but not key-type or threadid parameter).
    * @param secondOpenrange        The secondOpenrange to be used for another apl
    *                                 (shares lock/volume/owner type, but not key-type or threadid parameter).
    * @param label                  The label where the current apl opens the matchingOpenrange.
    * @param labels                 All labels of the program for determining the next and previous labels.
    * @param oneAssertion           Method to create the assertion for a single key.
    * @param twoAssertion           Method to create the assertion for both keys.
    * @return Returns the created assertions as well as the List of updated openranges.
    */
  def createTwoAssertions(assertionLockTyp: LockTyp.Value, lockTyp: Expr, threadIdTyp: Xov, keyTyp1: Expr, isWriterLock1: Boolean,
                          keyTyp2: Expr, isWriterLock2: Boolean, matchingOpenrange: Openrange, secondOpenrange: Openrange,
                          label: String, labels: Set[String],
                          oneAssertion: (Expr, Expr, Boolean, Xov) => Expr,
                          twoAssertion: (Expr, Expr, Boolean, Expr, Boolean, Xov) => Expr,
                          openranges: List[Openrange]):
  (List[LabelRangedAssertion], List[Openrange]) = {
    // The branch decides which openrange was opened first, and keyTyp2 is treated as the key of
    // secondOpenrange. Example with labels a<b<c<d<e: second opened at a, matching at c, current
    // label e gives the two-key assertion over [d,e] and the single keyTyp2 assertion over [b,c].
    // The ranges are built before secondOpenrange.label is reassigned; moving that assignment up
    // would make both ranges start after the current label. The object is changed in place, so the
    // returned list still holds it with the new label.
    if (labelless(secondOpenrange.label, matchingOpenrange.label)) {
      // Both keys are held from after the later openrange up to the current label
      val labelRangeTwo = LabelRange(getNextLabel(matchingOpenrange.label, labels), label)
      // Only the key of the earlier openrange is held between the two openranges
      val labelRangeOne = LabelRange(getNextLabel(secondOpenrange.label, labels), matchingOpenrange.label)
      // Set the new label of the secondOpenrange to the current label
      secondOpenrange.label = label
      // Create the new Assertions manually
      val twoRWLockAssertion = LabelRangedAssertion(assertionLockTyp, twoAssertion(lockTyp, keyTyp1, isWriterLock1, keyTyp2, isWriterLock2, threadIdTyp), labelRangeTwo)
      // The earlier openrange is secondOpenrange here, so the single-key assertion uses keyTyp2
      // and isWriterLock2.
      val oneRWLockAssertion = LabelRangedAssertion(assertionLockTyp, oneAssertion(lockTyp, keyTyp2, isWriterLock2, threadIdTyp), labelRangeOne)
      // Return both assertions and drop the matching openrange
      (List(twoRWLockAssertion, oneRWLockAssertion),
        openranges.filter(op => op != matchingOpenrange))
    } else {
      // Both keys are held from after the later openrange up to the current label
      val labelRangeTwo = LabelRange(getNextLabel(secondOpenrange.label, labels), label)
      // Only the key of the earlier openrange is held between the two openranges
      val labelRangeOne = LabelRange(getNextLabel(matchingOpenrange.label, labels), secondOpenrange.label)
      // Set the new label of the secondOpenrange to the current label
      secondOpenrange.label = label
      // Create the new Assertions manually
      val twoRWLockAssertion = LabelRangedAssertion(assertionLockTyp, twoAssertion(lockTyp, keyTyp1, isWriterLock1, keyTyp2, isWriterLock2, threadIdTyp), labelRangeTwo)
      // The earlier openrange is matchingOpenrange here, so the single-key assertion uses keyTyp1
      // and isWriterLock1.
      val oneRWLockAssertion = LabelRangedAssertion(assertionLockTyp, oneAssertion(lockTyp, keyTyp1, isWriterLock1, threadIdTyp), labelRangeOne)
      // Return both assertions and drop the matching openrange
      (List(twoRWLockAssertion, oneRWLockAssertion),
        openranges.filter(op => op != matchingOpenrange))
    }
  }

  /**
    * Checks if an assertion is part of a exclusive group of assertions e.g. the writer assertion and the reader assertion of a RW Lock
    * @param assertion        The assertion to check.
    * @param assertionGroup   The group of assertions; its first assertion is used for the comparison.
    * @return true if assertion has the same threadId type variable and the same lock/volume/owner type variable
    *         as the first assertion of the group
    */
  def isSameAssertionGroup(assertion: LabelRangedAssertion, assertionGroup: ListBuffer[LabelRangedAssertion]): Boolean = {
    // The group must not be empty, because its first assertion is the reference.
    val groupTerms = assertionGroup(0).assertion.termlist
    val terms = assertion.assertion.termlist
    // Assertion terms come in two forms. A 4-term form has the lock/volume/owner term at index 3
    // and a 6-term form has it at index 5. Index 0 is the thread id in both. Terms of any other
    // length never match.
    if(groupTerms.length == 4) {
      if(terms.length == 4){
        groupTerms(0) == terms(0) && groupTerms(3) == terms(3)
      } else if (terms.length == 6){
        groupTerms(0) == terms(0) && groupTerms(3) == terms(5)
      } else false
    } else if (groupTerms.length == 6) {
      if(terms.length == 4){
        groupTerms(0) == terms(0) && groupTerms(5) == terms(3)
      } else if(terms.length == 6){
        groupTerms(0) == terms(0) && groupTerms(5) == terms(5)
      } else false
    } else false
  }

  /**
   * Creates one LockTyp.NO assertion per label range, and an empty labelRanges gives an empty
   * list. The thread id and lock are taken from the group's first assertion at the same indexes as
   * in isSameAssertionGroup.
   */
  def createComplementaryAssertion(assertionGroup: ListBuffer[LabelRangedAssertion], labelRanges: List[LabelRange],
                                   createAssertion: (Expr, Xov) => Expr):List[LabelRangedAssertion] = {
    val threadIdTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[Xov]
    val lockTyp = if(assertionGroup(0).assertion.termlist.length == 4)
      assertionGroup(0).assertion.termlist(3) else assertionGroup(0).assertion.termlist(5)
    labelRanges.map(labelRange =>
      LabelRangedAssertion(LockTyp.NO, createAssertion(lockTyp, threadIdTyp), labelRange))
  }

  /**
    * Function to get the label following a given one in the program.
    * @param label    The label whose successor shall be found.
    * @param labels   All labels of the program.
    * @return         The following label in the program if the given label is not the last one, else the given label.
    */
  def getNextLabel(label: String, labels: Set[String]): String = {
    // The return inside the closure leaves the whole method at the first label strictly after the
    // given one. The label does not need to be in the set. Example: labels {a,b,c} give c for b,
    // and c for c, because c is the last label.
    sortSet(labels)(labelOrdering).foreach(label1 =>
      if(labelless(label, label1) && label != label1) return label1
    )
    label
  }

  /**
    * Function to get the label that is set before a given one in the program.
    * @param label    The label whose predecessor shall be found.
    * @param labels   All labels of the program.
    * @return         The label before the given one or an empty string if the given label is the first one.
    */
  def getLabelBefore(label: String, labels: Set[String]): String = {
    var predecending = ""
    // The scan stops at the first label that is not less than the given one, so the last label
    // seen is the closest predecessor. Example: labels {a,b,c} give b for c.
    sortSet(labels)(labelOrdering).foreach(label1 =>
      if(labelless(label1, label)) {
        predecending = label1
      } else return predecending
    )
    predecending
  }

  /**
    * Returns the correct lock/volume/owner term for an auxiliary program construct.
    * The lock/volume/owner term has to be of the same type as the lock/volume/owner term of the assertion
    * that shall be created with the following parameters.
    * Depending on from which kind of Parameter (value, var or out) the given lock/volume/owner term stems.
    *
    * @param auxiliaryCallApl   The auxiliary call, which must be replaced.
    * @param auxiliary          The auxiliary construct containing a matching openrange an a mapping for
    *                           the parameters of the function to the parameters of the auxiliary call.
    * @return                   Returns an Apl to be used for an auxiliary construct.
    */
  def createCorrectSingleAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    // Calls get on the Option, so this fails when no mapping was stored. Kind 0 means out and kind
    // 1 means value. Every other value, including 2 and -1, is read from the var parameters.
    auxiliary.variables.get.lockParameterType match {
      case 0 => // outparam
        Apl(auxiliary.openrange.apl.avalueparams, List(auxiliaryCallApl.aoutparams(auxiliary.variables.get.lockIndex).asInstanceOf[Expr]), auxiliary.openrange.apl.aoutparams)
      case 1 => // valueparam
        val lockValParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.lockIndex).asInstanceOf[PExpr]
        // A value parameter must be an expression before it can stand as the single var parameter
        // of the new Apl.
        if(!lockValParam.exprp) throw Typeerror(xformat("Error in DataASM Assertions: Lock value param ~A is not an expression.", lockValParam))
        else Apl(auxiliary.openrange.apl.avalueparams, List(lockValParam.toExpr), auxiliary.openrange.apl.aoutparams)
      case _ => // varparam
        Apl(auxiliary.openrange.apl.avalueparams, List(auxiliaryCallApl.avarparams(auxiliary.variables.get.lockIndex).asInstanceOf[Expr]), auxiliary.openrange.apl.aoutparams)
    }
  }

  def createCorrectStoreAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    val fct = auxiliary.openrange.apl.avarparams(0).asInstanceOf[PExpr].fct
    // Kinds 0, 1 and 2 read from the auxiliary call's out, value or var parameters. Any other
    // kind, including the -1 left by analyseAuxiliaryVariables, keeps the term of the stored
    // openrange.
    val keyTyp = auxiliary.variables.get.keyParameterType match {
      case 0 => // outparam
        auxiliaryCallApl.aoutparams(auxiliary.variables.get.keyIndex).asInstanceOf[Expr]
      case 1 => // valueparam
        val keyValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.keyIndex).asInstanceOf[PExpr]
        if(!keyValueParam.exprp) throw Typeerror(xformat("Error in DataASM Assertions: Store-Key value param ~A is not an expression.", keyValueParam))
        else keyValueParam.toExpr
      case 2 => // varparam
        auxiliaryCallApl.avarparams(auxiliary.variables.get.keyIndex).asInstanceOf[Expr]
      case _ => auxiliary.openrange.apl.avarparams(0).asInstanceOf[PExpr].termlist(1) // old param
    }
    val storeTyp = auxiliary.variables.get.lockParameterType match {
      case 0 => // outparam
        auxiliaryCallApl.aoutparams(auxiliary.variables.get.lockIndex).asInstanceOf[Expr]
      case 1 => // valueparam
        val storeValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.lockIndex).asInstanceOf[PExpr]
        if(!storeValueParam.exprp) throw Typeerror(xformat("Error in DataASM Assertions: Store value param ~A is not an expression.", storeValueParam))
        else storeValueParam.toExpr
      case 2 => // varparam
        auxiliaryCallApl.avarparams(auxiliary.variables.get.lockIndex).asInstanceOf[Expr]
      case _ => auxiliary.openrange.apl.avarparams(0).asInstanceOf[PExpr].termlist(0) // old param
    }
    // The store goes first and the key second, which is the position getStoreKeyTyp reads the key
    // from.
    Apl(auxiliary.openrange.apl.avalueparams, List(Ap(fct, List(storeTyp, keyTyp))), auxiliary.openrange.apl.aoutparams)
  }

  def createCorrectFunAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    val fct = auxiliary.variables.get.lockParameterType match {
      case 0 => // outparam
        auxiliaryCallApl.aoutparams(auxiliary.variables.get.lockIndex).asInstanceOf[Expr]
      case 1 => // valueparam
        val fctValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.lockIndex).asInstanceOf[PExpr]
        if(!fctValueParam.exprp) throw Typeerror(xformat("Error in DataASM Assertions: Function value param ~A is not an expression.", fctValueParam))
        else fctValueParam.toExpr
      case 2 => // varparam
        auxiliaryCallApl.avarparams(auxiliary.variables.get.lockIndex).asInstanceOf[Expr]
      case _ => auxiliary.openrange.apl.avarparams(0).asInstanceOf[Expr] // old param
    }
    val keyTyp = auxiliary.variables.get.keyParameterType match {
      case 0 => // outparam
        auxiliaryCallApl.aoutparams(auxiliary.variables.get.keyIndex).asInstanceOf[Expr]
      case 1 => // valueparam
        val keyValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.keyIndex).asInstanceOf[PExpr]
        if(!keyValueParam.exprp) throw Typeerror(xformat("Error in DataASM Assertions: Function-Key value param ~A is not an expression.", keyValueParam))
        else keyValueParam.toExpr
      case 2 => // varparam
        auxiliaryCallApl.avarparams(auxiliary.variables.get.keyIndex).asInstanceOf[Expr]
      case _ => auxiliary.openrange.apl.avarparams(0).asInstanceOf[PExpr].termlist(0) // old param
    }
    // The key is the only argument, which is the position getFunKeyTyp reads it from.
    Apl(auxiliary.openrange.apl.avalueparams, List(Ap(fct, List(keyTyp))), auxiliary.openrange.apl.aoutparams)
  }

  /**
    * Analyses the variables of a saved auxiliary construct that are/must be in a given list of variables.
    * @param lockTyp        The lock of the desired assertion to be created.
    * @param fpl            The function to be analysed to find the index where the lock-param is found.
    * @param state          The current state of the given list of variables.
    * @return               None if the lock is already in the list or is no parameter of the function,
    *                       otherwise Some(VariableMapping) with the kind of parameter (0 = out, 1 = value, 2 = var)
    *                       and the index where the lock is found.
    */
  def analyseSingleAuxiliaryVariables(lockTyp: Expr, fpl: Fpl, state: List[Expr]): Option[VariableMapping] = {
    // A lock already present in state needs no mapping and yields None. Out parameters are
    // preferred over value parameters, and value parameters over var parameters. The key fields
    // stay -1.
    if(!state.contains(lockTyp)) {
      val outIndex = Primitive.indexOf_eq(fpl.foutparams, lockTyp)
      val valueIndex = Primitive.indexOf_eq(fpl.fvalueparams, lockTyp)
      val varIndex = Primitive.indexOf_eq(fpl.fvarparams, lockTyp)
      if(outIndex != -1) {
        Some(VariableMapping(0, outIndex, -1, -1))
      } else {
        if(valueIndex != -1) {
          Some(VariableMapping(1, valueIndex, -1, -1))
        } else {
          if(varIndex != -1) {
            Some(VariableMapping(2, varIndex, -1, -1))
          } else {
            None
          }
        }
      }
    } else {
      // Do nothing
      None
    }
  }

  /**
    * Analyses the variables of a saved auxiliary construct that are/must be in a given list of variables.
    * @param lockTyp        The lock of the desired assertion to be created.
    * @param keyTyp         The key of the desired assertion that may be created.
    * @param fpl            The function to be analysed to find the index where the lock- and the key-param are found.
    * @param state          The current state of the given list of variables that must be in the auxiliary construct.
    * @return               Always Some(VariableMapping) with the kind of parameter (0 = out, 1 = value, 2 = var)
    *                       and the index of the lock and of the key; both stay -1 where the variable is already
    *                       in the list or is no parameter of the function.
    */
  def analyseAuxiliaryVariables(lockTyp: PExpr, keyTyp: PExpr, fpl: Fpl, state: List[Expr]): Option[VariableMapping] = {
    // The fields start at -1 and stay -1 for a lock or key that is already in state or is not a
    // parameter of fpl. The result is always Some, so a caller checking for None never sees it.
    var variableMapping = VariableMapping(-1, -1, -1, -1)
    if(!state.contains(lockTyp)) {
      val outLockIndex = Primitive.indexOf_eq(fpl.foutparams, lockTyp)
      val valueLockIndex = Primitive.indexOf_eq(fpl.fvalueparams, lockTyp)
      val varLockIndex = Primitive.indexOf_eq(fpl.fvarparams, lockTyp)
      // The parameter kind is chosen with out before value before var when the term appears in
      // several parameter lists.
      if(outLockIndex != -1) {
        variableMapping.lockParameterType = 0
        variableMapping.lockIndex = outLockIndex
      } else {
        if(valueLockIndex != -1) {
          variableMapping.lockParameterType = 1
          variableMapping.lockIndex = valueLockIndex
        } else {
          if(varLockIndex != -1) {
            variableMapping.lockParameterType = 2
            variableMapping.lockIndex = varLockIndex
          }
        }
      }
    }
    if(!state.contains(keyTyp)) {
      val outKeyIndex = Primitive.indexOf_eq(fpl.foutparams, keyTyp)
      val valueKeyIndex = Primitive.indexOf_eq(fpl.fvalueparams, keyTyp)
      val varKeyIndex = Primitive.indexOf_eq(fpl.fvarparams, keyTyp)
      if(outKeyIndex != -1) {
        variableMapping.keyParameterType = 0
        variableMapping.keyIndex = outKeyIndex
      } else {
        if(valueKeyIndex != -1) {
          variableMapping.keyParameterType = 1
          variableMapping.keyIndex = valueKeyIndex
        } else {
          if(varKeyIndex != -1) {
            variableMapping.keyParameterType = 2
            variableMapping.keyIndex = varKeyIndex
          }
        }
      }
    }
    Some(variableMapping)
  }

  /**
   * These overloads differ in which getLabels they call. A Prog goes through the nested rec, while
   * a PExpr goes through the accumulator version.
   */
  def getLastLabelOfProg(alpha: Prog): Option[String] = getLastLabelOfLabels(getLabels(alpha))

  def getLastLabelOfProg(alpha: PExpr): Option[String] = getLastLabelOfLabels(getLabels(alpha, Set[String]()))

  def getFirstLabelOfProg(alpha: Prog): Option[String] = getFirstLabelOfLabels(getLabels(alpha))

  def getFirstLabelOfProg(alpha: PExpr): Option[String] = getFirstLabelOfLabels(getLabels(alpha, Set[String]()))

  def getLabels(alpha: PExpr): Set[String] = {
    // labels carries the enclosing labels downward, and the results of both branches are unioned.
    def rec(alpha: PExpr, labels: Set[String]): Set[String] = alpha match {
      case Comp(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Annotated(Some(label), _, _, Some(alpha)) => rec(alpha, Set(label) ++ labels)
      case Annotated(None, _, _, Some(alpha)) => rec(alpha, labels)
      case Annotated(Some(label), _, _, None) => labels ++ Set(label)
      case Annotated(None, _, _, None) => labels
      case Atomic(_, _, alpha) => rec(alpha, labels)
      case Labeled3(label, _, _, _, Some(alpha)) => rec(alpha, Set(label) ++ labels)
      case Labeled3(label, _, _, _, None) => Set(label) ++ labels
      case Throw0(_, _) | Pblocked | Exprprog(_) | Skip | Abort | Await(_) | Bcall(_, _, _) | Call(_, _) | Precall(_, _) | Parasg1(_) | ReturnProg(_, _) => labels
      case Rpar(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case If(_, alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Itlchoose(_, _, alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Apar(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Forall(_, _, alpha, _) => rec(alpha, labels)
      case IntPar(_, alpha, _, beta, _, _) => rec(alpha, labels) ++ rec(beta, labels)
      case Spar(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case TryCatch(alpha, _) => rec(alpha, labels)
      case When(alpha) => rec(alpha, labels)
      case While(_, alpha) => rec(alpha, labels)
      case Loop(alpha, _) => rec(alpha, labels)
      case Pstar(alpha) => rec(alpha, labels)
      case Itlwhile(_, alpha) => rec(alpha, labels)
      case Itlif(_, alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Choose(_, _, alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Itllet(_, alpha) => rec(alpha, labels)
      case Itlpor(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Let(_, alpha) => rec(alpha, labels)
      case Por(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
    }
    rec(alpha, Set[String]())
  }

  def getLabels(pe: PExpr, labels: Set[String]): Set[String] = pe match {
    case prog: Prog => getLabelsProg(prog, labels)
    case _: Expr => ???
    case _: PExpr => ???
  }

  /**
   * Labels of Annotated and Labeled3 nodes are added before descending, so each result also holds
   * the enclosing labels.
   */
  def getLabelsProg(alpha: Prog, labels: Set[String]): Set[String] = alpha match {
    case Annotated(Some(label), _, _, Some(alpha1)) => getLabels(alpha1, Set(label) ++ labels)
    case Annotated(None, _, _, Some(alpha1)) => getLabels(alpha1, labels)
    case Annotated(Some(label), _, _, None) => labels ++ Set(label)
    case Annotated(None, _, _, None) => labels

    case Atomic(_, _, alpha1) => getLabels(alpha1, labels)

    case Labeled3(label, _, _, _, Some(alpha1)) => getLabels(alpha1, Set(label) ++ labels)
    case Labeled3(label, _, _, _, None) => Set(label) ++ labels

    case Throw0(_, _) | Pblocked | Exprprog(_) | Skip | Abort | Await(_) | Bcall(_, _, _) | Call(_, _) | Precall(_, _) | Parasg1(_) | ReturnProg(_, _) => labels

    case AnyIf(_, alpha1, beta) => getLabels(alpha1, labels) ++ beta.map(getLabels(_, labels)).getOrElse(Set())

    case AnyChoose(_, _, alpha1, beta, _)   => getLabels(alpha1, labels) ++ getLabels(beta, labels)
    case BinaryProg(_, alpha1, beta)    => getLabels(alpha1, labels) ++ getLabels(beta, labels)
    case Forall(_, _, alpha1, _)           => getLabels(alpha1, labels)
    case IntPar(_, alpha1, _, beta, _, _)        => getLabels(alpha1, labels) ++ getLabels(beta, labels)
    case TryCatch(alpha, _)          => getLabels(alpha, labels)
    // Each match case starts from the enclosing labels, and the case results are unioned.
    case MatchProg(_, mcs)              => mcs.foldLeft(Set[String]())((labs, mc: MatchCase) => labs ++ getLabels(mc.prog, labels))

    case AnyWhile(_, alpha1) => getLabels(alpha1, labels)
    case Loop(alpha1, _)        => getLabels(alpha1, labels)
    case UnaryProg(_, alpha1) => getLabels(alpha1, labels)

    case AnyLet(_, alpha1) => getLabels(alpha1, labels)

    // Return assignments are rejected with Typeerror.
    case ReturnAsg(_, _) => throw Typeerror("Illegal program in getLabelsProg")
  }

  /**
   * Returns None for an empty set. Otherwise it returns the greatest label under labelOrdering.
   */
  def getLastLabelOfLabels(labels: Set[String]): Option[String] = if(labels.nonEmpty) Some(sortSet(labels)(labelOrdering).last) else None

  /**
   * Returns None for an empty set. Otherwise it returns the smallest label under labelOrdering.
   */
  def getFirstLabelOfLabels(labels: Set[String]): Option[String] = if(labels.nonEmpty) Some(sortSet(labels)(labelOrdering).head) else None

  /**
   * Only programs are analysed. Expressions and applications raise Typeerror.
   */
  def getModifiedVariables(pe: PExpr): List[Expr] = pe match {
    case p:Prog => getModifiedVariablesInProg(p)
    case e:Expr => throw Typeerror(xformat("Error in DataASM Assertions: 'getModifiedVariables' called with Expr ~A", e))
    case pe:PAp => throw Typeerror(xformat("Error in DataASM Assertions: 'getModifiedVariables' called with PAp ~A", pe))
  }

  /**
    * Returns the variables that can be modified in the given program.
    *
    * @param alpha   The program that could modify variables.
    * @return        List of expressions that may be modified.
    */
  def getModifiedVariablesInProg(alpha: Prog): List[Expr] = alpha match {
    case AnyIf(_, alpha1, beta)  => getModifiedVariables(alpha1) ++ beta.toList.flatMap(getModifiedVariables)

    // A call can change only its out and var parameters, so value parameters are left out.
    case Bcall(_, apl, _)     => apl.aoutparams ++ apl.avarparams
    case Call(_, apl)         => apl.aoutparams ++ apl.avarparams
    case w:AnyWhile          => getModifiedVariables(w.prog)
    // Modified terms that mention a variable bound by the case pattern are dropped, because those
    // variables are local to the case.
    case MatchProg(_, mcs) => mcs.flatMap(matchCase => {
      val newVariables = getModifiedVariables(matchCase.prog)
      val newMatchCaseLocalVariables = matchCase.matchPat.vars
      newVariables.filter(e => Primitive.disjoint_eq(e.vars, newMatchCaseLocalVariables))
    })
    // Modified terms that mention a let-declared variable are dropped, because that variable is
    // local to the let body.
    case AnyLet(vdl, alpha)=> {
      val newVariables = getModifiedVariables(alpha)
      val newLetLocalVariables = vdl.map(vdecl => vdecl.vari)
      newVariables.filter(e => Primitive.disjoint_eq(e.vars, newLetLocalVariables))
    }
    case Parasg1(assignList) => {
      assignList.flatMap(assignment =>
        assignment match {
          case Asg(vari, term) =>
            // Each assignment contributes every variable of its corrected left side, not just one
            // variable.
            val (correctedVari, _) = vari.shift_var_term_back(term.asInstanceOf[Expr], true)
            correctedVari.vars
          case Casg(vari, term) =>
            val (correctedVari, _) = vari.shift_var_term_back(term, true)
            correctedVari.vars
          // A random assignment modifies exactly its variable.
          case Rasg(vari) => List(vari)
        }
      )
    }
    // Only alpha's results are filtered by the chosen variables, and beta's results are kept as
    // they are.
    case AnyChoose(choosevl, _, alpha, beta, _) => getModifiedVariables(alpha).filter(e => Primitive.disjoint_eq(e.vars, choosevl)) ++ getModifiedVariables(beta)
    case TryCatch(alpha, _)       => getModifiedVariables(alpha)
    case Annotated(_, _, _, Some(alpha)) => getModifiedVariables(alpha)
    case Atomic(_, _, alpha)          => getModifiedVariables(alpha)
    case Labeled3(_, _, _, _, Some(alpha)) => getModifiedVariables(alpha)
    case Loop(alpha, _)       => getModifiedVariables(alpha)
    case UnaryProg(_, alpha) => getModifiedVariables(alpha)
    case Forall(_, _, alpha, _) => getModifiedVariables(alpha)
    case BinaryProg(_, alpha, beta)   => getModifiedVariables(alpha) ++ getModifiedVariables(beta)
    case IntPar(_, alpha, _, beta, _, _)       => getModifiedVariables(alpha) ++ getModifiedVariables(beta)
    // An annotation or label without a body modifies nothing.
    case Annotated(_, _, _, None) => List[Expr]()
    case Labeled3(_, _, _, _, None) => List[Expr]()

    // Vergessen wir mal... also diese letzten Programme.
    case Skip | Throw0(_, _) | Abort | Await(_) => List()
    case Precall(_, _) | ReturnProg(_, _) | Pblocked | Exprprog(_) => List()

    // Return assignments are rejected here as in getLabelsProg.
    case ReturnAsg(_, _) => throw Typeerror("Illegal program in getModifiedVariablesInProg")
  }
}
