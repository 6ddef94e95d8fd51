/*
 * Derives, for each kind of specification, what that node itself contributes. This covers its own
 * sorts, operations, signature, axioms, generators and declarations, as opposed to what its
 * sub-specifications supply. Data specs build these from their datasort definitions: constructors
 * with selectors become functions, selector-less constructors become constants, and the result is
 * merged with less and test predicates and size functions. Automaton specs merge the results of
 * their internal sub-specs. Renamed, actualized and instantiated specs add nothing at top level.
 * sub_specs and get_all_specs walk the hierarchy. The structural-induction helper ranks candidate
 * variables by using this spec's top sorts.
 */
package kiv.spec

import kiv.expr._
import kiv.lemmabase.{Lemmabase, Speclemmabase, SpeclemmabaseList}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof.Seq
import kiv.signature._
import kiv.util._

trait SpecsFctSpec {
  this : Spec =>

  /**
   * Test predicates of all constructors of all datasorts, in datasort order.
   */
  def testprds_of_dataspec : List[Op] = Primitive.FlatMap((dsdef : Datasortdef) => SpecFct.testprds_of_constrdefs(dsdef.constructordeflist), this.datasortdeflist)

  def testprdcomments_of_dataspec : List[(Op,String)] = Primitive.FlatMap((dsdef : Datasortdef) => SpecFct.testprdcomments_of_constrdefs(dsdef.constructordeflist), this.datasortdeflist)

  /**
   * Only constructors with selectors count as functions: the constructor plus its total selectors.
   * Set functions are added when the datasort is a set definition. Lists are merged with
   * detunion_eq so repeated operations are kept once.
   */
  def fcts_of_dataspec : List[Op] = this.datasortdeflist.foldLeft(List[Op]()) ((fcs,ds) =>
						    Primitive.detunion_eq(fcs, 
									  Primitive.detunion_eq(ds.constructordeflist.foldLeft(List[Op]()) 
												  ( (fcts, c_def) => Primitive.detunion_eq(fcts,
																	  if (!c_def.selectorlist.isEmpty) c_def.constructorop.asInstanceOf[Op]::(c_def.selectorlist map (_.selectorfct) filter (_.totalopp))
																	  else List()
												  )),
												  if (ds.datasortsetdefp) Primitive.mk_union_eq(ds.all_setfcts_datasortsetdef) else List()
									  )))

  /**
   * Same walk as fcts_of_dataspec, but only the partial selectors (and the set partial operations)
   * are kept.
   */
  def pops_of_dataspec : List[Op] = this.datasortdeflist.foldLeft(List[Op]()) ((fcs,ds) =>
						    Primitive.detunion_eq(fcs, 
									  Primitive.detunion_eq(ds.constructordeflist.foldLeft(List[Op]()) 
												  ( (fcts, c_def) => Primitive.detunion_eq(fcts,
																	  if (!c_def.selectorlist.isEmpty) c_def.selectorlist map (_.selectorfct) filter (_.partialopp)
																	  else List()
												  )),
												  if (ds.datasortsetdefp) Primitive.mk_union_eq(ds.all_setpops_datasortsetdef) else List()
									  )))

  
  /**
   * Pairs every selector with its comment whether total or partial; top_csignature later splits
   * them by totality.
   */
  def fctcomments_of_dataspec : List[(NumOp,String)] = this.datasortdeflist.foldLeft(List[(NumOp,String)]()) ((fcts, data_sortdef) =>
										Primitive.detunion(fcts,
												  data_sortdef.constructordeflist.foldLeft(List[(NumOp,String)]()) 
												  ((fcts, c_def) => Primitive.detunion(fcts,
																	  if (!c_def.selectorlist.isEmpty)
																	    (c_def.constructorop, c_def.constructorcomment)::(c_def.selectorlist map (x => (x.selectorfct, x.selectorcomment)))
																	  else List()
												  ))))


  def consts_of_dataspec : List[Op] = this.datasortdeflist.foldLeft(List[Op]()) ((fcts, data_sortdef) =>
									    Primitive.detunion_eq(fcts,
												  (data_sortdef.constructordeflist flatMap (c_def => if (c_def.selectorlist.isEmpty) c_def.constructoroplist else List()))))

