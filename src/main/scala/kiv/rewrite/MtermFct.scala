/*
 * Inserts simplifier rules into, and deletes them from, the indices a Simpllist keeps. These
 * indices are maps from an operation to a Cont, maps from a type to an Mterm, and a two-level map
 * of trivial equations between two distinct operations. Insertion splits a left-hand side into its
 * leading operation, type instances and arguments, then hands the remaining argument stack to
 * MtermBasic (minsert, mins_cont, mins_tycont). Deletion walks the same keys through mdel_cont and
 * mdel_tycont and removes any entry that becomes empty. For associative operations the first two
 * arguments are taken out as one application, and some top-level variables may be wrapped in
 * OldXov. Errors are raised as Basicfuns.fail, and orl turns them into a fallback value.
 */
package kiv.rewrite

import kiv.expr._
import kiv.expr.FormulaPattern.{Eq, Con, Dis, Imp, Equiv, Neg}
import kiv.instantiation.Unify
import kiv.printer.Prettyprint
import kiv.simplifier._
import kiv.util._
import kiv.util.Basicfuns.orl
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.signature.{GlobalSig, DefNewSig}
import scala.collection.immutable.LongMap
import scala.collection.mutable.ListBuffer

object MtermFct
{
  /**
   * Shared empty Mterm, used by the insert functions when destr is false; when destr is true they
   * take a fresh one from create_new_empty_mterm instead.
   */
  val empty_mterm = new Mterm(Map.empty, Nil, LongMap.empty)

  /**
   * Builds the Predsimpl record for the rule psi1 ~> psi2 and first derives two pieces of match
   * information from it; the three Nil arguments passed at the end are empty starting lists.
   */
  def Predsimp(sideConds : SideConds, condli : List[Expr], psi1 : Expr, psi2 : Expr, toponlyp : Boolean,
               cseq : Csimprule, extravarlist : List[Xov], hasExtraVars : Boolean)
  = {
    // Variables free in the left side psi1 but not in the result psi2; if there are none, no
    // cyclic match is attempted.
    val lnotrvars = detdifference(psi1.free, psi2.free)
    // If psi1 unifies with psi2 by binding only those variables, this is the substitution together
    // with a flag that is true when some binding term mentions an extra variable; a failed
    // unification yields None through orl.
    val cyclicmatch = if(lnotrvars.isEmpty) None else
                        orl({
                              val sigma = psi1.unify(psi2, lnotrvars)
                              if(sigma.isEmpty) None
                              else
                                Some((sigma,
                                /* check if not all extra var substitutions are NovQ
                                (variables in assms or replacing logvars). Otherwise, not a restriction. */
                                ! disjoint_eq(snds(sigma).flatMap(_.free), extravarlist )
                                ))
                            },
                            None)

    // Instances of the extra variables, in extravarlist order, when psi1 unifies with psi2 over
    // those variables; None when the unification fails.
    val forbiddenextravarsinst =
      orl({
            val su = psi1.unify(psi2, extravarlist)
            val extravarsinst = extravarlist.map(Unify.bindingof(_, su))
            Some(extravarsinst)
          },
          None)

    Predsimpl(sideConds, condli, psi1, psi2,
              toponlyp, Nil, Nil,
              Nil, cseq, extravarlist, hasExtraVars, forbiddenextravarsinst, cyclicmatch)

  }

  /**
   * Deletes rule sim from a type-indexed continuation by consuming tyinsts one type at a time;
   * tyinsts must be non-empty, because head and tail are taken unconditionally. A type application
   * descends into tycopart under its constructor and puts its arguments in front of the remaining
   * types: [list(a), b] becomes [a, b] after the list key. Once no types are left, deletion
   * continues on the term level with termstack. An absent key returns tycont unchanged, and a
   * child that becomes empty is removed.
   */
  def mdel_tycont(tycont : Mtypecont, tyinsts : List[Type], termstack : List[Expr], sim : Csimprule, mvrepl : (List[Xov], List[Xov]), tyvrepl : (List[TyOv], List[TyOv]), afcts : List[Op]) : Cont =
  {
    val restinsts = tyinsts.tail
    tyinsts.head match
    {
      case tyov : TyOv =>
        // replpos is -1 when tyov has no replacement yet in tyvrepl.
        val replpos = indexOf_eq(tyvrepl._1, tyov)
        // On a first occurrence a new type variable is made from tyov and the existing
        // replacements, and firstoccp is set. The pair is then recorded in newtyvrepl, so later
        // occurrences of tyov reuse the same replacement with firstoccp false.
        val (repltyv, firstoccp) = if (replpos != -1) (tyvrepl._2(replpos), false) else (DefNewSig.newtyov(tyov, tyvrepl._2), true)
        val newtyvrepl = if (firstoccp) (tyov :: tyvrepl._1, repltyv :: tyvrepl._2) else tyvrepl

        // The matching entry must carry the replacement variable, compared by reference, and the
        // same first-occurrence flag; the same pos is then used with get, set and remove_element.
        val pos = position_test((x : ((TyOv, Boolean), Cont)) => (x._1._1 eq repltyv) && x._1._2 == firstoccp, tycont.tyovpart)
        if (pos > 0) {
          val (repltyvfirstoccp, restcont) = Basicfuns.get(pos, tycont.tyovpart)
          // With types still pending, restcont is cast to Mtypecont, because the next level is
          // again indexed by type.
          val newcont = if (restinsts.isEmpty) restcont.mdel_cont(termstack, sim, mvrepl, newtyvrepl, afcts)
          else mdel_tycont(restcont.asInstanceOf[Mtypecont], restinsts, termstack, sim, mvrepl, newtyvrepl, afcts)

          if (newcont.emptycontp) Mtypecont(tycont.tycopart, ListFct.remove_element(pos, tycont.tyovpart))
          else Mtypecont(tycont.tycopart, Basicfuns.set(pos, (repltyvfirstoccp, newcont), tycont.tyovpart))
        }
        else tycont //ignore if not present

      case tyap : TyAp =>
        val optcont = tycont.tycopart.get(tyap.tyco)
        optcont match
        {
          case None => tycont  //ignore if not present
          case Some(restcont) =>
            // Type arguments are prepended, so nested types are walked in prefix order.
            val new_tyinsts = tyap.typeargs ::: restinsts
            val cont =
              if(new_tyinsts.isEmpty) restcont.mdel_cont(termstack, sim, mvrepl, tyvrepl, afcts)
              else if(restcont.mtypecontp) mdel_tycont(restcont.asInstanceOf[Mtypecont], new_tyinsts, termstack, sim, mvrepl, tyvrepl, afcts)
              else throw Typeerror(List(Prettyprint.lformat("mdel_tycont non typecont")))

            // The constructor key is removed when its continuation has become empty.
            if(cont.emptycontp) Mtypecont(tycont.tycopart - tyap.tyco, tycont.tyovpart) else Mtypecont(tycont.tycopart + (tyap.tyco -> cont), tycont.tyovpart)
        }
    }
  }

