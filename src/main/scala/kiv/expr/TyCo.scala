/*
 * Represents a type constructor symbol with its arity, usable as a signature entry and as the head
 * of type applications. Arity-zero constructors are sorts, and toType wraps one in an application
 * with no arguments. toPolysort applies a constructor to fresh distinct type variables.
 * tycotopretyco maps it back to parser form.
 */
package kiv.expr
import kiv.util.{KivType,Typeerror}
import kiv.printer.Prepenv
import kiv.signature.{Sigentry, GlobalSig}
import kiv.parser.{PreTyCo, PreType}

@SerialVersionUID(123L)
case class TyCo(tycosym : Symbol, tycoarity : Int) extends KivType with Sigentry {
  def entrysym = tycosym
  def sortsym = tycosym
  def sortstring : String = sortsym.name
  def tuptycop = tycosym eq GlobalSig.tuptycosym
  /**
   * Predefined means exactly the registered function constructor, compared by reference, or any
   * constructor carrying the tuple symbol whatever its arity; sorts_of_type leaves such
   * constructors out.
   */
  override def predeftycop = (this eq GlobalSig.FunTyCo) || (tycosym eq GlobalSig.tuptycosym) 
  override def prep(container:Any, pos : Int, pe : Prepenv) = pe.prep_sort(container, pos, this)
  def toType : Type =
    if(tycoarity == 0) Type.mktyap(this,Nil,None)
    else throw Typeerror(List("Cannot form sort from type constructor " + tycosym))
  /** Forms a polymorphic sort: the type constructor applied to distinct type variables,
   * the predefined ones up to arity 3, single letters a, b, ... for larger arities below 26. */
  def toPolysort : Type = 
    if(tycoarity == 0) Type.mktyap(this,Nil)
    else if(tycoarity == 1) Type.mktyap(this,List(GlobalSig.typevara))
    else if(tycoarity == 2) Type.mktyap(this,List(GlobalSig.typevara,GlobalSig.typevarb))
    else if(tycoarity == 3) Type.mktyap(this,List(GlobalSig.typevara,GlobalSig.typevarb,GlobalSig.typevarc))
    else if(tycoarity < 26){
      val res1 = for(i <- (0 until tycoarity)) yield 
        GlobalSig.real_tyov(TyOv(Symbol((i + 97).toChar.toString)))
      Type.mktyap(this,res1.toList)
     } 
    else throw Typeerror(List("Cannot form polysort from type constructor " + tycosym))

  def tycotopretyco : PreTyCo = if(this eq GlobalSig.FunTyCo) PreType.PreFunTyCo else PreTyCo(tycosym,tycoarity)
}
