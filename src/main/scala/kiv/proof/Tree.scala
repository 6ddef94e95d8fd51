/*
 * Models proof trees: an abstract Tree whose node kinds are told apart by boolean flags, and Seq,
 * the leaf holding a sequent as antecedent and succedent formula lists. Accessors that only some
 * node kinds support throw Typeerror by default. Recursive queries such as prems and varsli walk
 * subtr and stop at Seq leaves, which answer for themselves.
 */
package kiv.proof

import kiv.command._
import kiv.dataasm.refinement.{DeterminizeSeq, LinearizeSeq}
import kiv.expr._
import kiv.gui._
import kiv.heuristic.CutSeq
import kiv.instantiation._
import kiv.latex._
import kiv.lemmabase._
import kiv.printer.{Prepenv, Prepobj, Prettyprint}
import kiv.proofreuse.MakePolymorphicSeq
import kiv.rule.{ConstructorCutFctSeq, RewriteLemmaSeq, VDIndSeqFct}
import kiv.signature.{CurrentsigSeq, SignatureFctSeq}
import kiv.simplifier._
import kiv.spec.{ApplyMappingSeq, ApplyMorphismSeq, MorphismFctSeq, SpecsFctSeq}
import kiv.tl.{HasStepsSeq, TlFctSeq}
import kiv.util._
import kiv.util.Basicfuns

abstract class Tree extends KivType
                             with PTTree
                             with OutputFunctionsTree
                             with TreeFctTree with PLSimplifierTree
                             with PredtestTree with BeginProofTree
                             with LatexHistoryTree
                             with ShowSeqTree with PrunetreeTree
                             with TreecommentTree with RenameLemmasTree {
//Basisfunktionen
   def seqp = false
   def ttreep = false
   def btreep = false
   def vtreep = false

   /**
    * Each of these accessors fails with the runtime class name unless a subclass overrides it, so
    * callers should test seqp, ttreep and the other flags first.
    */
   def ant : List[Expr] = throw Typeerror(List(simpleClassName + ".ant undefined"))
   def suc : List[Expr] = throw Typeerror(List(simpleClassName + ".suc undefined"))
   def valttree : Tree = throw Typeerror(List(simpleClassName + ".valttree undefined"))
   /**
    * Yields null rather than throwing when the node is not a ttree.
    */
   def valtree : Tree = if (ttreep) valttree else null
   def valbtree : (Seq, List[Seq]) => Boolean = throw Typeerror(List(simpleClassName + ".valbtree undefined"))
   def concl : Seq
   def subtr : List[Tree] = throw Typeerror(List(simpleClassName + ".subtr undefined"))
   def comment : Comment = throw Typeerror(List(simpleClassName + ".comment undefined"))
   def setComment(com : Comment) : Tree = throw Typeerror(List(simpleClassName + ".comment undefined"))
   def premno : Int
   /**
    * Collects the leaf sequents left to right. For a node whose subtr is two Seq leaves A and B,
    * the result is List(A, B). A Seq returns just itself.
    */
   def prems : List[Seq] = if (seqp) List(this.asInstanceOf[Seq]) else Primitive.FlatMap((x : Tree) => x.prems, subtr)

   /**
    * The goalinfos are divided among the subtrees by TreeFct.divide_goalinfos, and each part is
    * passed to the matching subtree. The result starts with the conclusion's vars, then the
    * comment's vars, then the subtree lists in order.
    */
   def varsli(ginfos: List[Goalinfo]): List[List[Xov]] = {
      val splitginfos = TreeFct.divide_goalinfos(subtr, ginfos)
      concl.vars :: comment.vars :: Primitive.FlatMap2((t: Tree, gis: List[Goalinfo]) => t.varsli(gis), subtr, splitginfos)
   }

   /*\Subsection{Prepare Term}*/

   override def prep (container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_rawstring("**A TREE **", pos)
}

/*
 \subsection{Constructor Functions}
*/

object Tree {
   /**
    * The empty sequent, with no antecedent and no succedent formulas.
    */
   val null_tree : Tree = Seq(List(), List())
}

object Seq {
  val null_seq = Seq(List(), List())
}

/*
\subsection{\Kapitel~\ref{Calculus} Functions}
*/

case class Seq (override val ant : List[Expr], override val suc : List[Expr])
    extends Tree with SeqOrPatSeq
                 with LatexHistorySeq with AnalyseSeq with LatexPrintSeq with LatexSequentSeq with RewriteLemmaSeq
                 with ConstructorCutFctSeq with VDIndSeqFct with MorphismFctSeq
                 with HasStepsSeq with StatisticSeq
                 with ContextRewriteSeq with QuantinstSeq
                 with SubstitutionsSeq with FindSubstitutionsSeq with FindInstsSeq with PredtestSeq with PLSimplifierSeq
                 with SimpAllEnvSeq with RewriteFctSeq with SimplifierSeq
                 with TlFctSeq with CutSeq with TreeFctSeq
                 with FuturevarsSeq with FormulaFctSeq with VariablesSeq with SignatureFctSeq with TestsFctSeq
                 with RemnumexprSeq with ApplyMappingSeq with ApplyMorphismSeq with SpecsFctSeq
                 with SubstReplSeq with InstSeq with DefOpArgsSeq
                 with CurrentsigSeq with FreeSeqOld with FreeSeq with VarsSeq with AllvarsSeq with OldvarsSeq
                 with SimpElimFwCutSeq with EqualmodACSeq with EqualmodRenSeq with AcmatchSeq
                 with MakePolymorphicSeq with TypeSubstSeq with DeterminizeSeq with LinearizeSeq
{
   override def seqp = true
   /**
    * Relies on case-class structural equality, so any Seq with two empty lists counts as empty.
    */
   def emptyseqp = this == Seq.null_seq

   /**
    * Applies f to every antecedent and succedent formula, keeps their order, and rebuilds the
    * sequent through TreeConstrs.mkseq.
    */
   def mapFmas(f: Expr => Expr): Seq = {
      val newAntecedent = ant map f
      val newSuccedent = suc map f
      TreeConstrs.mkseq(newAntecedent, newSuccedent)
   }

   /*reports the first expression of the sequent that is not a formula*/
   def check_seq(): Unit = {
      // Antecedent offenders come before succedent ones, so a bad antecedent expression is the one
      // reported.
      val non_fmas = ant.filterNot(_.fmap) ::: suc.filterNot(_.fmap)
      if(!(non_fmas.isEmpty))
      Basicfuns.print_error_fail(Prettyprint.lformat("Expression ~%~A~%is no formula in sequent.", non_fmas.head))
   }

   override def prep (container : Any, pos : Int, pe : Prepenv) = pe.prep_seq(container, pos, this)

   /**
    * A leaf is its own single premise and its own conclusion.
    */
   def premno : Int = 1
   def concl : Seq = this

   override def varsli(ginfos: List[Goalinfo]): List[List[Xov]] =
      // A premise takes exactly one goalinfo. Its variables count only when that goal is a main
      // goal; any other goal type contributes no list.
      if (ginfos.length != 1) throw Typeerror("Not a single goalinfo when calling varsli on a premise")
      else ginfos.head.goaltype match {
         case Maingoaltype => List(vars)
         case _ => Nil
      }
}
