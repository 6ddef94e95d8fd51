package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType

/** A located parse tree of an expression, a program or a program application. */
abstract class PrePExpr extends KivType with SourceLocation {
  /** All located parse trees in this one (itself included), in text order. */
  def subtrees: List[SourceLocation] = {
    def walk(x: Any): List[SourceLocation] = x match {
      case sl: SourceLocation with KivType => sl :: sl.factors.flatMap(walk)
      case l: List[_] => l.flatMap(walk)
      case o: Option[_] => o.toList.flatMap(walk)
      case t: Product if t.productPrefix.startsWith("Tuple") => t.productIterator.toList.flatMap(walk)
      case _ => Nil
    }
    walk(this)
  }

  def getAllPreAnyXov: List[PreAnyXov] = subtrees collect { case x: PreAnyXov => x }

  def getAllPreOp(): List[PreOp] = subtrees collect { case op: PreOp => op }

  def getAllPreNumint: List[PreNumint] = subtrees collect { case n: PreNumint => n }

  def getAllPreNumstring: List[PreNumstring] = subtrees collect { case s: PreNumstring => s }

  def getAllMetaVars: List[PreMetaVar] = subtrees collect { case mv: PreMetaVar => mv }

  def getAllPreAnnotations: List[PreAnnotated] = subtrees collect { case a: PreAnnotated => a }

  /** The types written in the tree (of new variables and of typed operations). */
  def getAllPreTypes: List[PreType] = subtrees flatMap {
    case PrePolyXov(_, pretype, _) => List(pretype)
    case op: PreOp => op.pretypes
    case _ => Nil
  }

  /** The procedures called in the tree; calls not yet resolved are looked up in knownProcs. */
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = subtrees flatMap {
    case p: PreProc => List(p)
    case PrePrecall(SymbolAndLocation(sym, loc), _) => knownProcs.get(sym.name).map(PreProc(_, loc)).toList
    case _ => Nil
  }

  /** The keywords of the programs in the tree. */
  def progTokens: List[StringAndLocation] = subtrees collect { case p: PreProg => p } flatMap { p =>
    p.factors flatMap {
      case t: StringAndLocation => List(t)
      case Some(t: StringAndLocation) => List(t)
      case _ => Nil
    }
  } filter (t => t.loc != ZeroLocation)

  /** The labels of the labelled programs in the tree. */
  def labelTokens: List[PreLabeled] = subtrees collect { case l: PreLabeled => l }
}
