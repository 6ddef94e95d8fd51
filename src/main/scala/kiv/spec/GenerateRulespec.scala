package kiv.spec

import kiv.signature.{Csignature, DefNewSig, GlobalSig, Signature}
import kiv.util.Primitive._
import kiv.parser.PreSignature
import kiv.printer.Prettyprint._
import kiv.proof.TreeConstrs
import kiv.expr._
import kiv.spec.CheckEnrGenDataspec.check_enrichedspec
import kiv.util.HashFct.hashtableadjoin
import kiv.util.MoreStringFct._
import kiv.util.ListFct._
import kiv.util.Typeerror

import scala.collection.mutable.HashMap

object GenerateRulespec {

  type PatSubst = List[(Expr, List[(Xov, Expr)])]

  def generate_rulespec_axioms(usedSpecList: List[Spec], theorems: List[Theorem], ruleoplist: List[Op]):
    (List[Theorem], List[Xov]) = new AxiomGenerator(usedSpecList, theorems, ruleoplist).generateAxioms;

  class AxiomGenerator(private val usedSpecList: List[Spec], private val theorems: List[Theorem], private val ruleoplist: List[Op]) {

    val specvars = detunionmap_eq((_:Spec).specvars, usedSpecList)
    var newVars:List[Xov] = Nil

    // wandelt Nat-Ausdruck der Form S(... S(c) ...) in NumeralOp(c+n) um, sofern c ein NumInt ist. Ansonsten wird versucht
    // einen Ausdruck der Form x + n zu erzeugen.
    private def tryCompressNat(e: Expr) : Expr = {
      if (e.app) {
        // Only a succ application at the nat type is folded, and the type is compared by
        // reference. For example, S(S(0)) becomes the numeral 2, and S(S(S(x))) becomes x + 1,
        // then x + 2, then x + 3.
        if ((e.typ eq GlobalSig.nat_type) && e.fct == GlobalSig.nat_succ_op) { // (1)
          val rec = tryCompressNat(e.termlist(0))

          // This relies on every nat_add_op term built here having a numeral as its second
          // argument, which the assert checks.
          if (rec.app && rec.fct == GlobalSig.nat_add_op) { // (2)
            assert(rec.termlist(1).numintp)
            Ap(rec.fct, List(rec.termlist(0), incNumInt(rec.termlist(1))))
          }
          else if (rec.numintp) { // (3)
            incNumInt(rec)
          }
          else { // (4)
            Ap(GlobalSig.nat_add_op, List(rec, ExprConstrs.mknumint(1, GlobalSig.nat_type).toInstOp))
          }
        }
        else // (5)
          Ap(e.fct, e.termlist.map(tryCompressNat))
      }
      else if (e.exp) // (6)
        Ex(e.vl, tryCompressNat(e.fma))
      else // (7)
        e
    }

    // wandelt Numeralop(c) in Nat- Ausdruck um
    private def tryDecompressNat(e: Expr) : Expr = {
      if ((e.typ eq GlobalSig.nat_type) && e.app && e.fct == GlobalSig.nat_add_op) { // (1)
        assert(e.termlist(1).numintp)
        // This peels one successor off per recursion: x + 2 becomes S(x + 1), then S(S(x + 0)),
        // then S(S(x)).
        if (e.termlist(1).numint > 0) { // (2)
          val rec = tryDecompressNat(Ap(GlobalSig.nat_add_op, List(e.termlist(0), decNumInt(e.termlist(1)))))
          Ap(GlobalSig.nat_succ_op, List(rec))
        }
        else // (3)
          e.termlist(0)
      }
      else if ((e.typ eq GlobalSig.nat_type) && e.numintp) {
        // A positive numeral n becomes S applied to the numeral n - 1, and zero stays as it is.
        if (e.numint > 0) // (4)
          Ap(GlobalSig.nat_succ_op, List(tryDecompressNat(decNumInt(e))))
        else // (5)
          e
      }
      else if (e.app) // (6)
        Ap(e.fct, e.termlist.map(tryDecompressNat))
      else
        e
    }

    private def incNumInt (e : Expr) : Expr = {
      assert(e.numintp)
      ExprConstrs.mknumint(e.numint + 1, e.typ).toInstOp
    }

    private def decNumInt (e: Expr) : Expr = {
      // Callers check numint > 0 before calling, so the assert holds.
      assert(e.numintp && e.numint > 0)
      ExprConstrs.mknumint(e.numint - 1, e.typ).toInstOp
    }