  def create_new_empty_mterm() : Mterm =  new Mterm(Map.empty, Nil, LongMap.empty)

  /**
   * Returns the operation when ter is a bare operation or an operation applied to arguments; fails
   * for any other shape and when inst_distincttypevarsp is non-empty.
   */
  def getop(ter : Expr) : InstOp = ter match
                             {case b : InstOp => if(b.inst_distincttypevarsp.isEmpty) b else throw Basicfuns.fail
                              case Ap(b : InstOp, _) => if(b.inst_distincttypevarsp.isEmpty) b else throw Basicfuns.fail
                              case _ => throw Basicfuns.fail}
  /**
   * Nil for a bare operation, the argument list when every argument is a variable, and a failure
   * otherwise.
   */
  def getvarterms(ter : Expr) : List[Expr] =
    if(ter.opp) Nil
    else if(ter.app && ter.termlist.forall(_.xovp)) ter.termlist else throw Basicfuns.fail

  /**
   * True exactly when the rule has no side conditions, no conditions and no extra variables, and
   * its simplified formula is false_op, so it unconditionally turns the equation into false.
   */
  def istrivsimp(predsim : Anysimpl) =
    if( predsim.sideConds.anteq.isEmpty && predsim.sideConds.antpred.isEmpty && predsim.sideConds.suceq.isEmpty &&
        predsim.sideConds.sucpred.isEmpty && predsim.conditionlist.isEmpty &&
        GlobalSig.false_op == predsim.predsimplfma && predsim.extravarlist.isEmpty) true
    else false

  /**
   * List version of the trivial-equation table, where p_op_li maps op1 to a list of (op2, rule)
   * pairs. If the lookup of op1 fails, a new entry is put at the front. If op2 is already listed
   * under op1, the old rule is kept and a warning is printed; otherwise (op2, csimpru) is
   * prepended.
   */
  def ins_triveq[A,B,C](op1 : A, op2 : B, csimpru : C, p_op_li : List[(A, List[(B, C)])]) : List[(A, List[(B, C)])] =
    orl({ val li = ListFct.assocsnd(op1, p_op_li)
          ListFct.set_assoc(op1,
                            orl({ val csimpru1 = ListFct.assocsnd(op2, li)
                                  if(!GlobalOptions.runningUnderJenkins) //print warnings only when not under Jenkins
                                    println(Prettyprint.lformat("Warning: Ignoring rule~%~A~%because of rule~%~A~%", csimpru1, csimpru))
                                  li

                                },
                                (op2, csimpru)::li),
                            p_op_li)
        },
        (op1, List((op2, csimpru)))::p_op_li)

  /**
   * Adds a trivial equation to the list table after checks that fail via Basicfuns.fail. The two
   * operations are ordered by rawop, so f(x) = g(y) and g(y) = f(x) share the key pair (f, g) when
   * f.rawop < g.rawop.
   */
  def insert_triveq(ter1 : Expr, ter2 : Expr, predsim : Anysimpl, oldtriv : List[(Expr, List[(Expr, Csimprule)])]) =
  { if(!istrivsimp(predsim)) throw Basicfuns.fail
    val op1 = getop(ter1)
    val op2 = getop(ter2)
    if(op1 == op2) throw Basicfuns.fail
    // A variable that is repeated within one side or shared between the sides makes the equation
    // non-trivial: f(x) = g(x) fails here.
    if(get_duplicates_eq(getvarterms(ter1):::getvarterms(ter2)).nonEmpty) throw Basicfuns.fail
    if(op1.rawop < op2.rawop) ins_triveq(op1, op2, predsim.csimprule, oldtriv) else ins_triveq(op2, op1, predsim.csimprule, oldtriv)
  }

  /**
   * Keys the per-type Mterm by ter1's type and inserts both sides as one two-term argument list.
   */
  def inserteq(destr : Boolean, ter1 : Expr, ter2 : Expr, predsim : Anysimpl,
               sortmterm_map : Map[Type, Mterm], afcts : List[Op]) =
  { val so = ter1.typ
    val opt_mter = sortmterm_map.get(so)
    val oldmter = opt_mter.getOrElse(if(destr) create_new_empty_mterm() else empty_mterm)
    val newmter = MtermBasic.minsert(destr, oldmter, List(ter1, ter2), predsim, afcts, false)
    sortmterm_map + (so -> newmter)
  }



