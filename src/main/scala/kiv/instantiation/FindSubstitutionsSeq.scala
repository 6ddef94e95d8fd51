package kiv.instantiation

import kiv.util.Primitive.{detunion, fsts, mapremove, snds}
import kiv.expr.Expr
import kiv.expr.Xov
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.proof.Seq
import kiv.simplifier.Datasimpstuff
import kiv.util.Basicfuns.fail

trait FindSubstitutionsSeq { this : Seq =>

  /**
    * Algorithm to find substs that make a given sequent equal to another sequent.
    * In particular the formulas/ modalpms of the sequent will be tried to match against the formulas of other sequents.
    * If this is succesful the found substitutions are applied to the rest of the formulas or pr fmas.
    * @param vars variables that should be instantiated by the algorithm.
    * @param substclauses substclauses to easily access easy to instantiate substs.
    * @param tocompare a list of formulas or pr fmas with an indication if it is a pr fma tha should be compared against.
    * @param opt_initial_substres intitial substres in case we want to do some insta first.
    * @param simpstuff stuff for the simplfier import for the algorithm.
    * @param options options import for the algorithm.
    * @param easyrules easyrules for the algorithm that should be applied after each round.
    * @param heuristictyp heuristic type used for valuing the clauses and computing the border.
    * @param quantp if set, an empty substitution is also tried when trivial pairs exist.
    * @return list of possible substs and an indication of how good these substs are.
    */
  def find_substs_plus(vars : List[Xov], substclauses : (List[List[Expr]], Int),
                  tocompare : List[(Expr, Boolean)], opt_initial_substres :  Option[Substres], simpstuff : Datasimpstuff, options : Options,
                  easyrules : (List[Expr], List[(Expr, Boolean)]), heuristictyp : Heutype, quantp : Boolean) : List[Substres] =
  {
    val valuedclauses = FindSubstsBasic.make_valued_clauses(substclauses._1,heuristictyp)
    val sorted = FindSubstsBasic.distinct_fmalists(tocompare)
    // The border depends on whether there are no diamond formulas and on the clause count.
    val border = FindSubstsBasic.calc_border(valuedclauses, sorted.fsdias==Nil,heuristictyp,this,sorted,substclauses._2)

    // variables with exactly one term of their type in the sequent are paired with it
    val seqterms = detunion(terms_of_seq(false,false),free)
    // A variable whose lambda fails is dropped from the pairs. A flexible variable needs a
    // flexible variable as its only term, and a rigid one needs a term that is rigidplfmap. Types
    // are compared by reference.
    val triv_pairs = mapremove((v: Xov) =>
      {val so = v.typ
        val seqts = seqterms.filter(seqter => seqter.typ eq so)
        if (seqts.length!=1 ||
          (if (v.flexiblep) !(seqts.head.xovp && seqts.head.flexiblep) else !seqts.head.rigidplfmap)) fail else (v, seqts.head)}, vars)

    // A given initial result replaces the trivial pairs completely.
    val initsubsts = if (opt_initial_substres != None) List(opt_initial_substres.get)
    else {
      // With quantp, the empty substitution is tried as a second start. This happens only when
      // pairs exist, otherwise it would duplicate the first start.
      List(Substres(Nil,Substlist(fsts(triv_pairs),snds(triv_pairs)),true,false))++
        (if (quantp && triv_pairs!=Nil) List(Substres(Nil,Substlist(Nil,Nil), true,false)) else Nil)
    }

    val res0 = (sorted.find_substitutions_h(vars,valuedclauses,simpstuff,options,easyrules,border,heuristictyp,initsubsts))
    val res1 = sorted.select_substitutions(vars,res0,easyrules,simpstuff,options,border)
    res1
  }

  def find_substs(vars : List[Xov], substclauses : (List[List[Expr]], Int),
                  tocompare : List[(Expr, Boolean)], simpstuff : Datasimpstuff, options : Options,
                  easyrules : (List[Expr], List[(Expr, Boolean)]), heuristictyp : Heutype, quantp : Boolean) : List[Substres] =
    // Same search with no initial result.
    find_substs_plus(vars, substclauses, tocompare, None, simpstuff, options, easyrules, heuristictyp, quantp)

}
