/*
 * Validates an automaton specification. Each public check takes declarations, labels, variables or
 * assertions and gathers every problem it finds as a message string. If any message was collected
 * it throws one Typeerror carrying the whole list; otherwise it returns unit. The program checks
 * walk each declaration's program tree recursively. Each walker keeps its own mutable error
 * buffer, which is prefixed with the declaration name and cleared after each declaration; walkers
 * that follow calls into auxiliary declarations also record visited ones, so each auxiliary body
 * is walked once. checkAtomicProg is the only check that returns its messages instead of throwing,
 * and it is reused for atomic bodies and for atomic and global step declarations.
 */
package kiv.automaton

import kiv.expr._
import kiv.expr.OpXovConstrs.mkcachedxov
import kiv.prog._
import kiv.util.Primitive._
import kiv.util._
import kiv.printer.{Prettyprint}
import kiv.parser._
import kiv.signature.GlobalSig
import kiv.spec.LabelRange

import scala.collection.mutable.ArrayBuffer

/**
 * Holds no state of its own; every buffer used by a check is created inside that check's call, so
 * separate calls do not influence each other.
 */
object CheckAutomatonSpec {

  /*
  Checks the labels, the reference parameters, the variables allocated by let or choose,
  the label names and the contracts of the declarations.
  */
  def checkAutomatonSpecDecls(decllist : List[LabOpdecl], statevars : List[Xov], globalvars : List[Xov], internalLabels : List[String], externalLabels : List[String]) {
    //step1: check that normal and atomic steps have labels and auxiliary and global steps don't
    val err1 = decllist.flatMap(decl => decl.labdecltype match {
      // Normal and atomic operations must carry a label; auxiliary and global operations must not.
      // Each offending declaration yields one message.
      case NormalLabOperation | AtomicLabOperation =>
        if(decl.optlabel.isEmpty) List(decl.declname + ": Declaration has no label although a label is required") else Nil
      case AuxiliaryLabOperation | GlobalLabOperation =>
        if(!decl.optlabel.isEmpty) List(decl.declname + ": Declaration has a label although no label is allowed") else Nil
    })
    //step2: check that only state variables are in reference parameters: not done for auxiliary declarations, (adapted for global programs)
    val err2 = decllist.flatMap(decl => {
      val fpl = decl.declprocdecl.fpl
      // Collects the reference parameters that are not in statevars; an empty result means every
      // reference parameter is a state variable.
      val refButNoStateXov = detdifference_eq(fpl.fvarparams, statevars)
      // For global operations the names pcf and lsf are tolerated as reference parameters even
      // though they are not state variables. Every other kind keeps the full list.
      val refButNoStateXov0 = if(decl.labdecltype ne GlobalLabOperation) refButNoStateXov else {
        refButNoStateXov.filterNot(x => x.xovsym.name == "pcf" || x.xovsym.name == "lsf")
      }
      if(!refButNoStateXov0.isEmpty) {
        decl.labdecltype match{
          // Auxiliary declarations are exempt from this rule, so their non-state reference
          // parameters are computed but never reported.
          case AuxiliaryLabOperation => Nil
          case _ => List(decl.declname + ": Declaration has reference parameters, which aren't state variables: " +
            Prettyprint.xpp(refButNoStateXov0))
        }
      } else Nil})
    //step3: no state or global variables are allocated by let or choose
    val illegalstatevars = detintersection_eq(AutomatonSpecUtils.allocatedVarsDecls(decllist.filterNot(x => x.labdecltype eq GlobalLabOperation)), statevars) :::
        detintersection_eq(AutomatonSpecUtils.allocatedVarsDecls(decllist.filter(x => x.labdecltype eq GlobalLabOperation)), globalvars)
    // The variables allocated by let or choose are split by operation kind. Non-global
    // declarations are tested against statevars and global declarations against globalvars, and
    // the two intersections are concatenated into one message.
    val err3a = if (illegalstatevars.isEmpty) Nil else List("Statevars must not be allocated by 'choose' or 'let'; found: " + Prettyprint.xpp(illegalstatevars))
    // The rely check in checkAutomatonSpecAssertions forms next-state names by appending '0'. A
    // state variable named 'x0' could therefore not be told apart from the next-state copy of 'x'.
    // Names ending in '1' are rejected too.
    val illegalstatevars0 = statevars.filter(x => List('0','1').contains(x.xovsym.name.last))
    val err3b = if(illegalstatevars0.isEmpty) Nil else List("Statevars should not end with '0' or '1'; found: " + Prettyprint.xpp(illegalstatevars0))

    //step4: internal and external labels are disjoint, all labels (internal ones without inlining) only consist of letters or digits
    val commonLabels = detintersection(internalLabels,externalLabels)
    // Any label listed as both internal and external is reported once in a combined message.
    val err4a = if(commonLabels.isEmpty) Nil else List("Internal and external labels must be disjoint; common labels: " + Prettyprint.xpp(commonLabels))
    // Only ASCII letters and digits are allowed. For example, "L1" passes, while "L_1" or "L-1"
    // fails because '_' and '-' are not in this range.
    val allowedChars = ('a' to 'z') ++ ('A' to 'Z')++ ('0' to '9')
    // Internal labels are passed through AutomatonSpecUtils.removeInlining before the character
    // test. External labels are tested as given.
    val illegalLabels = (externalLabels ::: AutomatonSpecUtils.removeInlining(internalLabels)).filterNot(str => str.forall(allowedChars.contains(_)))
    val err4b = if(illegalLabels.isEmpty) Nil else List("Labels should only consist of letters or digits; illegal labels: " + Prettyprint.xpp(illegalLabels))

    //step5: contracts: no auxiliary declarations  with contracts; preconditions (if present) are formulas and contain only allowed (non)statevariables
    val contractDecls = decllist.filter(_.contract.nonEmpty)
    // Auxiliary declarations may not have a contract at all, whatever it contains.
    val auxContractDecls = contractDecls.filter(_.labdecltype eq AuxiliaryLabOperation)
    val err5a = if(auxContractDecls.isEmpty) Nil else List("The following auxiliary declarations have contracts: " + Prettyprint.xpp(auxContractDecls.map(_.declname)))
    // Calling contract.get is valid here because contractDecls only holds declarations whose
    // contract is non-empty. The type is compared by reference against the boolean type.
    val nonFormulaPreconditions = contractDecls.filter(_.contract.get.pre.typ ne GlobalSig.bool_type)
    val err5b = if(nonFormulaPreconditions.isEmpty) Nil else
      List("The following declarations contain preconditions, which are not formulas: " + Prettyprint.xpp(nonFormulaPreconditions.map(_.declname)))
    // For each declaration with a contract, computes the free variables of the precondition that
    // are not allowed. The filter at the end keeps only declarations with at least one such
    // variable, and each of those yields its own message.
    val illegalVarsPreconditions = contractDecls.map(decl => {
      val prefree0 = decl.contract.get.pre.free
      // As with reference parameters, pcf and lsf are removed from the free variables only for
      // global operations.
      val prefree = if(decl.labdecltype ne GlobalLabOperation) prefree0 else {
        prefree0.filterNot(x => x.xovsym.name == "pcf" || x.xovsym.name == "lsf")
      }
      // Global operations may read globalvars and non-global ones statevars. Either kind may also
      // read its own value parameters, so a precondition "n > 0" on an operation with value
      // parameter n passes.
      val allowedVars = (if(decl.labdecltype eq GlobalLabOperation) globalvars else statevars) ::: decl.declprocdecl.fpl.fvalueparams
      (decl.declname,detdifference_eq(prefree,allowedVars))}).filter(!_._2.isEmpty)
    val err5c = if(illegalVarsPreconditions.isEmpty) Nil else illegalVarsPreconditions.map(ill => ill._1 + ": Declaration contains non state variables in its precondition: " + Prettyprint.xpp(ill._2))

    // All step results are concatenated in a fixed order, so one call reports every violation at
    // once rather than stopping at the first.
    val allerr = err1 ::: err2 ::: err3a ::: err3b ::: err4a ::: err4b ::: err5a ::: err5b ::: err5c
    if(!allerr.isEmpty) throw Typeerror(allerr) else ()
  }

