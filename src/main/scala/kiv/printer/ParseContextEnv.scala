/*
 * Rebuilds a pre-object for an already built expression, program or sequent, taking each part's
 * source span from a ContextNode tree, and then answers position queries against the result. The
 * constructor dispatches on the object's kind, and the build_pre_* methods walk it recursively.
 * Each subcomponent is matched to a child context through selctxt, using a path of child indices,
 * and takes its locations from that node's to_loc and to_endloc. Every Expr built on the way is
 * recorded with its span, so find_locs_for_expr can return all spans of equal expressions.
 * find_obj descends the finished pre-object to the innermost located part containing a position.
 */
package kiv.printer

import kiv.communication.ContextNode
import kiv.expr._
import kiv.parser._
import kiv.prog._
import kiv.proof.Seq
import kiv.util.KivType
import kiv.util.Primitive._

import scala.annotation.tailrec
import scala.collection.immutable
import scala.collection.mutable.{HashMap, ListBuffer}

/*
 * ParseContextEnv builds the pre-object (PreExpr, PreProg or PreSeq) of an
 * expression, program or sequent, using the ContextNode tree to give the
 * pre-object its locations.
 *
 * The second role of class ParseContextEnv is finding objects (expressions, programs,
 * instantiations etc.) according to the global position. When needed, it's possible to find an
 * object that contains given global position inside its string representation.
 * */

object ParseContextEnv {
  /**
   * Sentinel empty context. selctxt returns it when nothing matches a path, and compares against
   * it to tell whether a recursive search found anything. build_pre_expr also passes it as the
   * parent context of exception specifications in Boxe, Diae, Sdiae, Rgbox0 and Rgdia0.
   */
  val noCtxt = ContextNode.generateEmptyContext()
  /**
   * One buffer shared by all instances. find_locs_for_expr returns it for null or unregistered
   * expressions, so an empty answer is the same object every time.
   */
  val noLocs = new ListBuffer[Location]()
}

/**
 * All building happens in the constructor, with root as the top context, so an instance is made
 * once per object and only queried afterwards. If obj is not an Expr, Prog or Seq, preobj stays
 * null.
 */
class ParseContextEnv(obj: Any, root: ContextNode) {
  /**
   * Root of the built pre-object. It is null when obj had another type, and find_obj then always
   * answers None.
   */
  var preobj: KivType with SourceLocation = _

  import ParseContextEnv.{noCtxt, noLocs}

  /**
   * The root is checked first. A root without a location, or a position outside its span, yields
   * None. Otherwise the search always returns an object, which is the root itself when no located
   * descendant contains pos.
   */
  def find_obj(pos: Int) = if (preobj == null || preobj.location.isEmpty || !preobj.location.get.contains(pos)) None else Some(find_obj_rec(pos, preobj))

  /**
   * Maps each built Expr to every non-zero location it was built with, in build order; equal
   * expressions occurring several times share one entry. It must be initialised before the preobj
   * assignment below, because the build writes into it while the constructor runs and a later
   * declaration would still be null then.
   */
  private val map_expr_loc = HashMap[Expr, ListBuffer[Location]]()

  // Dispatch on the runtime type of obj. Seq here is the sequent type imported from kiv.proof, not
  // the Scala collection.
  preobj = obj match {
    case e: Expr => build_pre_expr(e, root)
    case p: Prog => build_pre_prog(p, root)
    case fl: Seq => build_pre_seq(fl, root)
    case _ => null
  }

  /**
   * Lookup uses Expr equality, so for a variable x that occurs twice, the result holds both spans
   * in the order they were built.
   */
  def find_locs_for_expr(e: Expr): ListBuffer[Location] = e match {
    case null => noLocs
    case _ => map_expr_loc.getOrElse(e, noLocs)
  }

  /**
   * ZeroLocation entries are dropped. An expression built only from zero-located contexts never
   * enters the map, and find_locs_for_expr falls back to noLocs for it.
   */
  private def store_expr(e: Expr, loc: Location): Unit =
    if (loc != ZeroLocation) {
      if (!map_expr_loc.contains(e)) {
        val lst = new ListBuffer[Location]
        lst.append(loc)
        map_expr_loc += ((e, lst))
      }
      else {
        // The key was just found by contains, so the null default is never taken here.
        val lst = map_expr_loc.getOrElse(e, null)
        lst.append(loc)
      }
    }

  // finds the innermost object whose location contains position pos
  @tailrec
  private def find_obj_rec(pos: Int, obj: KivType with SourceLocation): KivType with SourceLocation = {
    // Holds the last child found whose span contains pos. If several siblings contain it, the
    // later one in factor order wins.
    var next: KivType with SourceLocation = null
    // Work list of factors still to inspect. It grows as location-less children, lists and other
    // products are flattened into it, so parts without their own span are searched through instead
    // of ending the descent.
    var to_do = obj.factors
    while (to_do.nonEmpty) {
      val current = to_do.head
      to_do = to_do.tail
      current match {
        case proper_child: KivType with SourceLocation =>
          // A child with a real span is either a candidate or skipped as a whole; its own factors
          // are searched only by the recursive call, and only if it contains pos. A child with no
          // span, or with ZeroLocation, is transparent, and its factors join the work list.
          if (proper_child.location.nonEmpty && proper_child.location.get != ZeroLocation) {
            if (proper_child.location.get.contains(pos))
              next = proper_child
          }
          else
            to_do = to_do ++ proper_child.factors
        // Lists, and other products such as tuples or options, are opened so that located objects
        // nested inside them are reached.
        case l: immutable.List[Any] => to_do = to_do ++ l
        case p: Product => to_do = to_do ++ p.productIterator
        case _ =>
      }
    }
    // Each recursive step moves to a strictly deeper located object, so recursion stops once no
    // located child contains pos, and obj is then the innermost match.
    if (next == null) obj else find_obj_rec(pos, next)
  }

