/*
 * Replays the steps of an old proof tree on a new goal, one node at a time, driven by the "Replay"
 * entry that each goal's goal info carries. h_replay_proof reads that entry and calls
 * replay_proof_fit, which reapplies the old node's recorded rule through ReplayAdjust and builds
 * the new step. replay_init_next_steps then pairs each new premise with an old child subtree
 * through replay_sort_goals_to_nodes and stores a fresh Lreplayheuinfo0 on each matched goal, so
 * replay continues from there. The pairing uses case formulas for case distinctions, constructors
 * for structural induction and constructor cut, and fromrule numbers otherwise. When a step cannot
 * be replayed, give_up_replay drops the entry, marks the node in the proof window and moves on or
 * restores the heuristics saved in the global "Replay" info. TLRuleGenerator.oldversion is global
 * state that is switched on only around a second rule application for TL rules.
 */
package kiv.proofreuse

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.expr.Exprfuns.{mkcon, mkneg}
import kiv.gui.DialogFct
import kiv.heuristic.{Heuinfo, Lheuinfo, Lnameheuinfo, Lreplayheuinfo0, Replayheuinfo}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.printer.Prettyprint._
import kiv.proof.{Btree, Concretesimprules, Cosicomment, Goalinfo, Lemmagoaltype, Seq, Speclemmagoaltype, Tree, TreeFct, Treeinfo, Treepath, Treewininfo, Ttree, Vtree}
import kiv.rule.{Emptyarg, KivRules, Redtype, Rulearg, Ruleresult, Update}
import kiv.signature.Currentsig
import kiv.signature.GlobalSig.true_op
import kiv.simplifier.Csimprule
import kiv.spec.{Gen, Morphism}
import kiv.tlrule.TLRuleGenerator
import kiv.util.{ListFct, Misc, Primitive}
import kiv.util.Basicfuns.{orl, fail, break, breakany, print_error_fail, set}
import kiv.util.ScalaExtensions._
import Primitive._

object Replay {

