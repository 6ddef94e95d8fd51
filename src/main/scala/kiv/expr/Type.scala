/*
 * Models types as a sealed hierarchy of TyOv type variables and TyAp applications of a TyCo to
 * argument types. Function types are TyAp with the function constructor, whose last argument is
 * the result, and tuples use the tuple symbol. The companion object builds types through
 * GlobalSig's real_type, real_funtype or real_tyov. It looks up declared constructors in the
 * current signature and raises Typeerror on undeclared symbols or wrong arity. The base class
 * gives throwing defaults that TyOv or TyAp override, plus printing and conversion to parser
 * pre-types.
 */
package kiv.expr
import kiv.util.{Primitive, KivType,Typeerror,LazyHashCode}
import kiv.util.ScalaExtensions.ListExtensions
import kiv.printer.{Prepobj, Prepenv}
import kiv.printer.Prettyprint
import kiv.signature.{Sigentry, GlobalSig, CurrentsigType}
import Primitive._
import kiv.parser.{PreTyOv, PreTyAp, PreType, PreSysTyOv, Location}
import kiv.latex.LatexSpecificationType
import kiv.spec.{MorphismFctType, ApplyMappingType, ApplyMorphismType}
import kiv.proofreuse.MakePolymorphicType
import kiv.instantiation.UnifyType

/**Navigation: [[TyCo]], [[TyOv]], [[TyAp]]; generation/lookup: Type.
 * @see TypeSubstType*/

import scala.collection.mutable

object Type{
  /**
   * Returns None when every element is a TyOv and none repeats, an empty list included. Otherwise
   * the non-local return yields the first offender: the first non-variable, or the second
   * occurrence of a variable. For ['a, 'b, 'a] the result is Some('a).
   */
  def distincttypevarsp(tyli:List[Type]) : Option[Type] = {
  val tyset = new mutable.HashSet[TyOv]()
  for(ov <- tyli) ov match {
    case tyov:TyOv => if(tyset contains tyov) return Some(tyov) else tyset += tyov
    case nontyov => return Some(nontyov)
  }
  None
}
  /**
   * The list must be non-empty because head is taken; elements are joined with ", ".
   */
  def pp_typelist(tyli:List[Type]) = tyli.tail.foldLeft(tyli.head.pp_type)((x : String, y : Type) => x + ", " + y.pp_type)

  def pp_basictypelist (tyli:List[Type]) = tyli.tail.foldLeft(tyli.head.pp_basictype) ((x : String, y : Type) => x + ", " + y.pp_basictype) 

  /**
   * Rejects the built-in function and tuple symbols. Returns the signature's own stored entry
   * equal (===) to the arity-zero constructor, not the fresh one.
   */
  def mksort(sym : Symbol) : TyCo =
    if(sym eq GlobalSig.funtycosym) throw Typeerror("Cannot use built-in type constructor for functions as a sort")
    else if(sym eq GlobalSig.tuptycosym) throw Typeerror("Cannot use built-in type constructor for tuples as a sort")
    else{
      val rawsort = TyCo(sym, 0)
      val entries = GlobalSig.current_sig_entries(sym)
      val soentry = entries find (_ === rawsort) 
      if(soentry.isDefined) soentry.get.asInstanceOf[TyCo]
      else throw Typeerror(Prettyprint.lformat("TyCo ~A not declared in the signature", sym))
    }
  def mktyco(sym : Symbol, arity : Int) : TyCo = {
    // A match needs the same symbol by reference and exactly this arity, so a constructor declared
    // under the symbol with another arity still fails.
    val tycoentries = GlobalSig.current_sig_entries(sym).filterType[TyCo] 
    val opttyco = tycoentries.find(x => (x.tycosym eq sym) && x.tycoarity == arity)
    if(opttyco.isEmpty) throw Typeerror(List(Prettyprint.lformat("TyCo ~A with arity ~A not declared in the signature", sym, arity)))
    else opttyco.get
  }

  /** Builds a type constructor and registers it with the cached entries of GlobalSig. */
  def mkrawtyco(tycosym : Symbol, tycoarity : Int) : TyCo = 
    GlobalSig.add_cached_entry(TyCo(tycosym,tycoarity))

