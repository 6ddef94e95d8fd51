package kiv.rule

import kiv.expr.Exprfuns.{mkeq, mkneg}
import kiv.expr.ExprConstrs.mkap
import kiv.expr.FormulaFct.mk_conjunction
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.signature.GlobalSig.mktupconstr
import kiv.spec.{DefOp, Gen, Spec}
import kiv.util._
import kiv.lemmabase.{Instlemmabase, LemmainfoList, Lemmabase, RecDef, Speclemmabase}
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.heuristic._
import kiv.kivstate.Systeminfo

import scala.annotation.tailrec

object ConstructorCutFct {

   /**
    * Concatenates the two pairs component-wise, so both lists keep their order, e.g. ([a],[1]) and
    * ([b],[2]) give ([a,b],[1,2]).
    */
   def append_pali[A, B](pali1: (List[A], List[B]), pali2: (List[A], List[B])) =
      (pali1._1 ::: pali2._1, pali1._2 ::: pali2._2)

   def mk_append_pali[A, B](lilist: List[(List[A], List[B])]): (List[A], List[B]) =
      // An empty list gives (Nil, Nil) and a single pair is returned unchanged; the rest is a
      // right fold over append_pali.
      if (lilist.isEmpty) (Nil, Nil) else
      if (lilist.tail.isEmpty) lilist.head else append_pali(lilist.head, mk_append_pali(lilist.tail))
      
   /* crossproduct_tuples(li1, li2) computes  for the lists li1,li2=[a1, .., an], [b1, .., bm]
    the list [(a1,b1) , ..,(a1,bm), .. , (an,b1) , .., (an,bm)]
    crossproduct_tuples takes O(|li1|*|li2|) time.        */

   def crossproduct_tuples_h[A, B](li1: List[A], li2: List[B]): List[(A, B)] = {
      if (li1.isEmpty) Nil else {
         val res1 = li2.map(ele => (li1.head, ele))
         val res2 = crossproduct_tuples_h(li1.tail, li2)
         res1 ::: res2
      }
   }

   def crossproduct_tuples[A, B](li1: List[A], li2: List[B]): List[(A, B)] =
      // Either list being empty gives Nil, so the helper only runs with a non-empty li2.
      if (li1.isEmpty || li2.isEmpty) Nil else crossproduct_tuples_h(li1, li2)
           
   /* difference_specop_tuples(li1, li2) computes recursively the list of elements in
   list1 which are not in list2.  */
   def difference_specop_tuples[A, B](li1: List[(A, B)], li2: List[(A, B)]): List[(A, B)] =
      // Keeps the order of li1 and any duplicates it has; each element is compared against all of
      // li2, so this is O(|li1|*|li2|).
      if (li1.isEmpty) Nil else
      if (li2.exists(ele => ele._1 == li1.head._1 && ele._2 == li1.head._2)) 
      difference_specop_tuples(li1.tail, li2) else   
      li1.head :: difference_specop_tuples(li1.tail, li2) 

   // used in sort_after_sorthier
   def maxelem[A](li : List[A], sortli : List[A]) : A = 
      // An empty li falls back to the last element of sortli. Otherwise this is the first element
      // in sortli order that occurs in li, and head throws if none does.
      if (li.isEmpty) sortli.last else
      sortli.filter(ele => li.contains(ele)).head
 
   /* max_pos(li) computes a position of li in which the maximal element occurs.   */
   @tailrec
   def max_pos_h(ele: Int, li: List[Int], the_pos: Int, last_pos: Int): Int =
      // Positions are 1-based. The strict < keeps the first occurrence of a maximum, e.g. [3,5,5]
      // gives 2.
      if (li.isEmpty) the_pos else {
         val carli=li.head 
         val cdrli= li.tail
         val npos = last_pos + 1
         if (ele < carli) max_pos_h(carli, cdrli, npos, npos) else max_pos_h(ele, cdrli, the_pos, npos)
      }
   
