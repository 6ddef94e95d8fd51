/*
 * Implements proof rules that symbolically execute the leading if-statement of a program formula,
 * either in the antecedent (left) or in the succedent (right) of a sequent. if_pred and
 * dlIfPredGen decide whether a rule applies. The RuleGenerator builders locate the formula and
 * call one of the modify_* functions, which return the formulas that replace it. The plain if
 * rules split into both branches, guarded by the test and by its negation, plus one formula per
 * exception the test can throw. The positive and negative rules keep a single branch and apply
 * only when the guard check through logic_test_uniform succeeds. Each rule comes as a test, an
 * argument-taking variant and an update function built from these pieces.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.proof._
import kiv.rule.RuleGenerator._
import kiv.util._
import kiv.printer.Prettyprint._
import kiv.prog.ProgFct._
import kiv.expr.FormulaFct._

 object IfRules  {

/**
 * Applicability check for the plain if rules: it is true only for a WPFma whose leading statement
 * is an if, and devinfo is never consulted. WPFmap is checked first so that leading_seq_stm_phi is
 * only read on such formulas.
 */
def if_pred(phi : Expr, devinfo:Devinfo): Boolean = {
if (!phi.WPFmap)
  false
else
  phi.leading_seq_stm_phi.ifp 
}

/**
 * Check for the positive rules (positive = true) and the negative rules. For a test b it joins
 * b.delta with b, or with its negation, and passes the result to logic_test_uniform with the final
 * flag set. A non-WPFma formula, or one whose leading statement is not an if, gives Notestres.
 */
