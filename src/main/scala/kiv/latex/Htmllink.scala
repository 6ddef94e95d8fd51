package kiv.latex

import kiv.util.KivType

/** A link of the HTML/XML presentation: the target file and the text shown. */
case class Htmllink(htmllinktarget: String, htmllinkname: String) extends KivType