   def max_pos(li: List[Int]): Int =
      // An empty list fails rather than returning a position.
      if (li.isEmpty) throw Basicfuns.fail else max_pos_h(li.head, li.tail, 1, 1)
   
   // get all predicates from a fma 
   def get_all_prds_from_fma(the_fma: Expr): List[Expr] = {
      // Collects predicate symbols, not atoms, and keeps duplicates; formula kinds not listed here
      // contribute Nil.
      if (the_fma.predp) List(the_fma.prd)
      else if (the_fma.negp || the_fma.allp || the_fma.exp || the_fma.diap
              || the_fma.boxp || the_fma.alwp || the_fma.evp || the_fma.snxp || the_fma.wnxp
              || the_fma.pallp || the_fma.pexp) get_all_prds_from_fma(the_fma.fma)
      else if (the_fma.disp || the_fma.conp || the_fma.impp || the_fma.equivp || the_fma.untilp 
               || the_fma.unlessp || the_fma.sustainsp || the_fma.tlprefixp)
         get_all_prds_from_fma(the_fma.fma1) ::: get_all_prds_from_fma(the_fma.fma2)
      else if (the_fma.itep)
         List(get_all_prds_from_fma(the_fma.fma1), get_all_prds_from_fma(the_fma.fma2),
            get_all_prds_from_fma(the_fma.fma3)).flatten
      else Nil
   }

   // get all fmas from fma
   def fmas_of_fma(the_fma : Expr) : List[Expr] = {
      // Equations, true and false count as leaves here, unlike in get_all_prds_from_fma, and an
      // unlisted formula kind raises an error instead of giving Nil.
      if (the_fma.predp || the_fma.truep || the_fma.falsep || the_fma.eqp) List(the_fma)
      else if (the_fma.negp || the_fma.allp || the_fma.exp || the_fma.diap
               || the_fma.boxp || the_fma.alwp || the_fma.evp || the_fma.snxp || the_fma.wnxp
               || the_fma.pallp || the_fma.pexp) fmas_of_fma(the_fma.fma)
      else if (the_fma.disp || the_fma.conp || the_fma.impp || the_fma.equivp || the_fma.untilp 
              || the_fma.unlessp || the_fma.sustainsp)
         fmas_of_fma(the_fma.fma1) ::: fmas_of_fma(the_fma.fma2)
      else if (the_fma.itep)
         fmas_of_fma(the_fma.fma1) ::: fmas_of_fma(the_fma.fma2) ::: fmas_of_fma(the_fma.fma3)
      else if (the_fma.rgdiap || the_fma.rgboxp) List(fmas_of_fma(the_fma.rely),
         fmas_of_fma(the_fma.guar), fmas_of_fma(the_fma.fma)).flatten
      else throw print_error_anyfail(lformat("unknown type of fma ~A", the_fma))
   }
   
   def sort_after_poslist[A](li: List[A], posli: List[Int]): List[(A, Int)] = {
      val pairli = Map2((ele1 : A, ele2 : Int) => (ele1, ele2), li, posli)
      ListFct.sort_intpairs(pairli)
   }
   
   // sort_after_sorthier weights each specop with the position of its highest sort,
   // i.e. the element from sortli with the highest position.
   def sort_after_sorthier(specopli: List[Expr], sortli: List[TyCo]): List[Expr] = {
      /* e.g. sortli =[s1, s2, .., sn]; specopli=[c1, c2, .., cm] with
       [s2, s3] in ran ci and [s1] in ran cj --> 2 > 0
       sort_after_sorthier(specopli, sortli) -> [cj, ci] */
      val highest_sort = specopli.map(aspecop => maxelem(aspecop.typ.sorts_of_type, sortli))
      // The weight is the 1-based position of the chosen sort in sortli.
      val sort_weight = highest_sort.map(asort => indexOf_eq(sortli, asort) + 1)
      val res = ConstructorCutFct.sort_after_poslist(specopli, sort_weight)
      // Reverses the order produced by sort_intpairs.
      res.map(x=>x._1).reverse
   }
   