  //selects context of expression
  //on which [selpath: List(Int)] is pointing, in all other cases noCtxt should be returned.
  //makes an empty context if links of children extend [selpath: List(Int)]
  def selctxt(selpath: List[Int], ctxt: ContextNode): ContextNode = {
    // Children are addressed by link, a list of indices relative to ctxt, and a child whose link
    // equals selpath is a direct hit. selpath must be non-empty, since selpath.init below fails on
    // an empty list; every caller and the recursive call keep it non-empty.
    var target_children = ctxt.children.filter(_.link == selpath)
    var working_children = ctxt.children.filter(_.link.nonEmpty)
    var empty_children = ctxt.children.filter(_.link.isEmpty)
    //search deeper in "children-tree" while empty links occurs
    while (empty_children.nonEmpty) {
      val emptychild = empty_children.head
      empty_children = empty_children.tail
      target_children ++= emptychild.children.filter(_.link == selpath)
      empty_children ++= emptychild.children.filter(_.link.isEmpty)
      working_children ++= emptychild.children.filter(_.link.nonEmpty)
    }
    //search in children for selpath.init
    val prefix_children = working_children.filter(p => selpath.init.startsWith(p.link))
    var found: ContextNode = noCtxt
    for (child <- prefix_children) {
      // child.link is no longer than selpath.init, so the remaining path keeps at least one index.
      found = selctxt(selpath.drop(child.link.length), child)
      if (found != noCtxt) target_children += found
    }
    // A single hit is the answer. With several, the ambiguity is logged to standard error and the
    // first is used; direct hits come before recursive ones in that order.
    if (target_children.length == 1) return target_children.head
    else if (target_children.length > 1) {
      System.err.println("selctxt: multiple results found for link: " + selpath + " -> " + target_children)
      return target_children.head
    }
    //if no appropriate child was found yet, look for children whose link extends selpath
    val selpath_children = working_children.filter(p => p.link.startsWith(selpath))
    if (selpath_children.nonEmpty) {
      found = ContextNode.generateEmptyContext(selpath)
      for (child <- selpath_children) {
        found.children += child.copyWithNewLink(child.link.drop(selpath.length), found)
      }
      // The synthetic node points up to ctxt, but ctxt's own children list is left unchanged, and
      // each call builds a new node.
      found.parent = ctxt
      return found
    }
    // No direct hit, prefix match or extension was found, so the sentinel is returned.
    noCtxt
  }

  def selctxt(pos: Int, ctxt: ContextNode): ContextNode = selctxt(List(pos), ctxt)

  /**
   * Expressions and programs go to their own builders with the same context. A PAp takes its
   * function from child 0 and argument i from List(1, i), and its own span from ctxt is stored in
   * pp_mixin.
   */
  def build_pre_pexpr(pe: PExpr, ctxt: ContextNode): PrePExpr = pe match {
    case e: Expr => build_pre_expr(e, ctxt)
    case p: Prog => build_pre_prog(p, ctxt)
    case PAp(fct, termlist) =>
      val prefct = build_pre_pexpr(fct, selctxt(0, ctxt))
      val preargs = for ((v, i) <- termlist.zipWithIndex) yield build_pre_pexpr(v, selctxt(List(1, i), ctxt))
      val res = PrePAp(prefct, preargs)
      res.pp_mixin = ctxt.to_loc
      res
  }

