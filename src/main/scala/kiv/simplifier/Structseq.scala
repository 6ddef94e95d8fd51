/*
 * Holds a sequent as eight formula lists, with the antecedent and the succedent each split into
 * eqs, preds, others and dls. Each list can be replaced, popped or pushed in two ways: by building
 * a new instance, or by d-prefixed methods that reassign this instance's var fields. strseq_To_seq
 * flattens the eight lists back into a plain Seq in a fixed group order. The companion object
 * orders formulas by the name of their leading symbol and unions instances wrapped in Option,
 * where None absorbs.
 */
package kiv.simplifier

import kiv.proof._
import kiv.expr._
import kiv.util.{KivType, Typeerror}



/**
 * Being a case class with var fields, equality and hashCode are computed from the current lists,
 * so an in-place d-operation changes both while the instance sits in a hashed collection.
 */
case class Structseq(var anteqs:List[Expr],var antpreds:List[Expr],var antothers:List[Expr],var antdls:List[Expr],
		var suceqs:List[Expr],var sucpreds:List[Expr],var sucothers:List[Expr],var sucdls:List[Expr]) extends KivType
	with SimpAllEnvStructseq
with SimplifyAuxStructseq
with StrseqRestrictStructseq {
/**
 * Each group prints comma-separated, groups are separated by semicolons, and "|-" divides the
 * antecedent from the succedent.
 */
def zpp = kiv.printer.Prettyprint.lformat("~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~} |- " +
  "~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~}", anteqs, antpreds, antothers, antdls, suceqs, sucpreds, sucothers, sucdls)
override def prep(container:Any,pos:Int,pe:kiv.printer.Prepenv) = pe.prep_structseq(container,pos,this)
/**
 * Each set method copies the seven other lists into a fresh instance and leaves the receiver
 * untouched; pop and push build on them.
 */
def setAnteqs(x:List[Expr]) = Structseq(x,antpreds,antothers,antdls,suceqs,sucpreds,sucothers,sucdls)
def setAntpreds(x:List[Expr]) = Structseq(anteqs,x,antothers,antdls,suceqs,sucpreds,sucothers,sucdls)
def setAntothers(x:List[Expr]) = Structseq(anteqs,antpreds,x,antdls,suceqs,sucpreds,sucothers,sucdls)
def setAntdls(x:List[Expr]) = Structseq(anteqs,antpreds,antothers,x,suceqs,sucpreds,sucothers,sucdls)
def setSuceqs(x:List[Expr]) = Structseq(anteqs,antpreds,antothers,antdls,x,sucpreds,sucothers,sucdls)
def setSucpreds(x:List[Expr]) = Structseq(anteqs,antpreds,antothers,antdls,suceqs,x,sucothers,sucdls)
def setSucothers(x:List[Expr]) = Structseq(anteqs,antpreds,antothers,antdls,suceqs,sucpreds,x,sucdls)
def setSucdls(x:List[Expr]) = Structseq(anteqs,antpreds,antothers,antdls,suceqs,sucpreds,sucothers,x)
// the d-prefixed operations modify this structseq in place
def dpop_anteq:Expr = { val anteq = anteqs.head;anteqs = anteqs.tail;anteq;}
/**
 * Like every dpop, this calls head on the list, so popping an empty group throws.
 */
def dpop_antpred:Expr = { val antpred = antpreds.head;antpreds = antpreds.tail;antpred;}
def dpop_antother:Expr = { val antother = antothers.head;antothers = antothers.tail;antother;}
def dpop_antdl:Expr = { val antdl = antdls.head;antdls = antdls.tail;antdl;}
def dpop_suceq:Expr = { val suceq = suceqs.head;suceqs = suceqs.tail;suceq;}
def dpop_sucpred:Expr = { val sucpred = sucpreds.head;sucpreds = sucpreds.tail;sucpred;}
def dpop_sucother:Expr = { val sucother = sucothers.head;sucothers = sucothers.tail;sucother;}
def dpop_sucdl:Expr = { val sucdl = sucdls.head;sucdls = sucdls.tail;sucdl;}
/**
 * Also fails on an empty group; the receiver is unchanged and the returned copy lacks the head.
 */
def pop_anteq:(Expr,Structseq) = (anteqs.head,setAnteqs(anteqs.tail))
def pop_antpred:(Expr,Structseq) = (antpreds.head,setAntpreds(antpreds.tail))
def pop_antother:(Expr,Structseq) = (antothers.head,setAntothers(antothers.tail))
def pop_antdl:(Expr,Structseq) = (antdls.head,setAntdls(antdls.tail))
def pop_suceq:(Expr,Structseq) = (suceqs.head,setSuceqs(suceqs.tail))
def pop_sucpred:(Expr,Structseq) = (sucpreds.head,setSucpreds(sucpreds.tail))
def pop_sucother:(Expr,Structseq) = (sucothers.head,setSucothers(sucothers.tail))
def pop_sucdl:(Expr,Structseq) = (sucdls.head,setSucdls(sucdls.tail))
def dset_anteqs(new_anteqs:List[Expr]){ anteqs = new_anteqs}
def dset_antpreds(new_antpreds:List[Expr]){ antpreds = new_antpreds}
def dset_antothers(new_antothers:List[Expr]){ antothers = new_antothers}
def dset_antdls(new_antdls:List[Expr]){ antdls = new_antdls}
def dset_suceqs(new_suceqs:List[Expr]){ suceqs = new_suceqs}
def dset_sucpreds(new_sucpreds:List[Expr]){ sucpreds = new_sucpreds}
def dset_sucothers(new_sucothers:List[Expr]){ sucothers = new_sucothers}
def dset_sucdls(new_sucdls:List[Expr]){ sucdls = new_sucdls}
/**
 * Prepends, so a dpush followed by the matching dpop returns the same formula.
 */
def dpush_anteq(new_anteq:Expr){ anteqs ::= new_anteq}
def dpush_antpred(new_antpred:Expr){ antpreds ::= new_antpred}
def dpush_antother(new_antother:Expr){ antothers ::= new_antother}
def dpush_antdl(new_antdl:Expr){ antdls ::= new_antdl}
def dpush_suceq(new_suceq:Expr){ suceqs ::= new_suceq}
def dpush_sucpred(new_sucpred:Expr){ sucpreds ::= new_sucpred}
def dpush_sucother(new_sucother:Expr){ sucothers ::= new_sucother}
def dpush_sucdl(new_sucdl:Expr){ sucdls ::= new_sucdl}
def push_anteq(new_anteq:Expr) = setAnteqs(new_anteq :: anteqs)
def push_antpred(new_antpred:Expr) = setAntpreds(new_antpred :: antpreds)
def push_antother(new_antother:Expr) = setAntothers(new_antother :: antothers)
def push_antdl(new_antdl:Expr) = setAntdls(new_antdl :: antdls)
def push_suceq(new_suceq:Expr) = setSuceqs(new_suceq :: suceqs)
def push_sucpred(new_sucpred:Expr) = setSucpreds(new_sucpred :: sucpreds)
def push_sucother(new_sucother:Expr) = setSucothers(new_sucother :: sucothers)
def push_sucdl(new_sucdl:Expr) = setSucdls(new_sucdl :: sucdls)
/**
 * Within each side, groups are concatenated as eqs, preds, others, dls; for example anteqs [a] and
 * antpreds [b] give the antecedent [a, b].
 */
def strseq_To_seq = Seq(anteqs:::antpreds:::antothers:::antdls,suceqs:::sucpreds:::sucothers:::sucdls)
/**
 * Every formula is paired with the same finfo, and the grouping is kept.
 */
def toStructseqWithFmainfos(finfo:Fmainfo0) = StructseqWithFmainfos(anteqs.map((_,finfo)),antpreds.map((_,finfo)),
	antothers.map((_,finfo)),antdls.map((_,finfo)),suceqs.map((_,finfo)),sucpreds.map((_,finfo)),
	sucothers.map((_,finfo)),sucdls.map((_,finfo)))
/**
 * Yields None whenever the argument is None.
 */
def strseq_optunion(okstrseq2:Option[Structseq]):Option[Structseq] = okstrseq2 match {
	case None => None
	case Some(strseq2) => Some(strseq_union(strseq2))
}
def vars = kiv.expr.Vars.vars_exprlist(anteqs:::antpreds:::antothers:::antdls:::suceqs:::sucpreds:::sucothers:::sucdls)
def allvars = kiv.expr.Allvars.allvars_exprlist(anteqs:::antpreds:::antothers:::antdls:::suceqs:::sucpreds:::sucothers:::sucdls)
/**
 * Converts phi, passed as the single antecedent formula, into a Structseq, and answers
 * strseq_subsetp of that result against this.
 */
def implies(phi:Expr) =
{  val delta_strseq = kiv.simplifier.SimpUsedEnv.convertAntSucfmasToStructseq(List(phi),List(),true,false)
   // An absent conversion result is treated as an error here, not as false.
   if(delta_strseq.isEmpty) throw Typeerror(List("Unexpected closed structseq in implied_by_strseq"))
   else delta_strseq.get.strseq_subsetp(this)}
}

