package kiv.proof

import kiv.heuristic.{Modspecstatisticinfo, PatternEntry}
import kiv.util.Typeerror

/**
 * Functions on proof trees. Tree paths are lists of subtree numbers counted from 1; premises are
 * numbered from 1, left to right.
 */
trait TreeFctTree {
  self: Tree =>

  /** The n-th premise. */
  def prem(n: Int): Seq = {
    val ps = prems
    if (n < 1 || n > ps.length) throw Typeerror(List("Premise " + n + " does not exist; the tree has " + ps.length + " premises"))
    ps(n - 1)
  }

  /** The conclusion as a sequent. */
  def concl_2: Seq = concl

  /** The number of nodes of the tree (a sequent counts as one). */
  def nodecount: Int = if (seqp) 1 else 1 + subtr.map(_.nodecount).sum

  /** The subtree at the path. */
  def tree_select(path: Treepath): Tree =
    path.thetreepath.foldLeft(self: Tree)((t, i) =>
      if (t.seqp || i < 1 || i > t.subtr.length) throw Typeerror(List("Illegal tree path " + path.thetreepath.mkString(",")))
      else t.subtr(i - 1))

  /** The subtree at the path with the goalinfos of its premises (given those of the tree). */
  def tree_select_plus(path: Treepath, infos: List[Goalinfo]): (Tree, List[Goalinfo]) =
    path.thetreepath.foldLeft((self: Tree, infos)) { case ((t, gis), i) =>
      if (t.seqp || i < 1 || i > t.subtr.length) throw Typeerror(List("Illegal tree path " + path.thetreepath.mkString(",")))
      else (t.subtr(i - 1), TreeFct.divide_goalinfos(t.subtr, gis)(i - 1))
    }

  /** The path to the n-th premise. */
  def treepath_to_prem(n: Int): Treepath = {
    def path(t: Tree, k: Int): List[Int] =
      if (t.seqp) Nil
      else {
        var rest = k
        var i = 0
        while (rest > t.subtr(i).premno) { rest -= t.subtr(i).premno; i += 1 }
        (i + 1) :: path(t.subtr(i), rest)
      }
    if (n < 1 || n > premno) throw Typeerror(List("Premise " + n + " does not exist; the tree has " + premno + " premises"))
    Treepath(path(self, n))
  }

  /**
   * Cuts the subtree at the path out: the tree with that subtree replaced by its conclusion (an
   * open premise), the subtree, and the number of premises left of it.
   */
  def divide_tree(path: List[Int]): (Tree, (Tree, Int)) =
    path match {
      case Nil => (concl, (self, 0))
      case i :: rest =>
        if (seqp || i < 1 || i > subtr.length) throw Typeerror(List("Illegal tree path " + path.mkString(",")))
        val (newsub, (cut, left)) = subtr(i - 1).divide_tree(rest)
        val newsubtr = subtr.updated(i - 1, newsub)
        val newtree = self match {
          case t: Vtree => t.copy(subtr = newsubtr, premno = newsubtr.map(_.premno).sum)
          case t: Btree => t.copy(subtr = newsubtr, premno = newsubtr.map(_.premno).sum)
          case t: Ttree => t.copy(subtr = newsubtr, premno = newsubtr.map(_.premno).sum)
          case _ => throw Typeerror(List("Cannot divide a tree of kind " + getClass.getSimpleName))
        }
        (newtree, (cut, left + subtr.take(i - 1).map(_.premno).sum))
    }

  /** The tree with the subtree at the path replaced by the new tree (whose conclusion it must have). */
  def replace_subtree(path: List[Int], newtree: Tree): Tree =
    path match {
      case Nil => newtree
      case i :: rest =>
        if (seqp || i < 1 || i > subtr.length) throw Typeerror(List("Illegal tree path " + path.mkString(",")))
        val newsubtr = subtr.updated(i - 1, subtr(i - 1).replace_subtree(rest, newtree))
        val newpremno = newsubtr.map(_.premno).sum
        self match {
          case t: Vtree => t.copy(subtr = newsubtr, premno = newpremno)
          case t: Btree => t.copy(subtr = newsubtr, premno = newpremno)
          case t: Ttree => t.copy(subtr = newsubtr, premno = newpremno)
          case _ => throw Typeerror(List("Cannot replace a subtree in a tree of kind " + getClass.getSimpleName))
        }
    }

  /** The step tree with the comment of the rule step at its root. */
  def make_macro_plus(com: Comment): Tree = if (seqp) self else setComment(com)

  /**
   * Each node with its path, the node and the goalinfos of its subtrees' premises (of the node
   * itself for a premise); with show_localp premises closed by local simplifier rules are kept.
   */
  def tree2listplus(lem_name: String, goalinfos: List[Goalinfo], show_localp: Boolean): List[(List[Int], Tree, List[List[Goalinfo]])] = {
    def walk(t: Tree, path: List[Int], gis: List[Goalinfo]): List[(List[Int], Tree, List[List[Goalinfo]])] =
      if (t.seqp) {
        if (!show_localp && gis.nonEmpty && gis.head.is_local_simprule) Nil else List((path, t, List(gis)))
      } else {
        val split = TreeFct.divide_goalinfos(t.subtr, gis)
        (path, t, split) :: t.subtr.zip(split).zipWithIndex.flatMap { case ((st, sg), i) => walk(st, path :+ (i + 1), sg) }
      }
    walk(self, Nil, goalinfos)
  }

  /** The rule steps of the tree (nodes with a rule step comment), top down, left to right. */
  def rule_steps: List[Tree] =
    if (seqp) Nil else (if (comment.cosicommentp) List(self) else Nil) ::: subtr.flatMap(_.rule_steps)

  /** The steps made by the rule. */
  def get_tree_rule(rule_name: String): List[Tree] = rule_steps.filter(_.comment.comhist.histrulename == rule_name)

  private def count[A](xs: List[A]): List[(A, Int)] = xs.groupBy(identity).toList.map { case (x, l) => (x, l.length) }

  /** How often each heuristic made a step. */
  def heuscount: List[(String, Int)] = count(rule_steps.map(_.comment.comhist.histheuname))

  /** How often each rule was applied. */
  def rulescount: List[(String, Int)] = count(rule_steps.map(_.comment.comhist.histrulename))

  /** How often each pattern was used (as recorded in the goalinfos of the steps). */
  def patternscount: List[(PatternEntry, Int)] =
    count(rule_steps.flatMap(_.comment.cominfo.localheuinfos.collect { case (_, Modspecstatisticinfo(p)) => p }))
}
