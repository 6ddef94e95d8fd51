/*
 * Wraps a list of spec lemma bases so that transformations over the whole list are written once.
 * Each method maps or flat-maps over the wrapped list and hands the work for each element to the
 * matching Speclemmabase method. Lemma-level filters and rewrites go through the three-argument
 * mapBases, which passes each base along with its spec and instance names. The companion's
 * implicit conversion lets a plain List[Speclemmabase] call these methods directly.
 */
package kiv.lemmabase

import kiv.expr.{Expr, Op}
import kiv.fileio.Directory
import kiv.simplifier.Csimpseq
import kiv.spec.{Datasortdef, SpecFctSpeclemmabaseList}
import kiv.util.Primitive._
import scala.language.implicitConversions

case class SpeclemmabaseList(Speclemmabaselist: List[Speclemmabase]) extends BeginProofSpeclemmabaseList with SpeclemmabaseFctSpeclemmabaseList with SpecFctSpeclemmabaseList {

  def filterLinfos(pred: Lemmainfo0 => Boolean): List[Speclemmabase] =
    // Filtering is done as a flatMap: a kept lemma info becomes a one-element list and a rejected
    // one becomes Nil; the spec and instance names are ignored.
    mapBases((base, specname, instname) => base.flatMapBase(linfo => if (pred(linfo)) List(linfo) else Nil))

  // bases whose spec and instance names match the predicate lose their lemma list
  def filterBases(pred: (String, String) => Boolean): List[Speclemmabase] =
    mapBases((base, specname, instname) => if (pred(specname, instname)) base.copy(thelemmas = Nil) else base)

  /**
   * Adapts a function that does not use names to the three-argument overload by dropping the
   * names.
   */
  def mapBases(f : (Lemmabase => Lemmabase)): List[Speclemmabase] = mapBases((base, specname, instname) => f(base))

  def mapBases(f : (Lemmabase, String, String) => Lemmabase): List[Speclemmabase] =
    Speclemmabaselist map (_.mapBases(f))

  def mapIBases(f : (Instlemmabase => Instlemmabase)): List[Speclemmabase] =
    Speclemmabaselist map (_.mapIBases(f))

  def flatMapLinfos(f: Lemmainfo0 => List[Lemmainfo0]): List[Speclemmabase] =
    mapBases((base, specname, instname) => base.flatMapBase(f))

  def flatMapLinfos(f: (Lemmainfo0, String, String) => List[Lemmainfo0]): List[Speclemmabase] =
    mapBases((base, specname, instname) => base.flatMapBase(f(_, specname, instname)))

  def filterLinfos(pred: (Lemmainfo0, String, String) => Boolean): List[Speclemmabase] =
    mapBases((base, specname, instname) => base.flatMapBase(x => if (pred(x, specname, instname)) List(x) else Nil))

  def filterLinfos2(pred: (Directory, Lemmainfo0, String, String) => Boolean): List[Speclemmabase] =
    // Works like filterLinfos, but the predicate also receives the lemma directory of the base
    // being filtered.
    mapBases((base, specname, instname) => base.flatMapBase(x => if (pred(base.lemmadir, x, specname, instname)) List(x) else Nil))

  def all_datasortdefs_speclemmabases : List[Datasortdef] =
    // Gathers datasort definitions from every element through detunionmap rather than a plain
    // flatMap.
    detunionmap(((x: Speclemmabase) => x.all_datasortdefs_speclemmabase), Speclemmabaselist)

  def constr_rewrites(constrs : List[Op]) : List[((Expr, Expr), Csimpseq)] =
    Speclemmabaselist flatMap (_ constr_rewrites constrs)

  def extract[A](f: (Lemmainfo0, String, String) => A) : List[A] =
    Speclemmabaselist flatMap (_.extract(f))

}

object SpeclemmabaseList {

  /**
   * Wraps the given list by reference, so any List[Speclemmabase] gains these methods wherever
   * this conversion is imported.
   */
  implicit def toSpeclemmabaseList(Speclemmabaselist: List[Speclemmabase]): SpeclemmabaseList = new SpeclemmabaseList(Speclemmabaselist)
}
