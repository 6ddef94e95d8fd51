package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.printer.Prettyprint
import kiv.signature.{Currentsig, GlobalSig}
import kiv.signature.GlobalSig.{bool_type, eq_rop, nat_type, true_op, unit_type}
import kiv.instantiation.Substlist
import kiv.util.{Parsererror, Typeerror}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Expressions and programs built as objects print in a form that the parser reads back to the same object. */
class PrintParseTest {
  private val x = Xov(Symbol("x"), nat_type, false)
  private val y = Xov(Symbol("y"), nat_type, true)
  private val b = Xov(Symbol("b"), bool_type, false)
  private val one: Expr = ExprConstrs.mknumint(BigInt(1), nat_type).toInstOp
  private val x_is_1: Expr = Ap(InstOp(eq_rop, Type.mkfuntype(List(nat_type, nat_type), bool_type)), List(x, one))
  private val pr = Proc(Symbol("pr"), ProcType(List(nat_type), List(nat_type), Nil, unit_type), true)
  private val fr = Proc(Symbol("fr"), ProcType(List(nat_type), Nil, Nil, nat_type), true)
  private val asg = Parasg1(List(Asg(x, one)))
  private val call = Call(pr, Apl(List(x), List(y), Nil))

  /** Prints e over the signature of its symbols, parses the printed form and checks it gives e again. */
  private def roundtrip(e: Expr): String = {
    val sig = Currentsig.cursig(e)
    val printed = GlobalSig.withCurrentSig(sig, () => Prettyprint.xpp(e))
    assertEquals(e, Parse.parse_expr(printed, Nil, sig), printed)
    printed
  }
  private def box(p: Prog): String = roundtrip(Boxe(p, true_op, kiv.expr.ExceptionSpecification.default_box))

  @Test def primesAndDiamonds(): Unit = {
    assertEquals("y' = y''", roundtrip(Ap(x_is_1.fct, List(Prime(y), Dprime(y)))))
    // without exception specifications a diamond gets the default one (exception formula false)
    assertEquals("\\< x := 1 \\> (x = 1)", roundtrip(Diae(asg, x_is_1, kiv.expr.ExceptionSpecification.default_dia)))
    roundtrip(Rgdia0(List(x), b, b, b, b, asg, x_is_1, Nil))
    // "\<:" is a symbol of its own also when a variable follows without a blank
    val sig = Currentsig.cursig(x_is_1)
    assertEquals(Rgdia0(List(x), true_op, true_op, true_op, true_op, asg, x_is_1, Nil),
      Parse.parse_expr("\\<:x | true, true, true, true, x := 1 \\> (x = 1)", Nil, sig))
    // a prime on a symbol that is no variable is an unknown symbol
    assertThrows(classOf[Parsererror], () => Parse.parse_expr("z' = x", Nil, sig))
  }

  @Test def assignmentsLoopsReturnsAndMatches(): Unit = {
    assertEquals("[x :=c 1, y := x] true", box(Parasg1(List(Casg(x, one), Asg(y, x)))))
    assertEquals("[loop x := 1 times 1] true", box(Loop(asg, one)))
    assertEquals("[return; return :- l x] true", box(Comp(ReturnProg(None, None), ReturnProg(Some("l"), Some(x)))))
    assertEquals("[x := fr(1)] true", box(ReturnAsg(Some(x), Call(fr, Apl(List(one), Nil, Nil)))))
    box(Bcall(pr, Apl(List(x), List(y), Nil), one))
    box(When(asg))
    // the handlers' programs end at the ";" between the handlers
    val exc = Op(Symbol("Exc"), unit_type, 0, None)
    assertEquals("[try { x := 1; throw Exc } catch { case Exc : { x := 1; x := 1 }; default : x := 1 }] true",
      box(TryCatch(Comp(asg, Throw0(exc, unit_type)), List(OpHandler(exc, Comp(asg, asg)), DefaultHandler(asg)))))
    assertEquals("[match x with { case 1 -> x := 1; case y -> { x := 1; pr(x; y) } }] true",
      box(MatchProg(x, List(MatchCase(one, asg), MatchCase(y, Comp(asg, call))))))
  }

  @Test def labelsBelongToTheDeclaredProcedure(): Unit = {
    def lbl(l: String, p: Option[Prog]) = Labeled3(l, pr, None, Substlist(Nil, Nil), p)
    val body = Comp(lbl("l1", Some(asg)), Comp(lbl("l2", None), lbl("l3", Some(Comp(asg, call)))))
    val sig = Currentsig.cursig(body)
    val printed = Prettyprint.xpp(body)
    assertEquals("l1: x := 1; l2:; l3: { x := 1; pr(x; y) }", printed)
    val parser = new Parse(null, Nil, Map(), sig.toParsersig(Nil), None, None)
    parser.lexer = new Lexer(new java.io.StringReader(printed), parser)
    val (back, _, _) = parser.tinfer_procdecl(Some(pr), SymbolAndLocation(pr.procsym, ZeroLocation), new Grammar(parser).prog(),
      PreFpl(List(PreXov(x, ZeroLocation)), List(PreXov(y, ZeroLocation)), Nil), Map(), List(Map()), Map())
    assertEquals(body, back)
    // outside of a procedure declaration a label has no procedure
    assertThrows(classOf[Typeerror], () => Parse.parse_expr("[" + printed + "] true", Nil, sig))
  }

  @Test def parallelCompositions(): Unit = {
    assertEquals("[x := 1 || pr(x; y)] true", box(Apar(asg, call)))
    assertEquals("[x := 1 ||s pr(x; y)] true", box(Spar(asg, call)))
    assertEquals("[{ x := 1; x := 1 } ||r pr(x; y)] true", box(Rpar(Comp(asg, asg), call)))
    box(IntPar(b, asg, true_op, call, false, PrecLeft))
  }
}
