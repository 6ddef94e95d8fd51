/*
 * Converts operator and symbol names into ASCII-only identifiers, and provides string helpers for
 * searching, splitting, line extraction, escaping, ordering and hex parsing. The name encoders
 * work in two layers: a whole-string function handles special names and a leading digit, then maps
 * each character through a per-character table. string_to_asciistring and char_to_asciistring
 * produce short codes prefixed with "j", while opname_to_ascii and opchar_to_asciistring produce
 * longer unprefixed words. Several helpers call StringFct.substring with 1-based, inclusive
 * bounds, whereas the direct java.lang.String calls use 0-based, end-exclusive bounds. Keep that
 * difference in mind when editing them.
 */
package kiv.util

import kiv.util.Basicfuns._
import kiv.util.Primitive.posfail

import scala.io.Source

object MoreStringFct {

  /**
   * The symbol name is lowercased before encoding, so the special upper-case names PREDICATE and
   * CLAUSE in string_to_asciistring can never match on this path.
   */
  def sym_name (sym : Symbol) = string_to_asciistring(sym.name.toLowerCase)
  
  /**
   * An empty input returns "" before str(0) is read, which would otherwise throw. Exact special
   * names are matched first; only after that is the first character inspected.
   */
  def string_to_asciistring (str : String) : String = {
  str match {
    case "" => ""
    case "+1" => "jsuc"
    case "-1" => "jpre"
    case "<=" => "jle"
    case "PREDICATE" => "jpredicate"
    case "CLAUSE" => "jclause"
    case _=>
      str(0) match {
        // For a leading '0', the word "jzer" replaces the digit and the remaining characters are
        // encoded one by one. For example, "0+" becomes "jzer" + "jadd" = "jzerjadd".
        case '0' => "jzer" + str.substring(1).map(char_to_asciistring(_)).mkString
        case '1' => "jone"
        case '2' => "jtwo"
        case '3' => "jthr"
        case '4' => "jfou"
        case '5' => "jfiv"
        case '6' => "jsix"
        case '7' => "jsev"
        case '8' => "jeig"
        case '9' => "jnin"
        case _ => str.map(char_to_asciistring(_)).mkString}
    }
}

/**
 * Follows the same shape as string_to_asciistring but emits readable words without the "j" prefix.
 * It also has a special case for "[]", and it does not special-case PREDICATE or CLAUSE. For
 * example, "<=" gives "leq" and "x*y" gives "xmuly".
 */
def opname_to_ascii (str : String) : String = {
  str match {
    case "" => ""
    case "+1" => "succ"
    case "-1" => "pred"
    case "<=" => "leq"
    case "[]" => "nil"
    case _=> 
      str(0) match {
        case('0') => "zero" + str.substring(1).map(opchar_to_asciistring(_)).mkString
        case('1') => "one"
        case('2') => "two"
        case('3') => "three"
        case('4') => "four"
        case('5') => "five"
        case('6') => "six"
        case('7') => "seven"
        case('8') => "eight"
        case('9') => "nine"
        case _ => str.map(opchar_to_asciistring(_)).mkString
      }
  }
}

/**
 * Each listed character maps to "j" plus a short code. Any other character, including ASCII
 * letters other than 'j', digits and ':', is returned unchanged as a one-character string.
 */
def char_to_asciistring(ch : Char) : String =
  ch match {
  case('*') => "jmul"
  case('|') => "jdiv"
  case('+') => "jadd"
  case('-') => "jsub"
  case('#') => "jsiz"
  case('&') => "jcon"
  case('.') => "jdot"
  case('/') => "jsla"
  case('=') => "jeq"
  case('$') => "jdol"
  case('~') => "jneg"
  case('@') => "jemt"
  case('%') => "jper"
  case('\\') => "jbsl"
  case('^') => "jexp"
  case('<') => "jls"
  case('>') => "jgr"
  case('{') => "jcbo"
  case('}') => "jcbc"
  case('_') => "jusc"
  case('?') => "jque"
  case('!') => "jfac"
  case('[') => "jbro"
  case(']') => "jbrc"
  case('\'') => "jquo"
  case('`') => "jbqu"
  // A literal 'j' is doubled, so a 'j' that comes from the input cannot be read as the start of
  // one of the "j" codes above.
  case('j') => "jj"
  case('\u00d7') => "jtim"           //circ times
  case('\u25cb') => "jcir"          //circ
  case('\u00ac') => "jnot"
  case('\u2208') => "jin"
  case('\u2200') => "jal"
  case('\u2203') => "jex"
  case('\u2192') => "jimp"
  case('\u2190') => "jire"
  case('\u2191') => "jupa"
  case('\u2193') => "jdoa"
  case('\u2194') => "jeqv"
  case('\u21d2') => "jdlr"
  case('\u21d4') => "jlra"
  case('\u21d0') => "jdra"
  case('\u2227') => "jand"
  case('\u2228') => "jor"
  case('\u2261') => "jcgr"
  case('\u2260') => "jneq"
  case('\u22a5') => "jbot"
  case('\u22a4') => "jtop"
  case('\u25a1') => "jbox"
  case('\u22a6') => "jfol"
  case('\u22a7') => "jfos"
  case('\u2264') => "jle"
  case('\u2265') => "jge"
  case('\u2205') => "jemp"
  case('\u228f') => "jsql"
  case('\u2290') => "jsqg"
  case('\u25c7') => "jdia"
  case('\u25b3') => "jtri"
  case('\u2282') => "jsub"
  case('\u2286') => "jsbe"
  case('\u2287') => "jspe"
  case('\u2283') => "jsup"
  case('\u222a') => "jun"
  case('\u03b1') => "jalp"
  case('\u03b2') => "jbet"
  case('\u03b3') => "jgam"
  case('\u03b4') => "jdel"
  case('\u03b5') => "jeps"
  case('\u03b6') => "jzet"
  case('\u03b7') => "jeta"
  case('\u03b8') => "jthe"
  case('\u03b9') => "jiot"
  case('\u03ba') => "jkap"
  case('\u03bb') => "jlam"
  case('\u03bc') => "jmu"
  case('\u03bd') => "jnu"
  case('\u03be') => "jxi"
  case('\u03c0') => "jpi"
  case('\u03c1') => "jrho"
  case('\u03c3') => "jsig"
  case('\u03c4') => "jtau"
  case('\u03c6') => "jphi"
  case('\u03c7') => "jchi"
  case('\u03c8') => "jpsi"
  case('\u03c9') => "jome"
  case('\u0393') => "jbga"
  case('\u0394') => "jbde"
  case('\u221e') => "jinf"
  case('\u039b') => "jbla"
  case('\u039e') => "jbxi"
  case('\u03a0') => "jbpi"
  case('\u03a3') => "jbsi"
  case('\u03a6') => "jbph"
  case('\u03a8') => "jbps"
  case('\u03a9') => "jbom"
  case('\u25cf') => "jbul"
  case('\u2309') => "jrce"
  case('\u2308') => "jlce"
  case('\u230b') => "jrfl"
  case('\u230a') => "jlfl"
  case('\u27e6') => "jldb"
  case('\u231c') => "jlqu"
  case('\u231d') => "jrqu"
  case('\u27e8') => "jdo"     //langle
  case('\u27e9') => "jdc"
  case('\u2225') => "jpar"

  case('\u27e7') => "jrdb"
  case('\u2295') => "jopl"
  case('\u2296') => "jomi"
  case('\u2297') => "jomu"
  case('\u2298') => "jodi"
  case('\u2299') => "jodo"
  case('\u2293') => "jlub"
  case('\u2294') => "jglb"

  case('\u2229') => "jis"
  case('\u222b') => "jint"
  case('\u2291') => "jlow"
  case('\u2292') => "jhig"
  case('\u220b') => "jni"
  case('\u226a') => "jmls"
  case('\u226b') => "jmgr"
  case('\u2989') => "jsdo"
  case('\u298a') => "jsdc"

      case _ => ch.toString()
    }

