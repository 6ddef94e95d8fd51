/*
 * Generates proof obligations and the theorems that go with them for specifications and modules.
 * For an instantiated specification, each named parameter axiom is pushed through the mapping,
 * copies of actual axioms are dropped, and the rest are flattened into uniquely named theorems,
 * followed by termination, existence, congruence, uniformity, declaration and Noetherian
 * conditions. A dispatch over specification kinds sorts theorems into obligations, theorems to
 * prove and theorems taken as given. Most generators work the same way: build a sequent in the
 * generic signature, map it, and add a "-M<n>" suffix when the mapping yields several sequents. A
 * module's conditions and declarations are finally written to a fresh lemma base.
 */
package kiv.module

import kiv.expr.{All, Ap, Diae, Ex, ExceptionSpecification, Expr, ExprConstrs, Exprfuns, FormulaPattern, NumOp, Op, TyAp, TyCo, Type, Varprogexpr, Xov}
import kiv.expr.FormulaPattern.Eq
import kiv.expr.FormulaFct.mkrawconjunction
import kiv.expr.Type.mkfuntype
import kiv.expr.Variables.get_new_var_for_type
import kiv.fileio.Directory
import kiv.gui.DialogFct
import kiv.lemmabase.{AddLemma, Axiomlemma, Lemmabase, Lemmainfo0, Obligationlemma, Speclemmabasefct, Userlemma}
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Anydeclaration, Apl, Call, Procdecl}
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.signature.{Currentsig, DefNewSig, GlobalSig, Signature}
import kiv.spec.{ASMSpec4, ActualizedSpec5, ApplyMapping, AutomatonProofs, AutomatonRefinement2, AutomatonSpec9, BasicSpec3, BasicdataSpec4, ComplexSpec4, DataASMReductionSpec6, DataASMRefinementSpec6, DataASMRenamingSpec, DataASMSpec7, DerivedTheorem, EnrGenspecConstrs, EnrichedSpec4, Gen, GenSpec4, GendataSpec5, InstantiatedSpec5, MappedSort, Mapping, ReducedDataASMSpec, RenamedSpec5, RuleSpec5, Sigmap, Spec, Theorem}
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail, print_info}
import kiv.util.ListFct.mapremove2
import kiv.util.MoreStringFct.{string_to_asciistring, sym_name}
import kiv.util.Primitive
import kiv.util.Primitive._
import kiv.util.StringFct.{concat, princ_num_to_string}

import scala.annotation.tailrec

/**
 * Holds no state of its own; the signature context comes from GlobalSig.withCurrentSig around the
 * steps that build formulas, and from per-condition Sigmap copies.
 */
object GenerateConditions {

  /**
   * One named specification axiom with its instantiation groups; flatten_vcs_specaxbases takes a
   * list of these.
   */
  case class Specthmbase(specaxname:String, /*Name in der Spezifikation*/
                         specaxinstaxs: List[Instthmbase]) /*Instanzen der Spezifikation*/
  /**
   * One instantiation group: its name and the theorems produced for it, which are the candidate
   * verification conditions.
   */
  case class Instthmbase(instaxname: String,
                         instaxaxioms: List[Theorem])

  //flatten list of vcs according to the specaxiom base / instaxioms base structure
  @tailrec
  def flatten_vcs_specaxbases_h(
  resvcs : List[Theorem],  /*data structure resulting verification conditions*/
  resvcnames: List[String], /*names of resulting verification conditions*/
  specaxna : String,
  instaxna: String, /* current spec axiom and instantiation axiom*/
  vcs: List[Theorem], /*current vcs of instantiation axiom*/
  onlyinstbasep: Boolean, /*whether only one instantiation axiom existing in this specification*/
  restinstaxbases : List[Instthmbase], /*remaining to-be-processed instantiation axoims*/
  restspecaxbases : List[Specthmbase]/*remaining to-be-processed spec axioms*/) : List[Theorem]
  =
  // A loop over three levels: it empties the current vcs, then pulls the next instantiation group,
  // then the next spec axiom. Results are prepended, so the output is in reverse order of
  // processing.
  if(vcs.isEmpty)
    if(restinstaxbases.isEmpty)
      // Runs once all input is used up. Because names are only prefixed once (see below), a clash
      // can still remain, and this final check reports it instead of returning.
      if(restspecaxbases.isEmpty){
        val dups = get_duplicates(resvcnames)
        if(!(dups.isEmpty))
          print_error_anyfail(lformat("Duplicate names ~A in flatten-vcs-specaxbases", dups))
        else resvcs
      }
      else{ //restspecaxbases not empty-> process further spec axioms
        // Precondition: every Specthmbase needs at least one instantiation group, or head fails
        // here.
        val specaxbase = restspecaxbases.head
        val instaxbases = specaxbase.specaxinstaxs
        // The spec axiom's name is kept as specaxna and later serves as a second prefix when a
        // name clashes.
        val instaxbase = instaxbases.head
        flatten_vcs_specaxbases_h(
          resvcs,
          resvcnames,
          specaxbase.specaxname /*specaxna*/,
          instaxbase.instaxname /*instaxna*/,
          instaxbase.instaxaxioms /*vcs*/,
          (1==instaxbases.length)/*onlyinstbasep*/,
          instaxbases.tail /*restinstaxbases*/ ,
          restspecaxbases.tail /*restspecaxbases*/ )
      }
    else //restinstaxbases not empty -> next vcs of this specaxiom
    // Switches to the next instantiation group of the same spec axiom; onlyinstbasep stays as set
    // for this spec axiom.
    flatten_vcs_specaxbases_h(
      resvcs,
      resvcnames,
      specaxna,
      restinstaxbases.head.instaxname /*instaxna*/,
      restinstaxbases.head.instaxaxioms,
      onlyinstbasep,
      restinstaxbases.tail,
      restspecaxbases)
  else{//vcs is not empty
    // Naming example: with groups "I1" and "I2", theorem "ax" of "I1" becomes "I1-ax"; if "I1-ax"
    // is already taken under spec axiom "S", it becomes "S-I1-ax". With a single group it stays
    // "ax".
    val (vc, thm) = (vcs.head, vcs.head.theoremseq)
    val vcna0 = //multiple instaxs -> prefix with instaxna
      if(onlyinstbasep) vc.theoremname
      else lformat("~A-~A", instaxna, vc.theoremname)
    val vcna = //to avoid duplicates in vcna, use specaxna as prefix
      if(resvcnames.contains(vcna0)) lformat("~A-~A", specaxna, vcna0) else vcna0
    // The new theorem keeps the name, sequent and comment and sets its third field to Nil.
    val newvc = new Theorem(vcna, thm, Nil, vc.theoremcomment) //only keep theoremseq, ignore rest

    //check if there is already a vc with the same theoremseq in resvcs: remove copies from vcs
    if(resvcs.exists((x:Theorem) => x.theoremseq==thm)){
      print_info("Warning:",
        lformat("Ignoring verification condition~%~A~%~\n" +
          "                                        The VC would be named ~A and is a duplicate of VC with name ~A.~%~\n" +
          "                                        Typically this warning originates from having the same axiom in two specifications.~%~%",
          vc.theoremseq, vcna, find((x:Theorem) => x.theoremseq==thm, resvcs).theoremname))
      // The skipped VC's name is not recorded, so it cannot cause later prefixing.
      flatten_vcs_specaxbases_h(resvcs, resvcnames, specaxna, instaxna, vcs.tail, onlyinstbasep, restinstaxbases, restspecaxbases)
    }
    else flatten_vcs_specaxbases_h((newvc::resvcs), (vcna::resvcnames), specaxna, instaxna, vcs.tail, onlyinstbasep, restinstaxbases, restspecaxbases)
  }

