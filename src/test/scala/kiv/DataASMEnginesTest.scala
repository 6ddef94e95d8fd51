package kiv

import java.nio.file.Path

import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Unitcreated}
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.spec.ReducedDataASMSpec
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Data ASM engines (relabelled reductions, ownership, data sorts of theorem bases), run as kiv.Main runs them. */
class DataASMEnginesTest {

  @TempDir var dir: Path = _

  private val asm = "data asm specification AS sorts elem, threadid; constants z : elem; functions s : elem → elem;\n" +
    "flexible variables A : elem; T : threadid; variables k : elem; state variables A; thread id T;\n" +
    "final concurrent declarations init#() initialization { A := z };\n" +
    "inc#(k) { L1: atomic { A := s(A) }; L2: atomic { A := s(k) } }; get#(; k) { M1: atomic { k := A }; M2: if k = z then { M3: atomic { A := s(A) } } else { k := s(k) } };\n" +
    "end data asm specification\n"

  private val reduction = "asm reduction as inline calls get#; right mover atomic { A := s(A) }; end asm reduction\n"

  private def reduced(options: String) = s"reduced data asm specification Red red $options final concurrent\nend reduced data asm specification\n"

  @Test def reducedDeclarationsAreRelabelled(): Unit = {
    // in kiv.Main: the relabelled reduced ASM is installed and saved
    KivProject.make(dir, Devgraph("kivproj", List(Devspec("as", Unitcreated, Nil, None, false, ""),
        Devspec("red", Unitcreated, List("as"), None, false, ""), Devspec("rd", Unitcreated, List("red"), None, false, "")), Nil, false),
      "specs/as/specification.utf8" -> asm, "specs/red/specification.utf8" -> reduction,
      "specs/rd/specification.utf8" -> reduced("options relabel;"),
      "specs/as/sequents.utf8" -> "lemmas\n", "specs/red/sequents.utf8" -> "lemmas\n", "specs/rd/sequents.utf8" -> "lemmas\n")
    val (rc, out) = KivProject.run_main(dir, "work as\nwork red\nwork rd\nexit\n")
    assertEquals(0, rc, out)
    assertTrue(out.contains("Status: Specification rd installed."), out)
    val as = Parse.parse_spec(asm, "as", Nil)
    val red = Parse.parse_spec(reduction, "red", List("as" -> as))
    val specs = List("red" -> red, "as" -> as)
    def bodies(options: String): List[String] = {
      val rd = Parse.parse_spec(reduced(options), "rd", specs).asInstanceOf[ReducedDataASMSpec]
      GlobalSig.withCurrentSig(rd.specsignature.toCurrentsig, () =>
        rd.reduceddataasm.opdecls.map(d => d.declname + ": " + Prettyprint.xpp(d.declprocdecl.prog)))
    }
    // each statement gets a label of the declaration's prefix, in program order; the atomic block's body is one step
    assertEquals(List("init: A := z", "get: M1: k := A; M2: if k = z then M3: atomic (true) { A := s(A) } else M4: k := s(k)",
      "inc: L1: atomic (true) { A := s(A); A := s(k) }"), bodies("options relabel;"))
    // only the atomic blocks; without the option the labels are dropped
    assertEquals("get: k := A; if k = z then M1: atomic (true) { A := s(A) } else k := s(k)", bodies("options relabel (atomic);")(1))
    assertEquals("get: k := A; if k = z then atomic (true) { A := s(A) } else k := s(k)", bodies("")(1))
    assertThrows(classOf[kiv.util.Parsererror], () => bodies("options relabel (steps);"))
  }

  @Test def depthFirstSearchTellsForwardFromCrossEdges(): Unit = {
    // the call graph's search: b and c call each other, a calls both, d calls c and is searched afterwards;
    // in either order of a's edges, one of them leads to a finished descendant
    val graph = new kiv.util.MultiGraph[String, kiv.util.DefaultEdge[String]]
    List("a", "b", "c", "d").foreach(graph.add(_))
    List("a" -> "b", "a" -> "c", "b" -> "c", "c" -> "b", "d" -> "c").foreach { case (s, t) => graph.add(kiv.util.DefaultEdge(s, t)) }
    var labels = List[String]()
    val state = graph.initialDFSState()
    List("a", "d").foreach(graph.depthFirstSearch(_, (_, l) => labels ::= l.toString, state))
    assertEquals(List("Back", "Cross", "Forward", "Tree", "Tree"), labels.sorted)
  }