  /*
  All assertions need to be formulas with only using the variables allowed for their label.
  For labelled invariants, theses are allowed for every asserted label, by which the variables can be reached.
  Labels in labelled invariants must be matched to the program.
   */
  def checkAutomatonSpecAssertions(allLabels : List[String], statevars : List[Xov],
                                   assertionByLabel : Map[String, (Expr, List[Xov])],
                                   labinvariants : List[(List[LabelRange], Expr)],
                                   optrely : Option[Expr]) {

    //step1: assertions are formulas and only use statevariables or nonstatevariables, which are arguments of the current operation
    val nonFormulaAssertions = assertionByLabel.filter(asbylab => asbylab._2._1.typ ne GlobalSig.bool_type)
    // assertionByLabel maps a label to its assertion and the list of variables that assertion may
    // use. Here the entries whose assertion is not of boolean type are reported.
    val err1a = if (nonFormulaAssertions.isEmpty) Nil else
      List("The following assertions are not formulas: " + Prettyprint.xpp(nonFormulaAssertions.map(asbylab => asbylab._1 + ": " + asbylab._2)))
    // An assertion is illegal if it has a free variable outside its own allowed list, which is the
    // second component of the pair.
    val illegalVarsAssertions = assertionByLabel.filter(asbylab => detdifference_eq(asbylab._2._1.free, asbylab._2._2).nonEmpty)
    val err1b = if (illegalVarsAssertions.isEmpty) Nil else
      List("The following assertions use illegal variables: " + Prettyprint.xpp(illegalVarsAssertions.map(asbylab => asbylab._1 + ": " + detdifference_eq(asbylab._2._1.free, asbylab._2._2))))

    //step2: labelled invariants
    //2a: Formulas
    val nonFormulaLabInvs = labinvariants.filter(_._2.typ ne GlobalSig.bool_type)
    // Each offending invariant is printed with its label ranges followed by its formula.
    val err2a = if (nonFormulaLabInvs.isEmpty) Nil else
      List("The following labelled invariants are not formulas: " + Prettyprint.xpp(nonFormulaLabInvs.map(labin => labin._1.toString + ": " + labin._2)))
    //2b: Labels must match allLabels
    val err2b = labinvariants.flatMap(labin => {
      // A label range is illegal when it matches none of allLabels. Ranges that match at least one
      // label are accepted here.
      val illegalLabrangs = labin._1.filter(_.matchedlabels(allLabels).isEmpty)
      // A range whose from-label equals its to-label is a single label, and it gets the "illegal
      // label" message. Genuine ranges get the "unmatched range" message instead.
      val (illegalLabs,illegalRangs) = illegalLabrangs.partition(lr => lr.fromlabel == lr.tolabel)
      (if(illegalLabs.isEmpty) Nil else //if no label matches the label range
        List("Illegal labels found for labelled invariant: " + Prettyprint.xpp(labin._1) + " illegal: " + Prettyprint.xpp(illegalLabs))) :::
        (if(illegalRangs.isEmpty) Nil else //if the range does not match anything
          List("Unmatched ranges found for labelled invariant: " + Prettyprint.xpp(labin._1) + " unmatched: " + Prettyprint.xpp(illegalRangs)))})
    //2c: Variables must only come from the allowed assertions + statevars
    val err2c = labinvariants.flatMap(labin => {
      // For every label matched by any of the invariant's ranges, this takes the allowed-variable
      // list of that label's assertion. A label without an assertion contributes Nil.
      val allowedVars = labin._1.flatMap(lr => lr.matchedlabels(allLabels).map(x => assertionByLabel.getOrElse(x, (null,Nil))._2))
      val allAllowed = if (allowedVars.isEmpty) statevars else {
        // Only variables allowed at every matched label survive, plus statevars. For example, if
        // L1 allows [a, b] and L2 allows [b, c], the invariant may use b and the state variables.
        // One matched label without an assertion empties the intersection, and no matched label at
        // all also leaves only statevars.
        allowedVars.tail.foldLeft(allowedVars.head)((left,right) => detintersection_eq(left, right)) ::: statevars
      }
      // Whatever free variable of the invariant formula is not in allAllowed is reported for that
      // invariant.
      val illegalVars = detdifference_eq(labin._2.free, allAllowed)
      if(illegalVars.isEmpty) Nil else
        List("Labelled Invariant with labels " + Prettyprint.xpp(labin._1) + " uses illegal variables: " + Prettyprint.xpp(illegalVars))})

    //step3: Rely condition
    //3a: Rely is a formula
    val err3a = if(optrely.isEmpty || (optrely.get.typ eq GlobalSig.bool_type)) Nil else List("The rely condition is not a formula: " + optrely.get)
    //3b: Rely condition may only use the state variables and their versions with added 0
    val primedstatevars = statevars.tail.map(x => mkcachedxov(Symbol(x.xovsym.name ++ "0"),x.typ, x.flexiblep))
    // When there is no rely condition, there are no offending variables.
    val xrelyvars = if(optrely.isEmpty) Nil else detdifference_eq(optrely.get.free,statevars ::: primedstatevars)
    val err3b = if (xrelyvars.isEmpty) Nil else
      List("The rely condition should use state variables (with added 0 for the next state) or the thread id, but uses: " + Prettyprint.xpp(xrelyvars))

    // The messages of all steps are combined and thrown together.
    val allerr = err1a ::: err1b ::: err2a ::: err2b ::: err2c ::: err3a ::: err3b
    if(!allerr.isEmpty) throw Typeerror(allerr) else ()
  }