    def generateAxioms : (List[Theorem], List[Xov]) = {
      val mm0 = new HashMap[Op, List[Theorem]]
      // Every theorem is filed under the ruleop of its conclusion. checkRuleOp throws when no
      // listed ruleop matches.
      theorems.foreach(theorem => hashtableadjoin(checkRuleOp(theorem), theorem, mm0))

      // sort by the name of the operator
      val mm = mm0.toList.sortWith((pa1, pa2) => pa1._1.opsym.name < pa2._1.opsym.name)

      // ruleop = ruleop for which the rulespec is being made
      (mm.flatMap(ruleOp_thms => {
        val ruleop=ruleOp_thms._1
        val list = ruleOp_thms._2

        //extract parameters from the conclusions of the rules
        val args=list.map(_.theoremseq.suc.head.asInstanceOf[PExpr].termlist.map(tryDecompressNat)).zip(list.map(Some(_)))


        // The arguments were decompressed so that numerals appear as succ terms and can be matched
        // against generated-by constructors. Each rule is tagged Some(theorem).
        val patterns=computePatternList(args)
        val exprlists=patterns.map(_._1.map(_._1))
        // distinct keeps the order of first occurrence. Each distinct argument list yields exactly
        // one axiom.
        val distexprlists=exprlists.distinct
        val groupedPatterns=distexprlists.map(cdl => (cdl, Filter2((exprlist: List[Expr], pattern: (PatSubst, Option[Theorem])) => exprlist == cdl, exprlists, patterns)._2))

        // and create the rulespec axioms
        var cnt = 0
        groupedPatterns.map(patternGroup => {
          // cnt counts every group, so a fallback name like op3 follows the group's position even
          // when other groups use theorem names.
          cnt += 1

          val (patternList:List[Expr], pattern: List[(PatSubst,Option[Theorem])]) = patternGroup
          val theos = pattern.flatMap(_._2).map(_.theoremname)
          // The name comes from the first covering rule with a non-empty name, otherwise from the
          // op name plus cnt.
          val nameString = string_to_asciistring(theos.find(_.nonEmpty).getOrElse(ruleop.opsym.name + cnt))

          // no rule covers this pattern -> the ruleop is false here
          if (pattern(0)._2.isEmpty)
            // Only the first entry decides coverage. For a group without a rule, the ruleop on
            // this pattern is equivalent to false.
            Theorem(nameString, TreeConstrs.mkseq(Nil, List(Exprfuns.mkequiv(ExprConstrs.OpAp(ruleop, patternList), GlobalSig.false_op))), List("s", "ls"), "")
          // pattern covered by rules
          else {

            val parts=pattern.map(pat => {
              val antecedent=pat._2.get.theoremseq.ant
              // substs maps fresh pattern variables to the rule's original argument terms.
              val substs=pat._1.flatMap(_._2).distinct

              // in substs steht, wie die Variablen ersetzt wurden
              //substs sind alle moeglichen Substs.
              val replSubsts = List[(Xov, Xov)]()

              // repldAntecedent ist der Antecedent mit ersetzten Variablen, existSubsts sind die Ersetzungen, die nicht im Antecedent gemacht wurden
              val (repldAntecedent: Expr, existSubsts) =
                if (!antecedent.isEmpty) {
                  val existSubsts = substs
                  (antecedent(0).asInstanceOf[SubstReplExpr].replace(replSubsts.map(_._2), replSubsts.map(_._1), true), existSubsts)
                } else
                  (GlobalSig.true_op, substs)
              if (!existSubsts.isEmpty) {
                // falls noch Substitutionen uebrig sind, muessen diese mit einem Existenzquantor abgebunden werden
                val equivs = existSubsts.map(subst => Exprfuns.mkeq(subst._1, subst._2))
                // Example: a rule p(S(y)) under the pattern variable x1 gives the part ∃ y. x1 =
                // S(y) ∧ antecedent.
                val frees_in_close = FreeVars.free_exprlist(snds(existSubsts))
                val ax = FormulaFct.mkrawconjunction(equivs ++ List(repldAntecedent))
                // No quantifier is added when the substituted terms have no free variables.
                if (frees_in_close.isEmpty) ax else Ex(frees_in_close.distinct, ax)
              } else repldAntecedent
              })

            // Compressing happens after the parts are built, so the axioms show numerals and x + n
            // again.
            val natCompressedParts = parts.map(tryCompressNat)

            val natCompressedPatterns = patternList.map(tryCompressNat)

            // The ruleop holds on the pattern iff the part of one of the covering rules holds.
            val rule = Exprfuns.mkequiv(ExprConstrs.OpAp(ruleop, natCompressedPatterns), FormulaFct.mkrawdisjunction(natCompressedParts))

            Theorem(nameString, TreeConstrs.mkseq(Nil, List(rule)), List("s", "ls"), "")
          }
        })
      }), newVars)
    }

