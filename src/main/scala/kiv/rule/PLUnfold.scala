/*
 * Implements the unfold proof rule, which rewrites an application of a recursively defined
 * operation using its unfold lemmas. unfold_test and unfold_test_arg decide applicability,
 * unfold_rule picks a candidate expression from the sequent (asking the user when several exist)
 * and hands it to unfold_rule_arg, which builds the refinement tree. The children of that tree
 * are, in order, local constructor-rewrite lemmas, the unfold lemmas and the new premises, and the
 * rest argument lists goalinfos for the first two groups in the same order. Unfold entries come
 * from the system's unfoldlemmas map, keyed by the defined operation and its number of argument
 * lists.
 */
package kiv.rule

import kiv.expr._
import kiv.util._

import kiv.proof._

import kiv.kivstate.Devinfo
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.rewrite.Simpllist
import kiv.printer.Prettyprint._
import kiv.signature.{GlobalSig, DefNewSig}
import kiv.proof.{Goalinfo, Seq}
import kiv.proof.TreeConstrs.mkvtree
import kiv.simplifier._
import kiv.simplifier.simplifyaux.mknap
import kiv.spec.{DefOp, DefEq}

import kiv.instantiation.Substlist

import kiv.gui.DialogFct.warn
import kiv.gui.OutputFunctions.print_buttonlist

object PLUnfold {

  /**
     * Applicable if some recursive definition with a residuum is available
     * @param seq  the sequent at the node
     * @param info the goal information at the node
     */
    def unfold_test(seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult =
    {
        info.goaltype
        val sysinfo = devinfo.devinfosysinfo
        // Only recursive definitions carrying a residuum count, taken from the current development
        // or from any specification lemma base; the sequent itself is not inspected.
        val toprecdefs = devinfo.devinforecdefs.filter(x=>x.optresiduum != None)
        val subrecdefs = sysinfo.sysdatas.speclemmabases.get_all_recdefs_from_specbases.filter(x=>x.optresiduum != None)
        val res = toprecdefs.nonEmpty || subrecdefs.nonEmpty
        if (res)
          Oktestres
        else
          Notestres
    }

    /**
     * Succeeds if real_arg is a term and that term is unfoldable
     */
    def unfold_test_arg(seq : Seq, info : Goalinfo, devinfo : Devinfo, real_arg : Rulearg) : Testresult = {
      if (info.goaltype != Maingoaltype) Notestres else
      if (!real_arg.termargp) Notestres else {
        val e = real_arg.theterm
        // A term that cannot be split into defined operation, argument lists and type substitution
        // makes the test fail at once through the non-local return.
        val (defop, args, tysubst) = Basicfuns.orl(e.opargsinst, return Notestres)

        val seqterms = seq.terms_of_seq(true, false)
        val seqatexprs = seq.atexprs_of_seq(false)
        // The selected term has to be contained "as a whole" in the sequent (not only some subterm of it)
        if (! seqterms.contains(e) && !seqatexprs.contains(e)) Notestres else {
          val sysinfo = devinfo.devinfosysinfo
          val toprecdefs = devinfo.devinforecdefs
          val subrecdefs = sysinfo.sysdatas.speclemmabases.get_all_recdefs_from_specbases
	  /**
	   * The current development's definitions are searched before those of the specification
	   * bases; only the defop is compared, and unlike unfold_test a residuum is not required.
	   */
	  val optrecdef = toprecdefs.find(recdef=>recdef.defop == defop) orElse subrecdefs.find(recdef=>recdef.defop == defop)
          if (optrecdef.isEmpty)
            Notestres
	  else
            Oktestres
	}
      }
    }

    def unfold_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
      val sysinfo = devinfo.devinfosysinfo
      val unfoldmap = sysinfo.sysdatas.unfoldlemmas
      // Terms and atomic expressions are merged and deduplicated so each expression is offered
      // once.
      val seqexprs = (seq.terms_of_seq(true, false) ::: seq.atexprs_of_seq(true)).distinct
      // Find out which expressions in the sequent can be unfolded and choose among one of them
      val exprrecdefs = seqexprs.flatMap(e => {
        val defopargsinst = Basicfuns.orl(Some(e.opargsinst), None)
        if (defopargsinst.nonEmpty) {
	  /**
	   * The key is the operation with its number of argument lists, e.g. f(a)(b,c) gives (f, 2),
	   * the same key unfold_rule_arg looks up.
	   */
	  val defoprank = (defopargsinst.get._1, defopargsinst.get._2.length)
	  if (unfoldmap.isDefinedAt(defoprank)) Some((e, unfoldmap(defoprank))) else None }
	else
	  None})

      if (exprrecdefs.isEmpty) Basicfuns.fail
      else {
        val selected =
          if (exprrecdefs.length == 1) exprrecdefs.head._1
	  else {
	    // Each button names the expression and its lemma names and, when the lemmas come from
	    // another specification, that specification and its instance.
	    val buts = exprrecdefs.map(e_ue => xformat("unfold ~A with ~{~A~^, ~}~A", e_ue._1, e_ue._2.lemmanames,
	      (if (e_ue._2.specname != "")
	        " from " + e_ue._2.specname + (if (e_ue._2.instname != "") "[" + e_ue._2.instname + "]" else "")
              else "")))
	    // Button positions are 1-based, hence pos - 1 when indexing the candidate list.
	    val pos = print_buttonlist("Unfold", "Select the expression to unfold.", buts)._1
	    exprrecdefs(pos - 1)._1
	  }
        PLUnfold.unfold_rule_arg(seq, goalinfo, testres, devinfo, new Termarg(selected))
      }
    }