  /*
  Checks the programs of the normal declarations and of the auxiliary declarations called by them:
  every program step needs exactly one unique label, assertions at labels are a single universal cut assertion or none,
  auxiliary programs must end with a return with the return label 'toCaller', auxiliary calls must not be cyclic or recursive.
  A checked auxiliary declaration is not checked again for its usage.
  At the end it is checked if all auxiliary declarations have been used.
  */
  def checkNormalDeclProgs(normalDecls: List[LabOpdecl], auxDecls : List[LabOpdecl]) {
    // Errors are collected per normal declaration and cleared after each one. The visited
    // auxiliary declarations and the labels seen so far are never cleared, so label uniqueness is
    // enforced across all normal declarations and the auxiliary bodies they reach. Also, each
    // auxiliary body is checked once, in the context of its first call.
    val foundErrors = new ArrayBuffer[String]()
    val checkedAuxDecls = new ArrayBuffer[LabOpdecl]()
    val foundInternalLabels = new ArrayBuffer[String]()
    // Walks one program node and recurses into its parts. It appends to foundErrors instead of
    // throwing, so a single pass reports every problem found in a declaration.
    def checkNormalProgStep(currProg : PExpr, currLab : Option[String], needsRet : Boolean, isItl : Boolean, nonTau : Boolean, callers : List[LabOpdecl]){
      //needsRet = a return is needed at the path / isItl = we are in an itl program / nonTau = a non tau action may occur before this step
      def illegalAssertion(asss: List[Assertion]) = !(asss == Nil || (asss.length == 1 && asss.head.isInstanceOf[CutAssertion] &&
        asss.head.asInstanceOf[CutAssertion].scope == UniversalScope))
      // Case order matters here. Guarded Annotated cases come first, and the labelled-return case
      // precedes the general labelled case. The await-headed composition precedes plain Comp. The
      // unlabelled catch-all precedes everything after it, so all later cases can call
      // currLab.get, and the missing-return check runs before the type-specific checks.
      currProg match{
        case ap : PAp =>
          foundErrors.append(Prettyprint.xpp(ap) + " not supported as a program.")

        case e : Expr =>
          foundErrors.append("Expression " + Prettyprint.xpp(e) + " not supported as a program.")

        // A labelled return ends a path. It must not sit under an enclosing label that already
        // labels this step, and it needs a return label but no return expression. Inside an
        // auxiliary body, where callers is non-empty, that label must be 'toCaller'.
        case ann : Annotated if(ann.optlabel.nonEmpty && ann.optProg.nonEmpty && ann.optProg.get.isInstanceOf[ReturnProg]) =>
          val label = ann.optlabel.get
          val retlabel = ann.optProg.get.asInstanceOf[ReturnProg].returnlabel
          val retexpr = ann.optProg.get.asInstanceOf[ReturnProg].returnexpr
          if(currLab != None) foundErrors.append("Label " + label + " found, where no label is needed")
          if(foundInternalLabels.contains(label)) foundErrors.append("Non unique label found: " + label)
          if(illegalAssertion(ann.assertionlist)) foundErrors.append("Illegal assertion found at label " + label + ". Only a single assertion or no assertion allowed.")
          // The label is recorded after the uniqueness test, so a second occurrence anywhere later
          // is reported as non-unique.
          foundInternalLabels.append(label)
          if(retlabel.isEmpty) foundErrors.append("No return label found for return at label " + label)
          if(!retexpr.isEmpty) foundErrors.append("No return expression allowed for return at label " + label)
          if(callers != Nil && retlabel.nonEmpty && retlabel.get != "toCaller") foundErrors.append("Auxiliary program return without return label 'toCaller' found at label " + label)

        // A labelled statement becomes the current label for its program, and the itl flag is
        // reset. nonTau becomes true exactly when the annotation carries a custom action, so later
        // choose or or checks know a visible action came before.
        case ann : Annotated if(ann.optlabel.nonEmpty && ann.optProg.nonEmpty) =>
          val label = ann.optlabel.get
          val prog2 = ann.optProg.get
          if(currLab != None) foundErrors.append("Label " + label + " found, where no label is needed")
          if(foundInternalLabels.contains(label)) foundErrors.append("Non unique label found: " + label)
          if(illegalAssertion(ann.assertionlist)) foundErrors.append("Illegal assertion found at label " + label + ". Only a single assertion or no assertion allowed.")
          foundInternalLabels.append(label)
          if(!prog2.progp) foundErrors.append("Program at annotated must be a real program")
          checkNormalProgStep(prog2, Some(label), needsRet, false, ann.optaction != None, callers)

        // A labelled await at the head of a composition is not descended into. Instead, the rest
        // of the composition is checked under the same label with isItl set, so the await and what
        // follows it form one labelled step.
        case Comp(ann : Annotated, prog2) if(ann.optlabel.nonEmpty && ann.optProg.nonEmpty && ann.optProg.get.isInstanceOf[Await]) =>
          val label = ann.optlabel.get
          if(currLab != None) foundErrors.append("Label " + label + " found, where no label is needed")
          if(foundInternalLabels.contains(label)) foundErrors.append("Non unique label found: " + label)
          foundInternalLabels.append(label)
          if(illegalAssertion(ann.assertionlist)) foundErrors.append("Illegal assertion found at label " + label + ". Only a single assertion or no assertion allowed.")
          checkNormalProgStep(prog2, Some(label), needsRet, true, nonTau, callers)

        // Annotations that have a program but no label, or a label but no program, are simply
        // reported and not descended into.
        case ann : Annotated if(ann.optlabel.isEmpty && ann.optProg.nonEmpty) =>
          foundErrors.append("Annotation without label found")

        case ann : Annotated if(ann.optlabel.nonEmpty && ann.optProg.isEmpty) =>
          foundErrors.append("Label " + ann.optlabel.get +" does not have a program")

        // The first part never needs a return, because control continues into the second part,
        // which inherits needsRet. The first part keeps the current label only inside an itl step.
        // The second part always starts unlabelled and with nonTau false, so it needs its own
        // label.
        case Comp(prog1, prog2) =>
          if(!(prog1.progp && prog2.progp)) foundErrors.append("Programs at composition must be real programs")
          if(currLab != None && !isItl) foundErrors.append("Illegally labelled composition found at label " + currLab.get)
          checkNormalProgStep(prog1, if(isItl) currLab else None, false, isItl, nonTau, callers)
          checkNormalProgStep(prog2, None, needsRet, false, false, callers)

        // Reaching an await here means it was not the head of a labelled composition, which is the
        // only place case 176 accepts it.
        case _ : Await => foundErrors.append("An await (always labelled) must be the only statement of the left side of a composition: " + currProg)

        // Any remaining statement without a current label is reported. Because this case comes
        // first, currLab is defined in all cases below it.
        case other if(currLab == None) => foundErrors.append("Label missing for program: " + currProg)

        // These statements end a path without a return. For example, a body consisting only of
        // "L1: x := 1" arrives here with needsRet true, while in "L1: x := 1; L2: return" the
        // assignment gets needsRet false from the composition.
        case Parasg1(_) | Skip | Call(_, _) | Atomic(_, _, _) if(needsRet)=>
          foundErrors.append("Return missing for program at label " + currLab.get)

        // Inside an itl step (after an await or within if*, while*, let*, choose* or por*),
        // another itl construct or an atomic is rejected.
        case Atomic(_, _, _) | Itlif0(_, _, _) | Itlwhile(_, _) | Itllet(_, _) | Itlchoose(_, _, _, _)  | Itlpor(_, _) if(isItl)=>
          foundErrors.append("An itl program must not follow to an itl program at label " + currLab.get)

        case Skip | Abort => ()

        // Every assignment must be a plain assignment whose right side is an expression. The
        // offending ones are listed together.
        case Parasg1(assignlist) =>
          val illegalAsgs = assignlist.filterNot(asg => asg.asgp && asg.term.exprp)
          if(illegalAsgs != Nil)
            foundErrors.append("Illegal (non normal or non expr) assignments found at label " + currLab.get + ": " + Prettyprint.xpp(illegalAsgs))

        // A call is matched to an auxiliary declaration by reference identity of the procedure. A
        // call that is not auxiliary is not descended into here.
        case Call(proc,apl) =>
          val calledDecl = auxDecls.find(_.declproc eq proc)
          if(apl.avalueparams.exists(!_.exprp)) foundErrors.append("A call must not have programs in its value parameters")
          // Within an itl step, only auxiliary calls are allowed.
          if(isItl && calledDecl == None) foundErrors.append("An atomic call must not follow to an itl program at label " + currLab.get)
          // callers holds the chain of auxiliary declarations currently being walked, so calling
          // one of them again is a cycle. For example, if A calls B and B calls A, the inner call
          // to A finds A in [B, A].
          if(callers.contains(calledDecl.orNull)) foundErrors.append("An auxiliary call of '" + calledDecl.get.declproc.procsym.name + "' at label " + currLab.get + " is either cyclic or recursive")
          // The declaration is recorded before its body is walked. This ensures a cycle is visited
          // at most once and the walk terminates. The body must end in returns, starts unlabelled
          // and outside itl, and extends the caller chain.
          if(calledDecl != None && !checkedAuxDecls.contains(calledDecl.get)){
            checkedAuxDecls.append(calledDecl.get)
            checkNormalProgStep(calledDecl.get.declprocdecl.prog, None, true, false, false, calledDecl.get :: callers) 
          }

        // The atomic body is checked with checkAtomicProg, and each of its messages is prefixed
        // with the current label.
        case Atomic(_, ato, prog2) =>
          if(!prog2.progp) foundErrors.append("Program at atomic must be a real program")
          foundErrors.appendAll(checkAtomicProg(prog2).map("Atomic at " + currLab.get + ": " + _))

        // The loop body starts unlabelled, so each statement inside it needs its own label.
        // needsRet and nonTau are passed on unchanged.
        case _ : Loop =>
          if(!currProg.prog.progp) foundErrors.append("Program at loop must be a real program")
          checkNormalProgStep(currProg.prog, None, needsRet, false, nonTau, callers)

        // As with loop, the body of a while starts unlabelled and inherits the return requirement.
        case While(bxp,prog) =>
          if(!(bxp.exprp && prog.progp)) foundErrors.append("A while must have a normal expresssion test and a real program")
          checkNormalProgStep(prog, None, needsRet, false, nonTau, callers)

        // Only let variables that are real variable declarations are tested for a non-expression
        // initial value.
        case Let(vdl, prog) =>
          if(vdl.exists(vd => vd.vardeclp && !(vd.term.exprp)))
            foundErrors.append("A let must not assign any programs")
          if(!prog.progp) foundErrors.append("Program at let must be a real program")
          checkNormalProgStep(prog, None, needsRet, false, nonTau, callers)

        // The itl variants keep the current label and set isItl. Their bodies belong to the same
        // labelled step instead of needing new labels.
        case Itlwhile(bxp, prog) =>
          if(!(bxp.exprp && prog.progp)) foundErrors.append("A while* must have a normal expresssion test and a real program")
          checkNormalProgStep(prog, currLab, needsRet, true, nonTau, callers)

        case Itllet(vdl,prog) =>
          if(vdl.exists(vd => vd.vardeclp && !(vd.term.exprp)))
            foundErrors.append("A let* must not assign any programs")
          if(!prog.progp) foundErrors.append("Program at let* must be a real program")
          checkNormalProgStep(prog, currLab, needsRet, true, nonTau, callers)

        // Both branches of a plain if need their own labels and inherit needsRet. A missing else
        // branch is skipped.
        case If0(bxp, prog1, optprog2) =>
          if(!(bxp.exprp && prog1.progp && optprog2.forall(_.progp))) foundErrors.append("An if must have a normal expresssion test and real programs")
          checkNormalProgStep(prog1, None, needsRet, false, nonTau, callers)
          if(optprog2.nonEmpty) checkNormalProgStep(optprog2.get, None, needsRet, false, nonTau, callers)

        // Both branches of if* stay within the current labelled itl step.
        case Itlif0(bxp, prog1, optprog2) =>
          if(!(bxp.exprp && optprog2.forall(_.progp  ))) foundErrors.append("An if* must have a normal expresssion test and real programs")
          checkNormalProgStep(prog1, currLab, needsRet, true, nonTau, callers)
          if(optprog2.nonEmpty) checkNormalProgStep(optprog2.get, currLab, needsRet, true, nonTau, callers)

        // The first branch of a choose is walked with nonTau true and the second inherits the
        // current value. The error fires only for an itl step that has already seen a non-tau
        // action.
        case Choose(_, _, prog, prog2) =>
          if(isItl && nonTau) foundErrors.append("A choose must not follow to an itl program with non tau action at label " + currLab.get)
          if(!(prog.progp && prog2.progp)) foundErrors.append("A choose must have real programs")
          checkNormalProgStep(prog, None, needsRet, false, true, callers)
          checkNormalProgStep(prog2, None, needsRet, false, nonTau, callers)

        case Itlchoose(_, _, prog, prog2) =>
          if(!(prog.progp && prog2.progp)) foundErrors.append("A choose* must have real programs")
          checkNormalProgStep(prog, currLab, needsRet, true, true, callers)
          checkNormalProgStep(prog2, currLab, needsRet, true, nonTau, callers)

        // Both branches of or are walked with nonTau true.
        case Por(prog1, prog2) =>
          if(!(prog1.progp && prog2.progp)) foundErrors.append("A por must have real programs")
          if(isItl && nonTau) foundErrors.append("An or must not follow to an itl program with non tau action at label " + currLab.get)
          checkNormalProgStep(prog1, None, needsRet, false, true, callers)
          checkNormalProgStep(prog2, None, needsRet, false, true, callers)

        case Itlpor(prog1, prog2) =>
          if(!(prog1.progp && prog2.progp)) foundErrors.append("A por* must have real programs")
          checkNormalProgStep(prog1, currLab, needsRet, true, true, callers)
          checkNormalProgStep(prog2, currLab, needsRet, true, true, callers)

        // Reached only by labelled program kinds that none of the cases above handle.
        case other =>
          foundErrors.append("The program found at label " + currLab.get + " is not a program supported by the automaton specification")
      }
    }
    // Each normal declaration starts unlabelled, outside itl, with nonTau false, no callers and a
    // required return. Errors found inside an auxiliary body are attributed to the normal
    // declaration that first reached it.
    val basicerrs = normalDecls.flatMap(decl => { 
      checkNormalProgStep(decl.declprocdecl.prog, None, true, false, false, Nil)
      val errs = foundErrors.map(decl.declname + ": " + _).toList 
      foundErrors.clear
      errs
    })
    // An auxiliary declaration counts as used only if it was reached through calls starting from a
    // normal declaration. Being called from an unused auxiliary declaration does not count.
    val unusedAuxDecls = detdifference(auxDecls,checkedAuxDecls.toList)
    val allerrs = 
      // The unused-declarations message, when present, is placed before the per-declaration
      // errors.
      if(unusedAuxDecls.nonEmpty) 
        ("Unused auxiliary declarations found: " + Prettyprint.xpp(unusedAuxDecls.map(_.declname))) :: basicerrs
      else basicerrs
    if(allerrs.nonEmpty) throw Typeerror(allerrs)
  }

