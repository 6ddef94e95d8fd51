package kiv.smt

import kiv.expr.TyCo
import kiv.printer.Prettyprint
import kiv.util.Basicfuns._
import kiv.proof._
import kiv.rule._
import kiv.signature._

import kiv.fileio.{GlobalFileDirNames, file}
import kiv.kivstate.Devinfo
import kiv.lemmabase.{Gengoal, Lemmainfo0, LemmainfoList}
import kiv.simplifier.{Csimpseq,Csimpgen}
import kiv.util.{Ppop, Usererror}
import kiv.util.ScalaExtensions._

import kiv.smt.SMTSolver._

/**
 * Passes a sequent to an SMT solver. Requires an installed SMT solver.
 * Since sequents may contain non-FOL parts that the SMT solver
 * cannot interpret, we filter them out first (see ToolBox.filterHOL).
 *
 * If the solver yields a proof, lemmas that have been used are
 * collected for nicer interactive proofs.
 *
 * If the solver replies with a counterexample and tryModel is set,
 * a model is searched for and shown.
 *
 * The rule has no argument or one integer/boolean argument (the timeout).
 *
 * @param _name name of the rule
 * @param solvername which solver to use
 * @param tryModel whether to try to find a model if the formula is not valid
 * @param useQuantifierElimination whether to simplify the formula using quantifier elimination
 * @param debug whether to extract debug information from the SMT solver
 */