  /**
   * The result type is appended as the last argument, so [int, bool] and nat give TyAp(FunTyCo,
   * [int, bool, nat]).
   */
  def mkfuntype(typelist : List[Type], typ : Type) =
    if(typelist.isEmpty) throw Typeerror(List("empty argument list in mkfuntype"))
    else GlobalSig.real_funtype(TyAp(GlobalSig.FunTyCo, typelist :+ typ))      

  /**
   * The function constructor skips the arity check, refusing only an empty list. Every other
   * constructor needs exactly tycoarity arguments.
   */
  def mktyap(tyco: TyCo, typelist : List[Type],location:Option[Location]=None) : Type =
    if(tyco eq GlobalSig.FunTyCo){
      if(typelist.isEmpty) throw Typeerror(List("Functions without arguments not supported"),location)
      GlobalSig.real_funtype(TyAp(tyco, typelist))
    }
    else {
      if(typelist.length != tyco.tycoarity) 
        throw Typeerror(List("Type arguments " + Prettyprint.xpp(typelist) + " are not the right number for type constructor " +
          tyco.tycosym),location)
      GlobalSig.real_type(TyAp(tyco, typelist))
    }
  /**
   * A single type comes back unwrapped, so no one-element tuple is ever built here; mktuptype
   * refuses that case instead.
   */
  def mktupty(typelist : List[Type]) : Type = {
    if(typelist.isEmpty) throw Typeerror(List("Empty tupletype not supported"))
    else if(typelist.tail.isEmpty) typelist.head
    else mktyap(GlobalSig.mktuptyco(typelist.length),typelist,None)
  }
  def mktuptype(typelist : List[Type],location:Option[Location]=None) : Type = typelist.length match {
    case 0 => throw Typeerror(List("Empty tuple not supported"),location)
    case 1 => throw Typeerror(List("One-element tuple not supported"),location)
    case len => mktyap(GlobalSig.mktuptyco(len),typelist,None)
  }
  def mktyov(tyovsym : Symbol) : TyOv = 
    GlobalSig.real_tyov(TyOv(tyovsym)).asInstanceOf[TyOv]

}