  /*
  Atomic steps must be a composition with a return as last element or a single return;
  the return must have a return label and no return expression.
  The remaining programs of atomic steps and the programs of global steps are checked by checkAtomicProg.
   */
  def checkAtomicDeclProgs(atomicStepDecls: List[LabOpdecl], globalStepDecls: List[LabOpdecl]) {
    // Each atomic step must be a composition ending in a return, or a bare return. The return must
    // have a label and no return expression.
    val err1 =
    atomicStepDecls.flatMap(decl => {
      decl.declprocdecl.prog match {
        case comp : Comp =>
          // Every element of flatten_comp except the last is checked by checkAtomicProg. The last
          // element is the one that must be the return.
          val progs = comp.flatten_comp
          val progerr = (progs.init flatMap checkAtomicProg).map(decl.declname + ": " + _)
          val allerr = if(progs.last.returnp && !progs.last.returnlabel.isEmpty && !progs.last.returnexpr.nonEmpty) progerr else
          decl.declname + ": Atomic step must be either a composition with return as last element or a return" :: progerr
          // Each message in this branch ends up prefixed with the procedure symbol's name in front
          // of the declaration name already added at 312 or 314.
          allerr.map(decl.declproc.procsym.name + ": " + _)
        case prog : ReturnProg =>
          val retlabel = prog.returnlabel
          val retexpr = prog.returnexpr
          // A bare return passes only if it has a return label and no return expression.
          if(!retlabel.isEmpty && !retexpr.nonEmpty) Nil
          else List(decl.declname + ": Atomic step return requires only a return label")
        case _ =>
          List(decl.declname + ": Atomic step program needs to be a composition with body and return or a return")
      }
    })
    // Global steps are checked as a whole with checkAtomicProg, so they need no trailing return
    // and may not contain one.
    val err2 = globalStepDecls.flatMap(decl => {
      val progerr = checkAtomicProg(decl.declprocdecl.prog).map(decl.declname + ": " + _)
      progerr
    })
    val allerr = err1 ::: err2
    if(allerr != Nil)
      throw Typeerror(allerr)
  }

