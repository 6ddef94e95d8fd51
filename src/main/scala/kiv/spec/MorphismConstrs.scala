/*
 * Checks each kind of symbol renaming for a specification morphism and builds the renaming object,
 * throwing a Typeerror with a message and an error tag when a rule is broken. The typed builders
 * (mksortren, mkopren, mkextopren) check resolved sorts and operations. The pre builders
 * (mkpresortren, mkpreopren, mkpreextopren) check parsed forms and attach a source location to
 * each error. makepreextfctren fills in missing priorities and then hands over to mkpreextopren.
 * mkmorphism gathers finished renamings into a Morphism, rejecting variable and extended
 * renamings.
 */
package kiv.spec

import kiv.expr._
import kiv.parser._
import kiv.printer.Prettyprint._
import kiv.signature.GlobalSig
import kiv.util._
import kiv.util.ScalaExtensions.ListExtensions

object MorphismConstrs {
  def mksortren(polysort: Type, rensort: Type, str: String) = {
    if (!polysort.polysortp)
      throw Typeerror(List("Type " + xpp(polysort) + " to be renamed must be a (polymorphic) sort ",
                           "dynamic type error in mksortren"))
    else if (GlobalSig.predef_sorts.contains(polysort.tyco) && rensort != polysort)
      throw Typeerror(List("Predefined sorts cannot be renamed in morphism", "dynamic type error in mksortren"))
    else {
      // These are the type variables of rensort that are not among polysort's type arguments. For
      // example, renaming list(a) to map(a, b) leaves b, so the renaming is rejected.
      val extratypevars = Primitive.detdifference_eq(rensort.typevars, polysort.typeargs)
      if (!extratypevars.isEmpty)
        throw Typeerror(List(xformat("Sort ~A is renamed to ~A with extra type variables "
                                       + "~{~A~^, ~}",
				     polysort, rensort, extratypevars),
			     "dynamic type error in mksortren"))
      else Sortren(polysort, rensort, str)
    }
  }

  def mkopren(op: NumOp, renop: NumOp, str: String): Symren = {
    // Numerals are tested before predefined operations, so a numeral gets its own message. Only an
    // operation that passes every test reaches the cast to Op.
    if (op.numeralp)
      throw Typeerror(List("Numerals cannot be renamed in morphism",
                           "dynamic type error in mkopren"))
    else if (GlobalSig.is_predef_op(op))
      throw Typeerror(List("Predefined operations cannot be renamed in morphism",
                           "dynamic type error in mkopren"))
    else if (renop.iteopp || renop.eqopp)
      throw Typeerror(List("Operation cannot be renamed to if-then-else/equality",
                           "dynamic type error in mkopren"))
    else Opren(op.asInstanceOf[Op], renop, str)
  }

  /**
   * The constant, function and predicate wrappers all share mkopren's checks and pass their
   * comment string through unchanged.
   */
  def mkconstren(obj: Op, obj2: NumOp, constcomment: String) =
    mkopren(obj, obj2, constcomment)

  def mkfctren(obj: Op, obj2: NumOp, fctcomment: String) =
    mkopren(obj, obj2, fctcomment)

  def mkprdren(obj: Op, obj2: NumOp, prdcomment: String) =
    mkopren(obj, obj2, prdcomment)

  def mkextopren(op: NumOp, renops: List[NumOp], str: String): Symren = {
    if (op.numeralp)
      throw Typeerror(List("Predefined operations cannot be renamed in morphism",
                           "dynamic type error in mkextopren"))
    else if (GlobalSig.is_predef_op(op))
      throw Typeerror(List("Predefined operations cannot be renamed in morphism",
			   "dynamic type error in mkextopren"))
    else if (renops.forall(renop => !(renop.eqopp || renop.iteopp)))
      Extopren(op.asInstanceOf[Op], renops, str)
    else throw Typeerror(List("Operation cannot be renamed to if-then-else/equality",
			      "dynamic type error in mkextopren"))
  }

  /**
   * The checks run in this order: not a sort, system type variables, extra type variables,
   * predefined sort. Every error is reported at the location of the renamed sort's type
   * constructor symbol.
   */
  def mkpresortren(polysort: Type, prepolysort: PreType, renprety: PreType, str: StringAndLocation): PreSymren = {
    if (!polysort.polysortp)
      throw Typeerror(List("Renamed type is not a (polymorphic) sort in morphism",
			   "dynamic type error in mkpresortren"), prepolysort.pretyco.pretycosymloc.loc)
    else {
      val systyovs = renprety.systyovs
      if (!systyovs.isEmpty)
	throw Typeerror(List("System type variables not allowed in renamed type",
			     "dynamic type error in mkpresortren"), prepolysort.pretyco.pretycosymloc.loc)
      else {
	val extratypevars = Primitive.detdifference(renprety.pretyovs, prepolysort.pretypeargs)
	if (!extratypevars.isEmpty)
	  throw Typeerror(List("Type variables of renamed type are not a subset of those renamed sort",
			       "dynamic type error in mkpresortren"), prepolysort.pretyco.pretycosymloc.loc)
	else if (GlobalSig.predef_sorts.contains(polysort.tyco))
	  throw Typeerror(List("Predefined sorts cannot be renamed in morphism",
			       "dynamic type error in mkpresortren"), prepolysort.pretyco.pretycosymloc.loc)
	else Presortren(polysort, prepolysort, renprety, str)
      }
    }
  }

