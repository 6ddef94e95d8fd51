/*
 * Walks a project directory tree and loads each saved object file with a hook installed that
 * rebuilds Op objects. Bracket-like operators with priority 2 get priority -2 when a matching
 * selector operation exists. Each loaded object is saved again and then reloaded, and a message is
 * printed if the reloaded object is not equal to the original. main loads the devgraph first, then
 * replaces the load tables and starts the recursion. The flags convertingload and doconvert are
 * state shared with the load and save steps.
 */
package kiv.fileio

import kiv.expr._
import kiv.expr.Type._
import kiv.prog._
import kiv.util._
import kiv.util.MoreStringFct._
import kiv.printer.Prettyprint._

object convertoutfixtooutasg {
  def notypetest(ty : Type) : Boolean = {
    true
  }

  def nomodetest(mo : ProcType) : Boolean = {
    true
  }

  /**
   * convertingload is set to false only while convertfile reloads its own output, and it is reset
   * to true whether that reload succeeds or fails.
   */
  var convertingload = true
  var doconvert = false

  val project_to_convert = "/home/kiv/v10/projects/tl/CASE-STUDIES/NORECMEM"
  val dummyfile = "/home/someuser/mp"

  /**
   * The Op converter is registered only after the devgraph is loaded, so only the later file loads
   * go through convertOp.
   */
  def main(args: Array[String]) : Unit = {
    doconvert = true

    file.load_obj(None, project_to_convert + "/devgraph")

    Load.constrtable.clear
    Load.convtable.put("kiv.expr.Op", convertOp())
    Load.convertpop = true

    convertrec(project_to_convert, 10)

    System.out.println("Finished successfully")
  }

  def convertOp() : (Int, Array[Any] => Any) = {
    (4, { case fields : Array[Any] =>
      val opsym = fields(0).asInstanceOf[Symbol]
      val typ = fields(1).asInstanceOf[Type]

      val newprio =
      // selector-like operations with prio 2 get prio -2 if a matching selector exists
        if(List(Symbol("]"), Symbol("]r"), Symbol("]c"), Symbol("]__"), Symbol("]xy"), Symbol("]xz"), Symbol("]yz")).contains(opsym)
           && fields(2).asInstanceOf[Int] == 2 && typ.funtypep && typ.typelist.length > 2) {
          // This splits off the last argument type. For example, a type (A, I, E) -> R yields the
          // selector type (A, I) -> E, and the priority changes only if a cached op with that
          // symbol and type exists.
          val Funtype(argtys :+ selresty, resty) = typ
          val selty = mkfuntype(argtys, selresty)
          val selopopt = OpXovConstrs.makecachedop_opt(opsym, selty)
          if(selopopt.isDefined) {
            System.out.println("Converting ] : " + xpp(typ))
            -2
          } else {
            // The warning goes to stderr only when the first argument type equals typ.typ.
            // Otherwise the priority is kept and the message goes to stdout.
            if(argtys.head == typ.typ) System.err.println("Warning: Could not find selector for ] : " + xpp(typ))
            else System.out.println("Not converting ] : " + xpp(typ))
            fields(2).asInstanceOf[Int]
          }
        } else {
          fields(2).asInstanceOf[Int]
        }
      new Op(opsym, typ, newprio, fields(3).asInstanceOf[Option[Expr]])
    } )
  }

  /**
   * Files in dir are converted at every depth, but subdirectories are entered only while depth is
   * above zero. Starting from 10, this covers the root and ten levels below it, and a banner
   * reports any subdirectories left out.
   */
  def convertrec(dir : String, depth : Int) : Unit = {
    val content = file.list_directory(dir)
    val (dirs, files) = content.partition(x => file.directory_p(dir + "/" + x))
    val okdirs = dirs.filter(okdir)
    val okfiles = files.filter(okfile)
    val fullfiles = for (x <- okfiles) yield dir + "/" + x
    val subdirs = for (x <- okdirs) yield dir + "/" + x

    if(depth == 0 && !subdirs.isEmpty) {
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir)
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }

