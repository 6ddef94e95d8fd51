/*
 * Turns the labelled procedure declarations of an automaton specification into the data an
 * automaton is built from. Fixed sort, operation and variable names sit beside helpers that build
 * new names from an automaton name or a procedure symbol. The remaining methods walk program trees
 * recursively. They collect action programs, labels, assertions and bound variables per label,
 * inline calls to auxiliary declarations under caller-prefixed labels, find the next labels, and
 * reduce one-step bodies ending in a return. Every walk throws a Typeerror on expressions, so a
 * program is accepted only where some case returns normally.
 */
package kiv.automaton

import kiv.expr.{Xov, Expr, PAp, PExpr}
import kiv.parser.{GlobalLabOperation, AuxiliaryLabOperation, AtomicLabOperation}
import kiv.prog._
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.printer.Prettyprint.xpp
import kiv.signature.GlobalSig.true_op
import kiv.spec.Spec
import kiv.util.StringFct
import kiv.util.Primitive.detunion_eq
import kiv.util.Typeerror
import scala.collection.immutable.List
import scala.collection.mutable.HashMap

object AutomatonSpecUtils {
    /**
     * Sort name suffixes: mkactionTypeSym and mkpcTypeSym append actionSortString and pcSortString
     * to an automaton name, so an automaton named 'Queue gets the sorts 'QueueAction and 'QueuePC.
     */
    val pcSortString = "PC"
    val gstateSortString = "GState"
    val lstateSortString = "LState"
    val stateSortString = "State"
    val actionSortString = "Action"

    val invOpString = "Inv"
    val ginvOpString = "GInv"
    val relyOpString = "Rely"
    val linvOpString = "LInv"
    val stepOpString = "Step"
    val initOpString = "Init"
    val validStateOpString = "validstate"

    /**
     * Variable and constructor symbols; all of them are also listed in reservedAutomatonSyms
     * below.
     */
    val pcVarSym = Symbol("pc")
    val gstateVarSym = Symbol("gs")
    val gstateSym = Symbol("gstate")
    val lstateVarSym = Symbol("ls")
    val stateVarSym = Symbol("s")
    val stateConstrSym = Symbol("mkstate")
    val actionVarSym = Symbol("a")    
    val lstatefVarSym = Symbol("lsf") //function for local state modification
    val pcfVarSym = Symbol("pcf") //result program counter

    /**
     * Operation symbols; mktauSym builds a symbol with the same name as tauSym on each call.
     */
    val preOpSym = Symbol("pre") //pre-condition after Anno p in AS
    val lstepfOpSym = Symbol("lstepf") //local step function
    val gstepfOpSym = Symbol("gstepf") //global step function
    val pcstepfOpSym = Symbol("pcstepf") //program counter step function
    val lstepOpSym = Symbol("lstep") //local step
    val tauSym = Symbol("τ") //specifies empty actions in the program

    val orActionSelSym = Symbol(".left") //selector for Por C1 C2 to get C1

    val absOpSym = Symbol("abs")
    val gabsOpSym = Symbol("gabs")
    val labsOpSym = Symbol("labs")
    val renOpSym = Symbol("ren")

    /**
     * Holds all twenty Symbol values declared above, in declaration order; the String constants
     * for sorts and operations are not part of it.
     */
    val reservedAutomatonSyms = List(pcVarSym, gstateVarSym, gstateSym, lstateVarSym,
      stateVarSym, stateConstrSym, actionVarSym, lstatefVarSym, pcfVarSym, preOpSym,
      lstepfOpSym, gstepfOpSym, pcstepfOpSym, lstepOpSym, tauSym, orActionSelSym,
      absOpSym, gabsOpSym, labsOpSym, renOpSym)

    //Trimming a symbol. Example: trimSym('blablabla123) = 'blablabla
    def trimSym(sym: Symbol) : Symbol = Symbol(StringFct.trim_final_digits(sym.name))
    /**
     * Appends "init" to the automaton name, e.g. 'Queue gives 'Queueinit.
     */
    def mkinitOpSym(asmname: Symbol) : Symbol = Symbol(asmname.name + "init")
    /**
     * Selector and update names for a field: 'head gives '.head and '.head:= respectively.
     */
    def mkSelSym(sym: Symbol) : Symbol = Symbol("." + sym.name)
    def mkSetSym(sym: Symbol) : Symbol = Symbol("." + sym.name + ":=")
    def mktauSym() : Symbol = Symbol("τ")

    def mkactionTypeSym(asmname: Symbol) : Symbol = Symbol(asmname.name + actionSortString)
    def mkpcTypeSym(asmname: Symbol) : Symbol = Symbol(asmname.name + pcSortString)

    /**
     * Action operation names per procedure, e.g. 'push gives 'callpush or 'globalpush.
     */
    def mkatomicActionOpSym(procSym: Symbol) : Symbol = Symbol("call" + procSym.name)
    def mkglobalActionOpSym(procSym: Symbol) : Symbol = Symbol("global" + procSym.name)

