/*
 * Finishes the application of a proof rule to a goal. It builds goal infos for the new premises
 * through a caller-supplied update function and checks them against the premises. It may then
 * simplify the new tree, run the predicate test on it, and wrap it with a comment that records the
 * history and the simplifier rules used. UPDATE delegates to update_plus_comment, which calls
 * update_tree and then update_commentandcommenttext, in that order. The lists of rule names sort
 * rules by how simplification and the predicate test treat them.
 */
package kiv.rule

import kiv.simplifier._
import kiv.proof._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.expr._
import kiv.heuristic.{Lheuinfo, Lsimpheuinfo}
import kiv.lemmabase.{Lemmagoal, Seqgoal}
import kiv.smt.{Z3RuleSMT, Z3RuleDebug, Z3RuleQE, CVC4RuleSMT, CVC4RuleDebug, CVC4RuleQE}
import kiv.printer.Prettyprint._
import kiv.kivstate.Systeminfo
import kiv.signature.DefNewSig.consistent
import scala.collection.mutable

/**
 * Holds only stateless values and functions; the only mutable input is the HashMap passed in by
 * callers, and it is only read.
 */
object Update {
  /**
   * Keys of local heuristic infos that comment_localheuinfos drops from a list of (name, info)
   * pairs.
   */
  val remove_lheuinfos_list =
    List("lpredreuseheuinfo",
         "analogy",
         // predicate logic stuff
         "Replay",
         "Reuse",
         "pl-simplify")

  /**
   * Rules after which update_tree skips DL simplification; it checks membership with contains on
   * the rule name.
   */
  val no_dl_simp_list = List("simplifier")

  val unchanged_predtest_simp_list =
    List("case distinction", "induction", "VD induction", "subst equation", "execute loop", "abort left", "all left")

  val no_predtest_no_simp_list =
    List("simplifier", "strong simplifier", "predlogic", "weak predlogic",
         Z3RuleSMT.name, Z3RuleDebug.name, Z3RuleQE.name,
         CVC4RuleSMT.name, CVC4RuleDebug.name, CVC4RuleQE.name)

  val no_predtest_unchanged_simp_list =
    List("while unwind right", "proc omega right", "proc fix right", "while fix right", "forward", "omega right", "omega left", "while unwind left", "proc omega left", "proc fix left", "while fix left",
         "call right", "flatten call right", "switch formula left", "switch formula right", "call left", "flatten call left",
         "loop unwind right", "loop unwind left", "weakening", "rg weakening", "prop simplification", "prop simpl",
         "or left", "or right", "or split left", "or split right", "tl ipar split left", "tl ipar split right",
         "tl ipar right", "tl ipar left", "tl ipar split left", "tl ipar split right",
         "tl nfipar left", "tl nfipar right", "tl nfipar split left", "tl nfipar split right",
         "tl nfipar split left", "tl nfipar split right", "tl while* unwind left", "tl while* unwind right", "tl or* left", "tl or* right",
         "flatten call left", "flatten call right")

  /**
   * Each entry pairs a rule name with an integer; the two values below take these pairs apart into
   * a list of names and a list of numbers.
   */
  val no_predtest_enable_simp_list_and_no =
    List(
         ("if positive left", 1), ("if negative left", 1),
         ("if positive right", 1), ("if negative right", 1),
         ("vardecls right", 1), ("let right", 1),
         ("vardecls left", 1), ("let left", 1),
         ("if right", 2), ("while right", 1), ("if left", 1),
         ("while left", 1), ("abort right", 1),
         ("when left", 1), ("when right", 1),
         ("when split left", 1), ("when split right", 1),
         ("skip call", 0), ("atomic left", 1), ("atomic right", 1),
         ("assert left", 1), ("assert right", 1),
         ("choose left", 2), ("choose right", 2),
         ("rg compound split right", 1),
         ("pex discard right", 1), ("pex focus left", 1),
         ("pall discard right", 1), ("pall focus left", 1))

  val no_predtest_enable_simp_list = fsts(no_predtest_enable_simp_list_and_no)

  val no_predtest_enable_simp_nos = snds(no_predtest_enable_simp_list_and_no)