case class Rule(
    _name: String, 
    solvername : SolverType.Value,
    tryModel : Boolean,
    useQuantifierElimination : Boolean,
    debug : Boolean
  ) extends
  kiv.rule.Rule(_name, Set(Maingoaltype))
{

  val traceQI = debug
  // Quantifier elimination and quantifier tracing must not both be on, so a rule built with
  // useQuantifierElimination and debug both set fails here at construction.
  assert(!useQuantifierElimination || !traceQI)

  /** This rule is applicable if SMT use is enabled and the chosen solver is available */
  def check(seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if(!devinfo.devinfosysinfo.sysoptions.usesmt ||
       !SolverFactory.available(solvername)) Notestres else Oktestres

  def checkArguments(seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo,
                      args : Rulearg): Testresult =
    // Accepted arguments are none or a single Intboolarg, which is read as the timeout.
    if (args != Emptyarg && !args.isInstanceOf[Intboolarg]) Notestres
    else Oktestres

  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) =
    // Only results from noninteractiveApply reach this, and they always carry Ginfosrestarg.
    restargs match {case Ginfosrestarg(l) => l case _ => fail}
  def interactiveApply(seq : Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo) =
    noninteractiveApply(seq, goalinfo, testres, devinfo, Emptyarg)

  def noninteractiveApply(seq : Seq, goalinfo: Goalinfo, testres : Testresult, devinfo: Devinfo, args : Rulearg) = {
    assert(args == Emptyarg || args.isInstanceOf[Intboolarg])
    // With no argument the timeout passed to the solver is 0.
    val timeout = if (args == Emptyarg) 0 else args.intboolint
    try {

      // At most one runtime option is passed, and quantifier elimination takes precedence over
      // TraceQI.
      val options = (if (useQuantifierElimination) Set(RuntimeOptions.QuantifierElimination)
      else if (traceQI) Set(RuntimeOptions.TraceQI) else Set[RuntimeOptions.Value]())

      // String-based lookup is error-prone

      val solverna = (solvername match {
        case SolverType.Z3 => "Z3"
        case SolverType.CVC4 => "CVC4"
      })
      // The solver's name is the lookup key into smtdatalist and must match the stored entry
      // exactly.
      val optalgo = devinfo.devinfosysinfo.sysdatas.smtdata.find(p => p._1 == solverna)

      if(optalgo.isEmpty) show_info_fail("No SMT data for prover " + solvername + "available")
      val algo : Algorithm = optalgo.get._2

      // Filter out HOL parts
      val holSeq = ToolBox.filterHOL(seq)
      // Get name of the current proof
      val proofname = devinfo.devinfosysinfo.proofname
      // Get name of the debug file
      val debugfile =
        // Without debug no file is written. With debug the input is exported as "<solver>-<proof
        // name>.smt" in the module's export subdirectory.
        if (!debug) None
        else {
          val projectname = devinfo.projectname
          val filename = file.true_filename("./" + devinfo.devinfosysinfo.sysdatas.moduledirectory.truename +
            "/" + GlobalFileDirNames.export_subdirectory +"/" + solvername + "-" + proofname + ".smt")
          Some(filename)
        }
      // These lemmas are reached transitively from the current proof's lemma and are passed to
      // every solver call below.
      val cyclicLemmas = Rule.cyclicLemmas(devinfo.get_unitinfo.unitinfosysinfo.proofname, devinfo.rbas.thelemmas, devinfo.devinfocurrentunit.name)

      // Apply the prover
      val result = algo.checkValidity(solverna, holSeq, proofname, cyclicLemmas, debugfile, options, timeout)

      val (solverInput, solverResult, axioms, datatypes, sorts, ops) = result

      if (debug)  {
        val info = new StringBuilder

        if (solverna == "Z3")  {
          info.append("Quantifier Instantiations (approx.):\n\n")

          // Quantifiers are sorted by instantiation count, largest first, so the most active
          // lemmas head the report.
          val quantInstances = solverResult.quantifierInfo.groupBy(_.quantifier)
            .toList.sortBy(- _._2.size)

          if(quantInstances.isEmpty) {
            info.append("none")
          }  else {
            quantInstances.foreach { case (_, instances) =>
              val quantifier = instances.head.quantifier
              info.append(instances.size + " instantiations of lemma \"" +
                quantifier.name.getOrElse("") + "\":\n")
              info.append("  " + quantifier.formula + ", inferred patterns " + quantifier.patterns.mkString(",") + "\n")

              // At most 100 bindings are listed per quantifier to keep the info window bounded.
              val truncated = instances.size > 100
              if(truncated) info.append("  first 100 instantiations:\n")
              else info.append("  instantiations:\n")

              for (instance <- instances.take(100))  {
                info.append("    " + instance.binding.mkString(" ; ") + "\n")
              }
            }
          }
        }

        // An empty lemma name marks an unnamed axiom, and a name containing a space marks an
        // internal one. The same space convention splits the used lemmas in the proved branch.
        val (unnamedAxioms, namedAxioms) = axioms.partition(_._1.lemmaname == "")
        val (internalAxioms, kivAxioms) = namedAxioms.partition(_._1.lemmaname.contains(' '))

        info.append("\n\nAxioms:\n\n")
        if (kivAxioms.isEmpty) {
          info.append("none")
        } else {
          for (axiom <- kivAxioms)  {
            info.append(axiom._1.lemmaname + ": " + Prettyprint.xpp(axiom._2.thelemma) + "\n")
          }
        }

        info.append("\n\nInternal Axioms:\n\n")
        if (internalAxioms.isEmpty && unnamedAxioms.isEmpty)  {
          info.append("none")
        }

        for (axiom <- internalAxioms)  {
          info.append(axiom._1.lemmaname + ": " + Prettyprint.xpp(axiom._2.thelemma) + "\n")
        }

        info.append("\n")

        for (axiom <- unnamedAxioms)  {
          info.append(Prettyprint.xpp(axiom._2.thelemma) + "\n")
        }

        val freedts: List[TyCo] = datatypes.filter(p => p.freely).flatMap(p => p.sortlist)
        if(freedts.nonEmpty)  {
          info.append("\n\nFree Data Types:\n\n" + freedts.map(p => p.sortsym.name).mkString(", ") + "\n")
        }
        if(sorts.nonEmpty)  {
          info.append("\n\nUninterpreted Sorts:\n\n" + sorts.map(p => p.sortsym.name).mkString(", ") + "\n")
        }
        if(ops.nonEmpty)  {
          info.append("\n\nUninterpreted Operations:\n\n" +
            ops.map(p => Prettyprint.xpp(Ppop(p)) + " :: " + Prettyprint.xpp(p.typ)).mkString("\n") + "\n")
        }

        show_titled_info("SMT Debug Info", info.toString)
      }

      if (solverResult.status == ReturnStatus.Proved) {

        // Filter kiv lemma names
        val usedLemnames : Set[KIVLemmaName] = solverResult.usedLemmas.filterType[KIVLemmaName]
          .filter(p => p.lemmaname != "")
        // Filter internal lemma names
        val (internlemnames, kivlemnames) = usedLemnames.partition(p => p.lemmaname.contains(' '))
        // Retrieve dependencies of internal lemmas
        val depkivnamelinfos = internlemnames.map(lemname => axioms.find(p => p._1 == lemname))
        // Each internal lemma is replaced by the KIV lemmas it depends on. This assumes every used
        // internal name appears among the returned axioms, otherwise get throws.
        val depkivlemnames = depkivnamelinfos.flatMap(p => p.get._2.smtinfos.toList.flatMap(q => q.otherDependencies))
        val usedLemmas = depkivlemnames.union(kivlemnames)

        val lemmas : List[Csimpseq] = usedLemmas.toList.map(kivlemmaname => Csimpseq (findLemma (kivlemmaname, devinfo)))

        // Generation clauses are collected from the current lemma base and from every instantiated
        // specification base.
        val generatedByClausesRaw = ((devinfo.rbas.thelemmas.filter(_.lemmagoal.isInstanceOf[Gengoal]) ++
          devinfo.rspb.flatMap(x => x.speclbbases.flatMap(y => y.instlbbase.thelemmas.filter(_.lemmagoal.isInstanceOf[Gengoal]))))
          .map(_.lemmagoal.goalgen))

        // Clauses generating nat, int or any sort named "array" are left out of the lemma tree.
        val generatedByClausesWithoutBuiltins =
          generatedByClausesRaw.filter(gen => !gen.gensortlist.contains(GlobalSig.nat_type) &&
            !gen.gensortlist.contains(GlobalSig.int_type) &&
            !gen.gensortlist.exists(_.toSort.sortsym.name == "array"))
        val generatedByClauses : List[Csimpgen] = generatedByClausesWithoutBuiltins.map(Csimpgen(_))

        val (treeWithOpenPrem: Vtree, newGoalinfos, newGlobused) =
          seq.mk_lemma_tree_plus(lemmas ++ generatedByClauses, name, devinfo.rbas, devinfo.devinfosysinfo)

        // Drop the last (open) premise of the lemma tree
        val newTree = TreeConstrs.mkvtree(treeWithOpenPrem.concl, treeWithOpenPrem.subtr.init, treeWithOpenPrem.comment)

        // The new goal infos travel in Ginfosrestarg, which is the only shape update accepts.
        new Ruleresult (name, newTree, Refineredtype, args, Ginfosrestarg(newGoalinfos), Simplifierresult(newGlobused))

      }  else if (solverResult.status == ReturnStatus.Inconsistent)  {
        val usedLemnames : Set[KIVLemmaName] = solverResult.usedLemmas.filterType[KIVLemmaName]
        println("SMT rule: Specification constains inconsistent lemmas " + usedLemnames)
        fail

      }  else if (solverResult.status == ReturnStatus.Unknown)  {
        println("SMT rule: unknown")

        if (tryModel)  {
          println("SMT rule: unknown, trying to find model")

          // This second run drops the debug file and adds AssumeSatisfiable to search for a model.
          // A found model is shown through show_info_fail, and the rule fails either way.
          val satResult = algo.checkValidity(solverna, holSeq, proofname, cyclicLemmas,
            None, options + RuntimeOptions.AssumeSatisfiable, timeout)

          if (satResult._2.status == ReturnStatus.Counterexample && satResult._2.model.isDefined)  {
            println("SMT rule: found model")
            show_info_fail("Counterexample found:\n\n" + satResult._2.model.get.toString())
          }  else  {
            println("SMT rule: no model found")
          }
        }

        fail

      }  else if (solverResult.status == ReturnStatus.Timeout)  {
        println("SMT rule: timeout")
        fail

      }  else if (solverResult.status == ReturnStatus.Counterexample)  {
        if (tryModel)  {
          println("SMT rule: counterexample, trying to find model")

          // This is the same model search as in the unknown case. Without tryModel the
          // counterexample is only logged.
          val satResult = algo.checkValidity(solverna, holSeq, proofname, cyclicLemmas,
            None, options + RuntimeOptions.AssumeSatisfiable, timeout)

          if (satResult._2.status == ReturnStatus.Counterexample && satResult._2.model.isDefined)  {
            println("SMT rule: found model")
            show_info_fail("Counterexample found:\n\n" + satResult._2.model.get.toString())
          }  else  {
            println("SMT rule: no model found")
          }
        }  else  {
          println("SMT rule: counterexample")
        }

        fail

      } else throw Usererror(List(result.toString))

    } catch {
      // KIVErrors are passed on, anything else becomes a Usererror.
      case e: kiv.util.KIVError => throw e;

      // Non-KIV throwables are wrapped as a Usererror with the original as the cause.
      case e1: Throwable => {
        throw Usererror(List(e1.toString), e1)
      }
    }
  }

  /**
   * A lemma from the current unit is looked up in its own base. Any other lemma is looked up by
   * specification name and then by instance name. Each get throws if a name is not found.
   */
  private def findLemma(lemma: KIVLemmaName, devinfo: Devinfo): Seq = {
   val lemmas: List[Lemmainfo0] = if(lemma.specname == devinfo.devinfounitname.name) {
      devinfo.rbas.thelemmas }
   else {
      devinfo.devinfospecbases.find(p => p.speclbname == lemma.specname).get.speclbbases.find (p => p.instlbname == lemma.instname).get.instlbbase.thelemmas }
    lemmas.find(p => p.lemmaname == lemma.lemmaname).get.lemmagoal.goalseq
  }

}

object Rule {

  /** Finds the names of the lemmas reached transitively from the
    * given proof lemma over lemma dependencies. */
  def cyclicLemmas(proofLemmaName: String, allLemmas: List[Lemmainfo0], specname: String): List[String] = {
    val topbaseinfo = new LemmainfoList(allLemmas)
    val transitiveDependencies = topbaseinfo.all_transby_lemmas(List(proofLemmaName))
    transitiveDependencies
  }

}