   def sort_vars_after_sorthier(varli : List[Expr], sortli : List[Type]) : List[Expr] =
      ListFct.sort_intpairs(varli.map(avar =>
         (avar, indexOf_eq(sortli, avar.typ) + 1))).map(x=>x._1)

   /* an easy topsort algorithm for specops takes a list of tuples of specops ops1
    (f1, f2) and computes a
    topological sort for functions.
    Early recursive insanity check. */
   def topsort_specops(pali: List[(Expr, Expr)], sorthier : List[TyCo]):
      (List[Expr], List[(Expr, Expr)]) = {
      // tail recursive helper
      def topsort_specops_h(pali: List[(Expr, Expr)], order : List[Expr], 
            conflli: List[(Expr, Expr)]) :
         (List[Expr], List[(Expr, Expr)]) =
      // returns order, conflli
      if (pali.isEmpty) (order, conflli) else {
            // this takes O(n^2)
            val greatest = pali.filterNot(pa1 => pali.exists(pa2 => pa2._2 == pa1._1))
            // When every remaining pair's first operation is also some pair's second, no operation
            // is a source, so the relation has a cycle.
            if (greatest.isEmpty) throw Basicfuns.print_error_anyfail(
               lformat("Cycle in function hierarchy")) else {
            // Drops exactly the emitted source pairs; the remaining pairs are ordered in the next
            // round.
            val rest = difference_specop_tuples(pali, greatest)
            // Successors that no longer occur in any remaining pair would never become sources, so
            // they are emitted in this round.
            val nomore = Primitive.snds(greatest).filterNot(x => rest.exists(pa => pa._1 == x || pa._2 == x))
          // An operation can be a source in several pairs or both a source and a successor, hence
          // distinct before weighting.
          val new_ord = sort_after_sorthier((Primitive.fsts(greatest) ::: nomore).distinct, sorthier)
          topsort_specops_h(rest, order ::: new_ord, conflli)
         }
      }
      topsort_specops_h(pali, Nil, Nil)
   }
   
   /** checks whether the same parameter comes out in both predicates. gives back a list,
    with boolean entries
    if the same parameter comes out at the same position in both predicates. **/

   def same_parameter(pred1 : Expr, pred2 : Expr) : List[Boolean] =
      // Compares arguments position by position; both predicates are expected to have the same
      // arity.
      Map2((pa1 : Expr,pa2 : Expr) => pa1 == pa2, pred1.termlist, pred2.termlist)

   /** merge_boollist_con takes a list of boollists and gives back a boollist, in which at position i is
   true if at position i all given boollists were true. **/

   def merge_boollist_con(lili : List[List[Boolean]]) : List[Boolean] = lili match{
      case Nil => Nil
      case List(li) => li
      case head::tail =>
         {
            val res = merge_boollist_con(tail)
            if (res.length == head.length)
               // A length mismatch yields Nil, which discards every position, e.g. [[T,F],[T,T]]
               // gives [T,F] but [[T],[T,T]] gives Nil.
               Map2((x : Boolean,y : Boolean) => x && y, head, res) else Nil
         }
   }

   def true_positions_of_list_h(boolli : List[Boolean], actpos : Int) : List[Int] =
      if (boolli.isEmpty) Nil else
      // Positions are 1-based, e.g. [F,T,T] gives [2,3].
      if (boolli.head) actpos::true_positions_of_list_h(boolli.tail, 1 + actpos) else true_positions_of_list_h(boolli.tail, 1 + actpos)

   def true_positions_of_list(boolli : List[Boolean]) =
      true_positions_of_list_h(boolli, 1)

   /** get_recursive_pos_of_pred computes the list of positions, in which the parameters of the
   recursive predicate are in the body of the recursive definition. Needed are the predicate
   and the body of the definition (normally obtained with topfma(of rhs of the ax, it is in general
   not the most outer quantifier). if a position is wrong a nil is returned. a position is wrong if
   it appears non interpreted in the body */

