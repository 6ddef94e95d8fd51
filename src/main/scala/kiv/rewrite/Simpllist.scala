/*
 * Holds a simplifier's rule tables: rule containers keyed by operator, trivial-equation rules
 * keyed by operator pairs, and an ACIList of per-function rule lists. An all-empty instance acts
 * as the null value, and ACILists combine field by field.
 */
package kiv.rewrite

import kiv.util._
import kiv.util.Primitive.detdifference
import kiv.simplifier._
import kiv.printer.Prepobj.fmt2fmt_ext
import kiv.printer.Prepenv
import kiv.expr.{NumOp, Op}



case class Simpllist(rewrite: Map[NumOp,Cont],
                     predant: Map[NumOp ,Cont],
                     predsuc: Map[NumOp ,Cont],
                     acilist: ACIList,
                     triveqant: Map[NumOp, Map[NumOp,Csimprule]],
                     triveqsuc: Map[NumOp, Map[NumOp,Csimprule]]) extends KivType with GenerateRulesSimpllist with MtermFctSimpllist
{
  /**
   * Case-class equality is structural, so any list whose maps and ACI lists are all empty counts
   * as null.
   */
  def nosimpllistp: Boolean = this == Simpllist.null_simpllist;
  def simpllistp = true;
  def dlsimpllistp = true;

  /**
   * Returns true whatever the installation call does, unless that call throws.
   */
  def maybe_install_rewrite_functions(): Boolean =
  { InstallCode.maybe_install_rewrite_functions(this)
    true
  }
  
  /**
   * Prints a fixed placeholder, not the rules themselves.
   */
  override def prep(container:Any, pos:Int,pe:Prepenv) = pe prep_rawstring ("** SOME SIMPLIFIER RULES **",pos)
} 

// \section{Simplifier Lists}

object Simpllist{
  val null_acilist = ACIList(Nil,Nil,Nil,Nil,Nil,Nil)
  val null_simpllist =
    Simpllist(Map.empty,Map.empty,Map.empty,null_acilist,Map.empty,Map.empty)
}

case class ACIList(afcts:List[(Op,Csimprule)],
                   cfcts:List[(Op,Csimprule)],
                   ifcts:List[(Op,NumOp,Boolean,Csimprule)],
                   cancellativeFcts:List[(Op,Boolean,Csimprule)],
                   absorberFcts:List[(Op,NumOp,Boolean,Csimprule)],
                   reflexiveFcts:List[(Op,Boolean,Csimprule)])
extends KivType
{
  /**
   * The name ends in a colon, so `a ::: b` calls b.:::(a) and puts a's entries first in each of
   * the six lists.
   */
  def :::(prefix: ACIList) :ACIList =
    ACIList(prefix.afcts ::: afcts,prefix.cfcts ::: cfcts,prefix.ifcts:::ifcts,
            prefix.cancellativeFcts ::: cancellativeFcts, prefix.absorberFcts ::: absorberFcts,prefix.reflexiveFcts ::: reflexiveFcts);
  
  def difference(other:ACIList) :ACIList =
    // Applies detdifference to each of the six lists against the matching list of other.
    ACIList(detdifference(afcts,other.afcts),
            detdifference(cfcts,other.cfcts),
            detdifference(ifcts,other.ifcts),
            detdifference(cancellativeFcts,other.cancellativeFcts),
            detdifference(absorberFcts,other.absorberFcts),
            detdifference(reflexiveFcts,other.reflexiveFcts))
}
