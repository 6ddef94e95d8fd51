/*
 * Rewrites the specifications of a loaded development graph into a polymorphic form and
 * pretty-prints each result to targetdir/specs/<name>/specification.utf8. main changes into
 * projectdir, loads the graph and hands it to make_polymorphic(dvg, targetdir). That method picks
 * an element spec name per spec with compute_elemname and calls the Spec overload of
 * make_polymorphic, which matches on the spec kind. In each case it swaps used and parameter specs
 * through leave_out_sp and pushes elemna through signatures, generators, datasorts, renamings and
 * mappings using the smaller overloads. Axioms, theorems, declarations and assertions are
 * rewritten by the ap_standardhmap overloads with the fixed operation map standardsigmap.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.fileio.file
import kiv.instantiation._
import kiv.module._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.project._
import kiv.signature._
import kiv.spec._
import kiv.util._

import collection.mutable.HashMap
import GlobalSig._
import kiv.util.ScalaExtensions._

/**
 * Creates a polymorphic version of the specifications of a loaded project and writes them to a target directory.
 */
object MakePolymorphic {

  /**
   * Directory that main changes into before loading the development graph; no other method here
   * reads it.
   */
  val projectdir = "?/lib/separation"

  /**
   * Output root that main passes to make_polymorphic(dvg, targetdir); inside that method the
   * parameter of the same name shadows this field.
   */
  val targetdir = "?/lib/polyseparation"

  /**
   * Starts as true; make_polymorphic(dvg, targetdir) sets it to false before the first spec is
   * translated.
   */
  var withcurrentsig = true

  /** specs that are not translated */
  val skipspecs = List("heap", "heap-aux", "heap-aux-inst")

  var topspecpoly : Boolean = false
  var refargtype = mkty0("hnode")
  var elemname = "elem"

  // specs whose element spec is "tord"
  val tordspecs = List("olist", "olist-sort", "olist-min-max","oarray-sort",
  "oset", "ostore",
  "rbtree-ord-functions", "rbtbasic-asm", "rbtset-asm", "rbtheap-rasm", "rbtheap-refine",
   "rbtree-asm", "rbtree-refine", "abs-rbset-rbtree", "abs-rbtheap-rbtree")

  // specs whose element spec is "ring"
  val ringspecs = List("matrixops", "VerifyThis3-sequential", "VF3conc", "VF3conc-proofs", "tidset-npset")

  // specs whose element spec is "cell"
  val cellspecs = List("linked-list", "linked-list-seg")

  // specs whose element spec is "node"
  val nodespecs = List("linked-tree")

  // address type: (ref fnode)
  val adrtype = refof(mkty0("fnode"))

  /** container sorts with one element type; these sorts are dropped from the current signature */
  val containerofelemtype = List("set", "stream", "bag", "list", "matrix", "array", "graph", "rbtree")

