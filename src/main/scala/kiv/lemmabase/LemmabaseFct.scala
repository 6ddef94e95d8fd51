/*
 * Holds queries and updates over a `Lemmabase`'s lemma list and its `extralemmabase`. Each update
 * returns a new base through `copy` rather than altering this one. Dependency edges are taken only
 * from weakly valid lemmas. These edges feed the hierarchy maps, the topological sort and the
 * transitive-proof check. Some steps use `orl` to return the base unchanged when they fail.
 */
package kiv.lemmabase

import kiv.kivstate.Options
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util._

import scala.collection.mutable.HashMap

trait LemmabaseFctLemmabase {
  this: Lemmabase =>

  def users_of(lem_name : String) : List[Lemmainfo0] =
	  // Only direct users are found here, and validity is ignored.
	  thelemmas.filter(x => x.usedlemmas.contains(lem_name))
  
  def make_invalid(lem_name : String, v : Validstate) : Lemmabase =
    // `adjoin` adds `v` to the validity states of the named lemma only; all other entries pass
    // through unchanged.
    copy(thelemmas = thelemmas.map((x => if (lem_name == x.lemmaname) x.copy(validity = adjoin(v, x.validity)) else x)))

  def remove_trees_from_base : Lemmabase = orl (copy(thelemmas = thelemmas.remove_trees_h(false)), this)

  /**
   * The order is axioms first, then lemmas that must be proved, then the rest sorted by name. For
   * example, `[b, A(axiom), c(must prove), a]` becomes `[A, c, a, b]`.
   */
  def sort_lemmas_base(options : Options): Lemmabase = if (options.dontsorttheoremsinbasep) this else {
    val lems = thelemmas
    val axs = lems.filter(_.is_axiom)
    val pos = lems.filter(_.mustbeprovedp)
    val rest = lems.filterNot(x => x.is_axiom || x.mustbeprovedp)
    val s_rest = rest.sort_lemmas_by_name
    copy(thelemmas = axs:::pos:::s_rest)
  }

  def all_features_base : List[String] =
    thelemmas.foldLeft(List[String]())((res, linfo) => detunion(res, linfo.simpfeatures))

  def convert_linfo_from_axiom_to_theorem_in_base(lem_name : String) : Lemmabase = {
    val new_lems = thelemmas.map(linfo => if (lem_name == linfo.lemmaname) linfo.convert_linfo_from_axiom_to_theorem else linfo)
    // Setting `savelemmasp` makes `base_needs_savep` report true.
    copy(thelemmas = new_lems, savelemmasp = true)
  }

  def compute_lemma_hierarchy : (HashMap[String, List[String]], HashMap[String, List[String]]) = {
    val gra = thelemmas.map(linfo => (linfo.lemmaname, if (linfo.weakvalidp) linfo.usedlemmas else List[String]()))
    HashFct.graph_hierarchy(gra)
  }

  def lemma_dependency : (List[String], List[(String, String)]) = {
    val gra = thelemmas.map(linfo => (linfo.lemmaname, if (linfo.weakvalidp) linfo.usedlemmas else List[String]()))
    // Each entry becomes (user, used) pairs. For example, `("x", List("y","z"))` gives `("x","y")`
    // and `("x","z")`.
    val pali = FlatMap((x : (String, List[String])) => x._2.map(y => (x._1, y)), gra)
    val res = TopsortFct.topsort_abort(pali)
    res
  }

  // proved lemmas whose transitive uses contain no unproved lemma
  def all_trans_proved_hierarchy[A](lem_hier : (HashMap[String, List[String]], A)) : List[String] = {
    // A lemma counts as proved when it is strongly valid and is either an axiom or proved.
    val (provedlems, unprovedlems) = thelemmas.partition(linfo => linfo.strongvalidp && (linfo.is_axiom || linfo.provedp))
    val proved_lems = provedlems.map(_.lemmaname)
    val unproved_lems = unprovedlems.map(_.lemmaname)
    proved_lems.filter(p_lem => disjoint(LemmainfoFct.trans_uses_hierarchy(p_lem, lem_hier), unproved_lems))
  }

  def base_needs_savep : Boolean = savelemmasp || !modifiedlemmas.isEmpty || !addedlemmas.isEmpty


  def get_specheuinfo_base : Extralemmabase = extralemmabase.get_specheuinfo_extralemmabase

  def set_specheuinfo_base(spec_heu : Extralemmabase) : Lemmabase = {
    val x1 = extralemmabase
    // Whatever shape `extralemmabase` has, it is turned into a plain list first.
    val xs = if (x1.extralemmabaselistp) x1.extralemmabaselist
             else if (x1.noextralemmabasep) List()
             else List(x1)
    // The new heuristic info goes first and replaces any existing heuristic-info entries.
    copy(extralemmabase = Extralemmabaselist(spec_heu :: xs.filterNot(_.specheuinfop)))
  }

  def merge_lemmabase(new_base : Lemmabase) : Lemmabase =
    orl (
      { val mod_lem_names = detunion(addedlemmas, modifiedlemmas)
        val mod_lems = thelemmas.get_some_lemmas(mod_lem_names)
        val new_lems = new_base.thelemmas.merge_lemmas_h(mod_lem_names, mod_lems)
        copy (thelemmas = new_lems, extralemmabase = extralemmabase.merge_extralemmabase(new_base.extralemmabase))
        },
      this)
}