    /**
     * Maps each label to the action program reached under it, walking only declarations that are
     * neither atomic nor global. Each body starts with the empty current label "", so an action
     * met before any labelled annotation is stored under the key "".
     */
    def actionProgByLabel(decllist: List[LabOpdecl]) : HashMap[String, PExpr] = {
        val normalDecllist = decllist.filterNot {
            decl => (decl.labdecltype eq AtomicLabOperation) || (decl.labdecltype eq GlobalLabOperation)
        }

        // A single mutable map is shared by all declarations, so a label reused in a later
        // declaration overwrites the earlier entry.
        val resMap = HashMap[String, PExpr]()
        //Iterate over the declarations
        for (decl <- normalDecllist) {
            val pd = decl.declprocdecl
            actionProgByLabel_h(pd.prog, "", resMap)
        }
        resMap
    }

    /**
     * Traverses the program annotations and puts the corresponding action program into the label map.
     * An action program is like an atomic program: Expr|call proc|Por|Choose|allocate statements
    **/
    private def actionProgByLabel_h(alpha: PExpr, currLab : String, map : HashMap[String, PExpr]) {
        // Carries the label of the nearest enclosing labelled annotation down the tree and stores
        // each Atomic, Call, Por or Choose under it. For Por and Choose the branches are walked
        // first and the whole node is put last. As a result, for L: (call f or call g) the entry
        // for L ends as the Por itself, not call g.
        alpha match {
            case ap: PAp => throw Typeerror("actionProgByLabel_h: " + xpp(ap) + " not supported as a program.")
                case ex : Expr => throw Typeerror("actionProgByLabel_h: Expression " + xpp(ex) + " not supported as a program.")
		// A labelled annotation with a body switches the current label for everything inside that
		// body.
		case Annotated(Some(lbl),_,_,Some(prog)) => actionProgByLabel_h(prog, lbl, map)
                // An annotation missing its label or its body is rejected.
                case Annotated(_,_,_,_)  => throw Typeerror("Illegal annotated program in actionProgByLabel")

		case Comp(p1,p2) => actionProgByLabel_h(p1, currLab, map); actionProgByLabel_h(p2, currLab, map)
                case _ : If0 => actionProgByLabel_h(alpha.prog1, currLab, map); actionProgByLabel_h(alpha.prog2, currLab, map)
                case _ : Itlif0 => actionProgByLabel_h(alpha.prog1, currLab, map); actionProgByLabel_h(alpha.prog2, currLab, map)
                
                case Por(p1,p2)  => actionProgByLabel_h(p1, currLab, map); actionProgByLabel_h(p2, currLab, map); map.put(currLab, alpha)
                case Itlpor(p1,p2) => actionProgByLabel_h(p1, currLab, map); actionProgByLabel_h(p2, currLab, map); map.put(currLab, alpha)
                
                case While(_,p) => actionProgByLabel_h(p, currLab, map)
                case Itlwhile(_,p) => actionProgByLabel_h(p, currLab, map)
                
                case Let(_,p) => actionProgByLabel_h(p, currLab, map)
                case Itllet(_,p) => actionProgByLabel_h(p, currLab, map)
                case Loop(p,_) => actionProgByLabel_h(p, currLab, map)
                
                case Choose(_,_,p,q) => actionProgByLabel_h(p, currLab, map); actionProgByLabel_h(q, currLab, map); map.put(currLab, alpha)
                case Itlchoose(_,_,p,q) => actionProgByLabel_h(p, currLab, map); actionProgByLabel_h(q, currLab, map); map.put(currLab, alpha)

                case Atomic(_, _, _) => map.put(currLab, alpha)
                case Call(_, _) => map.put(currLab, alpha)
                // Any other program, e.g. Skip or an assignment, adds no entry and is not reported
                // as an error here.
                case _ => ()
        }
    }