  /** type variables for states and actions */
  val typevarcs = Type.mktyov('cs)
  /**
   * Type variable for the action type of a product automaton: pfxtotypes returns it for the
   * prefixes "pa" and "pc", and mkioautexpr uses it as the result type of both renaming variables.
   */
  val typevarpa = Type.mktyov('pa)
  /**
   * State type of the abstract component; pfxtotypes pairs it with typevars for "pa", and
   * mkioautexpr uses it as the second component's state for "pa".
   */
  val typevaras = Type.mktyov('as)
  /**
   * State type of the first component automaton in the product case of mkioautexpr, and the second
   * half of the paired state type in pfxtotypes.
   */
  val typevars = Type.mktyov('s)
  /**
   * External output type: every automaton that mkioautexpr builds has an ext function from actions
   * to opt of this type.
   */
  val typevare = Type.mktyov('e)
  /**
   * Action type of the second component automaton when mkioautexpr is called with prefix "pc".
   */
  val typevarca = Type.mktyov('ca)
  /**
   * Action type of the second component automaton when mkioautexpr is called with prefix "pa".
   */
  val typevaraa = Type.mktyov('aa)

  /** generic specs whose renamed, actualized or instantiated versions are replaced by the generic spec itself */
  val polyspecs = List("list-data", "list", "list-del", "list-getput", "list-last", "list-set", "list-perm",
    "set-basic", "set-union", "bag-basic", "bag-union", "store", "store+set",
  "stream-basic", "stream",
  "ops", "rg", "rtc", "heap-aux-inst", "heap-aux")

  // special treatment for spec reflist
  val reflistvar = new Xov('x, mkty0("reflist"), false)

  /**
   * Empty-list constant [] of sort reflist with arity 0 and no domain; its only use here is in
   * reflistdom, to state non-emptiness.
   */
  val empreflist = new InstOp(new Op(Symbol("[]"), mkty0("reflist"), 0, None), mkty0("reflist"))

  /**
   * Domain predicate λ x. ¬ (x = []) over reflist, attached to headsel and tailsel so that .head
   * and .tail are partial and undefined on the empty list.
   */
  val reflistdom = new Lambda(List(reflistvar), FormulaPattern.Neg(FormulaPattern.Eq(reflistvar, empreflist)))

  /**
   * Selector .head from reflist to Ref, guarded by reflistdom; standardhmap substitutes it for the
   * hd operation on reflist.
   */
  val  headsel = {
    val funty = Type.mkfuntype(List(mkty0("reflist")), mkty0("Ref"))
    new InstOp(new Op(Symbol(".head"), funty, 1, Some(reflistdom)), funty)
  }

  /**
   * Selector .tail from reflist to reflist, guarded by reflistdom; standardhmap substitutes it for
   * the tl operation.
   */
  val  tailsel = {
    val funty = Type.mkfuntype(List(mkty0("reflist")), mkty0("reflist"))
    new InstOp(new Op(Symbol(".tail"), funty, 1, Some(reflistdom)), funty)
  }


  /**
   * Operation replacement table for ap_simplehmap: hd and tl on reflist become the .head and .tail
   * selectors, the pair constructors ×× and × become the generic 2-tuple constructor at the same
   * function type, and the selectors .1, .2, .obj and .aux become the tuple selectors ._1 and ._2.
   * Keys are made with mkcachedop, so they have to match the operations in the loaded signature in
   * symbol, type, priority and domain.
   */
  val standardhmap = HashMap[Op,List[Exprorproc]]( OpXovConstrs.mkcachedop('hd, Type.mkfuntype(List(mkty0("reflist")), mkty0("Ref")),-1, Some(reflistdom)) -> List(Isexpr(headsel)),
                                                    OpXovConstrs.mkcachedop('tl, Type.mkfuntype(List(mkty0("reflist")), mkty0("Ref")),-1, Some(reflistdom)) -> List(Isexpr(tailsel)),
                                                    OpXovConstrs.mkcachedop(Symbol("××"), Type.mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux")),9, None) -> List(Isexpr(mktup2constr(Type.mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux"))))),
                                                    OpXovConstrs.mkcachedop(Symbol("×"), Type.mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair")),12, None) -> List(Isexpr(mktup2constr(Type.mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair"))))),
                                                    OpXovConstrs.mkcachedop(Symbol(".1"), Type.mkfuntype(List(mkty0("pair")), mkty0("elem")),1,None) -> List(Isexpr(tupsel(1, Type.mkfuntype(List(mkty0("pair")), mkty0("elem"))))),
                                                        OpXovConstrs.mkcachedop(Symbol(".2"), Type.mkfuntype(List(mkty0("pair")), mkty0("elem")),1,None) -> List(Isexpr(tupsel(2, Type.mkfuntype(List(mkty0("pair")), mkty0("elem"))))),
                                                    OpXovConstrs.mkcachedop(Symbol(".obj"), Type.mkfuntype(List(mkty0("objaux")), mkty0("obj")),1,None) -> List(Isexpr(tupsel(1, Type.mkfuntype(List(mkty0("objaux")), mkty0("obj"))))),
                                                    OpXovConstrs.mkcachedop(Symbol(".aux"), Type.mkfuntype(List(mkty0("objaux")), mkty0("aux")),1,None) -> List(Isexpr(tupsel(2, Type.mkfuntype(List(mkty0("objaux")), mkty0("aux"))))),
                                                    OpXovConstrs.mkcachedop('hd, Type.mkfuntype(List(mkty0("reflist")), mkty0("Ref")),-1, Some(reflistdom)) -> List(Isexpr(headsel)),
                                                    OpXovConstrs.mkcachedop('tl, Type.mkfuntype(List(mkty0("reflist")), mkty0("Ref")),-1, Some(reflistdom)) -> List(Isexpr(tailsel)),
                                                    OpXovConstrs.mkcachedop(Symbol("××"), Type.mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux")),9, None) -> List(Isexpr(mktup2constr(Type.mkfuntype(List(mkty0("obj"), mkty0("aux")), mkty0("objaux"))))),
                                                    OpXovConstrs.mkcachedop(Symbol("×"), Type.mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair")),12, None) -> List(Isexpr(mktup2constr(Type.mkfuntype(List(mkty0("elem"), mkty0("data")), mkty0("pair"))))),
                                                    OpXovConstrs.mkcachedop(Symbol(".1"), Type.mkfuntype(List(mkty0("pair")), mkty0("elem")),1,None) -> List(Isexpr(tupsel(1, Type.mkfuntype(List(mkty0("pair")), mkty0("elem"))))),
                                                        OpXovConstrs.mkcachedop(Symbol(".2"), Type.mkfuntype(List(mkty0("pair")), mkty0("elem")),1,None) -> List(Isexpr(tupsel(2, Type.mkfuntype(List(mkty0("pair")), mkty0("elem"))))),
                                                    OpXovConstrs.mkcachedop(Symbol(".obj"), Type.mkfuntype(List(mkty0("objaux")), mkty0("obj")),1,None) -> List(Isexpr(tupsel(1, Type.mkfuntype(List(mkty0("objaux")), mkty0("obj"))))),
                                                    OpXovConstrs.mkcachedop(Symbol(".aux"), Type.mkfuntype(List(mkty0("objaux")), mkty0("aux")),1,None) -> List(Isexpr(tupsel(2, Type.mkfuntype(List(mkty0("objaux")), mkty0("aux"))))))

  /**
   * Packs standardhmap into a Sigmap whose sort, procedure, variable and prefix parts are all
   * empty, so the listed operations are the only symbols with a replacement; every ap_standardhmap
   * overload uses this value.
   */
  val standardsigmap = Sigmap(Map[TyCo, MappedSort](), standardhmap.toMap, Map[Proc, Proc](),
    HashMap[Xov, List[Xov]](), HashMap[Xov, Xov](), PrefixMap(List(), List()), PrefixMap (List(), List()))

  /** Replacement of pure polymorphic specs */
  val purepolyspecs = Map("elem" -> List(), "obj" -> List(), "gobj" -> List(), "gaux" -> List(), "aux" -> List(), "obj-aux" -> List(), "refobj" -> List("ref"))

  val heapauxmap = Map(Symbol("__=>") -> Symbol("=>"), Symbol("==>_") -> Symbol("=>_"), Symbol("==>?") -> Symbol("=>?"), Symbol("]__") -> Symbol("]"), Symbol("__mk") -> Symbol("mk"), Symbol("__∃") -> Symbol("_∃"))

  /**
   * Entry point. It changes into projectdir first, then loads the development graph, then
   * translates everything into targetdir; an exception from any spec ends the run before
   * "Finished." is printed.
   */
  def main(args: Array[String]) {
    // go to dir
    file.cd(projectdir)
    println("loaded " + projectdir)
    // load project
    val dvg = loadDevgraph
    make_polymorphic(dvg, targetdir)
    println("Finished.")
  }

  /** container sorts with their container name and element types */
  lazy val container1types = List(("natset", "set", nat_type), ("natstream", "stream", nat_type),
    ("assoclist", "list", pairof(typevara, typevarb)),
    ("reflist", "list", mkty0("Ref")), ("natlist", "list", nat_type), ("lrpath", "list", mkty0("lrdescendant")),
                             ("npset", "set", nat_type), ("Tidset", "set", mkty0("Tid")), ("refset", "set", mkty0("ref")),("node", "node", typevara),
    ("cstatelist", "list", typevarcs), ("statelist", "list", typevars), ("astatelist", "list", typevaras),
                         ("cstatestream", "stream", typevarcs), ("statestream", "stream", typevars), ("astatestream", "stream", typevaras),("rbheap", "heap", mkty0("rbnode")))

  /**
   * Containers with a key and a value type, given as (sort name, container name, key type, value
   * type); make_polymorphic(csig) only reads the sort name, to drop such sorts from a current
   * signature.
   */
  lazy val container2types = List(("sparsearray", "store", mkty0("natpair"), mkty1("set", mkty0("ring"))))

  /**
   * Containers with three type arguments (state, action, external), given in the same form; again
   * only the first component is read, when dropping sorts.
   */
  lazy val container3types = List(("IOAutomaton", "IOAutomaton", typevars, typevara, typevare))

  /**
   * Maps the spec name "gelem" to "gen-tord" and "ring" to "gen-ring" and returns every other name
   * unchanged, e.g. "olist" stays "olist".
   */
  def spenam(sp: Spec): String = if (sp.specname == "gelem") "gen-tord" else (if (sp.specname == "ring") "gen-ring" else sp.specname)

  /** translates all non-library specs of the development graph and writes them below targetdir */
  def make_polymorphic(dvg: Devgraph, targetdir: String) {
    // Cleared before the loop, so every spec in this run is translated with the flag false.
    withcurrentsig = false
    // go through all specs
    dvg.devspeclist foreach (devsp => {
      // Library entries are reported and skipped; nothing is written for them.
      if (devsp.libp)
        // skip lib entries
        println("Ignoring library " + devsp.specname)
      else
      // Names in skipspecs are skipped by name; an entry whose spec is not installed (specspec
      // empty) is only reported on stderr, and the loop goes on with the next entry.
      if (skipspecs.contains(devsp.specname)) println("Skipping " + devsp.specname)
      else if (devsp.specspec.isEmpty) System.err.println("Left out non-installed spec " + devsp.specname)
      else {
        val sp = devsp.specspec.get
        // A nonEmpty result means leave_out_sp would replace this spec by others wherever it is
        // used (a pure polymorphic spec, or a renamed, actualized or instantiated form of a spec
        // in polyspecs), so no file is written for it; "gref" is the one name translated anyway.
        if (leave_out_sp(dvg, devsp.specspec.get).nonEmpty && devsp.specname != "gref") println("Left out " + devsp.specname)
        else {
          println("Translating " + devsp.specname)
          // Output layout: with targetdir "out" and spec "olist" the file becomes
          // out/specs/olist/specification.utf8.
          val specsdir = targetdir + "/specs/"
          val specdir = specsdir + sp.specname
          val filename = specdir + "/specification.utf8"
          // The directory is named from sp.specname, so a graph entry whose name differs from the
          // name inside its spec is refused instead of being written under the wrong name.
          if (devsp.specname != sp.specname) throw new Fileerror(List("Illegally named spec " + devsp.specname + "/" + sp.specname))
          // Creates the specs directory on first use; if a plain file already has that path, a
          // Fileerror is thrown instead.
          if (!file.file_existsp(specsdir)) file.mkdir(specsdir)
          else if (!file.directory_p(specsdir)) throw new Fileerror(List(specsdir + " is not a directory"))
          // Same check for the per-spec directory, which must exist before file.overwrite writes
          // into it.
          if (!file.file_existsp(specdir)) file.mkdir(specdir)
          else if (!file.directory_p(specdir)) throw new Fileerror(List(specdir + " is not a directory"))
          // Element spec name for this spec, e.g. "tord" for "oset" and "" for names in none of
          // the element lists.
          val elemna = compute_elemname(sp.specname)
          // Any Throwable from translation, printing or writing is reported and rethrown as a
          // Fileerror; the error leaves the foreach, so the specs after the failing one are not
          // translated in this run.
          try {
            // Spec-level overload: it returns a new spec of the same or a simpler kind with
            // replaced spec references and polymorphic symbols.
            val ressp = make_polymorphic(sp, elemna, dvg)
            // The spec is pretty-printed to text, and overwrite replaces any file already at that
            // path.
            val resstr = Prettyprint.xpp(ressp)
            file.overwrite(resstr, filename)
            println("Translated " + sp.specname)
          }
          catch {
            case e: Throwable => {
              System.err.println(e.printStackTrace())
              throw new Fileerror(List("Failed to translate " + sp.specname))
            }
          }
        }
      }
    })
  }

  /** name of the element spec used for the spec with the given name, "" if none */
  def compute_elemname(spname: String): String = {
    // The lists are tested in the order tord, ring, cell, node and the first match wins; e.g.
    // "linked-list" gives "cell", "matrixops" gives "ring", and an unlisted name gives "".
    if (tordspecs.contains(spname)) "tord"
    else if (ringspecs.contains(spname)) "ring"
    else if (cellspecs.contains(spname)) "cell"
    else if (nodespecs.contains(spname)) "node"
    else ""
  }

  /**
   * Builds a type application whose raw type constructor has arity 2, matching the two arguments,
   * e.g. mkty2("store", k, v) for storeof.
   */
  def mkty2(tyconame: String, argty1: Type, argty2: Type) = Type.mktyap(Type.mkrawtyco(Symbol(tyconame), 2), List(argty1, argty2))

  /**
   * Three-argument form, used for IOAutomaton(state, action, external) types in mkioautinstop and
   * mkioautexpr.
   */
  def mkty3(tyconame: String, argty1: Type, argty2: Type, argty3: Type) = Type.mktyap(Type.mkrawtyco(Symbol(tyconame), 3), List(argty1, argty2, argty3))

  /**
   * One-argument form behind setof, listof, refof and the other single-element container helpers
   * below.
   */
  def mkty1(tyconame: String, argty: Type) = Type.mktyap(Type.mkrawtyco(Symbol(tyconame), 1), List(argty))

  /**
   * Nullary type constructor applied to no arguments, i.e. a plain sort such as mkty0("reflist")
   * or mkty0("Ref").
   */
  def mkty0(tyconame: String) = Type.mktyap(Type.mkrawtyco(Symbol(tyconame), 0), List())

  /**
   * Each helper from here to treeof fixes a constructor name for mkty1 or mkty2, e.g.
   * setof(nat_type) is set(nat); pairof is the exception.
   */
  def setof(elem: Type) = mkty1("set", elem)

  def graphof(elem: Type) = mkty1("graph", elem)

  def listof(elem: Type) = mkty1("list", elem)

  def arrayof(elem: Type) = mkty1("array", elem)

  def matrixof(elem: Type) = mkty1("matrix", elem)

  def streamof(elem: Type) = mkty1("stream", elem)

  def bagof(elem: Type) = mkty1("bag", elem)

  def rbtreeof(elem: Type) = mkty1("rbtree", elem)

  def storeof(key: Type, value: Type) = mkty2("store", key, value)

  /**
   * Builds a tuple type rather than a named constructor, e.g. the (as, s) state type returned by
   * pfxtotypes for "pa".
   */
  def pairof(elem1: Type, elem2: Type) = Type.mktupty(List(elem1, elem2))

  def heapof(elem: Type) = mkty1("heap", elem)

  def refof(elem: Type) = mkty1("ref", elem)

  def nodeof(elem: Type) = mkty1("node", elem)

  def cellof(elem: Type) = mkty1("cell", elem)

  def treeof(elem: Type) = mkty1("tree", elem)

  /**
   * Generic 2-tuple constructor with the given function type and priority 0, no domain;
   * standardhmap uses it in place of ×× and ×.
   */
  def mktup2constr(funty: Type): InstOp = new InstOp(new Op(tupconstrsym, funty, 0, None), funty)

  /**
   * Tuple selector named "._" followed by the index, e.g. tupsel(2, ty) gives ._2 at type ty.
   */
  def tupsel(i: Int, funty: Type): InstOp = new InstOp(new Op(Symbol("._" + i), funty, 1, None), funty)

  /**
   * Rewrites the theorem's sequent with standardsigmap and keeps the first element of the returned
   * list; name, usedfors and comment are carried over unchanged.
   */
  def ap_standardhmap(thm: Theorem): Theorem = Theorem(thm.theoremname, thm.theoremseq.ap_simplehmap(standardsigmap).head, thm.theoremusedfors, thm.theoremcomment)

  /**
   * Rewrites every formula an assertion carries, including optional well-founded bounds; Call and
   * SkipCall assertions hold no formula and are rebuilt as they are, and Contract assertions only
   * have their follow-up assertion rewritten.
   */
  def ap_standardhmap(a: Assertion): Assertion = a  match {
    case InvariantAssertion(scope, invariant, exceptions, optwfbound) => InvariantAssertion(scope, ap_standardhmap(invariant), exceptions, optwfbound.map(ap_standardhmap))
    case AssumeInvariantAssertion(scope, invariant, exceptions, optwfbound) => AssumeInvariantAssertion(scope, ap_standardhmap(invariant), exceptions,  optwfbound.map(ap_standardhmap))
    case WfAssertion(scope, wfbound) => WfAssertion(scope, ap_standardhmap(wfbound))
    case StructAssertion(scope, structbound) => StructAssertion(scope, ap_standardhmap(structbound))
    // A cut assertion is rebuilt through cut.AnyCutAssertion with its scope and the rewritten cut
    // formula.
    case cut: AnyCutAssertion => cut.AnyCutAssertion(cut.scope, ap_standardhmap(cut.cutfma))
    case CallAssertion(scope) => CallAssertion(scope)
    case SkipCallAssertion(scope) => SkipCallAssertion(scope)
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) => ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert.map(ap_standardhmap))
  }

  /**
   * Keeps spec name, procedure and label and rewrites each assertion in the list.
   */
  def ap_standardhmap(a: LabelAssertions2): LabelAssertions2 = LabelAssertions2(a.specname, a.proc, a.label, a.assertions.map(ap_standardhmap))

  /**
   * ap_simplehmap returns a list, and its first element is taken as the rewritten expression.
   */
  def ap_standardhmap(e: Expr): Expr = e.ap_simplehmap(standardsigmap).head

  /**
   * Applies the same operation map to a declaration and casts the result back to the caller's
   * declaration type A.
   */
  def ap_standardhmap_decl[A <: Anydeclaration](dcl: A): A = dcl.ap_simplehmap(standardsigmap).asInstanceOf[A]

   /** Replacement of selectors */
  def make_polymorphic(sel: Selector, elemna: String): Selector =  Selector(sel.selectorfct.make_polymorphic(elemna).asInstanceOf[Op], sel.selectorcomment)

  /** Replacement of constructordefs with selectors*/
  def make_polymorphic(cd : Constructordef, elemna: String): Constructordef = Constructordef(cd.constructorop.make_polymorphic(elemna),
      cd.selectorlist.map(sel => make_polymorphic(sel, elemna)), cd.constructorcomment,
      cd.optconstructorprd.map(prdcom => (prdcom._1.make_polymorphic(elemna).asInstanceOf[Op], prdcom._2)))

  /** Replacement of datasortdefs */
  def make_polymorphic(ds : Datasortdef, elemna: String) : Datasortdef = Datasortdef(ds.polysort.make_polymorphic(elemna),
      ds.constructordeflist.map(cd => make_polymorphic(cd, elemna)), ds.datasortcomment, ds.all_setops_datasortsetdef)

  /** Replacement of cgens */
  def make_polymorphic(cgen: Cgen, elemna: String): Cgen = {
    // Splits the generator clause into its sorts, constants and functions, and converts each group
    // with elemna.
    val Gen(gensortlist, genconstlist, genfctlist, freep) = cgen.gen
    val polysorts = gensortlist.map(_.make_polymorphic(elemna))
    val polyconsts = genconstlist.map(_.make_polymorphic(elemna))
    val polyfcts = genfctlist.map(_.make_polymorphic(elemna))
    // filterType[Op] keeps only the converted functions that are still of type Op, since the Gen
    // needs Ops; the free flag and clause name are kept.
    Cgen(cgen.genname, Gen(polysorts, polyconsts, polyfcts.filterType[Op], freep), cgen.gencomment)
  }

  /** Replacement of proctypes */
  def make_polymorphic(pty: ProcType, elemna: String): ProcType = {
    // Converts value, var and out parameter types and the result type one by one; the mode of each
    // parameter list is kept.
    ProcType(pty.mvalueparams.map(_.make_polymorphic(elemna)), pty.mvarparams.map(_.make_polymorphic(elemna)),
      pty.moutparams.map(_.make_polymorphic(elemna)), pty.resulttype.make_polymorphic(elemna))
  }

  /** Replacement in current symbols */
  def make_polymorphic(csig: Csignature, elemna: String): Csignature = {
    // Converts each component of the current signature separately; the comments stored with each
    // symbol are kept.
    val Csignature(csorts, cops, cprocs, cvars, cpops) = csig
    // Drops any sort named in containerofelemtype or as the first component of container1types,
    // container2types or container3types, e.g. natlist and sparsearray, since they are no longer
    // declared as sorts in the polymorphic version.
    val polycsorts = csorts.flatMap(csort => {
      if (containerofelemtype.contains(csort._1.tycosym.name)) None
      else if (container1types.exists(_._1 == csort._1.tycosym.name)) None
      else if (container2types.exists(_._1 == csort._1.tycosym.name)) None
      else if (container3types.exists(_._1 == csort._1.tycosym.name)) None
      else {
        // Any other sort is made polymorphic; if the result is a type variable (tyovp) the sort is
        // dropped as well, otherwise its type constructor is kept with the original comment.
        val polyso = csort._1.toPolysort.make_polymorphic(elemna)
        if (polyso.tyovp) None
        else Some((polyso.tyco, csort._2))
      }})
    // Operations and numeric operations are converted; before the Csignature is built, filterType
    // keeps only the pairs still accepted as (NumOp, String).
    val polycops = cops.map(cop => (cop._1.make_polymorphic(elemna), cop._2))
    val polycpops = cpops.map(cop => (cop._1.make_polymorphic(elemna), cop._2))
    // Variables go through mk_polymorphic, a differently named method than for operations, and are
    // cast back to Xov.
    val polycvars = cvars.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov], cv._2))
    // Procedures use the Proc overload below, which converts their parameter types.
    val polycprocs = cprocs.map(cp => (make_polymorphic(cp._1, elemna), cp._2))
    Csignature(polycsorts, polycops.filterType[(NumOp, String)], polycprocs, polycvars, polycpops.filterType[(NumOp, String)])
  }

  /** Replacement of procs */
  def make_polymorphic(p: Proc, elemna: String): Proc = {
    // Keeps the procedure symbol and determinism flag and replaces only the procedure type.
    Proc(p.procsym, make_polymorphic(p.proctype, elemna), p.determp)
  }

  /**Replacement of specs */
  def make_polymorphic(sp: Spec, elemna: String, dvg: Devgraph): Spec = {
    // Dispatches on the spec kind. Most cases rebuild the same kind with converted parts, but
    // GenSpec4 and GendataSpec5 become EnrichedSpec4 or BasicdataSpec4 when their parameter spec
    // is dropped, and ComplexSpec4 can recurse into this method for used specs.
    sp match {
      // Actualized spec: actual specs are replaced through leave_out_sp and the morphism keeps
      // only renamings that stay non-trivial after conversion; the generic spec itself is kept as
      // it is.
      case ActualizedSpec5(na, gensp, aspecs, availablesubmachines, morphism, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
        // The flatMap/getOrElse idiom used in every case: a spec with a replacement list is
        // swapped for that list (an empty list removes it, e.g. "elem"), and a spec without one
        // stays.
        val polyaspecs = aspecs.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x)))
        val polymorphism = Morphism(morphism.symrenlist.flatMap(x => make_polymorphic(x, elemna)))
        ActualizedSpec5(na, gensp, polyaspecs, sp.availablesubmachines, polymorphism, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
      }
      // Instantiated spec: parameter and actual spec lists are filtered the same way, and the
      // mapping is rebuilt by Mapping.mkmapping from the converted maps and renamings, with
      // identity entries dropped.
      case s@InstantiatedSpec5(na, parameterspeclist, parameterizedspec, actualspeclist, availablesubmachines_direct, mapping, comment, specparamsignature, specparamaxioms, specparamdecls, termination_conditions, existence_conditions, congruence_conditions, uniform_conditions, export_conditions, decl_conditions, noethpred_conditions, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
        val polyparamspecs = parameterspeclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x)))
        val polyaspecs = actualspeclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x)))
        val polyrens = mapping.symrenlist.flatMap(x => make_polymorphic(x, elemna))
        val polymaps = mapping.symmaplist.flatMap(x => make_polymorphic(x, elemna))
        val polymapping = Mapping.mkmapping(polymaps,polyrens)
        InstantiatedSpec5(na, polyparamspecs, parameterizedspec, polyaspecs, availablesubmachines_direct, polymapping, comment, specparamsignature, specparamaxioms, specparamdecls, termination_conditions, existence_conditions, congruence_conditions, uniform_conditions, export_conditions, decl_conditions, noethpred_conditions,specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
      }
      // Basic spec: signature and generators are converted with elemna, while axioms, theorems,
      // raw declarations and annotations go through standardsigmap; decllist and label assertions
      // are copied.
      case s@BasicSpec3(na, csig, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions, comment,  freeaxiomlist, speclabels) =>
          BasicSpec3(na, make_polymorphic(csig,elemna), cgenlist.map(make_polymorphic(_,elemna)), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), rawdecllist.map(ap_standardhmap_decl[Anydeclaration]), decllist, annotations.map(ap_standardhmap), labassertions,  comment, freeaxiomlist, speclabels)
      // Generic spec: the parameter spec may be kept, replaced or removed, which decides whether
      // the result stays a GenSpec4.
      case s@GenSpec4(na, parameterspec, usedspeclist, availablesubmachines_direct, csig, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions,  comment,  freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels) => {
        val paramspecs = leave_out_sp(dvg, parameterspec)
        if (paramspecs.nonEmpty && paramspecs.get.length>1) System.err.println("parameter " + parameterspec.specname + " cannot be replaced with " + paramspecs.get.map(_.specname))
        // Three outcomes: no replacement keeps the old parameter; an empty list (e.g. for "elem")
        // leaves no parameter; otherwise the first replacement is used, e.g. "refobj" turns into
        // the spec "ref", with a warning printed first if there were several.
        val optparamspec = if (paramspecs.isEmpty) Some(parameterspec) else {if (paramspecs.get.isEmpty) None else Some(paramspecs.get.head)}
        // distinct is needed because several used specs can be replaced by the same generic spec.
        val polyused = usedspeclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
        // Without a parameter the result is an enriched spec over the converted used specs, with
        // the body converted as in the basic case.
        if (optparamspec.isEmpty)
          EnrichedSpec4(na, polyused, availablesubmachines_direct, make_polymorphic(csig,elemna), cgenlist.map(make_polymorphic(_,elemna)), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), rawdecllist.map(ap_standardhmap_decl[Anydeclaration]), decllist, annotations.map(ap_standardhmap), labassertions, comment,  freeaxiomlist,specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
        else {
          val paramspec = optparamspec.get
          val paramname = paramspec.specname
          // When the new parameter is "ref", "gref" is removed from the used specs.
          GenSpec4(na, paramspec, (if (paramname=="ref") polyused.filterNot(_.specname=="gref") else polyused), availablesubmachines_direct, make_polymorphic(csig, elemna), cgenlist.map(make_polymorphic(_, elemna)), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), rawdecllist.map(ap_standardhmap_decl[Anydeclaration]), decllist, annotations.map(ap_standardhmap), labassertions, comment, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
        }
      }
      // Enriched spec: same conversion as the basic case plus replacement of the enriched specs,
      // with duplicates removed.
      case s@EnrichedSpec4(na, speclist, availablesubmachines_direct, csig, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions, comment,  freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels) => {
        val polyspecs = speclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
        EnrichedSpec4(na, polyspecs, availablesubmachines_direct, make_polymorphic(csig,elemna), cgenlist.map(make_polymorphic(_,elemna)), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), rawdecllist.map(ap_standardhmap_decl[Anydeclaration]), decllist, annotations.map(ap_standardhmap), labassertions, comment, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
      }
      // Renamed spec: only the morphism is converted; the renamed spec is kept even if it is one
      // of polyspecs.
      case s@RenamedSpec5(na, renspec, availablesubmachines_direct, morphism, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
          val polymorph = Morphism(morphism.symrenlist.flatMap(x => make_polymorphic(x, elemna)))
          RenamedSpec5(na, renspec, availablesubmachines_direct, polymorph, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
      }
      // Generic data spec: the parameter is handled as for GenSpec4, except for the specs named
      // "cell" and "node".
      case GendataSpec5(na, parameterspec, usedspeclist, availablesubmachines_direct, datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist, comment, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) =>
         // extension of gen spec case: handle elem case
        val polyused = usedspeclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
        val paramspecs = leave_out_sp(dvg, parameterspec)
        if (paramspecs.nonEmpty && paramspecs.get.length>1) System.err.println("parameter " + parameterspec.specname + " cannot be replaced with " + paramspecs.get.map(_.specname))
        val optparamspec = if (paramspecs.isEmpty) Some(parameterspec) else {if (paramspecs.get.isEmpty) None else Some(paramspecs.get.head)}
        // "cell" and "node" must use exactly one spec named "ref" and have parameter "elem",
        // otherwise a Typeerror is thrown; if so, "ref" becomes the parameter and the used list is
        // emptied.
        val (optparamspec1, polyused1) = if (na=="cell" || na=="node") {
          if (usedspeclist.length != 1) throw Typeerror(List("cell/node is not the expected spec"))
          else if (usedspeclist.head.specname != "ref") throw Typeerror(List("cell/node is not the expected spec"))
          else if (parameterspec.specname!="elem") throw Typeerror(List("cell/node is not the expected spec"))
          else (Some(usedspeclist.head), List())
        }
        else (optparamspec, polyused)
        // With no parameter left, the datasorts become a BasicdataSpec4; variables, size functions
        // and less predicates are converted in both branches.
        if (optparamspec1.isEmpty)
            BasicdataSpec4(na, polyused1, datasortdeflist.map(make_polymorphic(_,elemna)), varcommentlist.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov], cv._2)), sizefctcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), lessprdcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), comment, genaxiomlist, specparamsignature, specparamaxioms,  specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
        else
            GendataSpec5(na, optparamspec1.get, polyused1, availablesubmachines_direct, datasortdeflist.map(make_polymorphic(_,elemna)), varcommentlist.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov], cv._2)), sizefctcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), lessprdcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), comment, genaxiomlist, specparamsignature, specparamaxioms,  specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
    // Basic data spec: used specs are replaced, and datasort definitions, variables, size
    // functions and order predicates are converted.
    case s@BasicdataSpec4(na, usedspeclist, datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist, comment, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
      val polyused = usedspeclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
      val polydatasortlist = datasortdeflist.map(make_polymorphic(_,elemna))
      BasicdataSpec4(na, polyused, polydatasortlist, varcommentlist.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov],cv._2)), sizefctcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), lessprdcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), comment, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
    }
    // ASM spec: input and state variables are converted with mk_polymorphic, initial and final
    // predicates go through standardsigmap, and the rule procedure is kept.
    case s@ASMSpec4(na, asmproc, speclist, availablesubmachines_direct, csig, inputvarlist, state, initpred, finalpred, asmruleproc, rawdecllist, decllist, annotations, labassertions,  comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels) =>
    {
      val polyused = speclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
      ASMSpec4(na, asmproc, polyused, availablesubmachines_direct, make_polymorphic(csig,elemna), inputvarlist.map(x => x.mk_polymorphic(elemna).asInstanceOf[Xov]), state.map(x => x.mk_polymorphic(elemna).asInstanceOf[Xov]), ap_standardhmap(initpred), ap_standardhmap( finalpred), asmruleproc, rawdecllist.map(ap_standardhmap_decl[Anydeclaration]), decllist, annotations.map(ap_standardhmap), labassertions,  comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
    }
    // Data ASM: thread id, state, local and ghost variables are converted; every operation
    // declaration and every ranged assertion inside the declarations is rewritten with
    // standardsigmap.
    case DataASMSpec7(name, basename, speclist, availablesubmachines_direct, usedsubmachines, csig, axiomlist, theoremlist, options, threadid, state, localstate, ghoststate, dataasmtype, crash, rawdeclswithassertionslist, decllist, annotations, comment,obligations, freeaxiomlist, genaxiomlist,gentheoremlist,lemmavariantlist,contracttheoremlist, derivedtheoremlist,specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels) =>
    {
      val polyused = speclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
      DataASMSpec7(name, basename, polyused,availablesubmachines_direct, usedsubmachines, make_polymorphic(csig,elemna), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), options, threadid.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), state.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), localstate.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), ghoststate.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), dataasmtype, crash, rawdeclswithassertionslist.map(x => OpdeclsWithAssertions(x.opdeclarationlist.map(decl => ap_standardhmap_decl[Opdeclaration0](decl)), x.labassertions.map(la => LabelRangedAssertions0(la.specname, la.instname, la.labelrangelist, la.assertions.map(ap_standardhmap)))) ), decllist, annotations.map(ap_standardhmap),  comment, obligations, freeaxiomlist,genaxiomlist,gentheoremlist,lemmavariantlist,contracttheoremlist, derivedtheoremlist,specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
    }
    // Automaton spec: as for the data ASM, plus generators, the initial predicate, labelled
    // operation declarations with their invariants, and the optional rely formula; threadid here
    // is a single variable, not an Option.
    case AutomatonSpec9(name, basename, speclist, availablesubmachines_direct, csig, cgenlist, axiomlist, theoremlist, automatonoptions, state, localstate, ghoststate, threadid, externalLabels, specialActions, initpred, labopdeclswithassertionslist, decllist, optrely, comment, automatonbasespec_direct, programcounterspec, globalstatespec, localstatespec, statespec, actionspec, automatonstepspec, obligations, theoremsfromobligations, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations, refinementData) =>
    {
      val polyused = speclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
      AutomatonSpec9(name, basename, polyused, availablesubmachines_direct, make_polymorphic(csig,elemna), cgenlist.map(make_polymorphic(_,elemna)), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), automatonoptions, state.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), localstate.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), ghoststate.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), threadid.mk_polymorphic(elemna).asInstanceOf[Xov], externalLabels, specialActions, ap_standardhmap(initpred), labopdeclswithassertionslist.map(x => LabOpdeclsWithAssertions(x.labopdecllist.map(ap_standardhmap_decl[LabOpdecl]), x.labinvariants.map(x2 => (x2._1, ap_standardhmap(x2._2))))), decllist.map(ap_standardhmap_decl[LabOpdecl]), optrely.map(ap_standardhmap), comment, automatonbasespec_direct, programcounterspec, globalstatespec, localstatespec, statespec, actionspec, automatonstepspec, obligations, theoremsfromobligations, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations, refinementData)

    }
    // Automaton proof specs are rebuilt unchanged.
    case AutomatonProofs(name, automatonSpec, theorems) =>
    {AutomatonProofs(name, automatonSpec, theorems)}
    // Data ASM refinement specs are rebuilt field for field, with no conversion.
    case DataASMRefinementSpec6(name, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction, csignature, obligations, theoremlist, contracttheoremlist,lemmavariantlist, gentheoremlist, speclist, availablesubmachines_direct, decllist, annotations, labassertions, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
    => DataASMRefinementSpec6(name, exportspec, importspec, procmapping, abstraction, internalequivalence, crashrestriction, csignature, obligations, theoremlist, contracttheoremlist,lemmavariantlist, gentheoremlist, speclist, availablesubmachines_direct, decllist, annotations, labassertions, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
    // Automaton refinements are also rebuilt field for field without conversion.
    case AutomatonRefinement2(name, exportautspec, importautspec, speclist, availablesubmachines_direct, comment, csignature, cgenlist, axiomlist, theoremlist, optabstraction, localabstractions, actionmapping, obligations, theoremsfromobligations, freeaxiomlist, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) =>
      AutomatonRefinement2(name, exportautspec, importautspec, speclist, availablesubmachines_direct, comment, csignature, cgenlist, axiomlist, theoremlist, optabstraction, localabstractions, actionmapping, obligations, theoremsfromobligations, freeaxiomlist, genaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)
    // Reduction spec: variables and the inlined procedures are converted; the base spec and the
    // reductions are kept.
    case DataASMReductionSpec6(name, basespec, availablesubmachines_direct, varcommentlist, dataasm, inlinecalls, reductions, options, obligations, annotations, labassertions, speclabels) => {
      val polycvars = varcommentlist.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov], cv._2))
      val polyprocs = inlinecalls.map(make_polymorphic(_, elemna))
      DataASMReductionSpec6(name, basespec, availablesubmachines_direct, polycvars, dataasm, polyprocs, reductions, options, obligations, annotations, labassertions, speclabels)
    }
    // Reduced data ASM: variables are converted and annotations rewritten with standardsigmap.
    case ReducedDataASMSpec(name, reductionspec, varcommentlist, reduceddataasm, dataasmtype, options, contractRestatements, annotations, labassertions, speclabels) => {
      val polycvars = varcommentlist.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov], cv._2))
      ReducedDataASMSpec(name, reductionspec, polycvars, reduceddataasm, dataasmtype, options, contractRestatements,annotations.map(ap_standardhmap), labassertions, speclabels)
    }
    // Rule spec: only the list of used specs is replaced; rule operations, variables and rules are
    // copied.
    case r@RuleSpec5(na, speclist, availablesubmachines_direct, ruleopcommentlist, varcommentlist, rulelist, comment, genaxiomlist, specparamsignature, specparamaxioms_rulespec, specparamdecls_rulespec, specsignature, specgens, specaxioms, specdecls, speclabels, annotationlist) => {
      val polyused = speclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x))).distinct
      RuleSpec5(na, polyused, availablesubmachines_direct, ruleopcommentlist, varcommentlist,  rulelist, comment, genaxiomlist, specparamsignature, specparamaxioms_rulespec, specparamdecls_rulespec, specsignature, specgens, specaxioms, specdecls, speclabels, annotationlist)
    }
    // Complex spec: parameters, used specs, datasorts, signature and body are converted together.
    case s@ComplexSpec4(na, parameterspeclist, availablesubmachines_direct, extintusedspeclist, datasortdeflist, varcommentlist, sizefctcommentlist, lessprdcommentlist, csig, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions, comment, genaxiomlist, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels) => {
      val polyparams = parameterspeclist.flatMap(x => leave_out_sp(dvg, x).getOrElse(List(x)))
      // Used specs flagged true are replaced or kept as they are. A spec flagged false that has a
      // replacement list is swapped for those specs, now flagged true; one without a replacement
      // is translated recursively with the same elemna and stays false.
      val used = extintusedspeclist.flatMap(ei => if (ei._2) {
        leave_out_sp(dvg, ei._1).getOrElse(List(ei._1)).map((_, true))
      }
      else {
        leave_out_sp(dvg, ei._1) match {
          case Some(sps) => sps.map((_, true))
          case None => List((make_polymorphic(ei._1, elemna, dvg), false))
        }
      })
      val polydatasortdeflist = datasortdeflist.map(make_polymorphic(_,elemna))
      ComplexSpec4(na, polyparams, availablesubmachines_direct, used, polydatasortdeflist, varcommentlist.map(cv => (cv._1.mk_polymorphic(elemna).asInstanceOf[Xov], cv._2)), sizefctcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), lessprdcommentlist.map(cop => (cop._1.make_polymorphic(elemna).asInstanceOf[Op], cop._2)), make_polymorphic(csig,elemna), cgenlist.map(make_polymorphic(_,elemna)), axiomlist.map(ap_standardhmap), theoremlist.map(ap_standardhmap), rawdecllist.map(ap_standardhmap_decl[Anydeclaration]), decllist, annotations.map(ap_standardhmap), labassertions,  comment, genaxiomlist, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)
    }
    // Data ASM renaming: base spec, original ASM and renamed ASM are each replaced only when
    // leave_out_sp returns exactly one spec.
    case DataASMRenamingSpec(name, basespec, originalASM, renamedASM, stateRenaming, asmNameRenaming) => {
      val polyrenspec = leave_out_sp(dvg, basespec) match {
        case s@Some(liof) if(liof.length==1) => liof.head
        case _ => basespec
      }
      val polyrenspec2 = leave_out_sp(dvg, originalASM) match {
        case s@Some(liof : List[DataASMSpec7]) if(liof.length==1) => liof.head
        case _ => originalASM
      }
      val polyrenspec3 = leave_out_sp(dvg, renamedASM) match {
        case s@Some(liof : List[DataASMSpec7]) if(liof.length==1) => liof.head
        case _ => renamedASM
      }
      // Both sides of every state variable renaming are converted to their polymorphic variables.
      val polyvarrens = stateRenaming.map(vr => Varren(vr.vari.mk_polymorphic(elemna).asInstanceOf[Xov], vr.renvar.mk_polymorphic(elemna).asInstanceOf[Xov]))
      DataASMRenamingSpec(name, polyrenspec, polyrenspec2, polyrenspec3, polyvarrens, asmNameRenaming)
    }
    }
  }

  /** Replaces specs of purepolyspecs and instances of polyspecs by the specs they are built from
   * @param sp original spec
   * @return list of replacing specs (None if nothing to change)
   */
  def leave_out_sp(dvg: Devgraph, sp: Spec) : Option[List[Spec]] =  {
    // Pure polymorphic specs come first: "elem" gives Some(List()), so the spec is removed, and
    // "refobj" gives the spec "ref" taken from the graph.
    val repl = purepolyspecs.get(sp.specname)
    if (repl.nonEmpty) {
      Some(repl.get.map(spn => dvg.get_spec_dvg(spn)))
    }
    else sp match {
        // A renamed spec whose renamed spec is in polyspecs is replaced by that generic spec.
        case RenamedSpec5(na, renspec, availablesubmachines_direct, morphism, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
          if (polyspecs.contains(renspec.specname)) Some(List(renspec))
          else None
        }
        // An actualized spec of a polyspecs member is replaced by the generic spec followed by its
        // actual specs.
        case ActualizedSpec5(na, gensp, aspecs, availablesubmachines, morphism, comment, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
          if (polyspecs.contains(gensp.specname)) Some(gensp :: aspecs)
          else None
        }
        // An instantiated spec of a polyspecs member is replaced by the parameterized spec
        // followed by its actual specs.
        case InstantiatedSpec5(na, parameterspeclist, parameterizedspec, actualspeclist, availablesubmachines_direct, mapping, comment, specparamsignature, specparamaxioms, specparamdecls, termination_conditions, existence_conditions, congruence_conditions, uniform_conditions, export_conditions, decl_conditions, noethpred_conditions, specsignature, specgens, specaxioms, specdecls, speclabels, annotations) => {
          if (polyspecs.contains(parameterizedspec.specname)) Some(parameterizedspec :: actualspeclist)
          else None
        }
       // Any other spec kind, or a spec not built from polyspecs, gets None, which callers read as
       // "keep it".
       case _ => None
    }
  }

  /**
   * Returns None for a renaming that is trivial, so that flatMap callers remove it from the
   * morphism or mapping.
   */
  def make_polymorphic(symren: Symren, elemna: String) : Option[Symren] = symren match {
    case Sortren(s, rs, com) => {
      val polys = s.make_polymorphic(elemna)
      val polyrs = rs.make_polymorphic(elemna)
      // A sort renaming is kept only if its two sides still differ after conversion.
      if (polys!=polyrs) Some(Sortren(polys, polyrs, com)) else None}
    // An operation renaming that changes neither symbol nor priority is dropped before conversion;
    // one whose converted source is no longer an Op is dropped too.
    case Opren(op, rop, com) => if (op.opsym!=rop.opsym || op.prioint!=rop.prioint)
      {
       val  polyop = op.make_polymorphic(elemna)
       val  polyrop =  rop.make_polymorphic(elemna)
        if (polyop.isInstanceOf[Op]) Some(Opren(polyop.asInstanceOf[Op], polyrop, com))
        else None
      }
    else None
    // An extended renaming is dropped only when it renames one operation to one operation of the
    // same symbol; every other case is kept with all targets converted.
    case Extopren(op, renoplist, com) => if (renoplist.length!=1 || !renoplist.head.opp || op.opsym!=renoplist.head.opsym) {
      val polyop = op.make_polymorphic(elemna).asInstanceOf[Op]
      val polyrops = renoplist.map(_.make_polymorphic(elemna))
      Some(Extopren(polyop, polyrops,com))
    }
    else None
    // The ??? throws NotImplementedError, which the catch in make_polymorphic(dvg, targetdir)
    // turns into a Fileerror for the whole spec.
    case _: Varren => ??? // not supported
    case _: Extvarren => ??? // not supported
    // Kept only when the procedure symbol changes; both procedures get polymorphic types.
    case Procren(p, rp, com) => if (p.procsym!=rp.procsym) Some(Procren(make_polymorphic(p,elemna), make_polymorphic(rp,elemna), com)) else None
  }

  /**
   * An expression is converted with mk_polymorphic, and a procedure with the Proc overload.
   */
  def make_polymorphic(ep: Exprorproc, elemna: String) : Exprorproc = ep match {
    case Isexpr(e) => Isexpr(e.mk_polymorphic(elemna))
    case Isproc(p) => Isproc(make_polymorphic(p, elemna))
  }

  /**
   * Like the renaming overload, returns None for an identity map so callers can drop it.
   */
  def make_polymorphic(symmap: Symmap, elemna: String) : Option[Symmap] = symmap match {
    // A sort map is kept only if the sort is not mapped to itself alone; if its polymorphic form
    // is not a polysort, a warning is printed and the original sort stays as the source.
    case Sortmap(s, mtys, restr, eq, com) => if (List(s)!=mtys) {
      val polys0 = s.make_polymorphic(elemna)
      val polys = if (polys0.polysortp) polys0
      else
      {System.err.println("Warning: Sort renaming cannot use type variable for sort " + s); s}
      val polymtys = mtys.map(_.make_polymorphic(elemna))
      Some(Sortmap(polys, polymtys, restr, eq, com))
    }
    else None
    // An operation map whose target is just the operation's own instance is dropped; otherwise
    // source and targets are converted.
    case Opmap(op, rops, com) => {val isexpr = Isexpr(op.toInstOp); if (List(isexpr)!=rops) {val polyop = op.make_polymorphic(elemna).asInstanceOf[Op]; val polyrops = rops.map(make_polymorphic(_,elemna)); Some(Opmap(polyop, polyrops, com))} else None}
    case _: Varmap => ??? // not supported
    // A procedure map is kept only if source and target differ.
    case Procmap(p, rp, com) => if (p!=rp) Some(Procmap(make_polymorphic(p,elemna), make_polymorphic(rp,elemna), com)) else None
  }

  /**
   * Pretty-prints the expression, appends msg and throws a Fileerror; the result type Nothing lets
   * mkioautexpr use it in a return expression.
   */
  def check_error(e: Expr, msg: String) : Nothing = throw Fileerror(List(Prettyprint.xpp(e) + msg))

  /**
   * Turns "cell" into "" and returns every other element name unchanged.
   */
  def nocell(elemna: String) = if (elemna=="cell") "" else elemna

  /**
   * Converts the operation and formula of an operation exception, and the formula of a default
   * exception.
   */
  def mk_polymorphic_excs(excs: List[ExceptionSpecification], elemna: String): List[ExceptionSpecification] = excs.map({
    case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op.make_polymorphic(elemna).asInstanceOf[Op], fma.mk_polymorphic(elemna))
  case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.mk_polymorphic(elemna))})

  /**
   * Random assignments convert only the variable; choose and plain assignments also convert the
   * right-hand side.
   */
  def mk_polymorphic_assign(asg: Assign, elemna: String): Assign = asg match {
    case Rasg(vari) => Rasg(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
    case Casg(vari, chooseterm) => Casg(vari.mk_polymorphic(elemna).asInstanceOf[Xov], chooseterm.mk_polymorphic(elemna))
    case Asg(vari, term) => Asg(vari.mk_polymorphic(elemna).asInstanceOf[Xov], term.mk_polymorphic(elemna))
  }

  /**
   * Random declarations convert only the variable; initialized declarations also convert the
   * initial term.
   */
  def mk_polymorphic_vdecl(vd: Vdecl, elemna: String): Vdecl = vd match {
    case Rvardecl(vari) => Rvardecl(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
    case Vardecl(vari, term) => Vardecl(vari.mk_polymorphic(elemna).asInstanceOf[Xov], term.mk_polymorphic(elemna))
  }

  /**
   * Converts all parameter and result types, and returns the same Proc object when none of them
   * changed, so unchanged procedures keep their identity.
   */
  def mk_polymorphic_proc(proc: Proc, elemna: String): Proc = {
    val Proc(psym, ProcType(tys1, tys2, tys3, rty), determp) = proc
    val polytys1 = tys1.map(_.mk_polymorphic(elemna))
    val polytys2 = tys2.map(_.mk_polymorphic(elemna))
    val polytys3 = tys3.map(_.mk_polymorphic(elemna))
    val polyrty = rty.mk_polymorphic(elemna)
    if (tys1==polytys1 && tys2==polytys2 && tys3==polytys3 && polyrty==rty) proc
    else Proc(psym, ProcType(polytys1, polytys2, polytys3, polyrty), determp)
  }

  /**
   * Converts value, var and out arguments, and returns the same Apl if nothing changed.
   */
  def mk_polymorphic_apl(apl: Apl, elemna: String): Apl ={
    val Apl(valps, varps, outps) = apl
    val polyvalps = valps.map(_.mk_polymorphic(elemna))
    val polyvarps = varps.map(_.mk_polymorphic(elemna))
    val polyoutps = outps.map(_.mk_polymorphic(elemna))
    if (valps==polyvalps && varps==polyvarps && outps==polyoutps) apl else Apl(polyvalps,polyvarps,polyoutps)
  }

  /**
   * Converts substituted variables and their terms together, and returns the original list if both
   * are unchanged.
   */
  def mk_polymorphic_subst(suli: Substlist, elemna: String): Substlist = {
    val Substlist(vs, es) = suli
    val polyvs = vs.map(_.mk_polymorphic(elemna).asInstanceOf[Xov])
    val polyes = es.map(_.mk_polymorphic(elemna))
    if (vs==polyvs && es==polyes) suli else Substlist(polyvs, polyes)
  }

  /**
   * Gives (state type, action type) for an automaton prefix: "", "a" and "c" give (cs, a), "pa"
   * gives ((as, s), pa), and "pc" gives ((cs, s), pa); any other prefix throws a MatchError.
   */
  def pfxtotypes(pfx: String): (Type, Type) = pfx match {
    case "" | "a" | "c" => (typevarcs, typevara)
    case "pa" => (pairof(typevaras, typevars), typevarpa)
    case "pc" => (pairof(typevarcs, typevars), typevarpa)
  }

  /**
   * Instantiates the automaton operation at the function type (state, action, external) →
   * IOAutomaton(state, action, external).
   */
  def mkioautinstop(mkaut: Op, stty: Type, actty: Type, extty: Type): InstOp = {
    new InstOp(mkaut, Type.mkfuntype(List(stty, actty, extty), mkty3("IOAutomaton", stty, actty, extty)))
  }

  /**
   * Builds an IOAutomaton term from start, step and ext variables, or a product of two automata
   * for the prefixes "pc" and "pa".
   */
  def mkioautexpr(pfx: String): Expr = {
    val (stty, actty) = pfxtotypes(pfx)
    // The current signature must hold exactly one operation named IOAut; zero or several end in a
    // Fileerror via check_error.
    val curops = current_sig_entries('IOAut).filterType[Op]
    val correctioaut = if (curops.length==1) curops.head
    else return check_error(true_op, "could not find unique operation IOAut")
    // Product case: it needs a unique Π whose type is a function type with a non-function result.
    if (pfx=="pc" || pfx=="pa") {
      val curops1 = current_sig_entries('Π).filterType[Op]
      val curops2 = curops1.filter(op => op.typ.funtypep && !op.typ.typ.funtypep)
      val correctpi = if (curops2.length==1) curops2.head
      else return check_error(true_op, "could not find unique product operation Π")
      // "pc" names the second component's variables with prefix c over cs and ca, and "pa" uses
      // prefix a over as and aa.
      val (acpfx, acstty, acactty) = if (pfx=="pc") ("c", typevarcs, typevarca)
      else
        ("a", typevaras, typevaraa)
      // First component: start : s → bool, step : s × a × s → bool, ext : a → opt(e).
      val funty1 = Type.mkfuntype(List(typevars), bool_type)
      val funty2 = Type.mkfuntype(List(typevars, typevara, typevars), bool_type)
      val funty3 = Type.mkfuntype(List(typevara), mkty1("opt", typevare))
      val startxov = new Xov('start, funty1, false)
      val stepxov = new Xov('step, funty2, false)
      val extxov = new Xov('ext, funty3, false)
      // Second component, same shape over its own types; e.g. for "pc" the variables are cstart,
      // cstep and cext.
      val acfunty1 = Type.mkfuntype(List(acstty), bool_type)
      val acfunty2 = Type.mkfuntype(List(acstty, acactty, acstty), bool_type)
      val acfunty3 = Type.mkfuntype(List(acactty), mkty1("opt", typevare))
      val acstartxov = new Xov(Symbol(acpfx + "start"), acfunty1, false)
      val acstepxov = new Xov(Symbol(acpfx + "step"), acfunty2, false)
      val acextxov = new Xov(Symbol(acpfx + "ext"), acfunty3, false)
      val autconstr1 = mkioautinstop(correctioaut, typevars, typevara, typevare)
      val autconstr2 = mkioautinstop(correctioaut, acstty, acactty, typevare)
      val aut1 = Ap(autconstr1, List(startxov, stepxov, extxov))
      val aut2 = Ap(autconstr2, List(acstartxov, acstepxov, acextxov))
      current_sig_entries('ren).filterType[Op]
      // Renaming variables map each component's action type to pa: ren from a, and cren or aren
      // from the second component's action.
      val ren1 = new Xov('ren, Type.mkfuntype(List(typevara), typevarpa), false)
      val ren2 = new Xov(Symbol(acpfx + "ren"), Type.mkfuntype(List(acactty), typevarpa), false)
      val type1 =  mkty3("IOAutomaton", typevars, typevara, typevare)
      val type2 =  mkty3("IOAutomaton", acstty, acactty, typevare)
      // Π is instantiated so that its result is an IOAutomaton over the types from pfxtotypes; for
      // "pc" that is state (cs, s) and action pa.
      val pity = Type.mkfuntype(List(type1, type2), mkty3("IOAutomaton", stty, actty, typevare))
      Ap(new InstOp(correctpi, pity), List(aut1,aut2,ren1,ren2))
    }
    else {
      // Single automaton: e.g. prefix "c" gives cstart : cs → bool, cstep : cs × a × cs → bool and
      // cext : a → opt(e), and prefix "" gives plain start, step and ext.
      val funty1 = Type.mkfuntype(List(stty), bool_type)
      val funty2 = Type.mkfuntype(List(stty, actty, stty), bool_type)
      val funty3 = Type.mkfuntype(List(actty), mkty1("opt", typevare))
      val startxov = new Xov(Symbol(pfx + "start"), funty1, false)
      val stepxov = new Xov(Symbol(pfx + "step"), funty2, false)
      val extxov = new Xov(Symbol(pfx + "ext"), funty3, false)
      val autconstr = mkioautinstop(correctioaut, stty, actty, typevare)
      Ap(autconstr, List(startxov, stepxov, extxov))
    }
  }

  /**
   * Loads the graph through DevgraphFct.load_devgraph_til_ok; main calls it only after changing
   * into projectdir.
   */
  private def loadDevgraph = {
    DevgraphFct.load_devgraph_til_ok()
  }

}
