package kiv.util

import kiv.proof.Seq
import kiv.printer.Prettyprint.lformat
import kiv.spec.Spec
import kiv.signature.{GlobalSig, Signature}
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.expr.{Expr, NumOp, Op, TyCo}

import Primitive._
import Basicfuns._
import StringFct._
import ListFct._
import TopsortFct._
import MoreStringFct._

object Provers {

  
   def thearity (aspecop:NumOp):Int =
     if (aspecop.constp) 0 else
     if (aspecop.fctp) aspecop.argtypes.length else
     if (aspecop.prdp) aspecop.argtypes.length
     else print_error_anyfail("Unknown specop in thearity")
       
   def maxso(aspecop:NumOp, sort_order:List[TyCo]):TyCo = {
     val soli = aspecop.typ.sorts_of_type
     // Keeps the sort with the smaller index in sort_order, so the "max" sort is the one listed
     // earliest.
     soli.tail.foldLeft(soli.head)((x,y) =>
            orl(if (posfail(x, sort_order)>posfail(y, sort_order)) y else x,
                {posfail(x, sort_order);print_error_anyfail(lformat(
                "Undefined sort ~A in maxso", y))},
                print_error_anyfail(lformat(
                  "Undefined sort ~A in maxso", x))))
   }
      
   def pair_in_assocli[A,B](fpa: A, spa:B,ali:List[(A,List[B])]):Boolean = 
   // A key absent from ali counts as false rather than failing.
   orl(assocsnd(fpa, ali).contains(spa), false)

   //some heuristics for a better term order
   //(1) order after the maximal sort (so that a biggest sort fct is not > a small sort constant)
   //(2) take the arity as tie-breaker between fcts with same max. sort
   //(3) if po(f,g) then f > g
   
   def optimize_order(tord : List[NumOp], pord : List[(NumOp, List[NumOp])], pord2 : List[(NumOp, List[NumOp])], sort_order : List[TyCo]) : List[NumOp] = {
      def insert_torder (tord:List[NumOp], el:NumOp) : List[NumOp] = {
	 if (tord.isEmpty) List(el) else {
            val tel=tord.head
            val s_el=maxso(el, sort_order);  
            val s_tel=maxso(tel, sort_order)  //werden oft gebraucht
            // el moves past tel only if tel is not above el in either precedence and el's max sort
            // is not listed later than tel's.
            if ( (!pair_in_assocli(tel,el,pord)) && (!pair_in_assocli(tel,el,pord2)) && 
                 ( ( (sort_order.indexOf(s_el)+1) <= (sort_order.indexOf(s_tel)+1)) && 
                   ( (pair_in_assocli(el,tel,pord2))                               || 
                     (sort_order.indexOf(s_tel)+1 > sort_order.indexOf(s_el)+1)    || 
                     (thearity(el) > thearity(tel)))                                    
		 ) ) tel::insert_torder(tord.tail,el)
            else el::tord
	 }
      }
      // Each op is inserted into the accumulated list, and the result is reversed at the end.
      tord.foldLeft(List[NumOp]())(insert_torder).reverse
   }
  
   
   @annotation.tailrec
   def firstdiffops(te1 : Expr, te2 : Expr) : (NumOp, NumOp)= {
    // Returns the first pair of head operators that differ, reading both terms left to right; the
    // first component comes from te1.
    if (te1.fcttermp && te1.fct.opp) {
      val fc1 = te1.fct       
      if (te2.constp) (fc1.rawop, te2.rawop)
      else {                
        if (te2.fcttermp && te2.fct.opp) {
           val fc2 = te2.fct
           if (fc1!=fc2) (fc1.rawop, te2.fct.rawop)
           else {  
             // With equal heads, zip the arguments and drop identical pairs, so recursion
             // continues in the leftmost argument position that differs.
             val subte1_subte2 = Map2((x1 : Expr,x2:Expr) => (x1,x2), te1.termlist, te2.termlist).filterNot(pa => pa._1 == pa._2)
             //should give correct result due to prenex param form
             firstdiffops(subte1_subte2.head._1, subte1_subte2.head._2)
           }
        }
        else throw fail      
      }
     }
    else {   //the most left (non unary-operator-) subterm has to be opapp or const
      if (te1.constp) {
        if (te2.fcttermp && te2.fct.opp) (te1.rawop, te2.fct.rawop)
        else {
          if (te2.constp) (te1.rawop, te2.rawop)
          else throw fail }
      }
      else
        //wir sollten bis zur Tiefe dieser Term-Struktur schon nur opapps und consts haben  
        throw fail }
   }
   
