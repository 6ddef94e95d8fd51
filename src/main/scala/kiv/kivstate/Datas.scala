package kiv.kivstate

import kiv.expr.{NumOp, Op, Type}
import kiv.fileio.Directory
import kiv.heuristic.{Cutrule, Elimrule, PatternEntries}
import kiv.lemmabase.{Lemmagoal, Speclemmabase}
import kiv.project.Unitname
import kiv.proof.Seq
import kiv.signature.Sigentry
import kiv.simplifier.{Datasimpstuff, RewriteLemmaEntry, SeqWithFeatures, UnfoldLemmaEntry}
import kiv.smt.Algorithm
import kiv.spec.{AnyDefOp, Spec}
import kiv.util.KivType

import scala.collection.mutable.{HashMap, HashSet}

/**
 * The data of the unit a proof works in: its specification (for a module the implementation),
 * module data, name and directory, the lemma bases of the used specifications (and the
 * specification, instance and name of their lemmas by goal), their primitive temporal logic lemmas, the simplifier data with the current global and local simplifier and
 * forward rules, the less predicates, elimination and cut rules, the unfold and rewrite lemmas,
 * the hierarchy of defined operations (uses, users), the patterns, the configs with the hidden
 * simplifier rules, the locks of proved states, the SMT data per solver, and (computed when
 * first needed) the specification of each operation.
 */
case class Datas(dataspec: Spec,
                 datadata: Datadata,
                 modulename: String,
                 moduledirectory: Directory,
                 speclemmabases: List[Speclemmabase],
                 dataepslemmagoals: HashMap[Lemmagoal, (String, String, String)],
                 datalemmas: List[kiv.tl.Primtlrule[kiv.tl.Tlseq, kiv.tl.Tlseq, kiv.tl.Param.InstandRXvl]],
                 datasimp: Datasimpstuff,
                 datacurrentsimps: List[SeqWithFeatures],
                 datacurrentforwards: List[Seq],
                 datacurrentlocsimps: List[SeqWithFeatures],
                 datacurrentlocforwards: List[Seq],
                 datalesspreds: List[Op],
                 elimrulelist: List[Elimrule],
                 datacutrules: List[(Type, List[Cutrule])],
                 unfoldlemmas: HashMap[(AnyDefOp, Int), UnfoldLemmaEntry],
                 rewritelemmas: HashMap[Sigentry, List[RewriteLemmaEntry]],
                 defophierarchy: (HashMap[AnyDefOp, HashSet[AnyDefOp]], HashMap[AnyDefOp, HashSet[AnyDefOp]]),
                 patternentries: PatternEntries,
                 dataconfigs: List[(String, List[List[String]])],
                 hiddensimprules: List[List[String]],
                 provedstatelocks: List[(String, List[List[Unitname]])],
                 smtdata: List[(String, Algorithm)],
                 datasiginfo: List[(NumOp, String)]) extends KivType
