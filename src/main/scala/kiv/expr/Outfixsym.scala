/*
 * Pairs each closing bracket character with the opening string at the same index.
 */
package kiv.expr

import kiv.util._

object Outfixsym
{   
 val outfixchars = List('}',']','\u230b','\u2309','\u27e7','\u231d','\u27e9','\u298a','\u27eb')
 val openstrings = List("{","[","\u230a","\u2308","\u27e6","\u231c","\u27e8","\u2989","\u27ea")

 def outfixsymp(sym:Symbol) = outfixchars.contains(sym.name(0)) 

 
 def openbracket(sym:Symbol,mode:Int) : String =
 {  val ix = outfixchars.indexOf(sym.name(0))
    val openbrackPre = openstrings(ix)
    // In mode 0, brackets past index 1 become ASCII plus a space.
    if(mode==0 && ix>1) KivFont.convertToPureAscii(openbrackPre) + " " else openbrackPre
 }
 
 def openbracketstr(str:String) : String = 
 {  val ix = outfixchars.indexOf(str(0)) 
    // Unknown first characters yield "".
    if (ix == -1) "" else openstrings(ix)
 } 
}