 // The word table for opname_to_ascii. Unlike char_to_asciistring, it maps ':' to "col" and leaves
 // 'j' unchanged.
 def opchar_to_asciistring(ch : Char) : String =
   ch match {
   case ('*') => "mul"
   case('|') => "div"
   case('+') => "add"
   case('-') => "sub"
   case(':') => "col"
   case('#') => "size"
   case('&') => "con"
   case('.') => "dot"
   case('/') => "sla"
   case('=') => "eq"
   case('$') => "dollar"
   case('~') => "neg"
   case('@') => "at"
   case('%') => "perc"
   case('\\') => "bsl"
   case('^') => "exp"
   case('<') => "ls"
   case('>') => "gr"
   case('{') => "cbo"
   case('}') => "cbc"
   case('_') => "usc"
   case('\'') =>"quo"
   case('`') =>"bquo"
   case('?') => "que"
   case('!') => "fac"
   case('[') => "bro"
   case(']') => "brc"
   case('\u00d7') => "tim"       //circtimes
   case('\u25cb') => "circ"      //circ
   case('\u00ac') => "not"
   case('\u2208') => "in"
   case('\u2200') => "all"
   case('\u2203') => "ex"
   case('\u2192') => "imp"
   case('\u2190') => "imprev"
   case('\u2191') => "uparrow"
   case('\u2193') => "dnarrow"
   case('\u2194') => "equiv"
   case('\u21d2') => "dlr"
   case('\u21d4') => "lra"
   case('\u21d0') => "dra"
   case('\u2227') => "and"
   case('\u2228') => "or"
   case('\u2261') => "congr"
   case('\u2260') => "neq"
   case('\u22a5') => "bot"
   case('\u22a4') => "top"
   case('\u25a1') => "box"
   case('\u22a6') => "fol"
   case('\u22a7') => "fos"
   case('\u2264') => "le"
   case('\u2265') => "ge"
   case('\u2205') => "emptyset"
   case('\u228f') => "sql"
   case('\u2290') => "sqg"
   case('\u25c7') => "dia"
   case('\u25b3') => "tri"
   case('\u2282') => "sub"
   case('\u2286') => "subeq"
   case('\u2287') => "supeq"
   case('\u2283') => "sup"
   case('\u222a') => "un"
   case('\u03b1') => "alpha"
   case('\u03b2') => "beta"
   case('\u03b3') => "gamma"
   case('\u03b4') => "delta"
   case('\u03b5') => "epsilon"
   case('\u03b6') => "zeta"
   case('\u03b7') => "eta"
   case('\u03b8') => "theta"
   case('\u03b9') => "iota"
   case('\u03ba') => "kappa"
   case('\u03bb') => "lambda"
   case('\u03bc') => "mu"
   case('\u03bd') => "nu"
   case('\u03be') => "xi"
   case('\u03c0') => "pi"
   case('\u03c1') => "rho"
   case('\u03c3') => "sigma"
   case('\u03c4') => "tau"
   case('\u03c6') => "phi"
   case('\u03c7') => "chi"
   case('\u03c8') => "psi"
   case('\u03c9') => "omega"
   case('\u0393') => "bgamma"
   case('\u0394') => "bdelta"
   case('\u221e') => "infty"
   case('\u039b') => "bla"
   case('\u039e') => "bxi"
   case('\u03a0') => "bpi"
   case('\u03a3') => "bsi"
   case('\u03a6') => "bphi"
   case('\u03a8') => "bps"
   case('\u03a9') => "bom"
   case('\u25cf') => "bul"
   case('\u2309') => "rceil"
   case('\u2308') => "lceil"
   case('\u230b') => "rfloor"
   case('\u230a') => "lfloor"
   case('\u27e6') => "lsem"
   case('\u231c') => "lqui"
   case('\u231d') => "rqui"
   case('\u27e8') => "diao"   //langle
   case('\u27e9') => "diac"
   case('\u2225') => "par"

   case('\u27e7') => "rsem"
   case('\u2295') => "opls"
   case('\u2296') => "omin"
   case('\u2297') => "omul"
   case('\u2298') => "odib"
   case('\u2299') => "odot"
   case('\u2293') => "lub"
   case('\u2294') => "glb"

   case('\u2229') => "is"
   case('\u222b') => "integ"
   case('\u2291') => "low"
   case('\u2292') => "hig"
   case('\u220b') => "ni"
   case('\u226a') => "mls"
   case('\u226b') => "mgr"
   case('\u2989') => "sdo"
   case('\u298a') => "sdiac"
       
   case _ => ch.toString()
 }