    // splits the argument lists of the rules position by position into patterns; each result carries the
    // substitutions of its pattern and the rule covering it (None if no rule covers it)
    private def computePatternList(rules: List[(List[Expr], Option[Theorem])]): List[(PatSubst, Option[Theorem])] = rules(0)._1 match {
      // With no positions left, each rule starts with an empty pattern and keeps its theorem.
      // rules(0) requires a non-empty rule list, and every argument list must be as long as the
      // first one.
      case Nil =>
        rules.map(x => x._2).map(x => (List[(Expr, List[(Xov, Expr)])](), x))
      case arg :: _ =>
        // The remaining positions are solved first, and this position is prepended to their
        // patterns.
        val subResult = computePatternList(rules.map(t => (t._1.tail, t._2)))

        // ist in mindestens einer der Regeln auf erster Stelle eine Variable
        val varPattern = rules.find(_._1(0).xovp).map(_._1(0))

        // A variable anywhere in this column prevents a case split. One fresh headVar stands for
        // the whole column, and each rule records headVar -> its own argument.
        if (varPattern.isDefined) {
          val someVar = varPattern.get.asInstanceOf[Xov]

          // alle Variablen, die nicht mehr benutzt werden duerfen, da sie schon in einer Substitution vorkommen
          val forbs = {

            // The fresh variable must avoid these names so that the later equations and the
            // ∃-binding do not capture rule variables.
            val forbiddens = for {
              rule <- rules

              subRes <- subResult
              if rule._2 == subRes._2
            } yield {
              if (subRes._2.isDefined)
              // falls die Regel aus der Voraussetzung stammt, in der oben der passende Parametersatz gefunden wurde,
              // sind alle Variablen in der Voraussetzung verboten
                subRes._2.get.theoremseq.vars
              else
              // ansonsten reichen die in den Subst.en vorkommenden Variablen
                detunionmap_eq((_: Expr).vars, subRes._1.map(_._1))
            }

            // Ausserdem sind alle Variablen verboten, die schon substituiert werden
            val substVars = subResult.flatMap(_._1).flatMap(_._2).map(_._1)
            substVars ++ forbiddens.flatten
          }

          val headVar = DefNewSig.new_xov_list(List(someVar), forbs, forbs, true).head
          // newVars gathers every fresh variable, and mkrulespec adds them to the signature.
          newVars ::= headVar // save headVar for later use in rulespec

          for {
            rule <- rules
            subRes <- subResult
            if rule._2 == subRes._2
          } yield ((headVar, List((headVar, rule._1(0)))) :: subRes._1, subRes._2)
        }
        else {

          // Rows no rule covers get a fresh variable in this column, since nothing constrains
          // them.
          val noneMatches = for {
            subRes <- subResult
            if subRes._2.isEmpty // suche alle Subresultate mit leerem Theorem
          } yield {
            val sort = rules.head._1.head.asInstanceOf[ExprorPatExpr].typ

            val newVar = Variables.get_new_var_for_type(sort, false, specvars, Nil, true)
            newVars ::= newVar // save newVar for later use in rulespec

            ((newVar, List[(Xov, Expr)]()) :: subRes._1, subRes._2)
          }

          // Otherwise the column is split by the constructors of its generated-by clause. Without
          // such a clause a Typeerror is raised.
          val optgen = findGen(arg)
          if (optgen.isEmpty)
            throw Typeerror(List("Could not find generatedby clause for " + arg))
          val gen = optgen.get

          val constMatches: List[(PatSubst, Option[Theorem])] = {
            for {
              con <- gen.genconstlist
              subcase <- {
                // A constant constructor no rule uses yields one uncovered row: the constant
                // followed by fresh variables for the remaining positions. Their types come from
                // subResult(0), which must be non-empty.
                val matchedRules = rules.filter(_._1(0) == con.toInstOp)
                if (matchedRules.isEmpty) {

                  val types = subResult(0)._1.map(x => x._1.asInstanceOf[ExprorPatExpr].typ)
                  val vars = Variables.get_new_vars_for_types(types, types.map(_ => false), specvars, Nil, true)

                  newVars ++= vars //save vars for later use in rulespec

                  List((((con.toInstOp, Nil) :: vars.map((_, Nil))), None))
                }
                else
                  for {
                    subRes <- subResult
                    app <- matchedRules
                    if subRes._2 == app._2
                  } yield ((con.toInstOp, List[(Xov, Expr)]()) :: subRes._1, subRes._2)
              }
            } yield subcase
          }

          val fctMatches: List[(PatSubst, Option[Theorem])] = {

            for {
              con <- gen.genfctlist

              subcase <- {
                // Only applications of an instantiated op whose underlying op is this constructor
                // match.
                val matchedRules = rules.filter(t => t._1(0).app && t._1(0).fct.instopp && t._1(0).fct.rawop == con)
                
                if (matchedRules.isEmpty) {

                  val argtypes = con.typ.typelist
                  val types = argtypes ++ subResult(0)._1.map(x => x._1.asInstanceOf[ExprorPatExpr].typ)
                  val vars = Variables.get_new_vars_for_types(types, types.map(_ => false), specvars, Nil, true)

                  newVars ++= vars //save vars for later use in rulespec

                  List((((ExprConstrs.OpAp(con, vars.take(argtypes.length)), Nil) :: vars.drop(argtypes.length).map((_, Nil))), None))
                }
                else {
                  // finde alle Teilregeln, auf die die Regel faellt und sammle die Parameter-Listen op (X11, ... X1n), (X21, ... X2n), ...
                  val extractedParams =
                    for {
                      res2 <- matchedRules
                    } yield (res2._1(0).asInstanceOf[PExpr].termlist, res2._2)

                  // wende computePatternList rekursiv auf die Parameterlisten an und fuege das result zu res' zusammen
                  val subSubResult: List[((Expr, List[(Xov, Expr)]), Option[Theorem])] = {
                    // The recursion runs on the constructor's arguments, so nested patterns are
                    // split the same way. They are then rebuilt as con applied to the
                    // sub-patterns.
                    val rawSubSubResult = computePatternList(extractedParams)
                    for {
                      t <- rawSubSubResult
                    } yield ((ExprConstrs.OpAp(con, t._1.map(_._1)), t._1.flatMap(_._2)), t._2)
                  }

                  // res'' ist res' um weitere Nebenbedingungen angereichert:
                  val appends = for {
                    // A sub-pattern is attached only to rows belonging to the same rule.
                    subRes <- subResult
                    subsub <- subSubResult
                    if subRes._2 == subsub._2
                    if subRes._2.isDefined
                  } yield (subsub._1 :: subRes._1, subRes._2)

                  // Sub-patterns no rule covers are padded with fresh variables for the remaining
                  // positions.
                  val newMatches = for {
                    subsub <- subSubResult
                    if subsub._2.isEmpty
                  } yield {
                    val types = subResult.head._1.map(_._1.typ)

                    val vars = Variables.get_new_vars_for_types(types, types.map(_ => false), specvars, Nil, true)

                    newVars ++= vars //save vars for later use in rulespec
                    (subsub._1 :: vars.map((_, Nil)), None)
                  }
                  val res = appends ++ newMatches
                  res
                }
              }
            } yield subcase
          }

          noneMatches ++ constMatches ++ fctMatches
        }
    }