  /**
   * Rules whose premises are generated again with the old TL rule generator after replay, so the
   * old subtrees can be put into the new premise order; this only happens when the
   * checkreorderingoftlpremises option is set.
   */
  val gen_tlrulearg_rules = List( "annotation right", "annotation left",
    "tl assign right", "tl assign left", "tl atomic call",
    "tl choose right", "tl choose left",
    "tl if right", "tl if left",
    "tl if positive right", "tl if positive left",
    "tl if negative right", "tl if negative left",
    "tl let right", "tl let left",
    "tl or right", "tl or left", "tl skip right", "tl skip left",
    "tl abort right", "tl abort left",
    "tl throw right", "tl throw left",
    "tl try right", "tl try left",
    "tl while right", "tl while left",
    "tl while unwind right", "tl while unwind left",
    "tl while exit right", "tl while exit left",
    "tl assert right", "tl assert left" )

/**
 * Builds the case formulas for a split of a list of conjuncts, counting positions from nr
 * (1-based). A conjunct whose position is in poslist, or any conjunct when poslist is empty,
 * becomes its own negated case. The others gather in restconlist and form one last case, the
 * negation of their conjunction. Example: conjlist [a,b,c] with poslist [2] gives [¬b,
 * ¬(conjunction of [c,a])]. restconlist is built by prepending, so its order is the reverse of
 * conjlist.
 */
def  xsplit_con (nr : Int, conjlist : List[Expr], poslist : List[Int], restconlist : List[Expr]) : List[Expr]  ={
  // At the end of the list, the gathered rest yields one extra case, or nothing when every
  // conjunct was split off.
  if ( conjlist.isEmpty)
    if ( restconlist.isEmpty) Nil
    else List(mkneg(FormulaFct.mk_conjunction(restconlist)))
  else
  // An empty poslist means a full split: every conjunct gets a case, and restconlist stays empty.
  if ( poslist.isEmpty || poslist.contains(nr))
    mkneg(conjlist.head) :: xsplit_con (nr+1, conjlist.tail, poslist, restconlist)
  else  xsplit_con (nr+1, conjlist.tail, poslist, conjlist.head::restconlist)
}

/**
 * Case formulas for a case split on an implication or equivalence, negated or not; phi1 and phi2
 * are the operands after one negation is stripped.
 */
def  xsplit_ei (leftp : Boolean, phi : Expr) : List[Expr] ={
  val  n_phi = if ( phi.negp ) phi.fma else phi
  val  phi1 = n_phi.fma1
  val  phi2 = n_phi.fma2
  // On the left, an implication gives [¬phi1, phi2] and an equivalence gives [both false, both
  // true]. Since impp and equivp are tested on phi itself, a negated formula takes the last
  // branch, [phi1∧¬phi2, ¬phi1∧phi2]. On the right, both mixed cases are produced.
  if ( leftp )
    if ( phi.impp) List(mkneg(phi1), phi2)
    else if ( phi.equivp) List(mkcon(mkneg(phi1),mkneg(phi2)),
      mkcon(phi1,phi2))
    else List(mkcon(phi1,mkneg(phi2)), mkcon(mkneg(phi1),phi2))
  else List(mkcon(phi1,mkneg(phi2)), mkcon(phi2,mkneg(phi1)))
}

/**
 * Case formulas for an if-then-else split, where split_ite_h yields the condition and the two
 * branches.
 */
def  xsplit_ite (leftp : Boolean, phi : Expr) : List[Expr] ={
  val (phi1, phi2, phi3) = phi.split_ite_h
  if ( leftp )
    // A plain if-then-else on the left gives the cases (cond ∧ then) and (¬cond ∧ else). Every
    // other shape gives the cases with both branches negated.
    if ( phi.itep) List(mkcon(phi1,phi2), mkcon(mkneg(phi1),phi3))
    else List(mkcon(phi1,mkneg(phi2)), mkcon(mkneg(phi1),mkneg(phi3)))
  else List(mkcon(phi1,mkneg(phi2)), mkcon(mkneg(phi1),mkneg(phi3)))
}

/**
 * Rebuilds the case formulas that a case distinction with argument arg produces on seq. Callers
 * treat entry i of the result as the case of the premise with fromrule i+1. The chosen formula is
 * renamed first when optren is given, so that an old formula can be compared with the new
 * sequent's formulas.
 */
def  fmas_of_case_distinction (seq : Seq, arg : Rulearg, optren : Option[(List[Xov],List[Xov])]) : List[Expr] ={
  val fpos = arg.casedpos
  val pos = fpos.thepos
  val leftp = fpos.theloc.leftlocp
  val li = arg.casedints
  val flist = if (leftp) seq.ant else seq.suc
  // casedpos positions are 1-based, so they are shifted to index the antecedent or succedent list.
  val phi0= flist(pos-1)
  val phi = optren match {
    case None => phi0
    case Some((oldvs,newvs)) => phi0.repl_adjust(oldvs,newvs,true)
  }

  // The order of the tests matters. Disjunctions and conjunctions, including negated conjunctions,
  // go through xsplit_con with the chosen positions li. Implications and equivalences go through
  // xsplit_ei. Any other formula is taken to be an if-then-else.
  if (phi.disp)
    xsplit_con(1, phi.split_disjunction, li, Nil)
  else if (phi.conp)
    xsplit_con(1, phi.split_conjunction, li, Nil)
  else if (phi.negp && phi.fma.conp)
    xsplit_con(1, phi.fma.split_conjunction, li, Nil)
  else if (phi.impp || phi.equivp || phi.negp && (phi.fma.impp || phi.fma.equivp))
    xsplit_ei(leftp, phi)
  else xsplit_ite(leftp, phi)
}

/**
 * Gives the old subtree to replay, its conclusion adjusted to the current signature csig, together
 * with the morphism used, if any. A sequent leaf is returned as its (possibly polymorphic)
 * conclusion with no morphism. An inner node that must change is rebuilt as a Vtree that keeps its
 * children, comment and premno.
 */
def  adjust_concl_morph(old_subtr : Tree, csig : Currentsig, adjusttopolymorphic : Boolean) : (Tree,Option[Morphism]) = {
  val old_concl = if ( adjusttopolymorphic) old_subtr.concl.make_polymorphic else old_subtr.concl
  if ( old_subtr.seqp) (old_concl,None)
  else {
    // Only the morphism and the adjusted conclusion of try_to_adjust_to_cursig are used; when the
    // morphism is present, the adjusted conclusion replaces the old one.
    val (_,optadjustmorph,old_concl_morph) = old_concl.try_to_adjust_to_cursig(csig)
    // A node that needs neither a morphism nor the polymorphic form is returned as the same
    // object.
    if ( optadjustmorph.nonEmpty)
      (new Vtree(old_concl_morph,old_subtr.subtr,old_subtr.comment,old_subtr.premno),optadjustmorph)
    else if ( adjusttopolymorphic)
      (new Vtree(old_concl,old_subtr.subtr,old_subtr.comment,old_subtr.premno),None)
    else (old_subtr,None)
    }
  }

def  equiv_or_impp (phi : Expr) : Boolean = phi.equivp || phi.impp || (phi.negp && (phi.fma.equivp || phi.fma.impp))
def  dis_or_conp (phi : Expr) : Boolean = phi.disp || phi.conp || (phi.negp && (phi.fma.disp || phi.fma.conp))

/**
 * Looks for the generator recorded on a proof node. Only an inner node whose comment is a
 * Cosicomment is searched: its history extras are scanned for Concretesimprules, and from those
 * for a Csimprule that is csimpgenp. Leaves and other comments give None.
 */
def  find_gen (tree : Tree) : Option[Gen] = {
  if ( tree.seqp) None
  else
  if ( tree.comment.cosicommentp) {
    val csimps = tree.comment.comhist.histextras.filterType[Concretesimprules]
    tryo((x : Concretesimprules) => tryo((y : Csimprule) =>
      if ( y.csimpgenp) Some(y.thecsimpgen)
      else None, x.theconcretesimprules), csimps) }
  else None }

/**
 * The generator stored in the first goal info whose goal type info is localgentypeinfop, or None
 * when no goal info has one.
 */
def  find_gen (ginfos : List[Goalinfo]) : Option[Gen] = {
  val optginfo = ginfos.find(gi => gi.goaltypeinfo.localgentypeinfop)
  if ( optginfo.nonEmpty)
    Some(optginfo.get.goaltypeinfo.theusedgen)
  else None
  }


/**
 * Pairs the premises of a structural induction or constructor cut with old subtrees through the
 * constructors of the generators. The generators are looked up first in the goal infos and then in
 * the tree comments. Constructors found in both lists keep their match. A new constructor missing
 * from the old list takes the old constructor at the same place among the unmatched old ones, or
 * -1. Example: old [nil, cons] and new [empty, cons] give restnew [empty] and restold [nil], so
 * ixmap is [(1,1),(2,2)].
 */
def  sort_goals_to_nodes_structind (mess : String, rule_name : String,
                                    rule_arg : Rulearg,
                                    new_tree : Tree, real_prems : List[Seq],
                                    goal_infos : List[Goalinfo],
                                    real_goal_infos : List[Goalinfo],
                                    old_tree : Tree, old_goal_infos : List[Goalinfo],
                                    old_subtr_and_paths : List[(Tree,Treepath)],
                                    oldinfos_split : List[List[Goalinfo]],
                                    old_optren : Option[(List[Xov],List[Xov])], adjusttopolymorphic : Boolean,
                                    csig : Currentsig): List[SortGoalsToNodesResult] = {
  val old_concl= old_tree.concl
  val oldgen0 = find_gen(old_goal_infos)
  val oldgen = if ( oldgen0.nonEmpty) oldgen0 else find_gen(old_tree)
  val newgen0 = find_gen(goal_infos)
  val newgen = if ( newgen0.nonEmpty) newgen0 else find_gen(new_tree)
  val new_concl= new_tree.concl
  val old_constrs = if ( oldgen.isEmpty) Nil
  else oldgen.get.genconstlist:::oldgen.get.genfctlist
  val new_constrs = if ( newgen.isEmpty) Nil
  else newgen.get.genconstlist:::newgen.get.genfctlist

  // pairs (new constructor position, old constructor position or -1)
  val (foundold,_) = new_constrs.partition(x => old_constrs.contains(x))
  // Uses equality-based set differences, so the unmatched constructors keep their order from
  // new_constrs and old_constrs.
  val restnew = Primitive.detdifference_eq(new_constrs,foundold)
  val restold = Primitive.detdifference_eq(old_constrs,foundold)
  val no_new_cons = restold.length
  val ixnew = new_constrs.zipWithIndex
  // Builds the 1-based pairs (new constructor position, old constructor position); a new position
  // is compared with a goal's fromrule, and an old position with an old subtree's fromrule.
  val ixmap = ixnew.map(x => {
  val i = x._2 + 1
  val i1 = if ( foundold.contains(x._1)) Primitive.indexOf_eq(old_constrs,x._1)+1
           else
           {val ix = Primitive.indexOf_eq(restnew,x._1)
            if ( ix < restold.length)
              Primitive.indexOf_eq(old_constrs,restold(ix))+1 else -1}
  (i,i1)})

  // Walks the real goal infos and the real premises side by side; the caller has removed lemma
  // goals from both, so they have equal length.
  Primitive.Map2((goalinfo : Goalinfo, new_prem : Seq) => {

    val new_pos = goalinfo.fromrule
    // A goal's fromrule is the premise number of the new rule; it is translated into the old
    // constructor position.
    val opt_new_old_pos =  ixmap.find(x => x._1 == new_pos)  // old pos...
    val old_pos = if ( opt_new_old_pos.isEmpty) -1 else opt_new_old_pos.get._2
    // Finds the old subtree that came from that premise number of the old rule; its index also
    // selects the matching goal infos in oldinfos_split, because the two lists are aligned.
    val old_subtr_pos = if ( old_pos == -1) -1 else old_subtr_and_paths.indexWhere(rn => rn._1.comment.cominfo.fromrule == old_pos)
    if ( old_subtr_pos == -1)
      // No old subtree: the result has continue false and a null tree, and the renaming is passed
      // on unchanged.
      new SortGoalsToNodesResult( goalinfo, (Tree.null_tree,new Treepath(Nil)), false, None, Nil, old_optren)
    else {
      val (old_subtr,old_path) = old_subtr_and_paths(old_subtr_pos)
      val (old_subtr_morph,optadjustmorph) = adjust_concl_morph(old_subtr,csig,adjusttopolymorphic)
      // The variable renaming for the matched child is derived by AdjustRenaming.adjust_optren
      // from the old and new conclusions, the old child's conclusion and the new premise.
      val new_optren = AdjustRenaming.adjust_optren (old_concl,old_subtr_morph.concl,old_optren,new_concl, new_prem)
      new SortGoalsToNodesResult( goalinfo,(old_subtr_morph,old_path),true,optadjustmorph,oldinfos_split(old_subtr_pos),new_optren)
      }
  }, real_goal_infos, real_prems) }


/**
 * Pairs the premises of a case distinction with old subtrees. When the old and new case splits
 * have the same count and shape, they are paired by fromrule. Otherwise the new and old case
 * formulas are matched with growing leniency.
 */
def  sort_goals_to_nodes_case_distinction (mess : String,
                                           rule_name : String,
                                           rule_arg : Rulearg,
                                           new_tree : Tree, real_prems : List[Seq],
                                           real_goal_infos : List[Goalinfo],
                                           old_concl : Seq,
                                           old_subtr_and_paths : List[(Tree,Treepath)],
                                           oldinfos_split : List[List[Goalinfo]],
                                           old_optren : Option[(List[Xov],List[Xov])], adjusttopolymorphic : Boolean,
                                           csig : Currentsig): List[SortGoalsToNodesResult]= {

  val new_concl= new_tree.concl
  val oldloc = rule_arg.casedpos.theloc
  // A new tree that is a plain sequent has no rule argument: Emptyarg is used, the old side is
  // kept and true_op serves as the split formula.
  val (new_rule_arg,newloc,newphi) = if ( new_tree.seqp)
    (Emptyarg,oldloc,true_op)
  else {val rarg = new_tree.comment.comhist.histrulearg
  (rarg,rarg.casedpos.theloc,new_concl.select_fpos(rarg.casedpos)) }
  val oldphi = old_concl.select_fpos(rule_arg.casedpos)
  val oldfmas = fmas_of_case_distinction (old_concl, rule_arg, old_optren) // the old right/left

  // Without a new rule argument, the new case is the first old case formula that appears in the
  // new antecedent or, negated, in the new succedent; when none is found, true_op is used.
  val newfmas = if ( new_rule_arg.emptyargp) {val xxx = detintersection(oldfmas,new_concl.ant:::new_concl.suc.map(_.negate))
    if ( xxx.isEmpty) List(true_op) else List(xxx.head) }
  else fmas_of_case_distinction (new_concl, new_rule_arg,None)

  // Fast path: a real step with a rule argument, the same number of cases and the same shape class
  // for both split formulas. Here premise number i of the new step simply takes the old subtree
  // that came from premise i.
  if (!leave_out_message (mess) && !new_rule_arg.emptyargp
    && oldfmas.length == newfmas.length && ((if ( equiv_or_impp(oldphi))1 else if ( dis_or_conp(oldphi)) 2 else 3) ==
    (if ( equiv_or_impp(newphi)) 1 else if ( dis_or_conp(newphi)) 2 else 3))
  )
    Primitive.Map2 ((goalinfo : Goalinfo, new_prem : Seq) => {
    val pos = goalinfo.fromrule
    val old_subtr_pos = old_subtr_and_paths.indexWhere(rn => rn._1.comment.cominfo.fromrule == pos)
    if ( old_subtr_pos == -1)
      new SortGoalsToNodesResult( goalinfo, (Tree.null_tree,new Treepath(Nil)), false, None, Nil, old_optren)
    else {
      val (old_subtr,old_path) = old_subtr_and_paths(old_subtr_pos)
      val (old_subtr_morph,optadjustmorph) = adjust_concl_morph(old_subtr,csig,adjusttopolymorphic)
      val new_optren = AdjustRenaming.adjust_optren (old_concl,old_subtr_morph.concl,old_optren,new_concl, new_prem)
      new SortGoalsToNodesResult( goalinfo,(old_subtr_morph,old_path),true,optadjustmorph,oldinfos_split(old_subtr_pos),new_optren)
      }
  } , real_goal_infos,real_prems)
  else {
    // When the split formula has moved between antecedent and succedent, each new case is compared
    // in its negated forms, since the cases of a left split are the negations of those of a right
    // split.
    val flipped = new_rule_arg.casedargp && rule_arg.casedpos.theloc != new_rule_arg.casedpos.theloc
  // match the new case formulas against the old ones: up to almost-equality or AC,
  // up to renaming, and by shared conjuncts/disjuncts
    val (okold_new1,newfmas1) = ListFct.PartitionMap((newfma : Expr) => {
      if ( !flipped)
        oldfmas.find(oldfma => oldfma.almost_equal_fma(newfma) || oldfma.equal_mod_ac_test(newfma)).map(x => (x,newfma))
      else
      { val negnewfmas = List(newfma.negate,newfma.neg_fma,newfma.neg_fma).distinct
      oldfmas.find(oldfma => negnewfmas.exists(negnewfma => oldfma.almost_equal_fma(negnewfma) || oldfma.equal_mod_ac_test(negnewfma))).map(x => (x,newfma)) }},
    newfmas)

  // Second pass, only over the unmatched new cases: equality up to renaming of variables.
  val (okold_new2,newfmas2) = ListFct.PartitionMap((newfma : Expr) => {
      if ( !flipped)
        oldfmas.find(oldfma => oldfma.equal_mod_renaming(newfma)).map(x => (x,newfma))
      else
      { val negnewfmas = List(newfma.negate,newfma.neg_fma,newfma.neg_fma).distinct
      oldfmas.find(oldfma => negnewfmas.exists(negnewfma => oldfma.equal_mod_renaming(negnewfma))).map(x => (x,newfma)) }},
    newfmas1)

  // Third pass: a new and an old case match when any of their parts agree. The parts are conjuncts
  // for a split in the succedent and disjuncts for one in the antecedent, each taken on its own
  // side.
  val (okold_new3,restnews) = ListFct.PartitionMap((newfma : Expr) => {
    val xnewfmas = if ( newloc.rightlocp) newfma.split_conjunction else newfma.split_disjunction
    oldfmas.find(oldfma => {
      val xoldfmas = if ( rule_arg.casedpos.theloc.rightlocp) oldfma.split_conjunction else oldfma.split_disjunction
      xoldfmas.exists(an_old => xnewfmas.exists(a_new => a_new.almost_equal_fma(an_old) || a_new.equal_mod_ac_test(an_old)))
    } ).map((_,newfma))}, newfmas2)

  // find does not consume old formulas, so one old case may be paired with more than one new case.
  val okold_new = okold_new1:::okold_new2:::okold_new3
  // Old cases that no new case matched.
  val restolds = detdifference(oldfmas, okold_new.map(_._1))
  // When exactly one old and one new case are left, they are paired. Example: old [A,B] and new
  // [A',C] with A' almost equal to A give [(C,2),(A',1)]. Otherwise the leftover new cases get
  // position 0, which means no old node.
  val new_oldpos = if ( restolds.length == 1 && restnews.length == 1)
    (restnews.head,oldfmas.indexOf(restolds.head)+1)::okold_new.map(oldnew => (oldnew._2,oldfmas.indexOf(oldnew._1)+1))
  else okold_new.map(oldnew => (oldnew._2,oldfmas.indexOf(oldnew._1)+1)):::restnews.map(restnew => (restnew,0))  // new rule can create new goals

  Primitive.Map2( (goalinfo : Goalinfo, new_prem : Seq) => {
    // For a step that is left out, each goal is looked up as case 1.
    val no_of_goal = if ( leave_out_message(mess)) 1 else goalinfo.fromrule
    // The goal's new case formula is taken by its fromrule and turned into the 1-based old case
    // position; a goal number beyond the new cases gives 0.
    val oldpos =  if ( newfmas.length < no_of_goal) 0 else ListFct.assocsnd(newfmas(no_of_goal-1),new_oldpos)
    if ( oldpos == 0)
      new SortGoalsToNodesResult(goalinfo,(Tree.null_tree,new Treepath(Nil)), false, None, Nil, old_optren)
    else {
      val old_subtr_pos = old_subtr_and_paths.indexWhere(rn => rn._1.comment.cominfo.fromrule == oldpos)
      if ( old_subtr_pos == -1)
        new SortGoalsToNodesResult(goalinfo,(Tree.null_tree,new Treepath(Nil)), false, None, Nil, old_optren)
      else {
        val (old_subtr,old_path) = old_subtr_and_paths(old_subtr_pos)
        val (old_subtr_morph,optadjustmorph) = adjust_concl_morph(old_subtr,csig,adjusttopolymorphic)
        val new_optren = AdjustRenaming.adjust_optren (old_concl,old_subtr_morph.concl,old_optren,new_concl, new_prem)
        new SortGoalsToNodesResult(goalinfo,(old_subtr_morph,old_path), true, optadjustmorph, oldinfos_split(old_subtr_pos), new_optren)
      }
  }
 }, real_goal_infos,real_prems ) }}

// lemma goals get an entry without an old node; the other goals take the next result
def  replay_add_lemmas_infos ( goal_infos : List[Goalinfo], goals_nodes : List[SortGoalsToNodesResult]) : List[SortGoalsToNodesResult]={
  // goals_nodes has results only for the non-lemma goals, in order. It is advanced only on
  // non-lemma goals, so the result lines up with goal_infos again; lemma goals get no old node and
  // no renaming.
  if ( goal_infos.isEmpty) Nil
  else if ( goal_infos.head.goaltype != Lemmagoaltype && goal_infos.head.goaltype != Speclemmagoaltype )
    goals_nodes.head::replay_add_lemmas_infos ( goal_infos.tail, goals_nodes.tail)
  else new SortGoalsToNodesResult( goal_infos.head, (Tree.null_tree, new Treepath(Nil)), false, None, Nil, None ) ::
    replay_add_lemmas_infos ( goal_infos.tail, goals_nodes) }



/**
 * Default pairing by premise number, walking both lists in step. Each goal's fromrule is compared
 * with that of the head old subtree, and an old leaf counts as 0. Example: new [1,2,3] with old
 * [2,3] gives: goal 1 has no node, goal 2 takes old 2, goal 3 takes old 3. When the old head has a
 * smaller number, that old subtree is skipped.
 */
def  replay_sort_goals_to_nodes_h (new_concl : Seq, new_prems : List[Seq],
                                  goal_infos : List[Goalinfo],
                                  old_concl : Seq,
                                  old_subtr_and_paths : List[(Tree,Treepath)],
                                  oldinfos_split : List[List[Goalinfo]],
                                   old_optren : Option[(List[Xov],List[Xov])], adjusttopolymorphic : Boolean,
                                   csig : Currentsig): List[SortGoalsToNodesResult] = {

  if (goal_infos.isEmpty) Nil
  else if ( old_subtr_and_paths.isEmpty)
    goal_infos.map(x => new SortGoalsToNodesResult(x, (Tree.null_tree,new Treepath(Nil)), false, None, Nil, old_optren))
  else {
    val no_of_goal = goal_infos.head.fromrule
    val ogono = if ( old_subtr_and_paths.head._1.seqp) 0 else old_subtr_and_paths.head._1.comment.cominfo.fromrule
    // The new goal comes before the old subtree, so it gets no node and only the new lists
    // advance; new_prems stays aligned with goal_infos.
    if (no_of_goal < ogono)
      new SortGoalsToNodesResult(goal_infos.head,(Tree.null_tree,new Treepath(Nil)), false, None, Nil, old_optren) ::
        replay_sort_goals_to_nodes_h (new_concl,new_prems.tail, goal_infos.tail,
          old_concl,old_subtr_and_paths,oldinfos_split,old_optren, adjusttopolymorphic, csig)
    else if ( no_of_goal == ogono  || (old_subtr_and_paths.length == 1 && oldinfos_split.length == 1)) {
      // The numbers are equal, or this is the last old subtree and its number is not larger than
      // the goal's, so both lists advance together.
      val (old_subtr,old_path) = old_subtr_and_paths.head
      val (old_subtr_morph,optadjustmorph) = adjust_concl_morph(old_subtr,csig,adjusttopolymorphic)
      val new_optren = AdjustRenaming.adjust_optren (old_concl,old_subtr_morph.concl,old_optren,new_concl, new_prems.head)
        new SortGoalsToNodesResult(goal_infos.head,(old_subtr_morph,old_path),true,optadjustmorph, oldinfos_split.head, new_optren)::
          replay_sort_goals_to_nodes_h (new_concl,new_prems.tail, goal_infos.tail,
            old_concl,old_subtr_and_paths.tail, oldinfos_split.tail, old_optren, adjusttopolymorphic, csig)}
    else replay_sort_goals_to_nodes_h (new_concl,new_prems, goal_infos,
          old_concl, old_subtr_and_paths.tail, oldinfos_split.tail, old_optren, adjusttopolymorphic, csig)
  }
  }

/**
 * Tests whether the first formula on the annotated side (antecedent for left, succedent for right)
 * of an old sequent is plfmap. An empty side reports on stderr and yields false.
 */
def  is_assertprem (oldseq : Tree, leftp : Boolean) : Boolean = {
  val antsuc = if ( leftp) oldseq.ant else oldseq.suc
  if ( antsuc.isEmpty) {
      System.err.println ( "Premise of annotation " + (if ( leftp) "left" else "right") +
        " has empty " + (if ( leftp) "antecedent" else "succedent"))
      false}
  else antsuc.head.plfmap
  }

/**
 * Reorders old subtrees after a TL rule whose premises the old and new generators produce in
 * different orders. Each consistency check that fails prints an internal error and returns the
 * inputs unchanged, so the replay goes on with the old order.
 */
def  adjust_tl_rule_prem_order (rule_name : String, rule_arg : Rulearg,
                                 old_realsubtr : List[Tree], old_realinfos_split : List[List[Goalinfo]],
                                 oldprems0 : List[Tree], newprems0 : List[Tree], heu_info : Lreplayheuinfo0) : (List[Tree], List[List[Goalinfo]], Lreplayheuinfo0) = {
      if ( !oldprems0.forall(_.seqp)) {
        System.err.println("Internal error: old version of gen_tlrule_arg generates non-sequents as premises")
      (old_realsubtr,old_realinfos_split,heu_info) }
      else if ( !newprems0.forall(_.seqp)) {
        System.err.println("Internal error: new version of gen_tlrule_arg generates non-sequents as premises")
      (old_realsubtr,old_realinfos_split,heu_info) }
      else if ( newprems0.length != oldprems0.length) {
        System.err.println("Internal error: old and new version of gen_tlrule_arg generate different number of premises")
        (old_realsubtr,old_realinfos_split,heu_info) }
      else if ( ! set_equal(newprems0, oldprems0)) {
        System.err.println("Internal error: old and new version of gen_tlrule_arg generates a different set of premises")
      (old_realsubtr,old_realinfos_split,heu_info)}
      else
      // The same premises in the same order need no reordering.
      if ( newprems0 == oldprems0)
        {System.out.println("No adjustment necessary for rule " + rule_name)
        (old_realsubtr,old_realinfos_split,heu_info)}
      else { val ixs = newprems0.map(x => oldprems0.indexOf(x))
        // ixs(n) is the 0-based index in the old premise list of new premise n; -1 would mean a
        // new premise that the old generator did not produce.
        if ( ixs.contains(-1))
          {System.err.println("Internal error: cannot find premise when adjusting premise order")
          (old_realsubtr,old_realinfos_split,heu_info)}
        else {
          // The fromrule of each old subtree, taken from the head goal info for a leaf and from
          // the comment for an inner node. Old premise k is the subtree whose fromrule is k+1.
          val oldfroms = Primitive.Map2((oldtr : Tree, oldgis : List[Goalinfo]) => if (oldtr.seqp) oldgis.head.fromrule
          else oldtr.comment.cominfo.fromrule, old_realsubtr,old_realinfos_split)
          val sorted = oldfroms.sortWith((x,y) => x < y)
          // Non-ascending numbers are only reported; the lookup below is by value and does not
          // depend on the order.
          if (oldfroms != sorted) System.err.println("Warning: Old premises have non-ascending fromrule information" + oldfroms)

          // old subtrees in the order of the new premises, renumbered by their new position
          val reordered : List[(Tree,List[Goalinfo])] =
          // Example: old premises [P,Q] and new [Q,P] give ixs [1,0], so the subtree with fromrule
          // 2 comes first and is renumbered 1. An old premise with no subtree of matching fromrule
          // is left out by the guard, which makes the result shorter.
          for ( n <- (0 until ixs.length).toList; oldix = ixs(n); oldfromix = oldfroms.indexOf(oldix+1);
                if ( oldfromix != -1) ; oldtr = old_realsubtr(oldfromix);
                oldgis = old_realinfos_split(oldfromix) ) yield
              // A leaf is renumbered through its goal info; an inner node is renumbered through
              // its comment's cominfo, and its subtree goal infos are kept.
              if ( oldtr.seqp) {val goalinfo=oldgis.head.copy(fromrule=n+1)
             (oldtr,List(goalinfo))}
            else {val oldcom = oldtr.comment
              val newgi = oldcom.cominfo.copy(fromrule=n+1)
              // The cast requires the old node's comment to be a Cosicomment.
              val newcom = oldcom.asInstanceOf[Cosicomment].copy(cominfo = newgi)
              val oldtradj = oldtr.setComment(newcom)
              (oldtradj,oldgis) }

          System.out.println("Adjusted rule " + rule_name)
          val (adj_subtr,adj_ginfos_split) = reordered.unzip
          // The replay tree held in heu_info is rebuilt with the reordered children. This keeps
          // its children consistent with lreplaygoalinfos, which is replaced by the flattened
          // reordered infos.
          val tree = heu_info.lreplaytree
          // Each tree kind is rebuilt with its own constructor, keeping its conclusion, comment,
          // premno and the valbtree or valttree field; a sequent has no children to replace.
          val adj_tree = tree match {
            case tr : Seq => tr
            case tr : Vtree => new Vtree(tr.concl,adj_subtr,tr.comment,tr.premno)
            case tr : Btree => new Btree(tr.concl,adj_subtr,tr.valbtree,tr.comment,tr.premno)
            case tr : Ttree => new Ttree(tr.concl,adj_subtr,tr.valttree,tr.comment,tr.premno)
            }

          (adj_subtr,adj_ginfos_split,heu_info.copy
          (lreplaytree = adj_tree, lreplaygoalinfos = adj_ginfos_split.flatten))
       }
  }
  }


/**
 * Entry point that pairs each new goal of a replayed step with an old subtree, or with none. The
 * result has exactly one entry per element of goal_infos, in the same order;
 * replay_init_next_steps checks this.
 */
def  replay_sort_goals_to_nodes (mess : String, rule_name : String, rule_arg : Rulearg, new_tree : Tree, goal_infos : List[Goalinfo],
                                old_tree : Tree, old_goal_infos : List[Goalinfo],
                                old_subtr_and_paths : List[(Tree,Treepath)],
                                oldinfos_split : List[List[Goalinfo]],
                                old_optren : Option[(List[Xov],List[Xov])], adjusttopolymorphic : Boolean,
                                csig : Currentsig): List[SortGoalsToNodesResult]= {

  val old_concl= old_tree.concl

  // Lemma goals and their premises are removed together, and so are old sequent leaves together
  // with their goal infos, so each pair of lists stays the same length. The old leaves are open
  // goals with nothing to replay, and so are the system's steps left (premises the simplification
  // after the step closed).
  val (real_goalinfos,real_prems) = ListFct.FilterNot2((x : Goalinfo, y : Seq) => x.goaltype ==  Lemmagoaltype || x.goaltype ==  Speclemmagoaltype,goal_infos, new_tree.prems)
  val (old_realsubtr_and_paths,old_realinfos_split) = ListFct.FilterNot2((x : (Tree,Treepath),y : List[Goalinfo]) => x._1.seqp || Misc.is_normalize_step(x._1),old_subtr_and_paths,oldinfos_split)

  val res =
  if ( real_goalinfos.isEmpty) Nil
  else
  // With one real goal and one real old subtree, they are paired without any matching.
  if ( real_goalinfos.length == 1 && old_realinfos_split.length == 1)
    {
    val (old_subtr,old_path) = old_realsubtr_and_paths.head
    val (old_subtr_concl_morph,optadjustmorph) = adjust_concl_morph(old_subtr,csig,adjusttopolymorphic)
    List(new SortGoalsToNodesResult(real_goalinfos.head,(old_subtr_concl_morph,old_path), true, optadjustmorph, old_realinfos_split.head,
      AdjustRenaming.adjust_optren (old_concl,old_subtr_concl_morph.concl,old_optren,new_tree.concl, real_prems.head)))
  }
  else
   // The rule name chooses how the remaining goals are matched. Structural induction and
   // constructor cut also get the unfiltered goal_infos, in which find_gen looks for the
   // generator.
   if ( rule_name == "case distinction") sort_goals_to_nodes_case_distinction(mess,rule_name,
     rule_arg, new_tree, real_prems, real_goalinfos, old_concl, old_realsubtr_and_paths, old_realinfos_split,
     old_optren, adjusttopolymorphic, csig)
    else
   if ( rule_name == "structural induction" )
      sort_goals_to_nodes_structind(mess, rule_name,
        rule_arg,new_tree, real_prems, goal_infos,real_goalinfos,
        old_tree, old_goal_infos, old_realsubtr_and_paths, old_realinfos_split,
        old_optren, adjusttopolymorphic, csig)
   else if ( rule_name ==  "constructor cut")
      sort_goals_to_nodes_structind(mess, rule_name,
        rule_arg,new_tree, real_prems, goal_infos,real_goalinfos,
        old_tree, old_goal_infos, old_realsubtr_and_paths, old_realinfos_split,
        old_optren, adjusttopolymorphic, csig)
    else  replay_sort_goals_to_nodes_h(new_tree.concl, real_prems, real_goalinfos,
    old_concl, old_realsubtr_and_paths, old_realinfos_split, old_optren, adjusttopolymorphic, csig)
  // Lemma goals, removed before matching, are put back as unmatched entries so the result lines up
  // with goal_infos.
  val rres = replay_add_lemmas_infos(goal_infos, res)
  rres
}

/**
 * Writes "<== give up replay" beside the old node at the replay's tree path in the proof window
 * named like the current proof. A non-replay heuristic info, or a failure inside, is turned into
 * () by orl.
 */
def  mark_replay_position (local_heu_info : Lheuinfo, sysinfo : Systeminfo) : Unit = {
  orl (
  if ( local_heu_info.lreplayheuinfop) {
    val tree_path = local_heu_info.lreplaytreepath
    val lem_name = sysinfo.proofname
    // The proof window is looked up by proof name.
    val tree_win = find((tw : Treewininfo) => tw.treewinname == lem_name, sysinfo.proofwindows)
    val id = tree_win.treewinid
    DialogFct.draw_text_right_to_node(id,tree_path.thetreepath,"<== give up replay")
    }
  else fail,
  ())
}


/**
 * Ends replay for the current goal and returns the updated devinfo. Depending on the options, it
 * either stops the replay and turns on the heuristics saved before it, or moves to the next goal
 * that still has a "Replay" entry. The current goal's goal info is updated in either case.
 */
def  give_up_replay ( local_heu_info : Lheuinfo, global_heu_info : Heuinfo,
                     seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, replay_laterp : Boolean) : Devinfo = {
  val  unit_info = devinfo.get_unitinfo
  val  sysinfo = unit_info.unitinfosysinfo
  val  tree_info = unit_info.unitinfotreeinfo
  val  c_tree = tree_info.treeinfotree
  val  seq_info = tree_info.treeinfoinfos
  val  cur_goal = sysinfo.currentgoal
  val local_heu_ok = local_heu_info.lreplayheuinfop
  // replay_againp is true when replay_laterp is set and reading "already replayed once" fails, so
  // a goal can be postponed once but not twice.
  val replay_againp = replay_laterp && !orl ( { val b = goalinfo.get_goal_heuristic_info("already replayed once"); true},
                                              false)
  // On the first postponement the "Replay" entry stays and the goal is marked "already replayed
  // once"; on the second, both entries are removed. Without replay_laterp only "Replay" is
  // removed.
  val new_goalinfo =
    if ( replay_laterp)
    if (!replay_againp) goalinfo.remove_goal_heuristic_info("Replay").remove_goal_heuristic_info("already replayed once")
    else goalinfo.set_goal_heuristic_info("already replayed once",Lnameheuinfo(""))
    else goalinfo.remove_goal_heuristic_info("Replay")
  // The next goal after the current one whose goal info still has a "Replay" entry, found through
  // seq_info.
  val next_goal = Misc.select_goal_if ( 1+cur_goal, (x:Goalinfo)=> orl( {val b = x.get_goal_heuristic_info("Replay");true}, false), seq_info)
  // With the replaywithextraheusp option, giving up is signalled to the caller as a failure
  // instead.
  if ( sysinfo.sysoptions.replaywithextraheusp)
    fail
  else
  // The replay stops here when it should abort on failure and this is not a postponement, or when
  // no later goal is waiting. In that case the heuristics saved in the global "Replay" info, or
  // none, are set again.
  if ((sysinfo.sysoptions.abortifreplayfailedp && (!replay_againp)) || next_goal <= cur_goal) {
    mark_replay_position(local_heu_info,sysinfo)
    devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo =
      sysinfo.heuristics_set(true,
        orl(sysinfo.get_heuristic_info("Replay").replayoldheuristics,
                   Nil)),
                   unitinfotreeinfo = Treeinfo(c_tree,set(cur_goal,new_goalinfo,seq_info)) ))}
  else {
    // Otherwise the next replay goal becomes current, and the tree window is updated before the
    // node is marked.
    val sy1 = sysinfo.setCurrentgoal(next_goal)
    val sy2 = c_tree.update_tree_window ( seq_info,sy1,true,true)
    mark_replay_position (local_heu_info,sy2)
    devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo = sy2,
                                         unitinfotreeinfo = Treeinfo ( c_tree,set(cur_goal,new_goalinfo,seq_info)))) }
  }


