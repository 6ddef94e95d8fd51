/*
 * Parser helpers that turn parsed sorts, operations, procedures and variables into current
 * signatures. They throw Signatureerror when installation reports messages, and Typeerror when the
 * finished signature fails its check.
 */
package kiv.signature

import kiv.parser.{PreSigTyCo, PreSignature, Parse}
import kiv.util.Signatureerror
import kiv.util.Typeerror
import kiv.expr.{TyCo, Op, Xov}
import kiv.prog.Proc

trait SigConstrsParserActions {
  self : Parse =>
  def mkpolycsignature(sorts : List[TyCo],
                       consts: List[Op], fcts: List[Op], prds: List[Op],
                       procs: List[Proc], vars: List[Xov]) =
    {
      // Constants, functions and predicates are merged into one op list, and every element gets an
      // empty comment.
      val ops = consts:::fcts:::prds;
      val sortcommentlist = sorts.map((_,""));
      val opcommentlist = ops.map((_,""));
      val proccommentlist = procs.map((_,""));
      val varcommentlist = vars.map((_,""));
      val popcommentlist = Nil;
      SigConstrs.mkcsignature(sortcommentlist,opcommentlist,proccommentlist,varcommentlist,popcommentlist)
    };
  def presortstocsorts(tyco_defs : List[PreSigTyCo]) =
    {
      // Locations of all definitions are saved before installation, so they are recorded before
      // any error is thrown.
      tyco_defs.foreach(x => saveLocation(x.symloc.loc));
      val (errmsgs, csorts) = install_presorts(tyco_defs);
      if (errmsgs!=Nil) throw new Signatureerror(errmsgs);

      csorts
    };
  def presignaturetocsignature(presig : PreSignature) =
    {
      val (errmsgs, csig) = install_presignature(presig);
      if (errmsgs!=Nil) throw new Signatureerror(errmsgs);
      // This check runs only after installation succeeded, on the flattened signature together
      // with the source presignature.
      val errmsgs1 = CheckSig.check_signature(csig.csigtosig,Some(presig));
      if(errmsgs1!=Nil)
        throw new Typeerror(errmsgs1);
      SigConstrs.mkcsignature(csig.sortcommentlist,csig.opcommentlist,
        csig.proccommentlist,csig.varcommentlist,csig.popcommentlist)
    }
}
