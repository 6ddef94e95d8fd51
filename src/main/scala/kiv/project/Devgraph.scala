package kiv.project

import kiv.expr.{NumOp, Op}
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.module.Module
import kiv.printer.Prettyprint
import kiv.prog.Procdecl
import kiv.proof.Seq
import kiv.spec.Spec
import kiv.util.{KivType, Primitive}

/**
 * The development graph of a project: its specifications and modules, and whether it was
 * changed since it was loaded (then the project has to be restarted before units are reloaded).
 */
case class Devgraph(projectname: String, devspeclist: List[Devunit], devmodlist: List[Devunit], devmodified: Boolean)
  extends KivType with SelectDevgraph with ReloadDevgraph {

  def setDevmodified(x: Boolean): Devgraph = copy(devmodified = x)
  def devgraph_unmodifiedp: Boolean = !devmodified

  /** Shows the graph in the dialog. */
  def update_jgraph: Unit = kiv.graph.DevGraphUpdate.update_devgraph(projectname, this)

  def devunits: List[Devunit] = devspeclist ::: devmodlist
  def get_devspec(spec_name: String): Devunit = devget_spec(spec_name)
  def specusingnames(spec_name: String): List[String] = devget_spec(spec_name).specusing

  /**
   * The whole signature of the specification, in which its axioms are read: its own, with the
   * signatures (and so the variables) of the specifications it uses directly (an instance,
   * actualization or renaming takes over none).
   */
  def spec_whole_signature(spec_name: String): kiv.signature.Signature = {
    val spec = get_spec_dvg(spec_name)
    if (spec.instantiatedspecp || spec.actualizedspecp || spec.renamedspecp) spec.specsignature
    else specusingnames(spec_name).foldLeft(spec.specsignature)((sig, u) => sig.rawsignature_union(get_spec_dvg(u).specsignature))
  }

  /** the specifications the specification uses, directly or indirectly */
  def devallusing(spec_name: String): List[String] = {
    def loop(todo: List[String], acc: List[String]): List[String] = todo match {
      case Nil => acc.reverse
      case n :: rest =>
        val news = devget_spec(n).specusing.filterNot(u => acc.contains(u))
        loop(rest ::: news, news.reverse ::: acc)
    }
    loop(List(spec_name), Nil)
  }

  /** the specifications that use the specification, directly or indirectly */
  def devallusersof(spec_name: String): List[String] = {
    def loop(todo: List[String], acc: List[String]): List[String] = todo match {
      case Nil => acc.reverse
      case n :: rest =>
        val news = devspeclist.filter(s => s.specusing.contains(n) && !acc.contains(s.specname)).map(_.specname)
        loop(rest ::: news, news.reverse ::: acc)
    }
    loop(List(spec_name), Nil)
  }

  /** The installed specifications the unit uses directly, with their names. */
  def aliased_usedspecs(dev_spec: Devunit): (List[Spec], List[String]) = {
    val names = dev_spec.specusing.filter(n => devget_spec(n).specspec.isDefined)
    (names.map(get_spec_dvg), names)
  }

  private def replace_unit(u: Devunit): Devgraph = u match {
    case s: Devspec => copy(devspeclist = devspeclist.map(x => if (x.specname == s.specname) s else x))
    case m: Devmod => copy(devmodlist = devmodlist.map(x => if (x.modname == m.modname) m else x))
  }

  private def set_status(u: Devunit, st: Unitstatus): Devunit = u match {
    case s: Devspec => s.copy(specstatus = st)
    case m: Devmod => m.copy(modstatus = st)
  }

  /** The graph with the proved (or locked) unit back in the installed state. */
  def unit_leave_proved_state(unit_name: Unitname): Devgraph = {
    val u = devget_unit(unit_name)
    if (u.unitstatus.unitprovedp || u.unitstatus.unitlockedp) replace_unit(set_status(u, Unitinstalled)) else this
  }

  /** The graph with the specification installed (the parsed spec kept in the graph). */
  def devspec_install(spec_name: String, spec: Spec): Devgraph =
    replace_unit(devget_spec(spec_name).asInstanceOf[Devspec].copy(specstatus = Unitinstalled, specspec = Some(spec)))
      .setDevmodified(true)

  /** The graph with the module uninstalled (created, without module). */
  def devmod_uninstall(mod_name: String): Devgraph =
    replace_unit(devget_mod(mod_name).asInstanceOf[Devmod].copy(modstatus = Unitcreated, modmodule = None))

  /**
   * The graph with the module installed (its procedure declarations and proof obligations are
   * kept in the module's theorem base; provedp: all obligations are proved).
   */
  def devmod_install(mod_name: String, module: Module, procdecls: List[Procdecl], obligations: List[Seq], provedp: Boolean): Devgraph =
    replace_unit(devget_mod(mod_name).asInstanceOf[Devmod].copy(modstatus = if (provedp) Unitproved else Unitinstalled,
                                                                 modmodule = Some(module)))

  /**
   * The graph with the specification replaced by its reloaded version new_spec. Unless only its
   * comments changed (only_comment_changedp) or only this unit is reloaded (only_thisp), the
   * specifications that use it and the modules over them become invalid when checkp (the
   * signature shrank). Returns the proved or locked units that became invalid, the reloaded
   * specifications (it and xtra_reloads), the modules to check and the graph.
   */
  def devreloadspec(spec_name: String, new_spec: Spec, only_thisp: Boolean, checkp: Boolean, only_comment_changedp: Boolean,
                    xtra_reloads: List[String], devinfo: Devinfo): (List[Unitname], List[String], List[String], Devgraph) = {
    val dev_spec = devget_spec(spec_name).asInstanceOf[Devspec]
    val newstatus = if (dev_spec.specstatus.unitcreatedp || dev_spec.specstatus.unitinvalidp) Unitinstalled else dev_spec.specstatus
    val dvg1 = replace_unit(dev_spec.copy(specspec = Some(new_spec), specstatus = newstatus))
    val users = if (only_thisp || only_comment_changedp) Nil else devallusersof(spec_name)
    val specs = spec_name :: users
    val mods = devmodlist.filter(m => specs.contains(m.modexport) || specs.contains(m.modimport))
    val invalidated = if (checkp) users.map(devget_spec) ::: mods else Nil
    val locked = invalidated.filter(u => u.unitstatus.unitprovedp || u.unitstatus.unitlockedp).map(_.unitname)
    val dvg2 = invalidated.filterNot(_.unitstatus.unitcreatedp).foldLeft(dvg1)((g, u) => g.replace_unit(set_status(u, Unitinvalid)))
    (locked, (spec_name :: xtra_reloads).distinct, mods.map(_.modname), dvg2)
  }

  /** Reloads the specifications one after the other (see devreloadspec). */
  def devreloadspecs(spec_names: List[String], devinfo: Devinfo): (List[Unitname], List[String], List[String], Devgraph) =
    spec_names.foldLeft((List[Unitname](), List[String](), List[String](), this)) { case ((locked, specs, mods, dvg), name) =>
      val dinfo = devinfo.copy(devinfodvg = dvg)
      val (new_spec, checkp, xtra, only_commentp) = dinfo.reload_specification_part1(name, false)
      val (l, s, m, g) = dvg.devreloadspec(name, new_spec, false, checkp, only_commentp, xtra, dinfo)
      ((locked ::: l).distinct, (specs ::: s).distinct, (mods ::: m).distinct, g)
    }

  /**
   * The graph with the specifications and modules of the project xdvg (in directory xdir) added as
   * library units, together with the specifications they use.
   */
  def add_workx(spec_names: List[String], mod_names: List[String], xdvg: Devgraph, xdir: String, xdevinfo: Devinfo): Devgraph = {
    val xmods = mod_names.map(xdvg.devget_mod)
    val allspecs = (spec_names ::: xmods.flatMap(m => List(m.modexport, m.modimport))).flatMap(n => n :: xdvg.devallusing(n)).distinct
    val libname = if (xdvg.projectname.nonEmpty) xdvg.projectname else xdir
    val newspecs = allspecs.filterNot(devspec_existsp).map(n => xdvg.devget_spec(n) match {
      case s: Devspec => s.copy(libp = true, libname = if (s.libp) s.libname else libname)
      case s => s
    })
    val newmods = xmods.filterNot(m => devmod_existsp(m.modname)).map {
      case m: Devmod => m.copy(libp = true, libname = if (m.libp) m.libname else libname)
      case m => m
    }
    copy(devspeclist = devspeclist ::: newspecs, devmodlist = devmodlist ::: newmods, devmodified = true)
  }

  /** the operations of the specification and of the specifications it uses, each with the specification introducing it */
  def get_ops_and_specname(spec_name: String): List[(NumOp, String)] =
    (spec_name :: devallusing(spec_name)).filter(n => devget_spec(n).specspec.isDefined).flatMap(n => {
      val (_, consts, fcts, prds, _, _, pfcts, pprds) = get_spec_dvg(n).top_spec_symbols
      (consts ::: fcts ::: prds ::: pfcts ::: pprds).map(op => (op: NumOp, n))
    })

  /** The operation as introduced (in siginfo, the result of get_ops_and_specname), with its specification. */
  def get_original_opandspec(op: NumOp, spec_name: String, siginfo: List[(NumOp, String)]): (Option[NumOp], String, Spec) = {
    val orig = siginfo.find(_._1 == op).map(_._2).getOrElse(spec_name)
    (Some(op), orig, get_spec_dvg(orig))
  }

  private def sigdatas_of_spec(n: String): List[Sigdata] = {
    val (sorts, consts, fcts, prds, vars, procs, pfcts, pprds) = get_spec_dvg(n).top_spec_symbols
    def pp(x: Any) = Prettyprint.xpp(x)
    sorts.map(s => Sigdata(s.tycosym.name, n, "sort", "")) :::
      consts.map(o => Sigdata(o.opsym.name, n, "constant", pp(o.typ))) :::
      fcts.map(o => Sigdata(o.opsym.name, n, "function", pp(o.typ))) :::
      prds.map(o => Sigdata(o.opsym.name, n, "predicate", pp(o.typ))) :::
      pfcts.map(o => Sigdata(o.opsym.name, n, "partial function", pp(o.typ))) :::
      pprds.map(o => Sigdata(o.opsym.name, n, "partial predicate", pp(o.typ))) :::
      procs.map(p => Sigdata(p.procsym.name, n, "procedure", pp(p.proctype))) :::
      vars.map(v => Sigdata(v.xovsym.name, n, "variable", pp(v.typ)))
  }

  private def unit_specnames(unit_name: Unitname): List[String] = {
    val top = if (unit_name.modulenamep) List(devget_mod(unit_name.name).modexport, devget_mod(unit_name.name).modimport) else List(unit_name.name)
    top.flatMap(n => n :: devallusing(n)).distinct.filter(n => devget_spec(n).specspec.isDefined)
  }

  /** the symbols of the unit (and the specifications it uses), sorted by name */
  def get_sorted_sigdatas(unit_name: Unitname): List[Sigdata] =
    unit_specnames(unit_name).flatMap(sigdatas_of_spec).sortBy(_.name)

  /** the symbols of the installed specifications, each with the (specification, type, kind) entries for it */
  def get_dvg_signature: List[(String, List[(String, String, String)])] =
    devspeclist.filter(_.specspec.isDefined).flatMap(s => sigdatas_of_spec(s.specname))
      .groupBy(_.name).toList.map { case (na, ds) => (na, ds.map(d => (d.spec, d.typ, d.kind))) }
}

object Devgraph {
  /** the graph of a new project: no units */
  def default_devgraph(projectname: String): Devgraph = Devgraph(projectname, Nil, Nil, false)
}
