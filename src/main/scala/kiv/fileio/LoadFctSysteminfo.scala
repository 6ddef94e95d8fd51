/*
 * Reads, filters and writes the heuristic names kept in the file "heuristics" in the module
 * directory of sysdatas. Names read are compared with the first components of allheuristics. The
 * strict reader asks to retry on a missing file or unknown names and throws Basicfuns.fail on
 * refusal. The _no_error reader keeps only known names, or returns Nil when the file cannot be
 * read.
 */
package kiv.fileio

import kiv.kivstate.Systeminfo
import kiv.util._
import kiv.printer._
import java.io.FileNotFoundException

trait LoadFctSysteminfo {
  this: Systeminfo =>

def read_heuristics_from_file : List[String] = {
  allheuristics
  val names = allheuristics.map(_._1)
  val dir = sysdatas.moduledirectory
  val filename = Directory.concdir(dir.truename,"heuristics")
  val readstrings = try {file.read_lines_from_file(filename)}
  catch {case _ : FileNotFoundException =>
         if (Basicfuns.print_confirm("File 'heuristics' not found")) read_heuristics_from_file else throw Basicfuns.fail 
         case _ : Fileerror => 
         if (Basicfuns.print_confirm("File 'heuristics' not found")) read_heuristics_from_file else throw Basicfuns.fail }
  // Collects the read names that are not known heuristics. For example, reading (a, x) with known
  // names (a, b) reports x.
  val bogusstrings = Primitive.detdifference(readstrings,names)
  if (bogusstrings.isEmpty) readstrings else
  if (Basicfuns.print_confirm(Prettyprint.lformat("The following entered names are no heuristics:~%{~A~%}~2%~"+
                                                  "Try again?~%",bogusstrings))) read_heuristics_from_file else
  throw Basicfuns.fail}

def read_heuristics_from_file_no_error : List[String] = {
  allheuristics
  val names = allheuristics.map(_._1)
  val dir = sysdatas.moduledirectory
  val filename = Directory.concdir(dir.truename,"heuristics")
  val readstrings = try {file.read_lines_from_file(filename)}
  catch {case _ : FileNotFoundException => Nil
         case _ : Fileerror => Nil}
  val valid_heus = Primitive.detintersection(readstrings,names)
  valid_heus}

def write_heuristics_into_file(heus : List[String]) : Boolean = {
  val dir = sysdatas.moduledirectory
  val filename = Directory.concdir(dir.truename,"heuristics")
  // A write error offers a retry, which runs the whole method again.
  val write_lines_into_file = try {file.write_lines_into_file(filename,heus,false)}
  catch {case _ : Fileerror => if (Basicfuns.print_confirm("Could not write into file "+
                                    "'heuristics'. Try again?")) write_heuristics_into_file(heus) else throw Basicfuns.fail}
  write_lines_into_file}}
