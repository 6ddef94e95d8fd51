package kiv.lemmabase

import kiv.expr.{Expr, Op}
import kiv.simplifier.Csimpseq
import kiv.spec.Datasortdef
import kiv.util.KivType
import kiv.util.Primitive.detunionmap

/** The lemma bases of all instances of one used specification. */
case class Speclemmabase(speclbname: String, speclbbases: List[Instlemmabase]) extends KivType {

  def mapBases(f: (Lemmabase, String, String) => Lemmabase): Speclemmabase =
    copy(speclbbases = speclbbases.map(ib => ib.copy(instlbbase = f(ib.instlbbase, speclbname, ib.instlbname))))

  def mapIBases(f: Instlemmabase => Instlemmabase): Speclemmabase = copy(speclbbases = speclbbases.map(f))

  def extract[A](f: (Lemmainfo0, String, String) => A): List[A] =
    speclbbases.flatMap(ib => ib.instlbbase.thelemmas.map(f(_, speclbname, ib.instlbname)))

  def all_datasortdefs_speclemmabase: List[Datasortdef] =
    detunionmap((ib: Instlemmabase) => ib.instlbbase.all_datasortdefs_base, speclbbases)

  /** The rewrite rules c(x1,...) = t of all instances whose left side has one of the constructors as top symbol. */
  def constr_rewrites(constrs: List[Op]): List[((Expr, Expr), Csimpseq)] =
    speclbbases.flatMap(ib => ib.instlbbase.constr_rewrites_base(constrs))
}
