/*
 * Turns simplifier sequents into entries of a Simpllist and removes them again, returning a new
 * Simpllist via copy after each step. insert_simplifierrule checks the form and variables of a
 * sequent, then routes it either to insert_rewrite or to insert_equivrule. insert_equivrule picks
 * the antecedent tables (predant, triveqant), the succedent tables (predsuc, triveqsuc) or both
 * from the rule's features, and the insert functions in MtermFct do the actual indexing. Deletion
 * mirrors this dispatch table by table. The generate and degenerate loops collect rejected
 * sequents as bogus, and regenerate applies add and delete lists incrementally unless
 * associativity rules change, in which case it rebuilds everything.
 */
package kiv.rewrite

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Equiv, Neg, Pred}
import kiv.printer.Prettyprint.xpp
import kiv.simplifier._
import kiv.util._
import kiv.util.Basicfuns.{orl, fail}
import kiv.util.Primitive._
import kiv.signature.GlobalSig
import kiv.gui.DialogFct.warn
import kiv.rewrite.MtermFct._

trait MtermFctSimpllist  { this : Simpllist =>

  /**
   * Equality on booleans, used as the equation's operation whenever psi1 is not an application.
   */
  val booleqop =  new InstOp(GlobalSig.eq_rop, Type.mkfuntype(List(GlobalSig.bool_type, GlobalSig.bool_type), GlobalSig.bool_type))

  /**
   * Reads the rule from the first succedent formula. An implication's premise is split into
   * conjuncts that become side conditions, grouped as positive equations, positive predicates,
   * negated equations and negated predicates. Any other literal fails.
   */
  def insert_simplifierrule(destr : Boolean, seqf : SeqWithFeatures) : Simpllist =
  { val seq = seqf.seq
    val vars = seq.free
    val condli = seq.ant
    val phi = seq.suc.head
    val phis = if (phi.impp) phi.fma1.split_conjunction else Nil
    val (negli, nonnegli) = phis.partition(_.negp)
    val (eqli, predli) = nonnegli.partition(_.equp)
    val (negeqli, negpredli) = (negli map (_.fma)). partition(_.equp)
    if(predli.exists(!_.predp) || negpredli.exists(!_.predp)) throw Basicfuns.fail
    val phisConds = SideConds(eqli, predli, negeqli, negpredli)

    // For a conditional rule the premise's free variables count as bound when checking the
    // variables of the sequent.
    val (psi, sidevars) = if(phi.impp) (phi.fma2, phi.fma1.free) else (phi, Nil)
    val afcts = fsts(acilist.afcts)
    val cfcts = fsts(acilist.cfcts)
    // True only for a rule with neither antecedent conditions nor premise; only then are
    // associative arguments adjusted and the symmetric shortcut allowed.
    val nosideconds = condli.isEmpty && phis.isEmpty

   psi match
    { case Equiv(psi11, psi2) =>
        // Every free variable of the sequent must occur in the left side or the premise, so that
        // matching binds it or a side condition can.
        if(!subsetp_eq(vars, detunion_eq(psi11.free, if(phi.impp) phi.fma1.free else Nil))) throw Basicfuns.fail
        insert_equivrule(vars, destr, seqf : SeqWithFeatures, psi11, psi2, phisConds, condli, afcts, cfcts, nosideconds)

      case Eq(term1, term2) =>
        // Rewrite rules take the feature ls in preference to s; any other feature prints an error
        // and fails.
        val cseq = new Csimpseqwithfeature(seq, if(seqf.features contains "ls") "ls" else
                                                if(seqf.features contains "s") "s" else
                                              { System.err.println("Illegal simp features "+seqf.features+" for "+xpp(seqf.seq)); throw Basicfuns.fail})
        if(!subsetp_eq(vars, detunion_eq(psi.term1.free, sidevars))) throw Basicfuns.fail
        // The left side must be a function term; a bare operation is accepted only when the rule
        // is unconditional.
        if(!psi.term1.fcttermp && (!psi.term1.opp || !condli.isEmpty || !phis.isEmpty)) throw Basicfuns.fail
        val extravars = detdifference_eq(term2.free, term1.free)
        // hasExtraVars is also set when a sequent variable is missing from the left side, for
        // example one that occurs only in a condition.
        val hasExtraVars = !extravars.isEmpty || !detdifference_eq(vars, term1.free).isEmpty
        insert_rewrite(destr, term1, Predsimp(phisConds, condli, term1, term2, false, cseq, extravars, hasExtraVars), afcts, cfcts, nosideconds)

      // A negated equation is stored as equivalent to false, a predicate as equivalent to true,
      // and a negated predicate as equivalent to false.
      case Neg(psi11@Eq(_, _)) =>
        if(!subsetp_eq(vars, detunion_eq(psi11.free, sidevars))) fail
        insert_equivrule(vars, destr, seqf : SeqWithFeatures, psi11, GlobalSig.false_op, phisConds, condli, afcts, cfcts, nosideconds)

      case Pred(_, _)  =>
        if(!subsetp_eq(vars, detunion_eq(psi.free, sidevars))) fail
        insert_equivrule(vars, destr, seqf : SeqWithFeatures, psi, GlobalSig.true_op, phisConds, condli, afcts, cfcts, nosideconds)

      case Neg(psi11@Pred(_, _)) =>
        if(!subsetp_eq(vars, detunion_eq(psi.free, sidevars))) fail
        insert_equivrule(vars, destr, seqf : SeqWithFeatures, psi11, GlobalSig.false_op, phisConds, condli, afcts, cfcts, nosideconds)

      case _ =>  fail
    }
  }