  /** The statements of prog in order, the cut assertions as "assert FMA". */
  private def steps(prog: kiv.expr.PExpr): List[String] = prog match {
    case kiv.prog.Comp(p1, p2) => steps(p1) ++ steps(p2)
    case kiv.prog.Atomic(_, _, body) => ("atomic" :: steps(body)) :+ "end"
    case kiv.prog.Annotated(None, None, List(a: kiv.prog.GenCutAssertion), None) => List("assert " + Prettyprint.xpp(a.cutfma))
    case p => List(Prettyprint.xpp(p))
  }

  @Test def ownershipOfTheAccessesIsAsserted(): Unit = {
    def inc(types: String): List[String] = {
      val spec = Parse.parse_spec("data asm specification OW sorts elem, threadid, Owner; constants z : elem;\n" +
        "functions s : elem → elem; g : elem → Owner; predicates .r? : Owner × threadid; .w? : Owner × threadid;\n" +
        "owner-rely : threadid × Owner × Owner; flexible variables A, B : elem; F : elem → elem; T : threadid;\n" +
        s"variables k, r : elem; state variables A, B, F; thread id T; concurrent $types\n" +
        "declarations init#() initialization { A := z; B := z };\n" +
        "inc#(k) { atomic { A := s(A) }; k := B; atomic { B := s(k) }; k := F(s(k)) }; end data asm specification", "own", Nil)
      GlobalSig.withCurrentSig(spec.specsignature.toCurrentsig, () =>
        steps(spec.asInstanceOf[kiv.spec.DataASMSpec7].rawdecllist.find(_.declname == "inc").get.declprocdecl.prog))
    }
    // A is read and written in the first atomic block, under its owner g(B)
    assertEquals(List("atomic", "assert .w?(g(B), T) and .r?(g(B), T)", "A := s(A)", "end", "k := B", "atomic", "B := s(k)", "end", "k := F(s(k))"),
      inc("ownership hierarchy A owned by g(B);"))
    // B is read by the second step and written in the last atomic block
    assertEquals(List("atomic", "A := s(A)", "end", "assert .r?(g(A), T)", "k := B", "atomic", "assert .w?(g(A), T)", "B := s(k)", "end", "k := F(s(k))"),
      inc("ownership hierarchy B owned by g(A);"))
    // an invariant expression is read without an owner
    assertEquals(List("atomic", "A := s(A)", "end", "k := B", "atomic", "assert .w?(g(A), T)", "B := s(k)", "end", "k := F(s(k))"),
      inc("ownership hierarchy B owned by g(A); invariant expressions B;"))
    // the owner of an instance of the ownee F(r)
    assertEquals(List("assert .r?(g(s(k)), T)", "k := F(s(k))"), inc("ownership hierarchy F(r) owned by g(r);").takeRight(2))
    // an owner of another type than Owner is refused
    assertThrows(classOf[kiv.util.Typeerror], () => inc("ownership hierarchy B owned by s(A);"))
  }

  @Test def removeStateDropsStateActualsOfMappedCalls(): Unit = {
    val spec = Parse.parse_spec("specification sorts elem; constants c : elem; procedures p# elem, elem : elem; q# elem : elem;\n" +
      "variables a, b, s : elem; declarations p#(a, s; b) { b := a }; q#(a; b) { b := a }; end specification", "rs", Nil)
    val List(p, q) = spec.specdecls.map(_.declprocdecl)
    val sig = spec.specsignature.toCurrentsig
    val prog = Parse.parse_expr("⟨ b := c; p#(a, a; b) ⟩ b = c", Nil, sig).prog.toProg
    // the leaf b := c is kept as it is, the second a (at the state variable s) is dropped
    val expected = Parse.parse_expr("⟨ b := c; q#(a; b) ⟩ b = c", Nil, sig).prog
    assertEquals(expected, prog.removeState(scala.collection.mutable.HashMap(p.proc -> (q.proc, p.fpl)), List(p.fpl.fvalueparams(1))))
  }
}