  /**
   * Starts with empty vcs and empty instantiation groups, so the first step loads the first spec
   * axiom. The initial "" names and true flag are overwritten before any VC is named.
   */
  def flatten_vcs_specaxbases(specaxbases: List[Specthmbase]) =
    flatten_vcs_specaxbases_h(Nil, Nil, "", "", Nil, true, Nil, specaxbases)

  /**
   * Builds the full condition list for an instantiated specification. The export conditions come
   * from parameter axioms mapped into the actual specification, and the other condition groups are
   * taken from fields already stored on the spec.
   */
  def generate_conditions_instantiatedspec(the_spec: InstantiatedSpec5, dvg : Devgraph): List[Theorem] = {
    val (mapp, paramspeclist, genspec, actualspeclist) =
      (the_spec.mapping, the_spec.parameterspeclist, the_spec.parameterizedspec,
        the_spec.actualspeclist)
    // Without parameter specifications, named axioms are looked up under the generic
    // specification's own name.
    val parameterspecnames =
      if(the_spec.parameterspeclist.isEmpty)
        List(genspec.specname)
      else
        the_spec.parameterspeclist.map((x:Spec) => x.specname)
    val specaxbases = Speclemmabasefct.namedspecaxioms(parameterspecnames, dvg)

    // Several actual specifications are combined into one union spec, whose axioms and variables
    // act as the single target.
    val aspec =
      if (actualspeclist.length == 1) actualspeclist.head
      else EnrGenspecConstrs.mk_unionspec("", actualspeclist, "",true)
    val autospecs = EnrGenspecConstrs.mkunionspec("", the_spec.actualspeclist, "",false)
    val actualspecaxioms = aspec.specaxioms

    // Runs under the actual signature. Every named axiom of every instantiation group is mapped,
    // and any result that is already an actual axiom, exactly or up to renaming, is left out.
    val specax_conditions =
      GlobalSig.withCurrentSig(
        aspec.specsignature,
        mapremove((specaxbase:Speclemmabasefct.Specaxbase) => {
          val newinstaxbases = mapremove((instaxbase:Speclemmabasefct.Instaxbase) => {
            //for each instantiation axiom:
            //collect all vcs for named spec axioms that are not identical to named spec axioms
            val allvcs = FlatMap((name_ax:(String, Seq)) => {
              val vcs =
                name_ax._2.apply_mapping_proofobl(mapp, genspec.specvars, aspec.specvars)

              // A single mapped sequent keeps the axiom's name. The printed unmapped sequent
              // becomes the theorem comment.
              if (vcs.length == 1) {
                val vc = vcs.head
                if (actualspecaxioms.contains(vc)) {
                  Nil
                } else {
                  if (actualspecaxioms.exists((ax: Seq) => ax.equal_mod_renaming(vc))) {
                    //sufficient to prevent pairs of duplicates wrt renaming
                    Nil
                  } else
                    List(new Theorem(name_ax._1, vcs.head, Nil, lformat("~A", name_ax._2)))
                }
              }
              else {
                // Several mapped sequents get numbered names with a two-digit index below ten:
                // axiom "ax" with three results gives "ax-M01", "ax-M02", "ax-M03"; the tenth is
                // "ax-M10". Unlike the single case, only exact membership in the actual axioms is
                // tested here.
                mapremove2((vc: Seq, n: Int) =>
                              if (actualspecaxioms.contains(vc)) {
                                fail
                              } else
                                new Theorem(concat(List(name_ax._1, "-M", if (n < 10) "0" else "", princ_num_to_string(n))),
                                            vc, Nil, lformat("~A", name_ax._2)),
                  vcs, List.range(1, vcs.length + 1))
              }
            }, instaxbase.instaxaxioms)
            // Per the mapremove pattern, failing here leaves the whole group out of the result.
            if(allvcs.isEmpty)
              fail //remove this instantiation if all proofobls are subsumed by the actual specification
            else
              Instthmbase(instaxbase.instaxname, allvcs)
          }, specaxbase.specaxinstaxs)
          // Likewise, a spec axiom whose groups were all dropped disappears.
          if (newinstaxbases.isEmpty)
            fail
          else
            Specthmbase(specaxbase.specaxname, newinstaxbases)
        }, specaxbases))

    // Flattening names the VCs uniquely and removes exact duplicate sequents.
    val all_export_conds = flatten_vcs_specaxbases(specax_conditions)

    //another filter, as the flattening might have brought together identical verification conditions.

    val export_conds = {
      // Equality up to renaming is checked again after flattening, because flattening only
      // compares sequents exactly.
      val aaxioms = aspec.specaxioms
      all_export_conds.filterNot((ec: Theorem) => aaxioms.exists((ax: Seq) => ax.equal_mod_renaming(ec.theoremseq)))
    }

    // Fixes the order of the returned groups: termination, existence, congruence, export,
    // uniformity, declaration, Noetherian.
    the_spec.termination_conditions ::: the_spec.existence_conditions ::: the_spec.congruence_conditions :::
      export_conds ::: the_spec.uniform_conditions ::: the_spec.decl_conditions ::: the_spec.noethpred_conditions
  }