  /*
  Checks that a program inside an atomic step only consists of if, let, while, choose, composition, or,
  assignments and skip with normal tests, expressions and programs.
  */
  def checkAtomicProg(currProg : PExpr) : List[String] = {
    // Returns a list of messages instead of throwing, so callers can prefix them with a label or
    // declaration name. Results from subprograms are concatenated in tree order.
    currProg match{
      case ap : PAp => List(Prettyprint.xpp(ap) + " not supported as a program.")
      case e : Expr => List("progStepGstepfMap: Expression " + Prettyprint.xpp(e) + " not supported as a program.")
      // Labels and returns are reported without descending further.
      case _ : ReturnProg | _ : Annotated =>
        List("No program labelling or return allowed in atomic program")
      // The test and both branches of If must be ordinary, and both branches are checked
      // recursively, so errors are reported at every level.
      case If(bxp, prog1, prog2) => (if(bxp.exprp && prog1.progp && prog2.progp) Nil
                                  else List("If must have a normal test and normal programs")
                                 ) ::: checkAtomicProg(prog1) ::: checkAtomicProg(prog2)
      // Composition and or impose no condition of their own; only their two parts are checked.
      case Comp(_,_) | Por(_,_)  => checkAtomicProg(currProg.prog1) ::: checkAtomicProg(currProg.prog2)
      // The body must be a real program, and each genuine variable declaration must have an
      // expression as its value.
      case Let(vdl, prog) =>
        (if(prog.progp) Nil else List("Let must have a normal program")) :::
        (vdl.flatMap(vd => if(vd.vardeclp && !(vd.term.exprp)) List("Let assignment must be a normal expression") else Nil)) :::
        checkAtomicProg(prog)
      case While(bxp,prog) =>
        ( if(bxp.exprp && prog.progp) Nil else List("While must have a normal test and a normal program")) :::
        checkAtomicProg(prog)
      case Choose(_, _, prog,prog2) =>
        ( if(prog.progp && prog2.progp) Nil else List("Choose must have normal programs")) :::
        checkAtomicProg(prog) ::: checkAtomicProg(prog2)
      // Only entries that are real assignments are tested; an entry for which asgp is false adds
      // no message.
      case Parasg1(assignl) =>
        assignl.flatMap(asg => if(asg.asgp && !asg.term.exprp) List("Assignment must be a normal expression") else Nil )
      case Skip => Nil
      // These are rejected outright, with one generic message, and their contents are not
      // inspected.
      case _ : Itlif0 | _ : Itlwhile | _ : Itlchoose | _ : Itllet | _ : Itlpor | _ : Await | _ : Atomic | _ : Call | Abort =>
        List("No Itl program, await, atomic, call or abort allowed in atomic program")}
  }