   def get_recursive_pos_of_pred(pred : Expr, body : Expr) : List[Int] = {
      val body_fmas = fmas_of_fma(body)
      val pred_in_body = body_fmas.filter(phi => phi.predp && phi.prd == pred.prd )
      val same_paramss = pred_in_body.map(x => ConstructorCutFct.same_parameter(pred, x))
      // A position is recursive when some recursive call changes that argument. For p(x,y) with
      // body call p(x,z) the list [T,F] becomes [F,T], giving [2]; a body without recursive calls
      // gives Nil.
      val rec_pos = ConstructorCutFct.merge_boollist_con(same_paramss).map(x=>(!x))
      ConstructorCutFct.true_positions_of_list(rec_pos)
   }
   
   /** get_recursive_pos_of_fct is defined equivalently to get_recursive_pos_of_pred for functions  **/
   def get_recursive_pos_of_fct(the_fct : Expr, body : Expr) : List[Int] =
      // Only a function term as head and as body is examined; any other body, e.g. a conditional
      // at the top, gives Nil.
      if (!the_fct.fcttermp || !body.fcttermp) Nil else {
      val the_t_list = the_fct.termlist
      val body_terms = body.terms_of_expr(false, false)
      val rec_terms = body_terms.filter(x => x.fcttermp && the_fct.fct == x.fct)
      val same_paramss = rec_terms.map(x => ConstructorCutFct.same_parameter(the_fct, x))
      val rec_pos = ConstructorCutFct.merge_boollist_con(same_paramss).map(x=>(!x))
      ConstructorCutFct.true_positions_of_list(rec_pos)
   }

   // gets all the recursive functions and predicates of the current specification
   // recursive functions and predicates are quantifier free  axioms of the form
   // pred x1 ... xn <--> f[pred x1 ... xn]
   // Returns a list of tuples (pred, [Pos])
   
   def recursive_positions_of_all_specops(specli : List[Spec]) : List[(Expr,List[Int])] = {
      val rec_specops = specli.map(x => x.recursive_positions_of_specops)
      Primitive.mk_union(rec_specops)
   }
   
   // computes the highest parameter sort of a system operator
   // uses list of sorts on each level of the sort hierarchy
   // result : positions of the highest sorts in the operator
   def highest_parameter_sort_position_of_sysop(asysop : NumOp, sort_hier : List[List[TyCo]]) : List[Int] = {
      val params = 
         // Numerals and operations that are neither functions nor predicates have no parameters
         // and get no cut position.
         if (asysop.numeralp) Nil else
         if (asysop.fctp || asysop.prdp) asysop.argtypes
         else Nil
      if (params.isEmpty) Nil else {
         // Sort levels are tried in hierarchy order, and the first level containing a parameter
         // sort decides the cut positions.
         val highest_sorts0 = sort_hier.filter(asortli => asortli.exists(aso => params.contains(aso)))
         if (highest_sorts0.isEmpty) Nil else {
            val highest_sorts = highest_sorts0.head
            // Every parameter whose sort lies on that level contributes its positions.
            val posli = highest_sorts.flatMap(hiso => ListFct.positions(hiso, params))
            posli
         }
      }
   }

   // builds the list of system operators with their cut positions
   // used for the constructor cut.