  /**
   * Map version of insert_triveq, with the same checks and the same failures, which let
   * insert_eqant fall back through orl. Pairs are ordered by rawop; an existing rule for the pair
   * is kept with a warning, and otherwise the rule is added under op1 then op2.
   */
  def insert_triveq_fail(ter1 : Expr, ter2 : Expr, simp : Anysimpl, oldtriv : Map[NumOp, Map[NumOp, Csimprule]])=
  { if(!istrivsimp(simp)) throw Basicfuns.fail
    val (op1a, op2a) = (getop(ter1).rawop, getop(ter2).rawop)
    if(op1a == op2a) throw Basicfuns.fail
    if(get_duplicates_eq(getvarterms(ter1):::getvarterms(ter2)).nonEmpty) throw Basicfuns.fail
    val (op1, op2) = if(op1a < op2a) (op1a, op2a) else (op2a, op1a)
    val oldop1entry = oldtriv.getOrElse(op1, Map.empty[NumOp, Csimprule])
    val optoldsimp = oldop1entry.get(op2)
    if(optoldsimp.nonEmpty)
    { if(!GlobalOptions.runningUnderJenkins) //print warnings only when not under Jenkins
        println(Prettyprint.lformat("Warning: Ignoring rule~%~A~%because of rule~%~A~%", simp.csimprule, optoldsimp.get))
      oldtriv
    }
    else
    { val newop1entry = oldop1entry + (op2 -> simp.csimprule)
      val newtriv = oldtriv + (op1 -> newop1entry)
      newtriv
    }
  }



  /**
   * Inserts a predicate rule. For an associative predicate, its first two arguments become one
   * application in theacargs and the remaining arguments form the stack. A new continuation is
   * chosen by shape: Mtypecont when there are type instances, Simplcont when no arguments are
   * left, and Mtermcont otherwise.
   */
  def insertpred(destr : Boolean, predfma : Expr, predsim : Anysimpl, prdcont_map : Map[Op, Cont], afcts : List[Op]) =
  { val (prd0, termli, _) = predfma.split_ap_flat
    val prd1 = prd0.rawop.asInstanceOf[Op]
    val itys = prd0.inst._2
    val assp = afcts.contains(prd1)
    val (termstack, theacargs) = if(assp)
                                 { val (aargs, restargs) = termli.splitAt(2)
                                   (restargs, List(ExprConstrs.mkopap(prd1, aargs))) //E(E(op,a1),a2) will be treated as (E op, [a1,a2])
                                 }
                                 else (termli, Nil)

    val opt_cont = prdcont_map.get(prd1)
    val old_cont = if(opt_cont.nonEmpty) opt_cont.get else
                   if(itys.nonEmpty) Mtypecont(Map(), Nil)
                   else if(termstack.isEmpty) Simplcont(Nil) else Mtermcont(if(destr) create_new_empty_mterm() else empty_mterm)
    val cont = if(itys.isEmpty)
                 MtermBasic.mins_cont(destr, old_cont, termstack, predsim, (Nil, Nil) , (Nil, Nil), afcts, theacargs, false)
               else if(old_cont.mtypecontp)
                 MtermBasic.mins_tycont(destr, old_cont.asInstanceOf[Mtypecont], itys, termstack, predsim, (Nil, Nil) , (Nil, Nil), afcts, theacargs, true)
               else
                 // A polymorphic predicate whose stored continuation is not type-indexed cannot be
                 // extended.
                 throw Usererror(List("Illegal non-mtypecont for polymorphic op in insertrew"))
    prdcont_map + (prd1 -> cont)
  }


  /**
   * Replaces the innermost application of a curried term by theacarg and keeps the outer argument
   * lists: f(a)(b) with t gives t(b).
   */
  def substopt(cpl : Expr, theacarg : Expr) : Expr = if(cpl.fct.app) Ap(substopt(cpl.fct, theacarg), cpl.termlist) else theacarg