  val enable_predtest_enable_simp_list =
    List("throw right", "throw left", "try-catch right", "try-catch left", "annotation discard", "annotation right", "annotation left",
         "cut formula", "constructor cut", "apply induction", "apply VD induction", "structural induction", "apply lemma", "apply proof lemma", "apply rewrite lemma",
         "apply program lemma", "tl forall lemma", "apply elim lemma",
         "invariant right", "expand right", "expand left", "loop right", "loop left", "contract call left",
         "split left", "execute while", "choice left", "choice right", "term induction", "split cases",
         "rewrite", "step", "TL", "TL right", "TL left", "unfold", "establish precondition", "establish invariant",
         "execute always", "execute eventually", "decompose", "flip equation",
         "tl call left", "tl call right", "tl nfipar left", "tl nfipar right", "tl await left", "tl await right",
         "tl atomic left", "tl atomic right", "tl assert left", "tl assert right", "tl atomic call", "tl apply atomic lemma",
         "apply rg lemma", "apply ilv rg lemma", "tl while* left",
         "tl while* right", "tl while left", "tl while right", "tl while unwind left", "tl while unwind right",
         "tl if* left", "tl if* right", "tl if* positive left", "tl if* positive right", "tl if* negative left", "tl if* negative right",
         "tl or left", "tl or right", "tl or split right", "tl or split left",
         "tl if left", "tl if right", "tl if positive left", "tl if positive right", "tl if negative left", "tl if negative right",
         "tl let left", "tl let right", "tl let* left", "tl let* right", "tl choose left", "tl choose right", "tl choose* left",
         "tl choose* right", "tl assign left", "tl assign right", "tl skip left", "tl skip right", "tl abort left", "tl abort right",
         "tl forall left", "tl forall right", "tl pstar left", "tl pstar right", "tl or* split right", "tl or* split left",
         "DL to RG", "generalise", "always left", "always right", "eventually left", "eventually right",
         "until left", "until right", "unless left", "unless right", "sustains left", "sustains right", "extract vars", "extract liveness",
         "pex step right", "pex step left", "rg invariant right", "rg annotation cut right",
         "pall focus right", "pex focus left", "pall discard left", "pex discard right",
         "pex step left", "pex step right", "parallel composition right", "reduce equation")

  /**
   * Rule names for the left side, with a companion list for the right side below; each is a plain
   * list of names.
   */
  val enable_predtest_and_simp_if_first_left_is_not_diabox_list =
    List("skip left", "assign left", "while exit left", "tl while exit left", "exists left", "loop exit left")

  val enable_predtest_and_simp_if_first_right_is_not_diabox_list =
    List("skip right", "assign right", "execute call", "while exit right", "tl while exit right",
         "all right", "expand right", "exists right", "split right", "contract call right", "loop exit right", "call right")

  /**
   * Looks up the sequent of a sequent simplifier rule in spec_bases_ht, keyed as a Seqgoal, and
   * rebuilds the rule as a named rule carrying the three strings. If there is no entry, fail
   * aborts the first branch and orl returns c unchanged.
   */
  def add_names_to_csimprules_csimpseq(c : Csimprule, spec_bases_ht : mutable.HashMap[Lemmagoal, (String, String, String)]) : Csimprule =
    orl({
      val seq = c.thecsimpseq
      val nams = spec_bases_ht.getOrElse(new Seqgoal(seq), fail)
      new Csimpnamedseq(nams._1, nams._2, nams._3, seq)}, c)

  /**
   * Same lookup as for sequent rules, but it builds a named forward rule; with no entry it returns
   * c unchanged.
   */
  def add_names_to_csimprules_csimpforward(c : Csimprule, spec_bases_ht : mutable.HashMap[Lemmagoal, (String, String, String)]) : Csimprule =
    orl({
      val seq = c.thecsimpseq
      val nams = spec_bases_ht.getOrElse(new Seqgoal(seq), fail)
      new Csimpnamedforward(nams._1, nams._2, nams._3, seq)}, c)

