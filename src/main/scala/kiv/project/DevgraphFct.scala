package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames, Load}
import kiv.gui.DialogFct
import kiv.printer.Prettyprint
import kiv.util.Basicfuns

import scala.annotation.tailrec

object DevgraphFct {
  /** The development graph stored in the directory dir; on failure the user may try again. */
  @tailrec
  def load_devgraph_dir_til_ok(dir: Directory): Devgraph = {
    val file_name = Directory.concdir(dir.truename(), GlobalFileDirNames.devgraph_file_name)
    val res = try Right(Load(file_name, None).asInstanceOf[Devgraph]) catch { case x: Throwable => Left(x) }
    res match {
      case Right(dvg) => dvg
      case Left(x) =>
        if (DialogFct.confirm(Prettyprint.lformat("I can't load the development graph ~A~2%~A~2%Try again?", file_name, x)))
          load_devgraph_dir_til_ok(dir)
        else Basicfuns.fail
    }
  }

  /** The development graph of the current project. */
  def load_devgraph_til_ok(): Devgraph = load_devgraph_dir_til_ok(Directory("./"))
}