  // The comparison uses 1-based positions, so the compared slice runs from position strl-endl+1
  // through strl. For example, "file.txt" with ".txt" compares positions 5 through 8. An empty
  // ending always yields true.
  def string_ends_with (str : String, ending : String) : Boolean = {
    val strl = str.length
    val endl = ending.length
    if ((strl >= endl) && (ending == StringFct.substring(str,1 + (strl - endl),strl)))
      true;
    else false
  }

  // The length check runs first, so a beginning longer than str yields false before the substring
  // call.
  def string_begins_with (str : String, beginning : String) : Boolean = {
    val strl = str.length
    val begl = beginning.length
    if ((strl >= begl) && (beginning == StringFct.substring(str,1,begl))) true
    else false
  }

  // Strips postfix from the end of str. For example, ("foo.txt", ".txt") gives "foo". If str does
  // not end with postfix, the result comes from Basicfuns.fail.
  def string_prefix (str : String, postfix : String) : String = 
    if (string_ends_with(str,postfix)) 
      StringFct.substring(str,1,str.length - postfix.length)
    else Basicfuns.fail
  
  // Strips prefix from the start, taking positions prefix.length+1 through the end. For example,
  // ("libfoo", "lib") gives "foo". A non-matching prefix goes to Basicfuns.fail.
  def string_postfix (str : String, prefix : String) : String = 
    if (string_begins_with(str,prefix)) 
      StringFct.substring(str,1 + prefix.length,str.length)
    else Basicfuns.fail