  /**
   * Dispatches on the kind of rule; rules that are neither sequent nor forward rules pass through
   * untouched, and the order of the list is kept.
   */
  def add_names_to_csimprules_csimps(cs : List[Csimprule], spec_bases_ht : mutable.HashMap[Lemmagoal, (String, String, String)]) : List[Csimprule] =
    cs.map(c => if (c.csimpseqp) add_names_to_csimprules_csimpseq(c, spec_bases_ht)
    else if (c.csimpforwardp) add_names_to_csimprules_csimpforward(c, spec_bases_ht)
    else c)

  /**
   * Only Concretesimprules extras get their rules named; every other proof extra is returned as it
   * was, in place.
   */
  def add_names_to_csimprules(extras : List[Proofextra], spec_bases_ht : mutable.HashMap[Lemmagoal, (String, String, String)]) : List[Proofextra] =
    extras.map(pe => if (pe.concretesimprulesp) new Concretesimprules(add_names_to_csimprules_csimps(pe.theconcretesimprules, spec_bases_ht))
      else pe)

  /**
   * Records the goal number of info, the heuristic and rule names, the rule arguments, the number
   * of new goals and the proof extras used.
   */
  def update_hist(heu_name : String, rule_name : String, info : Goalinfo, rule_args : Rulearg,
                  used_crules : List[Proofextra], new_goals : Int) =
    new History (info.goalno, heu_name, rule_name, rule_args, new_goals, used_crules)

  /**
   * Example: [("Reuse", a), ("foo", b)] gives [("foo", b)], because only "foo" is absent from
   * remove_lheuinfos_list.
   */
  def comment_localheuinfos(lheuinfos : List[(String, Lheuinfo)]) =
    lheuinfos filterNot (x => remove_lheuinfos_list.contains(x._1))

  /**
   * Merges the simplifier rules of every test result into one Concretesimprules extra, puts the
   * other proof extras after it, and builds the goal comment from them.
   */
  def update_commentandcommenttext(heu_name : String, rule_name : String, info : Goalinfo,
                                   rule_args : Rulearg, testreslist : List[Testresult], new_goals : Int,
                                   commenttext : String, options : kiv.kivstate.Options,
                                   sysinfo : Systeminfo) : Comment = {
    // Rules come from both plain and extra simplifier results; any other kind of result adds none.
    val simp_csrules = FlatMap((t_res : Testresult) => if (t_res.simplifierresultp() || t_res.extrasimplifierresultp()) t_res.simpresused
    else Nil, testreslist)
    // Proof extras come either from extra simplifier results or from results that carry proof
    // extras directly.
    val pextras = FlatMap((t_res : Testresult) => if (t_res.extrasimplifierresultp()) t_res.simpresproofextras
    else if (t_res.proofextrasp()) t_res.theproofextras
    else Nil, testreslist)
    val extra_csrules = pextras flatMap ((extra1 : Proofextra) =>
      if (extra1.concretesimprulesp()) extra1.theconcretesimprules else Nil)
    // Concrete simp-rule extras are left out here because their rules are already folded into
    // all_csrules; distinct keeps the first of any duplicates.
    val extra_used = pextras filterNot (_.concretesimprulesp()) distinct
    val all_csrules = (simp_csrules:::extra_csrules) distinct
    // The merged Concretesimprules always comes first, even when all_csrules is empty.
    var extra : List[Proofextra] = new Concretesimprules(all_csrules)::extra_used
    // Naming is optional; the names come from the lemma-goal table in the system data.
    extra = if (options.storenamedsimplifierrulesp) add_names_to_csimprules(extra, sysinfo.sysdatas.dataepslemmagoals) else extra

    // The comment's goal info gets an empty tree path, so the stored info does not point at the
    // old position.
    new Cosicomment(commenttext, update_hist(heu_name, rule_name, info, rule_args, extra, new_goals),
                    info.cosicomment_info.setGoaltreepath(Treepath.empty_treepath), false, Nil)
  }

