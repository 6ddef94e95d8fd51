/*
 * Converts a stored project tree in place from save version 26 to 27. main first loads the
 * top-level devgraph file only to fill specs with the project's specifications. It then installs a
 * loader conversion for TyCo objects that drops the first character of each type constructor name,
 * and walks the directory tree with convertrec. Each accepted file goes through convertfile:
 * specification and sequents text files are re-parsed with parseConvert and overwritten, and any
 * other file is loaded as a saved object and saved again as version 27. The devgraph load must
 * come first, since sequents files are parsed with the signature of the specification named by
 * their parent directory.
 */
package kiv.fileio
import kiv.util._
import kiv.parser.Parse
import kiv.project.Devgraph
import kiv.signature.GlobalSig
import kiv.fileio.Load
import kiv.fileio.Save
import kiv.expr.TyCo
import kiv.spec.Spec

object convert2627 {

  /**
   * When false, files are still parsed or loaded but are neither overwritten nor saved; main sets
   * it to true.
   */
  var doconvert = true

  /**
   * Set to true by main only while convertrec runs over the project tree, and reset to false
   * afterwards.
   */
  var convert2627 = false
  val project_to_convert = "C:/projects/lib/postfixtest"
  val dummyfile = project_to_convert + "/dummzyfile-delete" // in case we do not want to overwrite

  /**
   * Drops the first character, e.g. a name "abc" becomes "bc"; an empty name makes substring throw
   * StringIndexOutOfBoundsException.
   */
  def converttyconame(name : String) : String = {
    name.substring(1)
  }

  /**
   * Loader conversion for TyCo: the function reads the symbol from fields(0) and the arity from
   * fields(1), and builds a TyCo with the shortened name and the unchanged arity; the count 2 is
   * registered with it in Load.convtable.
   */
  def convertTyCo() : (Int,(Array[AnyRef] => AnyRef)) =
    (2, fields => {
      val tycosym = fields(0).asInstanceOf[Symbol]
      val arity = fields(1).asInstanceOf[Int]
      val newtycosym = Symbol(converttyconame(tycosym.name))
      TyCo(newtycosym,arity)})

  /**
   * Name and specification pairs of the devgraph, filled when the top-level devgraph file is
   * loaded and turned into the map used to parse sequents files.
   */
  var specs : List[(String,Spec)] = List()

  def main(args : Array[String]) {
    doconvert = true

    Load.convertpop = true
    if (GlobalOptions.kivv11) {
      Save.current_version = 27
      Save.minimal_version = 26
    }

    // Loading with devgraph set to true only fills specs and never saves, and any load error
    // aborts the run here, before any file is rewritten.
    convertfile(project_to_convert+ "/devgraph", Map(), true)

    // Installed only after the devgraph load, so the devgraph is read without it, while every
    // later load of a TyCo goes through convertTyCo instead of the removed constructor entry.
    Load.convtable.put("kiv.expr.TyCo", convertTyCo)
    Load.constrtable.remove("kiv.expr.TyCo")

    convert2627 = true
    // Depth 10 lets the walk reach directories ten levels below the project root; deeper ones are
    // reported but not converted.
    convertrec(project_to_convert, 10, specs.toMap)
    convert2627 = false

    System.out.println("Finished successfully")
  }

