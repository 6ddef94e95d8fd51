package kiv.kivstate

import kiv.communication.CosiCommand
import kiv.lemmabase.{Lemmabase, RecDef}
import kiv.project.Unitname
import kiv.proof.{Goalinfo, Tree, Treeinfo}
import kiv.signature.Currentsig
import kiv.util.KivType

/**
 * A unit the user works on: its name, system info, current proof tree with its goal infos, lemma
 * base, current signature and recursive definitions, the states saved when a subproof was begun
 * (the remaining commands, system info and tree info; the innermost first), and the results of
 * finished subproofs (the newest first).
 */
case class Unitinfo(unitinfoname: Unitname,
                    unitinfosysinfo: Systeminfo,
                    unitinfotreeinfo: Treeinfo,
                    unitinfobase: Lemmabase,
                    unitinfocursig: Currentsig,
                    unitinforecdefs: List[RecDef],
                    unitinfobackup: List[(List[(CosiCommand, Boolean)], Systeminfo, Treeinfo)],
                    unitinfosubproofresults: List[(Systeminfo, Treeinfo)]) extends KivType {
  def unitinfoctree: Tree = unitinfotreeinfo.treeinfotree
  def unitinfoseqinfo: List[Goalinfo] = unitinfotreeinfo.treeinfoinfos
}