  /**
   * Prepares the argument stack for an associative operation and returns (remaining arguments, one
   * application of prd1 to the first two, adjusted flag). With side conditions nothing is
   * adjusted. Otherwise the application is flattened, and its top variables (variable arguments
   * that do not occur inside any non-variable argument) may be wrapped in OldXov, in which case
   * the application is rebuilt with mkassocterm and the flag is true.
   */
  def adjust_assoc_rwargs(prd1 : InstOp, termli : List[Expr], cfcts : List[NumOp], nosideconds : Boolean) =
    if(termli.isEmpty) (Nil, Nil, false)
    else
    { val (aargs, restargs) = termli.splitAt(2)
      if(!nosideconds) (restargs, List(ExprConstrs.mkap(prd1, aargs)), false)
      else
      { val commp = cfcts.contains(prd1)
        val flatargs = prd1.rawop.flatten_a_op(aargs)
        if(commp && restargs.isEmpty)
        { val (varargs1, nonvarargs1) = flatargs.partitionType[Xov]
          // Commutative with no further arguments: every occurrence of a top variable is wrapped,
          // since topvars keeps one copy per occurrence and loses one copy per wrap.
          var topvars = varargs1.filterNot(x => nonvarargs1.exists(arg => contains_eq(arg.free, x)))
          if(topvars.nonEmpty)
          { val adjflatargs = flatargs.map(arg => if(topvars.contains(arg))
                                                  { topvars = remove(arg.asInstanceOf[Xov], topvars)
                                                    OldXov(arg.asInstanceOf[Xov])}
                                                  else arg)
            (restargs, List(prd1.mkassocterm(adjflatargs)), true)
          }
          else (restargs, List(ExprConstrs.mkap(prd1, aargs)), false)
        }
        else if(commp)
        { val (varargs1, nonvarargs1) = flatargs.partitionType[Xov]
          val topvars = varargs1.filterNot(x => nonvarargs1.exists(arg => contains_eq(arg.free, x)))
          // Sinks are top variables that occur exactly once. In the commutative case all top
          // variables except the last sink are wrapped.
          val sinks = topvars.filter(x => topvars.count(_.eq(x)) == 1)
          if(sinks.nonEmpty)
          { var topvs = remove(sinks.last, topvars)
            val adjflatargs = flatargs.map(arg => if(topvs.contains(arg))
                                                  { topvs = remove(arg.asInstanceOf[Xov], topvs)
                                                    OldXov(arg.asInstanceOf[Xov])}
                                                  else arg)
            (restargs, List(prd1.mkassocterm(adjflatargs)), true)
          }
          else (restargs, List(ExprConstrs.mkap(prd1, aargs)), false)
        }
        else
        { val (varargs1, nonvarargs1) = flatargs.partitionType[Xov]
          val topvars = varargs1.filterNot(x => nonvarargs1.exists(arg => contains_eq(arg.free, x)))
          val sinks = topvars.filter(x => topvars.count(_.eq(x)) == 1)
          if(sinks.nonEmpty)
          { val adjflatargs = new ListBuffer[Expr]
            // Non-commutative case: a sink is wrapped when the next flat argument is also a sink,
            // or, for the last argument, when there are no further arguments. For [x, y, f(z)]
            // with further arguments, x is wrapped and y and f(z) are kept.
            var (opt, rflatargs) = if(sinks.contains(flatargs.head) && restargs.isEmpty)
                                   { adjflatargs += OldXov(flatargs.head.asInstanceOf[Xov])
                                     (true, flatargs.tail)}
                                   else (false, flatargs)

            while(rflatargs.nonEmpty)
            { val rflatarg = rflatargs.head
              rflatargs = rflatargs.tail
              if(sinks.contains(rflatarg) && (if(rflatargs.isEmpty) restargs.isEmpty else sinks.contains(rflatargs.head)))
              { opt = true
                adjflatargs += OldXov(rflatarg.asInstanceOf[Xov])
              }
              else adjflatargs += rflatarg
            }

            if(opt) (restargs, List(prd1.mkassocterm(adjflatargs.toList)), true)
            else (restargs, List(ExprConstrs.mkap(prd1, aargs)), false)
          }
          else (restargs, List(ExprConstrs.mkap(prd1, aargs)), false)
        }
      }
    }

  //make sure ter contains a free topvar, return None otherwise.
  def adjust_assoc_eqterm(fct : InstOp, flatargs : List[Expr], othertermvars : List[Xov], commp : Boolean) =
  { val (varargs, nonvarargs) = flatargs.partitionType[Xov]
    // Top variables here also exclude variables of the other side of the equation, so that a
    // wrapped variable never links the two sides.
    val topvars = varargs.filterNot(x=> contains_eq(othertermvars, x) || nonvarargs.exists(arg => contains_eq(arg.free, x)))
    val sinks = topvars.filter(x => topvars.count(_.eq(x)) == 1)

    if(sinks.isEmpty) None
    else
    // Commutative: every top variable except one copy of the last sink is wrapped, and None is
    // returned when nothing is left to wrap. For [x, y, g(z)], y stays and x becomes OldXov(x).
    if(commp)
    { var rtopvars = remove(sinks.last, topvars)
      if(rtopvars.isEmpty) None
      else
      { val adjflatargs = flatargs.map(arg => if(rtopvars.contains(arg))
                                              { rtopvars = remove(arg.asInstanceOf[Xov], rtopvars)
                                                OldXov(arg.asInstanceOf[Xov])}
                                              else arg)
        Some(fct.mkassocterm(adjflatargs))
      }
    }
    else
    { if(sinks.tail.isEmpty) None //i.e. no safe variable asside from sinks.last
      else
      { var opt = false
        val adjflatargs = new ListBuffer[Expr]
        var rflatargs = flatargs

        while(rflatargs.nonEmpty)
        { val rflatarg = rflatargs.head
          rflatargs = rflatargs.tail

          // Non-commutative: a sink is wrapped only when it is directly followed by another sink.
          // [x, y, z], all sinks, gives OldXov(x), OldXov(y), z.
          if(contains_eq(sinks, rflatarg) && rflatargs.nonEmpty && contains_eq(sinks, rflatargs.head))
          { opt = true
            adjflatargs += OldXov(rflatarg.asInstanceOf[Xov])
          }
          else
            adjflatargs += rflatarg
        }

        if(opt) Some(fct.mkassocterm(adjflatargs.toList)) else None
      }
    }
  }

