package kiv.simplifier

import kiv.expr.{Expr, Xov}
import kiv.spec.{AnyDefOp, RecCall}
import kiv.util.KivType
import kiv.util.Primitive.{detunion_eq, detunionmap_eq}

/**
 * paramlists nests three levels deep, so vars flattens it twice. The variables then come from
 * every single parameter expression, whatever list or group holds it.
 */
case class UnfoldLemmaEntry(specname : String, instname : String,  lemmanames : List[String], 
                            paramlists : List[List[List[Expr]]], 
                            optrecpos : Option[Int], calls : List[Expr], 
                            reccalls : List[List[RecCall]], calledops : List[AnyDefOp], residuum : Expr, constrrewrites : List[Csimpseq]) extends KivType {
  // variables of all parameters, together with those of the called expressions and tests of the recursive calls
  def vars = detunion_eq(detunionmap_eq((x : Expr) => x.vars, paramlists.flatten.flatten),
  detunionmap_eq((x : Expr) => x.vars, reccalls.flatten.flatMap((x : RecCall) => x.calledexpr::x.tests)))
}
