/*
 * Adds to Devinfo the context-menu actions for the selected proof goal and the lookup of
 * rely-guarantee rewrite lemmas for calls. The popup methods read the current goal from the unit's
 * tree info and pass it to ContextFct.crule_apply with a single-path or multi-path argument. The
 * lemma methods accept only WP or RG formulas, find a leading call (bare, or inside a Forall), and
 * turn each RGLemma result into a RewriteLemmaEntry.
 */
package kiv.command

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.prog.{Call, Forall}
import kiv.proof.{Goalinfo, Seq, Treepath}
import kiv.rule.{Oktestres, Rulearg}
import kiv.simplifier.RewriteLemmaEntry
import kiv.tlrule.RGLemma
import kiv.util.{Basicfuns, Primitive}

trait ContextDevinfo {

this:Devinfo =>

import Primitive._

  // Keeps the entry's first component as the menu name and defers applying the rule named by the
  // third component, with the fourth as its argument, until the thunk is called.
  def ctxt_rewrite_entry(e : (String,String,String,Rulearg)) : ContextFct.NamedCtxtapplyfun =
    (e._1, () => ContextFct.ckivrule_app(this, e._3, e._4, Oktestres))
  
  def devgoal_display_popup_menu_arg(treepath:Treepath, shiftp : Boolean) : Devinfo = {
    val ctxtarg = Ctxtbasicarg(treepath.thetreepath, shiftp)
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    // Goal numbers start at 1 and 0 means no goal is selected, so a null sequent and default info
    // are used; goal 3 reads premise 3 but seq_info(2).
    val sel_number = sysinfo.currentgoal
    val (seq, goalinfo) =
      if (0 == sel_number) (Seq.null_seq, Goalinfo.default_goalinfo)
      else (c_tree prem sel_number, seq_info(sel_number -1))
    val menu_items = Context.cmenu_topfma
    ContextFct.crule_apply(menu_items, seq, goalinfo, this, ctxtarg, Context.ctxt_dontasklist)
  }

  def devgoal_display_popup_menu_multiple_arg(paths:List[List[Int]], shiftp : Boolean) : Devinfo = {
    // Same flow as the single-path menu, but several paths go into Ctxtmultarg and the
    // multi-formula menu is offered.
    val ctxtarg = Ctxtmultarg(paths, shiftp)
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    val sel_number = sysinfo.currentgoal
    val (seq, ginfo) =
      if (0 == sel_number) (Seq.null_seq, Goalinfo.default_goalinfo)
      else (c_tree prem sel_number, seq_info(sel_number -1))

      ContextFct.crule_apply(Context.cmenu_topfmas, seq, ginfo, this, ctxtarg, Context.ctxt_dontasklist)
  }

  def rw_rg_lemmas_for_rg_or_dl_call(xpr : Expr) : List[RewriteLemmaEntry] =
    // Only WP or RG formulas can match these lemmas; every other formula yields Nil.
    if (!xpr.WPFmap && !xpr.RGFmap)
       Nil      
    else
      xpr.prog.leading_seq_stm match {
        case call: Call =>
          // The flag is true when the formula is any of the three diamond kinds.
          val lemmas = RGLemma.getRgLemmaForCall(call, this, xpr.rgdiap || xpr.diap || xpr.sdiap)
          mapremove[(kiv.lemmabase.Lemmainfo0, Option[(String, String)]), RewriteLemmaEntry]({
            case (linfo, spec_inst_opt) =>
              val lemseq = linfo.thelemma
              val suchead = lemseq.suc.head
              val prog = suchead.prog
              // A lemma whose first succedent program has no call is rejected by Basicfuns.fail.
              if (!prog.anycallp) Basicfuns.fail
              if (suchead.RGFmap && !subsetp_eq(prog.apl.avarparams ++ prog.apl.aoutparams, suchead.vl)) //do not instantiate formulas that do not take care of the output variables
                Basicfuns.fail
              // A lemma without a spec and instance gets empty strings for both.
              val (spec, inst) = spec_inst_opt.getOrElse(("", ""))
              RewriteLemmaEntry(spec, inst, linfo.lemmaname, lemseq, false, false, false, false, false, false)
          }, lemmas)

        case _ => Nil
      }

  def rw_rg_lemmas_for_rg_or_dl_call_forall(xpr : Expr) : List[RewriteLemmaEntry] =
    if (!xpr.WPFmap && !xpr.RGFmap)
      Nil
    else
      xpr.prog.leading_seq_stm match {
        case forall: Forall =>
          (forall.prog, forall.optrgfair) match {
            // Only a Forall whose body is a call and whose optrgfair is set is handled; anything
            // else yields Nil.
            case (call: Call, Some(_)) =>
              val lemmas = RGLemma.getRgLemmaForCall(call, this, xpr.rgdiap || xpr.diap || xpr.sdiap)
              mapremove[(kiv.lemmabase.Lemmainfo0, Option[(String, String)]), RewriteLemmaEntry]({
                case (linfo, spec_inst_opt) =>
                  val lemseq = linfo.thelemma
                  val suchead = lemseq.suc.head
                  val prog = suchead.prog
                  if (!prog.anycallp) Basicfuns.fail
                  if (suchead.RGFmap && !subsetp_eq(prog.apl.avarparams ++ prog.apl.aoutparams, suchead.vl)) //do not instantiate formulas that do not take care of the output variables
                    Basicfuns.fail
                  val (spec, inst) = spec_inst_opt.getOrElse(("", ""))
                  RewriteLemmaEntry(spec, inst, linfo.lemmaname, lemseq, false, false, false, false, false, false)
              }, lemmas)

            case _ => Nil
          }

        case _ => Nil
      }
  

}