/**
 * Finishes one replayed step. It pairs the new goals with old subtrees, stores the replay state
 * for the next steps in each matched goal and installs the new tree, or only adjusts the goal when
 * the step was left out. Goals that find no node stop replaying and are logged in the global
 * "Replay" info.
 */
def  replay_init_next_steps (mess : String, local_heu_info : Lreplayheuinfo0,
                             global_heu_info : Replayheuinfo,
                             new_almostequal : Boolean,
                             new_tree : Tree, red_type : Redtype,
                             goal_infos : List[Goalinfo],
                             conclpath : Treepath,
                             in_devinfo : Devinfo,
                             old_infos : List[Goalinfo],
                             old_infos_split : List[List[Goalinfo]]) : Devinfo  ={
  val adjusttopolymorphic = in_devinfo.devinfosysinfo.sysoptions.replayadjusttopolymorphic
  val csig = in_devinfo.get_unitinfo.unitinfocursig
  val sysinfo = in_devinfo.devinfosysinfo
  val base = in_devinfo.devinfobase

  val old_tree = local_heu_info.lreplaytree
  val old_path = local_heu_info.lreplaytreepath
  val old_optren = local_heu_info.lreplayoptren

 val hist = old_tree.comment.comhist
 val rule_name = hist.histrulename
 val rule_arg = hist.histrulearg

 // The old node's children are paired with their tree paths here, so each matched goal later
 // resumes at the right place in the old tree.
 val old_subtr = old_tree.subtr
 // Child paths extend the old node's path by the 1-based child index.
 // A node with a text comment or a step of the system (the simplification that followed a step) is
 // passed over to its first subtree, as the new goals are simplified again after the step.
 def skip_text(tr : Tree, path : Treepath) : (Tree, Treepath) =
   // Each descent into the first child appends 1 to the path.
   if (Misc.is_normalize_step(tr) && tr.subtr.nonEmpty) skip_text(tr.subtr.head, new Treepath(path.thetreepath :+ 1)) else (tr, path)
 // Example: an old path [2,1] with three children gives the paths [2,1,1], [2,1,2] and [2,1,3]; if
 // child 2 is a normalize step, its first child is used at [2,1,2,1].
 val old_subtr_and_paths = Primitive.Map2((tr : Tree, n : Int) => skip_text(tr,new Treepath(old_path.thetreepath.:+(n))) ,old_subtr,List.range(1,old_subtr.length+1))

  val goals_nodes =
    replay_sort_goals_to_nodes ( mess, rule_name, rule_arg, new_tree, goal_infos, old_tree, old_infos, old_subtr_and_paths,
      old_infos_split, old_optren, adjusttopolymorphic, csig )

  // Every later step maps results to goal infos by position, so a count mismatch aborts with
  // break.
  if ( goals_nodes.length != goal_infos.length)
    break ( "REPLAY-SORT-GOALS-TO-NODES changed number of goal infos!")

  // Matched goals get a new Lreplayheuinfo0 for the old child. It carries the path, the old goal
  // infos, the renaming, the morphism and the almost-equal flag, so h_replay_proof continues
  // there. Unmatched goals lose their "Replay" entry.
  val new_goal_infos = goals_nodes.map{ case SortGoalsToNodesResult(ginfo, (tree,treepath), continue, optadjustmorphism, subtr, optren) =>
    if ( continue) ginfo.set_goal_heuristic_info("Replay", Lreplayheuinfo0(tree, treepath, subtr, optren, optadjustmorphism, new_almostequal)  )
    else ginfo.remove_goal_heuristic_info("Replay") }
  // goals that are neither replayed further nor lemma goals
  val bad_infos = Primitive.mapremove[SortGoalsToNodesResult, Goalinfo]( {case SortGoalsToNodesResult(ginfo, (_,_), continue, _,_,_) =>
    if ( continue || ginfo.goaltype ==  Lemmagoaltype || ginfo.goaltype ==  Speclemmagoaltype) fail
    else  ginfo  }, goals_nodes)

  if ( bad_infos.nonEmpty)
   {mark_replay_position(local_heu_info,sysinfo)}
  val new_sysinfo = if ( bad_infos.isEmpty) sysinfo
  else {
    // The log record takes the new step's goal info, or, for a new tree that is a plain sequent,
    // the first goal info or the default one.
    val param_no_matching_node= "Found no matching node.~*"
    val new_replayinfo =  Replayinfo(param_no_matching_node,
      "       Reuse: " + param_no_matching_node,
      new_tree.concl, if ( !new_tree.seqp ) new_tree.comment.cominfo else
                       if ( goal_infos.isEmpty) Goalinfo.default_goalinfo else goal_infos.head,
     old_tree.concl,
      hist)
   val replay_heuinfo = sysinfo.get_heuristic_info("Replay")
   sysinfo.set_heuristic_info("Replay",replay_heuinfo.setReplayinfos(new_replayinfo :: replay_heuinfo.replayinfos)) }

  if ( new_goal_infos.length != goal_infos.length)
    break ( "init-next-steps-h changed number of goal infos!")

  // From here on the devinfo carries the sysinfo with any new log record.
  val devinfo = in_devinfo.set_devinfosysinfo(new_sysinfo)

  // A left-out step leaves the goal as it was (see replay_proof_fit), so only the goal info of the
  // current goal is replaced. This requires an adjust reduction type and exactly one goal info.
  if ( leave_out_message ( mess))  {
    if ( !red_type.adjustredtypep)
      fail
    if ( new_goal_infos.length != 1)
      print_error_fail ( lformat ( "replay-INIT-NEXT-STEPS: ~A new goalinfos instead of 1?", new_goal_infos.length) )
    devinfo.adjust_goalinfo(new_goal_infos.head)}
  else {
    // A real step must have a refine reduction type; the new tree and its goal infos are put in at
    // conclpath.
    if ( !red_type.refineredtypep)
       fail

    val devinfo1 = devinfo.update_treeinfo(Treeinfo(new_tree, new_goal_infos),conclpath)
    // No open goals left means the proof is finished.
    val finishedp = 0 == devinfo1.devinfosysinfo.sysopengoals
    if ( !finishedp) devinfo1
    else
      {// proof finished: restore the heuristics that were active before the replay
      val sysinfo1 = devinfo1.devinfosysinfo
      // orl gives Nil when there is no "Replay" info or no saved heuristics.
      var oldheus = orl( sysinfo1.get_heuristic_info("Replay").replayoldheuristics, Nil)
      val sysinfo2 = sysinfo1.heuristics_set(false,oldheus)
     devinfo1.set_devinfosysinfo(sysinfo2)
      }
  }
}

