/*
 * Reads project files (expression lists, config lines, parser abbreviations, terms, sequents,
 * heuristic patterns and theorem lists) by combining file reads with Parse. Each load is wrapped
 * in a retry loop that shows the error in a dialog. The *_til_ok methods recurse on "Try again",
 * return an empty or partial result when the user picks that button, and throw Basicfuns.fail on
 * Cancel or refusal. Several loaders save the current global signature before parsing and restore
 * it with setcurrentsig_unchecked in the handler, so a failed parse does not leave a different
 * signature in place. The *_if_exists variants check for the file first and throw Basicfuns.fail
 * or return a default when it is absent.
 */
package kiv.fileio

import java.io.File

import kiv.communication.SimpleInputValidator
import kiv.expr.{Expr, Xov}
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.heuristic.PatternEntries
import kiv.kivstate.{ConfigFct, Options, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.project.{Devgraph, Unitname}
import kiv.proof.Seq
import kiv.signature.{Currentsig, DefNewSig, GlobalSig}
import kiv.spec.{Spec, Theorem, TheoremList}
import kiv.util.{Basicfuns, Failure, ListFct, MoreStringFct, Parsererror, Primitive}

import scala.annotation.tailrec

object LoadFct {

  /**
   * Returns Nil when the file is absent. Otherwise it parses the file as expressions over the
   * spec's variables and signature, and lets check_exprs split them into accepted expressions and
   * an error message. An empty message means every expression passed, and the full parsed list is
   * returned. Otherwise the user chooses between reloading, editing, the accepted subset, an empty
   * list or failing.
   */
  def load_exprs_til_ok(spec : Spec, filename : String,
                        check_exprs : List[Expr] => (List[Expr], String)) : List[Expr] = {
    if (!file.file_existsp(filename)) Nil
    else {
      val fvars = spec.specvars
      // The parse below takes its signature from GlobalSig.readcurrentsig, so the spec's signature
      // is installed first.
      DefNewSig.setcurrentsig(spec.specsignature)
      try {
        val str = file.read_file_into_string(filename)
        val parsed = Parse.parse_any(str, fvars, GlobalSig.readcurrentsig)
        // parse_any returns an untyped value that is cast to a list of Expr, so file contents that
        // parse to something else fail here and end in the catch dialog.
        val parsedli = parsed.asInstanceOf[List[Any]]
        val parsedexprs = parsedli.map(_.asInstanceOf[Expr])
        val (okexprs, errmsg) = check_exprs(parsedexprs)
        if (errmsg == "") parsedexprs
        else {
          val title = "Illegal expressions"
          val msg = Prettyprint.xformat("~A~2%Correct: ~{~A~^, ~}~%", errmsg, okexprs)
          val label = Prettyprint.lformat("Illegal expressions file in loaded from ~%~A~2%~A~2%Try again or return only the correct ones?",
                                          filename, msg)
          val butts = List("Try again", "Edit", "Return empty", "Return correct", "Cancel")
          // asks again after the file has been edited
          def ask : List[Expr] =
            OutputFunctions.print_buttonlist_alt(title, label, butts) match {
              // Try again re-enters the whole load, so an edited file is parsed and checked again
              // from scratch.
              case "Try again" => load_exprs_til_ok(spec, filename, check_exprs)
              case "Edit" => file.openEditor(filename); ask
              case "Return empty" => Nil
              case "Return correct" => okexprs
              case "Cancel" => throw Basicfuns.fail
            }
          ask
        }
      }
      catch {case x : Throwable =>
        Basicfuns.throwable2KIVerror(x).errorstringlist
        // This dialog offers no "Return correct" button, because nothing got as far as the check.
        val title = "Could not load expressions file"
        val label = Prettyprint.lformat("I can't load the expressions from ~%~A~2%~A~2%Try again or return empty list?",
                                        filename, x)
        val butts = List("Try again", "Edit", "Return empty", "Cancel")
        def ask : List[Expr] =
          OutputFunctions.print_buttonlist_alt(title, label, butts) match {
            case "Try again" => load_exprs_til_ok(spec, filename, check_exprs)
            case "Edit" => file.openEditor(filename); ask
            case "Return empty" => Nil
            case "Cancel" => throw Basicfuns.fail
          }
        ask
      }
    }
  }

  /**
   * Splits flag strings into those listed in okflags and the rest, then maps short forms to long
   * internal names. For example, List("f", "xyz", "s") gives (List("forward", "s"), List("xyz")).
   * Flags that are already long pass through unchanged.
   */
  def convert_usedfors_to_internal(usedfors : List[String]) : (List[String], List[String]) = {
    val okflags = List("s", "ls", "ws", "lws", "as", "las", "ss", "lss", "f", "lf", "e", "ve", "c", "lc",
                       "forward", "localforward", "varelim", "elim", "cut", "localcut", "tl", "generated",
                       "smt", "nosmt", "criticalpair", "cp", "norw")
    // partition keeps the input order in both lists and keeps duplicates.
    val (legalflags, illegalflags) = usedfors.partition(okflags.contains(_))
    val internalflags = legalflags.map(x => x match {
      case "simp" => "s"
      case "localsimp" => "ls"
      case "f" => "forward"
      case "lf" => "localforward"
      case "c" => "cut"
      case "lc" => "localcut"
      case "e" => "elim"
      case "ve" => "varelim"
      case "cp" => "criticalpair"
      case _ => x
    })
    (internalflags, illegalflags)
  }

  @tailrec
  def load_config_file_til_ok(dir : Directory) : List[List[String]] = {
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.config_file_name)
    try {
      val res = file.read_stringlists_from_file(file_name)
      // drop empty lines and comment lines
      val res1 = res.filterNot(line => line.isEmpty || MoreStringFct.string_begins_with(line.head, ";"))
      res1
    }
    catch {case x : Throwable =>
      if (DialogFct.confirm(Prettyprint.lformat("I can't load the config file ~A~2%~A~2%Try again?", file_name, x)))
        load_config_file_til_ok(dir)
      else throw Basicfuns.fail
    }
  }

  def load_config_file_if_exists(dir : Directory) : List[(String, List[List[String]])] = {
    // A missing config file opens no dialog here: it throws Basicfuns.fail directly. The loaded
    // lines are passed through ConfigFct.adjust_configs.
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.config_file_name)
    if (file.file_existsp(file_name))
      ConfigFct.adjust_configs(load_config_file_til_ok(dir))
    else throw Basicfuns.fail
  }

  def load_projects_file_name_file_if_exists(dir : Directory) : Option[String] = {
    // Returns None when the file is absent or splits into no lines. Extra lines only print a
    // warning on stderr, so a two-line file yields Some of its first line.
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.projects_file_name_file)
    if (!file.file_existsp(file_name)) None
    else {
      val strs = MoreStringFct.divide_string_into_lines(file.read_file_into_string(file_name))
      if (strs.isEmpty) {
        System.err.println("Warning: Ignoring empty file \"" + GlobalFileDirNames.projects_file_name_file + "\"")
        None
      } else {
        if (strs.length > 1)
          System.err.println("Warning: Ignoring extra lines in file \"" + GlobalFileDirNames.projects_file_name_file + "\"")
        Some(strs.head)
      }
    }
  }

  @tailrec
  def load_parser_abbreviations_til_ok(dir : Directory, failp : Boolean, cursig : Currentsig) : List[(Symbol, Expr)] = {
    // With failp set, no dialog is shown and any read or parse error throws Basicfuns.fail at
    // once. Otherwise the user may retry.
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.parser_abbrevs_file_name)
    try {
      val str = file.read_file_into_string(file_name)
      val abbs = Parse.parse_parserabbrevs(str, cursig)
      abbs
    }
    catch {case x : Throwable =>
      if (failp) throw Basicfuns.fail
      else if (DialogFct.confirm(Prettyprint.lformat("I cannot load the file ~A~2%~A~2%with the parser abbreviations. Try again?",
                                                     file_name, x)))
        load_parser_abbreviations_til_ok(dir, failp, cursig)
      else throw Basicfuns.fail
    }
  }

  def have_parser_abbreviations(dir : Directory) : Boolean = {
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.parser_abbrevs_file_name)
    file.file_existsp(file_name)
  }

  def load_and_set_parser_abbreviations_if_exist(dir : Directory, specs : List[(String, Spec)],
                                                 using : List[String]) : (Boolean, List[(Symbol, List[Expr])]) = {
    // Returns (true, Nil) when there is no abbreviations file. Otherwise it looks up the specs
    // named in using within specs and unions their signatures. It then loads the abbreviations
    // over that signature, merges entries with the same symbol and installs them in the parser.
    // Basicfuns.orl is given (false, Nil) as its fallback result.
    if (!have_parser_abbreviations(dir)) (true, Nil)
    else
      Basicfuns.orl({
        Directory.concdir(dir.truename, GlobalFileDirNames.parser_abbrevs_file_name)
        val usedspecs = using.flatMap(x => Primitive.assocsndbag(x, specs))
        // The fold starts from the empty signature, so with no used specs the abbreviations are
        // parsed over an empty signature.
        val csig = usedspecs.foldLeft(GlobalSig.empty_sig)((y, x) => x.specsignature.toCurrentsig.cursig_union(y))
        val abbs = load_parser_abbreviations_til_ok(dir, false, csig)
        // Turns the (Symbol, Expr) pairs into (Symbol, List[Expr]), grouping the entries for each
        // symbol.
        val abbs2 = ListFct.join_duplicates_assoclist(abbs)
        Parse.set_parser_abbreviations(abbs2)
        (true, abbs2)
      }, (false, Nil))
  }

  @tailrec
  def load_term_til_ok(file_name : String, defvars : List[Xov], csig : Currentsig) : Expr = {
    val the_sig = GlobalSig.readcurrentsig
    try {
      val str = file.read_file_into_string(file_name)
      val res = Parse.parse_expr(str, defvars, csig)
      if (!res.termp) throw new Parsererror(List("Your expression is not a term."))
      res
    }
    catch {case x : Throwable =>
      GlobalSig.setcurrentsig_unchecked(the_sig)
      if (DialogFct.confirm(Prettyprint.lformat("I can't load the term from ~%~A~2%~A~2%Try again?", file_name, x)))
        load_term_til_ok(file_name, defvars, csig)
      else throw Basicfuns.fail
    }
  }

  @tailrec
  def load_seq_til_ok(file_name : String, defvars : List[Xov], csig : Currentsig, sysinfo : Systeminfo,
                      base : Lemmabase, dvg : Devgraph) : Seq = {
    val the_sig = GlobalSig.readcurrentsig
    try {
      val str = file.read_file_into_string(file_name)
      val res = Parse.parse_seq(str, defvars, csig)
      res.check_seq
      res
    }
    catch {case x : Throwable =>
      GlobalSig.setcurrentsig_unchecked(the_sig)
      if (DialogFct.confirm(Prettyprint.lformat("I can't load the formula from ~%~A~2%~A~2%Try again?", file_name, x)))
        load_seq_til_ok(file_name, defvars, csig, sysinfo, base, dvg)
      else throw Basicfuns.fail
    }
  }

  @tailrec
  def load_patterns_til_ok(dir : Directory, csig : Currentsig) : PatternEntries = {
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.patterns_file_name)
    val the_sig = GlobalSig.readcurrentsig
    try {
      val str = file.read_file_into_string(file_name)
      val res = Parse.parse_patterns(str, csig)
      res
    }
    catch {case x : Throwable =>
      GlobalSig.setcurrentsig_unchecked(the_sig)
      // The dialog shows the error as its KIV error string list, one entry per line, rather than
      // the throwable itself.
      if (DialogFct.confirm(Prettyprint.lformat("I can't load patterns from ~%~A~2%~{~A~^~%~}~2%Try again?",
                                                file_name, Basicfuns.throwable2KIVerror(x).errorstringlist)))
        load_patterns_til_ok(dir, csig)
      else throw Basicfuns.fail
    }
  }

  def load_patterns_if_exists(dir : Directory, csig : Currentsig) : PatternEntries = {
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.patterns_file_name)
    val file_nameutf8 = Directory.concdir(dir.truename, GlobalFileDirNames.patterns_file_name + ".utf8")
    // Throws Basicfuns.fail unless the patterns file or its ".utf8" variant exists. Otherwise it
    // loads through load_patterns_til_ok.
    if (!file.file_existsp(file_name) && !file.file_existsp(file_nameutf8)) throw Basicfuns.fail
    else load_patterns_til_ok(dir, csig)
  }

  def read_proofname() : File = {
    val lbl = Prettyprint.lformat("Please give the filename < file> of the extern proof~%~\n                         (note that a corresponding info-file < file>-info must exist)")
    // The validator resolves the input with resolveKIVPath and accepts it only if both that file
    // and the file with "-info" appended to its path exist. Otherwise it throws a Parsererror
    // carrying the message.
    DialogFct.select_elem("Proofname", lbl, Nil, new SimpleInputValidator[File] {
      override def validate(input : String) : (File, String) = {
        val file1 = file.resolveKIVPath(input)
        if (!file1.exists)
          throw new Parsererror(List("File " + file1.getPath + " does not exist. Try again."))
        val infoFile = file.FileOperations(file1) + "-info"
        if (!infoFile.exists)
          throw new Parsererror(List("File " + infoFile.getPath + "-info does not exist."))
        (file1, "")
      }
      override def stringify(input : File) : String = input.getPath
    }, true)
  }

  def load_theorems_from_sequents_til_ok(optbase : Option[Lemmabase], csig : Currentsig, uname : Unitname,
                                         dir : Directory, options : Options, dvg : Devgraph,
                                         usedaxnames : List[String], usedvcnames : List[String]) : List[Theorem] = {
    val file_name = Directory.concdir(dir.truename, GlobalFileDirNames.sequents_file_name)
    val the_sig = GlobalSig.readcurrentsig
    val thms_or_errors =
      try {
        val str = file.read_file_into_string(file_name)
        Parse.set_parserinfo(str, file_name)
        val res = Parse.parse_theoremlist(str, csig, dvg.getokdevspecs)
        // Uses axioms false, so any flag messages call the entries theorems. The adjusted list is
        // then checked, including for collisions with usedaxnames and usedvcnames.
        val res0 = TheoremList.toTheoremList(res).adjust_loaded_theorems(uname, false)
        val opterrmsg = TheoremList.toTheoremList(res0).
          check_and_adjust_loaded_theorems(uname, options, optbase, dvg, usedaxnames, usedvcnames)
        if (opterrmsg.isEmpty) Right(res0) else Left(opterrmsg.get)
      }
      catch {case x : Throwable =>
        GlobalSig.setcurrentsig_unchecked(the_sig)
        // A Failure becomes an empty message. Any other throwable shows its toString.
        Left(if (x == Failure) "" else x.toString)
      }
    thms_or_errors match {
      case Right(thms) => thms
      case Left(msg) =>
        val errmsg = Prettyprint.lformat("I can't load the file sequents from ~%~A~2%~A~2%Try again?", file_name, msg)
        val title = "Sequents file contains incorrect theorems"
        val butts = List("Try again", "Edit", "Return empty", "Cancel")
        def ask : List[Theorem] =
          OutputFunctions.print_buttonlist_alt(title, errmsg, butts) match {
            case "Try again" =>
              load_theorems_from_sequents_til_ok(optbase, csig, uname, dir, options, dvg, usedaxnames, usedvcnames)
            case "Edit" => file.openEditor(file_name); ask
            case "Return empty" => Nil
            case "Cancel" => throw Basicfuns.fail
          }
        ask
    }
  }
}