/** Navigation: TyCo, TyOv, TyAp */
sealed abstract class Type extends KivType with LatexSpecificationType with VariablesType with MorphismFctType
    with ApplyMappingType with ApplyMorphismType with AcmatchType with CurrentsigType with TypeSubstType
    with MakePolymorphicType with LazyHashCode with UnifyType {

  /**
   * Follows curried results to the first non-function type, e.g. int -> (bool -> nat) gives nat.
   */
  def tarsort_type : Type = if(funtypep) typ.tarsort_type else this

  /** Optional function attached to the type, set by setNumfun. */
  var optnumfun : Option[List[Expr] => Expr] = None
  def setNumfun(fun : List[Expr] => Expr) = {optnumfun = Some(fun); this}

  /** Generate a string representation of the type. */
  def pp_type : String =
    // Function arguments use pp_basictype so a function-typed argument is parenthesized; e.g. (int
    // -> bool), nat -> nat.
    if(tyovp) "'" + typevarsym.name
    else if(tupletypep) {
      val tys = Type.pp_typelist(typeargs)
      s"($tys)"
    }
    else if(funtypep)
        Type.pp_basictypelist(typelist) + " -> " + typ.pp_type
    else if(typeargs eq Nil) tyco.sortsym.name
    else tyco.tycosym.name + "(" + Type.pp_typelist(typeargs) + ")" 

  /**
   * Unlike pp_type it parenthesizes a function type itself, for use in argument position.
   */
  def pp_basictype =
    if(tyovp) "'" + typevarsym.name
    else if(tupletypep) {
      val tys = Type.pp_typelist(typeargs)
      s"($tys)"
    }
    else if(funtypep)
        "(" + Type.pp_typelist(typelist) + " -> " + typ.pp_type + ")"
    else if(typeargs eq Nil) tyco.sortsym.name
    else tyco.tycosym.name + "(" + Type.pp_typelist(typeargs) + ")"

  /** Casts Type to a sort. Partial, throws exception if not a sort. */
  def toSort : TyCo =
    // Only an application of an arity-zero constructor qualifies; type variables and applications
    // with arguments throw.
    if(tyapp && tyco.tycoarity == 0) tyco
    else throw Typeerror(List("type " + Prettyprint.xpp(this) +" is no sort."))
  /** Context-insensitive (fast) identifier form of the type, without quotes. */ 
  def pptyid:String
  /** A context-insensitive (fast) version of pretty print. */
  def ppty0:String
  /** Pretty print; function types are parenthesized. */
  def ppty:String
  override def toString = "Type(" + ppty0 + ")"
  def tyapp = false
  def tyovp = false
  def sortp = false
  def polysortp = false
  /**
   * These defaults throw unless TyOv or TyAp overrides them, so callers test tyovp, tyapp or
   * funtypep first.
   */
  def polysortvars: List[TyOv] = throw Typeerror(List(simpleClassName + ".polysortvars undefined"))
  def funtypep = false
  def tupletypep = false
  /** Operations on function types. */
  def typelist : List[Type] = throw Typeerror(List(simpleClassName + ".typelist undefined"))
  def typeargs : List[Type] = throw Typeerror(List(simpleClassName + ".typeargs undefined"))
  def typ : Type = throw Typeerror(List(simpleClassName + ".typ undefined"))
  def tyco : TyCo = throw Typeerror(List(simpleClassName + ".tyco undefined")) 
  def typevarsym : Symbol = throw Typeerror(List(simpleClassName + ".typevarsym undefined"))
  def typevars : List[TyOv] 
  /**
   * The outer constructor is put first after being removed from the arguments' result, unless it
   * is predefined; e.g. list(nat) gives list then nat, and a type variable gives nothing.
   */
  def sorts_of_type: List[TyCo] = this match {
      case typ:TyAp => detunionmap_eq((x: Type) => x.sorts_of_type, typ.typeargs) match {
          case sos if typ.tyco.predeftycop => sos
          case sos => typ.tyco :: remove(typ.tyco, sos)
        }
      case _:TyOv => List()
    }
  lazy val vars_of_type: List[TyOv] = this match {
    case typ:TyAp => detunionmap_eq((x: Type) => x.vars_of_type, typ.typeargs)  
    case typ:TyOv => List(typ)
  }

  /**
   * Keeps the curried argument lists but replaces the innermost result with bool: int -> nat
   * becomes int -> bool, and a non-function type becomes bool.
   */
  def todomaintype : Type = 
    if(funtypep) Type.mkfuntype(typelist,typ.todomaintype)
    else GlobalSig.bool_type

  def typetopretype : PreType
  def typetopresystype(tyovmap : Map[TyOv,PreSysTyOv]) : PreType
  /**
   * Counts curried levels: int -> (bool -> nat) has rank 2, a non-function type 0.
   */
  def rank : Int = if(funtypep) 1 + typ.rank else 0
  /**
   * Adds up the arguments over curried levels, so (a, b) -> (c -> d) gives 3. The innermost result
   * may be any non-function type and adds nothing.
   */
  def argno : Int = if(!funtypep) 0 else typelist.length + typ.argno 
  /** The argument type lists of the curried levels and the final result type. */
  def split_type : (List[List[Type]], Type) =
    // For (a, b) -> (c -> d) this gives ([[a, b], [c]], d).
    if(funtypep) { val (tylis, res) = typ.split_type; (typelist :: tylis, res) } else (Nil, this)
 }

/** TyOv - sort variables (e.g. alpha) aka type variable */
@SerialVersionUID(123L)
case class TyOv(override val typevarsym:Symbol) extends Type with Sigentry {
  def entrysym = typevarsym
  def ppty = 
    // A name already starting with a quote is reported on standard error and printed unchanged, so
    // no second quote is added.
    if(typevarsym.name(0) == '\'') {System.err.println("Illegal typevarsym starting with quote");typevarsym.name}
    else "'" + typevarsym.name
  def ppty0 = 
    if(typevarsym.name(0) == '\'') {System.err.println("Illegal typevarsym starting with quote");typevarsym.name}
    else "'" + typevarsym.name
  /**
   * Upper-case name with no quote, so it can sit inside identifiers built by TyAp.pptyid.
   */
  def pptyid = typevarsym.name.toUpperCase 
  override def tyovp = true
  override def prep(container: Any, pos: Int, pe: Prepenv) = {
    if(typevarsym.name(0) == '\'') {System.err.println("Illegal typevarsym starting with quote");}
    pe.prep_string_full("'"+typevarsym.name, 0)
  }
  override def typetopretype : PreType = PreTyOv(this.typevarsym)
  /**
   * Variables absent from the map fall back to a plain PreTyOv of the same symbol.
   */
  def typetopresystype(tyovmap : Map[TyOv,PreSysTyOv]) : PreType = tyovmap.getOrElse(this,PreTyOv(typevarsym))
  def typevars = List(this)
}