    def unfold_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = {
      val ter = rulearg.theterm

      val sysinfo = devinfo.devinfosysinfo
      val base = devinfo.devinfobase
      val (defop, args, tysubst) =
        Basicfuns.orl(ter.opargsinst, throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. "+
          "Cannot compute defop of expression.")))
      val rank = args.length
      val unfoldmap = sysinfo.sysdatas.unfoldlemmas
      val ue = unfoldmap.getOrElse((defop, rank), throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. " +
        "Cannot find unfold rule.")))
      // An empty spec name means the lemmas live in the current development's base; only then are
      // they checked for cyclic dependencies, which fails the rule.
      val cur_spec = ue.specname == ""
      val bas = if (cur_spec) devinfo.devinfobase else
        sysinfo.sysdatas.speclemmabases.get_speclemmabase(ue.specname, ue.instname)
      if (cur_spec) ue.lemmanames.foreach(lem_name => bas.detect_cycle_fail(lem_name, sysinfo))
      val lems = ue.lemmanames.map(na =>
        Basicfuns.orl((bas.theseqlemmas.get_lemma(na)).thelemma, throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. " +
        "Cannot find unfold lemma."))))
      // rename lemma and instantiate type
      val renilems = lems.map(l0 => {
        // Lemma types are instantiated with the term's type substitution, then free variables are
        // renamed to fresh ones not in the sequent so lemma variables cannot clash with the goal.
        val l = l0.typesubst(tysubst)
        val vs = l.free
        val newvs = DefNewSig.new_xov_list(vs, seq.vars, seq.allvars, true)
        l.replace_seq(vs, newvs, true)})
      // instantiate the residuum of the lemma
      val instresid = ue.residuum.typesubst(tysubst).mkquantifiednap(args)
      val residpreconds =
        if (instresid==GlobalSig.false_op) List()
        else List(instresid)
      // from that, create preconditions to be proven additionally and which we are allowed to assume
      val precond_relterm_replterm_list = renilems.map(l => {
        if (l.suc.length != 1) throw Typeerror(List("Internal error: Unfoldlemma does not have one formula in succedent"))
        val phi0    = l.suc(0)
        val (preconds1, phi1) =
          // For a succedent A -> B the conjuncts of A join the lemma antecedent as preconditions
          // and B becomes the rewrite equation.
          if (phi0.impp) (l.ant:::phi0.fma1.split_conjunction, phi0.fma2)
          else (l.ant, phi0)
        val (_, largs, _) = phi1.rw_left.opargsinst
        if (largs.length > args.length) throw Typeerror(List("Internal error: argument list of lemma is too long when trying to unfold"))
        val flatlargs = largs.flatten
        // A lemma may cover only a prefix of the argument lists; e.g. for the term f(a)(b) and a
        // lemma about f(x), only f(a) is rewritten, and (b) stays applied to the replacement.
        val relevantargs = args.take(largs.length)
        val relevantterm = defop match {
          case DefOp(op)     =>
            if (relevantargs.isEmpty) InstOp(op, op.typ.typesubst(tysubst))
              else
                mknap(ExprConstrs.mkopap(op, relevantargs.head), relevantargs.tail)
          case _: DefEq      =>
            // An equation needs a first argument list of exactly two equally typed terms; the
            // remaining lists are reapplied to the built equation.
            if (args.isEmpty || args.head.length != 2 || args.head(0).typ != args.head(1).typ)
                throw Typeerror(List("Internal error: equation does not get correct arguments when trying to unfold"))
              else mknap(Exprfuns.mkeq(args.head(0), args.head(1)), args.tail)
	}
        // The lemma's left-side arguments are equated with the actual ones, e.g. x = a, and that
        // conjunction together with the preconditions becomes the assumption of the premise.
        val flatargs = relevantargs.flatten
        if (flatlargs.length != flatargs.length) throw Typeerror(List("Internal error: argument lists have wrong length when trying to unfold"))
        if (flatargs.map(_.typ) != flatlargs.map(_.typ)) throw Typeerror(List("Internal error: argument lists are incorrectly typed when trying to unfold"))
        (FormulaFct.mk_conjunction(Exprfuns.mk_con_equation(flatlargs,flatargs)::preconds1),
          relevantterm,
          phi1.rw_left_rest)})
      val normalprems =
        // Each lemma yields one premise: its assumption is added to the antecedent, and every
        // occurrence of the relevant term outside programs is replaced by the lemma's rewrite
        // result.
        precond_relterm_replterm_list.map({case (pre, ter, replter) => {Seq(pre::seq.ant.map(_.subst_term_not_in_prog(ter, replter, Simpllist.null_acilist)._1), seq.suc.map(_.subst_term_not_in_prog(ter, replter, Simpllist.null_acilist)._1))}})
      // The residuum premise keeps the original sequent and only adds the residuum as an
      // assumption.
      val residprems = residpreconds.map(precond => Seq(precond::seq.ant, seq.suc))
      val prems = normalprems:::residprems
      val lemprems = lems
      val com = new Text("unfold")
      // Lemmas from another specification get speclemma goalinfos with an empty substitution,
      // paired by position with the lemma sequents.
      val lemginfos =
        if (cur_spec) ue.lemmanames.map(lem_name=>Goalinfo.lemma_goalinfo(lem_name))
        else  Primitive.Map2((lemmaName: String, lemmaSeq: Seq)=>
                 Goalinfo.speclemma_goalinfo(Pllemmagoaltypeinfo(lemmaSeq,  Substlist(Nil, Nil), ue.specname, ue.instname, lemmaName)),
              ue.lemmanames, lems)
      val spb = sysinfo.sysdatas.speclemmabases

      val (globalcrws, othercrws) =
        // Constructor rewrites found in some specification lemma base become named global
        // rewrites, passed on through the proof extras rather than as children.
        ListFct.PartitionMap((x:Csimpseq)=>(
              Basicfuns.orl({val (specna, instna, lemna) =
                spb.find_speclemma_plus(x.thecsimpseq)
                Some(Csimpnamedseq(specna, instna, lemna, x.thecsimpseq))}, None)
            ), ue.constrrewrites )
      val thislemmas = base.theseqlemmas.map(x=>x.thelemma)
      val (localcrwlinfos, unknowncrws) =
        // The remaining rewrites must be lemmas of the current base; a failed lookup or a detected
        // cycle puts them in the unknown group, which aborts the rule after a warning.
        ListFct.PartitionMap((x:Csimpseq)=>(
        Basicfuns.orl({val linfo = base.theseqlemmas.find_lemma(x.thecsimpseq)
                       base.detect_cycle_fail(linfo.lemmaname, sysinfo)
                       Some(linfo)}, None)
        ), othercrws)
      //Only use those constructor rewrites as local crw that cannot be found in some specification (including the current)
      val localcrwginfos =
        localcrwlinfos.map(linfo=>Goalinfo.default_goalinfo.setFromrule(0).setGoaltypeinfo(Localsimptypeinfo(linfo.lemmaname)))
      val loccrwseqs = localcrwlinfos.map(x=>x.thelemma)
      val unknowncrwseqs = unknowncrws.map(x=>x.thecsimpseq)
      if (unknowncrwseqs.nonEmpty) {warn(xformat("Internal error: Unknown or cyclic constructor rewrites:~%~{~A~^~%~} ", unknowncrwseqs))
                                    throw Basicfuns.fail
      }

      // The child order must match the goalinfo list in rest_arg: local constructor rewrites
      // first, then the unfold lemmas, then the premises; unknowncrwseqs is always empty by this
      // point.
      val tree = mkvtree(seq, loccrwseqs:::lems:::unknowncrwseqs:::prems, com)
      val rest_arg = PLUnfoldrestarg(ter, localcrwginfos:::lemginfos)
      val extras = Proofextras(List(Concretesimprules(globalcrws)))
      new Ruleresult("unfold", tree, Refineredtype, rulearg, rest_arg, extras)

    }
}
