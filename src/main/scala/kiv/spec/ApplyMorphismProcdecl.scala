/*
 * Renames a procedure declaration's procedure, formal parameters and body, returning this when all
 * three are unchanged by reference; apply_morphism wraps the call with orl and a Typeerror.
 */
package kiv.spec

import kiv.prog._
import kiv.util._
import kiv.util.Basicfuns._

trait ApplyMorphismProcdecl { self: Procdecl =>

  def ap_morphism(morphism: Morphism): Procdecl ={
    val sproc = proc.ap_morphism(morphism)
    val sfpl = fpl.ap_morphism(morphism)
    val sprog = prog.ap_morphism(morphism)
    if ((proc.eq(sproc)) && (prog.eq(sprog)) && (fpl.eq(sfpl))) this else ProcPdlConstrs.mkprocdecl(sproc,sfpl,sprog)
  }

  def apply_morphism(morphism: Morphism): Procdecl = orl(ap_morphism(morphism),
      throw(Typeerror(List("apply-morphism-on-procdecl"))))

}