  /**
   * Returns the possibly rebuilt test result, the simplified tree, the simplifier rules used while
   * simplifying it, the goal infos (lemma goals first) and whether the stop button was pressed
   * during the predicate test.
   */
  def update_tree(rule_name : String, tree : Tree, oldinfo : Goalinfo, nopredtest_prems : Option[List[Int]],
                  infos0 : List[Goalinfo], sysinfo : Systeminfo, base : kiv.lemmabase.Lemmabase, test_res : Testresult) : (Testresult, Tree, List[Csimprule], List[Goalinfo], Boolean) = {
    val datas =sysinfo.sysdatas
    val simpstuff = datas.datasimp
    val options = sysinfo.sysoptions
    // With normal rules off, infos0 is used as given. Otherwise the flags are updated from the
    // premises, and goals whose fromrule is listed in nopredtest_prems get an Lsimpheuinfo with
    // its first component false, keeping their simplifier-heuristic flag.
    val infos = if (!options.usenormalrulesp) infos0
                      else {
                        val infos1 = oldinfo.update_simpheu_and_predtest(infos0, tree.prems, rule_name)
                        if (nopredtest_prems.isEmpty) infos1
                        else infos1 map (x =>
                          if (nopredtest_prems.get.contains(x.fromrule)) {
                            x.set_simpheupredtest_flags(new Lsimpheuinfo(false, x.get_simpheuflag_goalinfo))
                          } else x
                          )
                      }
    // For simplifier results, mk_lemma_tree_plus adds lemma goals for the rules used, and the
    // result is rebuilt from the globally used rules. Any other result leaves the tree alone and
    // adds no lemma goal infos.
    val (mod_tree, lemgoalinfos, mod_testres) =
      if (test_res.simplifierresultp()) {
        val (mtree, ginfos, glob_used) =
          tree.mk_lemma_tree_plus(test_res.simpresused, rule_name, base, sysinfo)
        (mtree, ginfos, new Simplifierresult(glob_used))
      }
      else if (test_res.extrasimplifierresultp()) {
        val (lemtree, lemginfos, glob_used) =
          tree.mk_lemma_tree_plus(test_res.simpresused, rule_name, base, sysinfo)
        (lemtree, lemginfos, new Extrasimplifierresult(glob_used, test_res.simpresproofextras))
      }
      else (tree, Nil, test_res)

    // The starting number is one past the lemma goals, e.g. 3 when two lemma goals exist. When DL
    // simplification is skipped, the lemma goal infos are simply put in front of infos, so both
    // branches return them in the same order.
    val (res1tree, res1used, res1ginfos) =
      if (!no_dl_simp_list.contains(rule_name) && options.usenormalrulesp)
        DLNormalize.dl_simplify_tree_from(lemgoalinfos.length + 1, lemgoalinfos, mod_tree, infos,
                                          simpstuff, options)
      else (mod_tree, Nil, lemgoalinfos:::infos)
    // Rules reported by DL simplification only cause a printed message; the result is still used.
    if (res1used != Nil)
      print_info("", xformat("DL-simplify-tree used some ~\n                                                      simplifier rules: ~2%~A~2%~\n                                                      Please inform a system maintainer!", res1used))

    // The predicate test is skipped when the option disables it or normal rules are off; the stop
    // flag is then false.
    val no_p_test =
        options.nopredtestp || !options.usenormalrulesp

    if (no_p_test) return (mod_testres, res1tree, res1used, res1ginfos, false)

    // The test receives the unmodified old goal info, and the rules it uses are merged with those
    // from DL simplification by detunion.
    val (res2tree, res2used, res2ginfos, stopbuttonpressed) = res1tree.pred_test(oldinfo, res1ginfos, sysinfo, base)

    (mod_testres, res2tree, detunion(res1used, res2used), res2ginfos, stopbuttonpressed)
  }

  /**
   * Only main goals are checked: antmainfmano must equal the number of antecedent formulas and
   * sucmainfmano the number of succedent formulas. For example, 3 antecedent formulas with
   * antmainfmano 2 throw a Typeerror.
   */
  def check_allfmainfos_goalinfo(seq : Seq, ginfo : Goalinfo, pno : Int) = {
    if (ginfo.goaltype == kiv.proof.Maingoaltype) {
      val antlen = seq.ant.length
      val suclen = seq.suc.length
      if (ginfo.antmainfmano != antlen)
        throw Typeerror(List("Internal error: antmainfmano = " + ginfo.antmainfmano + " differs from ant length = " + antlen))
      if (ginfo.sucmainfmano != suclen)
        throw Typeerror(List("Internal error: sucmainfmano = " + ginfo.sucmainfmano + " differs from suc length = " + suclen))
    }
  }