    /** Labels of the automaton: those inside the programs (inlined ones prefixed by their caller), and the return and declaration labels **/
    def allInlinedLabels(decllist: List[LabOpdecl]) : (List[String],List[String]) = {
      // Splits off auxiliary declarations: only the other bodies are walked from the top, and
      // auxiliary bodies are reached only through labelled calls to them. The first list holds the
      // labels found in the programs. The second holds the declaration labels followed by the
      // return labels of returns that are not inside an inlined body.
      val (auxdecls, decls) = decllist.partition(decl => decl.labdecltype eq AuxiliaryLabOperation)

      // Each walk yields (label, optional return label) pairs; unzip separates them, and the later
      // flatten keeps only the return labels that are defined.
      val (internal, external) = decls.flatMap(decl => allInlinedLabels_h(decl.declprocdecl.prog, None, auxdecls)).unzip
      val decllabels =  decls.flatMap(decl => decl.optlabel)
      (internal, decllabels ::: external.flatten)
    }
    // Builds the label list in program order. Inside an inlined auxiliary body each label is
    // prefixed by the caller label and "_", and the prefixes stack with nesting.
    private def allInlinedLabels_h(alpha: PExpr, caller: Option[String], auxdecls : List[LabOpdecl]) : List[(String, Option[String])] = {
      val prog = alpha match {
        case ap: PAp => throw Typeerror("actionProgByLabel_h: " + xpp(ap) + " not supported as a program.")
        case ex : Expr => throw Typeerror("actionProgByLabel_h: Expression " + xpp(ex) + " not supported as a program.")
        case p : Prog => p
      }
      prog match {
        // The callee is matched by reference equality on its procedure. A labelled call B at top
        // level to an auxiliary body containing C gives B, then B_C. When the same body is reached
        // under caller A, it gives A_B and A_B_C.
        case Annotated(Some(label),_,_,Some(call : Call)) =>
          val a = auxdecls.find(decl => decl.declproc eq call.proc)
          //if the call is to an auxiliary procedure, add more labels, if it's to a regular procedure proceed as normal
          if(a.nonEmpty && caller.nonEmpty) (caller.get+"_"+label, None) :: allInlinedLabels_h(a.get.declprocdecl.prog, Some(caller.get+"_"+label), auxdecls)
          else if (a.nonEmpty) (label, None) :: allInlinedLabels_h(a.get.declprocdecl.prog, Some(label), auxdecls)
          else (label, None) :: Nil
        // A labelled return gets its return label recorded only outside inlined bodies; inside one
        // it contributes just the prefixed label with None.
        case Annotated(Some(label),_,_,Some(r : ReturnProg)) => if(caller.nonEmpty) (caller.get + "_" + label, None) :: Nil else (label, r.returnlabel) :: Nil
        // Any other labelled body contributes its own label and then the labels within it, with
        // the caller prefix unchanged.
        case Annotated(Some(label),_,_,Some(p)) => if(caller.nonEmpty) (caller.get+"_"+label, None) :: allInlinedLabels_h(p, caller, auxdecls) else (label, None) :: allInlinedLabels_h(p, caller, auxdecls)
        case Annotated(_,_,_,_) => throw Typeerror("Illegal annotated program in allInlinedLabels")
        case Comp(p,q) => allInlinedLabels_h(p, caller, auxdecls) ::: allInlinedLabels_h(q, caller, auxdecls)
        case _ : If0 => allInlinedLabels_h(prog.prog1, caller, auxdecls) ::: allInlinedLabels_h(prog.prog2, caller, auxdecls)
        case _ : Itlif0 => allInlinedLabels_h(prog.prog1, caller, auxdecls) ::: allInlinedLabels_h(prog.prog2, caller, auxdecls)
        case Por(p,q) => allInlinedLabels_h(p, caller, auxdecls) ::: allInlinedLabels_h(q, caller, auxdecls)
        case Itlpor(p,q) => allInlinedLabels_h(p, caller, auxdecls) ::: allInlinedLabels_h(q, caller, auxdecls)
        case While(_,p) => allInlinedLabels_h(p, caller, auxdecls)
        case Itlwhile(_,p) => allInlinedLabels_h(p, caller, auxdecls)
        case Let(_,p) => allInlinedLabels_h(p, caller, auxdecls)
        case Itllet(_,p) => allInlinedLabels_h(p, caller, auxdecls)
        case Choose(_,_,p,q) => allInlinedLabels_h(p, caller, auxdecls) ::: allInlinedLabels_h(q, caller, auxdecls)
        case Itlchoose(_,_,p,q) => allInlinedLabels_h(p, caller, auxdecls) ::: allInlinedLabels_h(q, caller, auxdecls)
        // Leaf programs hold no labels.
        case Skip => Nil
        case Abort => Nil
        case Parasg1(_) => Nil
        case ReturnProg(_,_) => Nil

        // The forms from here on are rejected, except Atomic, which yields no labels and whose
        // body is not searched. A bare Call must therefore sit inside a labelled annotation to be
        // accepted.
        case AnyPar(_,_)  => throw Typeerror("Illegal program in allInlinedLabels_h")
        case TryCatch(_,_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Await(_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Throw0(_,_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case IntPar(_, _, _, _, _, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Call(_, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Bcall(_, _, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Labeled3(_, _, _, _, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Forall(_, _, _, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Pstar(_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Exprprog(_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Atomic(_, _, _) => Nil
        case Precall(_, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Bcall(_, _, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case ReturnAsg(_, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case When(_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Loop(_,_) => throw Typeerror("Illegal program in allInlinedLabels_h")
        case Pblocked => throw Typeerror("Illegal program in allInlinedLabels_h")
        case MatchProg(_, _) => throw Typeerror("Illegal program in allInlinedLabels_h")
      }
    }

    // Drops inlining prefixes by keeping the text after the last underscore, then removes
    // duplicates, keeping the first occurrence. For example, List("A_B_C", "C", "D") gives
    // List("C", "D").
    def removeInlining(inlined: List[String]) : List[String] = {
      inlined.map(x => x.split('_').last).distinct
    }

    // Replaces each call to an auxiliary declaration with that declaration's body. currLabel is
    // the label of the enclosing annotation and becomes the prefix for labels inside an inlined
    // body. callerLabel is the prefix applied to labels in the body currently walked. currProcdecl
    // and currCall are the auxiliary declaration and the call being inlined; they are needed to
    // turn "toCaller" returns into out-parameter assignments.
    def inlineAuxiliaryCalls(alpha: PExpr, currLabel: String, currProcdecl: Procdecl, auxDecls: List[LabOpdecl], currCall : Option[Call], callerLabel: Option[String]): PExpr = {
      alpha match {
        case ap: PAp => throw Typeerror("inlineAuxiliaryCalls: " + xpp(ap) + " not supported as a program.")
        case ex: Expr => throw Typeerror("inlineAuxiliaryCalls: Expression " + xpp(ex) + " not supported as a program.")
        case Comp(prog1, prog2) =>
          val nprog1 = inlineAuxiliaryCalls(prog1, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          val nprog2 = inlineAuxiliaryCalls(prog2, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          // Reference equality on the rewritten parts lets an unchanged composition be returned as
          // the same object instead of a copy.
          if((prog1 eq nprog1) && (prog2 eq nprog2)) alpha else Comp(nprog1, nprog2)
        // Leaf programs contain no calls and are returned unchanged.
        case Parasg1(_) => alpha
        case Skip => alpha
        case Abort => alpha
        case Atomic(_, _, _) => alpha
        case Await(_) => alpha
        case Throw0(_,_) => alpha
        case Loop(prog, cxp) =>
          val nprog = inlineAuxiliaryCalls(prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          if(prog eq nprog) alpha else Loop(nprog, cxp)
        case TryCatch(prog, handlers) =>
          val nprog = inlineAuxiliaryCalls(prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          val nhandlers = handlers.map(handler => handler match {
            case OpHandler(op, prog) => OpHandler(op, inlineAuxiliaryCalls(prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel))
            case DefaultHandler(prog) => DefaultHandler(inlineAuxiliaryCalls(prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel))
          })
          if((prog eq nprog) && (handlers eq nhandlers)) alpha else TryCatch(nprog, nhandlers)
        // Let, while, if, por and choose nodes are rebuilt through their own constructor methods,
        // so they keep their concrete kind, e.g. an Itl variant stays an Itl variant.
        case alet : AnyLet =>
          val nprog = inlineAuxiliaryCalls(alet.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          alet.AnyLet(alet.vdl, nprog)
        case awhile : AnyWhile =>
          val nprog = inlineAuxiliaryCalls(awhile.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          awhile.AnyWhile(awhile.bxp, nprog)
        case aif : AnyIf =>
          val nprog1 = inlineAuxiliaryCalls(aif.prog1, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          val noptprog2 = aif.optprog2.map(p => inlineAuxiliaryCalls(p, currLabel, currProcdecl, auxDecls, currCall, callerLabel))
          aif.AnyIf(aif.bxp, nprog1, noptprog2)
        case apor : AnyPor =>
          val nprog1 = inlineAuxiliaryCalls(apor.prog1, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          val nprog2 = inlineAuxiliaryCalls(apor.prog2, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          apor.AnyPor(nprog1, nprog2)
        case achoose : AnyChoose =>
          val nprog = inlineAuxiliaryCalls(achoose.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          val nprog2 = inlineAuxiliaryCalls(achoose.prog2, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
          achoose.AnyChoose(achoose.choosevl, achoose.simplebxp, nprog, nprog2)
        // Prefixes the label with the caller label, e.g. label M inside a body inlined under
        // caller L1 becomes L1_M.
        case Annotated(Some(lbl), optaction, assertions, Some(prog)) =>
          val nlbl = if(callerLabel.nonEmpty) callerLabel.get + "_" + lbl else lbl //add caller label only if there is one
          prog match {
            // A return labelled "toCaller" becomes a parallel assignment copying each formal
            // out-parameter of the auxiliary declaration into the matching actual out-variable of
            // the call, paired by position. For a call g(x; y) with formal out-parameter r, this
            // gives y := r. Any other return keeps its body and only gets the new label.
            case ReturnProg(optretlabel, optretexpr) =>
              //replace with asg. p. if necessary (asg. callee param. of auxiliary function)
              if(optretlabel.nonEmpty && optretlabel.get == "toCaller"){
                //we know that currCall and currProcdecl are the auxiliary call and declaration respectively
                //so we make a parallel assignment to their parameters
                val asgs = (currCall.get.apl.aoutparams.zip(currProcdecl.fpl.foutparams)).map(asg => Asg(asg._1.vari, asg._2))
                // currCall must be Some at this point, which holds only while walking an inlined
                // body; Option.get on None throws.
                if(asgs.nonEmpty)
                  Annotated(Some(nlbl), optaction, assertions, Some(Parasg1(asgs)))
                else
                  // With no out-parameters the annotation keeps its label, action and assertions
                  // but no body.
                  Annotated(Some(nlbl), optaction, assertions, None) //if the assignment list is empty, we don't generate an assignment
              }
              else Annotated(Some(nlbl), optaction, assertions, Some(ReturnProg(optretlabel, optretexpr)))

            case _ =>
              // The annotation's new label becomes currLabel for its body, so a call directly
              // inside it is inlined under this label as prefix.
              val nprog = inlineAuxiliaryCalls(prog, nlbl, currProcdecl, auxDecls, currCall, callerLabel)
              // When inlining has turned the body into a composition, the annotation wraps only
              // the first part, and the rest follows in sequence. This puts the label on the
              // inserted parameter assignment or Skip.
              nprog match { //avoiding returning x;(y) construct by making it x:(y)
                case Comp(p,r) => Comp(Annotated(Some(nlbl), optaction, assertions, Some(p)), r)
                case p => Annotated(Some(nlbl), optaction, assertions, Some(p))
              }
          }
        case Annotated(_,_,_,_) => throw Typeerror("Illegal annotated program without body in inlineAuxiliaryCalls")
        // The callee is looked up among auxiliary declarations by reference equality on the
        // procedure; calls to other procedures stay as they are.
        case call : Call =>
          val auxDecl = auxDecls.find(decl => decl.declproc eq call.proc)
          if(auxDecl.isEmpty) alpha
          else {
            val newCallerLabel = Some(currLabel) //currLabel will become the callerLabel of inlined labels
            //arguments input par assignment
            val asgs = (auxDecl.get.declprocdecl.fpl.fvalueparams zip call.apl.avalueparams).map(asg => Asg(asg._1, asg._2))
            //inline sub-calls
            val inlinedCall = inlineAuxiliaryCalls(auxDecl.get.declprocdecl.prog, "", auxDecl.get.declprocdecl, auxDecls, Some(call), newCallerLabel)
            //parallel input assignment and inlinedCall: input variable assignment and function body 
            if(asgs.nonEmpty) Comp(Parasg1(asgs), inlinedCall)
            else Comp(Skip, inlinedCall) //put a skip if there is nothing to assign
            
          }
        // A return outside any annotation is left unchanged.
        case ReturnProg(_, _) => alpha

        case AnyPar(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case TryCatch(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Await(_) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Throw0(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case IntPar(_, _, _, _, _, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Call(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Bcall(_, _, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Labeled3(_, _, _, _, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Forall(_, _, _, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Pstar(_) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Exprprog(_) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Precall(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Bcall(_, _, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case ReturnAsg(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case When(_) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Loop(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case Pblocked => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
        case MatchProg(_, _) => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
      }
    }


    //Maps each label to its assertion and the variables allowed in it
    def assertionByLabelDecls (decllist: List[LabOpdecl], statevars: List[Xov], subspecs: List[Spec]) : Map[String, (Expr, List[Xov])] =
    {
      val specDecls = subspecs.flatMap(x => x.specdecls)

      val resMap = HashMap.empty[String, (Expr, List[Xov])]
      //Iterate over the declarations
      for (decl <- decllist) {
        val pd = decl.declprocdecl
        assertionByLabelDecls_h(pd.prog, (pd.fpl.allparams ++ statevars).distinct, specDecls, resMap)
        // The declaration label is mapped to true with no variables. Because this happens after
        // the body is walked, it overwrites any in-body entry for the same label.
        if(decl.optlabel.nonEmpty){
          resMap.put(decl.optlabel.get, (true_op, Nil))//if there's a defined label, add it to the map
        }
      }

      resMap.toMap
    }

    /**
     * Traverses the program annotations and puts the corresponding assertion into the label map.
     * */
    private def assertionByLabelDecls_h(currProg: PExpr, okvars : List[Xov], specDecls : List[Anydeclaration], map : HashMap[String, (Expr, List[Xov])]) {
      val pr = currProg match {
        case ap: PAp => throw Typeerror("assertionByLabelDecls_h: " + xpp(ap) + " not supported as a program.")
                case ex : Expr => throw Typeerror("assertionByLabelDecls_h: Expression " + xpp(ex) + " not supported as a program.")
		case p : Prog => p
            }
            
        pr match {
          case Annotated(Some(label),_,asslist,Some(p)) =>
            // Only a single universally scoped cut assertion, or no assertion at all (read as
            // true), is accepted; any other list throws.
            val assertion = asslist match {
              case CutAssertion(UniversalScope,fma) :: Nil => fma
              case Nil => true_op
              case _ => throw Typeerror("This should not happen")
            }
            // When the labelled body is a procedure call, the callee's precondition is taken from
            // a matching operation declaration. Its formal parameters are replaced by the call's
            // actual arguments. If no declaration is found, or it is not an operation declaration,
            // true is used.
            val prec = if(!p.callp) true_op else {
              specDecls.find(x => x.declproc eq p.proc).map({
                case odecl : Opdeclaration0 =>
                  odecl.pre.subst(odecl.declprocdecl.fpl.allparams, p.apl.allparams.map(x => x.toExpr), true, false)
                case _ => true_op
              }).getOrElse(true_op)
            }
            // Inner labels are stored first, so this label's entry is written after them and wins
            // if the same label occurs inside its own body.
            assertionByLabelDecls_h(p, okvars, specDecls,  map)
            map.put(label, (mk_t_f_conjunction(List(assertion, prec)), okvars))  
          case Annotated(_,_,_,_) => throw Typeerror("Illegal annotated program without label in assertionByLabelDecls_h")

          case Comp(p,q) => assertionByLabelDecls_h(p, okvars, specDecls, map); assertionByLabelDecls_h(q, okvars, specDecls, map)

          case _ : AnyIf => assertionByLabelDecls_h(pr.prog1, okvars, specDecls, map); assertionByLabelDecls_h(pr.prog2, okvars, specDecls, map)
          case _ : AnyPor => assertionByLabelDecls_h(pr.prog1, okvars, specDecls, map); assertionByLabelDecls_h(pr.prog2, okvars, specDecls, map)
          // The choose variables are added only for the first body; the second body keeps the
          // outer variable list.
          case _ : AnyChoose => assertionByLabelDecls_h(pr.prog, okvars ++ pr.choosevl, specDecls, map); assertionByLabelDecls_h(pr.prog2, okvars, specDecls, map)

          case _ : AnyWhile => assertionByLabelDecls_h(pr.prog, okvars, specDecls, map)
          case Loop(p,_) => assertionByLabelDecls_h(p, okvars, specDecls, map)

          // Variables bound by the let are allowed throughout its body.
          case _ : AnyLet => assertionByLabelDecls_h(pr.prog, okvars ++ pr.vdl.map(x => x.vari), specDecls, map)

          case Call(_, _) => ()

          case Skip => ()
          case Abort => ()
          case Parasg1(asl) => ()
          case ReturnProg(_,_) => ()
            
          case Atomic(_, _, _) => ()
          case AnyPar(_,_)  => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case TryCatch(_,_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Await(_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Throw0(_,_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case IntPar(_, _, _, _, _, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Bcall(_, _, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Labeled3(_, _, _, _, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Forall(_, _, _, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Pstar(_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Exprprog(_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Precall(_, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Bcall(_, _, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case ReturnAsg(_, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case When(_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Loop(_,_) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case Pblocked => throw Typeerror("Illegal program in assertionByLabelDecls_h")
          case MatchProg(_, _) => throw Typeerror("Illegal program in assertionByLabelDecls_h")
        }
    }

    /** Vars. with allocation scope in automaton declarations **/
    def allocatedVarsDecls (decllist: List[LabOpdecl]) : List[Xov] = 
    {
      var allvars : List[Xov] = List()
      //Iterate over the declarations
      for (decl <- decllist) {
        val pd = decl.declprocdecl
        allvars = allvars ++ allocatedVarsDecls_h(pd.prog, List())
      }

      allvars
    }

    // vars is the list of variables bound so far on the path down. Leaves return it as is, and
    // branching nodes combine their branches' results with detunion_eq.
    private def allocatedVarsDecls_h(currProg: PExpr, vars : List[Xov]) : List[Xov] = {
      val pr = currProg match {
                case ap: PAp => throw Typeerror("allocatedVarsDecls_h: " + xpp(ap) + " not supported as a program.")
                case ex : Expr => throw Typeerror("allocatedVarsDecls_h: Expression " + xpp(ex) + " not supported as a program.")
		case p : Prog => p
       }
       
      pr match {
        case Annotated(Some(_),_,_,Some(p)) => allocatedVarsDecls_h(p, vars)
        case Annotated(_,_,_,_) => throw Typeerror("Illegal annotated program in allocatedVarsDecls")

        case Comp(p,q) => detunion_eq(allocatedVarsDecls_h(p, vars), allocatedVarsDecls_h(q, vars))

        case _ : AnyIf => detunion_eq(allocatedVarsDecls_h(pr.prog1, vars), allocatedVarsDecls_h(pr.prog2, vars))
 
	case _ : AnyPor => detunion_eq(allocatedVarsDecls_h(pr.prog1, vars), allocatedVarsDecls_h(pr.prog2, vars))
 
	// Choose variables are bound only in the first body, the same scoping as in
	// assertionByLabelDecls_h.
	case _ : AnyChoose => detunion_eq(allocatedVarsDecls_h(pr.prog, vars:::pr.choosevl), allocatedVarsDecls_h(pr.prog2, vars))

        case _ : AnyWhile => allocatedVarsDecls_h(pr.prog, vars) 
        case Loop(p,_) => allocatedVarsDecls_h(p, vars)

	case _ : AnyLet => allocatedVarsDecls_h(pr.prog, vars:::pr.vdl.map(x => x.vari))
            
        // The body of an atomic block is searched, unlike in the label walks above.
        case Atomic(_, _, _) => allocatedVarsDecls_h(pr.prog, vars)

        // A labelled program is searched only when it has a body; one without a body is rejected
        // just below.
        case lprog : Labeled3 if lprog.optProg.nonEmpty => allocatedVarsDecls_h(lprog.optProg.get, vars)
                
	case Parasg1(asl) => vars  
        case ReturnProg(_,_) => vars
            
        case Skip => vars
        case Abort => vars
        case Call(_, _) => vars

        case Labeled3(_, _, _, _, _) => throw Typeerror("Illegal labeled program without body in allocatedVarsDecls")

        case AnyPar(_,_)  => throw Typeerror("Illegal program in allocatedVarsDecls")
        case TryCatch(_,_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Await(_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Throw0(_,_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case IntPar(_, _, _, _, _, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Call(_, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Bcall(_, _, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Forall(_, _, _, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Pstar(_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Exprprog(_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Precall(_, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Bcall(_, _, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case ReturnAsg(_, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case When(_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Loop(_,_) => throw Typeerror("Illegal program in allocatedVarsDecls")
        case Pblocked => throw Typeerror("Illegal program in allocatedVarsDecls")
        case MatchProg(_, _) => throw Typeerror("Illegal program in allocatedVarsDecls")
      }
    }


    // Expects the body to be a return, or a composition whose last flattened part is a return, and
    // yields that return's label. Option.get throws if the label is absent.
    def atomicStepReturnLabel (decl : LabOpdecl) : String = {
      decl.declprocdecl.prog match {
        case retprog : ReturnProg => retprog.returnlabel.get
        case prog => prog.flatten_comp.last.returnlabel.get
      }
    }

    // Rebuilds the declaration with every field kept except the body, whose trailing return is
    // replaced by Skip.
    def atomicStepProgReturnToSkip (decl : LabOpdecl)  : LabOpdecl = {
      val newProg = atomicStepProgReturnToSkip_h(decl.declprocdecl.prog) 
      val newPdecl = Procdecl(decl.declprocdecl.proc, decl.declprocdecl.fpl, newProg)

      LabOpdecl(decl.declname, decl.optlabel, newPdecl, decl.labdecltype, decl.optaction,
                decl.contract, decl.declcomment)
    }

    // Follows only the right-hand spine of compositions, e.g. a; (b; return) becomes a; (b; skip).
    // If the right-most part is not a return, it throws.
    def atomicStepProgReturnToSkip_h (prog : PExpr) : PExpr = {
      prog match {
        case Comp(p,r) => Comp(p,atomicStepProgReturnToSkip_h(r))
        case ReturnProg(_,_) => Skip
        case _ => throw Typeerror("Unexpected illegal atomic program")
      }
    }

    /** 
     * Gets all possible next labels from the current
     */
    def progNextLabels(currProg: PExpr) : List[String] = {
      progNextLabels_h(currProg)
    }

    /** 
     *  Note that procedure calls are ignored.
     */
    def progNextLabels_h(currProg: PExpr) : List[String] = {
      val pr = currProg match {
        case ap: PAp => throw Typeerror("progNextLabels_h: " + xpp(ap) + " not supported as a program.")
                case ex : Expr => throw Typeerror("progNextLabels_h: Expression " + xpp(ex) + " not supported as a program.")
		case p : Prog => p
            }

        pr match {
          case Annotated(Some(label),_,_,Some(_)) => List(label)
          case Annotated(_,_,_,_) => throw Typeerror("Illegal annotated program without body in progNextLabels")

          //In a composition, the labels of the second part count only if the first part has none
          case Comp(p,q) => 
             val p1l = progNextLabels_h(p)
             if(!p1l.isEmpty) return p1l else return progNextLabels_h(q)
          case _ : AnyIf => progNextLabels_h(pr.prog1) ::: progNextLabels_h(pr.prog2)

          case _ : AnyPor => progNextLabels_h(pr.prog1) ::: progNextLabels_h(pr.prog2)
          case _ : AnyChoose => progNextLabels_h(pr.prog) ::: progNextLabels_h(pr.prog2)

          case _ : AnyWhile => progNextLabels_h(pr.prog)
          case Loop(p,_) => progNextLabels_h(p)

          case _ : AnyLet => progNextLabels_h(pr.prog)
                    
          case Skip => List()
          case Abort => List()
          case Parasg1(asl) => List()
          case Atomic(_, _, _) => List()
          case ReturnProg(_,_) => List()
          case Call(_, _) => List()
          case Await(_) => throw Typeerror("Illegal await program in progNextLabels")
          case AnyPar(_,_)  => throw Typeerror("Illegal program in progNextLabels_h")
          case TryCatch(_,_) => throw Typeerror("Illegal program in progNextLabels_h")
          case Throw0(_,_) => throw Typeerror("Illegal program in progNextLabels_h")
          case IntPar(_, _, _, _, _, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case Bcall(_, _, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case Labeled3(_, _, _, _, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case Forall(_, _, _, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case Pstar(_) => throw Typeerror("Illegal program in progNextLabels_h")
          case Exprprog(_) => throw Typeerror("Illegal program in progNextLabels_h")
          case Precall(_, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case Bcall(_, _, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case ReturnAsg(_, _) => throw Typeerror("Illegal program in progNextLabels_h")
          case When(_) => throw Typeerror("Illegal program in progNextLabels_h")
          case Loop(_,_) => throw Typeerror("Illegal program in progNextLabels_h")
          case Pblocked => throw Typeerror("Illegal program in progNextLabels_h")
          case MatchProg(_, _) => throw Typeerror("Illegal program in progNextLabels_h")
        }
    }

    /** An assignment or skip**/
   def simpleProgp(prog : PExpr) : Boolean =
   { prog.skipp || (prog.parasgp && prog.assignlist1.forall(x => x.asgp)) }

    // Reduces a one-step body that ends in a return to a single program without the return, or
    // None when the part before the return is not simple. The return must be the direct second
    // part of the composition; a bare return becomes Skip. The If and Let cases come before the
    // general composition case, so they become Itlif and Itllet rather than being tested as a
    // whole. Any other shape throws.
    def optimizedAtomicStepProg(alpha: PExpr): Option[Prog] = {
      alpha match {
        case ap: PAp => throw Typeerror("optimizedAtomicStepProg: " + xpp(ap) + " not supported as a program.")
        case ex: Expr => throw Typeerror("optimizedAtomicStepProg: Expression " + xpp(ex) + " not supported as a program.")
        case ReturnProg(_,_) => Some(Skip)
        case Comp(If(bxp, prog1, prog2), ReturnProg(_,_)) =>
          if(simpleProgp(prog1) && simpleProgp(prog2)) Some(Itlif(bxp, prog1, prog2)) else None
        case Comp(Let(vdl, prog), ReturnProg(_,_)) => 
          if(simpleProgp(prog)) Some(Itllet(vdl, prog)) else None
        case Comp(prog, ReturnProg(_,_)) =>
          if(simpleProgp(prog)) Some(prog.asInstanceOf[Prog]) else None
        case _ => throw Typeerror("Illegal program in optimizedAtomicStepProg")
      }
    }

    // Reduces a global step body to a single simple program, or None. An if whose branches are
    // simple (a missing else counts as simple) becomes an Itlif. Any other program is kept only if
    // it is itself simple.
    def optimizedGlobalStepProg(alpha: PExpr): Option[Prog] = {
      // Same test as simpleProgp: skip, or a parallel assignment made only of plain assignments.
      def simpleProg(alpha: PExpr): Boolean = {alpha.skipp || (alpha.parasgp  && alpha.assignlist1.forall(x => x.asgp))} 

      alpha match {
        case ap: PAp => throw Typeerror("optimizedGlobalStepProg: " + xpp(ap) + " not supported as a program.")
        case ex: Expr => throw Typeerror("optimizedGlobalStepProg: Expression " + xpp(ex) + " not supported as a program.")

        case ifprog : If0 =>
          val bxp = ifprog.bxp
          val prog1 = ifprog.prog1
          val optprog2 = ifprog.optprog2
          if(simpleProg(prog1) && ((optprog2.isEmpty) || simpleProg(optprog2.get))) Some(Itlif(bxp, prog1, alpha.prog2)) else None
        // A let over a parallel assignment is removed by substituting the bound terms into each
        // right-hand side. For example, let y = x + 1 in z := y gives z := x + 1. Left-hand
        // variables are left unchanged.
        case Let(vdl, Parasg1(asgs)) => 
          val (varl, terml) = vdl.map(v => (v.vari, v.term)).unzip
          Some(Parasg1(asgs.map(asg => Asg(asg.vari, asg.term.toExpr.subst(varl, terml.map(x => x.toExpr), true, false)))))
        case prog : Prog => Some(prog).filter(simpleProg)
      } 
    }

    // Tells whether some labelled return without an action annotation can be reached, searching
    // left to right and stopping at the first hit. A labelled return that carries an action, a
    // bare unlabelled return, and calls, atomic blocks and assignments all count as false.
    def hasNormalActionReturn(alpha: PExpr): Boolean = {
      val pr = alpha match {
        case ap: PAp => throw Typeerror("hasNormalActionReturn: " + xpp(ap) + " not supported as a program.")
                case ex : Expr => throw Typeerror("hasNormalActionReturn: Expression " + xpp(ex) + " not supported as a program.")
		case p : Prog => p
      }

      pr match {
		case Labeled3(_, _, _, _, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
		case Annotated(Some(_),sact,_,Some(ReturnProg(_,_))) => return sact.isEmpty   
		case Annotated(Some(_),_,_,Some(p)) => hasNormalActionReturn(p) //non-return Annotated(...)
		case Annotated(_,_,_,_) => throw Typeerror("Illegal annotated program in hasNormalActionReturn")

        // The second part is examined only when the first part has no such return.
        case Comp(p,q) => if (!hasNormalActionReturn(p)) hasNormalActionReturn(q) else true
        case Parasg1(_) => false
        case Skip => false
        case Abort => false

        case Atomic(_, _, _) => false
        case Loop(_,_) => false
        case Call(_, _) => false

        case _ : AnyLet => hasNormalActionReturn(pr.prog)

        case _ : AnyWhile => hasNormalActionReturn(pr.prog)

        case _ : AnyIf => if (!hasNormalActionReturn(pr.prog1)) hasNormalActionReturn(pr.prog2) else true

        case _ : AnyPor => if (!hasNormalActionReturn(pr.prog1)) hasNormalActionReturn(pr.prog2) else true

        case _ : AnyChoose => if (!hasNormalActionReturn(pr.prog)) hasNormalActionReturn(pr.prog2) else true

        case ReturnProg(_,_) => false

        case AnyPar(_,_)  => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case TryCatch(_,_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Await(_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Throw0(_,_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")

        case IntPar(_, _, _, _, _, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Bcall(_, _, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Forall(_, _, _, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Pstar(_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Exprprog(_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Precall(_, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Bcall(_, _, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case ReturnAsg(_, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case When(_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Loop(_,_) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case Pblocked => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
        case MatchProg(_, _) => throw Typeerror("hasNormalActionReturn: " + xpp(pr) + " not supported as a program.")
      }
    }

}
