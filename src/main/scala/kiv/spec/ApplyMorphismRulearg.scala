/*
 * Applies a morphism to the arguments stored for proof rules. Each case renames the formulas,
 * terms, sequents, programs and instantiations it holds and rebuilds the same argument kind,
 * recursing into nested rule arguments. Several kinds, such as those holding only positions,
 * names, variables or integers, are returned as is. Instantiation lists are mapped the same way
 * throughout: substitution keys through ap_morphism_xov, values through ap_morphism, and type
 * substitutions only on their target types.
 */
package kiv.spec

import kiv.expr._
import kiv.instantiation.{Instlist,Substlist}
import kiv.rule._
import kiv.simplifier.{CsimpAssertion, CsimpDeclaration, Csimpelim, Csimpforward, Csimpgen, Csimplesspred, Csimpnamedforward, Csimpnamedseq, Csimpnamedseqwithfeature, Csimprule, Csimpseq, Csimpseqwithfeature}

trait ApplyMorphismRulearg { self: Rulearg =>

  def ap_morphism(morphism: Morphism): Rulearg = this match {

    //Resolution and Superposition preparation rules:
    case Annotationrulearg(name,rarg,pos) =>
      // Annotation wrappers keep their name and position and rename only the wrapped argument.
      val rrulearg = rarg.ap_morphism(morphism)
      Annotationrulearg(name, rrulearg, pos)

    case Rewritearg(so, lemma, seq, inst, rot, pths) =>
      val Instlist(subst, tysubst) = inst
      val mapsubst = subst.map{case (k,v) => (k.ap_morphism_xov(morphism), v.ap_morphism(morphism))}
      val maptysubst = tysubst.transform((k, ty) => ty.ap_morphism(morphism))

      Rewritearg(so, lemma, seq.ap_morphism(morphism), Instlist(mapsubst, maptysubst), rot, pths)

    // Left and right lemma halves are renamed independently, each with its own instantiation; the
    // formula position is kept.
    case IlvRglemmaarg(so_l, lemma_l, lemmaseq_l, inst_l, so_r, lemma_r, lemmaseq_r, inst_r, fmapos) =>
      val Instlist(subst, tysubst) = inst_l
      val Instlist(subst2, tysubst2) = inst_r
      val mapsubst = subst.map{case (k,v) => (k.ap_morphism_xov(morphism), v.ap_morphism(morphism))}
      val maptysubst = tysubst.transform((k, ty) => ty.ap_morphism(morphism))
      val mapsubst2 = subst2.map{case (k,v) => (k.ap_morphism_xov(morphism), v.ap_morphism(morphism))}
      val maptysubst2 = tysubst2.transform((k, ty) => ty.ap_morphism(morphism))
      IlvRglemmaarg(so_l, lemma_l, lemmaseq_l.ap_morphism(morphism), Instlist(mapsubst, maptysubst),
        so_r, lemma_r, lemmaseq_r.ap_morphism(morphism), Instlist(mapsubst2, maptysubst2), fmapos)


    case ACIRewritearg(so, lemma, seq, inst, instlhs, restlhs, simps, rot, pths) =>
      val Instlist(subst, tysubst) = inst
      val mapsubst = subst.map{case (k,v) => (k.ap_morphism_xov(morphism), v.ap_morphism(morphism))}
      val maptysubst = tysubst.transform((k, ty) => ty.ap_morphism(morphism))

      // Each kind of simplifier rule is rebuilt with its sequent, generator, declaration or
      // assertion renamed, keeping names, features and other tags; Csimplesspred renames an
      // operation through ap_morphism_op.
      def mapf(s: Csimprule): Csimprule =
        s match {
          case Csimpforward(seq1) => Csimpforward(seq1.ap_morphism(morphism))
          case Csimpelim(seq1) => Csimpelim(seq1.ap_morphism(morphism))
          case Csimpnamedforward(sp,in, na, seq1) => Csimpnamedforward(sp,in,na,seq1.ap_morphism(morphism))
          case Csimpseq(seq1) => Csimpseq(seq1.ap_morphism(morphism))
          case Csimpseqwithfeature(seq1,f) => Csimpseqwithfeature(seq1.ap_morphism(morphism),f)
          case Csimpnamedseqwithfeature(sp, in, na, seq1, f) => Csimpnamedseqwithfeature(sp,in,na,seq1.ap_morphism(morphism),f)
          case Csimpnamedseq(sp, in, na, seq1) => Csimpnamedseq(sp, in, na, seq1.ap_morphism(morphism))
          case Csimpgen(gen1) => Csimpgen(gen1.ap_morphism(morphism))
          case CsimpDeclaration(pre, d) => CsimpDeclaration(pre.ap_morphism(morphism), d.ap_morphism(morphism))
          case Csimplesspred(p1) => Csimplesspred(p1.ap_morphism_op(morphism))
          case CsimpAssertion(lab, proc, a) => CsimpAssertion(lab, proc.ap_morphism(morphism), a.ap_morphism(morphism))
        }
      val rsimps = simps.map(mapf)

      ACIRewritearg(so, lemma, seq.ap_morphism(morphism), Instlist(mapsubst, maptysubst),
        instlhs.ap_morphism(morphism), restlhs.map(_.ap_morphism(morphism)), rsimps, rot, pths)

    case ApplyLemmaarg(so,lemma,seq,lemmainst, addprecond) =>
      val Instlist(subst, tysubst) = lemmainst
      val mapsubst = subst.map{case (k,v) => (k.ap_morphism_xov(morphism), v.ap_morphism(morphism))}
      val maptysubst = tysubst.transform((k, ty) => ty.ap_morphism(morphism))
      ApplyLemmaarg(so,lemma,seq.ap_morphism(morphism),Instlist(mapsubst, maptysubst), addprecond)

    case Fmaposarg(_) =>
      this
    case Fmaposargarg(fpos,rarg) =>
      val rrulearg = rarg.ap_morphism(morphism)
      Fmaposargarg(fpos,rrulearg)

    case Fmafmaposarg(phi,pos) =>
      Fmafmaposarg(phi.ap_morphism(morphism), pos)

    //For while loops with and without effects per iteration during unwinding
    case Whileinvariantarg(phi,pos,optbd,excspecs) =>
      // Operation specifications keep their operation and rename the formula; default
      // specifications rename their formula.
      def mapspecs(spec: ExceptionSpecification): ExceptionSpecification =
        spec match {
          case OpExceptionSpecification(opc,phi) =>
            OpExceptionSpecification(opc, phi.ap_morphism(morphism))
          case DefaultExceptionSpecification(phi) =>
            DefaultExceptionSpecification(phi.ap_morphism(morphism))
      }
      Whileinvariantarg(phi.ap_morphism(morphism),pos, optbd.map(_.ap_morphism(morphism)),excspecs.map(mapspecs))
    // Same as Whileinvariantarg, plus the renamed assume formula.
    case Whileinvariantextarg(phi,pos,optbd,excspecs,assumefma) =>
      def mapspecs(spec: ExceptionSpecification): ExceptionSpecification =
        spec match {
          case OpExceptionSpecification(opc,phi) =>
            OpExceptionSpecification(opc, phi.ap_morphism(morphism))
          case DefaultExceptionSpecification(phi) =>
            DefaultExceptionSpecification(phi.ap_morphism(morphism))
        }
      Whileinvariantextarg(phi.ap_morphism(morphism),pos, optbd.map(_.ap_morphism(morphism)),excspecs.map(mapspecs),assumefma.ap_morphism(morphism))

    //Ruleargs:
    case Termarg(ter) =>
      Termarg(ter.ap_morphism(morphism))

    case TermGenarg(ter,gen) =>
      TermGenarg(ter.ap_morphism(morphism), gen.ap_morphism(morphism))

    case Vararg(_) =>
      this

    case Vartermarg(x,ter) =>
      // The variable x is kept; only the term is renamed.
      Vartermarg(x, ter.ap_morphism(morphism))
  
    case Varlistarg(_) =>
      this
  
    case Rulearglist(rargs) =>
      Rulearglist(rargs.map(_.ap_morphism(morphism)))

    case Termlistarg(ters) =>
      Termlistarg(ters.map(_.ap_morphism(morphism))) 

    case Fmalistarg(fmas) =>
      Fmalistarg(fmas.map(_.ap_morphism(morphism)))

    case Fmaposlistarg(fmaposes) =>
      this

    case Substlistarg(Substlist(vs, ts)) =>
      // Substitution variables are kept here, unlike in Indhyparg, Prooflemmaarg and SeqSubstarg,
      // which rename them through ap_morphism_xov.
      Substlistarg(Substlist(vs, ts.map(_.ap_morphism(morphism))))
  
    case Progarg(p) =>
      val rp = p.ap_morphism(morphism)
      Progarg(rp)

    case Indhyparg(indtyp, precond, postcond, indvar, Substlist(vs,ts),p) =>
      val rprec = precond.ap_morphism(morphism)
      val rpostc = postcond.ap_morphism(morphism)
      // indvar is renamed as an expression, through ap_morphism rather than ap_morphism_xov.
      val indv = indvar.ap_morphism(morphism)
      val rvs = vs.map(_.ap_morphism_xov(morphism))
      val tsmaps = ts.map(_.ap_morphism(morphism))
      Indhyparg(indtyp, rprec, rpostc, indv, Substlist(rvs,tsmaps),p)

    case Prooflemmaarg(thetreepath, Substlist(vs, ts)) =>
      val rvs = vs.map(_.ap_morphism_xov(morphism))
      val tsmaps = ts.map(_.ap_morphism(morphism))
      Prooflemmaarg(thetreepath,Substlist(rvs,tsmaps))

    case Fmaarg(fma) =>
      Fmaarg(fma.ap_morphism(morphism))

    case SeqSubstarg(ante, Substlist(vs,ts)) =>
      val rvs = vs.map(_.ap_morphism_xov(morphism))
      val tsmaps = ts.map(_.ap_morphism(morphism))
      SeqSubstarg(ante.ap_morphism(morphism),Substlist(rvs,tsmaps))

    case Exrarg(pos, quant) =>
      // Each quantifier input renames its terms or program; the extra fields of Extquanttermlist
      // are kept.
      val rexrquant: Quantinput = quant match {
        case Extquanttermlist(ters, a, d, c) => Extquanttermlist(ters.map(_.ap_morphism(morphism)), a, d, c)
        case Quanttermlist(ters) => Quanttermlist(ters.map(_.ap_morphism(morphism)))
        case Quantprog(p) => Quantprog(p.ap_morphism(morphism))
      }
      Exrarg(pos, rexrquant)

    case Casedarg(_,_) =>
      this
      
    case Namearg(_) =>
      this
      
    case Varwithvarseqsarg(v,vseqs) =>
      // Only the sequents are renamed; v and the paired variables stay.
      val rvseqs = vseqs.map{case (vr,seq) => (vr,seq.ap_morphism(morphism))}
      Varwithvarseqsarg(v, rvseqs)
      
    case VarGenwithvarseqsarg(v, gen, vseqs) =>
      val rvseqs = vseqs.map{case (vr,seq) => (vr,seq.ap_morphism(morphism))}
      VarGenwithvarseqsarg(v, gen.ap_morphism(morphism), rvseqs)
      
    case Intsarg(_) =>
      this
      
    case Vdinductionarg(Substlist(vs, ts), ints) =>
      // ints are kept and the substitution variables are not renamed.
      Vdinductionarg(Substlist(vs, ts.map(_.ap_morphism(morphism))), ints)

    case Emptyarg =>
      this
      
    case Intboolarg(_) =>
      this
      
    case Inserteqarg(_,_,_,_) =>
      this
      
    case RgParCompLemmaArg(fmapos, left, right) =>
      // Lemma abstractions rename the lemma and both sides of the substitution and copy the rest;
      // explicit abstractions rename all six formulas.
      def ap_morphism_abstraction(abstraction: RgProgramAbstraction): RgProgramAbstraction = abstraction match {
        case abs: RgProgramAbstractionLemma =>
          val rlemma = abs.lemma.ap_morphism(morphism)
          val rsubst = Substlist(abs.subst.suvarlist.map(_.ap_morphism_xov(morphism)),
            abs.subst.sutermlist.map(_.ap_morphism(morphism)))
          abs.copy(lemma = rlemma, subst = rsubst)
        case RgProgramAbstractionExplicit(pre, rely, guar, inv, run, post) =>
            RgProgramAbstractionExplicit(pre.ap_morphism(morphism), rely.ap_morphism(morphism),
              guar.ap_morphism(morphism), inv.ap_morphism(morphism), run.ap_morphism(morphism),
              post.ap_morphism(morphism))
      }

      RgParCompLemmaArg(fmapos, ap_morphism_abstraction(left), ap_morphism_abstraction(right))
  }
}