  /**
   * Returns two variants of the equation psi1, one for each orientation in which insert_eqant
   * stores it. A side whose leading operation is associative is adjusted against the other side's
   * free variables.
   */
  def adjust_assoc_eqarg(psi1 : Expr, psi2 : Expr, afcts : List[Op], cfcts : List[Op]) =
  { val (ter1, ter2) = (psi1.term1, psi1.term2)
    val (acp1, flatargs1, optassfct1) =
      if(ter1.app && ter1.fct.instopp && contains_eq(afcts, ter1.fct.rawop))
      { val assfct1 = ter1.fct.asInstanceOf[InstOp]
        (contains_eq(cfcts, assfct1.rawop), assfct1.rawop.flatten_a_op(ter1.termlist), Some(assfct1))}
      else (false, List(ter1), None)

    val(acp2, flatargs2, optassfct2) =
      if(ter2.app && ter2.fct.opp && contains_eq(afcts, ter2.fct.rawop))
      { val assfct2 = ter2.fct.asInstanceOf[InstOp]
        (contains_eq(cfcts, assfct2.rawop), assfct2.rawop.flatten_a_op(ter2.termlist), Some(assfct2))}
      else (false, List(ter2), None)

    val optter1 = if(optassfct1.nonEmpty) adjust_assoc_eqterm(optassfct1.get, flatargs1, ter2.free, acp1) else None
    val optter2 = if(optassfct2.nonEmpty) adjust_assoc_eqterm(optassfct2.get, flatargs2, ter1.free, acp2) else None

    // If either side could be adjusted, the same adjusted equation serves both orientations.
    if(optter1.nonEmpty || optter2.nonEmpty)
    { val reseq = Eq(if(optter1.isEmpty) ter1 else optter1.get, if(optter2.isEmpty) ter2 else optter2.get)
      (reseq, reseq)
    }
    else
    // The special case below needs two two-argument applications over four variables with distinct
    // arguments on each side; anything else keeps psi1 unchanged for both orientations.
    if(optassfct1.isEmpty || flatargs1.length != 2 || flatargs2.length != 2 || !flatargs1(0).xovp || !flatargs1(1).xovp ||
       !flatargs2(0).xovp || !flatargs2(1).xovp || flatargs1(0)==flatargs1(1) || flatargs2(0)==flatargs2(1)) (psi1, psi1)
    else
    { //additionally try {x1+x2 = y1+y2, x1 = y1} |- {x2=y2, x1+x2 = y1+y2}
      // Shared first argument, as in x1+x2 = x1+y2: the first variant wraps the left copy of x1,
      // and the second variant wraps the right copy.
      if(flatargs1(0)==flatargs2(0) && flatargs1(1)!=flatargs2(1))
      { val (x1, x2, y1, y2) = (flatargs1(0), flatargs1(1), flatargs2(0), flatargs2(1))
        val single = OldXov(x1.asInstanceOf[Xov])
        val reseq1 = Eq(Ap(ter1.fct, List(single, x2)), Ap(ter2.fct, List(x1, y2)))
        val reseq2 = Eq(Ap(ter1.fct, List(x1, x2)), Ap(ter2.fct, List(single, y2)))
        (reseq1, reseq2)
      }
      else if(flatargs1(1)==flatargs2(1) && flatargs1(0)!=flatargs2(0))
      { val (x1, x2, y1, y2) = (flatargs1(0), flatargs1(1), flatargs2(0), flatargs2(1))
        val single = OldXov(x2.asInstanceOf[Xov])
        val reseq1 = Eq(Ap(ter1.fct, List(x1, single)), Ap(ter2.fct, List(y1, x2)))
        val reseq2 = Eq(Ap(ter1.fct, List(x1, x2)), Ap(ter2.fct, List(y1, single)))
        (reseq1, reseq2)
      }
      else (psi1, psi1)
    }
  }


  /**
   * Inserts a rewrite or predicate rule under prd1.rawop. Associative arguments are prepared by
   * adjust_assoc_rwargs. Type instances select mins_tycont; otherwise mins_cont starts from the
   * stored continuation or from an empty Bothcont.
   */
  def insertrew(destr : Boolean, prd1 : InstOp, termli : List[Expr], n : Int, predsim : Predsimpl,
                prdcont_map : Map[NumOp, Cont], afcts : List[Op], cfcts : List[NumOp],
                nosideconds : Boolean) =
  { val itys = prd1.inst._2
    val assp = afcts.contains(prd1.rawop)
    val (termstack, theacargs, _) = if(assp) adjust_assoc_rwargs(prd1, termli, cfcts, nosideconds)
                                    else (termli, Nil, false)

    val opt_cont = prdcont_map.get(prd1.rawop)
    val old_cont = if(opt_cont.nonEmpty) opt_cont.get else
                   if(itys.nonEmpty) Mtypecont(Map.empty, Nil)
                   else if(destr) Bothcont(Nil, create_new_empty_mterm())//make choice later: either last arg _ or add extra arg var
                   else Bothcont(Nil, empty_mterm) //make choice later

    val cont = if(itys.isEmpty)
                 MtermBasic.mins_cont(destr, old_cont, termstack, predsim, (Nil, Nil) , (Nil, Nil), afcts, theacargs, true)
               else if(old_cont.mtypecontp)
                 MtermBasic.mins_tycont(destr, old_cont.asInstanceOf[Mtypecont], itys, termstack, predsim, (Nil, Nil) , (Nil, Nil), afcts, theacargs, true)
               else
                 throw Usererror(List("Illegal non-mtypecont for polymorphic op in insertrew"))

    prdcont_map + (prd1.rawop -> cont)
  }


  /**
   * Keys the Mterm by the type of the first term, so termli must be non-empty.
   */
  def insertmodfunrew(destr : Boolean, termli : List[Expr], predsim : Anysimpl,
                      typemterm_map : Map[Type, Mterm], afcts : List[Op]) =
  { val ty = termli.head.typ
    val opt_mterm = typemterm_map.get(ty)
    val old_mterm = opt_mterm.getOrElse(if(destr) create_new_empty_mterm() else empty_mterm)
    val new_mterm = MtermBasic.minsert(destr, old_mterm, termli, predsim, afcts, false)
    typemterm_map + (ty -> new_mterm)
  }



