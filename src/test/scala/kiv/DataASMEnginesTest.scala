package kiv

import java.nio.file.Path

import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Unitcreated}
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.spec.{ReducedDataASMSpec, Spec}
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

  private def reduced(options: String) = s"reduced data asm specification Red red $options final concurrent\nend reduced data asm specification\n"

  @Test def reducedDeclarationsAreRelabelled(): Unit = {
    val as = Parse.parse_spec(asm, "as", Nil)
    val red = Parse.parse_spec("asm reduction as inline calls get#; right mover atomic { A := s(A) }; end asm reduction", "red", List("as" -> as))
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
}