  /**
   * Converts the files of dir before descending, and depth counts the remaining levels. For
   * example, with depth 1 the files of dir and of its direct subdirectories are converted, and a
   * subdirectory that has subdirectories of its own triggers the maxdepth warning at depth 0.
   */
  def convertrec(dir : String, depth : Int, specmap : Map[String,Spec]) {
    val content = file.list_directory(dir)
    // Each entry is tested as a directory through its full path, since list_directory names are
    // joined to dir before use.
    val (dirs, files) = content.partition(x => file.directory_p(dir + "/" + x))
    val okdirs = dirs.filter(okdir(_))
    val okfiles = files.filter(okfile(_))
    val fullfiles = okfiles.map(dir+ "/" + _)
    val subdirs = okdirs.map(dir+ "/" + _)
    if (depth == 0 && subdirs.nonEmpty) {
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir)
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }
    for (file <- fullfiles) convertfile(file,specmap)
    if (depth == 0) return
    for (subdir <- subdirs) {
      System.out.println("Converting directory " + subdir)
      convertrec(subdir, depth - 1,specmap)
    }
  }

  /**
   * Specification and sequents files are rewritten as text and return early; every other file is
   * loaded as a saved object and, unless devgraph is set, saved again as version 27.
   */
  def convertfile(filename : String, specmap : Map[String,Spec], devgraph : Boolean = false) {
    if(devgraph) System.out.println("Loading file " + filename)
    else System.out.println("Converting file " + filename)
    
    if (MoreStringFct.string_ends_with(filename, "specification.utf8")) {
      val parserstring = file.read_file_into_string(filename)
      val pa = new Parse(null, List(), specmap, GlobalSig.empty_parsersig,
        None, None)
      val newparserstring = pa.parseConvert(kiv.parser.GeneratedParser.AltGoals.goal_specification_file,parserstring)
      if (doconvert) file.overwrite(newparserstring, filename)
      return
    }

    // Under kivv11, sequents files skip this branch and are treated as saved objects below.
    if (MoreStringFct.string_ends_with(filename, "sequents.utf8") && !GlobalOptions.kivv11) {
      val parentfile = new java.io.File(file.true_filename(filename)).getParentFile
      if(parentfile == null) {
        throw Fileerror(List("sequents-file without a parent directory"))
      }
      // The parent directory name selects the specification. For example, a file in a directory
      // named foo is parsed with the signature of the specification foo from specmap; a missing
      // parent or an unknown name aborts with Fileerror.
      val specname = parentfile.getName
      if(!specmap.isDefinedAt(specname)) {
        throw Fileerror(List("sequents-file in non-specification directory " + specname))
      }
      val csig = (specmap(specname)).specsignature.toCurrentsigWithKeep

      val parserstring = file.read_file_into_string(filename)
      val pa =
        new Parse(null, List(), specmap, csig.toParsersig(List()), None, None)
      val newparserstring = pa.parseConvert(kiv.parser.GeneratedParser.AltGoals.goal_sequents_file,parserstring)
      if (doconvert) file.overwrite(newparserstring, filename)
      return
    }

    // Every load failure yields null and the file is skipped. Only a crashed devgraph load, a wrong
    // devgraph content or a failed save aborts the run.
    val content : Object = try {
      file.load_obj(None,filename)
    } catch {
        case fe : Fileerror if fe.errorstringlist.length > 1 && fe.errorstringlist.last == "not a saved object" =>
          // parserfile, old docu or so
          null
        case fe : Fileerror if fe.errorstringlist.length > 1 && fe.errorstringlist.last == "Empty file" =>
          // ignore empty files
          null
        case fe : Fileerror if fe.errorstringlist.length > 2 && fe.errorstringlist.last == "invalid version" =>
          System.err.println("Loading " + filename + " not possible, version = " + fe.errorstringlist(2))
          null
        case fe : Fileerror  =>
          System.err.println("Loading " + filename + " crashed with Fileerror: " + fe.errorstringlist)
          if (devgraph) throw fe
          null
        case x:Throwable =>
          System.err.println("Loading " + filename + " crashed.")
          if (devgraph) throw x
          null
    }
    if (content==null) return
    // For the devgraph file, the loaded object replaces specs, and nothing is saved.
    if (devgraph) {
      content match {
        case devgraph : Devgraph =>
          specs = devgraph.getokdevspecs("")
        case _ =>
          throw Fileerror(List("Toplevel devgraph file does not contain a devgraph. Aborting"))
      }
      return
    }
    if (doconvert) {
      try {
        // The version is raised to 27 only for this save and reset to 26 afterwards, also when
        // saving fails, in which case the exception propagates and ends the run.
        Save.current_version = 27
        Save(content,filename,true)
        Save.current_version = 26
      } catch {
        case x : Throwable =>
          Save.current_version = 26
          System.err.println("Saving converted " + filename + " did not work.")
          if (!doconvert) file.delete_file(dummyfile)
          throw x
      }
    }
  }

  /**
   * Rejects exactly the four named source directories, compared by plain name; every other
   * directory is walked.
   */
  def okdir(dirname : String) : Boolean = {
    if (List("src-c", "src-c-reference", "src-scala", "src-scala-reference") contains dirname)
      return false
    true
  }

  def okfile(filename : String) : Boolean = {
    // take all specification and sequents files
    if (MoreStringFct.string_ends_with(filename, "specification.utf8")) return true
    if (MoreStringFct.string_ends_with(filename, "sequents.utf8")) return true
    if (MoreStringFct.string_ends_with(filename, "replay-some-log")) return false
    if (MoreStringFct.string_ends_with(filename, ".utf8")) return false
    if (MoreStringFct.string_ends_with(filename, ".utf8~")) return false
    if (MoreStringFct.string_ends_with(filename, ".xml")) return false
    if (MoreStringFct.string_ends_with(filename, ".xsl")) return false
    if (MoreStringFct.string_ends_with(filename, ".tex")) return false
    if (MoreStringFct.string_ends_with(filename, ".tex~")) return false
    if (MoreStringFct.string_ends_with(filename, ".pdf")) return false
    if (MoreStringFct.string_ends_with(filename, ".out")) return false
    if (MoreStringFct.string_ends_with(filename, ".ps")) return false
    if (MoreStringFct.string_ends_with(filename, ".tex")) return false
    if (MoreStringFct.string_ends_with(filename, ".aux")) return false
    if (MoreStringFct.string_ends_with(filename, ".log")) return false
    if (MoreStringFct.string_ends_with(filename, ".sty")) return false
    if (MoreStringFct.string_ends_with(filename, ".cls")) return false
    if (MoreStringFct.string_ends_with(filename, ".png")) return false
    if (MoreStringFct.string_ends_with(filename, ".txt")) return false
    if (MoreStringFct.string_ends_with(filename, ".smt")) return false
    if (MoreStringFct.string_ends_with(filename, ".smt~")) return false
    if (filename == "config") return false
    if (filename == "config~") return false
    if (filename == "devgraph.status") return false
    if (filename == "devgraph.hidden") return false
    if (filename == "declarations") return false
    if (filename == "devGraphHiddenNodes") return false
    if (filename == "HiddenSimpRules") return false
    if (filename == "libraries") return false
    if (filename == "libraries~") return false
    if (filename == "libraries.bak") return false
    if (filename == "heuristics") return false
    // Anything not rejected by suffix or exact name is passed to convertfile and loaded as a saved
    // object; files that turn out not to be saved objects are skipped there.
    true
  }

}
