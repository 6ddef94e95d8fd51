package kiv.instantiation

import kiv.util.Basicfuns._
import kiv.expr.{Xov, Expr}
import kiv.simplifier.Datasimpstuff
import kiv.proof._
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.util.Primitive.{detunion, mapremove}

trait FindInstsSeq {
  self: Seq =>

  def find_instances_plus(vars:List[Xov],substclauses:(List[List[Expr]],Int),tocompare:List[(Expr,Boolean)],opt_initial_instres : Option[Instres],
			    simpstuff:Datasimpstuff,options:Options,easyrules:(List[Expr],List[(Expr,Boolean)]),
				  heuristictyp:Heutype,quantp:Boolean) : List[Instres] =
  {  /* Clauses have the form List (Gamma==>Delta)
    * tocompare is a (List Expr,Bool) list of simultaneously produced valued
    * subderivations.
    * easyrules must either be a pair (rules,[]) for a simplifier run where the
    * rules may be lifted from the left to the right side, otherwise
    * (rules,[(false-fma . truthvalue)]) in order to facilitate comparison of
    * substitutions during backtracking search
    * Returns list of all possible substitutions
    */

    // Value the clauses and compute the search border
    val valuedclauses = FindInstsBasic.make_valued_clauses(substclauses._1, heuristictyp)
    // Whether distinct_fmalists left any diamond formulas changes how calc_border computes the
    // search border.
    val sorted = FindInstsBasic.distinct_fmalists(tocompare)
    val border = FindInstsBasic.calc_border(valuedclauses, sorted.fsdias.isEmpty,
      heuristictyp, this, sorted, substclauses._2)

    // Trivial instantiations: the only term of the seq with the type of the
    // variable, which must be a flexible variable for a flexible variable
    // and rigid otherwise.
    val seqterms = detunion(terms_of_seq(false,false),free)
    // mapremove drops every variable whose function fails. Only variables with exactly one sequent
    // term of the same type get a trivial pair.
    val triv_pairs = mapremove((v:Xov) =>{
      val so = v.typ
      val seqts = seqterms.filter(_.typ==so)
      if (seqts.length==1 &&
        (if (v.flexiblep) seqts.head.xovp && seqts.head.flexiblep else seqts.head.rigidplfmap)) (v, seqts.head)
      else fail
    }, vars)

    // A given initial result replaces the trivial start completely. Otherwise, with quantp set and
    // some trivial pairs found, an empty instantiation is added as a second start, so the search
    // is not tied to the trivial pairs.
    val initsubsts =
      if (opt_initial_instres.isDefined) List(opt_initial_instres.get)
      else Instres(Nil,Instlist(triv_pairs.toMap,Map.empty),true,false)::(
        if(quantp && triv_pairs.nonEmpty)
          List(new Instres(Nil,Instlist(Map.empty,Map.empty),true,false))
        else Nil)

    // Hauptaufruf
    val res0=sorted.find_instances_h(vars,valuedclauses,simpstuff,options,easyrules,border,heuristictyp,initsubsts)
    val res1=sorted.select_instances(vars,res0,easyrules,simpstuff,options,border)
    res1
  }

  def find_instances(vars:List[Xov],substclauses:(List[List[Expr]],Int),tocompare:List[(Expr,Boolean)],
			    simpstuff:Datasimpstuff,options:Options,easyrules:(List[Expr],List[(Expr,Boolean)]),
				  heuristictyp:Heutype,quantp:Boolean) : List[Instres] =
    // Same as find_instances_plus, but without an initial instantiation result.
    find_instances_plus(vars,substclauses,tocompare,None,simpstuff,options,easyrules,heuristictyp,quantp)

}