  /**
   * Builds n+1 continuations for n ≥ 0: a Simplcont, then one Mtermcont per further position,
   * except that for n = 1 with assp the second is also a Simplcont. n = 2, destr false, assp false
   * gives [Simplcont(Nil), Mtermcont(empty_mterm), Mtermcont(empty_mterm)].
   */
  def make_cont_list(destr : Boolean, n : Int, assp : Boolean) : List[Cont] = n match
  { case _ if n == 0 => List(Simplcont(Nil))
    case _ if n == 1 => List(Simplcont(Nil), if(assp) Simplcont(Nil) else if(destr) Mtermcont(create_new_empty_mterm()) else Mtermcont(empty_mterm))
    case _ => make_cont_list(destr, n-1, assp) :+ (if(destr) Mtermcont(create_new_empty_mterm()) else Mtermcont(empty_mterm))
  }



  /* is always called with fct1 in fctpar, so no need for option type and
     no need to generate an empty cont list if not found */
  def mdelopp(fct1:NumOp, insttys:List[Type], csimpru:Csimprule,
              fctpar:Map[NumOp,Cont], termstack:List[Expr],
              mvrepl:(List[Xov], List[Xov]), tyvrepl : (List[TyOv], List[TyOv]), afcts : List[Op]) : Map[NumOp, Cont] =
  { val opt_cont = fctpar.get(fct1)
    // An absent operation is a failure rather than a no-op.
    if(opt_cont.isEmpty) throw Basicfuns.fail
    val cont = opt_cont.get
    val cont1 = if(insttys.isEmpty) cont.mdel_cont(termstack, csimpru, mvrepl, tyvrepl, afcts)
                else if(cont.mtypecontp)
                  mdel_tycont(cont.asInstanceOf[Mtypecont], insttys, termstack, csimpru, mvrepl, tyvrepl, afcts)
                else
                  throw Typeerror(List("mdelopp non typecont"))
    // The operation's entry is dropped once its continuation is empty.
    if(cont1.emptycontp) fctpar - fct1 else fctpar + (fct1 -> cont1)
  }

  /**
   * Deletes a rule below a variable position. Entries in varpar are ((meta variable, (single flag,
   * nump)), cont). A variable already mapped in mvrepl must use its meta variable's entry with the
   * single flag false. An unmapped variable takes the first entry whose flag equals xsinglep,
   * whose nump and type match, and whose meta variable is not yet a replacement. The pair is then
   * added to mvrepl for the rest of this deletion. In function position the continuation must be
   * type-indexed and is entered with var1's type.
   */
  def mdelvp(var1 : Xov, functposp : Boolean, csimpru : Csimprule,
             varpar : List[((Xov,(Boolean,Boolean)), Cont)], termstack : List[Expr], mvrepl : (List[Xov], List[Xov]),
             tyvrepl : (List[TyOv], List[TyOv]), afcts : List[Op], nump : Boolean) : List[((Xov,(Boolean,Boolean)), Cont)] =
  { val (fstmvrepl,sndmvrepl) = mvrepl
    val replpos = indexOf_eq(fstmvrepl, var1) + 1 //0 if not found
    // True when var1 occurs in no term still waiting on the stack.
    val xsinglep = !termstack.exists(t => contains_eq(t.vars, var1))

    if(0 != replpos)
    { val mv1 = sndmvrepl(replpos - 1)
      val pos = posfail_if((x : ((Xov,(Boolean,Boolean)), Cont)) => !x._1._2._1 && (x._1._2._2 == nump) && (x._1._1 eq mv1), varpar)
      val thecont = Basicfuns.get(pos, varpar)._2
      val new_cont =  if(functposp)
      { if(!thecont.mtypecontp) throw Typeerror(List("mdelvp: non typecont for variable "+var1.xovsym.name+" in function position"))
        else mdel_tycont(thecont.asInstanceOf[Mtypecont], List(var1.typ), termstack, csimpru, mvrepl, tyvrepl, afcts)
      }
      else
      { if(thecont.mtypecontp) throw Typeerror(List("mdelvp: typecont for variable "+var1.xovsym.name))
        else thecont.mdel_cont(termstack, csimpru, mvrepl, tyvrepl, afcts)
      }
      if(new_cont.emptycontp) ListFct.remove_element(pos, varpar)
      else Basicfuns.set(pos, ((mv1, (false,nump)), new_cont), varpar)
    }
    else
    { val pos = posfail_if((x : ((Xov,(Boolean,Boolean)), Cont)) => xsinglep == x._1._2._1 && nump == x._1._2._2 && (x._1._1.typ eq var1.typ) && !contains_eq(sndmvrepl, x._1._1), varpar)
      val ((mv1,_),thecont) = Basicfuns.get(pos, varpar)
      val newmvrepl = (var1::fstmvrepl, mv1::sndmvrepl)
      val new_cont =
        if(functposp)
        { if(! thecont.mtypecontp) throw Typeerror(List("mdelvp: non typecont for variable "+var1.xovsym.name+" in function position"))
          else mdel_tycont(thecont.asInstanceOf[Mtypecont], List(var1.typ), termstack, csimpru, newmvrepl, tyvrepl, afcts)
        }
        else
        { if(thecont.mtypecontp)
            throw Typeerror(List("mdelvp: typecont for variable "+var1.xovsym.name))
          else thecont.mdel_cont(termstack, csimpru, newmvrepl, tyvrepl, afcts)
        }

      if(new_cont.emptycontp) ListFct.remove_element(pos, varpar)
      else Basicfuns.set(pos, ((mv1, (xsinglep,nump)), new_cont), varpar)
    }
  }