  // Every double quote is replaced by the single character U+0080, so the output contains no
  // double quotes.
  def escape_dq(str: String) : String =
    str.replace("\"", "\u0080")

  def escape_lsgt_really(str: String) : String =
    // The "&" replacement must come first. If it ran later, the "&" inside "&lt;", "&gt;" and
    // "&#35;" would be escaped again. That is also why "#" is replaced last, after "&" handling is
    // finished.
    str.replace("&", "&amp;").replace("<", "&lt;").
      replace(">", "&gt;").replace("\u2989", "\u27ea").
      replace("\u298a", "\u27eb").
    replace("#", "&#35;")

  // A pre-scan for the six characters that escape_lsgt_really rewrites returns the input unchanged
  // when none is present, which avoids the replacement chain.
  def escape_lsgt(str: String) : String =
    if (str.indexOf("<") == -1 && str.indexOf(">") == -1 &&
        str.indexOf("&") == -1 &&
        str.indexOf("\u2989") == -1 && str.indexOf("\u298a") == -1
         && str.indexOf("#") == -1)
      str
    else
      escape_lsgt_really(str)

  // Compares the strings lexicographically, character by character, using sigcharless. If one
  // string is a prefix of the other, the shorter one is less. For example, "a_" < "a1" because '_'
  // sorts before digits.
  def sigstringless(x : String, y: String) : Boolean = {
    val len1 = x.length
    val len2 = y.length
    for (i <- 0 until (len1 min len2)) {
      if (sigcharless(x(i), y(i)))
	return true
      if (sigcharless(y(i), x(i)))
	return false
    }
    // Reached only when the common prefix is equal. Equal strings give false, so this is a strict
    // ordering.
    return (len1 < len2)
  }
  