  /**
   * Maps a few heuristic names to the names now recorded in the history; any other name is
   * returned as given.
   */
  def adjust_heuname(oldheuname : String) = oldheuname match
  {
    case "insert program lemma" => "apply program lemma"
    case "insert equation" => "subst equation"
    case "module specific" => "use patterns"
    case "tl insert atomic lemma" => "tl apply atomic lemma"
    case _ => oldheuname
  }

  /* Returns the first application found whose function type does not fit
   * the types of its arguments, if there is one. */
  def get_illegal_subexpr(e: Expr): Option[Expr] = {
    // Leaf cases find nothing; every other case searches its subexpressions in a fixed order and
    // returns the first hit.
    e match {
      case Blocked | Laststep | _ : Varprogexpr | _ : LastExc | _ : InstOp | _ : Xov => None
      // Subterms are searched first (function, then arguments), so the innermost bad application
      // wins. Only when they are fine is this application checked: its function type must list
      // exactly the argument types, e.g. int → bool applied to one int is fine, but applied to a
      // bool it is returned.
      case Ap(fct, termlist) =>
        val funty = fct.typ
        val res1 = tryo(get_illegal_subexpr, fct::termlist)
        if(res1.isDefined) res1
        else if(funty.funtypep && funty.typelist == termlist.map(_.typ)) None else Some(e)
      // For program formulas only the formula and the exception formulas are searched, not the
      // program.
      case Boxe(p, f, e) => tryo(get_illegal_subexpr, f::e.map(_.fma))
      case Diae(p, f, e) => tryo(get_illegal_subexpr, f::e.map(_.fma))
      case Sdiae(_, f, e) => tryo(get_illegal_subexpr, f::e.map(_.fma))
      // Rely, guarantee, invariant, formula and exception formulas are searched in this order.
      case Rgbox0(_, rely, guar, inv, _, f, e) => tryo(get_illegal_subexpr, rely::guar::inv::f::e.map(_.fma))
      case rgdia : Rgdia0 => tryo(get_illegal_subexpr, rgdia.rely::rgdia.guar::rgdia.inv::rgdia.run::rgdia.fma::rgdia.exceptions.map(_.fma))
      // Binders and unary operators just descend into their single body.
      case All(_, f) => get_illegal_subexpr(f)
      case Ex(_, f) => get_illegal_subexpr(f)
      case Alw(f) => get_illegal_subexpr(f)
      case Ev(f) => get_illegal_subexpr(f)
      case Lambda(l, lambdaexpr) => get_illegal_subexpr(lambdaexpr)
      case Star(n) => get_illegal_subexpr(n)
      case Pall(f) => get_illegal_subexpr(f)
      case Pex(f) => get_illegal_subexpr(f)
      case Prime(v) => get_illegal_subexpr(v)
      case Dprime(v) => get_illegal_subexpr(v)
      case Wnx(n) => get_illegal_subexpr(n)
      case Snx(n) => get_illegal_subexpr(n)
      case OldXov(v) => get_illegal_subexpr(v)
      case Numexpr(e) => get_illegal_subexpr(e)
      // Binary temporal operators search the left operand before the right.
      case Tlprefix(f1, f2) => tryo(get_illegal_subexpr, List(f1, f2))
      case Sustains(f1, f2) => tryo(get_illegal_subexpr, List(f1, f2))
      case Until(f1, f2) => tryo(get_illegal_subexpr, List(f1, f2))
      case Unless(f1, f2) => tryo(get_illegal_subexpr, List(f1, f2))
    }
  }