    private def findGen(e: Expr): Option[Gen] = {
      def matchesGen(gen: Gen): Boolean = e match {
        case xov: Xov => xov.typ match {
          // A variable matches a clause generating its type constructor, and numerals match by
          // their sort. The first clause in usedSpecList order wins.
          case TyAp(tyco, _) => gen.gensortlist.contains(tyco)
          case _ => false
        }
        case Ap(InstOp(op: Op, _), _) => gen.genfctlist.contains(op)
        case InstOp(op: Op, _) => gen.genconstlist.contains(op)
        case InstOp(_: Numint, t) => gen.gensortlist.contains(t)
        case InstOp(_: Numstring, t) => gen.gensortlist.contains(t)
        case _ => false
      }

      val gens = usedSpecList.flatMap(_.specgens)

      gens.find(matchesGen)
    }

    private def checkRuleOp(t: Theorem): Op = {
      // Exactly one succedent is required, so zero conclusions also throws.
      if (t.theoremseq.suc.length != 1) throw new IllegalArgumentException("Rule with more than one conclusion found")

      if (!t.theoremseq.suc.head.app || !t.theoremseq.suc.head.fct.instopp)
        println("Expr " + t + " is no Ap")

      val applicableRuleOp = ruleoplist.find(_ == t.theoremseq.suc.head.fct.rawop)

      if(applicableRuleOp.isEmpty) println(pp(t.theoremseq.suc.head.fct) + " is no ruleop")

      // get throws NoSuchElementException after the message when the op is not in ruleoplist.
      applicableRuleOp.get
    }