  /**
   * Returns obligations (Obligationlemma), theorems still to prove (Userlemma) and theorems
   * accepted without proof (Axiomlemma, some with derivedfrom set), chosen by the specification's
   * kind.
   */
  def generate_conditions_spec(spec_name: String, dvg : Devgraph): (List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0]) = {
    // specspec.get throws if the development graph entry has no specification.
    val (dev_spec,()) = (dvg.devget_spec(spec_name),())
    val the_spec : Spec = dev_spec.specspec.get

    the_spec match { //liefert: obligations, theoremstobeproved, theorems
      case instantiatedspec : InstantiatedSpec5 =>
        (generate_conditions_instantiatedspec(instantiatedspec, dvg).map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Obligationlemma)), Nil, Nil)
      // Generated theorems are added after the user theorems. Derived theorems keep their own
      // derivedfrom lists.
      case d: DataASMSpec7 =>
        (the_spec.obligations.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Obligationlemma)),
          the_spec.theoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma)) ++ the_spec.gentheoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma)),
          the_spec.derivedtheoremlist.map((x:DerivedTheorem) => AddLemma.create_new_theo_linfo(x.theorem, Axiomlemma).copy(derivedfrom = x.derivedfrom)))
      // Like a data ASM, but nothing is derived.
      case d: DataASMRefinementSpec6 =>
        (the_spec.obligations.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Obligationlemma)),
          the_spec.theoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma)) ++ the_spec.gentheoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma)),
          Nil)
      // Only obligations; no user or derived theorems.
      case _ : DataASMReductionSpec6 =>
        val obligations = the_spec.obligations.map((x:Theorem) =>
              AddLemma.create_new_theo_linfo(x, Obligationlemma))
        (obligations, Nil, Nil)
      // Everything is read from the reduced ASM held inside, not from this spec's own fields.
      case asmReductionSpec : ReducedDataASMSpec =>
        val obligations = asmReductionSpec.reduceddataasm.obligations.map((x:Theorem) =>
          AddLemma.create_new_theo_linfo(x, Obligationlemma))
        val theorems =
          asmReductionSpec.reduceddataasm.gentheoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma))
        val derivedTheorems =
          asmReductionSpec.reduceddataasm.derivedtheoremlist.map((x:DerivedTheorem) =>
            AddLemma.create_new_theo_linfo(x.theorem, Axiomlemma).copy(derivedfrom = x.derivedfrom))
        (obligations, theorems, derivedTheorems)
      // Obligations, generated theorems, generated axioms and derived theorems of the renamed ASM
      // are pooled and enter as given theorems, with nothing to prove.
      case abstractionSpec : DataASMRenamingSpec =>
        val potentialContracts = abstractionSpec.renamedASM.obligations ++
                                 abstractionSpec.renamedASM.gentheoremlist ++
                                 abstractionSpec.renamedASM.genaxiomlist ++
                                 abstractionSpec.renamedASM.derivedtheoremlist.map((x:DerivedTheorem) => x.theorem)
        // only DL and RG contracts are kept
        val contractTheorems = potentialContracts.filter((thm:Theorem) => thm.isDLContract || thm.isRGContract)
        (Nil, Nil, contractTheorems.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Axiomlemma)))
      // These kinds add no lemmas.
      case _ : ActualizedSpec5 | _ : RenamedSpec5 | _ : ASMSpec4 | _ : RuleSpec5
           | _ : BasicdataSpec4 | _ : GendataSpec5 =>
        (Nil, Nil, Nil)
      // Only the user theorem list has to be proved.
      case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : ComplexSpec4 | _ : GenSpec4 =>
        val theoremstobeproved = the_spec.theoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma))
        (Nil, theoremstobeproved, Nil)
      case _ : AutomatonSpec9 =>
        val theoremstobeproved = the_spec.theoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma))
        (Nil, theoremstobeproved, Nil)
      // The base spec must be an AutomatonSpec9, or the cast throws a ClassCastException. Every
      // theorem derived from obligations records the names of all obligations as its source.
      case proofs : AutomatonProofs =>
        val autspec0 = proofs.basespec
        val theoremlist = proofs.theoremlist
        val autspec = autspec0.asInstanceOf[AutomatonSpec9]
        val obls = autspec.obligations
        val oblnames = obls.map(_.theoremname)
        (obls.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Obligationlemma)),
          theoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma)),
          autspec.theoremsfromobligations.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Axiomlemma).copy(derivedfrom = oblnames))
        )
      // Same scheme as AutomatonProofs, but reads the refinement's own obligations and derived
      // theorems.
      case refinement : AutomatonRefinement2 =>
        val oblnames = the_spec.obligations.map((x:Theorem) => x.theoremname)
        (the_spec.obligations.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Obligationlemma)),
          the_spec.theoremlist.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Userlemma)),
          refinement.theoremsfromobligations.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Axiomlemma).copy(derivedfrom = oblnames)))
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  // uniformity conditions: the induction axiom of each generator clause, mapped to the actual specification,
  // unless a stronger actual generator clause exists
  def generate_uniform_conditions(mapping : Mapping, genspecsig : Signature,
                                  actvars: List[Xov], gens:List[Gen], agens:List[Gen]) = {
    // Returns a pair: the uniformity theorems, and the new predicate variables translated through
    // the mapping's variable map and concatenated across generators.
    val genvars = genspecsig.varlist

    // Generator clauses already implied by a stronger actual clause produce no condition.
    val gens0 = gens.filterNot((gen: Gen) => exists_stronger_gen(gen, agens, mapping))

    val gen_predvs_list =
      gens0.map((gen: Gen) => {
        val (indax1, newpredvs1) =
          // The induction axiom is built in the generic signature so that fresh predicate
          // variables belong to it.
          GlobalSig.withCurrentSig(
            genspecsig,
            ext_generate_induction_axiom(gen, genvars))
        // The name uses the first sort of the clause: a clause for nat gives "Uniform-nat", or
        // "Uniform-nat-M1", "Uniform-nat-M2" without zero padding.
        val symna = sym_name(gen.gensortlist.head.tyco.sortsym)
        // The extended mapping also returns hmap1, which translates the fresh predicate variables
        // below.
        val (seqs1, hmap1) = indax1.apply_mapping_seq_ext(mapping, genvars, actvars, true)
        ((seqs1.length == 1) match {
          case true =>
            List(new Theorem("Uniform-" + symna, seqs1.head, Nil, ""))
          case false =>
            Primitive.Map2((sq: Seq, no: Int) =>
              new Theorem(lformat("Uniform-~A-M~A", symna, no), sq, Nil, ""),
              seqs1,
              List.range(1, seqs1.length + 1))
        },
          FlatMap((x: Xov) => x.ap_hmap_xov(hmap1),
            newpredvs1))
      })

    (FlatMap((x: (List[Theorem], List[Xov])) => x._1,
      gen_predvs_list) :
      List[Theorem],
      gen_predvs_list.map((x: (List[Theorem], List[Xov])) => x._2).
        foldLeft(List[Xov]())((li1: List[Xov], li2: List[Xov]) => append(li1, li2)))
  }

  /**
   * Decides whether the mapped clause is implied by some actual clause. Any mapping that cannot be
   * expressed as a plain clause gives false.
   */
  def exists_stronger_gen(gen : Gen, agens : List[Gen], mapping: Mapping): Boolean = {
    // Sorts mapped with a restriction or equality disqualify the clause.
    if(!gen.gensortlist.forall((x:Type) => x.mappedToSortsWithoutRestrEq(mapping.sortmap)))
      return false;
    val (soli, colifi, fcli) = (
      gen.gensortlist, gen.genconstlist, gen.genfctlist)

    val tylis :List[List[Type]] = soli.map((x:Type) => x.ap_hmap(mapping.sortmap))

    // Each generated sort must map to exactly one polymorphic sort.
    if(!tylis.forall((tyli:List[Type]) => tyli.head.polysortp && tyli.tail.isEmpty))
      return false

    // Unmapped operators map to themselves. Numeric constants that are not an Op are always kept
    // as themselves.
    val aconsts : List[List[Exprorproc]] = colifi.map((x:NumOp) => x match{case op:Op => mapping.opmap.getOrElse(op, List(new Isexpr(op.toInstOp)))
                                                  case _ => List(new Isexpr(x.toInstOp))})
    // Every constant and function must map to exactly one expression, and that expression must be
    // an instantiated operator, not a procedure or term.
    val singleconst = aconsts.forall((eorprocli:List[Exprorproc]) => eorprocli.length == 1 && eorprocli.head.isexprp && eorprocli.head.expr.instopp)
    val afcts : List[List[Exprorproc]] = fcli.map((op:Op) => mapping.opmap.getOrElse(op, List(new Isexpr(op.toInstOp))))
    val singlefct = afcts.forall((eorprocli:List[Exprorproc]) => eorprocli.length == 1 && eorprocli.head.isexprp && eorprocli.head.expr.instopp)
    if(!(singleconst && singlefct))
      return false

    // The translated clause keeps the freeness flag. It is stronger when some actual clause
    // satisfies is_weaker_gen against it.
    val mappedgen = new Gen(tylis.map((x:List[Type]) => x.head), aconsts.map((x:List[Exprorproc]) => x.head.expr.rawop), afcts.map((x:List[Exprorproc]) => x.head.expr.rawop.asInstanceOf[Op]), gen.freep)
    return agens.exists((agen : Gen) => mappedgen.is_weaker_gen(agen))
  }

  /**
   * Returns the induction axiom of a generator clause as a sequent.
   */

  def generate_induction_axiom(gen: Gen,specvars : List[Xov]) = {
    // Keeps only the sequent and discards the predicate variables.
    val (sequent, newpredvars) = ext_generate_induction_axiom(gen, specvars)
    sequent
  }

  /**
   * Same as generate_induction_axiom, but also returns the newly created predicate variables
   */
  def ext_generate_induction_axiom(gen: Gen, specvars : List[Xov]) : (Seq, List[Xov]) = {
    // Antecedent: P(c) for each constant, and for each function the statement that P holds on its
    // result when P holds on its generated-sort arguments. Succedent: the conjunction of P(x) over
    // all sorts. For nat with 0 and succ this gives indhyp-nat(0), ∀n. indhyp-nat(n) →
    // indhyp-nat(succ(n)) ⊢ indhyp-nat(n).
    val soli = gen.gensortlist
    val predvars =
      soli.map((so: Type) => {
        val predso = mkfuntype(List(so), GlobalSig.bool_type)
        // An existing spec variable of type sort→bool is reused; otherwise a fresh "indhyp-<sort>"
        // variable is created.
        orl(find((v: Xov) => v.typ == predso, specvars),
            DefNewSig.newxov(lformat("indhyp-~A",if(so.tyovp) sym_name(so.typevarsym) else sym_name(so.tyco.sortsym)), predso, false, Nil, Nil, true))
      })
    // Only the newly created predicate variables are reported back.
    val newpredvars = detdifference_eq(predvars, specvars)

    //list of preconditions (for constant operators)
    val cpreconds =
      // Each constant gets the predicate of its own sort.
      gen.genconstlist.map((co: NumOp) =>
        new Ap(predvars(indexOf_eq(soli, co.typ)), List(co.toInstOp)))

    //list of preconditions (for function operators)
    val fpreconds =
      gen.genfctlist.map((fc: Op) => {
        val argtys = fc.typ.typelist
        // One variable per argument type, passed through new_xov_list to get the quantified
        // argument variables.
        val xargvs = argtys.map((argty: Type) => var_of_type(argty, specvars))
        val argvs =
          DefNewSig.new_xov_list(xargvs, Nil, Nil, true)
        val pfcap =
          new Ap(
            predvars(
              indexOf_eq(
                soli,
                fc.typ.typ)),
            List(ExprConstrs.OpAp(fc, argvs)))

        // posfail fails for arguments whose sort is not generated, and orl turns that failure into
        // Nil, so only generated-sort arguments get a hypothesis. posfail is 1-based, hence pos -
        // 1.
        val paps =
          FlatMap((argv: Xov) =>
                    orl(
                      {
                        val pos =
                          posfail(
                            argv.typ,
                            soli)
                        List(new Ap(predvars(pos - 1), List(argv)))
                      }, Nil), argvs)

        // A function without generated-sort arguments yields a bare quantified P(f(args)).
        new All(argvs,
          if (paps.isEmpty) pfcap
          else FormulaPattern.Imp(mkrawconjunction(paps), pfcap))
      })

    //Formel fuer die Nachbedingung
    val postconds =
      // One conclusion per generated sort, pairing sorts and predicate variables by position.
      Primitive.Map2((so: Type, predvar: Xov) => {
        val v = var_of_type(so, specvars)
        new Ap(predvar, List(v))
      },
        soli,
        predvars)

    (new Seq(
        cpreconds ::: fpreconds,
        List(mkrawconjunction(postconds))),
      newpredvars)
  } //end generate_induction_axiom

  /**
   * Works like the uniformity conditions for Noetherian predicates, except that the fresh
   * predicate variables are returned unmapped.
   */
  def generate_noethpred_conditions(
    mapping: Mapping,
    paramspecsig : Signature,
    actvars: List[Xov],
    noethpreds:List[Op],
    anoethpreds:List[Op]) = {
    val specvars = paramspecsig.varlist
    // A predicate that maps to exactly one actual Noetherian predicate needs no condition.
    val noethpreds0 = noethpreds.filterNot((np:Op) => op_mapped_to_member(np,anoethpreds,mapping))
    val gen_predvs_list =
      noethpreds0.map((noethpred: Op) => {
        val (indax1, newpredvs1) = GlobalSig.withCurrentSig(paramspecsig, ext_generate_noethind_axiom(noethpred, specvars))
        val extmapping = mapping
        // Several mapped sequents give names "Noeth-<op>-M1", "Noeth-<op>-M2" and so on.
        val noeths = indax1.apply_mapping_proofobl(extmapping, specvars, actvars)

        val symna = sym_name(noethpred.opsym)
        ((1 == noeths.length) match {
          case true =>
            List(new Theorem(concat(List("Noeth-", symna)), noeths.head, Nil, ""))
          case false =>
            Primitive.Map2((sq: Seq, no: Int) =>
              new Theorem(lformat("Noeth-~A-M~A", symna, no), sq, Nil, ""), noeths, List.range(1, noeths.length + 1))
        },
          newpredvs1)
      })

    (FlatMap((x: (List[Theorem], List[Xov])) => x._1, gen_predvs_list) : List[Theorem],
     gen_predvs_list.map((x: (List[Theorem], List[Xov])) => x._2).
       foldLeft(List[Xov]())((li1: List[Xov], li2: List[Xov]) => append(li1, li2)))
  }

  /**
   * Unmapped operators count as themselves. The result is true only for a single instantiated
   * operator contained in aops.
   */
  def op_mapped_to_member(op:Op, aops:List[Op], mapping : Mapping) : Boolean = {
    val op0 : List[Exprorproc] = mapping.opmap.getOrElse(op, List(new Isexpr(op.toInstOp)))
    return op0.length==1 && op0.head.isexprp && op0.head.expr.instopp && contains_eq(aops,op0.head.expr.rawop);
  }

  /**
   * Drops the predicate-variable list.
   */
  def noethind_axiom(noethpred : Op, specvars : List[Xov]) = {
    val (sequent, newpredvars) = ext_generate_noethind_axiom(noethpred, specvars)
    sequent
  }

  /**
   * Noetherian induction axiom for the predicate noethpred.
   * The specvars are used to get variables for the induction hypothesis and the argument;
   * the predicate variable is not returned in case it already existed in specvars
   */
  def ext_generate_noethind_axiom(noethpred : Op, specvars : List[Xov]) : (Seq, List[Xov]) = {
    // The induction sort is the predicate's first argument type; a predicate without arguments
    // makes head fail.
    val so = noethpred.argtypes.head

    //get the induction hypothesis predvar for the so
    val predso = mkfuntype(List(so), GlobalSig.bool_type)
    val predvar0 = specvars.find((v: Xov) => v.typ == predso)
    val predvar0_exists = predvar0.isDefined
    val predvar = if(predvar0_exists) predvar0.get
                  else DefNewSig.newxov(lformat("indhyp-"+(if(so.tyovp) sym_name(so.typevarsym) else sym_name(so.tyco.sortsym))), predso, false, Nil, Nil, true)

    //get the x so
    val argv = get_new_var_for_type(so, false, specvars, Nil, true)
    // argv is listed as forbidden, so argv2 is a different variable of the same sort.
    val argv2 = DefNewSig.new_xov_list(List(argv), List(argv), List(argv), true).head

    //construct \all x ((\all x' noethpred x' x -> p x') -> p x)
    val px = new Ap(predvar, List(argv))
    // Example with predicate lt on nat: ∀n.(∀n'. lt(n', n) → P(n')) → P(n).
    val precond = new All(List(argv), FormulaPattern.Imp(new All(List(argv2), FormulaPattern.Imp(ExprConstrs.OpAp(noethpred, List(argv2,argv)), new Ap(predvar, List(argv2)))),
                                             px))

    (new Seq(List(precond), List(px)),
     if(predvar0_exists) Nil else List(predvar))
  }

  // term conditions: each mapped operator terminates and yields a result satisfying the restriction
  def generate_term_conditions(initialhmap: Sigmap, targetops: List[Op]) =
    // Concatenates the term conditions of all target operators; operators that need none
    // contribute nothing.
    FlatMap((targetop: Op) => generate_term_condition(initialhmap, targetop), targetops)

  /**
   * States that the mapped operator, run on any arguments, terminates with a result that satisfies
   * the result sort's restriction.
   */
  def generate_term_condition(initialhmap: Sigmap, targetop: Op) = {
    val ty = targetop.typ

    // Working on a copy keeps the variables added for this operator out of initialhmap and out of
    // the other conditions.
    val hmap = initialhmap.copyvars

    // A constant has no argument types and its whole type is the result type.
    val resty = if(ty.funtypep) ty.typ else ty
    val argtys = if(ty.funtypep) ty.typelist else Nil

    // Each pair is a variable of the type plus the list of target-side variables it maps to.
    val resvmap = hmap.gen_and_add_varmap(resty)
    val argvmaps = hmap.gen_and_add_varmaps_for_types(argtys)

    val argvs = argvmaps.map((x:(Xov,List[Xov])) => x._1)

    //constraints for the result, argument types
    val resrestr = ApplyMapping.restr_for_type(resty, Some(resvmap), hmap)
    val argrestrs =
      Primitive.Map2((argty: Type, argvmap: (Xov, List[Xov])) =>
                       ApplyMapping.restr_for_type(argty, Some(argvmap), hmap),
                     argtys, argvmaps)

    //apply hmap to the target operator
    val taropterm = if(!(argvs.isEmpty)) ExprConstrs.OpAp(targetop, argvs) else targetop.toInstOp
    // Mapping yields an optional program, present when the operator is implemented by a procedure,
    // plus output terms for the result.
    val (mapprog1, outterms1) = taropterm.ap_hmap_expr(hmap)
    // The restriction's result variables are replaced by the output terms; a trivial restriction
    // stays true.
    val tarrestr =
      if(resrestr == GlobalSig.true_op) resrestr
      else resrestr.subst(resvmap._2, outterms1, false, false)
    //TODO give restrictions for arguments

    //Name of the op for the name of the VC
    val opmap = hmap.opmap.find((x:(Op,List[Exprorproc])) => x._1 == targetop)
    val mapops : List[Exprorproc] = if(opmap.isDefined) opmap.get._2 else List(new Isexpr(targetop.toInstOp))
    val opname =
      // A procedure "Insert#" gives "insert": the trailing '#' is removed, the name lowercased and
      // passed through string_to_asciistring.
      if(mapops.length == 1 && mapops.head.isprocp) {
       val procname0 = mapops.head.proc.procsym.name
       val procname   = if(procname0.last=='#') procname0.init else procname0
       string_to_asciistring(procname.toLowerCase)
      } //for procedures, use the procedure name without a trailing '#'
      else sym_name(targetop.opsym)

    // A condition is generated only if there is a program or a nontrivial restriction. Nontrivial
    // argument restrictions form the antecedent, and the succedent is a diamond over the program,
    // or just the restriction.
    if(mapprog1.isDefined || tarrestr!=GlobalSig.true_op)
      List(new Theorem(concat(List("Term-", opname)),
                   new Seq(argrestrs.filterNot((x: Expr) => GlobalSig.true_op == x), List(if(mapprog1.isDefined) new Diae (mapprog1.get, tarrestr, ExceptionSpecification.default_dia) else tarrestr)),
                   Nil, ""))
    else
      Nil
  }

  // existence conditions: every restricted sort that is not generated from other restricted sorts is non-empty
  def generate_existence_conditions(initialhmap: Sigmap, targetops: List[Op]) = {
    // Only sorts mapped with a nontrivial restriction need an existence condition.
    val sos = initialhmap.sortmap.toList.withFilter((x:(TyCo,MappedSort)) => x._2.restrexpr != GlobalSig.true_op).map((x:(TyCo,MappedSort)) => x._1)
    val ops = initialhmap.opmap.keys.toList
    // Sorts that are already inhabited through generators need no existence condition.
    val rsos = remove_redundant_sorts(sos, ops)
    rsos.map((rso:TyCo) => generate_existence_condition(rso.toPolysort, initialhmap))
  }

  //remove sorts which are generated with total generators from other total generated sorts
  @tailrec
  def remove_redundant_sorts(sos : List[TyCo], ops : List[Op]) : List[TyCo] = {
    // A sort counts as generated if a constant has that sort, or a function targets it and has no
    // argument sort still in the list. Example: restricted A and B, constant a:A and f:A→B. Round
    // one removes A, round two removes B, round three removes nothing and returns the empty list.
    val rsos = sos.filter((so:TyCo) => ops.exists((op:Op) =>
                                if (!(op.constp || op.numeralp))
                                  op.targettype.polysortp && so == op.targettype.tyco && op.argtypes.forall((argty:Type) => disjoint_eq(argty.sorts_of_type,sos))
                                else
                                  op.typ.polysortp && (so eq op.typ.tyco))
                     )
    // The fixpoint is reached when a round removes nothing; the remaining sorts are returned.
    if(rsos.isEmpty) sos else
    remove_redundant_sorts(detdifference_eq(sos,rsos), ops)
  }

  /**
   * Produces "⊢ ∃ vars. restriction" for the sort, named "Ex-<sort>".
   */
  def generate_existence_condition(so: Type, initialhmap: Sigmap) = {
    val hmap: Sigmap = initialhmap.copyvars

    val resvmap: (Xov, List[Xov]) = hmap.gen_and_add_varmap(so)

    val resrestr: Expr = ApplyMapping.restr_for_type(so, Some(resvmap), hmap)

    new Theorem("Ex-"+sym_name(if(so.tyovp) so.typevarsym else so.tyco.tycosym),
      new Seq(Nil, List(new Ex(resvmap._2, resrestr))),
      Nil,
      "")
  }

  // congruence conditions: mapped operators respect the mapped equalities,
  // and every mapped equality is reflexive, symmetric and transitive
  def generate_congruence_conditions(initialhmap: Sigmap, targetops: List[Op]) : List[Theorem] = {

    // Keeps function operators that touch a mapped sort and have at least one argument sort whose
    // mapped equality is nontrivial.
    val relevanttargetops = targetops.filter( (targetop : Op) =>
                                             targetop.typ.funtypep
                                              && !targetop.typ.sorts_of_type.forall((so: TyCo) => initialhmap.sortmap.get(so).isEmpty)
                                              && !targetop.typ.typelist.flatMap( (x:Type) => x.sorts_of_type).forall((so: TyCo) => {val optsmap = initialhmap.sortmap.get(so)
                                                                                                                                          optsmap.isEmpty || GlobalSig.true_op==optsmap.get.eqexpr} ) )

    val congruence_conds = relevanttargetops.flatMap((targetop: Op) => generate_congruence_condition(initialhmap, targetop))

    // Each sort with a nontrivial mapped equality also needs reflexivity, symmetry and
    // transitivity.
    val eqsortmaps = initialhmap.sortmap.filter( (x:(TyCo,MappedSort)) => x._2.eqexpr != GlobalSig.true_op).toList

    val reflsymtrans_conds = eqsortmaps.flatMap((x:(TyCo,MappedSort)) => generate_reflsymtranscond(x._1, x._2, initialhmap))

    return congruence_conds:::reflsymtrans_conds
  }

  /**
   * Three fresh variables of the source polysort give the sequents ⊢ x=x, x=y ⊢ y=x and x=y, y=z ⊢
   * x=z, each mapped through the copied hmap.
   */
  def generate_reflsymtranscond(tyco: TyCo, mappedsort : MappedSort, initialhmap: Sigmap) = {
    val hmap = initialhmap.copyvars

    val polysort = new TyAp(tyco, mappedsort.typevars) //it is the polysort of tyco: the mappedsort is of the target sort

    val x1 = hmap.gen_and_add_varmap(polysort)._1
    val y1 = hmap.gen_and_add_varmap(polysort)._1
    val z1 = hmap.gen_and_add_varmap(polysort)._1

    // Mapping can split a sequent into several, which then get the "-M<n>" suffix.
    val refls = new Seq(Nil, List(Eq.apply(x1, x1))).apply_hmap(hmap, false)
    val symms = new Seq(List(Eq.apply(x1, y1)), List(Eq.apply(y1, x1))).apply_hmap(hmap, false)
    val transs = new Seq(List(Eq.apply(x1, y1), Eq.apply(y1, z1)), List(Eq.apply(x1, z1))).apply_hmap(hmap, false)

    val symna = sym_name(tyco.tycosym)

    ((1 == refls.length) match {
      case true => List(new Theorem(concat(List("Refl-", symna)), refls.head, Nil, ""))
      case false =>
        Primitive.Map2((sq: Seq, no: Int) => new Theorem(lformat("Refl-~A-M~A", symna, no), sq, Nil, ""), refls, List.range(1, refls.length + 1))
    }) :::
      ((1 == symms.length) match {
        case true => List(new Theorem(concat(List("Sym-", symna)), symms.head, Nil, ""))
        case false =>
          Primitive.Map2((sq: Seq, no: Int) => new Theorem(lformat("Sym-~A-M~A", symna, no), sq, Nil, ""), symms, List.range(1, symms.length+1))
      }) :::
      ((1 == transs.length) match {
        case true => List(new Theorem(concat(List("Trans-", symna)), transs.head, Nil, ""))
        case false =>
          Primitive.Map2((sq: Seq, no: Int) => new Theorem(lformat("Trans-~A-M~A", symna, no), sq, Nil, ""), transs, List.range(1, transs.length+1))
      })
  }

  /**
   * For f: A×B→C the sequent is x1=y1, x2=y2 ⊢ f(x1,x2)=f(y1,y2), mapped through a copy of the
   * hmap; the two variable lists are generated one after another, so they are distinct.
   */
  def generate_congruence_condition(initialhmap : Sigmap, targetop : Op) = {
    val argtys = targetop.typ.typelist
    val hmap = initialhmap.copyvars
    val argvmaps1 = hmap.gen_and_add_varmaps_for_types(argtys)
    val argvs1 = argvmaps1.map((x: (Xov, List[Xov])) => x._1)
    val argvmaps2 = hmap.gen_and_add_varmaps_for_types(argtys)
    val argvs2 = argvmaps2.map((x: (Xov, List[Xov])) => x._1)
    val anteqs = Primitive.Map2((argv1: Xov, argv2: Xov) => Eq.apply(argv1, argv2), argvs1, argvs2)
    val arg1 = ExprConstrs.OpAp(targetop, argvs1)
    val arg2 = ExprConstrs.OpAp(targetop, argvs2)
    val suceq = Eq.apply(arg1, arg2)
    val congs = new Seq(anteqs, List(suceq)).apply_hmap(hmap, false)
    val symna = sym_name(targetop.opsym)
    (1 == congs.length) match {
      case true => List(new Theorem(concat(List("Cong-", symna)), congs.head,  Nil, ""))
      case false =>
        Primitive.Map2((sq: Seq, no: Int) =>
          new Theorem(lformat("Cong-~A-M~A", symna, no), sq, Nil, "") , congs, List.range(1, congs.length + 1))
    }
  }

  // conditions for declarations: each mapped procedure call behaves like the procedure body
  def generate_decl_conditions(
    mapping : Mapping,
    genvars: List[Xov],
    decls : List[Anydeclaration],
    actvars : List[Xov]) =

    // Several mapped sequents put the counter before the name, "Decl-1-<proc>", unlike the "-M<n>"
    // suffix used elsewhere.
    FlatMap(
      (decl:Anydeclaration) => {
        // The axiom is built over the generic variables and then mapped into the actual variables.
        val declax = generate_decl_axiom(decl.pre, decl.declprocdecl, genvars)
        val seqs = declax.apply_mapping_proofobl(mapping, genvars, actvars)
        seqs.length match {
          case 1 => List(new Theorem(concat(List("Decl-", sym_name(decl.declprocdecl.proc.procsym))), seqs.head, Nil, ""))
          case _ =>
            Primitive.Map2((seq: Seq, cnt: Int) =>
              new Theorem(lformat("Decl-~A-~A",
                              cnt,
                              sym_name(decl.declprocdecl.proc.procsym)),
                      seq,
                      Nil,
                      ""),
              seqs,
              List.range(1, seqs.length + 1))
        }
      },
      decls)

  /**
   * States that a call and the body of the procedure behave the same, guarded by pre unless pre is
   * true.
   */
  def generate_decl_axiom(pre : Expr,
                          decl : Procdecl,
                          specvars : List[Xov]) = {
    val p = decl.proc
    val params = decl.fpl
    val valueparams = params.fvalueparams
    val varparams = params.fvarparams
    val outparams = params.foutparams
    val bdy = decl.prog
    val ap =
      // For a DL body: ⟨call⟩(var/out params = fresh copies) ↔ ⟨body⟩(same equation).
      if(bdy.DLp) {
        val forbs = valueparams ::: varparams ::: outparams
        // The fresh copies avoid every parameter name.
        val newvarparams = DefNewSig.new_xov_list(varparams ::: outparams, forbs, forbs, true)
        val postcond = Exprfuns.mk_raw_con_equation(varparams ::: outparams, newvarparams)
        FormulaPattern.Equiv(new Diae(new Call(p, new Apl(valueparams, varparams, outparams)), postcond, ExceptionSpecification.default_dia),
                             new Diae(bdy, postcond, ExceptionSpecification.default_dia))
      }
      else {
        // Otherwise both sides are compared on the variables they may change; static value
        // parameters are left out.
        val vrs = valueparams.filterNot((x:Xov) => x.statxovp) ::: varparams ::: outparams
        FormulaPattern.Equiv(new Varprogexpr(vrs, new Call(p, new Apl(valueparams, varparams, outparams))),
                             new Varprogexpr(vrs, bdy))
      }
    val suc0 = ap
    val suc = if(pre == GlobalSig.true_op) suc0 else FormulaPattern.Imp(pre, suc0)
    new Seq(Nil, List(suc))
  }

  /**
   * Gets a variable of the given type, with the spec variables passed as context to
   * get_new_var_for_type.
   */
  def var_of_type(ty: Type, specvars: List[Xov]) =
    get_new_var_for_type(ty, false, specvars, Nil, true)

  /**
   * Starts a new lemma base in the directory, adds declarations as axioms and then conditions as
   * obligations without checks, and saves the result.
   */
  def save_as_lemma(all_conds: List[Theorem], all_decls: List[Anydeclaration], directory: Directory, csig: Currentsig) : Lemmabase = {
    DialogFct.write_status("Creating theorem base")
    val base = kiv.lemmabase.Basicfuns.init_lemma_directory(directory)
    val all_ax = all_decls.map((a_decl:Anydeclaration) => AddLemma.create_new_decl_linfo(a_decl, Axiomlemma))
    val all_vc = all_conds.map((x:Theorem) => AddLemma.create_new_theo_linfo(x, Obligationlemma))
    val all = all_ax:::all_vc
    val base1 = base.add_some_linfos_fast_nocheck(all)
    val base2 = base1.save_lemmas(Nil, csig)
    base2
  }

  /**
   * Returns the saved base together with the implementation's declarations, which also went into
   * it as axiom lemmas.
   */
  def gen_and_save_enrich_or_normal_conditions(module: Module, dvg : Devgraph, lem_dir: Directory, csig: Currentsig): (Lemmabase, List[Anydeclaration]) = {
    DialogFct.write_status("Generating proof obligations ...")
    val all_conds = module.generate_conditions_module(dvg)
    val all_decls = module.implemspec.decllist

    val base = save_as_lemma(all_conds, all_decls, lem_dir, csig)
    (base, all_decls)
  }

}