  def mdelapp(fctterm1 : Ap, csimpru : Csimprule, appar : LongMap[Mterm], termstack : List[Expr], mvrepl : (List[Xov], List[Xov]), tyvrepl : (List[TyOv], List[TyOv]), afcts : List[Op]) : LongMap[Mterm] =
  { val (fct1, termli) = (fctterm1.fct, fctterm1.termlist)
    // appar is keyed by argument count, and the count is read from termli.
    val n = termli.length //also includes fct1.arity = 0
    val opt_mter = appar.get(n)
    if(opt_mter.isEmpty) throw Basicfuns.fail
    else
    { val mter = opt_mter.get
      // For an associative operation the arguments are not pushed, because the insert side handles
      // them separately as acargs.
      val new_mter = mter.mdel(fct1, csimpru,
                               if(fct1.instopp && afcts.contains(fct1.rawop)) termstack else termli:::termstack,
                               mvrepl, tyvrepl, afcts, true)
      if(new_mter.emptymtermp) appar - n else appar + ((n.toLong, new_mter))
    }
  }


  /**
   * List version of deleting a trivial equation. The pair is ordered by rawop, and (op2, rule) is
   * removed only when the stored rule equals csimpru; op1's entry goes once its list would be
   * empty. Any failure (equal operations, missing key or different rule) returns p_op_li
   * unchanged.
   */
  def delete_triveq[A](ter1 : Expr, ter2 : Expr, csimpru : A, p_op_li : List[(Expr, List[(Expr, A)])]) =
    orl({ val (op1a, op2a) = (getop(ter1), getop(ter2))
          if(op1a == op2a) throw Basicfuns.fail
          val op1 = if(op1a.rawop < op2a.rawop) op1a else op2a
          val op2 = if(op1 == op1a) op2a else op1a

          val op_li : (Expr, List[(Expr, A)]) = assoc(op1, p_op_li)
          val li = op_li._2
          val pa = assoc(op2, li)
          if(csimpru == pa._2)
          { if(li.length == 1) remove(op_li, p_op_li)
            else ListFct.set_assoc(op1, remove(pa, li), p_op_li)
          }
          else throw Basicfuns.fail
        },
        p_op_li)

  /**
   * Removes both sides from the Mterm of ter1's type, drops that type when its Mterm is empty, and
   * leaves the map unchanged for an unknown type.
   */
  def deleteeq(ter1 : Expr, ter2 : Expr, csimpru : Csimprule,
               typemterm_map : Map[Type, Mterm], afcts : List[Op]) =
  { val ty = ter1.typ
    val opt_mterm = typemterm_map.get(ty)
    if(opt_mterm.nonEmpty)
    { val old_mterm = opt_mterm.get
      val new_mterm = old_mterm.mdelete(List(ter1, ter2), csimpru, afcts)
      if(new_mterm.emptymtermp) typemterm_map - ty else typemterm_map + (ty -> new_mterm)
    }
    else typemterm_map
  }

  /**
   * Mirrors insertpred: an associative predicate drops its first two arguments, and the
   * continuation kind must agree with whether there are type instances, or a Typeerror is raised.
   * An unknown predicate leaves the map unchanged.
   */
  def deletepred(predfma : Expr, csimpru : Csimprule, prdcont_map : Map[Op, Cont], afcts : List[Op]) =
  { val (prd0, termli1, _) = predfma.split_ap_flat
    val prd1 = prd0.rawop.asInstanceOf[Op]
    val tyinst = prd0.inst._2
    val assp = afcts.contains(prd1)
    val termli = if(assp) termli1.drop(2) else termli1

    val opt_cont = prdcont_map.get(prd1)
    if(opt_cont.nonEmpty)
    { val old_cont = opt_cont.get
      val cont = if(tyinst.isEmpty)
                 { if(old_cont.mtypecontp) throw Typeerror(List("Unexpected mtypecont in deleterew")) else
                   old_cont.mdel_cont(termli, csimpru, (Nil, Nil), (Nil, Nil), afcts)}
                 else
                 { if(!old_cont.mtypecontp) throw Typeerror(List("Unexpected non-mtypecont in deleterew")) else
                   mdel_tycont(old_cont.asInstanceOf[Mtypecont], tyinst, termli, csimpru, (Nil, Nil), (Nil, Nil), afcts)}
      if(cont.emptycontp) prdcont_map - prd1 else prdcont_map + (prd1 -> cont)}
    else prdcont_map
  }

  /**
   * Same as deletepred, but keyed by the NumOp of the leading operation, as insertrew stores it.
   */
  def deleterew(predfma : Expr, csimpru : Csimprule, prdcont_map : Map[NumOp, Cont], afcts : List[Op]) =
  { val (prd11, termli1, _) = predfma.split_ap_flat
    val assp = contains_eq(afcts, prd11.rawop)
    val termli = if(assp) termli1.drop(2) else termli1

    val opt_cont = prdcont_map.get(prd11.rawop)
    val tyinst = prd11.inst._2
    if(opt_cont.nonEmpty)
    { val old_cont = opt_cont.get
      val cont = if(tyinst.isEmpty)
                 { if(old_cont.mtypecontp) throw Typeerror(List("Unexpected mtypecont in deleterew")) else
                   old_cont.mdel_cont(termli, csimpru, (Nil, Nil), (Nil, Nil), afcts)}
                 else
                 { if(! old_cont.mtypecontp) throw Typeerror(List("Unexpected non-mtypecont in deleterew")) else
                   mdel_tycont(old_cont.asInstanceOf[Mtypecont], tyinst, termli, csimpru, (Nil, Nil), (Nil, Nil), afcts)}

      if(cont.emptycontp) prdcont_map - prd11.rawop else prdcont_map + (prd11.rawop -> cont)
    }
    else prdcont_map
  }

