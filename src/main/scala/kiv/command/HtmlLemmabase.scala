package kiv.command

import kiv.lemmabase.{Lemmabase, LemmainfoList}
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.util.ListFct.get_rows

trait HtmlLemmabase { self : Lemmabase =>

  // summary of the lemma base as xml: counts of the lemma kinds and a table of all lemmas
  def xml_lemmabase(attr : String,proved_statep : Boolean) : String =
    {var linfos = thelemmas
     val num_ax = linfos.count(_.is_axiom)
     // signature invalid lemmata/axioms: the contained signature is not valid in the enclosing context anymore.
     val num_si = linfos.count(_.is_siginvalid)
     // invalid lemmata/axioms that are not signature invalid
     val num_inv = linfos.count(x => !(x.is_siginvalid || x.strongvalidp))
     // openp: neither proof nor proofstart.
     val num_un = linfos.count(_.openp)
     val num_pp = linfos.count(_.partiallyprovedp)
     // strongly valid, not an axiom and proved.
     val num_pr = linfos.count(linfo => linfo.strongvalidp && !linfo.is_axiom && linfo.provedp)
     // Theorems are all lemmas except axioms.
     val num_thms = linfos.length - num_ax
     val steps = linfos.map(_.proofsteps).sum
     val inters = linfos.map(_.useractions).sum
     // All counts are taken before sorting; the sort only orders the table.
     linfos = LemmainfoList.toLemmainfoList(linfos).sort_lemmas_by_name
     val xlinfos = linfos.map(_.xml_linfo(false))
     // number of table columns, at most 10
     val cols = scala.math.min(10,1+Math.sqrt(xlinfos.length).toInt)
     val rows0 = get_rows(cols,xlinfos)
     val rows = for(r <- rows0) yield Prettyprint.xml_print(r,List(("LIST","ROW"),("LE","")),Nil)
      // The tuple order must match the QUAD and SEPT aliases below.
      val entry = (proved_statep,(num_ax,num_thms,num_pr,num_pp,num_un,num_inv,num_si),(steps,inters),rows)
      val xentry = Prettyprint.xml_print(entry,List(("QUAD",lformat("LEMMASUMMARY ~A",attr)),("QUAD1","STATUS"),("QUAD2",""),("QUAD3",""),("QUAD4",""),("SEPT",""),("SEPT1","NUMAXIOMS"),("SEPT2","NUMTHEOREMS"),("SEPT3","NUMPROVED"),("SEPT4","NUMPARTIAL"),
                                         ("SEPT5","NUMUNPROVED"),("SEPT6","NUMINVALID"),("SEPT7","NUMSIGINVALID"),("PAIR",""),("FST","NUMPROOFSTEPS"),("SND","NUMINTERACTIONS"),("LIST","LEMMATABLE"),("LE","")),Nil)
      xentry
}
}