   def all_ops_with_cut_positions(specname : String, base : Lemmabase, sorthier : List[List[TyCo]],
                                  subbases : List[Speclemmabase], a_spec : Spec) :
                                  (List[(Op, List[Int])], List[(Op, List[Int])]) = {
      val rec_opswp0 = Primitive.FlatMap((splb : Speclemmabase) =>
         Primitive.FlatMap((x : Instlemmabase) => x.instlbrecdefs, splb.speclbbases), subbases)
      val swais = a_spec.splitspec(specname, base, subbases, false)
      val toprecdefs0 = swais.flatMap(x => x.swai_recdefs)
      // Rebuilds each definition with its axioms replaced by the names of the matching sequent
      // lemmas in base.
      val toprecdefs = toprecdefs0.map(x => new RecDef(x.defop,
         x.rank, x.optrecpos, x.axioms.map(s => LemmainfoList.toLemmainfoList(base.theseqlemmas).find_lemma(s).lemmaname), x.calls, x.reccalls, x.calledops, x.optresiduum))
      val rec_opswp1 = rec_opswp0 ::: toprecdefs
      // mapremove drops entries that fail, so definitions without a recursive position, with
      // position 0, or not defining a plain Op are skipped.
      val rec_opswp = Primitive.mapremove((rd : RecDef) =>
         if (rd.optrecpos.isEmpty || rd.optrecpos.get == 0) throw fail else
         rd.defop match {
            case defop: DefOp => defop.op match {
               case op: Op => (op, List(rd.optrecpos.get))
               case _ => throw fail
            }
            case _ => throw fail
         }, rec_opswp1)
      // now compute the cut positions for the other ops
      val all_ops = a_spec.specops
      // Operations without a recursive definition are cut at their highest-sorted parameters
      // instead.
      val not_rec_ops = Primitive.detdifference_eq(all_ops, rec_opswp.map(x => x._1))
      val not_rec_opswp = not_rec_ops.map(aspop => (aspop,
         highest_parameter_sort_position_of_sysop(aspop, sorthier)))
      (rec_opswp, not_rec_opswp)
   }

   def mk_constructor_cut(the_var: Expr, seq: Seq, goalinfo: Goalinfo,
                          gens: List[Gen], sysinfo : Systeminfo): (List[(Expr, Boolean)], Option[Gen]) = {

      val the_spec = sysinfo.sysdatas.dataspec
      val base = sysinfo.sysdatas.speclemmabases
      the_spec.specvars

/*** mk_constructor_cut generates for a variable that is to be cut in a constructor proof
 * all the possible cut_sequents according to the constructors of its type*/

      val vsort = the_var.typ

      // find the constructors of the variable's type
      val (iops1: List[InstOp], freegp1: Boolean, opt_selgen1: Option[Gen]) =
         /*** check whether it is a tuple type, for this the constructors
          should be of appropriate size and be total */
         if (vsort.tupletypep) {
            // A tuple type has exactly one constructor of its arity and is treated as freely
            // generated without a Gen.
            val op = InstOp(mktupconstr(vsort.typeargs.length), Type.mkfuntype(vsort.typeargs, vsort))
            (List(op), true, None)
         } else
         /**** now we are not interested in tuples *****/
         {
            val gentysubsts = Structure.find_gens(gens, vsort)
            if (gentysubsts.isEmpty) throw Typeerror(List("Internal error: Cannot find generated-by clause "
               ++ "for type" ++ vsort.pp_type)) else {
               // Only the first matching generated-by clause is used; its type substitution
               // instantiates the constructor types.
               val (the_gen1, tysubst1) = gentysubsts.head
               ((the_gen1.genconstlist ::: the_gen1.genfctlist).map(x =>
                  InstOp(x, x.typ.typesubst(tysubst1))), the_gen1.freep, Some(the_gen1))
               
            }
         }
      val patvars = the_var.vars ::: seq.vars ::: the_spec.specvars
      // find the cut pairs recorded in the goal's heuristic info
      val cutpairs = orl(goalinfo.get_goal_heuristic_info("constructor cut").cutvarlist, Nil)
      // find the cutvars for the_var
      val cutvarli = orl(ListFct.assocsnd(the_var, cutpairs),  Nil)
      // find vars not to be introduced
      val already_usedvs = Primitive.fsts(cutpairs)
      // New variables must avoid every variable of the sequent and every variable already used as
      // a cut variable.
      val forbvars = Primitive.detunion_eq(seq.allvars, already_usedvs)
      // now get new variables for the arguments of the constructor
      // first select the constructors of the variable's sort

      val iopsofsort = iops1.filter(iop => (if (!iop.typ.funtypep) iop.typ else iop.typ.typ) == vsort)

      /*** cut formulas are of the form cutvar1 = const or cutvar1 = const(params) ****/
      val seats01 =
         iopsofsort.map(iop =>
            if (!iop.typ.funtypep)
               (mkeq(the_var, iop), false)
            else {
/**** non free case: disequations are added for the new variables of the variable's type ****/
               val soli = iop.typ.typelist
               val newvli = Variables.get_new_vars_for_types(soli, soli.map(x => false), patvars, forbvars, true)
               // For a non-free type an equation alone does not exclude the variable equalling a
               // new argument of its own type, so disequations are conjoined, e.g. x = c(a, y) ∧ ¬
               // x = y.
               val cutseat = if (freegp1) mkeq(the_var, mkap(iop, newvli))
               else {
                  val dvli = newvli.filter(x => x.typ == the_var.typ )
                  val neqs = dvli.map(dv => mkneg(mkeq(the_var, dv)))
                  mk_conjunction(mkeq(the_var, mkap(iop, newvli))::neqs)
               }
               (cutseat, false)
            })
      (seats01, opt_selgen1)
   }

/*************** works only for constructor theories now only for single variables
 * if we formulate induction hypotheses for a set of system operators, all of them must
 * have the same sort. this makes the program simpler otherwise we need cartesian products
 * of constructor lists according to types. needs rework. procedures are standard from induction and
 * should work also here best cutvariable chooses a constructorsort for which all operators
 * in the induction hypotheses have a constructor cut. with the set of these constructors,
 * one conclusion per constructor sort is tried */