    private def sortToSpec(s : Type) : Spec = {
      if(!s.sortp)
        throw new IllegalArgumentException(pp(s) + " can not be resolved to a spec")

      val res = usedSpecList.find(_ == s)
      if(res.isEmpty)
        throw new Exception("No spec defining " + s + " found in usedSpecs")
      res.get
    }
  }

  def makerulespec(specname: String, used: List[Spec], csignature: Csignature, rulelist: List[Theorem], speccomment: String, presignature: Option[PreSignature] = None): Spec = {
    mkrulespec(specname, used, csignature.prdcommentlist, csignature.varcommentlist, rulelist, speccomment, presignature)
  }

  def mkrulespec(specname: String, speclist: List[Spec], ruleopcommentlist: List[(Op, String)], varcommentlist: List[(Xov, String)], rulelist: List[Theorem], speccomment: String, presignature: Option[PreSignature] = None): RuleSpec5 = {

    val prds=fsts(ruleopcommentlist)
    val vars=(fsts(varcommentlist))

    // generate the axioms for the rulespec and fetch new variables introduced there
    val (axioms_rulespec1, newvars1) = generate_rulespec_axioms(speclist, rulelist, prds)

    // merge the variables already present in the input with the new ones
    val allvars=(vars ++ newvars1).distinct

    // create a signature with the ruleops and our complete list of variables
    val newSig = Signature(Nil, prds, Nil, allvars, Nil)

    // check the rulespec for errors
    val msgs = check_enrichedspec(speclist, newSig, Nil, axioms_rulespec1, Nil, Nil, presignature)

    //if there were errors, throw them
    if (!msgs.isEmpty) {
      // The spec is only assembled once the generated axioms and signature pass the check.
      throw new Typeerror(msgs)
    }

    // go ahead if no error messages
    val specparamsorts_rulespec=detunionmap_eq((_: Spec).specparamsorts, speclist)
    // New variables enter the parameter signature only if their type is a parameter sort.
    val specparamsignature=Signature(specparamsorts_rulespec, detunionmap_eq((_: Spec).specparamops, speclist),
      detunionmap_eq((_: Spec).specparamprocs, speclist),
      detunion_eq(detunionmap_eq((_: Spec).specparamvars, speclist), allvars.filter(v => specparamsorts_rulespec.contains(v.typ))),
      detunionmap_eq((_: Spec).specparampops, speclist))
    val specparamaxioms=detunionmap((_: Spec).specparamaxioms, speclist)
    val specparamdecls=detunionmap((_: Spec).specparamdecls, speclist)
    val specsignature=Signature(detunionmap_eq((_: Spec).specsorts, speclist), detunionmap_eq((_: Spec).specops, speclist),
      detunionmap_eq((_: Spec).specprocs, speclist),
      detunion_eq(allvars, detunionmap_eq((_: Spec).specvars, speclist)),
      detunionmap_eq((_: Spec).specpops, speclist))
    // The axioms are the generated sequents plus the parameter axioms of the used specs.
    val specaxioms=detunion(axioms_rulespec1.map(_.theoremseq), specparamaxioms)
    val specdecls=detunionmap((_: Spec).specdecls, speclist)

    val annotations = kiv.prog.SpecAssertions.annotations_speclist(speclist)
    val speclabels=kiv.prog.SpecAssertions.labvars_speclist(speclist)
    val availablesubmachines=speclist.flatMap(_.availablesubmachines)

    RuleSpec5(specname, speclist, availablesubmachines, ruleopcommentlist, varcommentlist, rulelist, speccomment, axioms_rulespec1,
      specparamsignature, specparamaxioms, specparamdecls,
      specsignature, detunionmap((_: Spec).specgens, speclist), specaxioms, specdecls, speclabels, annotations)
  }
}