    for (filename <- fullfiles) {
      convertfile(filename)
    }

    if(depth != 0) {
      for (subdir <- subdirs) {
        System.out.println("Converting directory " + subdir)
        convertrec(subdir, depth - 1)
      }
    }
  }

  def convertfile(filename : String) : Unit = {
    System.out.println("Converting file " + filename)
    // A failed load yields null, so the file is skipped. Files that are not saved objects and
    // empty files are skipped without a message, while other errors are logged.
    val content = try {
      file.load_obj(None, filename)
    } catch {
      case fileerror @ Fileerror(li) if li.length > 1 && li(1) == "not a saved object" =>
        null
      case fileerror @ Fileerror(li) if li.length > 1 && li(1) == "Empty file" =>
        null
      case fileerror @ Fileerror(li) if li.length > 2 && li(1) == "invalid version" =>
        System.err.println("Loading " + filename + " not possible, version = " + li(2))
        null
      case fileerror @ Fileerror(li) =>
        System.err.println("Loading " + filename + " crashed with Fileerror: " + li)
        null
      case e : Throwable =>
        System.err.println("Loading " + filename + " crashed.")
        null
    }
    if(content != null) {
      // main sets doconvert, so the original file is overwritten with the converted object.
      val targetfile =
        if(doconvert) filename
        else dummyfile

      // A failed save is rethrown and ends the whole run, unlike a failed load.
      try {
        Save (content, targetfile, true)
      } catch {
        case e : Throwable =>
          System.err.println("Saving converted " + filename + " did not work.")
          throw e
      }

      val oksave = true
      if(oksave) {
        val content2 = try {
          convertingload = false
          val r = Load (targetfile, None)
          convertingload = true
          r
        } catch {
          case e : Throwable =>
            convertingload = true
            System.err.println("Loading converted " + filename + " did not work.")
            throw e
        }

        // The check uses equality on the loaded objects. A mismatch is only reported, and the run
        // continues with the next file.
        if(content != content2) {
          System.err.println("Converting " + filename + " failed")
        }
      }
    }
  }

  def okdir(dirname : String) : Boolean = {
    // Directory names are matched exactly, so any directory with one of these names is skipped at
    // every level.
    if(List("BubbleSort", "Bubblesort-col", "Bubblesort-row", "Bubblesort-row-rev", "matrix-revops").contains(dirname)) return false

    true
  }

  /**
   * The check is given the bare file name, before the directory is prepended. It drops files by
   * suffix and by exact name, and every other file is treated as a saved object.
   */
  def okfile(filename : String) : Boolean = {
    if (string_ends_with(filename, ".utf8")) return false
    if (string_ends_with(filename, ".utf8~")) return false
    if (string_ends_with(filename, ".xml")) return false
    if (string_ends_with(filename, ".xsl")) return false
    if (string_ends_with(filename, ".tex")) return false
    if (string_ends_with(filename, ".tex~")) return false
    if (string_ends_with(filename, ".pdf")) return false
    if (string_ends_with(filename, ".out")) return false
    if (string_ends_with(filename, ".ps")) return false
    if (string_ends_with(filename, ".tex")) return false
    if (string_ends_with(filename, ".aux")) return false
    if (string_ends_with(filename, ".log")) return false
    if (string_ends_with(filename, ".sty")) return false
    if (string_ends_with(filename, ".cls")) return false
    if (string_ends_with(filename, ".png")) return false
    if (string_ends_with(filename, ".txt")) return false
    if (filename == "config") return false
    if (filename == "config~") return false
    if (filename == "devgraph.status") return false
    if (filename == "declarations") return false
    if (filename == "devGraphHiddenNodes") return false
    if (filename == "HiddenSimpRules") return false
    if(filename == "libraries") return false
    if(filename == "libraries~") return false
    if(filename == "libraries.bak") return false
    if(filename == "heuristics") return false
    true
  }

}