   @annotation.tailrec
   def resolve_confl_h[A](el: A, li: List[A], allpas: List[(A, A)], pali: List[(A, A)]): (A,A) = {
     // Reaching the end of the cycle fails, so resolve_confl falls back to mincycle.
     if (li.isEmpty) throw fail
     else {
       val el2 = li.head
       val pa = (el2,el)
       // (el2, el) is already a required pair, so keep walking the cycle.
       if (allpas contains pa)
         resolve_confl_h(el2,li.tail,allpas, pali)
       else if (pali contains pa)
         // The first cycle pair that is not required is the one given up.
         pa
       else {
         print_error_anyfail("resolvconfl-h: strange situation (continuing with default)")
        }
     }
   }

   def resolve_confl[A](li: List[A], pali: List[(A, A)], allpas: List[(A, A)]):(A, A) = {
      orl(resolve_confl_h(li.head, li.tail, allpas, pali),
          mincycle(li, pali))
   }
   
   def pali_to_assocli[A,B](pali: List[(A,B)]): List[(A,List[B])] =
   //essentially this is a list2assoclist
   //uses the assocfcts assocsnd, set_assoc
     pali.foldLeft(List[(A,List[B])]()) ((res,pa) => {
       val fpa = pa._1
       orl({ val succs = assocsnd(fpa, res)
             set_assoc(fpa, adjoin(pa._2, succs), res)
           },
           (fpa, List(pa._2))::res 
          )
    })
   