  def mkpreopren(preop: PreOp, rensym: AnySymAndLocation, prio: Int, comment: StringAndLocation): PreSymren =
    preop.op match {
      // A PreOp whose op is null has no inferred operation, so it is reported as an internal error
      // rather than a user error.
      case null => throw Typeerror(List(lformat("Infered Op for PreOp ~A in Preopren is missing.", preop.opsym),
					"Internal error in mkpreopren."), preop.location)
      // Only constants may be renamed to a numeral, whether the numeral is given as an int or as a
      // string. The inner match below covers just those two cases, which the guard ensures.
      case op if !op.constp && (rensym.isInstanceOf[IntAndLocation] || rensym.isInstanceOf[StringAndLocation]) =>
	throw Typeerror(List(lformat("Non-constant operation ~A cannot be renamed to numeral ~A.",
				     op.opsym,
				     rensym match {
				       case sandl: StringAndLocation => sandl.str
				       case iandl: IntAndLocation => iandl.int_
				     })),
			preop.location)
      case op if GlobalSig.is_predef_op(op) =>
	throw Typeerror(List("Predefined operations cannot be renamed in morphism.",
			     "Dynamic type error in mkpreopren."),
			preop.location)
      case _ => rensym match {
	// Only symbol targets are compared with iteandeq; numeral targets skip this test.
	case SymbolAndLocation(rensym, l) if iteandeq.contains(rensym) =>
	  throw Typeerror(List(lformat("Operation ~A cannot be renamed to if-then-else/equality.",
				       preop.op.opsym),
			       "Dynamic type error in mkpreopren."),
			  preop.location)
	case _ => Preopren(preop, rensym, prio, comment)
      }
    }

  // symbols of if-then-else and equality, which no operation may be renamed to
  val iteandeq = List(GlobalSig.ite_rop.opsym, GlobalSig.eq_rop.opsym)

  def mkpreextopren(preop: PreOp, renops: List[(AnySymAndLocation, Int)], comment: StringAndLocation): Preextopren = {
    // Unlike mkpreopren, this builder allows numeral targets for non-constant operations. That
    // case is checked only in makepreextfctren.
    val op = preop.op
    if(op == null) throw Typeerror(List(lformat("Infered Op for PreOp ~A in Preopren is missing.", preop.opsym),
					"Internal error in mkpreextopren."),
				   preop.location)
    if(GlobalSig.is_predef_op(op))
      throw Typeerror(List(lformat("Predefined operation ~A cannot be renamed in morphism.", op),
			   "Dynamic type error in mkpreextopren."),
		      preop.location)
    // Only SymbolAndLocation targets can name if-then-else or equality. The error points at the
    // first offending target.
    val predefrenops = renops.map(_._1).filterType[SymbolAndLocation].filter(x => iteandeq.contains(x.sym))
    if(!predefrenops.isEmpty)
      throw Typeerror(List(lformat("Operation ~A cannot be renamed to if-then-else/equality.", op),
			   "Dynamic type error in mkpreextopren."),
		      predefrenops.head.loc)
    Preextopren(preop, renops, comment)
  }

  def makepreextfctren(preop: PreOp, renops: List[(AnySymAndLocation, Option[Int])], comment: StringAndLocation): Preextopren = {
    val op = preop.op
    if(op == null) throw Typeerror(List(lformat("Infered Op for PreOp ~A in Preopren is missing.", preop.opsym),
					"Internal error in makepreextfctren."),
				   preop.location)
    val renops0 = renops.map(_._1)
    val (ints, strings) = (renops0.filterType[IntAndLocation], renops0.filterType[StringAndLocation])
    // The error location is the first int target if there is one, otherwise the first string
    // target.
    if(!op.constp && (!ints.isEmpty || !strings.isEmpty))
      throw Typeerror(List(lformat("Non-constant operation ~A cannot be renamed to numeral operations ~{~A~^, ~}.",
				   preop.opsym, ints.map(_.int_.toString) ++ strings.map(_.str)),
			   "type error in makepreextfctren"),
		      if(!ints.isEmpty) ints.head.loc else strings.head.loc)
    // missing priorities default to the priority of the renamed operation
    val renops_with_prios = renops.map {
      // For example, a target given as (sym, None) becomes (sym, op.prioint) before the checks in
      // mkpreextopren run.
      case (renoploc, prioopt) => (renoploc, prioopt.getOrElse(op.prioint))
    }
    mkpreextopren(preop, renops_with_prios, comment)
  }

  // These return the Varren, Extvarren and Procren companions themselves, so callers apply them
  // directly and no checks are made.
  def mkvarren = Varren
  def mkextvarren = Extvarren
  def mkprocren = Procren

  def mkmorphism(symrenlist: List[Symren]) = {
    // Variable renamings are tested before extended ones, and each error message lists every
    // offending renaming.
    val varrens = symrenlist.filter(_.varrenp)
    if (!varrens.isEmpty)
      throw Typeerror(List(lformat("Variable renamings ~A not allowed in morphism (when localsig)", varrens),
			   "dynamic type error in mkmorphism"))
    else {
      val extrens = symrenlist.filter(x => x.extvarrenp || x.extoprenp)
      if(extrens.isEmpty)
	Morphism(symrenlist)
      else throw Typeerror(List(lformat("Extended renamings ~A not allowed in morphism", extrens),
				"dynamic type error in mkmorphism"))
    }
  }
}