  /**
   * Builds the goal infos, checks them against the premises, then simplifies and tests the tree
   * unless the reduction type is the adjust type. It returns the commented tree, the final goal
   * infos and the stop-button flag.
   */
  def update_plus_comment(heu_name0 : String, rule_result : Ruleresult, old_info : Goalinfo,
                          nopredtest_prems : Option[List[Int]],
                          update_function : (Tree, Goalinfo, Rulerestarg) => List[Goalinfo],
                          sysinfo : Systeminfo, base : kiv.lemmabase.Lemmabase,
                          commenttext : String) : (Tree, List[Goalinfo], Boolean) = {
    // Names are adjusted before they reach the history, so comments use the current heuristic
    // names.
    val heu_name = adjust_heuname(heu_name0)
    val rule_name = rule_result.rulename
    val tree = rule_result.redtree
    val red_type = rule_result.ruleredtype
    val rule_args = rule_result.redrulearg
    val rest = rule_result.redrestarg
    val test_res = rule_result.redtestresult

    // The update function sees an info reset to its initial state and updated for temporal logic,
    // while update_tree later receives the original old_info.
    val moldinfo = old_info.set_initial_goalinfo.update_tl_goalinfo(rule_name, tree.concl_2, rule_args)
    // A failure inside the update function is reported together with the rule name.
    val new_infos1 = orl(update_function(tree, moldinfo, rest),
                         print_error_anyfail(lformat("a fail occurred while calling an ~\n                                                       update-function for ~A.",
                                                     rule_name)))
    val new_goalinfos = GoalinfoFct.update_initial_goalinfos(new_infos1)
    // There must be exactly one goal info per premise, since the checks below pair them up by
    // position.
    if (tree.premno != new_goalinfos.length)
      throw Typeerror("Internal error: " + tree.premno + " premises, but " + new_goalinfos.length +
                      " goalinfos")

    /* sanity checks on the goalinfos returned by update_function: main goals need
     * matching formula numbers and consistent variables. */
    Map3((seq : Seq, ginfo : Goalinfo, pno : Int) => check_allfmainfos_goalinfo(seq, ginfo, pno),
         tree.prems,new_goalinfos,((1 to tree.premno) toList))

    // For main goals, consistent looks for an ill-formed variable among the premise's variables
    // and throws, naming the variable, its type and the premise.
    Map2((prm : Seq, ginfo : Goalinfo) =>
      if (ginfo.goaltype == kiv.proof.Maingoaltype) {
        val opterrxov = consistent(prm.vars, Nil)
        if (opterrxov != None)
          throw Typeerror(List(xformat("Illegal variable ~A : ~A found in premise ~A", opterrxov.get, opterrxov.get.typ, prm)))
      }, tree.prems, new_goalinfos)

    // Adjust-type reductions return right after the checks, with no simplification, predicate test
    // or history comment, and a false stop flag.
    if (red_type.adjustredtypep) return (tree, new_goalinfos, false)

    /* simplification and predicate test on the new tree. */
    val (mod_testres, new_tree, glob_used, new_infos11, stoppbuttonpressed) =
      orl(update_tree(rule_name, tree, old_info, nopredtest_prems, new_goalinfos,
                      sysinfo, base, test_res),
          print_error_anyfail("A fail occurred in update-tree."))

    // The goal infos are updated against the premises of the simplified tree, not the tree from
    // the rule.
    val new_seqs = new_tree.prems
    val new_infos2 = GoalinfoFct.update_new_goalinfos(rule_name, new_seqs, new_infos11)
    val oldpath = old_info.goaltreepath
    // Tree paths are set relative to the old goal's position in the proof tree.
    val new_infos = GoalinfoFct.set_treepaths_in_goalinfos(oldpath, new_tree, new_infos2)
    // The second test result makes the rules used in update_tree count alongside those of the
    // rule's own test result.
    val tree_comm = update_commentandcommenttext(heu_name, rule_name, old_info, rule_args,
                                                 List(mod_testres, new Simplifierresult(glob_used)),
                                                 new_tree.premno, commenttext, sysinfo.sysoptions,
                                                 sysinfo)
    (new_tree.make_macro_plus(tree_comm), new_infos, stoppbuttonpressed)
  }

  /**
   * Plain entry point: no premise is exempted from the predicate test, and the comment text is
   * empty.
   */
  def UPDATE(heu_name : String, rule_result : Ruleresult, old_info : Goalinfo,
             update_function : (Tree, Goalinfo, Rulerestarg) => List[Goalinfo],
             sysinfo : Systeminfo, base : kiv.lemmabase.Lemmabase) = {
    update_plus_comment(heu_name, rule_result, old_info, None,
                        update_function, sysinfo, base, "")
  }

}
