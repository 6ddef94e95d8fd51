package kiv.rule

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.prog.Prog
import kiv.simplifier.Csimprule
import kiv.spec.Gen
import kiv.spec.ApplyMorphismRulearg
import kiv.util.{KivType, Typeerror}

/**
 * The argument a rule is applied with (and that the history stores). Each kind answers its own
 * predicate with true; the accessors throw a Typeerror on the kinds that lack the field.
 */
abstract class Rulearg extends KivType with ApplyMorphismRulearg {
  private def undef(f: String) = throw Typeerror(List(getClass.getSimpleName + "." + f + " undefined"))

  def fmaposargp(): Boolean = false
  def fmaposlistargp(): Boolean = false
  def termargp(): Boolean = false
  def termlistargp(): Boolean = false
  def fmaargp(): Boolean = false
  def fmalistargp(): Boolean = false
  def varargp(): Boolean = false
  def varlistargp(): Boolean = false
  def vartermargp(): Boolean = false
  def rulearglistp(): Boolean = false
  def substlistargp(): Boolean = false
  def progargp(): Boolean = false
  def indhypargp(): Boolean = false
  def prooflemmaargp(): Boolean = false
  def fmaposargargp(): Boolean = false
  def fmafmaposargp(): Boolean = false
  def whileinvariantargp(): Boolean = false
  def whileinvariantextargp(): Boolean = false
  def termgenargp(): Boolean = false
  def varwithvarseqsargp(): Boolean = false
  def vargenwithvarseqsargp(): Boolean = false
  def seqsubstargp(): Boolean = false
  def exrargp(): Boolean = false
  def casedargp(): Boolean = false
  def nameargp(): Boolean = false
  def intsargp(): Boolean = false
  def intboolargp(): Boolean = false
  def vdinductionargp(): Boolean = false
  def inserteqargp(): Boolean = false
  def rgparcomplemmaargp(): Boolean = false
  def applylemmaargp(): Boolean = false
  def rewriteargp(): Boolean = false
  def acirewriteargp(): Boolean = false
  def ilvrglemmaargp(): Boolean = false
  def annotationruleargp(): Boolean = false
  def emptyargp(): Boolean = false
  def anyrewriteargp(): Boolean = rewriteargp() || acirewriteargp()

  def thefmapos: Fmapos = undef("thefmapos")
  def thefmaposlist: List[Fmapos] = undef("thefmaposlist")
  def theterm: Expr = undef("theterm")
  def thetermlist: List[Expr] = undef("thetermlist")
  def thefma: Expr = undef("thefma")
  def thefmalist: List[Expr] = undef("thefmalist")
  def thevar: Xov = undef("thevar")
  def thevarlist: List[Xov] = undef("thevarlist")
  def vartermvar: Xov = undef("vartermvar")
  def vartermterm: Expr = undef("vartermterm")
  def therulearglist: List[Rulearg] = undef("therulearglist")
  def substlist: Substlist = undef("substlist")
  def theprog: Prog = undef("theprog")
  def indhyptype: String = undef("indhyptype")
  def indhypprecond: Expr = undef("indhypprecond")
  def indhyppostcond: Expr = undef("indhyppostcond")
  def indvar: Expr = undef("indvar")
  def indhypsubst: Substlist = undef("indhypsubst")
  def indhyppath: List[Int] = undef("indhyppath")
  def thetreepath: List[Int] = undef("thetreepath")
  def prooflemmasubst: Substlist = undef("prooflemmasubst")
  def fmaposargfmapos: Fmapos = undef("fmaposargfmapos")
  def fmaposargrulearg: Rulearg = undef("fmaposargrulearg")
  def fmafmaposfma: Expr = undef("fmafmaposfma")
  def fmafmaposfmapos: Fmapos = undef("fmafmaposfmapos")
  def whileinvfma: Expr = undef("whileinvfma")
  def whileinvfmapos: Fmapos = undef("whileinvfmapos")
  def whileinvbound: Option[Expr] = undef("whileinvbound")
  def whileinvexceptions: List[ExceptionSpecification] = undef("whileinvexceptions")
  def theassumefma: Expr = undef("theassumefma")
  def termgenterm: Expr = undef("termgenterm")
  def termgengen: Gen = undef("termgengen")
  def varwithvarseqsvar: Xov = undef("varwithvarseqsvar")
  def varwithvarseqsvarseqs: List[(Xov, Seq)] = undef("varwithvarseqsvarseqs")
  def vargenwithvarseqsvar: Xov = undef("vargenwithvarseqsvar")
  def vargenwithvarseqsgen: Gen = undef("vargenwithvarseqsgen")
  def vargenwithvarseqsvarseqs: List[(Xov, Seq)] = undef("vargenwithvarseqsvarseqs")
  def seqsubstseq: Seq = undef("seqsubstseq")
  def seqsubstsubst: Substlist = undef("seqsubstsubst")
  def exrpos: Fmapos = undef("exrpos")
  def exrquant: Quantinput = undef("exrquant")
  def casedpos: Fmapos = undef("casedpos")
  def casedints: List[Int] = undef("casedints")
  def thename: String = undef("thename")
  def theints: List[Int] = undef("theints")
  def intboolint: Int = undef("intboolint")
  def vdinductionsubst: Substlist = undef("vdinductionsubst")
  def vdinductionints: List[Int] = undef("vdinductionints")
  def inserteqfmapos: Fmapos = undef("inserteqfmapos")
  def inserteqrotatep: Boolean = undef("inserteqrotatep")
  def inserteqdropp: Boolean = undef("inserteqdropp")
  def inserteqpaths: List[List[Int]] = undef("inserteqpaths")
  def rgparcompfmapos: Fmapos = undef("rgparcompfmapos")
  def rgparcompleft: RgProgramAbstraction = undef("rgparcompleft")
  def rgparcompright: RgProgramAbstraction = undef("rgparcompright")
  def applylemmaoptspecinst: Option[(String, String)] = undef("applylemmaoptspecinst")
  def applylemmaname: String = undef("applylemmaname")
  def applylemmaseq: Seq = undef("applylemmaseq")
  def applylemmainst: Instlist = undef("applylemmainst")
  def applylemmaaddprecondp: Boolean = undef("applylemmaaddprecondp")
  def rewriteoptspecinst: Option[(String, String)] = undef("rewriteoptspecinst")
  def rewritelemmaname: String = undef("rewritelemmaname")
  def rewriteseq: Seq = undef("rewriteseq")
  def rewriteinst: Instlist = undef("rewriteinst")
  def rewriterotatep: Boolean = undef("rewriterotatep")
  def rewritepathsplus: (List[List[Int]], Boolean) = undef("rewritepathsplus")
  def aciinstlhs: Expr = undef("aciinstlhs")
  def acirestlhs: List[Expr] = undef("acirestlhs")
  def acisimprules: List[Csimprule] = undef("acisimprules")
  def optspecinst_l: Option[(String, String)] = undef("optspecinst_l")
  def lemmaname_l: String = undef("lemmaname_l")
  def lemmaseq_l: Seq = undef("lemmaseq_l")
  def inst_l: Instlist = undef("inst_l")
  def optspecinst_r: Option[(String, String)] = undef("optspecinst_r")
  def lemmaname_r: String = undef("lemmaname_r")
  def lemmaseq_r: Seq = undef("lemmaseq_r")
  def inst_r: Instlist = undef("inst_r")
  def ilvrgfmapos: Fmapos = undef("ilvrgfmapos")
  def rulename: String = undef("rulename")
  def therulearg: Rulearg = undef("therulearg")
  def annotationfmapos: Fmapos = undef("annotationfmapos")
}
