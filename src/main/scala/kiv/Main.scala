package kiv

import kiv.gui.{ConsoleDialog, DialogFactory}
import kiv.kivstate.StartKIV
import kiv.util.{Basicfuns, Failure, KIVError}

/**
 * The prover's start, run in a project directory. Without arguments the interactive start: the
 * user types commands in the terminal (ConsoleDialog). With arguments the batch replay of proofs:
 *
 *   spec NAME | module NAME | all-specs | all-modules   [--invalid]
 *
 * --invalid replays only the invalid proofs. The development-graph viewer is the program named by
 * the environment variable KIV_DEVGRAPH_VIEWER (none if it is not set).
 */
object Main {

  val usage = "usage: kiv.Main [spec NAME | module NAME | all-specs | all-modules] [--invalid]"

  def main(args: Array[String]): Unit = {
    // no windows: the trees that are exported as pictures are drawn off screen
    System.setProperty("java.awt.headless", "true")
    DialogFactory.setInstance(new ConsoleDialog(System.in, System.out, sys.env.get("KIV_DEVGRAPH_VIEWER")))
    val justinvalid = args.contains("--invalid")
    val ok = args.filter(_ != "--invalid").toList match {
      case Nil => run(StartKIV.startdcosi().isDefined)
      case List("spec", name) => run(StartKIV.replspec(name, justinvalid).isDefined)
      case List("module", name) => run_until_fail(StartKIV.replmod(name, justinvalid))
      case List("all-specs") => run_until_fail(StartKIV.repl_all_specs(justinvalid))
      case List("all-modules") => run_until_fail(StartKIV.repl_all_mods(justinvalid))
      case _ => System.err.println(usage); false
    }
    sys.exit(if (ok) 0 else 1)
  }

  /** A start that fails (e.g. the project cannot be loaded) or meets an error (reported) did not succeed. */
  private def run(start: => Boolean): Boolean = try start catch { case Failure => false; case e: KIVError => report(e); false }

  /** The replays of a module and of all units end with a fail once they are done. */
  private def run_until_fail(start: => Any): Boolean =
    try { start; true } catch { case Failure => true; case e: KIVError => report(e); false }

  private def report(e: KIVError): Unit = Basicfuns.print_error(e.errorstringlist.mkString("\n"))
}
