package kiv.parser

import kiv.expr.{Expr, NamedExpr, Xov}
import kiv.prog.{Opdeclaration0, Proc}
import kiv.dataasm.RGIDefinitions
import kiv.spec.{ApplyMorphismMachine, CrashSpecification, DataASMOption, DataASMSpec7, DataASMType, Mapping, Morphism, Sigmap, Spec}
import kiv.util.KivType
import kiv.util.ScalaExtensions._

/**
 * The part of a data ASM that other ASMs see when they use it as a submachine: its name, its
 * declarations, thread id, crash specification, type, state and options, and its own submachines.
 */
class Machine(val name: Symbol, val decllist: List[Opdeclaration0], val threadid: Option[Xov], val crash: CrashSpecification,
              val dataasmtype: DataASMType, val state: List[Xov], val localstate: List[Xov], val ghoststate: List[Xov],
              val options: List[DataASMOption], val availablesubmachines: List[Machine], val usedsubmachines: List[Symbol])
  extends KivType with ApplyMorphismMachine {

  /** The submachines this machine uses. */
  def submachines: List[Machine] = availablesubmachines filter (m => usedsubmachines contains m.name)

  /** The interface procedures. */
  def interface: List[Proc] = decllist filter (_.isInterface) map (_.declprocdecl.proc)

  def globalState: List[Xov] = state

  /** Own state (global, local and ghost) without the thread id. */
  def localFullStateWithoutTid: List[Xov] = (state ++ localstate ++ ghoststate).distinct filterNot (threadid.toList contains _)

  /** Own state and the state of all submachines, without the thread id. */
  def globalFullStateWithoutTid: List[Xov] =
    (localFullStateWithoutTid ++ submachines.flatMap(_.globalFullStateWithoutTid)).distinct filterNot (threadid.toList contains _)

  def namedInvariants: List[NamedExpr] = dataasmtype.invariants

  def invariants: List[Expr] = namedInvariants map { case NamedExpr(_, e) => e }

  /** The guarantee of the machine, not quantified over the thread id. */
  def unquantifiedGuarantee: Expr = RGIDefinitions.unquantifiedGuarantee(this)

  /** The machine of the instance of its specification under the mapping of an instantiation. */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov], hmap: Sigmap): Machine = {
    // The declarations and variables go through the mapping; crash specification, data type and
    // options know renamings only and take the renaming part of the mapping.
    val morphism = Morphism(mapping.symrenlist)
    def mapvars(vars: List[Xov]): List[Xov] = vars flatMap (_.ap_hmap_xov(hmap))
    new Machine(name,
      decllist map (_.apply_mapping(mapping, genvars, actvars).asInstanceOf[Opdeclaration0]),
      threadid flatMap (x => mapvars(List(x)).headOption),
      crash apply_morphism morphism,
      dataasmtype apply_morphism morphism,
      mapvars(state), mapvars(localstate), mapvars(ghoststate),
      options map (_ apply_morphism morphism),
      availablesubmachines map (_.apply_mapping(mapping, genvars, actvars, hmap)),
      usedsubmachines)
  }

  override def toString: String = "Machine(" + name.name + ")"
}

object Machine {
  def apply(spec: DataASMSpec7): Machine =
    new Machine(spec.name, spec.decllist.filterType[Opdeclaration0], spec.threadid, spec.crash, spec.dataasmtype,
      spec.state, spec.localstate, spec.ghoststate, spec.options, spec.availablesubmachines, spec.usedsubmachines)

  /** The machine of a data ASM specification, or none for other specifications. */
  def spec2machine(spec: Spec): Option[Machine] = spec match {
    case s: DataASMSpec7 => Some(Machine(s))
    case _ => None
  }

  /** The machine of a specification that must be a data ASM. */
  def spec2machine_safe(spec: Spec): Machine = spec2machine(spec) getOrElse {
    throw kiv.util.Typeerror(kiv.printer.Prettyprint.xformat("Specification ~A is not a data ASM.", spec))
  }
}