object Structseq {
// name of the leading symbol, following equations to their left side and applications to their function
def leading_symstring(e:Expr): String = e match {
	case Xov(s,_,_) => s.name
	case InstOp(o:Op,_) => o.opsym.name
	case FormulaPattern.Eq(t1:Expr,_) => leading_symstring(t1)
	case Ap(op,_) => leading_symstring(op)
	// Any other expression falls back to its class name, so two such expressions of the same class
	// compare as equal.
	case _ => e.simpleClassName
}
/**
 * A plain string comparison; an equation whose left side leads with f sorts before a variable
 * named g, and ties are false both ways.
 */
def expr_less(e1:Expr,e2:Expr) = leading_symstring(e1) < leading_symstring(e2)
def exprfi_less(e1:(Expr,Fmainfo0),e2:(Expr,Fmainfo0)) = leading_symstring(e1._1) < leading_symstring(e2._1)
/**
 * Some only if both arguments are Some.
 */
def okstrseq_union(okstrseq1:Option[Structseq],okstrseq2:Option[Structseq]):Option[Structseq] = okstrseq1 match {
	case None => None
	case Some(strseq1) => okstrseq2 match {
		case None => None
		case Some(strseq2) => Some(strseq1.strseq_union(strseq2))
	}
}
/**
 * A single shared instance with var fields: d-operations applied to it would change it for every
 * user, so only the copying methods should be used on it.
 */
val empty_strseq = Structseq(List(),List(),List(),List(),List(),List(),List(),List())
val empty_newstrseq = StructseqWithFmainfos(List(),List(),List(),List(),List(),List(),List(),List())
} /* object Structseq */