  /**
   * Runs up to three independent insertions chosen by features: s or ls inserts into both
   * antecedent and succedent, as and las into the antecedent only, ss and lss into the succedent
   * only, and ws and lws as a conjunction or disjunction rule. A local feature selects the variant
   * names that begin with l. toponlyp is set only for antecedent-only or succedent-only rules
   * whose result is neither true nor false.
   */
  def insert_equivrule(vars: List[Xov], destr : Boolean, seqf : SeqWithFeatures, psi1 : Expr, psi2 : Expr, phi : SideConds, condli : List[Expr], afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
  { val extravars0 = detdifference_eq(psi2.free, psi1.free)
    val hasExtraVars = !extravars0.isEmpty || !detdifference_eq(vars, psi1.free).isEmpty
    val local = seqf.features.exists(x => SeqWithFeatures.localsimpfeatures.contains(x))
    var thesimplli : Simpllist = this

    if(seqf.features.contains("s") || seqf.features.contains("ls") || seqf.features.contains("as") || seqf.features.contains("las"))
    { val cseq = Csimpseqwithfeature(seqf.seq, if(seqf.features.contains("s") || seqf.features.contains("ls"))
                                               { if(local) "ls" else "s" }
                                               else { if(local) "las" else "as"} )
      if(psi1.eqp)
      { val optpsi1 = if(nosideconds) adjust_assoc_eqarg(psi1, psi2, afcts, cfcts) else (psi1, psi1)
        // A rule between two variables, or one that symmetric_eqrule accepts, is inserted in only
        // one orientation.
        val symmetric = nosideconds && ((psi1.term1.xovp && psi1.term2.xovp) || psi2.eqp && symmetric_eqrule(psi1, psi2))
        thesimplli =
          thesimplli.insert_eqant(destr, symmetric, if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop,
                       optpsi1, Predsimp(phi, condli, psi1, psi2, !(seqf.features.contains("s") || seqf.features.contains("ls")) &&
                                                                  !List(GlobalSig.true_op, GlobalSig.false_op).contains(psi2), cseq, extravars0, hasExtraVars),
                       afcts, cfcts, nosideconds)
      }
      else if(!psi1.oppredp) fail
      else thesimplli =
           thesimplli.insert_predant(destr, Predsimp(phi, condli, psi1, psi2, !(seqf.features.contains("s") || seqf.features.contains("ls")) &&
                                                                   !List(GlobalSig.true_op, GlobalSig.false_op).contains(psi2), cseq, extravars0, hasExtraVars),
                          afcts, cfcts, nosideconds)
    }

    if(seqf.features.contains("s") || seqf.features.contains("ls") || seqf.features.contains("ss") || seqf.features.contains("lss"))
    { val cseq = Csimpseqwithfeature(seqf.seq, if(seqf.features.contains("s") || seqf.features.contains("ls"))
                                              { if(local)  "ls" else "s" }
                                              else { if(local) "lss" else "ss"})

      if(psi1.eqp)
      { val optpsi1 = if(nosideconds) adjust_assoc_eqarg(psi1, psi2, afcts, cfcts) else (psi1, psi1)
        val symmetric = nosideconds && ((psi1.term1.xovp && psi1.term2.xovp) || psi2.eqp && symmetric_eqrule(psi1, psi2))
        thesimplli =
          thesimplli.insert_eqsuc(destr, symmetric, if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop,
                       optpsi1, Predsimp(phi, condli, psi1, psi2, !(seqf.features.contains("s") || seqf.features.contains("ls")) &&
                                                                 !List(GlobalSig.true_op, GlobalSig.false_op).contains(psi2), cseq, extravars0, hasExtraVars),
                       afcts, cfcts, nosideconds)
      }
      else if(!psi1.predp) fail
      else thesimplli =
           thesimplli.insert_predsuc(destr,Predsimp(phi, condli, psi1, psi2, !(seqf.features.contains("s") || seqf.features.contains("ls")) &&
                                                                  !List(GlobalSig.true_op, GlobalSig.false_op).contains(psi2), cseq, extravars0, hasExtraVars),
                          afcts, cfcts, nosideconds)
    }

    // Weak rules need a conjunction or disjunction on the right and an equation or predicate on
    // the left; any other combination fails.
    if(seqf.features.contains("ws") || seqf.features.contains("lws"))
    { val cseq = Csimpseqwithfeature(seqf.seq, if(seqf.features.contains("ws")) "ws" else "lws")

      if(psi1.predp && psi2.conp)
      { thesimplli = thesimplli.insert_con_pred(destr, Predsimp(phi, condli, psi1, psi2, true, cseq, extravars0, hasExtraVars),
                               psi2, afcts, cfcts, nosideconds)
      }
      else if(psi1.eqp && psi2.conp)
      { val simp = Predsimp(phi, condli, psi1, psi2, true, cseq, extravars0, hasExtraVars)
        thesimplli = thesimplli.insert_con_eq(destr, simp, if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop, psi2, afcts, cfcts, nosideconds);
      }
      else if(psi1.predp && psi2.disp)
      { val simp = Predsimp(phi, condli, psi1, psi2, psi2.disp, cseq, extravars0, hasExtraVars)
        thesimplli = thesimplli.insert_dis_pred(destr, simp, psi2, afcts, cfcts, nosideconds)
      }
      else if(psi1.eqp && psi2.disp)
      { val simp = Predsimp(phi, condli, psi1, psi2, true, cseq, extravars0, hasExtraVars)
        thesimplli = thesimplli.insert_dis_eq(destr, simp, if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop, psi2, afcts, cfcts, nosideconds);
      }
      else fail
    }

    thesimplli
  }


  /**
   * First tries the trivial-equation table, which fails unless istrivsimp holds and both sides are
   * distinct operations over distinct variables. On failure the rule goes into predant, once if
   * symmetric; otherwise the switched orientation is inserted first (using optpsi1._2, with a
   * flipped predcomplexfma) and the forward one on top of it.
   */
  def insert_eqant(destr : Boolean, symmetric : Boolean, eqop : InstOp, optpsi1 : (Expr, Expr), simp : Predsimpl, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) =
   orl(
     copy(triveqant = insert_triveq_fail(optpsi1._1.term1, optpsi1._1.term2, simp, triveqant)),
     if(symmetric)
           copy(predant = MtermFct.insertrew(destr, eqop, List(optpsi1._1.term1, optpsi1._1.term2), 2, simp, predant, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds))
           else
           copy(predant = MtermFct.insertrew(destr, eqop, List(optpsi1._1.term1, optpsi1._1.term2), 2, simp,
            /* also insert the rule with the sides of the equation switched */
            insertrew(destr, eqop, List(optpsi1._2.term2, optpsi1._2.term1), 2,
                      simp.copy(predcomplexfma = { val psi1 = simp.predcomplexfma; Exprfuns.mkeq(psi1.term2, psi1.term1) }),
                      predant, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds), afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds)))


  /**
   * Succedent counterpart of insert_eqant, working on triveqsuc and predsuc.
   */
  def insert_eqsuc(destr : Boolean, symmetric : Boolean, eqop : InstOp, optpsi1 : (Expr, Expr), simp : Predsimpl, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) =
   orl(
     copy(triveqsuc = insert_triveq_fail(optpsi1._1.term1, optpsi1._1.term2, simp, triveqsuc)),
     if(symmetric)
           copy(predsuc = MtermFct.insertrew(destr, eqop, List(optpsi1._1.term1, optpsi1._1.term2), 2, simp, predsuc, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds))
           else
           copy(predsuc = MtermFct.insertrew(destr, eqop, List(optpsi1._1.term1, optpsi1._1.term2), 2, simp,
            /* also insert the rule with the sides of the equation switched */
            insertrew(destr, eqop, List(optpsi1._2.term2, optpsi1._2.term1), 2,
                      simp.copy(predcomplexfma = { val psi1 = simp.predcomplexfma; Exprfuns.mkeq(psi1.term2, psi1.term1) }),
                      predsuc, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds), afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds)))


  /**
   * Splits the predicate into its operation, flat arguments and count, and files it in predant.
   */
  def insert_predant(destr : Boolean, simpl : Predsimpl, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
  { val (prd1, termli, n) = simpl.predcomplexfma.split_ap_flat
    copy(predant = insertrew(destr, prd1, termli, n, simpl, predant, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds))
  }

  def insert_predsuc(destr : Boolean, simpl : Predsimpl, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
  { val (prd1, termli, n) = simpl.predcomplexfma.split_ap_flat
    copy(predsuc = insertrew(destr, prd1, termli, n, simpl, predsuc, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds))
  }

  /**
   * Strips every function arrow: a → (b → bool) gives bool.
   */
  def finaltargettype(ty : Type) : Type = ty match
  { case Funtype(_, tty) => finaltargettype(tty)
    case _ => ty }

  /**
   * A rule whose leading operation has a boolean final result is filed in both predant and
   * predsuc; any other rule goes into rewrite.
   */
  def insert_rewrite(destr : Boolean, complexter : Expr, rewsim : Predsimpl, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
  { val (prd11, termli1, n1) = complexter.split_ap_flat
    if(finaltargettype(prd11.rawop.typ) eq GlobalSig.bool_type)
    { val pa = insertrew(destr, prd11, termli1, n1, rewsim, predant, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds)
      val sa = insertrew(destr, prd11, termli1, n1, rewsim, predsuc, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds)
     copy(predant = pa, predsuc = sa)
    }
    else
      copy(rewrite = insertrew(destr, prd11, termli1, n1, rewsim, rewrite, afcts, cfcts.asInstanceOf[List[NumOp]], nosideconds))
  }

  /**
   * For p ↔ d1 ∨ … ∨ dn the whole rule goes into the succedent. In addition, each disjunct di for
   * which the other disjuncts are all equations or predicates, possibly negated, gets an
   * antecedent rule simplifying to di. Negated other disjuncts become antecedent conditions and
   * positive ones become succedent conditions. Extra variables are cut down to those free in di.
   */
  def insert_dis_pred(destr : Boolean, simp : Predsimpl, psi2 : Expr, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
  { val psi2s = psi2.split_disjunction
    psi2s.foldLeft(insert_predsuc(destr, simp, afcts, cfcts, nosideconds))
    { (simplli, apsi2) =>
        val restpsi2s = remove_equal_once(apsi2, psi2s)
        val (negli, nonnegli) = restpsi2s.partition(_.negp)
        val (eqli, predli) = nonnegli.partition(_.equp)
        val (negeqli, negpredli) = (negli map (_.fma)). partition(_.equp)
        if(predli.forall(_.predp) && negpredli.forall(_.predp))
        { simplli.insert_predant(destr, simp.copy(sideConds = simp.sideConds:::SideConds(negeqli, negpredli, eqli, predli),
                                                  predsimplfma = apsi2, toponlyp = false,
                                                  extravarlist = detintersection_eq(simp.extravarlist, apsi2.free)), afcts, cfcts, false)
        }
        else simplli
      }
  }

  /**
   * Equation form of insert_dis_pred; the adjusted orientation pair is reused only when di is the
   * sole disjunct, and a plain pair is used otherwise.
   */
  def insert_dis_eq(destr : Boolean, simp : Predsimpl, eqop : InstOp, psi2 : Expr, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
    { val psi1 = simp.predcomplexfma
      val psi2s = psi2.split_disjunction
      val optpsi1 = if(nosideconds) adjust_assoc_eqarg(psi1, psi2, afcts, cfcts) else (psi1, psi1)
      psi2s.foldLeft(insert_eqsuc(destr, false, eqop, optpsi1, simp, afcts, cfcts, nosideconds))
      { (simplli, apsi2) =>
          val restpsi2s = remove_equal_once(apsi2, psi2s)
          val (negli, nonnegli) = restpsi2s.partition(_.negp)
          val (eqli, predli) = nonnegli.partition(_.equp)
          val (negeqli, negpredli) = (negli map (_.fma)). partition(_.equp)
          if(predli.forall(_.predp) && negpredli.forall(_.predp))
          { val curoptpsi1 = if(restpsi2s.isEmpty) optpsi1 else (psi1, psi1)
            simplli.insert_eqant(destr, false, eqop, curoptpsi1,
                      simp.copy(sideConds = simp.sideConds:::SideConds(negeqli, negpredli, eqli, predli),
                                predsimplfma = apsi2, toponlyp = false,
                                extravarlist = detintersection_eq(simp.extravarlist, apsi2.free)), afcts, cfcts, nosideconds)
          }
          else simplli
        }
    }

  /**
   * For e ↔ c1 ∧ … ∧ cn the whole rule goes into the antecedent. In addition, each conjunct ci
   * gets a succedent rule that keeps the other conjuncts as side conditions with the same
   * polarity. When a conjunct is psi2 itself (a single conjunct), the stored simplified formula is
   * used instead.
   */
  def insert_con_eq(destr : Boolean, simp : Predsimpl, eqop : InstOp, psi2 : Expr, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) : Simpllist =
    { val psi2s = psi2.split_conjunction
      val psi1 = simp.predcomplexfma
      val psi2red = simp.predsimplfma
      val optpsi1 = if(nosideconds) adjust_assoc_eqarg(psi1, psi2, afcts, cfcts) else (psi1, psi1)
      val symmetric = nosideconds && ((psi1.term1.xovp && psi1.term2.xovp) || psi2red.eqp && symmetric_eqrule(psi1, psi2red))
      psi2s.foldLeft(insert_eqant(destr, false, eqop, optpsi1, simp, afcts, cfcts, nosideconds))
      { (simplli, apsi2) =>
          val restpsi2s = remove_equal_once(apsi2, psi2s)
          val (negli, nonnegli) = restpsi2s.partition(_.negp)
          val (eqli, predli) = nonnegli.partition(_.equp)
          val (negeqli, negpredli) = (negli map (_.fma)). partition(_.equp)
          val apsi2red = if(apsi2 eq psi2) psi2red else apsi2
          if(predli.forall(_.predp) && negpredli.forall(_.predp))
          { val curoptpsi1 = if(restpsi2s.isEmpty) optpsi1 else (psi1, psi1)
            simplli.insert_eqsuc(destr, symmetric, eqop, curoptpsi1,
                      simp.copy(sideConds = simp.sideConds:::SideConds(eqli, predli, negeqli, negpredli),
                                predsimplfma = apsi2red, toponlyp = false,
                                extravarlist = detintersection_eq(simp.extravarlist, apsi2red.free)), afcts, cfcts, nosideconds)
          }
          else
          { simplli
          }
        }
    }

  /**
   * Predicate form of insert_con_eq: the whole rule goes into predant and per-conjunct rules go
   * into predsuc.
   */
  def insert_con_pred(destr : Boolean, simp : Predsimpl, psi2 : Expr, afcts : List[Op], cfcts : List[Op], nosideconds : Boolean) =
  { val psi2s = psi2.split_conjunction
    psi2s.foldLeft(insert_predant(destr, simp, afcts, cfcts, nosideconds))
    { (simplli, apsi2) =>
        val restpsi2s = remove_equal_once(apsi2, psi2s)
        val (negli, nonnegli) = restpsi2s.partition(_.negp)
        val (eqli, predli) = nonnegli.partition(_.equp)
        val (negeqli, negpredli) = (negli map (_.fma)). partition(_.equp)
        val apsi2red = if(apsi2 eq psi2) simp.predsimplfma else apsi2
        if(predli.forall(_.predp) && negpredli.forall(_.predp))
        { simplli.insert_predsuc(destr, simp.copy(sideConds = simp.sideConds:::SideConds(eqli, predli, negeqli, negpredli),
                                                  predsimplfma = apsi2red, toponlyp = false,
                                                  extravarlist = detintersection_eq(simp.extravarlist, apsi2red.free)), afcts, cfcts, false)
        }
        else
        { simplli
        }
      }
  }

  /**
   * With simplep the rule is removed from triveqant only if its stored rule equals csimpru, and
   * emptied entries are pruned; equal operations end in a Typeerror through the orl fallback.
   * Otherwise both orientations are removed from predant, undoing the two insertions of
   * insert_eqant.
   */
  def delete_eqant(eqfma : Expr, csimpru : Csimprule, afcts : List[Op], simplep : Boolean) : Simpllist =
  { if(simplep)
    orl({ val (op1a, op2a) = (getop(eqfma.term1).rawop, getop(eqfma.term2).rawop)
          val (op1, op2) = if(op1a < op2a) (op1a, op2a)
                           else if(op2a < op1a) (op2a, op1a)
                           else throw Basicfuns.fail
          val oldop1entry = triveqant.getOrElse(op1, Map.empty[NumOp, Csimprule])
          val optcsimpru = oldop1entry.get(op2)
          val newop1entry = if(optcsimpru.nonEmpty)
                            { if(csimpru == optcsimpru.get) oldop1entry - op2 else oldop1entry }
                            else oldop1entry
          val newtriveqant = if(newop1entry.isEmpty) triveqant - op1 else triveqant + (op1 -> newop1entry)
          copy(triveqant = newtriveqant)
        },
        throw Typeerror(List("Unexpected error in delete_eqant")))
    else
      copy(predant = MtermFct.deleterew(eqfma, csimpru,
                                        if(eqfma.app) MtermFct.deleterew(new Ap(eqfma.fct, List(eqfma.term2, eqfma.term1)), csimpru, predant, afcts)
                                        else predant, afcts))
  }

  /**
   * Succedent counterpart of delete_eqant, on triveqsuc and predsuc.
   */
  def delete_eqsuc(eqfma : Expr, csimpru : Csimprule, afcts : List[Op], simplep : Boolean) : Simpllist =
  { if(simplep)
    orl({ val (op1a, op2a) = (getop(eqfma.term1).rawop, getop(eqfma.term2).rawop)
          val (op1, op2) = if(op1a < op2a) (op1a, op2a)
                           else if(op2a < op1a) (op2a, op1a)
                           else throw Basicfuns.fail
          val oldop1entry = triveqsuc.getOrElse(op1, Map.empty[NumOp, Csimprule])
          val optcsimpru = oldop1entry.get(op2)
          val newop1entry = if(optcsimpru.nonEmpty)
                            { if(csimpru == optcsimpru.get) oldop1entry - op2 else oldop1entry }
                            else oldop1entry
          val newtriveqsuc = if(newop1entry.isEmpty) triveqsuc - op1 else triveqsuc + (op1 -> newop1entry)
          copy(triveqsuc = newtriveqsuc)
        },
        throw Typeerror(List("Unexpected error in delete_eqsuc")))
    else
      copy(predsuc = MtermFct.deleterew(eqfma, csimpru,
                                        if(eqfma.app) MtermFct.deleterew(new Ap(eqfma.fct, List(eqfma.term2, eqfma.term1)), csimpru, predsuc, afcts)
                                        else predsuc, afcts))
  }

  def delete_predant(predfma : Expr, csimpru : Csimprule,
                     afcts : List[Op]) : Simpllist =
    copy(predant = deleterew(predfma, csimpru, predant, afcts))

  def delete_predsuc(predfma : Expr, csimpru : Csimprule,
                     afcts : List[Op]) : Simpllist =
    copy(predsuc = deleterew(predfma, csimpru, predsuc, afcts))

  /**
   * Mirrors insert_rewrite: a boolean-valued operation is removed from both predicate tables, and
   * any other from rewrite.
   */
  def delete_rewrite(complexter : Expr, csimpru : Csimprule,
                     afcts : List[Op]) : Simpllist =
  { val prd11 = complexter.split_ap_flat._1
    if(finaltargettype(prd11.rawop.typ) eq GlobalSig.bool_type)
    { val pa = deleterew(complexter, csimpru, predant, afcts)
      val sa = deleterew(complexter, csimpru, predsuc, afcts)
      copy(predant = pa, predsuc = sa)
    }
    else
      copy(rewrite = deleterew(complexter, csimpru, rewrite, afcts))
  }

  def delete_simplifierrule(seqf : SeqWithFeatures) : Simpllist =
  { val seq = seqf.seq
    if(1 != seq.suc.length && seq.ant.forall(_.bxpp) && seq.suc.head.plfmap) fail
    val phi = seq.suc.head
    val psi = if(phi.impp) phi.fma2 else phi
    // Trivial-equation tables are considered only for an unconditional rule with no premise.
    val simplep =  seq.ant.isEmpty && !phi.impp
    var thesimplli : Simpllist = this
    val afcts = fsts(acilist.afcts)

    // Same dispatch as insert_simplifierrule, so a rule is looked up where it was filed.
    psi match
    { case Equiv(psi1, psi2) => thesimplli.delete_equivrule(seqf, psi1, psi2, afcts, simplep)
      case Eq(term1, _) =>
        val cseq = Csimpseqwithfeature(seq, if(seqf.features contains "ls") "ls" else
                                            if(seqf.features contains "s") "s" else
                                          { System.err.println("Illegal simp features "+seqf.features+" for "+xpp(seqf.seq)); fail})
        thesimplli.delete_rewrite(term1, cseq, afcts)
      case Neg(psi1 @ Eq(_,_)) => thesimplli.delete_equivrule(seqf, psi1, GlobalSig.false_op, afcts, simplep)
      case Pred(_, _)  => thesimplli.delete_equivrule(seqf, psi, GlobalSig.true_op, afcts, simplep)
      case Neg(psi1 @ Pred(_, _)) => thesimplli.delete_equivrule(seqf, psi1, GlobalSig.false_op, afcts, simplep)
      case _ => fail
    }
  }

  def delete_equivrule(seqf : SeqWithFeatures, psi1 : Expr, psi2 : Expr, afcts : List[Op], simplep : Boolean) : Simpllist =
  { val local = seqf.features.exists(x => SeqWithFeatures.localsimpfeatures.contains(x))
    var thesimplli : Simpllist = this
    if(seqf.features.contains("s") || seqf.features.contains("ls") || seqf.features.contains("as") || seqf.features.contains("las"))
    { val cseq = Csimpseqwithfeature(seqf.seq, if(seqf.features.contains("s") || seqf.features.contains("ls"))
                                              { if(local) "ls" else "s" }
                                              else { if(local) "las" else "as"} )
      if(psi1.eqp)
      { val simplp = simplep && psi2 == GlobalSig.false_op && psi1.simpleeqp
        thesimplli = thesimplli.delete_eqant(psi1, cseq, afcts, simplp)
      }
      else if(!psi1.predp) fail
      else thesimplli = thesimplli.delete_predant(psi1, cseq, afcts)
    }
    if(seqf.features.contains("s") || seqf.features.contains("ls") || seqf.features.contains("ss") || seqf.features.contains("lss"))
    { val cseq = Csimpseqwithfeature(seqf.seq, if(seqf.features.contains("s") || seqf.features.contains("ls"))
                                              { if(local)  "ls" else "s" }
                                              else { if(local) "lss" else "ss"})
      if(psi1.eqp)
      { val simplp = simplep && psi2 == GlobalSig.true_op && psi1.simpleeqp
        thesimplli = thesimplli.delete_eqsuc(psi1, cseq, afcts, simplp)
      }
      else if(!psi1.predp) fail
      else thesimplli = thesimplli.delete_predsuc(psi1, cseq, afcts)
    }
    if(seqf.features.contains("ws") || seqf.features.contains("lws"))
    { val cseq = Csimpseqwithfeature(seqf.seq, if(seqf.features.contains("ws")) "ws" else "lws")
      // A weak rule was filed in both antecedent and succedent, so it is removed from both.
      if(psi1.predp && (psi2.conp || psi2.disp))
        thesimplli = thesimplli.delete_predant(psi1, cseq, afcts).delete_predsuc(psi1, cseq, afcts)
      else if(psi1.eqp && (psi2.conp || psi2.disp))
        thesimplli = thesimplli.delete_eqant(psi1, cseq, afcts, false).delete_eqsuc(psi1, cseq, afcts, false);
      else fail
    }

    thesimplli
  }

  /**
   * Inserts the rules from last to first. A rule that raises Failure, or any other Throwable
   * (reported with its stack trace), leaves the Simpllist unchanged and is prepended to bogus, so
   * bogus keeps the input order.
   */
  def generate_simplifierrules_h(destr : Boolean, seqf : List[SeqWithFeatures]) : (Simpllist, List[SeqWithFeatures]) =
  { var simplli : Simpllist = this
    var bogus : List[SeqWithFeatures] = Nil
    var restseqfs = seqf.reverse
    while(restseqfs.nonEmpty)
    { val seqf1 = restseqfs.head
      restseqfs = restseqfs.tail
      try
      { simplli = simplli.insert_simplifierrule(destr, seqf1) }
      catch
      { case Failure =>
                  System.err.println("bogus simprule " + xpp(seqf1.seq))
                  bogus = seqf1::bogus
        case e : Throwable =>
          warn("Internal error: Illegal simplifier rule " + xpp(seqf1.seq) +"\n" + e.getStackTrace.mkString("\n"))
          bogus = seqf1::bogus}
    }
    (simplli, bogus)
  }

  def degenerate_simplifierrules_h(seqf : List[SeqWithFeatures]) : (Simpllist, List[SeqWithFeatures]) =
    if(seqf.isEmpty) (this, Nil)
    else
    { val (simplli1, bogus1) = degenerate_simplifierrules_h(seqf.tail)
      // The tail is deleted before the head, so the last rule is deleted first; recursion depth
      // equals the list length, and a head that fails to delete is reported as bogus.
      orl((simplli1.delete_simplifierrule(seqf.head), bogus1),
          (simplli1, seqf.head::bogus1))
    }

  def regenerate_simplifierrules(toAddSeqf : List[SeqWithFeatures], toDelSeqf :  List[SeqWithFeatures],
                                 newsimpseqf : List[SeqWithFeatures]) : (Simpllist, List[SeqWithFeatures], List[SeqWithFeatures]) =
  { val (toAddACI, toAddRest) = MtermFct.create_acilist(toAddSeqf)
    val (toDelACI, toDelRest) = MtermFct.create_acilist(toDelSeqf)
    if(toAddACI.afcts.isEmpty && toDelACI.afcts.isEmpty) //modifications to ACIList
    { val comm_corrected_simplli  = copy(acilist = toAddACI ::: acilist.difference(toDelACI))
      val (simpllidel, bogusdel) =  comm_corrected_simplli.degenerate_simplifierrules_h(toDelRest)
      val (simplli, bogusadd) =  simpllidel.generate_simplifierrules_h(false, toAddRest)
      (simplli, bogusadd, bogusdel)
    }
    else //assocs changed => brute force
    { val (simplli, bogus) = SeqWithFeaturesList.toSeqWithFeaturesList(newsimpseqf).generate_simplifierrules
      (simplli, bogus, Nil)
    }
  }
}