  /**
   * Selector-less constructors whose operation is a numeral are skipped, as are constructors with
   * selectors.
   */
  def constcomments_of_dataspec : List[(Op,String)] = this.datasortdeflist.foldLeft(List[(Op,String)]()) ((fcts, data_sortdef) =>
												      Primitive.detunion(fcts,
															 Primitive.mapremove((c_def : Constructordef) => if (c_def.selectorlist.isEmpty) {
												       val op = c_def.constructorop
												       if (!op.numeralp) (op.asInstanceOf[Op], c_def.constructorcomment) else throw Basicfuns.fail} else throw Basicfuns.fail,
															 data_sortdef.constructordeflist)))
  
  /**
   * There is no default case, so a subclass not listed raises a MatchError.
   */
  def spectype : String = this match {
    case x : BasicSpec3 => "basic"
    case x : GenSpec4 => "gen"
    case x : EnrichedSpec4 => "enrich"
    case x : ActualizedSpec5 => "actualize"
    case x : RenamedSpec5 => "rename"
    case x : GendataSpec5 => "gendata"
    case x : BasicdataSpec4 => "basicdata"
    case x : InstantiatedSpec5 => "instantiate"
    case x : ASMSpec4 => "asm"
    case x : DataASMSpec7 => "dataasm"
    case x : AutomatonSpec9 => "automaton generator"
    case x : AutomatonProofs => "automaton proofs"
    case x : AutomatonRefinement2 => "automaton refinement"
    case x : DataASMRefinementSpec6 => "refinement"
    case x : DataASMReductionSpec6 => "reduction"
    case x : ReducedDataASMSpec => "reduced dataasm"
    case x : DataASMRenamingSpec => "renamed dataasm"    
    case x : RuleSpec5 =>  "rule"
    case x : ComplexSpec4 => "complex"
  }

  /**
   * Direct children only. Order matters to callers: an instantiated spec gives its parameter
   * specs, then the parameterized spec, then the actual specs.
   */
  def sub_specs : List[Spec] = this match {
    case x : BasicSpec3 => List()
    case _ : EnrichedSpec4 | _ : ASMSpec4 | _ : DataASMSpec7 | _ : RuleSpec5 | _ : AutomatonSpec9 | _ : AutomatonRefinement2 => this.speclist
    case x : DataASMReductionSpec6 => List(x.basespec)
    case x : ReducedDataASMSpec => List(x.reductionspec)
    case x : DataASMRenamingSpec => List(x.basespec)
    case x : AutomatonProofs => List(x.basespec)
    case x : DataASMRefinementSpec6 => x.speclist
    case x : RenamedSpec5 => List(x.renspec)
    case x : ActualizedSpec5 => x.parameterizedspec :: x.actualspeclist
    case x : GenSpec4 => x.parameterspec :: x.usedspeclist
    case x : GendataSpec5 => x.parameterspec :: x.usedspeclist
    case x : BasicdataSpec4 => x.usedspeclist
    case x : InstantiatedSpec5 => x.parameterspeclist:::(x.parameterizedspec::x.actualspeclist)
    case _ : ComplexSpec4 => this.parameterspeclist:::this.extusedspeclist
  }

  def get_all_specs : List[Spec] = {
    val sus = this.sub_specs
    // Recursion collects every descendant, merged with detunion so a spec reached along two paths
    // is added once; this spec itself comes first.
    val all_sus = sus.foldLeft(List[Spec]())((x,y) => Primitive.detunion(x,y.get_all_specs))
    this::all_sus
  }