  /*
  Checks the custom actions at labels, the variables allocated by let or choose
  and that calls refer to auxiliary declarations or to procedures of the base.
  */
  def checkNormalDeclsCallAction(normalDecls: List[LabOpdecl], auxDecls: List[LabOpdecl], actionType: Type,
                                 definedVars: List[Xov], basePdecls: List[Procdecl]) {
    // foundErrors is cleared after each normal declaration. checkedAuxDecls persists, so an
    // auxiliary body is checked once, using the defined variables at its first call.
    val foundErrors = new ArrayBuffer[String]()
    val checkedAuxDecls = new ArrayBuffer[LabOpdecl]()
    //dvars = the variables defined so far
    def checkCallActionStep(currProg : PExpr, currLab : Option[String], dvars : List[Xov]) {
      // Unlike the other checkers, unexpected program kinds throw a Typeerror immediately. This
      // aborts the whole check instead of being collected.
      currProg match {
        case ap: PAp =>
          throw Typeerror("checkNormalDeclsCallAction: " + Prettyprint.xpp(ap) + " not supported as a program.")
        case e: Expr =>
          throw Typeerror("checkNormalDeclsCallAction: Expression " + Prettyprint.xpp(e) + " not supported as a program.")
        // Both parts receive the same dvars, so a variable allocated inside the first part is not
        // counted as defined in the second.
        case _ : Comp | _ : AnyIf | _ : AnyPor =>
          checkCallActionStep(currProg.prog1, currLab, dvars)
          checkCallActionStep(currProg.prog2, currLab, dvars)
        case _ : AnyWhile | _ : Loop =>
          checkCallActionStep(currProg.prog, currLab, dvars)
        // Allocating a variable that is already defined is an error. This covers re-allocating a
        // let or choose variable and allocating a variable from definedVars. The new variables are
        // then added for the body only.
        case _ : AnyLet =>
          val vars = currProg.vdl.map(_.vari)
          val illegalVars = detintersection_eq(vars, dvars)
          if(illegalVars.nonEmpty)
            foundErrors.append("The following variables are allocated by let at label " + currLab.getOrElse("-") +
              " either more than once or illegaly (state variable): " + Prettyprint.xpp(illegalVars))
          checkCallActionStep(currProg.prog, currLab, dvars ::: vars)
        // The chosen variables are visible only in the first program. The second program is
        // checked with the earlier dvars.
        case _ : AnyChoose =>
          val illegalVars = detintersection_eq(currProg.choosevl, dvars)
          if(illegalVars.nonEmpty)
            foundErrors.append("The following variables are allocated by choose at label " + currLab.getOrElse("-") +
              " either more than once or illegaly (state variable): " + Prettyprint.xpp(illegalVars))
          checkCallActionStep(currProg.prog, currLab, dvars ::: currProg.choosevl)
          checkCallActionStep(currProg.prog2, currLab, dvars)
        // A call must name an auxiliary declaration or a base procedure, both compared by
        // reference identity. An auxiliary body is walked once, with the caller's dvars and no
        // label.
        case Call(proc, _) =>
          val auxDecl = auxDecls.find(_.declproc eq proc)
          val baseDecl = basePdecls.find(_.proc eq proc)
          if(auxDecl.nonEmpty && !checkedAuxDecls.contains(auxDecl.get)) {
            checkedAuxDecls.append(auxDecl.get)
            checkCallActionStep(auxDecl.get.declprocdecl.prog, None, dvars)
          } else if(auxDecl.isEmpty && baseDecl.isEmpty)
            foundErrors.append("Call at label " + currLab.getOrElse("-") + " with unknown procedure found: " + proc.procsym.name)
        case ann : Annotated if(ann.optlabel.nonEmpty && ann.optProg.nonEmpty) =>
          val label = ann.optlabel.get
          val prog2 = ann.optProg.get
          val optaction = ann.optaction
          // A custom action is not allowed on or or or*. Its type must be identical to actionType,
          // and its free variables must all be defined at this point.
          if(optaction.isDefined) {
            if(prog2.porp || prog2.itlporp)
              foundErrors.append("Label " + label + ": no custom action allowed at or / or*.")
            if(optaction.get.typ ne actionType)
              foundErrors.append("A special action expression defined at label " + label + " is not of type action: " + optaction.get)
            val illegalvars = detdifference_eq(optaction.get.free, dvars)
            if(illegalvars.nonEmpty)
              foundErrors.append("An action defined at label " + label + " contains undefined variables: " + Prettyprint.xpp(illegalvars))
          }
          // The labelled program is walked with this label, so messages from nested let or choose
          // name it; unlabelled positions are shown as "-".
          checkCallActionStep(prog2, Some(label), dvars)
        case _ : Annotated =>
          throw Typeerror("Illegal annotated program in checkNormalDeclsCallAction")
        // These leaves need no checks for actions or allocations.
        case Abort | _ : Atomic | _ : Parasg1 | Skip | _ : ReturnProg | _ : Await => ()
        // These kinds stop the check at once with a Typeerror instead of being collected.
        case _ : Labeled3 | _ : AnyPar | _ : When =>
          throw Typeerror("Illegal program in checkNormalDeclsCallAction")
        case _ : AnyPar | _ : Await | _ : Bcall | _ : Call | _ : Exprprog | _ : Forall | _ : IntPar | Pblocked | _ : Throw0 | _ : TryCatch | _ : Pstar =>
          throw Typeerror("Illegal program in checkNormalDeclsCallAction")
        case _ : IntPar | _ : Bcall | _ : Labeled3 | _ : Precall | _ : ReturnAsg | _ : When | _ : Loop | _ : MatchProg =>
          throw Typeerror("Illegal program in checkNormalDeclsCallAction")
      }
    }
    val allerrs = normalDecls.flatMap(decl => {
      // The variables defined at the start are definedVars plus the declaration's value
      // parameters.
      checkCallActionStep(decl.declprocdecl.prog, None, definedVars ::: decl.declprocdecl.fpl.fvalueparams)
      val errs = foundErrors.map(decl.declname + ": " + _).toList
      foundErrors.clear()
      errs
    })
    if(allerrs.nonEmpty) throw Typeerror(allerrs)
  }

