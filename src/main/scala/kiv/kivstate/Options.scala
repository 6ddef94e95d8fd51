/*
 * Holds the prover's named on/off settings as one immutable list of KIVOption values, with a typed
 * accessor or setter for each setting. Every accessor and setter finds its option by name in
 * default_options only to learn its index. It then reads or replaces the entry at that same index
 * in the instance's own list. So any Options instance must keep the order and kinds of
 * default_options. Setters return a new Options, so changes are made by chaining calls and keeping
 * the result.
 */
package kiv.kivstate

import kiv.printer.Prettyprint
import kiv.util.Usererror
import kiv.util.Basicfuns.orl
import kiv.util.Primitive._

/**
 * Immutable wrapper around the option list; entries are addressed by their index in
 * default_options, not by their own names, so theoptions must match that list entry for entry.
 */
case class Options(theoptions : List[KIVOption]) extends kiv.util.KivType {
  import Options._

  /**
   * Each accessor calls gof afresh, so the name lookup and its checks run on every call, not at
   * construction. An unknown name only fails when the accessor is first used. For example,
   * nopredtestp resolves "Simplifier: No automatic closing test" to index 2 and returns
   * theoptions(2).thebooloption.
   */
  def showlocalsimprulesp = gof("Tree: Show local simprules.")(this)

  /**
   * Options.this is this instance, so this reads like the other accessors.
   */
  def disableAutozoomAndResize = gof("Tree: Disable autozoom and resize by default.")(Options.this)

  def showindhypoptionp = gof("View: Show Ind-Hyp")(this)

  def carefulreplayp = gof("Replay: Careful replay")(this)

  def opt_simp_debug_success = gof("Trace Simplifier: Show successful toplevel behavior")(this)

  def opt_simp_debug_fail = gof("Trace Simplifier: Show unsuccessful toplevel behavior")(this)

  def opt_simp_debug2 = gof("Trace Simplifier: Show behavior in recursive calls")(this)

  def opt_simp_debuggin = gof("Trace Simplifier: Show successful simplification of subformulas")(this)

  def opt_simp_debugging = gof("Trace Simplifier: Show full details for subformulas")(this)

  def opt_simp_debuginseq = gof("Trace Simplifier: Show subst equation attempts")(this)

  def opt_simp_debug_conds_print = gof("Trace Simplifier: Show side condition tests")(this)

  def opt_simp_debug_conds_rec = gof("Trace Simplifier: Show side condition tests in recursive calls")(this)

  def opt_simp_debug_conds_failed = gof("Trace Simplifier: Show failed recursive side condition tests")(this)

  def opt_simp_debug_fwdconds_print = gof("Trace Simplifier: Show forwarding tests")(this)

  def opt_simp_debug_fwdconds_rec = gof("Trace Simplifier: Show forwarding tests in recursive calls")(this)

  def opt_simp_debug_fwdconds_failed = gof("Trace Simplifier: Show failed recursive forwarding tests")(this)

  def dontsavereplaysp = gof("Replay some proofs: Do not save successful replays")(this)

  def checkreorderingoftlpremises = gof("Replay: Reorder old TL premises")(this)

  def abortifreplayfailedp = gof("Replay: Abort if replay failed")(this)

  /**
   * Setters go through gsof and leave the receiver unchanged; the caller must use the returned
   * Options.
   */
  def set_abortifreplayfailedp(value : Boolean) = gsof("Replay: Abort if replay failed")(value,this)

  def replaywithextraheusp = gof("Replay: Use extra heuristics")(this)

  def dontadjustsubstsp = gof("Replay: Don't adjust substs")(this)

  def replayproofoldsimpp = gof("Replay: Use simprules of old proof only")(this)

  def replaystepsoldsimpstrongp = gof("Replay: Use simprules of old proofsteps only")(this)

  def replaystepsoldsimpweakp = gof("Replay: Approximate simprules of old proofsteps only")(this)

  def replayadjusttopolymorphic = gof("Replay: Adjust types of old proof to polymorphic ones")(this)

  /**
   * Inverted reading: the stored flag says not to adjust, so this is true while the flag is false,
   * which it is in default_options.
   */
  def replay_userenaming = !gof("Replay: Do not adjust with renaming")(this)

  def replaysomeproofsinvalidatep = gof("Replay some proofs: Invalidate incomplete replays")(this)

  def enterprovedstateafterreplayallp = gof("Replay some proofs: Finally enter proved state")(this)

  def nopredtestp = gof("Simplifier: No automatic closing test")(this)

  def nologictestp = gof("Simplifier: No positive/negative tests")(this)

  def showlogictreesp = gof("Tree: Show logic trees")(this)

  /**
   * The label must match the accessor's label exactly, or the setter writes a different index than
   * the getter reads.
   */
  def set_usebasicrules(value : Boolean) = gsof("Ruleset: Use basic rules")(value,this)

  def set_replayproofoldsimpp(value : Boolean) = gsof("Replay: Use simprules of old proof only")(value,this)

  def set_enterprovedstateafterreplayallp(value : Boolean) = gsof("Replay some proofs: Finally enter proved state")(value,this)

  def set_showindhypoptionp(value : Boolean) = gsof("View: Show Ind-Hyp")(value,this)

  def set_alwaysshowrgip(value : Boolean) = gsof("View: Always show RGI in Rgbox/dia")(value,this)

  def set_dontupdatestatusoneachstepp(value : Boolean) = gsof("Tree: Don't update status on each step")(value,this)

  def set_updatetreewindowp(value : Boolean) = gsof("Tree: Update on each step")(value,this)

  def set_dontupdateoninteractionp(value : Boolean) = gsof("Tree: Don't update on interaction")(value,this)

  def set_dontshowtreesp(value : Boolean) = gsof("Tree: Don't show trees")(value,this)

  def set_dontrecycletreewindowp(value : Boolean) = gsof("Tree: Don't recycle tree window")(value,this)

  def set_showlogictreesp(value : Boolean) = gsof("Tree: Show logic trees")(value,this)

  def set_showlogictesttreesp(value : Boolean) = gsof("Tree: Show logic test trees")(value,this)

  def set_tree_collapse_closed_branchesp(value : Boolean) = gsof("Tree: collapse closed branches")(value,this)

  def set_tree_collapse_symbolic_executionp(value : Boolean) = gsof("Tree: collapse symbolic execution.")(value,this)

  def set_tree_no_reusep(value : Boolean) = gsof("Tree: no reuse.")(value,this)

  def set_tree_dont_open_windowp(value : Boolean) = gsof("Tree: don't open window.")(value,this)

  def set_tree_no_lemma_namesp(value : Boolean) = gsof("Tree: no lemma names.")(value,this)

  def set_tree_number_nodesp(value : Boolean) = gsof("Tree: number nodes.")(value,this)

  /**
   * Derived positives: each negates its stored "no"/"don't" flag, so callers can test the positive
   * form.
   */
  def logictestp = !nologictestp

  def updateoninteractionp = !dontupdateoninteractionp

  def showtreesp = !dontshowtreesp

  /**
   * True exactly when the basic-rules flag is off; the two rule sets are treated as alternatives
   * of one flag.
   */
  def usenormalrulesp = !usebasicrulesp

  def usesmt : Boolean = gof("Config: Use SMT solvers")(this)

  def set_use_smt (value: Boolean) = gsof("Config: Use SMT solvers")(value,this)

  def checksimpflagsp : Boolean = gof("Config: Check simplifier flags in files")(this)

  def useheapasgp : Boolean = gof("Ruleset: Use heap assignments")(this)

  /* Flag for adding a skip branch also to if-statements without an else. */
  def addSkipEevenWhenNoElse: Boolean = gof("Ruleset: Add skip even when no else present")(this)

  /**
   * Applies five setters in sequence, each on the result of the previous one, so all five flags
   * end up false in the returned Options. Flags not named keep their values, and the receiver is
   * unchanged.
   */
  def set_stop_options = set_dontshowtreesp(false).
    set_abortifreplayfailedp(false).
    set_dontupdatestatusoneachstepp(false).
    set_enterprovedstateafterreplayallp(false).
    set_dontupdateoninteractionp(false)

  def showlogictesttreesp = gof("Tree: Show logic test trees")(this)

  def dontsorttheoremsinbasep = gof("Don't sort theorems in base")(this)

  def loghistoryfortheoremsp = gof("Log history for theorems")(this)

  def dontrecycletreewindowp = gof("Tree: Don't recycle tree window")(this)

  def updatetreewindowp = gof("Tree: Update on each step")(this)

  def dontupdateoninteractionp = gof("Tree: Don't update on interaction")(this)

  def dontshowtreesp = gof("Tree: Don't show trees")(this)

  def dontupdatestatusoneachstepp = gof("Tree: Don't update status on each step")(this)

  def usebasicrulesp = gof("Ruleset: Use basic rules")(this)

  def singleuser = gof("Single User: Ignore all locks")(this)

  def useonlyprovedlocalsp = gof("Simplifier: Use only proved local simps")(this)

  def allowonlyprovedlemmasp = gof("Config: Allow only proved local lemmas")(this)

  def acceptunknownfeaturesp = gof("Accept unknown features")(this)

  def keepoldversionp = gof("Tree: Keep old versions of proofs")(this)

  def dumbstructuralinductionp = gof("Dumb structural induction")(this)

  def latex2psp = gof("Produce postscript from LaTeX")(this)

  def dontwarnaboutsubsignaturep = gof("Config: Don't warn about subsignature")(this)

  /**
   * Negated, like returnpartialmatchesp and useextendedhotlemmasp below; all three flags are false
   * in default_options, so these three read true there.
   */
  def storenamedsimplifierrulesp = ! gof("Simplifier: Do not store named rules")(this)

  def alwaysusecongruenceclosurep = gof("Simplifier: Always use congruence closure")(this)

  def returnpartialmatchesp = ! gof("Config: Do not compute partial matches for quantifiers")(this)

  def tree_collapse_closed_branchesp = gof("Tree: collapse closed branches")(this)

  def tree_collapse_symbolic_executionp = gof("Tree: collapse symbolic execution.")(this)

  def contextaskp = gof("Context: Ask if only one rule")(this)

  def contextshowallrulesp = gof("Context: Show all rules")(this)

  def contextaddabbrevcommandp = gof("Context: Add abbrev command")(this)

  def contextaddweakeningcommandp = gof("Context: Add weakening command")(this)

  def contextaddinsertlemmap = gof("Context: Add insert DL lemma")(this)

  def contextdontaddshowinfocommandp = gof("Context: Don't show info command")(this)

  def contextdontabbreviatelongrewriterulesp = gof( "Context: Don't abbreviate long rewrite rules")(this)

  def contextnotlrulesp = gof("Context: Don't show TL rules")(this)

  def donotshowcounterexinfop = gof("CounterExample: Don't Show infos")(this)

  /**
   * The label governs the value; the method name does not change what is read.
   */
  def prettyprintformulasononelinep = gof("View: Print each formula on separate line")(this)

  def alwaysshowrgi = gof("View: Always show RGI in Rgbox/dia")(this)

  def useextendedhotlemmasp = !gof("View: Show no specs in hot lemmas")(this)

  /**
   * Finds the option by its name among this instance's own entries rather than by the default
   * index. Only a boolean option with that exact name is considered, and false is passed to orl on
   * both sides.
   */
  def symbolic_execution_option = orl(false, find((opt: KIVOption) => opt.booloptionp &&
    opt.optionname == "Symbolic execution (no rec. ite-unfold)", theoptions).thebooloption, false)
}