def dlIfPredGen(positive: Boolean)(phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
  if (phi.WPFmap && phi.leading_seq_stm_phi.ifp) {
    phi.leading_seq_stm_phi.bxp match {
      case testExpr: Expr =>
        val toProveExpr = mk_t_f_con(
          testExpr.delta,
          if (positive) testExpr else mkneg(testExpr)
        )
        logic_test_uniform(toProveExpr, seq, goalinfo, devinfo, true)
      // A test that is not an Expr has no delta and cannot be negated, so it raises a type error.
      case testP =>
        throw Typeerror(xformat("Error in 'dlIfPredGen': If-test should be an Expr but is ~A", testP))
    }
  } else {
    Notestres
  }
  
/**
 * Returns the then-formula and the else-formula for stm, each built with mkcprogfma using expr's
 * rest formula and exception specifications. With no else branch, the second part is the bare rest
 * formula, or skip followed by it when returnskipwhennoelse is set.
 */
def boxDiasforIf(returnskipwhennoelse:Boolean)(stm:PExpr,expr:Expr): (Expr,Expr) = {
	if(!expr.WPFmap){throw Typeerror(List("Unexpected expression in boxDiasforIf."))}
	def mkD(the_prog:PExpr,rest_fma:Expr,exceptions:List[ExceptionSpecification]) = mkcprogfma(expr)(the_prog,rest_fma,exceptions)
	(mkD(stm.prog1,expr.fma,expr.exceptions),stm.optprog2 match {
 		case None => if (returnskipwhennoelse) mkD(Skip,expr.fma,expr.exceptions) else expr.fma // skip as the missing else-branch if requested
 		case Some(p) => mkD(p,expr.fma,expr.exceptions)})
 		}

/* IF */

def modify_if_fun(leftp:Boolean)(phi0 : Expr, restseq : Seq, devinfo:Devinfo):List[Expr] =  {
/**
 * The cast relies on if_pred having accepted only WPFma formulas.
 */
val phi = phi0.asInstanceOf[WPFma]
val alpha = phi.leading_seq_stm_phi
/**
 * The then branch's type is reused as the type of every generated Throw0 statement.
 */
val thenType : Type = alpha.prog1.typ
alpha.bxp match {
  case testExpr: Expr =>
    val testdelta = testExpr.delta
    val newThen = phi.repl_leading_stm_wpfma(Some(alpha.prog1))
    // With the addSkipEevenWhenNoElse option, prog2 is used even when no else was written;
    // otherwise optprog2 is passed through and may be None.
    val newElse = phi.repl_leading_stm_wpfma(
      if (devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse)
        Some(alpha.prog2)
      else
        alpha.optprog2
    )

    val throwList = 
      // There is one entry per (thrown operation, condition) pair in the second component of
      // deltaEpsilon; if there are no pairs, only the two guard formulas remain.
      for((thrown_op, exception_condition) <- testExpr.deltaEpsilon._2) yield {
        val throw_prog_fma = phi.repl_leading_stm_wpfma(Some(Throw0(thrown_op, thenType)))

        if (leftp)
          mk_t_f_con(exception_condition, throw_prog_fma)
        else 
          mk_t_f_imp(exception_condition, throw_prog_fma)
      }

    val guards = 
      if (leftp) 
        List(mkcon(mk_t_f_con(testExpr, testdelta), newThen), mkcon(mk_t_f_con(mkneg(testExpr), testdelta), newElse))
      else 
        List(mkimp(mk_t_f_con(testExpr,testdelta), newThen), mkimp(mk_t_f_con(mkneg(testExpr), testdelta), newElse))

    return guards ::: throwList
  case testP =>
    throw Typeerror(xformat("Error in 'modify_if_fun': If-test should be an Expr but is ~A", testP))
}
}

/**
 * Keeps only the then branch, with no guard added, because the positive rules run only after
 * dlIfPredGen(true) succeeds. leftp is ignored.
 */
def modify_if_pos_fun(leftp:Boolean) = (phi0: Expr, restseq: Seq, devinfo:Devinfo) => { 
val phi = phi0.asInstanceOf[WPFma]
val alpha = phi.leading_seq_stm_phi
val newThen = phi.repl_leading_stm_wpfma(Some(alpha.prog1))
List(newThen)
}

def if_r_pos_rule_arg(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg): Ruleresult = {
gen_r_rule_arg_nosplit("if positive right", modify_if_pos_fun(false))(seq, goalinfo, testres, devinfo, rulearg) 
}

/**
 * Right positive rule: dlIfPredGen(true) decides whether it applies, and if_r_pos_rule_arg
 * rewrites the formula.
 */
def if_r_pos_rule(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) : Ruleresult = 
gen_rule_right_testres("if positive right", dlIfPredGen(true), if_r_pos_rule_arg)(seq, goalinfo, testres, devinfo)

def if_r_pos_test_arg(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg : Rulearg) : Testresult = {
gen_test_arg_right_testres(dlIfPredGen(true))(seq, goalinfo, devinfo, rulearg)
}

def if_r_pos_test(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
gen_test_right_testres(dlIfPredGen(true))(seq, goalinfo, devinfo)
}

def update_if_r_pos_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
// All update functions in this object delegate to generic_update_fun unchanged.
generic_update_fun(tree, goalinfo, rulerestarg)

def if_l_pos_rule_arg(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg): Ruleresult = 
gen_l_rule_arg_nosplit("if positive left", modify_if_pos_fun(true))(seq, goalinfo, testres, devinfo, rulearg) 

def if_l_pos_rule(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo):  Ruleresult =
gen_rule_left_testres("if positive left", dlIfPredGen(true), if_l_pos_rule_arg)(seq, goalinfo, testres, devinfo)

def if_l_pos_test_arg(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg : Rulearg): Testresult = {
gen_test_arg_left_testres(dlIfPredGen(true))(seq, goalinfo, devinfo, rulearg)
}

def if_l_pos_test(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo): Testresult = {
gen_test_left_testres(dlIfPredGen(true))(seq, goalinfo, devinfo)
}

def update_if_l_pos_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
generic_update_fun(tree, goalinfo, rulerestarg)

/**
 * Keeps only the else branch, chosen exactly as in modify_if_fun, for the negative rules checked
 * with the negated guard.
 */
def modify_if_neg_fun(leftp:Boolean) = (phi0: Expr, restseq: Seq, devinfo:Devinfo) => {
 
val phi = phi0.asInstanceOf[WPFma]
val alpha = phi.leading_seq_stm_phi
val newElse = phi.repl_leading_stm_wpfma(
  if (devinfo.devinfosysinfo.sysoptions.addSkipEevenWhenNoElse)
    Some(alpha.prog2)
  else
    alpha.optprog2
)

List(newElse)
 }

def if_r_neg_rule_arg(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =             
gen_r_rule_arg_nosplit("if negative right", modify_if_neg_fun(false))(seq, goalinfo, testres, devinfo, rulearg)

def if_r_neg_rule(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) : Ruleresult = 
// Right negative rule: dlIfPredGen(false) must succeed before the if is replaced by its else
// branch.
gen_rule_right_testres("if negative right", dlIfPredGen(false), if_r_neg_rule_arg)(seq, goalinfo, testres, devinfo)

def if_r_neg_test_arg(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg : Rulearg) : Testresult = {
gen_test_arg_right_testres(dlIfPredGen(false))(seq, goalinfo, devinfo, rulearg)
}

def if_r_neg_test(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
gen_test_right_testres(dlIfPredGen(false))(seq, goalinfo, devinfo)
}

def update_if_r_neg_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
generic_update_fun(tree, goalinfo, rulerestarg)

def if_l_neg_rule_arg(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult =
gen_l_rule_arg_nosplit("if negative left", modify_if_neg_fun(true))(seq, goalinfo, testres, devinfo, rulearg)
            
def if_l_neg_rule(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) =
gen_rule_left_testres("if negative left", dlIfPredGen(false), if_l_neg_rule_arg)(seq, goalinfo, testres, devinfo)

def if_l_neg_test_arg(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg : Rulearg) : Testresult = {
gen_test_arg_left_testres(dlIfPredGen(false))(seq, goalinfo, devinfo, rulearg)
}

def if_l_neg_test(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo) : Testresult = {
gen_test_left_testres(dlIfPredGen(false))(seq, goalinfo, devinfo)
}

def update_if_l_neg_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
generic_update_fun(tree, goalinfo, rulerestarg)

/* IF */

def if_r_test_arg(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg : Rulearg) = 
// The plain if rules check only the statement's shape with if_pred and attempt no guard check.
gen_test_arg_right(if_pred)(seq, goalinfo, devinfo, rulearg)
            
def if_l_test_arg(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg : Rulearg) = 
gen_test_arg_left(if_pred)(seq, goalinfo, devinfo, rulearg)
            
def if_r_test(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo) = 
gen_test_right(if_pred)(seq, goalinfo, devinfo)
            
def if_l_test(seq : Seq, goalinfo:Goalinfo, devinfo:Devinfo) = 
gen_test_left(if_pred)(seq, goalinfo, devinfo)

def if_r_rule_arg(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg): Ruleresult = 
// Splits a succedent if into guarded implications through modify_if_fun(false).
gen_r_rule_arg_nosplit("if right", modify_if_fun(false))(seq, goalinfo, testres, devinfo, rulearg) 

def if_l_rule_arg(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, rulearg:Rulearg) : Ruleresult = 
// Splits an antecedent if into guarded conjunctions through modify_if_fun(true).
gen_l_rule_arg_nosplit("if left", modify_if_fun(true))(seq, goalinfo, testres, devinfo, rulearg)

def if_r_rule(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) : Ruleresult =
gen_rule_right("if right", if_pred, if_r_rule_arg)(seq, goalinfo, testres, devinfo)
            
def if_l_rule(seq : Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo) : Ruleresult = 
// The left rule pairs if_pred with if_l_rule_arg, mirroring the right rule above.
gen_rule_left("if left", if_pred, if_l_rule_arg)(seq, goalinfo, testres, devinfo)

def update_if_r_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
generic_update_fun(tree, goalinfo, rulerestarg)

def update_if_l_rule(tree: Tree, goalinfo: Goalinfo, rulerestarg : Rulerestarg) : List[Goalinfo] =
generic_update_fun(tree, goalinfo, rulerestarg)

} /* object */