  /*
  Checks that ghost variables do not occur in tests, calls and assignments of non ghost variables,
  and that branches of an if with a ghost test (ghost branches) only assign ghost variables.
  */
  def checkGhostVarsUsage(decllist: List[LabOpdecl], ghostvars: List[Xov]){
    // foundErrors is cleared after each declaration. There is no visited set because calls are not
    // followed here.
    val foundErrors = new ArrayBuffer[String]()
    // ghostBranch is true inside a branch of an if whose test reads a ghost variable. In such a
    // branch, only assignments to ghost variables are allowed, and constructs with their own tests
    // are reported.
    def checkGhostProgStep(currProg : PExpr, ghostBranch : Boolean) {
      currProg match {
        case ap: PAp =>
          throw Typeerror("checkGhostVarsUsage: " + Prettyprint.xpp(ap) + " not supported as a program.")
        case e: Expr =>
          throw Typeerror("checkGhostVarsUsage: Expression " + Prettyprint.xpp(e) + " not supported as a program.")
        // Labels play no role for ghost checks, so only the labelled program is inspected.
        case ann : Annotated if(ann.optlabel.nonEmpty && ann.optProg.nonEmpty) =>
          checkGhostProgStep(ann.optProg.get, ghostBranch)
        case _ : Comp | _ : AnyPor =>
          checkGhostProgStep(currProg.prog1, ghostBranch)
          checkGhostProgStep(currProg.prog2, ghostBranch)
        case await : Await =>
          val bxp = await.simplebxp
          if(ghostBranch) foundErrors.append("No await allowed in ghost branch.")
          val illegal = detintersection_eq(bxp.free, ghostvars)
          if(illegal != Nil)
            foundErrors.append("No ghost variables allowed in await condition: " + Prettyprint.xpp(illegal))
        // An assignment to a ghost variable is always accepted. An assignment to a non-ghost
        // variable is reported when it lies in a ghost branch and, separately, when its right side
        // reads a ghost variable.
        case Parasg1(assignlist) =>
          for(asg <- assignlist){
            val illegalNonGhost = detintersection_eq(asg.free_assignterm, ghostvars)
            if(!ghostvars.contains(asg.vari) && ghostBranch)
              foundErrors.append("Illegal assignment of non ghost variable " + asg.vari + " in ghost branch.")
            if(!ghostvars.contains(asg.vari) && illegalNonGhost != Nil)
              foundErrors.append("Assignment of non ghost variable " + asg.vari + " contains ghost variables: " + Prettyprint.xpp(illegalNonGhost))
          }
        // After the ghost-branch report, the body is walked with ghostBranch false, so its
        // statements are then judged by the ordinary rules only.
        case _ : AnyWhile =>
          if(ghostBranch) foundErrors.append("No while/while* allowed in ghost branch.")
          val illegal = detintersection_eq(currProg.bxp.toExpr.free, ghostvars)
          if(illegal != Nil)
            foundErrors.append("No ghost variables allowed in while condition: " + Prettyprint.xpp(illegal))
          checkGhostProgStep(currProg.prog, false)
        case _ : Atomic =>
          if(ghostBranch) foundErrors.append("No atomic allowed in ghost branch.")
          val illegal = detintersection_eq(currProg.simplebxp.free, ghostvars)
          if(illegal != Nil)
            foundErrors.append("No ghost variables allowed in atomic condition: " + Prettyprint.xpp(illegal))
          checkGhostProgStep(currProg.prog, false)
        // A test reading a ghost variable puts both branches into ghost mode. For example, in "if
        // g > 0 then x := 1" with ghost g and non-ghost x, the assignment is reported. Inside a
        // ghost branch the mode simply carries on.
        case _ : AnyIf =>
          val ghostBxp = detintersection_eq(currProg.bxp.toExpr.free, ghostvars)
          if(!ghostBxp.isEmpty && !ghostBranch) {
            checkGhostProgStep(currProg.prog1, true)
            checkGhostProgStep(currProg.prog2, true)
          } else {
            checkGhostProgStep(currProg.prog1, ghostBranch)
            checkGhostProgStep(currProg.prog2, ghostBranch)
          }
        // The initial values of let variables may not read ghost variables. The body is then
        // walked outside ghost mode.
        case _ : AnyLet =>
          if(ghostBranch) foundErrors.append("No let/let* allowed in ghost branch.")
          currProg.vdl.foreach(vd =>{
            val illegal = detintersection_eq(vd.term.toExpr.free, ghostvars)
            if(illegal != Nil)
              foundErrors.append("Assignment of let variable " + vd.vari + " contains ghost variables: " + Prettyprint.xpp(illegal))
          })
          checkGhostProgStep(currProg.prog, false)
        // The choose condition may not read ghost variables, and both programs are walked outside
        // ghost mode.
        case _ : AnyChoose =>
          if(ghostBranch) foundErrors.append("No choose/choose* allowed in ghost branch.")
          val illegal = detintersection_eq(currProg.simplebxp.free, ghostvars)
          if(illegal != Nil)
            foundErrors.append("No ghost variables allowed in choose condition: " + Prettyprint.xpp(illegal))
          checkGhostProgStep(currProg.prog, false)
          checkGhostProgStep(currProg.prog2, false)
        case _ : Loop =>
          if(ghostBranch) foundErrors.append("No loop allowed in ghost branch.")
          val illegal = detintersection_eq(currProg.cxp.free, ghostvars)
          if(illegal != Nil)
            foundErrors.append("No ghost variables allowed in loop condition: " + Prettyprint.xpp(illegal))
          checkGhostProgStep(currProg.prog, false)
        // Ghost variables may not appear in any actual parameter, whether value or reference. The
        // called procedure's body is not visited.
        case Call(_, apl) =>
          if(ghostBranch) foundErrors.append("No call allowed in ghost branch.")
          val illegal = detintersection_eq(apl.allparams.flatMap(_.toExpr.free), ghostvars)
          if(illegal != Nil)
            foundErrors.append("No ghost variables allowed in call: " + Prettyprint.xpp(illegal))
        // An annotation lacking its label or program is rejected immediately with a Typeerror
        // instead of being collected.
        case _ : Annotated =>
          throw Typeerror("Illegal annotated program in mkStepDataNormalProg")
        case Abort | _ : ReturnProg | Skip => ()
        case _ : AnyPar | _ : Await | _ : Bcall | _ : Call | _ : Exprprog | _ : Forall | _ : IntPar | Pblocked | _ : Throw0 | _ : TryCatch | _ : Pstar =>
          throw Typeerror("Illegal program in mkStepDataNormalProg")
        case _ : IntPar | _ : Bcall | _ : Labeled3 | _ : Precall | _ : ReturnAsg | _ : When | _ : Loop | _ : MatchProg =>
          throw Typeerror("Illegal program in mkStepDataNormalProg")
      }
    }
    // Every declaration of every kind starts outside a ghost branch, and errors are prefixed with
    // the declaration name.
    val allerrs = decllist.flatMap(decl => {
      checkGhostProgStep(decl.declprocdecl.prog, false)
      val errs = foundErrors.map(decl.declname + ": " + _).toList
      foundErrors.clear()
      errs
    })
    if(allerrs.nonEmpty) throw Typeerror(allerrs)
  }
}
