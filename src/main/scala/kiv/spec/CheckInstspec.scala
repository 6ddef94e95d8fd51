/*
 * Checks instantiation mappings between a parameterized specification, its parameter
 * specifications and actual specifications, and reports errors as messages paired with optional
 * source locations taken from the parsed premapping. check_instantiatedspec checks a complete
 * mapping in stages: containment and union checks first, then well-sortedness, duplicates and
 * conflicts, then target clashes, then generated-sort clashes, returning as soon as one stage
 * reports anything. check_mapping_and_extend_domain instead completes a mapping with identity
 * entries for unmapped symbols, handling total operations and procedures before partial ones,
 * because partial domains are translated through the total mapping built in between. The create_*
 * helpers translate symbol types through sort maps and reject symbols whose type becomes a tuple
 * or whose priority no longer fits the mapped argument count.
 */
package kiv.spec

import kiv.compat.IdentityMap
import kiv.expr.{InstOp, NumOp, Op, OpXovConstrs, Outfixsym, TyCo, Type, Xov}
import kiv.module.{Exprorproc, Isexpr}
import kiv.parser.{Location, PreMapping, Preextopren, Preopmap, Preopren, Preprocren, Presortmap}
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.signature.{CheckSig, Csignature, DefNewSig, GlobalSig, SigdefConstrs, Sigmapping, Sigmorphism, Signature}
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.{FlatMap, FlatMap2, FlatMapCopy, Map2, detdifference_eq, disjoint_eq, get_duplicates_eq, sdetunionmap}
import kiv.util.ScalaExtensions.ListExtensions
import kiv.util.Typeerror
import scala.annotation.tailrec
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object CheckInstspec{

  /**
   * Builds identity opmaps for the unmapped partial operations of the parameter signature,
   * preferring matching partial operations of asig. create_partialops_errmsgs adds exactly one
   * message or one InstOp per input operation, so when no message comes back the InstOp list is as
   * long as poplist and in the same order.
   */
  def pops_to_idsigmapping(poplist : List[Op], sorthmap : collection.immutable.Map[TyCo, MappedSort], totalmapping : Mapping, varmaps : List[Varmap], genvars : List[Xov], actvars : List[Xov],  simple : Boolean, asig : Signature, premapping : Option[PreMapping] = None) : (List[Opmap], List[(String, Option[Location])]) = {
    val (instpops, popsokp) = create_partialops_errmsgs(poplist, sorthmap, totalmapping, varmaps, genvars, actvars, simple , asig.poplist, premapping)
    // Any error discards all maps, so a partial result is never handed back.
    if (!popsokp.isEmpty) return (Nil, popsokp)
    // Pairs each source operation with its image by position; the empty string is the opmap's
    // comment field.
    return (Map2((x: Op, y: InstOp) => Opmap(x,List(Isexpr(y)),""), poplist, instpops), Nil)
  }

  /**
   * Builds identity renamings for unmapped partial operations of the target part, using the
   * extended sort map, with no reuse of actual operations.
   */
  def pops_to_idsigmorphism_map(poplist : List[Op], sorthmap : collection.immutable.Map[TyCo, MappedSort], totalmapping : Mapping, varmapli : List[Varmap], genvars : List[Xov], actvars  : List[Xov], simple : Boolean, premapping : Option[PreMapping] = None) : (List[Symren], List[(String, Option[Location])]) = { 
    val (pop_entries, popsokp) = create_pop_entries_errmsgs(poplist, sorthmap, totalmapping, varmapli, genvars, actvars, simple, Nil, Nil, premapping)
    if (!popsokp.isEmpty) return (Nil, popsokp)
    // The newly built operations are registered as signature entries before being paired, by
    // position, with the original operations into renamings.
    val new_pops = DefNewSig.add_sig_entries(pop_entries)
    return (Map2((x: Op, y: Op) => MorphismConstrs.mkopren(x,y,""), poplist, new_pops), Nil)
  }

  /**
   * Splits a mixed symbol-map list by runtime class into the five lists of a Sigmapping. Opmaps go
   * to two slots: those whose source operation is total, and, as the last argument, those whose
   * source is partial.
   */
  def symmaplist_to_sigmapping(symmaplist : List[Symmap]) : Sigmapping =
    { val opmaps = symmaplist.filterType[Opmap]
      Sigmapping(symmaplist.filterType[Sortmap],
                 opmaps filter {_.op.totalopp},
                 symmaplist.filterType[Procmap],
                 symmaplist.filterType[Varmap],
                 opmaps filter {_.op.partialopp})}

  /** @return error messages, each with an optional location.*/
  def check_norestreq(sigemap : Sigmapping, sigmorph1 : Sigmorphism, premapping : Option[PreMapping] = None) : List[(String, Option[Location])] =
    /* a sort has restriction or equality iff it shows
     * up in sigmap_sortmaps with restr or equality */
    { val sortswitheqrest = FlatMap((smap : Sortmap) =>
          if (smap.restrexpr == GlobalSig.true_op && smap.eqexpr == GlobalSig.true_op) Nil else List(smap.sort),
        sigemap.sigmap_sortmaps)
      // An operation is rejected when its type shares at least one sort with a sort that carries a
      // restriction or equality; e.g. if sort elem is mapped with a restriction, a renamed f :
      // elem -> bool is listed.
      val badops = FlatMap((opmap : Symren) =>
          if (!disjoint_eq(opmap.op.typ.sorts_of_type, sortswitheqrest)) List(opmap.op) else Nil,
        sigmorph1.sigmorph_oprens)
      // Same test for renamed procedures, using the sorts of the procedure type.
      val badprocs = FlatMap((procmap : Symren) =>
          if (!disjoint_eq(procmap.proc.proctype.sorts_of_proctype, sortswitheqrest)) List(procmap.proc) else Nil,
        sigmorph1.sigmorph_procrens)
      // The location is the locrenamed of the first Preopren or Preextopren whose symbol matches,
      // so overloaded operations with one symbol all get the same location; without a premapping
      // it is None.
      val err1=
        badops map {op =>
          (lformat("Instantiation cannot have the following operation in the target,~%~\n                since it involves sorts that are mapped to (tuples involving) sorts ~\n                with restriction or equality: ~A~%", op),
           premapping flatMap {m => (m.presymrenlist.filterType[Preopren] ++ m.presymrenlist.filterType[Preextopren]).
                                 find{_.op.opsym == op.opsym}.map{_.locrenamed}})}
      // Procedure locations come only from Preprocren entries, matched by procedure symbol.
      val err2=
        badprocs map {proc =>
          (lformat("Instantiation cannot have the following procedure in the target,~%~\n                since it involves sorts that are mapped to (tuples involving) sorts ~\n                with restriction or equality: ~A~%", proc),
           premapping flatMap {_.presymrenlist.filterType[Preprocren].
                                 find{_.proc.procsym == proc.procsym}.map{_.locrenamed}})}
      // Operation errors are listed before procedure errors.
      err1 ::: err2}

  /* Check if the priority is consistent with the function symbol. */
  def check_infix_test(fctsym : Symbol, lengthtypelist : Int, prioint : Int) : Boolean =
    // For outfix symbols only these pairs pass: priority 0 with one argument, 1 or -1 with two, 2
    // or -2 with more than one. Other symbols pass with priority 0 or 16 for any arity, with
    // |priority| < 2 for one argument, or |priority| < 16 for two; e.g. three arguments with
    // priority 5 fails, two arguments with priority 15 passes.
    if(Outfixsym.outfixsymp(fctsym)) {
      prioint == 0 && lengthtypelist == 1 || prioint == 1 && lengthtypelist == 2 ||
      prioint == -1 && lengthtypelist == 2 || prioint == 2 && lengthtypelist > 1 ||
      prioint == -2 && lengthtypelist > 1}
      else prioint == 0 || prioint == 16 || lengthtypelist == 1 && prioint.abs < 2 ||
           lengthtypelist == 2 && prioint.abs < 16

  /**
   * Wraps check_infix_test into an error list; unlike the other checks here the location is
   * required, not optional.
   */
  def check_infix(fctsym : Symbol, fctloc : Location, lengthtypelist : Int, prioint : Int) : List[(String,Location)] =
    if(check_infix_test(fctsym, lengthtypelist, prioint)) Nil else
      List((lformat("Renamed operation ~A (~A args) has illegal priority ~A in morphism.",
        fctsym,lengthtypelist,prioint) , fctloc))

  /**
   * For each total operation the type is pushed through the sort maps, and the operation either
   * yields one message or one InstOp, never both, in input order. A valid operation reuses the
   * first operation of aops with the same symbol, same priority and a type matching the mapped
   * type; otherwise a new cached total operation is built.
   */
  def create_ops_errmsgs(fcts : List[Op], extsortmaps : List[Sortmap], aops : List[Op], premapping : Option[PreMapping] = None) : (List[InstOp], List[(String, Option[Location])]) =
    { val msgs = new ListBuffer[(String, Option[Location])]
      val resops = new ListBuffer[InstOp]
      fcts.foreach { fct =>
            val fct_sym = fct.opsym
            // ap_mapping returns a list of types; anything other than exactly one means the type
            // turned into a tuple.
            val typeli = fct.typ.ap_mapping(extsortmaps)
            if(typeli.length != 1)
              { msgs += ((lformat("Operation ~A :: ~A must be renamed, since its type is mapped to a tuple", fct_sym, fct.typ),
                          premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                            find{_.op.opsym == fct_sym}.map{_.locoriginal}}))}
            else
            // Only function types are priority-checked, and the argument count is taken from the
            // mapped type, which can differ from the original one when argument sorts map to
            // tuples.
            if(typeli.head.funtypep && !check_infix_test(fct_sym, typeli.head.typelist.length, fct.prioint))
              { msgs += ((lformat("Operation ~A :: ~A must be renamed, since its priority must change", fct_sym, fct.typ),
                          premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                            find{_.op.opsym == fct_sym}.map{_.locoriginal}}))}
            else
            { val optresrawop : Option[NumOp] =
                // A nonempty typematch result means the actual operation's type fits the mapped
                // type; the search order of aops decides which candidate wins.
                aops.find(op => op.opsym == fct_sym && op.prioint == fct.prioint && ! op.typ.typematch(typeli.head).isEmpty)
              if(optresrawop.isEmpty)
                // None as domain makes the new operation total.
                resops += OpXovConstrs.mkcachedop(fct_sym, typeli.head, fct.prioint, None).toInstOp
              else resops += InstOp(optresrawop.get, typeli.head)}}
      (resops.toList, msgs.toList)}

  /**
   * Tail-recursive variant of create_ops_errmsgs for target operations: it builds fresh cached
   * operations and never reuses actual ones. Valid results are prepended and reversed at the end
   * to restore input order, while messages stay prepended, so they come out in reverse input
   * order; callers start with empty accumulators.
   */
  @tailrec
  def create_op_entries_errmsgs(fcts : List[Op], extsortmaps : List[Sortmap], okacc : List[Op], erracc : List[(String, Option[Location])], premapping : Option[PreMapping] = None) : (List[Op], List[(String, Option[Location])]) =
    // Recursion ends when the input list is exhausted.
    if(fcts.isEmpty) (okacc.reverse, erracc) else
    { val fct=fcts.head; val fct_sym = fct.opsym; val typeli=fct.typ.ap_mapping(extsortmaps)
      if(typeli.length != 1)
        create_op_entries_errmsgs(fcts.tail, extsortmaps, okacc,
                                  (lformat("Operation ~A :: ~A must be renamed, since its type is mapped to a tuple", fct_sym, fct.typ),
                                   premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == fct_sym}.map{_.locoriginal}}) :: erracc, premapping)
      else if(typeli.head.funtypep && !check_infix_test(fct_sym, typeli.head.typelist.length, fct.prioint))
        create_op_entries_errmsgs(fcts.tail, extsortmaps, okacc,
                                  (lformat("Operation ~A :: ~A must be renamed, since its priority must change", fct_sym, fct.typ),
                                   premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == fct_sym}.map{_.locoriginal}}) :: erracc, premapping)
      else
        // A valid operation becomes a new total operation with the mapped type and original
        // priority.
        create_op_entries_errmsgs(fcts.tail, extsortmaps, OpXovConstrs.mkcachedop(fct_sym, typeli.head, fct.prioint, None) :: okacc, erracc, premapping)}

  /**
   * Partial-operation counterpart of create_ops_errmsgs, using the hash sort map. Each operation
   * gets one message or one InstOp; an actual partial operation with the same symbol, priority and
   * matching type is reused without any domain check, otherwise the mapped domain's type must
   * equal the domain type derived from the mapped operation type.
   */
  def create_partialops_errmsgs(pops : List[Op], sorthmap : collection.immutable.Map[TyCo, MappedSort], totalmapping : Mapping, varmapli : List[Varmap], genvars : List[Xov], actvars  : List[Xov], simple : Boolean, apops : List[Op], premapping : Option[PreMapping] = None) : (List[InstOp], List[(String, Option[Location])]) =
    { val msgs = new ListBuffer[(String, Option[Location])]
      val resops = new ListBuffer[InstOp]
      pops.foreach { pop =>
            val pop_sym = pop.opsym
            // ap_hmap looks sorts up in the identity-keyed map built by the caller rather than in
            // a sort-map list.
            val typeli = pop.typ.ap_hmap(sorthmap)
            if(typeli.length != 1)
              msgs += ((lformat("Partial operation ~A :: ~A must be renamed, since its type is mapped to a tuple", pop_sym, pop.typ),
                          premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == pop_sym}.map{_.locoriginal}}))
            else
            { val mappeddom = pop.domain.apply_mapping_domain (totalmapping, varmapli, genvars, actvars, simple)
              // The domain is already mapped at this point, so apply_mapping_domain runs even for
              // operations rejected here for their priority.
              if(typeli.head.funtypep && !check_infix_test(pop_sym, typeli.head.typelist.length, pop.prioint))
                msgs += ((lformat("Partial operation ~A :: ~A must be renamed, since its priority must change", pop_sym, pop.typ),
                          premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == pop_sym}.map{_.locoriginal}}))
              else
              { val optresrawpop : Option[NumOp] =
                  // Actual partial operations are searched first, so a fitting one is taken even
                  // if its domain differs from the mapped domain.
                  apops.find(op => op.opsym == pop_sym && op.prioint == pop.prioint && ! op.typ.typematch(typeli.head).isEmpty)
                if(!optresrawpop.isEmpty) resops += InstOp(optresrawpop.get, typeli.head) else
                // A new operation needs its mapped domain to have exactly the domain type of the
                // mapped operation type; otherwise a plain-text message shows both pretty-printed
                // types.
                if(typeli.head.todomaintype != mappeddom.typ)
                { val new_msg="Partial operation "+pop_sym.name+" with type\n"+typeli.head.pp_type+
                              "\ncannot get domain of type\n"+mappeddom.typ.pp_type
                  msgs += ((new_msg,
                            premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                            find{_.op.opsym == pop_sym}.map{_.locoriginal}}))}
                else
                  // The new partial operation carries the mapped domain as its definedness
                  // condition.
                  resops += OpXovConstrs.mkcachedop(pop_sym, typeli.head, pop.prioint, Some(mappeddom)).toInstOp}}}
      (resops.toList, msgs.toList)
    }

  /**
   * Tail-recursive variant of create_partialops_errmsgs for target partial operations, used by
   * pops_to_idsigmorphism_map; same tuple, priority and domain-type checks but no reuse of actual
   * operations. Results keep input order, messages come out reversed.
   */
  @tailrec
  def create_pop_entries_errmsgs(pops : List[Op], sorthmap : collection.immutable.Map[TyCo, MappedSort], totalmapping : Mapping, varmaps : List[Varmap], genvars : List[Xov], actvars : List[Xov], simple : Boolean, okacc : List[Op], erracc : List[(String, Option[Location])], premapping : Option[PreMapping] = None) : (List[Op], List[(String, Option[Location])]) =
    // Base case: valid operations are reversed back into input order.
    if(pops.isEmpty) (okacc.reverse, erracc) else
    { val pop=pops.head; val pop_sym = pop.opsym; val typeli=pop.typ.ap_hmap(sorthmap)
      if(typeli.length != 1)
      { create_pop_entries_errmsgs(pops.tail, sorthmap, totalmapping, varmaps, genvars, actvars, simple, okacc,
                                  (lformat("Partial operation ~A :: ~A must be renamed, since its type is mapped to a tuple", pop_sym, pop.typ),
                                   premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == pop_sym}.map{_.locoriginal}}) :: erracc, premapping)}
      else
      { val mappeddom = pop.domain.apply_mapping_domain (totalmapping, varmaps, genvars, actvars, simple)
        // The priority check only runs after the type has mapped to a single type.
        if(typeli.head.funtypep && !check_infix_test(pop_sym, typeli.head.typelist.length, pop.prioint))
        { create_pop_entries_errmsgs(pops.tail, sorthmap, totalmapping, varmaps, genvars, actvars, simple, okacc,
                                     (lformat("Partial operation ~A :: ~A must be renamed, since its priority must change", pop_sym, pop.typ),
                                      premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                            find{_.op.opsym == pop_sym}.map{_.locoriginal}}) :: erracc, premapping)}
        else if(typeli.head.todomaintype != mappeddom.typ)
        { val new_msg="Partial operation "+pop_sym.name+" with type\n"+typeli.head.pp_type+
                      "\ncannot get domain of type\n"+mappeddom.typ.pp_type
          // Domain type mismatch is reported and the operation skipped.
          create_pop_entries_errmsgs(pops.tail, sorthmap, totalmapping, varmaps, genvars, actvars, simple, okacc,
                                     (new_msg,
                                      premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == pop_sym}.map{_.locoriginal}}) :: erracc, premapping)}
        else
          // Builds the new partial operation with the mapped domain attached.
          create_pop_entries_errmsgs(pops.tail, sorthmap, totalmapping, varmaps, genvars, actvars, simple, OpXovConstrs.mkcachedop(pop_sym, typeli.head, pop.prioint, Some(mappeddom)) :: okacc, erracc, premapping)}}

  /**
   * Maps each variable's type through the sort maps, keeping symbol and flexibility flag;
   * variables whose type turns into a tuple are reported with a plain message that carries no
   * location. Valid variables keep input order, messages are reversed.
   */
  @tailrec
  def create_var_entries_errmsgs(vars : List[Xov], extsortmaps : List[Sortmap], okacc : List[Xov], erracc : List[String]) : (List[Xov], List[String]) =
    // Recursion ends on an empty list.
    if(vars.isEmpty) (okacc.reverse, erracc) else
    { val vari=vars.head; val vari_sym=vari.xovsym; val typeli=vari.typ.ap_mapping(extsortmaps)
      if(typeli.length != 1)
        create_var_entries_errmsgs(vars.tail, extsortmaps, okacc,
                                  lformat("Variable ~A :: ~A must be renamed, since its type is mapped to a tuple sort",
                                       vari.xovsym,vari.typ) :: erracc)
      else
        // The flexibility flag of the original variable is carried over to the retyped one.
        create_var_entries_errmsgs(vars.tail, extsortmaps, Xov(vari.xovsym, typeli.head, vari.flexiblep) :: okacc, erracc)}

  /** the given sort map satisfies the restr property of "well-sorted" */
  def check_wellsorted_restriction(sm : Sortmap, premapping : Option[PreMapping] =  None) : List[(String, Option[Location])] = {
    // Without a premapping there are no presortmaps and every location is None.
    val presortmaps = if(premapping.isEmpty) Nil else premapping.get.presymmaplist.filterType[Presortmap]
    // The location is that of the first presortmap whose sort constructor symbol equals the mapped
    // sort's symbol.
    val sm_loc = presortmaps.find{pres => pres.prepolysort.pretyco.pretycosym == sm.sort.tycosym}.map{_.prepolysort.pretyco.pretycoloc}
    // A restriction equal to the true operation means none was given, so nothing is checked.
    if(sm.restrexpr == GlobalSig.true_op) Nil
    else
      // Three independent checks each give Nil or one message and are flattened: the restriction's
      // bound variables must have exactly the mapped types in order, its result must be the
      // boolean type (compared by reference) and it must have no free variables. E.g. for a sort
      // mapped to (list) the restriction must bind one variable of type list.
      List(if (sm.maptypelist == sm.restrexpr.vl.map(_.typ)) Nil
           else List((lformat("Restriction for sort ~A does have argument types ~A, but should have types ~A~2%", sm.sort, sm.restrexpr.vl.map(_.typ), sm.maptypelist), sm_loc)),
           if (sm.restrexpr.typ.typ eq GlobalSig.bool_type) Nil
           else List((lformat("Restriction for sort ~A has type ~A, which should be boolean~%", sm.sort, sm.restrexpr.typ.typ), sm_loc)),
           orl({ val fre = sm.restrexpr.free
                 // An empty free-variable list yields no message.
                 if (fre.isEmpty) Nil
                 else List((lformat("Restriction for sort ~A should not have free variables ~A~%", sm.sort, fre), sm_loc)) },
               List((lformat("Restriction for sort ~A has no computable free variables~%", sm.sort), sm_loc)))).flatten
  }

  /* The given sort map satisfies the eq property of "well-sorted" */
  def check_wellsorted_equality(sm : Sortmap, premapping : Option[PreMapping] =  None) : List[(String, Option[Location])]=
  { val presortmaps = if(premapping.isEmpty) Nil else premapping.get.presymmaplist.filterType[Presortmap]
    // Location lookup as in check_wellsorted_restriction.
    val sm_loc = presortmaps.find{pres => pres.prepolysort.pretyco.pretycosym == sm.sort.tycosym}.map{_.prepolysort.pretyco.pretycoloc}
    // An equality equal to the true operation means none was given.
    if(sm.eqexpr == GlobalSig.true_op) Nil
    else
      // Equality compares two values, so it must bind the mapped type list twice; e.g. a sort
      // mapped to (nat, int) needs bound variables of types nat, int, nat, int.
      List(if ((sm.maptypelist:::sm.maptypelist) == sm.eqexpr.vl.map(_.typ)) Nil
           else List((lformat("Equality for sort ~A does have argument types ~A, but should have types ~A~2%", sm.sort, sm.eqexpr.vl.map(_.typ), sm.maptypelist:::sm.maptypelist), sm_loc)),
           if (sm.eqexpr.typ.typ eq GlobalSig.bool_type) Nil
           else List((lformat("Equality for sort ~A has type ~A, which should be boolean~%", sm.sort, sm.eqexpr.typ.typ), sm_loc)),
           orl({ val fre = sm.eqexpr.free
                 // Free variables in the equality are reported with the sort.
                 if (fre.isEmpty) Nil
                 else List((lformat("Equality for sort ~A should not have free variables ~A~%", sm.sort, fre), sm_loc)) },
               List((lformat("Equality for sort ~A has no computable free variables~%", sm.sort), sm_loc)))).flatten

  }

  /* OptTotalMapping has to be Some(arg) if the codomain is to be checked for errors,
     since then enclosed partial ops in codomain may be checked to be actually partial.
   */
  //TODO: premapping is not passed to the restriction and equality checks, so their locations are missing.
  def check_wellsorted_sigmapping(sigmap : Sigmapping, opttotalmapping : Option[Mapping], genvars : List[Xov], actvars : List[Xov], simple : Boolean, premapping : Option[PreMapping] = None) : List[(String, Option[Location])] =
  {
    // The five components of the sigmapping are pulled out once for the checks below.
    val sortmaps=sigmap.sigmap_sortmaps
    val opmaps=sigmap.sigmap_opmaps
    val popmaps=sigmap.sigmap_popmaps
    val procmaps=sigmap.sigmap_procmaps
    val varmaps=sigmap.sigmap_varmaps
    // Sorts mapped to a tuple of two or more types.
    val sortsmappedtotuples=sortmaps.filter(_.maptypelist.length > 1).map(_.polysort)
    // Tuple-mapped sorts for which no varmap has a source variable of that type.
    val sortsmissingvarmaps=sortsmappedtotuples.filter(ty=>(!varmaps.exists(_.vari.typ == ty)))
    // these messages are not part of the result
    sortsmissingvarmaps.map(ty=>("Type "+Prettyprint.xpp(ty)+" is mapped to a tuple but has no variable mapped.", None))
    // The codomain is deduplicated before conflict checking so identical entries do not count as
    // conflicts.
    val sm_cod = sigmap.sigmapping_codomain.signature_remove_duplicates
    // Collects every target variable of every varmap; a variable occurring twice, e.g. as a
    // component of two tuple images, is a duplicate.
    val dupcodvars = get_duplicates_eq(FlatMapCopy((vm : Varmap) => vm.mapvarlist, varmaps))
    val dupcodcheck =
      // One message lists all duplicate target variables.
      if(dupcodvars.isEmpty) Nil else
        List((lformat("Several variables are mapped or renamed to (tuples containing) the following variables:~%~\n                              ~{~A~^, ~}~%" , dupcodvars), None))
    // Conflicts are looked for among the deduplicated codomain entries.
    val smcodconfls = sm_cod.signature_confls(false)
    // All restriction messages come before all equality messages; each sort map yields at most
    // three of each.
    val illsortmaps = sortmaps.flatMap(check_wellsorted_restriction(_)) ::: sortmaps.flatMap(check_wellsorted_equality(_))
    // Each total opmap yields at most one pair of the opmap itself and a message; the opmap is
    // kept so it can also be turned into a signature for illcheck below.
    val illops= opmaps flatMap
      { om =>
        // Mapping to a nondeterministic procedure is rejected before any type check.
        val nondetprocs=om.mapexprorproclist.filter(eorp=>eorp.isprocp && !eorp.proc.determp)
        if(!nondetprocs.isEmpty)
        { List((om, (lformat("Operation ~A canot be mapped to nondeterministic procedures ~%~{~A~^, ~}~%", om.op.opsym, nondetprocs),
                      premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                          find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
        }
        else
        { val ty = om.op.typ
          // The expected image types are the source type pushed through the sort maps.
          val maptyli=ty.ap_mapping(sortmaps)
          // Each image gives an optional type list; None marks an image reported as having free
          // variables.
          val rtypeli0=om.mapexprorproclist.map{_.typelist_of_eop}
          // If any image has no type list, only those images are reported and the type comparison
          // is skipped.
          if(rtypeli0.exists(_.isEmpty))
           { val illegals = FlatMap2((e : Exprorproc, res : Option[List[Type]]) => if (res.isEmpty) List(e) else Nil,
                                     om.mapexprorproclist, rtypeli0)
             List((om, (lformat("Operation ~A is mapped to illegal Expressions ~%~A~%~\n        \t                               with free variables", om.op.opsym, illegals),
                                 premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
           }
           else
           { val rtypeli = FlatMapCopy((x : Option[List[Type]]) => x.get, rtypeli0)
             // Matching types give no message for this opmap.
             if(maptyli==rtypeli) Nil
             else
               List((om, (lformat("Operation ~A is mapped to expressions ~%~A~% of types ~%~\n        \t                           ~A~%but should be mapped to something of type~%~A~%", om.op.opsym, om.mapexprorproclist, rtypeli, maptyli),
                           premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
           }
        }
      }
    // Same checks for partial opmaps, plus, when a total mapping is given, a check of the image's
    // domain.
    val illpops= popmaps flatMap
      { om =>
        val nondetprocs=om.mapexprorproclist.filter(eorp=>eorp.isprocp && !eorp.proc.determp)
        if(!nondetprocs.isEmpty)
        { List((om, (lformat("Operation ~A canot be mapped to nondeterministic procedures ~%~{~A~^, ~}~%", om.op.opsym, nondetprocs),
                      premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                          find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
        }
        else
        { val ty = om.op.typ
          val maptyli=ty.ap_mapping(sortmaps)
          val rtypeli0=om.mapexprorproclist.map{_.typelist_of_eop}
          if(rtypeli0.exists(_.isEmpty))
           { val illegals = FlatMap2((e : Exprorproc, res : Option[List[Type]]) => if (res.isEmpty) List(e) else Nil,
                                     om.mapexprorproclist, rtypeli0)
             List((om, (lformat("Partial operation ~A is mapped to illegal Expressions ~%~A~%~\n        \t\t                           with free variables", om.op.opsym, illegals),
                                 premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
           }
           else
           { val rtypeli= FlatMapCopy((x : Option[List[Type]]) => x.get, rtypeli0)
             // Types match; the domain checks below apply only when a total mapping was supplied.
             if(maptyli==rtypeli)
             {
               if (!opttotalmapping.isEmpty && om.mapexprorproclist.length==1) // codomain is to be checked and current opmap is singleton:
                                                                               // check whether the image is a partial op, and if so, check its domain.
               {
                 // The single image must itself be a partial operation.
                 if (om.mapexprorproclist.head.isexprp && om.mapexprorproclist.head.expr.partialopp)
                 {
                   // The image is taken as an InstOp and its raw operation's domain is read;
                   // partial operations carry a domain here.
                   val domofmappedop = om.mapexprorproclist.head.expr.asInstanceOf[InstOp].rawop.optdomain.get
                   // The source domain is translated with the total mapping, the varmaps and the
                   // variable lists of both specs.
                   val mappeddom= om.op.optdomain.get.apply_mapping_domain(opttotalmapping.get, varmaps, genvars, actvars, simple)
                   // Domains are compared modulo associativity and commutativity, so a reordered
                   // conjunction still matches.
                   if (!mappeddom.equal_mod_ac_test(domofmappedop))
                     List((om, ("Partial operation "+om.op.opsym.name+" should be mapped to an operation with domain " + Prettyprint.xpp(mappeddom) +" but is mapped to a partial operation with domain " + Prettyprint.xpp(domofmappedop),
                                   premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                           find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
                   else Nil
                 }
                 else
                   // A single image that is not a partial operation is rejected.
                   List((om, ("Partial operation "+om.op.opsym.name+" is not mapped to a partial operation",
                                 premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                         find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
               }
               else
                 // Without a total mapping, or with more than one image, matching types suffice.
                 Nil
               }
             else
               // Type mismatch for a partial opmap, reported like the total case.
               List((om, (lformat("Partial operation ~A is mapped to expressions ~%~A~% of types ~%~\n        \t\t                                  ~A~%but should be mapped to something of type~%~A~%", om.op.opsym, om.mapexprorproclist, rtypeli, maptyli),
                           premapping flatMap {_.presymmaplist.filterType[Preopmap].
                                                          find{_.op.opsym == om.op.opsym}.map{_.locoriginal}})))
           }
        }
      }
    // A procedure map is kept as wrong unless the mapped type equals the target's type exactly and
    // determinism is not lost.
    val illprocs = procmaps.filterNot(pm=>pm.proc.proctype.ap_mapping(sortmaps)==pm.mapproc.proctype &&
                                          (!pm.proc.determp || pm.mapproc.determp)) // a nondeterministic procedure can always be mapped to a deterministic one.
    // A varmap is wrong unless the source type maps to exactly the types of its target variables,
    // in order.
    val illvars  = varmaps.filterNot(vm=>vm.vari.typ.ap_mapping(sortmaps)==vm.mapvarlist.map(_.typ))

    // Separates the offending maps from their messages; total ones come before partial ones.
    val (illopsymmaps, illopmsgs) = (illops:::illpops).unzip
    // The offending maps are turned into a signature of their source symbols so one grouped
    // message can name them.
    val ill_sig = symmaplist_to_sigmapping(illopsymmaps:::illprocs:::illvars).sigmapping_domain
    // Reports the wrongly mapped symbols grouped by kind.
    val illcheck = CheckSig.eval_errors(ill_sig,
                                   "The following ~As of the mapping are not mapped ~\n                             to operations of appropriate sorts: ~%~A~%")
    // Two message formats: one for conflicting entries, one for illegal overloading.
    val conflcheck = CheckSig.eval_confls(smcodconfls, "Operation ~A in codomain of mapping has conflicting ~\n                                                signature entries:~%~{~A~^,~%~}~%" ,
                                               "Illegal overloading of ~A in codomain of mapping")
    // Result order: duplicate variables, sort-map checks, per-opmap messages, the grouped
    // wrong-symbol message, codomain conflicts.
    dupcodcheck ::: illsortmaps ::: illopmsgs ::: illcheck ::: conflcheck
  }

  /* For the case of type instantiation and structure instantiation,
     the mapping given for an instantiation will be extended
     so that the domain of the mapping will be complete wrt the given
     parameter specification. The identity will be the default extension
     for the mapping. Also errors concerning the domain of the mapping
     will be detected, including the containment of the parameter specs
     in the given parameterized spec.
   */
  def  check_mapping_and_extend_domain(mapping : Mapping, punspec : Spec, gspec : Spec, aspec : Spec, premapping : Option[PreMapping] = None) : (Mapping, List[(String, Option[Location])]) =
    { val subspecs=if(punspec.unionenrspecp) punspec.speclist else List(punspec)
      // Every parameter subspec must be contained in the parameterized spec; any defined subspecp
      // result counts here.
      val subcheck=
        // A union parameter is checked subspec by subspec.
        if (subspecs.forall(_.subspecp(gspec).isDefined)) Nil else
           List((lformat("Some parameter specification is not contained in the ~\n                                       parameterized specification.~%"), None))
      // The mapping is simple when no sort map has a restriction or equality and no opmap has a
      // procedure among its images; the flag is passed on to domain translation.
      val simple = mapping.symmaplist.forall{
                   case sortmap: Sortmap => sortmap.restrexpr == GlobalSig.true_op && sortmap.eqexpr == GlobalSig.true_op
                   case opmap: Opmap => opmap.mapexprorproclist.forall(_.isexprp)
                   case _ => true}
      // The parameter spec is the unsplit punspec.
      val parameterspec=punspec
      val psig = parameterspec.specsignature
      val gsig = gspec.specsignature
      // sigemap covers the extended symbol map list, while sigmap below covers only the plain
      // maps.
      val sigemap= symmaplist_to_sigmapping(mapping.extsymmaplist)

      // Symbols mapped by the extended mapping.
      val sigemap_dom=sigemap.sigmapping_domain
      val sigmap=symmaplist_to_sigmapping(mapping.symmaplist)
      // Renamings of the mapping as a signature morphism.
      val sigmorph=CheckRenActspec.extsymrenlist_to_extsigmorphism(mapping.symrenlist)
      // Mapped symbols that do not exist in the parameterized signature.
      val xm_sig = sigemap_dom.rawsignature_difference(gsig)
      // Symbols mapped more than once.
      val dup_sig = sigemap_dom.signature_duplicates
      // Conflicting entries among the mapped symbols.
      val confls = sigemap_dom.signature_confls(false)
      // Symbols of the parameterized spec the mapping leaves out.
      val nm_sig = gsig.rawsignature_difference(sigemap_dom)
      // Left-out symbols that belong to the target part only.
      val nm_gsig=gsig.rawsignature_difference(psig).rawsignature_intersection(nm_sig)
      // Left-out symbols of the parameter.
      val nm_psig=psig.rawsignature_intersection(nm_sig)
      val asig=aspec.specsignature
      // Left-out parameter symbols get identity maps, reusing actual operations of asig where they
      // match, with types translated by the plain sort maps.
      val (add_idmap_nopops, errmsgs1)= nm_psig.signature_to_idsigmapping(sigmap.sigmap_sortmaps, asig, premapping)
      // Left-out target symbols get identity renamings, translated by the extended sort maps.
      val (add_idmorph_nopops, errmsgs2)= nm_gsig.signature_to_idsigmorphism_map(sigemap.sigmap_sortmaps, premapping)
      val errmsgs = errmsgs1:::errmsgs2
      // On errors the mapping is returned unchanged with the messages.
      if (!errmsgs.isEmpty) (mapping, errmsgs) else
      { val boundvarsros = sigemap_dom.varlist.map(_.typ)
        // The new identity entries are added to the given maps and renamings.
        val ext_sigmap_nopops = sigmap.sigmapping_append(add_idmap_nopops)
        val ext_sigmorph_nopops = sigmorph.sigmorphism_append(add_idmorph_nopops)
        // Renamed variables are turned into varmaps and put before the explicit varmaps.
        val varmapli = ext_sigmorph_nopops.sigmorph_varrens.map(_.symrentosymmap.asInstanceOf[Varmap]) ::: ext_sigmap_nopops.sigmap_varmaps
        // Total mapping without variables and without identity entries for partial operations,
        // which are built next from it.
        val totalmapping = Mapping.mkmapping(ext_sigmap_nopops.sigmapping_to_symmaplist_novars,
                              ext_sigmorph_nopops.sigmorphism_to_symrenlist_novars)
        // Detect identity sort maps.
        val idms = totalmapping.sortmap.filter{ case (tyco, ms) => ms.isSimple && List(Type.mktyap(tyco, ms.typevars)) == ms.maptypelist } //todo: anything needs to be done for non-simple here?
        if (!idms.isEmpty) {
          System.err.println("TODO: remove mappings sort -> sort in check_mapping_and_extend_domain") ; val zz=1}

        // Variable lists of the parameterized and the actual spec, used when domains are
        // translated.
        val genvars = gspec.specvars; val actvars = aspec.specvars
        // Identity-keyed maps from sort constructors to their mapped sorts; the clone is taken
        // while still empty, so the two maps are filled independently.
        val sorthmap : mutable.Map[TyCo, MappedSort] = IdentityMap.newIdentityMap
        val sorthemap = sorthmap.clone
        // sorthmap holds the plain sort maps, sorthemap the extended ones.
        sigmap.sigmap_sortmaps.foreach(sm => sorthmap += sm.toPair)
        sigemap.sigmap_sortmaps.foreach(sm => sorthemap += sm.toPair)
        // Parameter partial operations need the total mapping for their domains, which is why they
        // are handled only now.
        val(add_idmap_pops, poperrmsgs1) = pops_to_idsigmapping(nm_psig.poplist, sorthmap.toMap, totalmapping, varmapli, genvars, actvars, simple, asig, premapping)
        // Target partial operations are renamed with the extended sort map.
        val(add_idmorph_pops, poperrmsgs2) = pops_to_idsigmorphism_map(nm_gsig.poplist, sorthemap.toMap, totalmapping, varmapli, genvars, actvars, simple, premapping)
        // Messages for parameter partial operations come first.
        val poperrmsgs=poperrmsgs1:::poperrmsgs2
        // Given partial maps and renamings are extended with the new identity ones.
        val all_popmaps = ext_sigmap_nopops.sigmap_popmaps ::: add_idmap_pops
        val all_poprens = ext_sigmorph_nopops.sigmorph_poprens ::: add_idmorph_pops
        // The extended maps replace only the partial slots of the no-partials versions.
        val ext_sigmap=ext_sigmap_nopops.copy(sigmap_popmaps=all_popmaps)
        val ext_sigmorph=ext_sigmorph_nopops.copy(sigmorph_poprens = all_poprens)
        // Mapped symbols not in the parameterized spec.
        val xmcheck= CheckSig.eval_errors(xm_sig,
                                     "The following ~As are mapped by the mapping ~\n                                        but are not in the specification to map:~%~A~%")
        // Symbols mapped more than once.
        val dupcheck= CheckSig.eval_errors(dup_sig, "The following ~As are mapped several times by the mapping: ~A~%")
        // Conflicting mapped operations.
        val conflcheck= CheckSig.eval_confls(confls,  "cannot map operations ~A with incompatible types~%~{~A~^,~}~%",
                                     "Illegal overloading of ~A in domain of mapping")
        // None as total mapping: image domains of partial operations are not checked at this
        // stage.
        val wmapcheck= check_wellsorted_sigmapping(ext_sigmap, None, genvars, actvars, simple)
        // Message order: containment, partial operations, well-sortedness, extra, duplicate,
        // conflicting.
        val allerrmsgs = List(subcheck, poperrmsgs, wmapcheck, xmcheck, dupcheck, conflcheck).flatten
        // On errors the extended mapping is still returned with the messages.
        if(!allerrmsgs.isEmpty) {val mp = Mapping.mkmapping(ext_sigmap.sigmapping_to_symmaplist,
                                                       ext_sigmorph.sigmorphism_to_symrenlist); return (mp, allerrmsgs)}

         /* Attempting to remove identity mappings. This is not easy since sometimes a non-identity mapping may look like
            an identity map (maybe only at a particular spot: X:A->X:B->X), because the source operation may only introduce
            the symbol at a certain spot.
         */
        val rem_extsigmap = ext_sigmap.sigmapping_remove_if_idrenamed
        // Identity renamings are removed using the sort maps left after identity maps were
        // removed.
        val rem_extsigmorph = ext_sigmorph.extsigmorphism_remove_if_idrenamed(rem_extsigmap.sigmap_sortmaps)
        // The mapping returned from here on lacks identity entries.
        val new_mapping = Mapping.mkmapping(rem_extsigmap.sigmapping_to_symmaplist,
                              rem_extsigmorph.sigmorphism_to_symrenlist)

        // Rechecks with the total mapping so partial images get their domain check; asig is set as
        // current signature during the check.
        val wmorphcheck = GlobalSig.withCurrentSig(asig, ()=>check_wellsorted_sigmapping(
                  CheckInstspec.symmaplist_to_sigmapping(new_mapping.extsymmaplist), Some(totalmapping), genvars, actvars, simple))
        // Errors of the recheck are returned together with the reduced mapping.
        if (!wmorphcheck.isEmpty) (new_mapping, wmorphcheck)
        else (new_mapping,
             check_partial_domains(new_mapping, rem_extsigmap.sigmap_popmaps, rem_extsigmorph.sigmorph_poprens).map((_,None))) //todo: more fine grained locations

      }
    }
  //todo: should check if partial domains are subsets of the domain of the function they're mapped to.
  def check_partial_domains(mapping : Mapping, popmaps : List[Opmap], poprens : List[Symren]) : List[String] =
   List() //todo: implement

  def check_wellsorted_sigmorphism_with_sortmaplist(sigmorph : Sigmorphism,
                                                    sortmaplist : List[Sortmap], checkopvarproc_sortsdefined : Boolean, premapping : Option[PreMapping] = None) : List[(String, Option[Location])] =
    { val oprens = sigmorph.sigmorph_oprens
      val procrens = sigmorph.sigmorph_procrens
      val varrens = sigmorph.sigmorph_varrens
      val poprens = sigmorph.sigmorph_poprens
      // Codomain conflicts after removing duplicate entries; the flag is passed through from the
      // caller.
      val coconfls = sigmorph.extsigmorphism_codomain.signature_remove_duplicates.signature_confls(checkopvarproc_sortsdefined)
      // A renaming is wrong unless the source type mapped by the sort maps equals the target's
      // type, or the target types in order when renamed to a list.
      val bogusoprens= oprens filterNot
                       {opren => opren.op.typ.ap_mapping(sortmaplist) ==
                                 (if (opren.oprenp) List(opren.renop.typ) else opren.renoplist.map{_.typ})}
      // Procedure renamings compare the target type with the mapped source type.
      val bogusprocrens= procrens filterNot
                         {procren => procren.renproc.proctype == procren.proc.proctype.ap_mapping(sortmaplist)}
      // Variable renamings follow the same single-or-list rule as operations.
      val bogusvarrens= varrens filterNot
                        {varren => varren.vari.typ.ap_mapping(sortmaplist) ==
                                   (if (varren.varrenp) List(varren.renvar.typ) else varren.renvarlist.map{_.typ})}
      // same for partial operations
      val boguspoprens= poprens filterNot
                       {opren => opren.op.typ.ap_mapping(sortmaplist) ==
                                 (if (opren.oprenp) List(opren.renop.typ) else opren.renoplist.map{_.typ})}
      // The wrong renamings become a signature of their source symbols for one grouped message.
      val bog_sig = Sigmorphism(Nil, bogusoprens, bogusprocrens, bogusvarrens, boguspoprens).sigmorphism_domain
      // Conflicts among the codomain entries.
      val conflcheck = CheckSig.eval_confls(coconfls, "Renamed operation ~A of the mapping has conflicting ~\n                                 signature entries: ~%~{~A~^,~%~}~%",
                                     "Illegal overloading of ~A in codomain of mapping")
      // Lists the wrongly typed renamings grouped by kind.
      val bogcheck = CheckSig.eval_errors(bog_sig, "The following ~As of the mapping are not mapped ~\n                                     to operations of appropriate type: ~%~A~%")
      //Demand that total operations must be mapped to total operations:
      val bogustotaloprens=
        // A total operation must be renamed to total operations only, whether to a single one or
        // to a list of them.
        oprens.filter(x => if (x.oprenp) x.renop.optdomain.nonEmpty else x.renoplist.exists(_.optdomain.nonEmpty))
      // A partial operation renamed to a list passes only when the list has exactly one element
      // and that element is partial; e.g. a list of two partial operations is rejected.
      val boguspartialoprens=
        poprens.filter(x => if (x.oprenp) x.renop.optdomain.isEmpty else x.renoplist.length!=1 || x.renoplist.head.optdomain.isEmpty)
      // Total-to-partial messages first, then partial-to-total, each located by the first matching
      // renaming in the premapping.
      val domcheck=
        bogustotaloprens.map(x => ("Total operation "+x.op.opsym.name+" should not be renamed to a partial operation in mapping",
                                   premapping flatMap {m => (m.presymrenlist.filterType[Preopren] ++ m.presymrenlist.filterType[Preextopren]).
                                                          find{_.op.opsym == x.op.opsym}.map{_.locrenamed}} )) :::
        boguspartialoprens.map(x => ("Partial operation "+x.op.opsym.name+" should not be renamed to a total operation in mapping",
                                     premapping flatMap {m => (m.presymrenlist.filterType[Preopren] ++ m.presymrenlist.filterType[Preextopren]).
                                                          find{_.op.opsym == x.op.opsym}.map{_.locrenamed}} ))
      // Type errors come before conflicts and totality errors.
      bogcheck ::: conflcheck ::: domcheck
    }

  /** Collect errors on the instantiation of parameters together with the error location.
   */
  def check_instantiatedspec(parameterspecs : List[Spec], parameterizedspec : Spec,
       actualspeclist : List[Spec], mapping : Mapping, premapping : Option[PreMapping] = None) : List[(String, Option[Location])] =
    { val subchecks=parameterspecs.map(_ subspecp parameterizedspec)
      // A single message is given even if several parameter specs are not contained.
      val subcheck=
        if (subchecks.forall(_.isDefined)) Nil else
           List((lformat("Some parameter specification is not contained in the ~\n                                       parameterized specification.~%"),
                         None)) // FIXME: try to find the spec that doesn't fit.
      // Parameter specs whose containment test did not give true; once the check above passes
      // these are the ones for which it gave false.
      val psubspecs = FlatMap2((x : Option[Boolean], y : Spec) => if (x.contains(true)) Nil else List(y), subchecks, parameterspecs)
      // Parameter specs whose containment test gave true.
      val tsubspecs = FlatMap2((x : Option[Boolean], y : Spec) => if (x.contains(true)) List(y) else Nil, subchecks, parameterspecs)

      // Without parameter specs the parameterized spec itself is used; otherwise the non-contained
      // ones (one directly, several as a union) become a generic spec over the contained ones, and
      // when all are contained their union is used.
      val parameterspec = if (parameterspecs.isEmpty) parameterizedspec
                          else if (!psubspecs.isEmpty) EnrGenspecConstrs.mk_genspec("", if (psubspecs.tail.isEmpty) psubspecs.head
                                                                                      else EnrGenspecConstrs.mk_unionspec("", psubspecs, ""),
                                                                                      tsubspecs, Csignature.empty_csignature, Nil, Nil, Nil, Nil, "", Nil)
                          else EnrGenspecConstrs.mk_unionspec("", tsubspecs, "")
      // The actual specs must form a valid union; these messages carry no location.
      val uncheck = CheckEnrGenDataspec.check_unionspec(actualspeclist, false).map((_,None))
      val res0 = subcheck ::: uncheck
      // Stage one: containment or union errors stop further checks.
      if (res0 != Nil) res0 else
     { val sigemap= CheckInstspec.symmaplist_to_sigmapping(mapping.extsymmaplist)
      // Each partial operation must map to exactly one image, and that image must be an
      // instantiated operation.
      val popcheck =
        sigemap.sigmap_popmaps.flatMap{ opmap =>
          if (opmap.mapexprorproclist.size == 1 && opmap.mapexprorproclist.head.isexprp && opmap.mapexprorproclist.head.expr.instopp) Nil
          else List((lformat("Partial operation ~A must be mapped to an operation.~%", opmap.op.opsym.name), None))}


      // Plain maps and renamings, as in check_mapping_and_extend_domain.
      val sigmap= CheckInstspec.symmaplist_to_sigmapping(mapping.symmaplist)
      val sigmorph=CheckRenActspec.extsymrenlist_to_extsigmorphism(mapping.symrenlist)
      val tomap_sig0 = parameterizedspec.specsignature
      val tomap_sig = tomap_sig0.novars_signature
      val sigemap_dom=sigemap.sigmapping_domain
      // True when sort nat is mapped to anything but nat itself.
      val nat_mappedp = sigemap.sigmap_sortmaps.exists{sm =>
                                                       (sm.sort.tyco eq GlobalSig.nat_sort) && List(GlobalSig.nat_type)!=sm.maptypelist}
      // Mapping nat aborts with an exception rather than a message.
      if(nat_mappedp) throw Typeerror(List("Mapping sort nat is not allowed"))

      val psig = parameterspec.specsignature
      // Unmapped symbols of the parameterized spec, split into parameter and target parts.
      val nm_sig=tomap_sig.rawsignature_difference(sigemap_dom)
      val nm_psig=nm_sig.rawsignature_intersection(psig)
      val nm_gsig=nm_sig.rawsignature_difference(nm_psig)
      // Unmapped parameter symbols are added as identity maps, unmapped target symbols as identity
      // renamings.
      val sigmap1=sigmap.sigmapping_add_idrenamed(nm_psig)
      val sigmap1_dom=sigmap1.sigmapping_domain
      val sigmorph1=sigmorph.sigmorphism_add_idrenamed(nm_gsig)

      val sigmorph1_dom=sigmorph1.sigmorphism_domain
      // Everything the mapping now covers, maps and renamings together.
      val sig_dom=sigmap1_dom.rawsignature_union(sigmorph1_dom)
      val dup_sig = sig_dom.signature_duplicates
      val confls = sig_dom.signature_confls(false)
      // Union of the actual specs, whose signature supplies the actual variables.
      val aspec=EnrGenspecConstrs.mkunionspec("", actualspeclist, "" ,false)
      
      val asig0=aspec.specsignature
      val actvars = asig0.varlist
      val genvars = parameterizedspec.specvars
      // Simple flag computed as in check_mapping_and_extend_domain.
      val simple = mapping.symmaplist.forall{
                   case sortmap: Sortmap => sortmap.restrexpr == GlobalSig.true_op && sortmap.eqexpr == GlobalSig.true_op
                   case opmap: Opmap => opmap.mapexprorproclist.forall(_.isexprp) 
                   case _ => true}
      // No total mapping, so image domains of partial operations are not checked here.
      val wmapcheck=check_wellsorted_sigmapping(sigmap1, None, genvars, actvars, simple, premapping)
      // Renamings are checked against the extended sort maps, with the sorts-defined flag off.
      val wmorphcheck=check_wellsorted_sigmorphism_with_sortmaplist(sigmorph1, sigemap.sigmap_sortmaps, false, premapping)
      // Covered symbols not in the parameterized signature, variables included.
      val xm_sig = sig_dom.rawsignature_difference(tomap_sig0)
      //todo: check also no transition from E to E' variables - opens, somehow interdep with constants.
      val xmcheck= CheckSig.eval_errors(xm_sig,
                    "The following ~As should not be mapped or renamed by the mapping: ~%~A~%")
      val dupcheck= CheckSig.eval_errors(dup_sig, "The following ~As are mapped or renamed several times by the mapping: ~A~%")
      val conflcheck= CheckSig.eval_confls(confls,  "cannot map operations ~A with incompatible types~%~{~A~^, ~}~%",
                                     "Illegal overloading of ~A in domain of mapping")
      // Stage two: mapping shape errors stop further checks.
      val res1=List(popcheck, wmapcheck, wmorphcheck, xmcheck, dupcheck, conflcheck).flatten
      if (res1 != Nil) res1
      else
      { val asig = asig0.novars_signature
        val apsig = aspec.specparamsignature
        val mappedsig = sigmap1.sigmapping_codomain
        val morphedsig = sigmorph1.extsigmorphism_codomain
        // Renamed symbols that are not in the target part of the parameterized spec.
        val x_tarrensig = sigmorph1_dom.rawsignature_difference(tomap_sig.rawsignature_difference(psig))
        // Mapped symbols that are not in the parameter.
        val x_parmapsig = sigmap1_dom.novars_signature.rawsignature_difference(psig)
        // Images of maps that are neither in the actual signature nor in the predefined one.
        val x_tarmapsig = mappedsig.rawsignature_difference(asig).rawsignature_difference(SigdefConstrs.predef_sig).
                          novarsofsorts_sig(asig.sortlist.map(_.toPolysort))
        
        val trchk = CheckSig.eval_errors(x_tarrensig, "The following ~As of the parameterized spec~%~\n                                           are renamed but not in the target~%~A~%")
        val pmchk = CheckSig.eval_errors(x_parmapsig, "The following ~As of the parameterized spec~%~\n                                           are mapped but not in the parameter~%~A~%")
        val tmchk = CheckSig.eval_errors(x_tarmapsig, "The following mapped ~As of the parameterized spec~%~\n                                           are not in the actual specification~%~A~%")
    
        
        // Combined images of maps and renamings, without variables.
        val rensig0=mappedsig.rawsignature_union(morphedsig)
        val rensig=rensig0.novars_signature
        // Conflicts between actual symbols and images, with sorts checked as defined.
        val sigconfls = asig.rawsignature_union(rensig).signature_confls(true)
        // Several renamings with the same target.
        val coddup_sig = morphedsig.signature_duplicates
        val codconfls = morphedsig.signature_confls(false)

        // Non-identity renamings of target symbols whose images already exist in the actual spec.
        val x_sig = sigmorph1.extsigmorphism_remove_if_idrenamed(sigmap1.sigmap_sortmaps).sigmorphism_of_domain(sig_dom.rawsignature_difference(psig)).
                      extsigmorphism_codomain.rawsignature_intersection(asig)
        // Images of renamed parameter symbols that involve sorts of the actual spec which are not
        // among its parameter sorts.
        val y_sig = sigmorph1.sigmorphism_of_domain(psig).extsigmorphism_codomain.
                      signature_with_any_sorts(detdifference_eq(asig.sortlist, apsig.sortlist)).novars_signature

        val coddupcheck= CheckSig.eval_errors(coddup_sig, "Several ~As are renamed to the following (new) ~\n                                                   symbols:~%~A~%")
        val codconflcheck= CheckSig.eval_confls(codconfls, "Renamed operation ~A of the morphism has conflicting signature entries: ~%~{~A~^,~%~}~%" ,
                                     "Illegal overloading of ~A in codomain of morphism")

        val yycheck=CheckSig.eval_confls(sigconfls,  // These error messages don't contain the type.
                                   "Operation ~A of the actual spec conflicts~%~\n                                        with actualized symbols of the parameterized spec:~%~{~A~^, ~}~%",
                                    "Conflict between ~A in actual spec and actualized symbols~%~\n                                        of the parameterized spec~%")

        val xcheck= CheckSig.eval_errors(x_sig, "The following renamed target ~As of the parameterized spec~%~\n                                       also appear in the actual spec~%~A~%")
                                   
        val ycheck= CheckSig.eval_errors(y_sig, "The following renamed parameter ~As of ~\n                                       the parameterized spec~%~\n                                       are mapped to nonexisting target symbols of the ~\n                                       actual specification~%~A~%")

                        
        // Stage three: clashes with the actual spec stop the last check.
        val ok_until_now = List(xcheck,ycheck, coddupcheck, codconflcheck, yycheck, trchk, pmchk, tmchk).flatten
        if (ok_until_now != Nil) ok_until_now else
       { val gens_aspec = sdetunionmap((x : Spec) => x.specgens, actualspeclist)
         val agens_pspec = Nil // TODO: generation clauses of the parameter spec are not taken into account yet.
         val act_genlist = agens_pspec.filterNot((agen_pspec : Gen) => gens_aspec.
                              exists (gen_aspec => agen_pspec.is_weaker_gen(gen_aspec))) ::: gens_aspec
         // Collects the sort constructors of every generation clause; any constructor seen twice,
         // even within one clause, is reported.
         val dupsorts = get_duplicates_eq(act_genlist.foldLeft(Nil:List[TyCo])((sortli, gen) => gen.gensortlist.map(_.tyco) ::: sortli))
         // One message lists the symbols of all such sorts; otherwise the result is empty.
         if (dupsorts!=Nil) List((
                lformat("The following sorts are generated by at least ~\n                                          two different `generated by'-clauses ~\n                                          in the instantiated specification: ~%~A~%", dupsorts.map(_.sortsym)),
                        None))
         else Nil }
    } } }

}
