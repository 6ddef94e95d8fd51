package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.spec.{ApplyMappingSignature, CheckInstspecSignature}
import kiv.util.Primitive
import kiv.util.ScalaExtensions._

object Signature {
  val empty_signature: Signature = Signature(Nil, Nil, Nil, Nil, Nil)
}

/**
 * A signature: sorts, total operations, procedures, variables and partial operations. The
 * raw set operations compare entries with equality and keep the order of the first signature.
 */
case class Signature(sortlist: List[TyCo], oplist: List[Op], proclist: List[Proc], varlist: List[Xov], poplist: List[Op])
  extends ApplyMappingSignature with CheckInstspecSignature {

  def opsofsig: List[Op] = oplist ::: poplist
  def constlist: List[Op] = oplist.filter(op => !op.typ.funtypep)
  def fctlist: List[Op] = oplist.filter(op => op.typ.funtypep && !(op.typ.typ eq GlobalSig.bool_type))
  def prdlist: List[Op] = oplist.filter(op => op.typ.funtypep && (op.typ.typ eq GlobalSig.bool_type))
  def sigentries: List[Sigentry] = sortlist ::: oplist ::: proclist ::: varlist ::: poplist
  def sigsyms: List[Symbol] = sigentries.map(_.entrysym).distinct
  def emptysigp: Boolean = sortlist.isEmpty && oplist.isEmpty && proclist.isEmpty && varlist.isEmpty && poplist.isEmpty

  def rawsignature_union(sig: Signature): Signature =
    Signature(Primitive.detunion(sortlist, sig.sortlist), Primitive.detunion(oplist, sig.oplist),
      Primitive.detunion(proclist, sig.proclist), Primitive.detunion(varlist, sig.varlist),
      Primitive.detunion(poplist, sig.poplist))
  def rawsignature_difference(sig: Signature): Signature =
    Signature(sortlist.filterNot(sig.sortlist.contains), oplist.filterNot(sig.oplist.contains),
      proclist.filterNot(sig.proclist.contains), varlist.filterNot(sig.varlist.contains),
      poplist.filterNot(sig.poplist.contains))
  def rawsignature_intersection(sig: Signature): Signature =
    Signature(sortlist.filter(sig.sortlist.contains), oplist.filter(sig.oplist.contains),
      proclist.filter(sig.proclist.contains), varlist.filter(sig.varlist.contains),
      poplist.filter(sig.poplist.contains))
  /** The union; an error is raised when an entry conflicts with one of the other signature. */
  def signature_union(sig: Signature): Signature = {
    val u = rawsignature_union(sig)
    val confls = u.signature_confls(false)
    if (confls.nonEmpty)
      throw new kiv.util.Signatureerror(CheckSig.eval_confls(confls, "operation ~A cannot be overloaded with types~%~{~A~^, ~}~%", "Illegal overloading of ~A in signature").map(_._1))
    u
  }

  /** The same signature with the variables vars. */
  def replvars(vars: List[Xov]): Signature = copy(varlist = vars)
  def novars_signature: Signature = copy(varlist = Nil)
  /** The entries whose types contain one of the sorts (the sorts themselves included). */
  def signature_with_any_sorts(sorts: List[TyCo]): Signature = {
    def anyp(ty: Type) = ty.sorts_of_type.exists(sorts.contains)
    Signature(sortlist.filter(sorts.contains), oplist.filter(op => anyp(op.typ)),
      proclist.filter(p => p.proctype.sorts_of_proctype.exists(sorts.contains)), varlist.filter(v => anyp(v.typ)),
      poplist.filter(op => anyp(op.typ)))
  }
  /** Drops the variables of the given types. */
  def novarsofsorts_sig(tys: List[Type]): Signature = copy(varlist = varlist.filterNot(v => tys.contains(v.typ)))
  /** The signature of the images under mapping. */
  def apply_mapping_raw(mapping: kiv.spec.Mapping): Signature = apply_mapping(mapping, Nil)
  /** Drops the predefined entries (bool, the logical operations, tuples). */
  def remove_kept_signature: Signature =
    Signature(sortlist.filterNot(_.is_predef_sigentry()), oplist.filterNot(GlobalSig.is_predef_op(_)),
      proclist, varlist.filterNot(_.is_predef_sigentry()), poplist.filterNot(GlobalSig.is_predef_op(_)))
  /** The entries whose symbol is not among syms. */
  def sigsym_difference(syms: List[Symbol]): Signature =
    Signature(sortlist.filterNot(x => syms.contains(x.entrysym)), oplist.filterNot(x => syms.contains(x.entrysym)),
      proclist.filterNot(x => syms.contains(x.entrysym)), varlist.filterNot(x => syms.contains(x.entrysym)),
      poplist.filterNot(x => syms.contains(x.entrysym)))
  def signature_subsetp(sig: Signature): Boolean = rawsignature_difference(sig).emptysigp

  def signature_remove_duplicates: Signature =
    Signature(sortlist.distinct, oplist.distinct, proclist.distinct, varlist.distinct, poplist.distinct)

  /** The entries that occur more than once. */
  def signature_duplicates: Signature = {
    def dups[A](l: List[A]): List[A] = l.diff(l.distinct).distinct
    Signature(dups(sortlist), dups(oplist), dups(proclist), dups(varlist), dups(poplist))
  }

  /**
   * The operations that cannot be overloaded with another operation of the same symbol, each with
   * the operations it conflicts with. With withxovs, variables that clash with an operation or
   * procedure of the same name are reported too.
   */
  def signature_confls(withxovs: Boolean): List[(Sigentry, List[Sigentry])] = {
    val ops = opsofsig
    val opconfls = ops.groupBy(_.opsym).toList.flatMap { case (sym, sops) =>
      val outfixp = Outfixsym.outfixsymp(sym)
      sops.distinct match {
        case Nil => Nil
        case op :: rest =>
          val confl = op.confl_ops_loop(rest, outfixp).distinct
          if (confl.isEmpty) Nil else List((op: Sigentry, confl.filterNot(_ eq op): List[Sigentry]))
      }
    }
    val xovconfls =
      if (!withxovs) Nil
      else varlist.flatMap(x => {
        val others: List[Sigentry] = ops.filter(_.opsym == x.xovsym) ::: proclist.filter(_.procsym == x.xovsym)
        if (others.isEmpty) Nil else List((x: Sigentry, others))
      })
    opconfls ::: xovconfls
  }

  def toCurrentsig: Currentsig = {
    val csig = Currentsig.empty_currentsig
    sigentries.foreach(e => Currentsig.cursig_adjoin(e.entrysym, e, csig))
    csig
  }
  /** Like toCurrentsig, but the predefined entries are kept in the map as well. */
  def toCurrentsigWithKeep: Currentsig = {
    val csig = Currentsig.empty_currentsig
    sigentries.foreach(e => csig.cursigadjoin(e.entrysym, e))
    csig
  }

  /** Adds the signature to the current signature. */
  def addsig(): List[String] = {
    val errs = DefNewSig.add_current_entries(sigentries)
    if (errs.nonEmpty) throw new kiv.util.Signatureerror(errs)
    errs
  }
}
