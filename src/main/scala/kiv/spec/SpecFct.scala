/*
 * Classifies and renames generator entries, reads hidden-rule settings, and collects constructor
 * test predicates for specifications. It also picks the variables that can serve for structural
 * induction. good_gen_vars builds a sort-to-freeness table from the generators and passes it to
 * good_gen_vars_h. The constructor_var pair recurses through terms to see whether a variable
 * occurs under a constructor.
 */
package kiv.spec

import kiv.expr._
import kiv.util._

object SpecFct {

  /**
   * Every entry is renamed to "gen-" plus the ASCII form of its generator's first sort name, while
   * the generator and comment stay the same. Distinct names therefore need distinct first sorts.
   */
  def mk_unique_cgens(cgens: List[Cgen]) : List[Cgen] =
    cgens map (cgen =>
                Cgen("gen-" + MoreStringFct.opname_to_ascii(cgen.gen.gensortlist.head.tyco.tycosym.name), cgen.gen, cgen.gencomment))

  /**
   * Returns the flag and names from the first row that has more than two entries and matches on
   * spec name and instance name. With row List(spec, inst, "+", "a", "b") the result is (true,
   * List("a", "b")). A row whose third entry is anything else gives false. With no matching row
   * the result is (true, Nil).
   */
  def get_hiddens_for_specbase(specname: String, instname: String, hiddensimprules : List[List[String]]) : (Boolean, List[String]) = {
    val instname0 = if (instname == "") "$" else instname
    val line = hiddensimprules.find(a => a.length>2 && a.head==specname && a(1)==instname0)
    if (line.isEmpty) (true, List())
    else
      (line.get(2)=="+", line.get.drop(3))
  }
      

  def testprds_of_constrdefs(c_defs : List[Constructordef]) : List[Op] = 
    // For constructors without a test predicate the mapped function throws Basicfuns.fail instead
    // of returning a value.
    Primitive.mapremove ((c_def : Constructordef) => if (c_def.hasprd) c_def.constructorprd else throw Basicfuns.fail, c_defs)

  def testprdcomments_of_constrdefs(c_defs : List[Constructordef]) : List[(Op,String)] = 
    Primitive.mapremove ((c_def : Constructordef) => if (c_def.hasprd) (c_def.constructorprd, c_def.constructorprdcomment) else throw Basicfuns.fail, c_defs)

  /**
   * Variables whose type is not a type application are dropped. Tuple types are accepted with flag
   * true. Other types take the freeness flag of the first matching sort, and variables whose sort
   * is not listed are dropped. Example: with srtsfree = List((list, false)), a variable of type
   * list(elem) yields (x, false).
   */
  def good_gen_vars_h(vars : List[Xov], srtsfree : List[(TyCo, Boolean)]) : List[(Xov, Boolean)] = {
    vars filter (_.typ.tyapp) flatMap (x => { val tyco=x.typ.tyco
			      if (tyco.tuptycop) Some(x, true)
			      else {val srtfree = srtsfree.find(_._1==tyco)
				    if (srtfree.isEmpty) None
				    else Some(x, srtfree.get._2) }})
  }

  def good_gen_vars(vars : List[Xov], gens : List[Gen]) : List[(Xov, Boolean)] = {
    // Each sort of each generator is paired with that generator's freep flag. If a sort appears in
    // several generators, the find in good_gen_vars_h uses the first pair.
    val gensrts_free = (gens flatMap (x => (x.gensortlist map (t => (t.tyco, x.freep)))))
    good_gen_vars_h(vars, gensrts_free)
  }

  def constructor_var_term(a_var : Xov, trm : Expr, constrs : List[NumOp]) : Boolean =
    // Only applications count. A hit needs the head to be one of constrs and a_var among the
    // term's variables; otherwise the check recurses into the arguments. With cons in constrs,
    // f(cons(x, nil)) is true for x because of the recursion into f's argument.
    trm.app && (trm.fct.opp && constrs.contains(trm.fct.rawop) && (trm.vars.contains(a_var)) ||
      constructor_var(a_var, trm.termlist, constrs))
  
  def constructor_var(a_var : Xov, trms : List[Expr], constrs : List[NumOp]) : Boolean =
    trms exists (t => constructor_var_term(a_var, t, constrs))

  
}
