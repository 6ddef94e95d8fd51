package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.printer.Prettyprint.lformat
import kiv.signature.MVentry
import kiv.util.Basicfuns.fail

/**
 * Compiles patterns into functions: gen_comp_patmatch(pat) matches an object against pat,
 * extending a match (failing if they do not match), gen_comp_apply_patmatch(pat) instantiates
 * pat with a match. Meta variables bind their objects, pairs and lists work component-wise,
 * other patterns without meta variables must be equal to the object.
 */
object CompileMatch {

  def gen_comp_patmatch[T](pat: Pat[T]): (T, MVMatch) => MVMatch = (obj: T, mt: MVMatch) => patmatch(pat, obj, mt)

  def gen_comp_apply_patmatch[T](pat: Pat[T]): MVMatch => T = (mt: MVMatch) => apply_patmatch(pat, mt).asInstanceOf[T]

  def patmatch(pat: Pat[Any], obj: Any, mt: MVMatch): MVMatch = pat match {
    case mv: MVentry =>
      mt.get(mv) match {
        case Some(old) => if (old == obj) mt else fail
        case None => mt += (mv -> obj); mt
      }
    case PatPair(p1, p2) =>
      val (o1, o2) = obj.asInstanceOf[(Any, Any)]
      patmatch(p2, o2, patmatch(p1, o1, mt))
    case PatList(pats) =>
      val objs = obj.asInstanceOf[List[Any]]
      if (pats.length != objs.length) fail
      pats.zip(objs).foldLeft(mt)((m, po) => patmatch(po._1, po._2, m))
    case _ => if (pat == obj) mt else fail
  }

  def apply_patmatch(pat: Pat[Any], mt: MVMatch): Any = pat match {
    case mv: MVentry => mt.getOrElse(mv, throw kiv.util.Typeerror(List(lformat("Meta variable ~A not bound", mv.entrysym))))
    case PatPair(p1, p2) => (apply_patmatch(p1, mt), apply_patmatch(p2, mt))
    case PatList(pats) => pats.map(apply_patmatch(_, mt))
    case _ => pat
  }
}