/**
 * Replays one old proof node on the current goal seq. The old rule is applied again through
 * ReplayAdjust, and for TL rules the old subtrees may be reordered. The new step is then built
 * with Update.update_plus_comment, and replay_init_next_steps sets up its premises. A leaf of the
 * old tree, or a give-up message from ReplayAdjust, ends the replay for this goal.
 */
def  replay_proof_fit ( heu_info : Lreplayheuinfo0, global_heu_info : Replayheuinfo, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo ) : Devinfo  ={
  val old_tree = heu_info.lreplaytree
  val old_treepath = heu_info.lreplaytreepath
  val old_infos = heu_info.lreplaygoalinfos
  // divide_goalinfos splits the old goal infos among the old children, which needs one goal info
  // per open premise of the old node.
  if ( old_tree.premno != old_infos.length ) breakany ( "not the right number of goalinfos for divide-goalinfos")
  val old_infos_split0= TreeFct.divide_goalinfos(old_tree.subtr,old_infos)
  val old_almostequal = heu_info.lreplayalmostequal
  val options = global_heu_info.replayoptions

  // An old leaf has no step left to replay.
  if ( old_tree.seqp) give_up_replay( heu_info, global_heu_info, seq, goalinfo, devinfo, false)
  else {
    val realnexts0 = old_tree.subtr
    val oldseq = old_tree.concl
    val oldcom = old_tree.comment
    // The pattern requires the old node's comment to be a Cosicomment; its text, history and goal
    // info are reused for the new step.
    val Cosicomment(oldcomtext,hist,oldinfo,_,_) = oldcom
    val old_heu = hist.histheuname
    val rule_name = hist.histrulename
    val rule_args = hist.histrulearg

    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val tree = tree_info.treeinfotree
    val infos = tree_info.treeinfoinfos
    val all_rules = sysinfo.allrulebags
    // The almost-equal flag is passed on only while every sequent on the replay path has stayed
    // almost equal to its old sequent.
    val almeq_seq = old_almostequal && seq.almost_equal_seq(oldseq)

    val optren = heu_info.lreplayoptren

 // Only the rule result, the message and the sysinfo after the step are used; the new sequent and
 // goal infos are computed from them further down.
 val (rule_res, res_mess,_,step_sysinfo) =
   ReplayAdjust.adjust_apply_rule_on_goal(hist,seq, goalinfo, old_tree, old_treepath, optren, oldinfo,
                                          devinfo, all_rules, options, global_heu_info,old_infos_split0, heu_info.lreplayoptmorphism)
    // The step's sysinfo goes only into the update call and the pattern update; the devinfo that
    // is passed on keeps the sysinfo from before the step.
    val new_sysinfo = sysinfo

    // param_replay_later asks for postponement, which give_up_replay allows once per goal.
    if ( ReplayAdjust.giveup_message(res_mess)) {
      val devinfo1 = devinfo.set_devinfosysinfo(new_sysinfo)
      give_up_replay( heu_info, global_heu_info, seq, goalinfo, devinfo1, res_mess == ReplayAdjust.param_replay_later)
    }
    else {
      // for TL rules, replay the step with the old rule generator too and reorder the old subtrees
      // to the order of the new premises
      val (realnexts,old_infos_split,heu_info_adjusted) =
           // Reordering is tried only for a real step of a rule in gen_tlrulearg_rules, and only
           // when the checkreorderingoftlpremises option is on.
           if ( leave_out_message(res_mess) || !devinfo.devinfosysinfo.sysoptions.checkreorderingoftlpremises || !gen_tlrulearg_rules.contains(rule_name)) (realnexts0,old_infos_split0,heu_info)
           else {TLRuleGenerator.oldversion = true
             val (old_rule_res, old_res_mess,_,_) = try
               { ReplayAdjust.adjust_apply_rule_on_goal(hist,seq, goalinfo, old_tree, old_treepath, optren, oldinfo,
                 devinfo, all_rules, options, global_heu_info,old_infos_split0, heu_info.lreplayoptmorphism)}
             catch { case _ : Throwable =>
                 {System.err.println("Internal error: calling old gen_tlrule_arg did not work");
                 (null,"wrong","",new_sysinfo) } }
             TLRuleGenerator.oldversion = false
             // Only an old result without a message gives old premises to compare; otherwise the
             // old order is kept.
             if (  old_res_mess != ReplayAdjust.param_no_message)
               { System.err.println("Internal error: calling old gen_tlrule_arg did not work");
                 (realnexts0,old_infos_split0,heu_info) }
             else {
               // The premises of the old and new reduction trees are compared to find the new
               // position of each old subtree.
               val oldprems = old_rule_res.redtree.subtr
               val newprems = rule_res.redtree.subtr
               adjust_tl_rule_prem_order(rule_name,rule_args,realnexts0,old_infos_split0,oldprems,newprems,heu_info)} }

      // red1 is the reduction type; replay_init_next_steps checks it.
      val Ruleresult(name1,tree1,red1,arg1,rest1,_) = rule_res
      val (new_tree,new_infos0,stopbuttonpressed1) = if ( leave_out_message ( res_mess))
      (seq,List(goalinfo),false)
     else { val realrule = KivRules.get_rule(if (List("TL left","TL right").contains( name1 )) "TL" else name1 , all_rules)

     // With replaystepsoldsimpstrongp and an unchanged sequent, nopredtest_prems lists the premise
     // numbers of the old children. These are the fromrule of each non-lemma leaf and of each node
     // with a Cosicomment; update_plus_comment receives them.
     val nopredtest_prems = if ( options.replaystepsoldsimpstrongp && oldseq == seq)
        Some(FlatMap2((oldtr : Tree, oldginfos : List[Goalinfo]) =>
          if ( oldtr.seqp) {if ( oldginfos.head.goaltype == Lemmagoaltype ||oldginfos.head.goaltype ==  Speclemmagoaltype ) Nil else List(oldginfos.head.fromrule)}
          else if ( !oldtr.comment.cosicommentp) Nil else List(oldtr.comment.cominfo.fromrule), realnexts,old_infos_split)) else None
     // A symbolic-execution or "tl step nosplit" step that was replayed as the simplifier is
     // recorded under the simplifier's name.
     val old_heu1a = if ( rule_res.rulename == "simplifier" && List("symbolic execution","tl step nosplit").contains(old_heu) ) "simplifier" else old_heu
     Update.update_plus_comment(old_heu1a,rule_res,goalinfo, nopredtest_prems,
      (tree,goalinfo,restrules) => { realrule.update(tree,goalinfo,restrules)},
     step_sysinfo, base, oldcomtext) }

   // Steps from "module specific" or "use patterns" get their pattern heuristic infos adjusted
   // from the old children's goal infos. These are the head goal info for a leaf and the comment's
   // cominfo otherwise.
   val new_infos = if ( !leave_out_message(res_mess) && (old_heu == "module specific" || old_heu == "use patterns") ) {
     val old_stepinfos = Primitive.Map2((tr : Tree,  oldinfos : List[Goalinfo]) =>
       if ( tr.seqp) oldinfos.head else tr.comment.cominfo, realnexts, old_infos_split)
     val step_devinfo = devinfo.set_devinfosysinfo(step_sysinfo)
     ReplayAdjust.update_patterns_heuinfos(seq, old_stepinfos, new_infos0, oldinfo, step_devinfo)}
   else new_infos0

    val new_devinfo0 = devinfo.set_devinfosysinfo(new_sysinfo)
    // If the stop button was pressed during the update, the devinfo is updated for the stop before
    // the next steps are set up.
    val new_devinfo = if ( stopbuttonpressed1) new_devinfo0.update_devinfo_on_stop else new_devinfo0

    // The adjusted heu_info carries the reordered old tree, while old_infos and old_infos_split
    // are the originals from before any reordering.
    replay_init_next_steps( res_mess, heu_info_adjusted, global_heu_info, almeq_seq, new_tree, red1, new_infos,
        goalinfo.goaltreepath, new_devinfo, old_infos, old_infos_split)
   }
 } }

/**
 * Heuristic entry for one goal with a "Replay" entry: it replays the next old step or gives up,
 * and always returns a devinfo unless giving up fails itself.
 */
def  h_replay_proof (seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = {

  val sysinfo = devinfo.devinfosysinfo
  // The global "Replay" info must be a Replayheuinfo.
  val global_heu_info = sysinfo.get_heuristic_info("Replay").asInstanceOf[Replayheuinfo]
  orl (
     { val local_heu_info = goalinfo.get_goal_heuristic_info("Replay").asInstanceOf[Lreplayheuinfo0]
       orl (
         replay_proof_fit ( local_heu_info, global_heu_info, seq, goalinfo, devinfo),
         {println("h-replay-proof: unexpected failure in REPLAY-PROOF-FIT");
         // If the goal's own "Replay" entry cannot be read, the outer orl gives up with an
         // Lnameheuinfo in place of the local replay info.
         give_up_replay ( local_heu_info, global_heu_info, seq, goalinfo, devinfo, false) } )},
     give_up_replay ( Lnameheuinfo(""), global_heu_info, seq, goalinfo, devinfo, false))}

}