  /**
   * The first component holds user axioms and the second generated axioms. Data specs have only
   * generated axioms, and automaton specs merge both parts over the first components of their
   * internal sub-specs.
   */
  def top_namedaxiomsgenaxioms : (List[Theorem], List[Theorem]) = this match {
    case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : GenSpec4 => (this.axiomlist, this.freeaxiomlist)
    case _ : RenamedSpec5 | _ : ActualizedSpec5 | _ : InstantiatedSpec5 | _ : ASMSpec4 => (List(), List())
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 => (List(), List())
    case _ : BasicdataSpec4 | _ : GendataSpec5 | _ : RuleSpec5 => (List(), this.genaxiomlist)
    case _ : ComplexSpec4 | _ : DataASMSpec7 | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec | _ : AutomatonRefinement2 => (this.axiomlist, this.freeaxiomlist:::this.genaxiomlist)
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      val namedaxioms = Primitive.detunionmap((x : Spec) => x.top_namedaxiomsgenaxioms._1, top_subspecs)
      val genaxioms = Primitive.detunionmap((x : Spec) => x.top_namedaxiomsgenaxioms._2, top_subspecs)
      (namedaxioms, genaxioms)
    }
    case _ : AutomatonProofs => (List(), List())
  }

    // Like the first component of top_namedaxiomsgenaxioms, except that the generated axioms of
    // data, rule and automaton specs are not part of it.
    def topNamedPLAxioms : List[Theorem] = this match {
      case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : GenSpec4 => this.axiomlist
      case _ : RenamedSpec5 | _ : ActualizedSpec5 | _ : InstantiatedSpec5 | _ : ASMSpec4 => List()
      case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 => List()
      case _ : BasicdataSpec4 | _ : GendataSpec5 | _ : RuleSpec5 => List()
      case _ : ReducedDataASMSpec | _ : DataASMSpec7 | _ : DataASMRenamingSpec => this.axiomlist
      case _ : ComplexSpec4 | _ : AutomatonRefinement2 => this.axiomlist
      case a : AutomatonSpec9 => {
        val top_subspecs = Primitive.fsts(a.intern_sub_specs)
        val namedaxioms = Primitive.detunionmap((x : Spec) => x.top_namedaxiomsgenaxioms._1, top_subspecs)
        namedaxioms
      }
      case _ : AutomatonProofs => List()
    }
  
  def top_namedaxioms : List[Theorem] = {val (axthms, genaxs) = top_namedaxiomsgenaxioms
			       axthms:::genaxs}

  def top_axioms : List[Seq] = {val (useraxioms, genaxioms) = top_namedaxiomsgenaxioms
		 (useraxioms:::genaxioms) map (_.theoremseq)}

  /**
   * Refinement specs contribute only their theorems, and structuring specs contribute nothing.
   */
  def top_axiomsandtheorems : List[Theorem] = this match {
    case _ : InstantiatedSpec5 => List()
    case _ : DataASMSpec7 => this.axiomlist:::this.theoremlist
    case _ : DataASMReductionSpec6 => List()
    case _ : DataASMRefinementSpec6 => this.theoremlist
    case _ : ReducedDataASMSpec |  _ : DataASMRenamingSpec => List()
    case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : ComplexSpec4 | _ : GenSpec4 => this.axiomlist:::this.theoremlist
    case _ : AutomatonSpec9 | _ : AutomatonRefinement2 => this.axiomlist:::this.theoremlist
    case _ : AutomatonProofs => List()
    case _ : ActualizedSpec5 | _ : RenamedSpec5 | _ : ASMSpec4 | _ : RuleSpec5 | _ : BasicdataSpec4 | _ : GendataSpec5 => List()
  }

  def top_prds : List[Op] = this match {
    case x : BasicSpec3 => x.signature.prdlist
    case x : EnrichedSpec4 => x.signature.prdlist
    case _ : RenamedSpec5 | _ : ActualizedSpec5 | _ : InstantiatedSpec5 => List()
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec => List()
    case x : GenSpec4 => x.signature.prdlist
    case _ : RuleSpec5 => Primitive.fsts(this.ruleopcommentlist)
    case x : BasicdataSpec4 => this.lessprdlist:::this.testprds_of_dataspec
    case x : GendataSpec5 => this.lessprdlist:::this.testprds_of_dataspec
    // A complex spec combines its datasort predicates with the predicates of its explicit
    // signature.
    case x : ComplexSpec4 => this.lessprdlist:::this.testprds_of_dataspec:::x.signature.prdlist
    case x : ASMSpec4  => x.signature.prdlist
    case x : DataASMSpec7 => x.signature.prdlist
    // Internal sub-specs' predicates are merged by reference so an operation shared by several
    // sub-specs appears once; the same pattern recurs for functions, constants, partial operations
    // and sorts.
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      Primitive.detunionmap_eq((x : Spec) => x.top_prds, top_subspecs)
    }
    case _ : AutomatonRefinement2 => this.signature.prdlist
    case _ : AutomatonProofs => List()
  }

  def top_fcts : List[Op] = this match {
    case x : BasicSpec3 => x.signature.fctlist
    case x : EnrichedSpec4 => x.signature.fctlist
    case _ : RenamedSpec5 | _ : ActualizedSpec5 | _: InstantiatedSpec5 => List()
    case _ : RuleSpec5 => List()
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec =>  List()
    case x : GenSpec4 => x.signature.fctlist
    // Data specs report their size functions plus the constructor and total-selector functions.
    case x : BasicdataSpec4 => this.sizefctlist:::this.fcts_of_dataspec
    case x : GendataSpec5 => this.sizefctlist:::this.fcts_of_dataspec
    case x : ComplexSpec4 => this.sizefctlist:::this.fcts_of_dataspec:::x.signature.fctlist
    case x : ASMSpec4  => x.signature.fctlist
    case x : DataASMSpec7 => x.signature.fctlist
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      Primitive.detunionmap_eq((x : Spec) => x.top_fcts, top_subspecs)
    }
    case _ : AutomatonRefinement2 => this.signature.fctlist
    case _ : AutomatonProofs => List()
  }

  def top_consts : List[Op] = this match {
    case x : BasicSpec3 => x.signature.constlist
    case x : EnrichedSpec4 => x.signature.constlist
    case _ : RenamedSpec5 | _ : ActualizedSpec5  | _ : RuleSpec5 | _: InstantiatedSpec5  => List()
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6  | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec =>  List()
    case x : GenSpec4 => x.signature.constlist
    case x : BasicdataSpec4 => this.consts_of_dataspec
    case x : GendataSpec5 => this.consts_of_dataspec
    case x : ComplexSpec4 => this.consts_of_dataspec:::x.signature.constlist
    case x : ASMSpec4  => x.signature.constlist
    case x : DataASMSpec7 => x.signature.constlist
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      Primitive.detunionmap_eq((x : Spec) => x.top_consts, top_subspecs)
    }
    case _ : AutomatonRefinement2 => this.signature.constlist
    case _ : AutomatonProofs => List()
  }

  def top_pops : List[Op] = this match{ 
    case x : BasicSpec3 => x.signature.poplist
    case x : EnrichedSpec4 => x.signature.poplist
    case _ : RenamedSpec5 | _ : ActualizedSpec5 | _ : RuleSpec5 | _: InstantiatedSpec5 => List()
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6  | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec =>  List()
    case x : GenSpec4 => x.signature.poplist
    case x : BasicdataSpec4 => this.pops_of_dataspec
    case x : GendataSpec5 => this.pops_of_dataspec
    case x : ComplexSpec4 => this.pops_of_dataspec:::x.signature.poplist
    case x : ASMSpec4 => x.signature.poplist
    case x : DataASMSpec7 => x.signature.poplist
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      Primitive.detunionmap_eq((x : Spec) => x.top_pops, top_subspecs)
    }
    case _ : AutomatonRefinement2 => this.signature.poplist
    case _ : AutomatonProofs => List()
  }

  def top_sorts : List[TyCo] = this match {
    case x : BasicSpec3 => x.signature.sortlist
    case x : EnrichedSpec4 => x.signature.sortlist
    case _ : RenamedSpec5 | _ : ActualizedSpec5 | _ : RuleSpec5 | _: InstantiatedSpec5 => List()
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec => List()
    case x : GenSpec4 => x.signature.sortlist
    // Data specs' sorts are the type constructors of their datasorts, in declaration order.
    case x : BasicdataSpec4 => (this.datasortdeflist map (x => x.polysort.tyco))
    case x : GendataSpec5 => (this.datasortdeflist map (x => x.polysort.tyco))
    case x : ComplexSpec4 => (this.datasortdeflist map (x => x.polysort.tyco)):::x.signature.sortlist
    case x : ASMSpec4 => x.signature.sortlist
    case x : DataASMSpec7 => x.signature.sortlist
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      Primitive.detunionmap_eq((x : Spec) => x.top_sorts, top_subspecs)
    }
    case _ : AutomatonRefinement2 => this.signature.sortlist
    case _ : AutomatonProofs => List()
  }

  /**
   * For data specs the signature is assembled rather than stored. Data functions whose operation
   * is a predicate (prdp) are moved to the predicates. The variables are the spec variables plus
   * all variables free in generated axioms. A complex spec then unites this with its explicit
   * signature. Refinement and reduction specs contribute only their commented variables.
   */
  def top_signature : Signature = this match {
    case x : BasicSpec3 => x.signature
    case x : EnrichedSpec4 => x.signature
    case _ : RenamedSpec5 | _ : ActualizedSpec5  | _: InstantiatedSpec5  =>  Signature.empty_signature
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 | _ : ReducedDataASMSpec  => Signature(List(), List(), List(), this.varcommentlist map (_._1), List())
    case _ : DataASMRenamingSpec =>  Signature.empty_signature
    case x : RuleSpec5 => 
	SigConstrs.mksignature(List(), Primitive.fsts(this.ruleopcommentlist), List(), Primitive.fsts(this.varcommentlist), List())
    case x : GenSpec4 => x.signature
    case x : ASMSpec4 => x.signature
    case x : DataASMSpec7 => x.signature
    case _ : BasicdataSpec4 | _ : GendataSpec5 | _ : ComplexSpec4 => 
      {
      val fct_ops = this.sizefctlist:::this.fcts_of_dataspec
      val prd_ops  = this.lessprdlist:::this.testprds_of_dataspec
      val (real_fcts, real_prds) = (fct_ops filterNot (_.prdp), prd_ops:::(fct_ops filter (_.prdp)))
      val real_pops = this.pops_of_dataspec
      val datasig = SigConstrs.mksignature((this.datasortdeflist map (x => x.polysort.tyco)),
					    this.consts_of_dataspec:::real_fcts:::real_prds,
					    List(),
					    Primitive.detunion_eq(this.specvarlist, (List[Xov]() /: (this.genaxiomlist map (_.theoremseq)))((vs, seq) => Primitive.detunion_eq(vs, seq.free))), real_pops)
      if (this.complexspecp) datasig.signature_union(this.signature) else datasig
      }
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      (Signature.empty_signature /: top_subspecs)((x,y) => x.signature_union(y.top_signature))
    }
    case _ : AutomatonRefinement2 => this.signature
    case _ : AutomatonProofs => Signature.empty_signature
  }

  // The commented counterpart of top_signature. Partial selector pairs go into the last slot and
  // total ones join the size functions. Variables free in generated axioms but missing from
  // varcommentlist are added with an empty comment.
  def top_csignature : Csignature = this match {
    case x : BasicSpec3 => x.csignature
    case x : EnrichedSpec4 => x.csignature
    case _ : RenamedSpec5 | _ : ActualizedSpec5  | _: InstantiatedSpec5  => Csignature.empty_csignature
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 | _ : ReducedDataASMSpec  => Csignature(List(), List(), List(), this.varcommentlist, List())
    case _ : DataASMRenamingSpec =>  Csignature.empty_csignature
    case x : GenSpec4 => x.csignature
    case x : RuleSpec5 => 
	Csignature(List(), this.ruleopcommentlist, List(), this.varcommentlist, List())
    case _ : BasicdataSpec4 | _ : GendataSpec5 | _ : ComplexSpec4 => {
      val fct_ops0 = this.fctcomments_of_dataspec
      val fct_pops0 = fct_ops0 filter (_._1.partialopp)
      val fct_ops = this.sizefctcommentlist:::(fct_ops0 filter (_._1.totalopp))
      val prd_ops = this.lessprdcommentlist:::this.testprdcomments_of_dataspec
      val (pvs, vcs) = (Primitive.fsts(this.varcommentlist), this.varcommentlist)
      val allvars = (List[Xov]() /: (this.genaxiomlist map (_.theoremseq)))((vs, seq) => Primitive.detunion_eq(vs, seq.free))
      val restvars = Primitive.detdifference_eq(allvars, pvs)
      val com_vars = vcs:::(restvars map (_ -> ""))
      val datasig = SigConstrs.mkcsignature((this.datasortdeflist map (x => (x.polysort.tyco, x.datasortcomment))),
					    this.constcomments_of_dataspec:::fct_ops:::prd_ops,
					    List(),
					    com_vars, fct_pops0)
      if (this.complexspecp) datasig.csignature_union(this.csignature) else datasig
      }
    case x : ASMSpec4 => x.csignature
    case x : DataASMSpec7 => x.csignature
    case a : AutomatonSpec9 => {
      val top_subspecs = Primitive.fsts(a.intern_sub_specs)
      (Csignature.empty_csignature /: top_subspecs)((x,y) => x.csignature_union(y.top_csignature))
    }
    case _ : AutomatonRefinement2 => this.csignature
    case _ : AutomatonProofs => Csignature.empty_csignature
  } 

  // Partial operations are not included.
  def top_ops : List[Op] = this.top_fcts:::this.top_prds:::this.top_consts

  def top_currentsig : Currentsig = this.top_signature.toCurrentsig

  // Each sub-spec is given the alias a-spec before formatting, so the line count covers this
  // spec's own text rather than every sub-spec printed in full. Prettyprint.alias() is called only
  // after the lines are counted.
  def top_spec_lines =
  {
    val subs = this.sub_specs
    val als : List[String]= ListFct.mk_list(subs.length, "a-spec")
    Prettyprint.alias_loop(subs, als)
    val str = Prettyprint.lformat("~A" ,this)
    val len = MoreStringFct.number_of_lines(str)
    Prettyprint.alias()
    len
  }

  def top_cgens : List[Cgen] = this match {
      // A data spec's only generator is named "gen"; several are each named "gen-" plus the ASCII form of their first sort.
      case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : GenSpec4 | _ : AutomatonRefinement2 => cgenlist
      // Two data generators over sorts list and tree become gen-list and gen-tree, while a single
      // one is just gen.
      case _ : BasicdataSpec4 | _ : GendataSpec5 => {
	val gens = this.genlist
	if (gens.length==1) List(Cgen("gen", gens.head, ""))
	else gens map (a_gen => Cgen("gen-" + MoreStringFct.opname_to_ascii(a_gen.gensortlist.head.tyco.tycosym.name), a_gen, ""))
      }
      // The datasort generator is taken as the head of genlist and put in front of the explicit
      // generators, named after its first sort. It is named just gen when there are no explicit
      // ones.
      case _ : ComplexSpec4 => {
	val cgens = this.cgenlist
	if (!this.datasortdeflist.isEmpty) {
	  val dsgen = this.genlist.head
	  if (!cgens.isEmpty) Cgen("gen-" + MoreStringFct.opname_to_ascii(dsgen.gensortlist.head.tyco.tycosym.name), dsgen, "")::cgens
	  else List(Cgen("gen", dsgen, ""))
	} 
	else cgens
      }
      case _ : RuleSpec5 | _ : ActualizedSpec5 | _ : RenamedSpec5 | _ : ASMSpec4 | _ : InstantiatedSpec5 => List()
      case _ :  DataASMRefinementSpec6 | _ :  DataASMReductionSpec6 | _ : DataASMSpec7 | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec => List()
      case a : AutomatonSpec9 => {
	val top_subspecs = Primitive.fsts(a.intern_sub_specs)
	// Generators from several internal sub-specs are renamed by first sort so their names differ
	// when those sorts do.
	SpecFct.mk_unique_cgens(Primitive.detunionmap((x : Spec) => x.top_cgens, top_subspecs))
      }
      case _ : AutomatonProofs => List()
  }

  def top_nondataspecgens : Option[List[Gen]] = this match {
    case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : GenSpec4 | _ : AutomatonRefinement2 | _ : ComplexSpec4 | _ : AutomatonSpec9 =>
      // An empty generator list gives None, never Some(Nil).
      if (this.cgenlist.isEmpty) None else Some (this.cgenlist map (_.gen))
    case _ : BasicdataSpec4 | _ : GendataSpec5 | _ : AutomatonProofs  => None
    case _ : RuleSpec5 | _ : ActualizedSpec5 | _ : RenamedSpec5 | _ : ASMSpec4 | _ : InstantiatedSpec5 =>  None
    case _ : DataASMRefinementSpec6 | _ : DataASMReductionSpec6 | _ : DataASMSpec7 | _ : ReducedDataASMSpec | _ : DataASMRenamingSpec => None
  }   
  
  def top_decls : List[Anydeclaration] = this match {
    case _ : BasicSpec3 | _ : GenSpec4 | _ : EnrichedSpec4 | _ : ASMSpec4 | _ : DataASMSpec7 | _ : ComplexSpec4 | _ : AutomatonSpec9 => this.decllist
    case s : ReducedDataASMSpec => s.reduceddataasm.decllist
    case _ : ActualizedSpec5 | _ : InstantiatedSpec5 | _ : DataASMReductionSpec6 | _ : AutomatonProofs =>  List()
    case _ : RenamedSpec5 | _ : RuleSpec5 | _ : BasicdataSpec4 | _ : GendataSpec5 => List()
    case s : DataASMRenamingSpec => s.renamedASM.decllist
    case _ : DataASMRefinementSpec6 => this.decllist
    case _ : AutomatonRefinement2 => List()
  }

  def top_namedlprds : List[(String, Op, String)] = if (this.basicdataspecp || this.gendataspecp || this.complexspecp)
    // Less predicates come with an empty name slot, since only operation and comment are known.
    this.lessprdcommentlist map {case (op, cmt) => ("", op, cmt)}
    else List()

  // Ranks the free variables of seq that can carry structural induction. Only variables of a
  // generated sort (or a tuple) qualify, using generators from all spec bases and base. No
  // candidate raises Basicfuns.fail, and a single one is returned directly.
  def structural_induction_vars_from_bases(seq: Seq, base: Lemmabase, spbases : List[Speclemmabase]) : List[Xov]=
  {
    val all_vars = seq.free
    val gens = (SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases:::base.get_all_gens_from_base);
    val goo_vars = Primitive.fsts(SpecFct.good_gen_vars(all_vars, gens));
    val pref_sos = top_sorts map (_.toPolysort);
    if (goo_vars.isEmpty) throw Basicfuns.fail;
    if (goo_vars.length==1) return goo_vars;
    // several candidates: prefer variables not occurring under a constructor, then those of this spec's sorts
    val all_terms = ( List[Expr]() /: (seq.ant:::seq.suc))((ts,phi) => if (phi.plfmap) Primitive.detunion(ts, phi.terms_of_expr(false,false)) else ts);
    val pos_terms = all_terms filterNot (x => Primitive.disjoint_eq(x.vars, goo_vars));
    val constrs = (List[NumOp]() /: gens)((x,y) => Primitive.detunion_eq(x, y.genconstlist:::y.genfctlist));
    // Variables under a constructor application go last. The rest are ordered with those of this
    // spec's top sorts first, so x:nat of this spec with l:list under cons yields List(x, l).
    val (rest_vars, pos_vars) = goo_vars partition (x => SpecFct.constructor_var(x, pos_terms, constrs));
    val (def_vars1, def_vars2) = pos_vars partition (x => (pref_sos contains x.typ));
    val res_vars = def_vars1:::def_vars2:::rest_vars;
    if (res_vars.isEmpty) throw Basicfuns.fail;
    res_vars
  }

  // Each symbol kind is the spec's full set minus what its direct sub-specs already have.
  // Variables are not reduced. The tuple order is sorts, constants, functions, predicates,
  // variables, procedures, partial functions, partial predicates.
  def top_spec_symbols : Tuple8[List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc], List[Op], List[Op]]  = 
    {
      val su_specs = sub_specs
      val all_sorts = specsorts
      // Constants are split off first, and the remainder is split into functions and predicates by
      // fctp.
      val (all_consts,allrest) = specops partition (_.constp);
      val (all_fcts, all_prds) = allrest partition (_.fctp);
      val all_vars = specvars
      val all_procs = specprocs
      val (all_pfcts,all_pprds) = specpops partition (_.pfctp);
      val su_sorts = Primitive.detunionmap_eq((x : Spec) => x.specsorts, su_specs);
      val su_ops = Primitive.detunionmap_eq((x : Spec) => x.specops, su_specs);
      val (su_consts,surest) = su_ops partition (_.constp);
      val (su_fcts, su_prds) = surest partition (_.fctp);
      val su_procs = Primitive.detunionmap_eq((x : Spec) => x.specprocs, su_specs);
      val su_pops = Primitive.detunionmap_eq((x : Spec) => x.specpops, su_specs)
      val (su_pfcts, su_pprds) = su_pops partition (_.pfctp)
      (Primitive.detdifference_eq(all_sorts, su_sorts), Primitive.detdifference_eq(all_consts, su_consts),
       Primitive.detdifference_eq(all_fcts, su_fcts), Primitive.detdifference_eq(all_prds, su_prds),
       all_vars, Primitive.detdifference_eq(all_procs, su_procs),
       Primitive.detdifference_eq(all_pfcts, su_pfcts), Primitive.detdifference_eq(all_pprds, su_pprds))
    }
   
  // Functions of all generators of the spec, concatenated generator by generator.
  def specgenfcts : List[Op] = Primitive.FlatMap((x : Gen) => x.genfctlist, specgens)
   
  // The answer comes from is_wellfounded_prd, checked against the given well-founded predicates
  // and this spec's top axioms.
  def check_less_pred_axioms[A](the_prd : Op, base : A, wfprds: List[Op]) : Boolean = {
    the_prd.is_wellfounded_prd(wfprds, this, this.top_axioms)
  }
 
}