/**
 * Companion holding the default layout and the lookup helpers that turn an option name into a list
 * index.
 */
case object Options {
  /**
   * Every default option is built as a boolean option with value false, so default_options has all
   * flags off.
   */
  private def mkopt(str : String) = Booloption(str, false)

  /**
   * The Boolean in each pair marks whether the option's name goes into nonexpert_optionnames; it
   * is not the option's value. The order of this list fixes the index used for each option
   * everywhere.
   */
  val default_options0 : List[(Boolean, KIVOption)] =
    List((true,mkopt("Simplifier: No positive/negative tests")),
      (true,mkopt("Simplifier: Use only proved local simps")),
      (true,mkopt("Simplifier: No automatic closing test")),
      (true,mkopt("Tree: Keep old versions of proofs")),
      (true,mkopt("Tree: Show local simprules.")),
      (true,mkopt("Tree: collapse symbolic execution.")),
      (true,mkopt("Tree: Disable autozoom and resize by default.")),
      (true,mkopt("Replay: Use extra heuristics")),
      (true,mkopt("Replay: Use simprules of old proof only")),
      (true,mkopt("Replay: Use simprules of old proofsteps only")),
      (true,mkopt("Replay: Do not adjust with renaming")),
      (true,mkopt("Replay some proofs: Invalidate incomplete replays")),
      (true,mkopt("Replay some proofs: Do not save successful replays")),
      (true, mkopt("Context: Ask if only one rule")),
      (true, mkopt("Context: Show all rules")),
      (true, mkopt("Context: Add abbrev command")),
      (true, mkopt("Context: Add weakening command")),
      (true, mkopt("Context: Add insert DL lemma")),
      (true, mkopt("Context: Don't show info command")),
      (true, mkopt("Context: Don't abbreviate long rewrite rules")),
      (true, mkopt("Context: Don't show TL rules")),
      (true,mkopt("Ruleset: Use basic rules")),
      (true,mkopt("Ruleset: Use heap assignments")),
      (true,mkopt("Ruleset: Add skip even when no else present")),
      (true,mkopt("Single User: Ignore all locks")),
      (true,mkopt("View: Print each formula on separate line")),
      (true, mkopt("View: Always show RGI in Rgbox/dia")),
      (true, mkopt("View: Show Ind-Hyp")),
      (false, mkopt("View: Show no specs in hot lemmas")),
      (true,mkopt("Config: Allow only proved local lemmas")),
      (true,mkopt("Config: Do not compute partial matches for quantifiers")),
      (true,mkopt("Config: Don't warn about subsignature")),
      (true,mkopt("Config: Use SMT solvers")),
      (true,mkopt("Config: Check simplifier flags in files")),
      (false,mkopt("Replay: Reorder old TL premises")),
      (false,mkopt("Replay: Approximate simprules of old proofsteps only")),
      (false,mkopt("Replay: Adjust types of old proof to polymorphic ones")),
      (false,mkopt("Tree: collapse closed branches")),
      (false,mkopt("Tree: no lemma names.")),
      (false,mkopt("Tree: number nodes.")),
      (false,mkopt("Tree: reverse.")),
      (false,mkopt("Tree: no reuse.")),
      (false,mkopt("Tree: don't open window.")),
      (false,mkopt("Tree: Show logic trees")),
      (false,mkopt("Tree: Show logic test trees")),
      (false,mkopt("Tree: Don't recycle tree window")),
      (false,mkopt("Tree: Update on each step")),
      (false,mkopt("Tree: Don't update on interaction")),
      (false,mkopt("Tree: Don't show trees")),
      (false,mkopt("Tree: Don't update status on each step")),
      (false,mkopt("CounterExample: Don't Show infos")),
      (false,mkopt("Produce postscript from LaTeX")),
      (false,mkopt("Don't sort theorems in base")),
      (false,mkopt("Log history for theorems")),
      (false, mkopt("Simplifier: Do not store named rules")),
      (false, mkopt("Simplifier: Always use congruence closure")),
      (false,mkopt("Trace Simplifier: Show successful toplevel behavior")),
      (false,mkopt("Trace Simplifier: Show unsuccessful toplevel behavior")),
      (false,mkopt("Trace Simplifier: Show behavior in recursive calls")),
      (false,mkopt("Trace Simplifier: Show successful simplification of subformulas")),
      (false,mkopt("Trace Simplifier: Show full details for subformulas")),
      (false,mkopt("Trace Simplifier: Show subst equation attempts")),
      (false,mkopt("Trace Simplifier: Show side condition tests")),
      (false,mkopt("Trace Simplifier: Show side condition tests in recursive calls")),
      (false,mkopt("Trace Simplifier: Show failed recursive side condition tests")),
      (false,mkopt("Trace Simplifier: Show forwarding tests")),
      (false,mkopt("Trace Simplifier: Show forwarding tests in recursive calls")),
      (false,mkopt("Trace Simplifier: Show failed recursive forwarding tests")),
      (false,mkopt("Replay some proofs: Finally enter proved state")),
      (false,mkopt("Replay: Configure replay")),
      (false,mkopt("Replay: Abort if replay failed")),
      (false,mkopt("Replay: Careful replay")),
      (false,mkopt("Replay: Don't adjust substs")),
      (false, mkopt("Symbolic execution (no rec. ite-unfold)")),
      (false,mkopt("Dumb structural induction")),
      (false,mkopt("Accept unknown features")))
  /**
   * The second component of each pair, in order, forms the default option list whose indices the
   * accessors rely on.
   */
  val default_options = Options(snds(default_options0))

  /**
   * Collects the names of only those pairs whose first component is true, keeping the order of
   * default_options0.
   */
  val nonexpert_optionnames = filterMap(default_options0, (pa : (Boolean, KIVOption)) => if(pa._1) Some(pa._2.optionname) else None)

  /**
   * Given a name, finds its index in default_options and checks the option there is boolean. It
   * then returns a reader that indexes any Options at that same position.
   */
  private val gof : String => Options => Boolean = {case str =>
    val pos = default_options.theoptions.indexWhere(_.optionname == str)
    // An unknown name is reported on standard error and then raised as a Usererror, so a mistyped
    // label fails loudly when first used.
    if(pos == -1) {
      System.err.println("Option '" + str + "' not found. Check default_options")
      throw Usererror(List(Prettyprint.lformat("Option ~S not found. Check default_options", str)))
    }
    val opt = default_options.theoptions(pos)
    // The kind check is made on the default entry, not on the instance later read; the instance
    // must share the default layout.
    if (!opt.booloptionp) {
      System.err.println("Option '" + str + "' is not boolean. Check default_options")
      throw Usererror(List(Prettyprint.lformat("Option ~S is not boolean. Check default_options", str)))
    }
    // The returned function does no name check; it trusts position alone.
    options => options.theoptions(pos).thebooloption
  }

  /**
   * Builds a writer for one boolean option, with the same lookup and checks as gof, done once per
   * call of gsof.
   */
  private val gsof : String => (Boolean,Options) => Options = {case str =>
    val pos = default_options.theoptions.indexWhere(_.optionname == str)
    if(pos == -1) {
      System.err.println("Option '" + str + "' not found. Check default_options")
      throw Usererror(List(Prettyprint.lformat("Option ~S not found. Check default_options", str)))
    }
    if (!default_options.theoptions(pos).booloptionp) {
      System.err.println("Option '" + str + "' is not boolean. Check default_options")
      throw Usererror(List(Prettyprint.lformat("Option ~S is not boolean. Check default_options", str)))
    }
    (value, options) => {
      val optli = options.theoptions
      // Replaces only the entry at pos with a copy whose value is the given Boolean; the cast
      // assumes the instance holds a Booloption where the default does. For example,
      // set_abortifreplayfailedp(true) yields a new list differing from the old one only at that
      // option's index.
      Options(optli.updated(pos, (optli(pos).asInstanceOf[Booloption]).copy(thebooloption = value)))
    }
  }

  /**
   * Public counterpart of gof for integer options. An unknown name is printed and raised as a
   * Usererror, while a non-int option raises a Usererror without printing.
   */
  val giof : String => Options => Int = {
    case str =>
      val pos = default_options.theoptions.indexWhere(opt => opt.optionname == str)
      if (pos == -1) {
        System.err.println("Option '" + str + "' not found. Check default_options")
        throw Usererror(List(Prettyprint.lformat(("Option ~S not found. Check default_options"), str)))
      }
      val opt = default_options.theoptions(pos)
      if (opt.intoptionp) {
        // Reads the integer at the default index of the named option in the given instance.
        options => options.theoptions(pos).theintoption
      }
      else {
        throw Usererror(List(Prettyprint.lformat("Option ~S is not an int option. Check maintypes.ppl", str)))
      }
  }
}
