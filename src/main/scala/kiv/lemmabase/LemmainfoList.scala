package kiv.lemmabase

import kiv.command.CheckProofsLemmainfoList
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.printer.Prettyprint.xformat
import kiv.proof.{Proofinfo, Seq, Tree}
import kiv.util.Basicfuns.{fail, show_info}
import scala.language.implicitConversions

/** Operations on the lemma list of a base; a List[Lemmainfo0] converts to it implicitly. */
case class LemmainfoList(lemmainfolist: List[Lemmainfo0]) extends CheckProofsLemmainfoList {

  def lemmanames: List[String] = lemmainfolist.map(_.lemmaname)

  def lemma_name_exists(name: String): Boolean = lemmainfolist.exists(_.lemmaname == name)

  /** The lemma of that name; fails if there is none. */
  def get_lemma(name: String): Lemmainfo0 = lemmainfolist.find(_.lemmaname == name).getOrElse(throw fail)

  /** The lemmas with the given names, in the order of the names; unknown names are skipped. */
  def get_some_lemmas(names: List[String]): List[Lemmainfo0] =
    names.flatMap(na => lemmainfolist.find(_.lemmaname == na))

  def lemma_seq_exists(seq: Seq): Boolean =
    lemmainfolist.exists(li => li.lemmagoal.seqgoalp && li.lemmagoal.goalseq == seq)

  /** The lemma whose sequent is seq; fails if there is none. */
  def find_lemma(seq: Seq): Lemmainfo0 =
    lemmainfolist.find(li => li.lemmagoal.seqgoalp && li.lemmagoal.goalseq == seq).getOrElse(throw fail)

  def sort_lemmas_by_name: List[Lemmainfo0] = lemmainfolist.sortBy(_.lemmaname)

  /**
   * Drops the proof trees held in memory. Trees that are not saved yet are kept unless forcep is
   * set; the same holds for the proof infos.
   */
  def remove_trees_h(forcep: Boolean): List[Lemmainfo0] =
    lemmainfolist.map(li => li.copy(lemmaproofbag = if (forcep || !li.savetreep) None else li.lemmaproofbag,
                                    lemmaproofinfobag = if (forcep || !li.saveinfosp) None else li.lemmaproofinfobag))

  /** Replaces the lemmas named in mod_names by the modified ones; modified lemmas that are new are added at the end. */
  def merge_lemmas_h(mod_names: List[String], mod_lems: List[Lemmainfo0]): List[Lemmainfo0] = {
    val kept = lemmainfolist.map(li => if (mod_names.contains(li.lemmaname)) mod_lems.find(_.lemmaname == li.lemmaname).getOrElse(li) else li)
    kept ::: mod_lems.filterNot(ml => lemmainfolist.exists(_.lemmaname == ml.lemmaname))
  }

  /** Replaces each lemma by the new lemma info of the same name, if there is one. */
  def subst_some_linfos(new_linfos: List[Lemmainfo0]): List[Lemmainfo0] =
    lemmainfolist.map(li => new_linfos.find(_.lemmaname == li.lemmaname).getOrElse(li))

  /** The lemmas split by kind of goal: sequents, generation principles, declarations, well-founded predicates. */
  def divide_linfos_lemmagoal: (List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0]) =
    (lemmainfolist.filter(_.lemmagoal.seqgoalp), lemmainfolist.filter(_.lemmagoal.gengoalp),
     lemmainfolist.filter(_.lemmagoal.declgoalp), lemmainfolist.filter(_.lemmagoal.noethgoalp))

  /** Names of the lemmas whose proof uses one of the named lemmas directly. */
  def directly_usedby_lemmas(names: List[String]): List[String] =
    lemmainfolist.filter(li => li.usedlemmas.exists(names.contains(_))).map(_.lemmaname)

  /** Names of the lemmas whose proof uses one of the named lemmas, directly or through other lemmas. */
  def all_transby_lemmas(names: List[String]): List[String] = {
    var res = List[String]()
    var todo = names
    while (todo.nonEmpty) {
      val users = directly_usedby_lemmas(todo).filterNot(res.contains(_))
      res = res ::: users.distinct
      todo = users.distinct
    }
    res
  }

  def partially_proved_lemmas: List[String] = lemmainfolist.filter(_.partiallyprovedp).map(_.lemmaname)
  def invalid_lemmas: List[String] = lemmainfolist.filterNot(_.strongvalidp).map(_.lemmaname)

  /** Tells the user which of the theorems exist already as lemmas (with the same sequent). */
  def warn_about_existing_lemmas(theorems: List[kiv.spec.Theorem]): Unit = {
    val ex = theorems.flatMap(th => lemmainfolist.find(li => li.lemmagoal.seqgoalp && li.lemmagoal.goalseq == th.theoremseq))
    if (ex.nonEmpty)
      show_info(xformat("The following theorems exist already:~2%~{~A~%~}", ex.map(_.lemmaname)))
  }

  /** Sets or clears the simplifier feature (local or global) of the given lemmas. */
  def mark_simprules(localp: Boolean, setp: Boolean, lems: List[Lemmainfo0]): List[Lemmainfo0] =
    mark_features(if (localp) List("ls") else List("s"),
                  if (localp) kiv.simplifier.SeqWithFeatures.localsimpfeatures else kiv.simplifier.SeqWithFeatures.globalsimpfeatures,
                  setp, lems)

  /** Sets or clears the forward feature (local or global) of the given lemmas. */
  def mark_forwardrules(localp: Boolean, setp: Boolean, lems: List[Lemmainfo0]): List[Lemmainfo0] = {
    val f = if (localp) "localforward" else "forward"
    mark_features(List(f), List(f), setp, lems)
  }

  private def mark_features(toset: List[String], toclear: List[String], setp: Boolean, lems: List[Lemmainfo0]): List[Lemmainfo0] = {
    val names = lems.map(_.lemmaname)
    lemmainfolist.map(li =>
      if (!names.contains(li.lemmaname)) li
      else {
        val feats = lems.find(_.lemmaname == li.lemmaname).get.simpfeatures
        li.copy(simpfeatures = if (setp) (feats ::: toset).distinct else feats.filterNot(toclear.contains(_)))
      })
  }

  /**
   * The cut rules of the lemmas |- phi accepted by is_axiom_cut_seq: phi is cut when an atomic
   * formula of the sequent matches the first atomic formula of phi that contains all free
   * variables of phi. The rules are grouped by the type of the expression to match.
   */
  def gen_cutrules_lemmainfos: List[(kiv.expr.Type, List[kiv.heuristic.Cutrule])] = {
    import kiv.expr.FormulaPattern.{Con, Dis, Equiv, Imp, Neg}
    def atoms(phi: kiv.expr.Expr): List[kiv.expr.Expr] = phi match {
      case Neg(a) => atoms(a)
      case Con(a, b) => atoms(a) ::: atoms(b)
      case Dis(a, b) => atoms(a) ::: atoms(b)
      case Imp(a, b) => atoms(a) ::: atoms(b)
      case Equiv(a, b) => atoms(a) ::: atoms(b)
      case _ => List(phi)
    }
    val rules = lemmainfolist.flatMap { li =>
      if (!li.lemmagoal.seqgoalp || !li.thelemma.is_axiom_cut_seq) Nil
      else {
        val phi = li.thelemma.suc.head
        val fv = phi.free
        atoms(phi).find(a => fv.forall(a.free.contains(_))).map(kiv.heuristic.Cutrule(_, phi)).toList
      }
    }
    val types = rules.map(_.cutcondexpr.typ).distinct
    types.map(ty => (ty, rules.filter(_.cutcondexpr.typ == ty)))
  }

  /** Folds todo_fun over the saved proof infos of the lemmas that have a proof. */
  def iterate_over_proofinfos_h[A](todo_fun: (Proofinfo, A, Lemmainfo0) => A, init_value: A, dir: Directory): A =
    lemmainfolist.filter(li => li.proofexistsp || li.proofstoredp).foldLeft(init_value)((value, li) =>
      todo_fun(Basicfuns.load_proofinfo_til_ok(li.lemmaproofinfobag,
                                               Directory.concdir(dir.truename, li.lemmaname + GlobalFileDirNames.proof_info_string)),
               value, li))

  /** Folds todo_fun over the saved proofs of the lemmas that have a proof. */
  def iterate_over_proofs_h[A](todo_fun: (Tree, A, Lemmainfo0) => A, init_value: A, dir: Directory): A =
    lemmainfolist.filter(li => li.proofexistsp || li.proofstoredp).foldLeft(init_value)((value, li) =>
      todo_fun(Basicfuns.load_proof_til_ok(li.lemmaproofbag,
                                           Directory.concdir(dir.truename, li.lemmaname + GlobalFileDirNames.proof_string)),
               value, li))
}

object LemmainfoList {
  implicit def toLemmainfoList(lemmainfolist: List[Lemmainfo0]): LemmainfoList = new LemmainfoList(lemmainfolist)
}