  /**
   * Subcomponents are looked up by child index in the order the construct lists them, with list
   * elements at List(k, i). The leading keyword takes ctxt.to_loc, while secondary keywords such
   * as then, else, do, in and ifnone get ZeroLocation.
   */
  def build_pre_prog(p: Prog, ctxt: ContextNode): PreProg = {
    val prog1 = p match {
      case Skip => PreSkip(StringAndLocation("skip", ctxt.to_loc))
      case Abort => PreAbort(StringAndLocation("abort", ctxt.to_loc))
      case Pblocked => PrePblocked(StringAndLocation("pblocked", ctxt.to_loc))
      case Parasg1(assigns) =>
        // Assignment i of a parallel assignment is addressed as List(0, i), and Map2 pairs each
        // assignment with its context by position.
        val asgctxts = for (i <- List.range(0, assigns.length)) yield selctxt(List(0, i), ctxt)
        val preassigns = Map2(build_pre_assign _, assigns, asgctxts)
        PreParasg1(preassigns)
      case Comp(prg1, prg2) =>
        val preprog1 = build_pre_pexpr(prg1, selctxt(0, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(1, ctxt))
        PreComp(preprog1, preprog2)
      case If0(bxp, prg1, optprg2) =>
        val prebxp = build_pre_pexpr(bxp, selctxt(0, ctxt))
        val preprog1 = build_pre_pexpr(prg1, selctxt(1, ctxt))
        // The else branch is built from child 2 only when present, and the else token exists only
        // then.
        val optpreprog2 = optprg2 map (build_pre_pexpr(_, selctxt(2, ctxt)))
        val ifToken = StringAndLocation("if", ctxt.to_loc)
        val thenToken = StringAndLocation("then", ZeroLocation)
        val elseToken = if (optpreprog2.isDefined) Some(StringAndLocation("else", ZeroLocation)) else None
        PreIf(ifToken, prebxp, thenToken, preprog1, elseToken, optpreprog2)
      case Itlif0(bxp, prg1, optprg2) =>
        val prebxp = build_pre_pexpr(bxp, selctxt(0, ctxt))
        val preprog1 = build_pre_pexpr(prg1, selctxt(1, ctxt))
        val optpreprog2 = optprg2 map (build_pre_pexpr(_, selctxt(2, ctxt)))
        val ifToken = StringAndLocation("if*", ctxt.to_loc)
        val thenToken = StringAndLocation("then", ZeroLocation)
        val elseToken = if (optpreprog2.isDefined) Some(StringAndLocation("else", ZeroLocation)) else None
        PreItlIf(ifToken, prebxp, thenToken, preprog1, elseToken, optpreprog2)
      case While(bxp, prg) =>
        val prebxp = build_pre_pexpr(bxp, selctxt(0, ctxt))
        val preprog1 = build_pre_pexpr(prg, selctxt(1, ctxt))
        val whileToken = StringAndLocation("while", ctxt.to_loc)
        val doToken = StringAndLocation("do", ZeroLocation)
        PreWhile(whileToken, prebxp, doToken, preprog1)
      case Itlwhile(bxp, prg) =>
        val prebxp = build_pre_pexpr(bxp, selctxt(0, ctxt))
        val preprog1 = build_pre_pexpr(prg, selctxt(1, ctxt))
        val whileToken = StringAndLocation("while*", ctxt.to_loc)
        val doToken = StringAndLocation("do", ZeroLocation)
        PreItlWhile(whileToken, prebxp, doToken, preprog1)
      case Let(vdl, prg) =>
        val vdlctxts = for (i <- List.range(0, vdl.length)) yield selctxt(List(0, i), ctxt)
        val prevdl = Map2(build_pre_vdecl _, vdl, vdlctxts)
        val prev = PreVdl1(prevdl)
        val preprog1 = build_pre_pexpr(prg, selctxt(1, ctxt))
        val letToken = StringAndLocation("let", ctxt.to_loc)
        val inToken = StringAndLocation("in", ZeroLocation)
        PreLet(letToken, prev, inToken, preprog1)
      case Itllet(vdl, prg) =>
        val vdlctxts = for (i <- List.range(0, vdl.length)) yield selctxt(List(0, i), ctxt)
        val prevdl = Map2(build_pre_vdecl _, vdl, vdlctxts)
        val prev = PreVdl1(prevdl)
        val preprog1 = build_pre_pexpr(prg, selctxt(1, ctxt))
        val letToken = StringAndLocation("let*", ctxt.to_loc)
        val inToken = StringAndLocation("in", ZeroLocation)
        PreItllet(letToken, prev, inToken, preprog1)
      // The actual parameter list sits at child 1, with value, var and output parameters at
      // List(1, 0, i), List(1, 1, i) and List(1, 2, i). Value parameters are PExprs and go through
      // build_pre_pexpr; the others go through build_pre_expr.
      case Precall(procsym, apl: Apl) =>
        val Apl(valps, varps, outps) = apl
        val valctxts = for (i <- List.range(0, valps.length)) yield selctxt(List(1, 0, i), ctxt)
        val preval = Map2(build_pre_pexpr _, valps, valctxts)
        val varctxts = for (i <- List.range(0, varps.length)) yield selctxt(List(1, 1, i), ctxt)
        val prevar = Map2(build_pre_expr _, varps, varctxts)
        val outctxts = for (i <- List.range(0, outps.length)) yield selctxt(List(1, 2, i), ctxt)
        val preout = Map2(build_pre_expr _, outps, outctxts)
        val preapl = PreApl(preval, prevar, preout)
        // For a precall the procedure symbol takes ctxt's own span, whereas Call and Bcall below
        // locate the procedure at child 0.
        PrePrecall(SymbolAndLocation(procsym, ctxt.to_loc), preapl)
      case Call(proc, apl: Apl) =>
        val Apl(valps, varps, outps) = apl
        val preproc = PreProc(proc, selctxt(0, ctxt).to_loc)
        val valctxts = for (i <- List.range(0, valps.length)) yield selctxt(List(1, 0, i), ctxt)
        val preval = Map2(build_pre_pexpr _, valps, valctxts)
        val varctxts = for (i <- List.range(0, varps.length)) yield selctxt(List(1, 1, i), ctxt)
        val prevar = Map2(build_pre_expr _, varps, varctxts)
        val outctxts = for (i <- List.range(0, outps.length)) yield selctxt(List(1, 2, i), ctxt)
        val preout = Map2(build_pre_expr _, outps, outctxts)
        val preapl = PreApl(preval, prevar, preout)
        PreCall(preproc, preapl)
      case Bcall(proc, apl: Apl, cxp) =>
        val Apl(valps, varps, outps) = apl
        val preproc = PreProc(proc, selctxt(0, ctxt).to_loc)
        val valctxts = for (i <- List.range(0, valps.length)) yield selctxt(List(1, 0, i), ctxt)
        val preval = Map2(build_pre_pexpr _, valps, valctxts)
        val varctxts = for (i <- List.range(0, varps.length)) yield selctxt(List(1, 1, i), ctxt)
        val prevar = Map2(build_pre_expr _, varps, varctxts)
        val outctxts = for (i <- List.range(0, outps.length)) yield selctxt(List(1, 2, i), ctxt)
        val preout = Map2(build_pre_expr _, outps, outctxts)
        val preapl = PreApl(preval, prevar, preout)
        // Bcall's extra expression follows the parameter list, at child 2.
        val precxp = build_pre_expr(cxp, selctxt(2, ctxt))
        PreBcall(preproc, preapl, precxp)
      case Choose(vl, bxp, prg1, prg2) =>
        val vlctxts = for (i <- List.range(0, vl.length)) yield selctxt(List(0, i), ctxt)
        val prevl = Map2(build_pre_expr _, vl, vlctxts)
        val prev = PreVl1(prevl)
        val prebxp = build_pre_expr(bxp, selctxt(1, ctxt))
        val preprog1 = build_pre_pexpr(prg1, selctxt(2, ctxt))
        // An abort second branch counts as omitted. No ifnone part is built, and child 3 is not
        // consulted.
        val preprog2 = if (prg2.abortp) None else Some(build_pre_pexpr(prg2, selctxt(3, ctxt)))
        val chooseToken = StringAndLocation("choose", ctxt.to_loc)
        // The with token appears only when the guard is not trivially true, but the guard itself
        // is built from child 1 either way.
        val withToken = if (bxp.truep) None else Some(StringAndLocation("with", ZeroLocation))
        val inToken = StringAndLocation("in", ZeroLocation)
        val ifnoneToken = if (preprog2.isEmpty) None else Some(StringAndLocation("ifnone", ZeroLocation))
        PreChoose(chooseToken, prev, withToken, prebxp, inToken, preprog1, ifnoneToken, preprog2)
      case Itlchoose(vl, bxp, prg1, prg2) =>
        val vlctxts = for (i <- List.range(0, vl.length)) yield selctxt(List(0, i), ctxt)
        val prevl = Map2(build_pre_expr _, vl, vlctxts)
        val prev = PreVl1(prevl)
        val prebxp = build_pre_expr(bxp, selctxt(1, ctxt))
        val preprog1 = build_pre_pexpr(prg1, selctxt(2, ctxt))
        val preprog2 = if (prg2.abortp) None else Some(build_pre_pexpr(prg2, selctxt(3, ctxt)))
        val chooseToken = StringAndLocation("choose*", ctxt.to_loc)
        val withToken = if (bxp.truep) None else Some(StringAndLocation("with", ZeroLocation))
        val inToken = StringAndLocation("in", ZeroLocation)
        val ifnoneToken = if (preprog2.isEmpty) None else Some(StringAndLocation("ifnone", ZeroLocation))
        PreItlchoose(chooseToken, prev, withToken, prebxp, inToken, preprog1, ifnoneToken, preprog2)
      case Forall(vl, bxp, prg, optrgfair) =>
        val vlctxts = for (i <- List.range(0, vl.length)) yield selctxt(List(0, i), ctxt)
        val prevl = Map2(build_pre_expr _, vl, vlctxts)
        val prev = PreVl1(prevl)
        val prebxp = build_pre_expr(bxp, selctxt(1, ctxt))
        val preprog1 = build_pre_pexpr(prg, selctxt(2, ctxt))
        val forallToken = StringAndLocation("forall", ctxt.to_loc)
        val withToken = if (bxp.truep) None else Some(StringAndLocation("with", ZeroLocation))
        val doToken = StringAndLocation("do", ZeroLocation)
        PreForall(forallToken, prev, withToken, prebxp, doToken, preprog1, optrgfair)
      case Await(bxp) =>
        val prebxp = build_pre_expr(bxp, selctxt(0, ctxt))
        PreAwait(StringAndLocation("await", ctxt.to_loc), prebxp)
      case Throw0(op, _) =>
        // The exception operator becomes an operator pre-object located at child 0, while the
        // throw keyword takes ctxt's span. The second Throw0 field is not carried over.
        val preop = PreOp(op.opsym, List(), List(), List(InstOp(op, op.typ)), List(selctxt(0, ctxt).to_loc))
        val throwToken = StringAndLocation("throw", ctxt.to_loc)
        PreThrow(preop, throwToken)
      case TryCatch(prg, handlers) =>
        val preprog1 = build_pre_pexpr(prg, selctxt(0, ctxt))
        val handlerctxts = for (i <- List.range(0, handlers.length)) yield selctxt(List(1, i), ctxt)
        val prehandlers = Map2(build_pre_handler _, handlers, handlerctxts)
        val tryToken = StringAndLocation("try", ctxt.to_loc)
        val catchToken = StringAndLocation("catch", ZeroLocation)
        PreTryCatch(preprog1, PreEhl1(prehandlers), tryToken, catchToken)
      case MatchProg(matchVar, matchCases) =>
        // The match variable must build to a PreAnyXov, otherwise the cast throws a
        // ClassCastException. Case i is addressed as List(1, i).
        val prematchVar = build_pre_expr(matchVar, selctxt(0, ctxt)).asInstanceOf[PreAnyXov]
        val matchCaseCtxts = for (i <- List.range(0, matchCases.length)) yield selctxt(List(1, i), ctxt)
        val preMatchCases = Map2(build_pre_matchcase _, matchCases, matchCaseCtxts)
        val matchToken = StringAndLocation("match", ctxt.to_loc)
        PreMatchProg(prematchVar, preMatchCases, matchToken)
      case Exprprog(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        // Both the start and the end of ctxt are kept, bracketing the embedded formula from child
        // 0.
        PreExprprog(ctxt.to_loc, prefma, ctxt.to_endloc)
      case Loop(prg, cxp) =>
        val preprog1 = build_pre_pexpr(prg, selctxt(0, ctxt))
        val precxp = build_pre_expr(cxp, selctxt(1, ctxt))
        val loopToken = StringAndLocation("loop", ctxt.to_loc)
        val timesToken = StringAndLocation("times", ZeroLocation)
        PreLoop(loopToken, preprog1, timesToken, precxp)
      case Annotated(optlabel, optaction, al, optprog) =>
        // Action and program come from children 2 and 3, and assertions from List(0, i). The
        // label, when present, takes ctxt's span.
        val preact = optaction map (build_pre_expr(_, selctxt(2, ctxt)))
        val preprog1 = optprog map (build_pre_pexpr(_, selctxt(3, ctxt)))
        val optlbl = optlabel map (StringAndLocation(_, ctxt.to_loc))
        val assertionctxts = for (i <- List.range(0, al.length)) yield selctxt(List(0, i), ctxt)
        val preassertions = Map2(build_pre_assertion _, al, assertionctxts)
        PreAnnotated(optlbl, preact, PreAssertions(preassertions, List()), preprog1, List())
      case Labeled3(label, _, optaction, substlist, optprog) =>
        val preact = optaction map (build_pre_expr(_, selctxt(2, ctxt)))
        val preprog1 = optprog map (build_pre_pexpr(_, selctxt(3, ctxt)))
        val lbl = StringAndLocation(label, ctxt.to_loc)
        // Substitution variables and terms sit at List(4, 0, i) and List(4, 1, i), and each
        // variable must build to a PreXov for the cast.
        val presuvs = for ((v, i) <- substlist.suvarlist.zipWithIndex) yield build_pre_expr(v, selctxt(List(4, 0, i), ctxt)).asInstanceOf[PreXov]
        val presuts = for ((v, i) <- substlist.sutermlist.zipWithIndex) yield build_pre_expr(v, selctxt(List(4, 1, i), ctxt))
        val presubst = PreSubstlist(presuvs, presuts)
        PreLabeled(lbl, preact, presubst, preprog1)
      case ReturnProg(retlbl, optreturnexpr) =>
        val preex = optreturnexpr map (build_pre_pexpr(_, selctxt(1, ctxt)))
        val returnToken = StringAndLocation("return", ZeroLocation)
        // The :- token appears only for a labelled return. The label carries ctxt's span, while
        // the return keyword itself has no position.
        val lblTokens = if (retlbl.isEmpty) List() else List(StringAndLocation(":-", ZeroLocation))
        PreReturnProg(returnToken, retlbl map (StringAndLocation(_, ctxt.to_loc)), preex, lblTokens)
      case ReturnAsg(optXov, prg) =>
        // The optional variable is read from child 3 and the program from child 1.
        val preoptxov = optXov map (build_pre_expr(_, selctxt(3, ctxt)))
        val preprog1 = build_pre_pexpr(prg, selctxt(1, ctxt))
        PreReturnAsg(preoptxov, preprog1)
      case Pstar(prg) =>
        val preprog1 = build_pre_pexpr(prg, selctxt(0, ctxt))
        // The star follows its operand, so it is placed at the end location of ctxt.
        PrePstar(preprog1, StringAndLocation("*", ctxt.to_endloc))
      case Atomic(mvtype, bxp, prg) =>
        val prebxp = build_pre_expr(bxp, selctxt(0, ctxt))
        val preprog1 = build_pre_pexpr(prg, selctxt(1, ctxt))
        PreAtomic(StringAndLocation("atomic", ctxt.to_loc), mvtype, prebxp, preprog1)
      case Por(prg1, prg2) =>
        val preprog1 = build_pre_pexpr(prg1, selctxt(0, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(1, ctxt))
        // The or keyword takes ctxt's span, between the two programs from children 0 and 1.
        PrePor(preprog1, StringAndLocation("or", ctxt.to_loc), preprog2)
      case When(prg) =>
        val preprog1 = build_pre_pexpr(prg, selctxt(0, ctxt))
        PreWhen(StringAndLocation("when", ctxt.to_loc), preprog1)
      case Itlpor(prg1, prg2) =>
        val preprog1 = build_pre_pexpr(prg1, selctxt(0, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(1, ctxt))
        PreItlpor(preprog1, StringAndLocation("or*", ctxt.to_loc), preprog2)
      // Labels at children 0 and 2 alternate with programs at 1 and 3; fair and precedence are
      // passed through unchanged.
      case IntPar(lbl1, prg1, lbl2, prg2, fair, precedence) =>
        val prelbl1 = build_pre_expr(lbl1, selctxt(0, ctxt))
        val preprog1 = build_pre_pexpr(prg1, selctxt(1, ctxt))
        val prelbl2 = build_pre_expr(lbl2, selctxt(2, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(3, ctxt))
        PreIntPar(prelbl1, preprog1, prelbl2, preprog2, fair, precedence)
      case Apar(prg1, prg2) =>
        // Programs for Apar, Spar and Rpar are read from children 1 and 3.
        val preprog1 = build_pre_pexpr(prg1, selctxt(1, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(3, ctxt))
        PreApar(preprog1, preprog2)
      case Spar(prg1, prg2) =>
        val preprog1 = build_pre_pexpr(prg1, selctxt(1, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(3, ctxt))
        PreSpar(preprog1, preprog2)
      case Rpar(prg1, prg2) =>
        val preprog1 = build_pre_pexpr(prg1, selctxt(1, ctxt))
        val preprog2 = build_pre_pexpr(prg2, selctxt(3, ctxt))
        PreRpar(preprog1, preprog2)
    }
    // Each pre-program keeps a link back to the program it was built from.
    prog1.resprog = p
    prog1
  }

  /**
   * The target is always child 0. Asg right sides are PExprs built through build_pre_pexpr, Casg
   * right sides go through build_pre_expr, and Rasg has no right side and keeps ctxt's span
   * itself.
   */
  def build_pre_assign(asg: Assign, ctxt: ContextNode): PreAssign = asg match {
    case Asg(x, t) =>
      val prex = build_pre_expr(x, selctxt(0, ctxt))
      val pret = build_pre_pexpr(t, selctxt(1, ctxt))
      PreAsg(prex, pret)
    case Rasg(x) =>
      val prex = build_pre_expr(x, selctxt(0, ctxt))
      PreRasg(prex, ctxt.to_loc)
    case Casg(x, t) =>
      val prex = build_pre_expr(x, selctxt(0, ctxt))
      val pret = build_pre_expr(t, selctxt(1, ctxt))
      PreCasg(prex, pret)
  }

  def build_pre_vdecl(vd: Vdecl, ctxt: ContextNode): PreVdecl = vd match {
    case Vardecl(x, t) =>
      // A declared variable is at child 0, and a Vardecl initialiser, a PExpr, at child 1.
      val prex = build_pre_expr(x, selctxt(0, ctxt))
      val pret = build_pre_pexpr(t, selctxt(1, ctxt))
      PreVardecl(prex, pret)
    case Rvardecl(x) =>
      val prex = build_pre_expr(x, selctxt(0, ctxt))
      PreRvardecl(prex)
  }

  /**
   * Most assertion kinds put the scope at child 0 and their expression at child 1, and record
   * ctxt's span as their token location.
   */
  def build_pre_assertion(a: Assertion, ctxt: ContextNode): PreAssertion = a match {
    case CallAssertion(scope) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      PreCallassert(prescope)
    case SkipCallAssertion(scope) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      PreSkipCallassert(prescope)
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      // Optional specification and instance names are located at children 1 and 2, and the lemma
      // name at child 3.
      val specandloc = specname map (StringAndLocation(_, selctxt(1, ctxt).to_loc))
      val instandloc = instname map (StringAndLocation(_, selctxt(2, ctxt).to_loc))
      val lemandloc = StringAndLocation(lemmaname, selctxt(3, ctxt).to_loc)
      // The instance becomes a substitution list whose variables and terms are placed at List(4,
      // 0, i) and List(4, 1, i), as in Labeled3. A follow-up assertion at child 5 is built
      // recursively.
      val su = inst.to_substlist
      val preinstvs = for ((v, i) <- su.suvarlist.zipWithIndex) yield build_pre_expr(v, selctxt(List(4, 0, i), ctxt)).asInstanceOf[PreXov]
      val preinstts = for ((v, i) <- su.sutermlist.zipWithIndex) yield build_pre_expr(v, selctxt(List(4, 1, i), ctxt))
      val presubst = PreSubstlist(preinstvs, preinstts)
      val prefollowupAssert = followupAssert map (build_pre_assertion(_, selctxt(5, ctxt)))
      PreApplyContractassert(prescope, specandloc, instandloc, lemandloc, presubst, prefollowupAssert)
    case WfAssertion(scope, wfbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(wfbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreWfassert(prescope, prewfbound, tokenlocs)
    case InvariantAssertion(scope, inv, excs, optbound) =>
      // Invariant assertions start at child 1, not 0: scope 1, invariant 2, exception
      // specifications 3, bound 4. Specification i is at List(3, i), with its operator at List(3,
      // i, 0) and its formula at List(3, i, 1).
      val prescope = build_pre_assertionscope(scope, selctxt(1, ctxt))
      val preinv = build_pre_expr(inv, selctxt(2, ctxt))
      val preexcs = for ((ex, i) <- excs.zipWithIndex) yield build_pre_excspec(ex, selctxt(List(3, i), ctxt), selctxt(List(3, i, 0), ctxt), selctxt(List(3, i, 1), ctxt))
      val preoptbound = optbound map (build_pre_expr(_, selctxt(4, ctxt)))
      PreInvassert(prescope, preinv, preexcs, preoptbound)
    case AssumeInvariantAssertion(scope, inv, excs, optbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(1, ctxt))
      val preinv = build_pre_expr(inv, selctxt(2, ctxt))
      val preexcs = for ((ex, i) <- excs.zipWithIndex) yield build_pre_excspec(ex, selctxt(List(3, i), ctxt), selctxt(List(3, i, 0), ctxt), selctxt(List(3, i, 1), ctxt))
      val preoptbound = optbound map (build_pre_expr(_, selctxt(4, ctxt)))
      PreAssumeInvassert(prescope, preinv, preexcs, preoptbound)
    case StructAssertion(scope, structbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(structbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreStructassert(prescope, prewfbound, tokenlocs)
    case CutAssertion(scope, structbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(structbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreCutassert(prescope, prewfbound, tokenlocs)
    case GenCutAssertion(scope, structbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(structbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreGenCutassert(prescope, prewfbound, tokenlocs)
    case EstablishAssertion(scope, structbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(structbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreEstablishassert(prescope, prewfbound, tokenlocs)
    case AssumeAssertion(scope, structbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(structbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreAssumeassert(prescope, prewfbound, tokenlocs)
    case WeakAssumeAssertion(scope, structbound) =>
      val prescope = build_pre_assertionscope(scope, selctxt(0, ctxt))
      val prewfbound = build_pre_expr(structbound, selctxt(1, ctxt))
      val tokenlocs = List(ctxt.to_loc)
      PreWeakAssumeassert(prescope, prewfbound, tokenlocs)
  }

  def build_pre_assertionscope(scope: AssertionScope, ctxt: ContextNode): PreAssertionScope = scope match {
    case UniversalScope =>
      // Scope tokens carry a null string and only ctxt's span. Proof or specification names sit at
      // List(0, i).
      val utoken = StringAndLocation(null, ctxt.to_loc)
      PreUniversalScope(List(utoken))
    case ProofScope(proofNames) =>
      val stoken = StringAndLocation(null, ctxt.to_loc)
      val proofs = for ((n, i) <- proofNames.zipWithIndex) yield StringAndLocation(n, selctxt(List(0, i), ctxt).to_loc)
      PreProofScope(List(stoken), proofs)
    case SpecScope(specNames) =>
      val stoken = StringAndLocation(null, ctxt.to_loc)
      val specs = for ((n, i) <- specNames.zipWithIndex) yield StringAndLocation(n, selctxt(List(0, i), ctxt).to_loc)
      PreSpecScope(List(stoken), specs)
  }

  def build_pre_handler(h: ExceptionHandler, ctxt: ContextNode): PreExceptionHandler = h match {
    case OpHandler(op, prg) =>
      // The handler's operator shares ctxt's span with the case token, and its program is at child
      // 1. A default handler's program is at child 0.
      val preop = PreOp(op.opsym, List(), List(), List(InstOp(op, op.typ)), List(ctxt.to_loc))
      val preprog = build_pre_pexpr(prg, selctxt(1, ctxt))
      val caseToken = StringAndLocation("case", ctxt.to_loc)
      PreOpHandler(preop, preprog, caseToken)
    case DefaultHandler(prg) =>
      val preprog = build_pre_pexpr(prg, selctxt(0, ctxt))
      val defaultToken = StringAndLocation("default", ctxt.to_loc)
      PreDefaultHandler(preprog, defaultToken)
  }

  def build_pre_matchcase(mc: MatchCase, ctxt: ContextNode): PreMatchCase = {
    // The pattern is at child 0 and the program at child 1, and the case keyword takes ctxt's
    // span.
    val prepat = build_pre_expr(mc.matchPat, selctxt(0, ctxt))
    val preprog = build_pre_pexpr(mc.prog, selctxt(1, ctxt))
    val caseToken = StringAndLocation("case", ctxt.to_loc)
    PreMatchCase(prepat, preprog, caseToken)
  }

  /**
   * Builds the pre-expression for e and then records e's span through store_expr. Every
   * subexpression reached, bound variables included, thus becomes findable by find_locs_for_expr.
   */
  def build_pre_expr(e: Expr, ctxt: ContextNode): PreExpr = {
    val expr1 = e match {
      // Leaves take ctxt's span directly.
      case x: Xov => PreXov(x, ctxt.to_loc)
      case instop @ InstOp(op: Op, _) => PreOp(op.opsym, List(), List(), List(instop), List(ctxt.to_loc))
      // A number literal keeps its type wrapped in a one-element list, while a string literal
      // keeps its bare type.
      case InstOp(op: Numint, _) => PreNumint(op.numint, List(op.typ), ctxt.to_loc)
      case InstOp(op: Numstring, _) => PreNumstring(op.numstring, op.typ, ctxt.to_loc)
      case Laststep => PreLaststep(ctxt.to_loc)
      // An optional exception operator is located at child 0, and the LastExc itself at ctxt.
      case LastExc(optop) => PreLastExc(ctxt.to_loc, optop map (op => PreOp(op.opsym, List(), List(), List(InstOp(op, op.typ)), List(selctxt(0, ctxt).to_loc))))
      case Blocked => PreBlocked(ctxt.to_loc)
      case All(vl, bdy) =>
        // Bound variable i is addressed as List(0, 0, i) and the body as child 1; the same layout
        // is used by Ex, Lambda, Varprogexpr and the rely-guarantee forms.
        val prevl = for ((v, i) <- vl.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt))
        val prebdy = build_pre_expr(bdy, selctxt(1, ctxt))
        PreAll(ctxt.to_loc, PreVl1(prevl), prebdy)
      case Ex(vl, bdy) =>
        val prevl = for ((v, i) <- vl.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt))
        val prebdy = build_pre_expr(bdy, selctxt(1, ctxt))
        PreEx(ctxt.to_loc, PreVl1(prevl), prebdy)
      case Lambda(vl, bdy) =>
        val prevl = for ((v, i) <- vl.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt))
        val prebdy = build_pre_expr(bdy, selctxt(1, ctxt))
        PreLambda(ctxt.to_loc, PreVl1(prevl), prebdy)
      case Ap(fct, args) =>
        val prefct = build_pre_expr(fct, selctxt(0, ctxt))
        val preargs = for ((v, i) <- args.zipWithIndex) yield build_pre_expr(v, selctxt(List(1, i), ctxt))
        val res = PreAp(prefct, preargs)
        // An application has no keyword of its own, so its span is kept in pp_mixin.
        res.pp_mixin = ctxt.to_loc
        res
      case Boxe(prg, fma, exceptions) =>
        val preprog = build_pre_pexpr(prg, selctxt(0, ctxt))
        val prefma = build_pre_expr(fma, selctxt(1, ctxt))
        // Exception specifications follow program and formula in flat numbering: specification i
        // has its operator at 2i + 2 and its formula at 2i + 3, so two specifications use children
        // 2, 3, 4 and 5. Their parent context is noCtxt, so their pp_mixin comes from the empty
        // context.
        val prehandlers = for ((ex, i) <- exceptions.zipWithIndex) yield build_pre_excspec(ex, noCtxt, selctxt(2 * i + 2, ctxt), selctxt(2 * i + 3, ctxt))
        PreBox(ctxt.to_loc, preprog, prefma, PreEsl1(prehandlers))
      case Diae(prg, fma, exceptions) =>
        val preprog = build_pre_pexpr(prg, selctxt(0, ctxt))
        val prefma = build_pre_expr(fma, selctxt(1, ctxt))
        val prehandlers = for ((ex, i) <- exceptions.zipWithIndex) yield build_pre_excspec(ex, noCtxt, selctxt(2 * i + 2, ctxt), selctxt(2 * i + 3, ctxt))
        PreDia(ctxt.to_loc, preprog, prefma, PreEsl1(prehandlers))
      case Sdiae(prg, fma, exceptions) =>
        val preprog = build_pre_pexpr(prg, selctxt(0, ctxt))
        val prefma = build_pre_expr(fma, selctxt(1, ctxt))
        val prehandlers = for ((ex, i) <- exceptions.zipWithIndex) yield build_pre_excspec(ex, noCtxt, selctxt(2 * i + 2, ctxt), selctxt(2 * i + 3, ctxt))
        PreSdia(ctxt.to_loc, preprog, prefma, PreEsl1(prehandlers))
      case OldXov(xov) =>
        // An old variable reuses ctxt instead of a child, so the inner variable and the OldXov get
        // the same span and both are stored under it. The inner build must yield a PreAnyXov for
        // the cast.
        val prexov = build_pre_expr(xov, ctxt).asInstanceOf[PreAnyXov]
        PreOldXov(prexov)
      case Numexpr(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreNumexpr(prefma)
      case Star(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreStar(prefma)
      case Alw(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreAlw(ctxt.to_loc, prefma)
      case Ev(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreEv(ctxt.to_loc, prefma)
      case Snx(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreSnx(ctxt.to_loc, prefma)
      case Prime(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PrePrime(prefma)
      case Dprime(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreDprime(prefma)
      case Wnx(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PreWnx(ctxt.to_loc, prefma)
      case Pall(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PrePall(ctxt.to_loc, prefma)
      case Pex(fma) =>
        val prefma = build_pre_expr(fma, selctxt(0, ctxt))
        PrePex(ctxt.to_loc, prefma)
      case Until(fma1, fma2) =>
        val prefma1 = build_pre_expr(fma1, selctxt(0, ctxt))
        val prefma2 = build_pre_expr(fma2, selctxt(1, ctxt))
        PreUntil(prefma1, prefma2)
      case Unless(fma1, fma2) =>
        val prefma1 = build_pre_expr(fma1, selctxt(0, ctxt))
        val prefma2 = build_pre_expr(fma2, selctxt(1, ctxt))
        PreUnless(prefma1, prefma2)
      case Sustains(fma1, fma2) =>
        val prefma1 = build_pre_expr(fma1, selctxt(0, ctxt))
        val prefma2 = build_pre_expr(fma2, selctxt(1, ctxt))
        PreSustains(prefma1, prefma2)
      case Tlprefix(fma1, fma2) =>
        val prefma1 = build_pre_expr(fma1, selctxt(0, ctxt))
        val prefma2 = build_pre_expr(fma2, selctxt(1, ctxt))
        PreTlprefix(ctxt.to_loc, prefma1, prefma2)
      case Varprogexpr(vl, bdy) =>
        val prevl = for ((v, i) <- vl.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt))
        val prebdy = build_pre_pexpr(bdy, selctxt(1, ctxt))
        // The body at child 1 may be any PExpr, and the start and end of ctxt bracket the
        // construct.
        PreVarprogexpr(ctxt.to_loc, PreVl1(prevl), prebdy, ctxt.to_endloc)
      case Rgbox0(vl, rely, guar, inv, bdy, fma, exceptions) =>
        val prevl = for ((v, i) <- vl.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt))
        val prerely = build_pre_expr(rely, selctxt(1, ctxt))
        val preguar = build_pre_expr(guar, selctxt(2, ctxt))
        val preinv = build_pre_expr(inv, selctxt(3, ctxt))
        val prebdy = build_pre_pexpr(bdy, selctxt(4, ctxt))
        val prefma = build_pre_expr(fma, selctxt(5, ctxt))
        // Rgbox0 numbers its exception specifications after six fixed parts: specification i uses
        // 2i + 6 and 2i + 7, so the first takes 6 and 7.
        val prehandlers = for ((ex, i) <- exceptions.zipWithIndex) yield build_pre_excspec(ex, noCtxt, selctxt(2 * i + 6, ctxt), selctxt(2 * i + 7, ctxt))
        PreRgbox(ctxt.to_loc, PreVl1(prevl), prerely, preguar, preinv, prebdy, prefma, PreEsl1(prehandlers), ctxt.to_endloc)
      case Rgdia0(vl, rely, guar, inv, run, bdy, fma, exceptions) =>
        val prevl = for ((v, i) <- vl.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt))
        val prerely = build_pre_expr(rely, selctxt(1, ctxt))
        val preguar = build_pre_expr(guar, selctxt(2, ctxt))
        val preinv = build_pre_expr(inv, selctxt(3, ctxt))
        val prerun = build_pre_expr(run, selctxt(4, ctxt))
        val prebdy = build_pre_pexpr(bdy, selctxt(5, ctxt))
        val prefma = build_pre_expr(fma, selctxt(6, ctxt))
        // Rgdia0 has an extra run formula at child 4, which shifts the body, formula and
        // specification numbering by one: specification i uses 2i + 7 and 2i + 8.
        val prehandlers = for ((ex, i) <- exceptions.zipWithIndex) yield build_pre_excspec(ex, noCtxt, selctxt(2 * i + 7, ctxt), selctxt(2 * i + 8, ctxt))
        PreRgdia(ctxt.to_loc, PreVl1(prevl), prerely, preguar, preinv, prerun, prebdy, prefma, PreEsl1(prehandlers), ctxt.to_endloc)
    }
    // Link back from the pre-expression to its source expression, set after the case match so that
    // it holds for every kind.
    expr1.resexpr = e
    store_expr(e, ctxt.to_loc)
    expr1
  }

  /**
   * par only supplies the span stored in pp_mixin. c1 locates an operator specification's operator
   * or a default specification's formula, and c2 is read only for an operator specification's
   * formula.
   */
  def build_pre_excspec(exc: ExceptionSpecification, par: ContextNode,
                        c1: ContextNode, c2: ContextNode): PreExceptionSpecification = {
    val res = exc match {
      case OpExceptionSpecification(op, fma) =>
        val preop = PreOp(op.opsym, List(), List(), List(InstOp(op, op.typ)), List(c1.to_loc))
        val prefma = build_pre_expr(fma, c2)
        PreOpExceptionSpecification(preop, prefma)
      case DefaultExceptionSpecification(fma) =>
        val prefma = build_pre_expr(fma, c1)
        PreDefaultExceptionSpecification(prefma)
    }
    res.pp_mixin = par.to_loc
    res
  }

  def build_pre_seq(s: Seq, ctxt: ContextNode): PreSeq = {
    // Antecedent formula i is at List(0, 0, i) and succedent formula i at List(1, 0, i). Each
    // list's span comes from child 0 or 1, and the whole sequent's span comes from ctxt.
    val preant = PreFl1(for ((v, i) <- s.ant.zipWithIndex) yield build_pre_expr(v, selctxt(List(0, 0, i), ctxt)))
    preant.pp_mixin = selctxt(0, ctxt).to_loc
    val presuc = PreFl1(for ((v, i) <- s.suc.zipWithIndex) yield build_pre_expr(v, selctxt(List(1, 0, i), ctxt)))
    presuc.pp_mixin = selctxt(1, ctxt).to_loc
    val res = PreSeq(preant, presuc)
    res.pp_mixin = ctxt.to_loc
    res
  }
}
