/*
 * Maps a morphism over each kind of declaration, renaming its procedure declaration and any
 * contract while keeping names, labels, declared types, actions and comments. An Extdeclaration
 * comes back as a plain Declaration.
 */
package kiv.spec

import kiv.prog._

trait ApplyMorphismAnydeclaration { self: Anydeclaration =>

  def ap_morphism(morphism: Morphism): Anydeclaration = this match {
    case Declaration(s1,s2,s3)  =>
      Declaration(s1,s2.ap_morphism(morphism),s3)
    
    case LabOpdecl(declname,optlabel,declprocdecl,optype, optaction, contract, declcomment) =>
      val contract_morph = contract.map(_.ap_morphism(morphism))

      LabOpdecl(declname,optlabel,declprocdecl.ap_morphism(morphism),optype,optaction, contract_morph, declcomment)

    case Extdeclaration(s, procd, s1) =>
      Declaration(s, procd.ap_morphism(morphism), s1)

    case Opdeclaration0(declname, declprocdecl, decltype, contract, declcomment) =>
      val contract_morph = contract.map(_.ap_morphism(morphism))
      Opdeclaration0(declname, declprocdecl.ap_morphism(morphism), decltype, contract_morph, declcomment)
 
  }
}
