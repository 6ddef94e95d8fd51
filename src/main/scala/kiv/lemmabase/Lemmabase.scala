package kiv.lemmabase

import kiv.command.{ForwardLemmabase, HtmlLemmabase}
import kiv.fileio.Directory
import kiv.gui.EditLemmabase
import kiv.project.{ModreloadLemmabase, ReloadLemmabase, ReloadUnitLemmabase}
import kiv.util.{KivType, StatisticLemmabase}

/**
 * The theorem base of a unit: its lemmas, the directory they are saved in, and what changed since
 * the last save.
 */
case class Lemmabase(thelemmas: List[Lemmainfo0],
                     lemmadir: Directory,
                     extralemmabase: Extralemmabase,
                     addedlemmas: List[String],
                     modifiedlemmas: List[String],
                     savelemmasp: Boolean,
                     basemodifiedp: Boolean)
  extends KivType with AddLemmaLemmabase with DetectCycleLemmabase with LemmabaseFctLemmabase with RulesLemmabase with SaveLemmabase with ChangeLemmabase
    with StatisticLemmabase with EditLemmabase with ReloadLemmabase with ModreloadLemmabase
    with ReloadUnitLemmabase with HtmlLemmabase with ForwardLemmabase {

  /** The lemmas whose goal is a sequent. */
  def theseqlemmas: List[Lemmainfo0] = thelemmas.filter(_.lemmagoal.seqgoalp)

  def mapBase(f: Lemmainfo0 => Lemmainfo0): Lemmabase = copy(thelemmas = thelemmas.map(f))
  def flatMapBase(f: Lemmainfo0 => List[Lemmainfo0]): Lemmabase = copy(thelemmas = thelemmas.flatMap(f))

  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv) = pe.prep_rawstring("** LEMMABASE **", pos)
}

object Lemmabase {
  /** A base without lemmas and without directory. */
  val default_lemmabase: Lemmabase = Lemmabase(Nil, null, Noextralemmabase, Nil, Nil, false, false)
}
