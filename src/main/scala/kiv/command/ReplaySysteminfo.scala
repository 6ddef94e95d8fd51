/*
 * Builds the simplifier data for replaying an old proof so that the local simplifier and forward
 * rules that proof used are active again. The result is only the simpstuff; the Systeminfo changed
 * by set_sysinfo_simpstuff is discarded.
 */
package kiv.command

import kiv.kivstate.{Systeminfo, Devinfo}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.Lemmainfo0
import kiv.proof.{Goalinfo, Seq, Tree}
import kiv.simplifier.Datasimpstuff

import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait ReplaySysteminfo {
   this : Systeminfo =>

   def replayproofwitholdsimprules_simpstuff(the_tree:Tree, goal_infos:List[Goalinfo],
                                             base:Lemmabase, devinfo: Devinfo) : Datasimpstuff = {
     // Outside specification proofs the current simp data is returned unchanged.
     if(!is_specpt)
        sysdatas.datasimp
     else {
       val (options, datas) = (sysoptions, sysdatas)
       val oldsimpstuff = datas.datasimp
       // The old proof's local sequents are split by csimpseqp into simplifier rules and forward
       // rules.
       val oldlocsfseqs = Replay.compute_locsfseqs(goal_infos, the_tree, this, base)
       val (oldlocsimpseqs, oldlocforwseqs) = {
         val pa = oldlocsfseqs partition (_ csimpseqp)
         (pa._1 map (_ thelocalsimpseqwithfeatures), pa._2 map (_ thecsimpseq))
       }

       val hidnams = trans_users_of(proofname)
       // mapremove drops lemmas whose names appear in trans_users_of(proofname), as fail removes
       // that element.
       val available_lems = mapremove((linf:Lemmainfo0) =>
                                      if(hidnams contains linf.lemmaname) fail else linf thelemmawithglobalsimpfeatures, base theseqlemmas)
       val adjusttopolymorphic = options.replayadjusttopolymorphic
       // Sequents match up to variable renaming; with replayadjusttopolymorphic the old one is
       // made polymorphic first.
       def seqequal(oldseq:Seq,newseq:Seq) =
          if(!adjusttopolymorphic) oldseq equal_mod_renaming_no_swap newseq
          else oldseq.make_polymorphic equal_mod_renaming_no_swap newseq
       val newlocsimpinfos = available_lems filter
       (seqf => oldlocsimpseqs exists (x => seqequal(x seq,seqf seq)))
       //that new locsimp infos might also be thought of as forw might not matter.
       val newlocforwinfos = (available_lems
                              filter (seqf => oldlocforwseqs exists (seqequal(_ ,seqf seq)))
                              map (_ seq))
       // not protected with handler, hopefully does not need to be
       val curlocsimps = datas.datacurrentlocsimps
       val curlocforws = datas.datacurrentlocforwards
       val dvg = devinfo.devinfodvg

       // Only differences are applied: if the old proof used rules a and b and current rules are b
       // and c, a is added and c is removed.
       val newsimpstuff = set_sysinfo_simpstuff(Nil, Nil, Nil, Nil,
                                          detdifference(newlocsimpinfos,curlocsimps),
                                          detdifference(curlocsimps,newlocsimpinfos),
                                          detdifference(newlocforwinfos,curlocforws),
                                          detdifference(curlocforws,newlocforwinfos),
                                          base, dvg) 
       newsimpstuff.sysdatas.datasimp
     }
   }
}