/** Application of a type constructor to its type arguments; for function types the last argument is the result type. */
@SerialVersionUID(123L)
case class TyAp(override val tyco: TyCo, override val typeargs: List[Type]) extends Type {
  override def tyapp = true
  override def prep(container: Any, pos: Int, pe: Prepenv)  : Prepobj = this match {
    case Sorttype(so) => pe.prep_sort(container, pos, so)
    case Funtype(_, _) => pe.prep_funtype(container, pos, this)
    case _ => pe.prep_tyap(container, pos, this)
  }
  def ppty0 =
    // Arguments and result print with ppty, so function-typed ones get parentheses, e.g.
    // int,(nat->nat)->bool. At least one argument besides the result is needed, since init's head
    // is taken.
    if(tyco eq GlobalSig.FunTyCo) {
      val argtys = typeargs.init
      val ppargs = argtys.tail.foldLeft(argtys.head.ppty)(_ + "," + _.ppty)
      ppargs + "->" + typeargs.last.ppty
    }
    else if(tyco.tycosym eq GlobalSig.tuptycosym)
      "(" + typeargs.tail.foldLeft(typeargs.head.ppty)(_ + "," + _.ppty) + ")"
    else if(typeargs.isEmpty) tyco.tycosym.name 
    else typeargs.tail.foldLeft(tyco.tycosym.name + "(" + typeargs.head.ppty0)(_ + "," + _.ppty0) + ")"
  def ppty = 
    if(tyco eq GlobalSig.FunTyCo) "(" + ppty0 + ")" 
    else ppty0
  lazy val pptyid = 
    // list(nat) becomes list__NAT__, and int -> 'a becomes fn__int_A__.
    if(tyco eq GlobalSig.FunTyCo) "fn__" + typeargs.map(_.pptyid).mkString("_") + "__" else
    if(typeargs.isEmpty) tyco.tycosym.name
    else tyco.tycosym.name + "__" + typeargs.map(_.pptyid).mkString("_") + "__"
  override def sortp = typeargs eq Nil 
  /** True if the type arguments are distinct type variables; never for function or tuple types. */
  override lazy val polysortp:Boolean = !funtypep && !tupletypep && Type.distincttypevarsp(typeargs).isEmpty
  override def polysortvars = 
    // The cast holds because polysortp has already checked that every argument is a distinct TyOv.
    if(polysortp) typeargs.asInstanceOf[List[TyOv]]
    else throw Typeerror("polysortvars not defined for "+ this.ppty0) 
  override def funtypep = tyco eq GlobalSig.FunTyCo 
  override def tupletypep = tyco.tycosym eq GlobalSig.tuptycosym 
  /**
   * For a function type the init/last split is computed once; other applications throw like the
   * base defaults.
   */
  override lazy val typelist = if(funtypep) typeargs.init else throw Typeerror(List(simpleClassName + ".typelist undefined")) 
  override lazy val typ = if(funtypep) typeargs.last else throw Typeerror(List(simpleClassName + ".typ undefined")) 
  override def typetopretype : PreType = PreTyAp(tyco.tycotopretyco, typeargs.map(_.typetopretype))
  def typetopresystype(tyovmap : Map[TyOv,PreSysTyOv]) : PreType = 
    PreTyAp(tyco.tycotopretyco, typeargs.map(_.typetopresystype(tyovmap)))
  lazy val typevars:List[TyOv] = detunionmap_eq((t: Type) => t.typevars, typeargs)
}
