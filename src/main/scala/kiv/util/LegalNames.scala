/*
 * Validates user-chosen names: check_name rejects empty, duplicate or illegal-character names, and
 * check_specname adds case-insensitive and reserved-word checks for specification names. Both
 * return an error message, and throw Basicfuns.fail when nothing objects.
 */
package kiv.util

import kiv.printer.Prettyprint._

object LegalNames {
  val legal_theoremnamechars = "-_+=0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

  def remove_special_characters(str: String): String = StringFct.keep_chars(str, legal_theoremnamechars)

  def legal_name(str: String): Boolean =
    str.forall(legal_theoremnamechars contains _)

  /* Returns an error message, or fails if the name is acceptable */
  def check_name(str: String, all_names: List[String]): String =
    // The empty case must come first: forall on an empty string is true, so legal_name alone would
    // accept it.
    if (str == "") lformat("You can't use an empty string as a name.")
    else if (all_names contains str) lformat("The name ~A already exists.", str)
    else if (legal_name(str)) throw Basicfuns.fail
    else lformat("The name #~A# (between # and #) contains illegal characters - ~%" +
      "~legal characters are:~2%~~A~2%", str, legal_theoremnamechars)

  def check_specname(str: String, all_names: List[String]): String =
    Basicfuns.orl(check_name(str, all_names), {
      val dstr = str.toLowerCase()
      // Both names are lowercased, so "Nat" clashes with an existing "nat" or "NAT".
      if (all_names.exists(_.toLowerCase() == dstr))
        lformat("The name ~A already exists if cases are ignored.~%~\n" +
          "                             This is not possible for specification names.", str)
      else if (List("enrich", "actualize", "rename", "instantiate", "specification", "parameter") contains dstr)
        lformat("The name `~A' is a special token and cannot be used~%~\n" +
          "                             as a specification name.", dstr)
      else throw Basicfuns.fail
    })
}