   def gen_ordering_spass_new(simprules: List[Seq], topsigs : List[Signature],  axsigs : List[Signature], spsorts : List[TyCo])
   : (List[List[NumOp]],List[List[TyCo]]) =
     {
       val rewfmas = mapremove((x : Seq) =>
	 if (x.is_weak_rewrite_seq) x.suc.head
	 else throw fail, simprules)
       // For a conditional rewrite rule only the conclusion equation is used.
       val reweqs = rewfmas.map(x => if (x.impp) x.fma2 else x) //eqs from rewrite rules
       val reweqs1 = reweqs.filter(x => (x.term2.constp || x.term2.fcttermp))
       // Rules whose right side is a subterm of the left side add no precedence pair.
       val reweqs2 = reweqs1.filterNot(x => x.term2.weak_subtermp(x.term1))
       val rewpas0a=mapremove((x : Expr) => firstdiffops(x.term1,x.term2), reweqs2)
       val rewpas0 = rewpas0a.filter(x => (x._1.opp && x._2.opp));  //works only with opapps
       // Equality and if-then-else are kept out of the precedence.
       val rewpas = rewpas0.filterNot(pa=>pa._1.eqopp || pa._1.iteopp ||  pa._2.eqopp || pa._2.iteopp) //Ausnahme eq, ite

       //generate precedences from signature
       val specpas = FlatMap2((topsig : Signature, axsig : Signature) => {
			       // Every operator of a top signature is placed above every operator of its axiom
			       // signature, except shared ones.
			       val higherfcts = topsig.opsofsig
			       val all_lowerfcts = axsig.opsofsig
			       //could be that two identical fcts in different specs: then take only one copy
			       val lowerfcts = detdifference_eq(all_lowerfcts,higherfcts) 
			       FlatMap((hfct:Op) => 
				 mapremove((lfct:Op) => {if (hfct==lfct) throw fail
							 (hfct,lfct)}
				 , lowerfcts)
			       , higherfcts)
			     }
			      , topsigs, axsigs)
       //generate a partial sort precedence
       val spas=FlatMap2((topsig : Signature, axsig : Signature) => {
			  val lowersos = axsig.sortlist
			  val highersos=topsig.sortlist
			  FlatMap((hso : TyCo) =>
			    mapremove((lso : TyCo) =>   {if (hso==lso) throw fail
							 (hso,lso)}
					       , lowersos)
			  , highersos)
			}
		       , topsigs, axsigs); 
       val sort_order0=wtopsort(spas)._1 
       //for the sorts not appearing in  the specification add the sort boolean
       //plus additional user defined sorts
       val rest_sorts = detdifference_eq(spsorts ::: List(GlobalSig.bool_sort), sort_order0.flatten)
       val sort_order = sort_order0 ::: List(rest_sorts)
       
        // Rewrite pairs come first, before the signature pairs.
        val allpas=rewpas:::specpas
	
       val (totalorder,conflicts) = extwtopsort(allpas,((li,pali)=> resolve_confl(li, pali,allpas)))

       // Only conflicts that were real input pairs are reported; the ordering is returned anyway.
       val realconfls = detintersection(conflicts, allpas)
        
       if (realconfls!=List())        
         println(lformat(
           "Warning: Conflicting entries ~A when generating ordering.", realconfls))
     
       (totalorder,sort_order)   
     }

def add_prefix_to_lemmas(linfos : List[Lemmainfo0], prefix:String) : List[Lemmainfo0] = {
  linfos.map(linfo =>
    	linfo.copy(lemmaname = concat(List(prefix, "_", string_to_asciistring(linfo.lemmaname))))		 
  )
}

def gen_ordering_new(specname: String, sp:Spec, base: Lemmabase,
                      subbases : List[Speclemmabase], spsorts:List[TyCo]) : (List[List[NumOp]],List[List[TyCo]]) = {
    val swais = sp.splitspec(specname, base, subbases, false)
    val topsigs = swais.map(x => x.swai_topsig)
    val axsigs = swais.map(x =>x.swai_axsig)

    //it seems that only simp rules (theorems) in the spec are used for generating the term order
    val allsublinfos = FlatMap((x : Speclemmabase) => {
      val instlbs = x.speclbbases 
      val specnam = string_to_asciistring(x.speclbname)
      FlatMap((y:Instlemmabase) => {
        val instnam = string_to_asciistring(y.instlbname)
        // Lemmas of subbases get the prefix specname_instname so equal names from different
        // instances stay distinct.
        val nam12 = concat(List(specnam,"_",instnam))             
        add_prefix_to_lemmas(y.instlbbase.theseqlemmas,nam12)            
      }, instlbs)     
      }, subbases)
    val sirus = mapremove((lii : Lemmainfo0) => if (lii.is_simprule) lii.thelemma else throw fail, allsublinfos)     
    val lsirus = mapremove((lii : Lemmainfo0) => if (lii.is_localsimprule) lii.thelemma else throw fail, base.theseqlemmas)
    
    //all topsigs and axsigs from subbases (e.g. if in subspec of subspec)
    val alltopsigs =
      topsigs:::
      FlatMap((splb:Speclemmabase) =>
        FlatMap((x:Instlemmabase) =>
	  x.instlbtopsigs, splb.speclbbases)
        , subbases)
    val allaxsigs =
      axsigs:::
      FlatMap((splb:Speclemmabase) =>
        FlatMap((x:Instlemmabase) =>
	  x.instlbaxsigs, splb.speclbbases)
        , subbases)
  
    // Local simp rules come before those of the subbases.
    val simprules =  lsirus:::sirus
    gen_ordering_spass_new(simprules, alltopsigs, allaxsigs, spsorts)
  }   
   
}