   def best_cut_var[A](seq: Seq, genvars: List[Xov], cutpas: List[(Xov, List[A])],
                       sort_hier: List[List[TyCo]], specop_hier: List[List[NumOp]], 
                       rec_poss: List[(Op, List[Int])], oneconst_sorts : List[Type])  =
      orl({
         // A generated variable whose sort has only one constructor is chosen first; if there is
         // none, the weighted choice below is used.
         val thevars = genvars.filter(avar => contains_eq(oneconst_sorts, avar.typ.toSort))
         if(thevars.isEmpty) throw Basicfuns.fail else
         thevars.head}, {
         val sorttop_ops = sort_top_ops(seq, specop_hier.flatten, rec_poss)
         val cutvars = cutpas.map(x => x._1)
         val cutquant = cutpas.map(x => x._2)
         val allvars = seq.free

         val recvals = genvars.map(avar =>  give_value_after_rec_pos(avar, sorttop_ops, specop_hier))
         val sortvals = genvars.map(avar => position_test((li : List[TyCo]) => li.contains(avar.typ), sort_hier))
         // The number of cuts already recorded for the variable, 0 if it has none.
         val cutvals = genvars.map(avar => orl({
            val pos = Primitive.posfail(avar, cutvars)
            cutquant(pos - 1).length
         }, 0))
         val norm1 = (rec_poss.length) * (sort_hier.length)
         val norm2 = (sort_hier.length) * (cutvars.length)
         val norm3 = (cutvars.length) * (rec_poss.length)
         // Lower sort level and fewer earlier cuts score higher. With norm3 = 2 and norm1 = 3,
         // sort level 1 with 0 cuts gives -2 while level 2 with 1 cut gives -7.
         val varvals = Map3((recval: Int, sortval: Int, cutval: Int) =>
            0 -(sortval * norm3 + cutval * norm1), recvals, sortvals, cutvals)
         // max_pos is 1-based and takes the first best variable; empty genvars make it fail.
         val pos = max_pos(varvals)
         genvars(pos - 1)
      })

