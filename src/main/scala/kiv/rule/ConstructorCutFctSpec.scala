package kiv.rule
import kiv.expr.{Expr, Op}
import kiv.spec.{Gen, Spec}
import kiv.util.Primitive._

trait ConstructorCutFctSpec{ this: Spec=>

   def top_specops : List[Op] = this.top_fcts ::: this.top_prds ::: this.top_consts

   /** recursive_positions_of_specops computes the recursively defined predicates and functions
   of the top axioms of the current specification together with their recursive positions. **/

   def recursive_positions_of_specops : List[(Expr, List[Int])] = {
      val topsig = this.top_signature
      val topaxs = this.top_axioms
      val specsig = specsignature
      val dec_vars = specsig.varlist
      val gens = specgens
      // The first list holds the generated constants and the second the generated functions, both
      // as InstOps.
      val genpair = (FlatMap((x : Gen) => x.genconstlist, gens).map(x => x.toInstOp),
         FlatMap((x : Gen) => x.genfctlist, gens).map(x => x.toInstOp))

      val all_preds = topaxs.map(x => x.get_defined_sym_of_recursive_ax(topsig, genpair))
      // Axioms that define nothing recursively give None; the remaining results are deduplicated
      // before unwrapping.
      val rec_preds = all_preds.filterNot(x => x.isEmpty).distinct
      rec_preds.map(x => x.get)
   }

}