  def sigalphacharp(c : Char) =
    (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
    
  def sigalphanumericp(c : Char) = 
      (digitcharp(c) || sigalphacharp(c))
    
  def digitcharp(c: Char) = 
      (('0' <= c) && (c <= '9'))
      
  def charless(x : Char, y: Char) = (x < y)

  // Defines a strict order with three bands: non-alphanumeric characters first, then digits, then
  // ASCII letters. Within a band, characters are compared by code. For example, sigcharless('z',
  // '0') is false, while sigcharless('0', 'a') and sigcharless('_', '0') are true. Non-ASCII
  // letters count as non-alphanumeric.
  def sigcharless(c1 : Char, c2 : Char) = 
    ((sigalphanumericp(c2) && !sigalphanumericp(c1)) ||
     ((sigalphacharp(c2) && !sigalphacharp(c1))) ||
     (((sigalphacharp(c1) && sigalphacharp(c2)) ||
       (digitcharp(c1) && digitcharp(c2)) ||
       (!sigalphanumericp(c1) && !sigalphanumericp(c2)))
      && charless(c1,c2)))

  // Counts c from the 0-based index pos to the end. If pos is at or past the length, the result is
  // 0.
  def charcount(c: Char, str: String, pos: Int) : Int = {
    val len = str.length
    var res = 0
    for (i <- pos until len)
      if (str(i) == c)
	res = res + 1
    return res
  }

   // returns (number of lines from pos to the end, offset of pos in its line, text of that line)
 def charposition2line(pos0: Int, str: String) : (Int, Int, String) =
 {
   // An empty string or a negative position returns (0, 0, ""). A position past the end is clamped
   // to the last character.
   if ((str == "") || (pos0 < 0)) return (0, 0, "")
   val pos = if (str.length() <= pos0) str.length()-1  else pos0
   
   // Both searches include pos itself. If pos is on a newline, start and end are both pos, so the
   // extracted line is empty.
   val start = str.lastIndexOf('\n', pos) 
   val end = str.indexOf('\n', pos) 
   // Counts the newlines at or after pos, plus one. For example, in "ab\ncd" at pos 4 the result
   // is 1 line.
   val lines = 1 + charcount('\n', str, pos)
   val offset = if (start != (-1)) pos - start else pos
   // When a newline precedes pos, the substring starts at that newline, so the returned text
   // begins with "\n". For example, "ab\ncd" at pos 4 gives (1, 2, "\ncd").
   val line = if (start != (-1))
                    if (end != (-1)) str.substring(start,end) else str.substring(start)
		 else
		    if (end != (-1)) str.substring(0,end) else str
   return (lines, offset, line)
}

 // Returns lines first through last, using 1-based inclusive line numbers, joined by their inner
 // newlines. A first of 0 or less means 1. A last of 0, or a last beyond the line count, means the
 // final line.
 def get_stringlines(first: Int, last: Int, str : String): String = {
   val lines = 1 + charcount('\n', str, 0)
   val s = if (first <= 0) 1 else first
   val e = 1 + (if ((last == 0) || (last > lines)) lines else last)
   var c = 1
   // sp stays -1 until the start of line s is found. That happens only if s is 1 or some newline
   // precedes line s.
   var sp = if (s == 1) 0 else -1
   var ep = -1
   var p = str.indexOf('\n')
   while (p != (-1))
     {
       c = c + 1
       // c is the number of the line that starts just after newline p. For example, in "a\nb\nc"
       // with first = last = 2, sp is set to 2 at p = 1 and ep to 3 at p = 3, giving "b".
       if (c == s)
         {
	   sp = 1 + p
	 }
       // Setting p to -1 ends the loop once the newline that closes the last wanted line has been
       // found.
       if (c == e) {ep = p; p = -1}
       else p = str.indexOf('\n', 1 + p)
     }
   // If first is beyond the last line, no start is found and the result is empty.
   if (sp == -1) return ""
   if (ep != (-1)) str.substring(sp, ep) else str.substring(sp)
 }
 
 // Returns the 1-based position of the first character of str2 that occurs in str1, or 0 if there
 // is none. A single-character str1 uses indexOf, where -1 + 1 gives 0 when it is not found.
 def string_position(str1: String, str2 : String) : Int =
 {
   val len1 = str1.length
   len1 match
   {
     case 0 => throw Typeerror("the characters to search for in string_position cannot be empty!" :: Nil)
     case 1 => return 1 + str2.indexOf(str1)
     case _ =>
       {
	 val len2 = str2.length
	 for (i <- 0 until len2)
	   {
	     // Scans left to right, so the earliest divider of any kind wins. For example, ("+-",
	     // "a-b+c") gives 2.
	     if (StringFct.charmember(str2(i), str1)) return (i + 1)
	   }
	 return 0
       }
   }
 }
  
 // The mirror of string_position: it returns the 1-based position of the last character of str2
 // that occurs in str1, or 0.
 def string_position_from_end(str1: String, str2 : String) : Int =
 {
   val len1 = str1.length
   len1 match
   {
     case 0 => throw Typeerror("the characters to search for in string_position_from_end cannot be empty!" :: Nil)
     case 1 => return 1 + str2.lastIndexOf(str1)
     case _ =>
       {
	 var i = str2.length
	 while (i > 0)
	   {
	     i = i - 1
	     if (StringFct.charmember(str2(i), str1)) return (i + 1)
	   }
	 return 0
       }
   }
 }

 /* splits str before each occurrence of the single character where_as_str */
 def split_string_at(str:String, where_as_str: String): List[String] =
    // Only a single-character divider is accepted; any other length throws Typeerror.
    if (where_as_str.length == 1) 
       divide_string(str, where_as_str(0))
    else throw Typeerror("divide string in string_split_at must contain one character" :: Nil)

/**
 * Every piece except the first starts with c. For example, "a,b,c" gives ["a", ",b", ",c"] and
 * ",a" gives ["", ",a"].
 */
def  divide_string(str: String, c: Char): List[String] = {
    var pos = 0
    var nextpos = str.indexOf(c)
    var resli: List[String] = Nil
    while (nextpos != -1) {
      resli = str.substring(pos, nextpos) :: resli
      pos = nextpos
      nextpos = str.indexOf(c, pos + 1)
    }
      
    // The tail after the last divider, or the whole string if there is none, is always added. An
    // empty input therefore yields [""].
    resli = str.substring(pos) :: resli
    return resli.reverse
}


def split_string_omit_at(str:String, where_as_str: String): List[String] =
    if (where_as_str.length == 1) 
       // Pattern.quote makes the character literal even if it is a regex metacharacter. The limit
       // of -1 keeps trailing empty pieces, so "a,,b," gives ["a", "", "b", ""].
       str.split(java.util.regex.Pattern.quote(where_as_str), -1).toList
    else throw Typeerror("divide string in string_split_at must contain one character" :: Nil)

/* the divider characters are kept in the resulting list */
def split_string(str: String, where: String): List[String] =
{
  // With a multi-character where, the string is split at any of those characters, and each divider
  // stays at the front of the piece that follows it.
  if (1 == where.length) return split_string_at(str, where)
  val pos = string_position(where, str)
  if (pos == 0) 
  {
    List(str)
  }
  else
  {
    // Positions are 1-based. str1 is the text before the divider, betstr is the divider itself,
    // and reststr is the remainder, which is split recursively.
    val str1 = StringFct.substring(str, 1, pos - 1)
    val betstr = StringFct.substring(str, pos, pos) 
    val reststr = StringFct.substring(str, 1 + pos, str.length)
    val res = split_string(reststr, where)    
    // For example, "a+b-c" with "+-" recurses to ["b", "-c"], then prefixes "+" to "b", giving
    // ["a", "+b", "-c"].
    val res1 = if (string_begins_with(res.head, where)) (betstr :: res) else ((betstr + res.head) :: res.tail)
      // An empty leading piece is dropped, so a string that starts with a divider does not produce
      // "".
      if ("" == str1) res1 else str1 :: res1
    }
  }

/* the divider itself is omitted in the resulting list */
def split_string_omit(str: String, where: String): List[String] =
{
  // Like split_string, but the divider characters are discarded. For example, "a+b-c" with "+-"
  // gives ["a", "b", "c"].
  if (1 == where.length) return split_string_omit_at(str, where)
  val pos = string_position(where, str)
  if (pos == 0) 
  {
    List(str)
  }
  else
  {
    StringFct.substring(str, 1, pos - 1) :: 
    split_string_omit(StringFct.substring(str, 1 + pos, str.length), where)
  }
}

 def split_string_into_lines(str : String) : List[String] = 
    split_string_omit_at(str, "\n")

 //  splits str at c, dropping the separators and empty pieces

def  divide_string_omit(str: String, c: Char): List[String] = {
    // Unlike divide_string, this skips each separator and drops empty pieces. For example, "  a  b
    // " with ' ' gives ["a", "b"], and an empty input gives [].
    var pos = 0
    var nextpos = str.indexOf(c)
    var resli: List[String] = Nil
    while (nextpos != -1) {
      if (nextpos != pos)
      resli = str.substring(pos, nextpos) :: resli
      pos = nextpos + 1
      nextpos = str.indexOf(c, pos)
    }
    if (pos != str.length)    
      resli = str.substring(pos) :: resli
    return resli.reverse
  }

  def  divide_string_into_lines(str: String): List[String] = 
  {
    // getLines strips the line terminators, so the result holds line contents without trailing
    // newlines.
    Source.fromString(str).getLines.toList
}

  def divide_line_into_tokens(str: String): List[String] =
  {
    // Splits on spaces first, then splits each piece on tabs. The final filter removes any empty
    // strings, so runs of mixed whitespace produce no empty tokens.
    val res1 = divide_string_omit(str, ' ')
    val res2 = Primitive.FlatMap((s: String) => divide_string_omit(s, '\t'), res1)
    res2.filterNot(_.isEmpty)
  }

  def number_of_lines(str : String) : Int =
  {
    // Starts at 1, so "" counts as one line and a trailing newline adds an empty last line.
    var cnt = 1
    for (i <- 0 until str.length) 
       if (str(i) == '\n') cnt = cnt + 1
    return cnt
  }

  def junk_spaces(str : String) : String =
    // This is a single non-overlapping pass, so runs are only halved. For example, four spaces
    // become two.
    str.replace("  ", " ")

  // The argument order is (target, replacement, subject): occurrences of str1 inside str3 are
  // replaced by str2.
  def replace_stringx(str1 : String, str2: String, str3: String): String = 
      str3.replace(str1,str2)

  def int_To_char(n: Int): String =
  {
    // The cast keeps only the low 16 bits of n.
    n.asInstanceOf[Char].toString
  }

  def char_To_int(c : String) : Int =
  {
    // Reads the code of the first character only. An empty string throws.
    c(0).toInt
  }

  def string_to_int(str: String): Int = {
    return str.toInt
}

  val no_backslash_list = List("and", "or", "not", "all", "ex", "|-", "->", "<->", " \\< ", " \\> ")

  // Returns a backslash only when the entry sits between delimiter characters on both sides and is
  // not one of no_backslash_list's words. Otherwise it returns "".
  def backslash_or_empty(entry : String, prevchar: Char, nextchar: Char): String =
  {
     if ((entry == " \\< ") || (entry == " \\> "))
        ""
     else if (!(StringFct.charmember(prevchar, " ()\\,;[]")))
        ""
     else if (!(StringFct.charmember(nextchar, " ()\\,;[]")))
        ""
     else if (no_backslash_list contains entry)
        ""
     else "\\"
  }

  def maybe_a_number(str : String) : Boolean =
  {
    // Reads str(0), so an empty string throws. The result is true for a leading digit, or for '+',
    // '-' or '.' followed by a digit. For example, "-5" gives true, while "-" and "x1" give false.
    val fchar = str(0)
    return (StringFct.charmember(fchar, "0123456789") ||
            (StringFct.charmember(fchar, "+-.") && str.length != 1 &&
             StringFct.charmember(str(1), "0123456789")))
  }

  // for hexcharacters
  def hexstring_To_inth(pos : Int, s: String, multi: Long): Long =
  {
    // pos is the count of digits still to read, taken from the right, and multi is the place value
    // of digit pos. For example, "1f" gives 15*1 + 1*16 = 31.
    if (0 == pos) 0
    else
      multi * hexval2int(s.substring(pos - 1,pos)) + hexstring_To_inth(pos - 1, s, 16 * multi)

  }

  def hexval2int(s: String) : Int =
    // Lowercase digits are looked up first. Uppercase A to F are offset by 9 so that they come
    // after the decimal digits in value.
    orl(posfail(s, List("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")) - 1,
        posfail(s, List("A", "B", "C", "D" , "E", "F")) + 9)

  def hexstring_To_int(s: String) : Int =
  {
    // len is the number of hex digits after the two-character prefix. A string of two characters
    // or fewer goes to fail.
    val len = s.length - 2
    if (len <= 0) fail
    if ((s(0) != '0') && ((s(1) == 'x') || (s(1) == 'X'))) fail
    val i = hexstring_To_inth(len, s.substring(2), 1)
    i.asInstanceOf[Int]
  }
  def hexstring_To_boundedint(s: String): Int =
  {
    val len = s.length - 2
    if (len <= 0) fail
    if ((s(0) != '0') && ((s(1) == 'x') || (s(1) == 'X'))) fail
    val i = hexstring_To_inth(len, s.substring(2), 1)
    // Values at or above 2^31 are wrapped into the negative Int range by subtracting 2^32. For
    // example, "0xffffffff" gives 4294967295 - 4294967296 = -1.
    if (i < 2147483648L)
       i.asInstanceOf[Int]
    else (i - 4294967296L).asInstanceOf[Int]
  }

  // Parses a space-separated sequence of double-quoted strings, working from the end. For example,
  // "\"a\" \"b\"" gives ["a", "b"]. Any malformed layout yields Nil, as does an empty input.
  def stringsstring_to_stringlist(str0: String) : List[String] =
  {
   var str = str0
   var strlist : List[String] = Nil
   var len = str0.length
   var startpos = 0
   while (!str.equals(""))
   {
     if (len < 2) return Nil
     // The search finds the nearest quote before the closing one, so quoted items cannot contain
     // quotes.
     startpos = str.lastIndexOf('\"', len - 2)
     // The piece must end in a quote. Its opening quote must be at index 0 or follow a space, and
     // it may not sit at index 1.
     if (startpos == -1 || str(len - 1) != '\"' || startpos == 1 || startpos + 1 >= len 
            || (startpos != 0 && str(startpos - 1) != ' ')) return Nil else ()
     strlist = str.substring(startpos + 1, len - 1) :: strlist
     // The separating space before the opening quote is dropped, and len is set to the length of
     // what remains.
     str = if (startpos == 0) "" else str.substring(0, startpos - 1)
     len = startpos - 1
   }
   return strlist
  }

}