   /**** used in the constructor cut: the top operations of the sequent with their
    * arguments at the recursive positions, ordered by the operation hierarchy **/
   def sort_top_ops(seq : Seq, specop_hier : List[NumOp], rec_poss : List[(Op, List[Int])]) :
      List[(Op, List[Expr])] = {
      // Only top-level formulas are scanned: operation applications on either side of an equation,
      // and predicate atoms.
      val top_fmas = seq.ant ::: seq.suc
      val ttop_ops = top_fmas.flatMap(afma =>
        if (afma.eqp) {
           val t1 = afma.term1
           val t2 = afma.term2
           if (t1.fcttermp && t1.fct.instopp) {
              if (t2.fcttermp && t2.fct.instopp)
                 List((t1.fct.rawop.asInstanceOf[Op], t1.termlist), (t2.fct.rawop.asInstanceOf[Op], t2.termlist))
              else List((t1.fct.rawop.asInstanceOf[Op], t1.termlist)) }
           else if (t2.fcttermp && t2.fct.instopp)
              List((t2.fct.rawop.asInstanceOf[Op], t2.termlist))
           else Nil
        } else if (afma.predp && afma.fct.instopp) {
           List((afma.prd.rawop.asInstanceOf[Op], afma.termlist))
        } else Nil)
      val reltop_ops = Primitive.mapremove((top_op : (Op, List[Expr])) => {
         // Operations without an entry in rec_poss make find fail and are dropped by mapremove;
         // the stored positions are 1-based.
         val the_poss = Primitive.find((rec_def : (Op, List[Int])) => top_op._1 == rec_def._1, rec_poss)._2
         (top_op._1, the_poss.map(apos => top_op._2(apos - 1)))}, ttop_ops)
      val valtop_ops = reltop_ops.map(top_op =>
         (top_op, indexOf_eq(specop_hier, top_op._1) + 1))
      ListFct.sort_intpairs(valtop_ops).map(x => x._1)
   }

   def give_value_after_rec_pos[A](avar: Xov, top_spops: List[(A, List[Expr])],
                                   specophier: List[List[A]]): Int = {
      // Keeps the operations whose recursive-position arguments contain avar and sums their
      // hierarchy levels.
      val some_spops = Primitive.mapremove((aspoppa : (A, List[Expr])) => {
         val vars = aspoppa._2.flatMap(x => x.vars)
         if (vars.contains(avar)) aspoppa._1 else throw Basicfuns.fail}, top_spops)
      val op_vals = some_spops.map(aop => position_test((li : List[A]) => li.contains(aop),
         specophier))
      op_vals.sum
   }

   // Goalheuristics
   val mk_empty_lcntexheuinfo: Lheuinfo = Lcntexinfo(Nil)

   val mk_empty_lrewriteinfo: Lheuinfo = Lrewriteinfo(Nil,Nil)

   // calculate the goalvalue based on the counter-instantiable sorts,
   // the operations of the current signature and the depth of the proof tree
   def goal_value(seq: Seq, ginfo: Goalinfo, gheuinfo: Cntexheuinfo): (Int, Int) = {
      val hierarchy = gheuinfo.specopshierarchy
      val notfreegens = Primitive.fsts(gheuinfo.notfree_gens)
      val gen_sorts = (notfreegens ::: gheuinfo.free_gens).map(x => x.gensortlist).flatten
      val hierlen = hierarchy.length
      val depth = ginfo.goaltreepath.thetreepath.length
      val fvs1 = seq.free
      // Only distinct free variables of generated sorts count.
      val fvs = Primitive.distinct_eq(fvs1.filter(avar =>
         gen_sorts.contains(avar.typ)))
      val spops = seq.currentsig.totaloplist
      val value_li = spops.map(spop1 =>
         hierlen - position_test((li : List[Op]) => li.contains(spop1),
            hierarchy))
      val goaltype = ginfo.goaltype
      // Main goals get a fixed bonus of 40 times the hierarchy length.
      val mainval = if (goaltype == Maingoaltype) 40 * hierlen else 0
   // Simple heuristics, minimize number of free variables, maximize the depth of the proof
      val value = if (fvs != Nil) {
         val pre_value = mainval + depth * hierlen
         val pre_value1 = pre_value +
            (if (fvs.length > 5) (fvs.length - 5) * (fvs.length - 5) * hierlen * 10 else 0)
         val pre_value2 = pre_value1 + fvs.length * hierlen * 10
         value_li.foldLeft(0)(_ + _) + pre_value2
      } else 0
      (ginfo.goalno, value)
   }

 }