  /**
   * Sorts rules into an ACIList and the remaining rules. Associativity and commutativity rules go
   * only into the ACIList. Every other rule goes into the rest and, in addition, into the first
   * matching group among identity, cancellative, reflexive and absorber.
   */
  def create_acilist(seqflist : List[SeqWithFeatures]) : (ACIList, List[SeqWithFeatures]) =
  { var assocs : List[(Op, Csimprule)] = Nil
    var comms : List[(Op, Csimprule)] = Nil
    var ids : List[(Op, NumOp, Boolean, Csimprule)] = Nil
    var cancellatives : List[(Op, Boolean, Csimprule)] = Nil
    var reflexives : List[(Op, Boolean, Csimprule)] = Nil
    var absorbers : List[(Op, NumOp, Boolean, Csimprule)] = Nil
    val rest = new ListBuffer[SeqWithFeatures]
    for(seqf <- seqflist)
    { seqf.optget_assocrule match
      { case Some(assoc) => assocs = adjoin(assoc, assocs)
        case _ => seqf.optget_commrule match
        { case Some(comm) => comms = adjoin(comm, comms)
          case _ => { rest += seqf
          seqf.seq.optget_idseq match
          { case Some(id) => ids = adjoin(id, ids)
            case _ => seqf.seq.optget_cancellativeseq match
            { case Some(cancel) => cancellatives = adjoin(cancel, cancellatives)
              case _ => seqf.seq.optget_reflexiveseq match
              { case Some(reflexive) => reflexives = adjoin(reflexive, reflexives)
                case _ => seqf.seq.optget_absorberseq match
                { case Some(absorber) => absorbers = adjoin(absorber, absorbers)
                  case _ =>
                }
              }
            }
          }}
        }
      }
    }
    (ACIList(assocs, comms, ids, cancellatives, absorbers, reflexives), rest.toList)
  }

  /**
   * Structural equality in which equations may appear flipped at any depth below the connectives;
   * quantifiers must bind identical variable lists. (a = b ∧ p) and (b = a ∧ p) compare equal.
   */
  def equal_mod_eqrot(phi1 : Expr, phi2 : Expr) : Boolean = phi1 match
  { case Eq(_, _) => if(phi2.eqp) phi1.rotatedEq == phi2 || phi1 == phi2 else false
    case Con(phi11, phi12) => if(phi2.conp && equal_mod_eqrot(phi11, phi2.fma1)) equal_mod_eqrot(phi12, phi2.fma2) else false
    case Dis(phi11, phi12) => if(phi2.disp && equal_mod_eqrot(phi11, phi2.fma1)) equal_mod_eqrot(phi12, phi2.fma2) else false
    case Imp(phi11, phi12) => if(phi2.impp && equal_mod_eqrot(phi11, phi2.fma1)) equal_mod_eqrot(phi12, phi2.fma2) else false
    case Equiv(phi11, phi12) => if(phi2.equivp && equal_mod_eqrot(phi11, phi2.fma1)) equal_mod_eqrot(phi12, phi2.fma2) else false
    case Neg(phi11) => if(phi2.negp) equal_mod_eqrot(phi11, phi2.fma) else false
    case All(vl1, phi11) => if(phi2.allp && list_equals_eq(vl1, phi2.vl)) equal_mod_eqrot(phi11, phi2.fma) else false
    case Ex(vl1, phi11) => if(phi2.exp && list_equals_eq(vl1, phi2.vl)) equal_mod_eqrot(phi11, phi2.fma) else false
    case _ => phi1 == phi2
  }

  /** precondition replaced eqrules and eqrules handled precisely as rewrite rules. In this situation, for all s=t, if s and t
      behave the same under top-level destructor simplification (the only ones affecting eq's). Allow mains==redex, unless tail term. */
  def symmetric_eqrule(psi1 : Expr, psi2 : Expr) : Boolean =
  { val (t1, t2) = (psi1.term1, psi1.term2)
    // Matches t1 against t2 and gives up unless there are no type bindings and every binding is a
    // variable.
    val mt = t1.acmtch_expr(t2, Map(), Map())
    if(mt.isEmpty || mt.get._2.nonEmpty || mt.get._1.exists(!_._2.xovp)) false
    else
    { val mtli = mt.get._1.toList
      val ren = mtli.filter(pa=> !(pa._1 eq pa._2))
      // The bindings are variables (tested above).
      val (vli,rvli) = (fsts(ren), snds(ren).map(_.asInstanceOf[Xov])) //vars must be replaced by rvar
      // The renaming must be injective, and the renamed variables must not be free in t2.
      if(has_duplicates(rvli) || !disjoint_eq(vli, t2.free)) false
      else
        // Renaming back must turn t2 into t1, and swapping the renamed variables in psi2 must give
        // psi2 again up to flipped equations.
        t2.replace(rvli, vli, false) == t1 &&
        equal_mod_eqrot(psi2, psi2.replace(vli:::rvli, rvli:::vli, false))
    }
  }
}
