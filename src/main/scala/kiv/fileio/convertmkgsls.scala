/*
 * Converts stored project files by loading each one through replacement builder functions, saving
 * the result, and loading it back to check that the round trip gives an equal object. main
 * registers the mkls/mkgs renaming builder with Load, then convertrec walks the directory tree and
 * hands each accepted file to convertfile. Each builder is a pair of a field count and a function
 * that turns the loaded field array into an Op, Ap, TyCo, Xov, Proc or type variable, renaming or
 * rewriting it along the way. The shared flags convertingload and doconvert decide whether
 * renaming applies during a load and whether results overwrite the source or are only reported.
 */
package kiv.fileio
import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.prog._
import kiv.util._
import kiv.util.MoreStringFct.string_ends_with
import kiv.util.StringFct.trim_final_digits
import kiv.util.ScalaExtensions.ListExtensions
import kiv.project._
import kiv.signature._
import kiv.printer.Prettyprint.xpp


/**
 * All members live in one object, so vals such as real_type and convtorealop are created and
 * cached in GlobalSig when the object is first initialised.
 */
object convertmkgsls {

   /**
    * Read by the renaming builders; convertfile clears it while reloading a saved file so already
    * converted names are not renamed twice, and restores it afterwards even when that reload
    * throws.
    */
   var convertingload = true

   def main(args : Array[String]) : Unit =
   {
     // Set before any load so convertmkgsls returns the new names and convertfile overwrites the
     // source files instead of the scratch file.
     doconvert = true
     // Registers convertmkgsls in Load's conversion table under the Op class name; none of the
     // other builders here is registered by main.
     Load.convtable.put("kiv.expr.Op",convertmkgsls)
     Load.convertpop = true
     // A depth of 10 lets the walk descend ten directory levels below the root.
     convertrec(project_to_convert,10)
     System.out.println("Finished successfully")
   }

   // sort renamings (old name, new name)
   val convertsorts = List[(String,String)]()

   /**
    * Type-variable renamings (old name, new name); empty as given, so convertTyOv keeps every
    * name.
    */
   val converttyovs = List[(String,String)]()

   // Test function which determines if a specific instance can be converted.
   def notypetest (ty : Type) : Boolean = true

   /**
    * Operator renamings (old name, new name, type test); only the first entry with a matching old
    * name is consulted, and its test decides.
    */
   val convertops = List[(String,String,Type=>Boolean)]()

   // mode test accepting every procedure type
   def nomodetest (mo : ProcType) : Boolean = true

   /**
    * Procedure renamings whose test receives the procedure type; empty as given, so convertProc
    * keeps every name.
    */
   val convertprocs = List[(String,String,ProcType=>Boolean)]()

   /**
    * Variable renamings keyed by the name without its trailing digits; those digits are appended
    * again to the new name.
    */
   val convertxovs = List[(String,String,Type=>Boolean)]()

   /**
    * When false, convertmkgsls only reports what it would rename, and convertfile saves to the
    * scratch file instead of the source.
    */
   var doconvert = false

   val project_to_convert = "/home/kiv/v10/projects/tl/CASE-STUDIES/FLIT"
   /**
    * Save target in a dry run, so source files stay untouched when doconvert is false.
    */
   val dummyfile = "/home/jdoe/mp"

   /* rename mkls and mkgs to mk<prefix>ls and mk<prefix>gs, taken from the name of the result sort */
   def convertmkgsls : (Int, Array[AnyRef]=>AnyRef) = (4, {fields =>
     // The four fields are read in Op's order: symbol, type, priority and optional domain.
     val opsym0=fields(0).asInstanceOf[Symbol]
     val ty=fields(1).asInstanceOf[Type]
     val prio=fields(2).asInstanceOf[Int]
     val optdom=fields(3).asInstanceOf[Option[Expr]]

     val opsym =
       // Applies only to a function type whose result is a zero-arity sort; e.g. mkls : A →
       // CounterLState becomes mkCounterls, since dropRight(6) strips the six characters of
       // LState. A result sort not ending in LState keeps mkls.
       if (convertingload && ty.funtypep && ty.typ.tyapp && ty.typ.tyco.tycoarity==0 && opsym0.name=="mkls")
         { val restyname = ty.typ.tyco.tycosym.name
           if (string_ends_with(restyname,"LState")) Symbol("mk"+restyname.dropRight(6)+"ls") else opsym0
         }
       else if (convertingload && ty.funtypep && ty.typ.tyapp && ty.typ.tyco.tycoarity==0 && opsym0.name=="mkgs")
         { val restyname = ty.typ.tyco.tycosym.name
           if (string_ends_with(restyname,"GState")) Symbol("mk"+restyname.dropRight(6)+"gs") else opsym0
         }
       else opsym0

     // The message is printed in both modes, but the returned Op carries the new symbol only when
     // doconvert is set.
     if (!(opsym==opsym0)) if (doconvert) System.out.println("Converted "+opsym0+":"+xpp(ty)+" to "+opsym)
      else System.out.println("Would convert "+opsym0+":"+xpp(ty)+" to "+opsym)
     Op(if (doconvert) opsym else opsym0 ,ty,prio,optdom)
   })

   // list operators and their method-style replacements
   val rotateMap = Map[String,String]("pos" -> ".indexOf", "sublist" -> ".sublist",
     "firstn" -> ".take", "lastn" -> ".takeRight", "restn" -> ".drop", "butlastn" -> ".dropRight")
   val rotatedops = rotateMap.values.toList

   // operator renamings
   val renameMap = Map[String,String]("filter" -> "intersect", "count" -> ".count",
     "rmdup" -> ".distinct", "map" -> ".map")

   /**
    * True only for an instantiated operator whose raw operator is an Op with exactly this symbol
    * name; variables and other applications yield false.
    */
   def instopwithnamep(e : Expr, str : String) : Boolean =
     e.instopp && e.rawop.opp && e.rawop.opsym.name==str

   // Rewrite a list expression entirely in estream, or None if that is not possible (not a list)
   def convertestream(middlearg0 : Expr) : Option[Expr] =
   {
     // Matches the curried shape (! args)(stream): extargs are the inner application's arguments
     // and actionstream the single outer argument; any other shape goes straight to convertstream.
     if (middlearg0.app && middlearg0.termlist.length == 1 &&
         middlearg0.fct.app && middlearg0.termlist.length == 1 && instopwithnamep(middlearg0.fct.fct,"!"))
     { val extargs = middlearg0.fct.termlist
       val actionstream = middlearg0.termlist(0)

       val remtauops = GlobalSig.all_sig_entries(Symbol("!")).filterType[Op]
       // Keeps only the ! whose type is curried twice and ends in a list sort; zero or several
       // such entries abort the conversion with a Fileerror.
       val remtauopli = remtauops.filter(op => op.typ.funtypep &&
         op.typ.typ.funtypep && op.typ.typ.typ.tyapp && op.typ.typ.typ.tyco.tycosym.name=="list")
       if (remtauopli.length!=1) throw new Fileerror(List("could not find remtau (!) for lists in signature"))
       val remtauop = remtauopli.head

       val optactionlist = convertstream(actionstream)
       // A converted stream that is not list-typed, such as an unwrapped function-typed argument,
       // gives None rather than a partial rewrite.
       if (optactionlist.isDefined && optactionlist.get.typ.tyapp && optactionlist.get.typ.tyco.tycosym.name=="list")
       {
          Some(mkap(mkopap(remtauop,extargs),List(optactionlist.get)))
       }
       else None
     }
     else
       convertstream(middlearg0)
   }

   // Rewrite a list expression entirely as stream, or None if that is not possible (not a list)
   def convertstream(middlearg0 : Expr) : Option[Expr] =
   {
     // Three shapes are recognised: a one-argument wrapper whose argument is returned unwrapped
     // without any type check, the empty constant [], and a binary + of two convertible operands;
     // anything else yields None.
     if (middlearg0.app && middlearg0.termlist.length == 1 && instopwithnamep(middlearg0.fct,"\u231D"))
     {
       Some(middlearg0.termlist(0))
     }
     else if (instopwithnamep(middlearg0,"[]"))
     {
       val emptyops = GlobalSig.all_sig_entries(Symbol("[]")).filterType[Op]
       val emptyopli = emptyops.filter(op => op.typ.tyapp && op.typ.tyco.tycosym.name=="list")
       if (emptyopli.length!=1) throw new Fileerror(List("could not find empty list in signature"))
       val emptyop = emptyopli.head
       val listtyco = emptyop.typ.tyco
       // The empty list keeps the type arguments of the original constant, so an empty stream of
       // elements T becomes an empty list of T.
       val streamtype = Type.mktyap(listtyco,middlearg0.typ.typeargs)
       Some(InstOp(emptyop,streamtype))
     }
     else if (middlearg0.app && middlearg0.termlist.length == 2 && instopwithnamep(middlearg0.fct,"+"))
     { val optarg1 = convertstream(middlearg0.termlist(0))
       val optarg2 = convertstream(middlearg0.termlist(1))
       if (optarg1.isDefined && optarg2.isDefined)
       { val arg1 = optarg1.get
         val arg2 = optarg2.get
         // Both operands must come out list-typed; a wrapped list plus [] becomes a list append,
         // while a function-typed operand makes the whole sum unconvertible.
         if (arg1.typ.tyapp && arg1.typ.tyco.tycosym.name=="list" && arg2.typ.tyapp && arg2.typ.tyco.tycosym.name=="list")
         { val appendopli = GlobalSig.all_sig_entries(Symbol("+")).filterType[Op].filter(op =>
             op.typ.funtypep && op.typ.typeargs.forall(ty => ty.tyapp && ty.tyco.tycosym.name=="list"))
           if (appendopli.length!=1) throw new Fileerror(List("could not find append (+) for lists in signature"))
           val appendop = appendopli.head
           Some(mkopap(appendop, List(arg1,arg2)))
         }
         else None
       }
       else None
     }
     else {None}
   }

   def convertmove(fct0 : Expr, args0 : List[Expr]) : Expr =
   {
     // The move lookup happens before the middle argument is examined, so a missing move operator
     // throws even for applications that would be left unchanged.
     val moveopli =   GlobalSig.all_sig_entries(Symbol("move"))
     if (moveopli.length!=1 || !moveopli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find move in signature"))
     // fct0.termlist holds the curried leading arguments, which are reapplied to the new operator.
     val moveautap = mkopap(moveopli.head.asInstanceOf[Op], fct0.termlist)
     val firstarg = args0(0)
     val middlearg0 = args0(1)
     val lastarg = args0(2)
     val optmiddlearg = convertestream(middlearg0)

     // is the middle arg a list?
     if (optmiddlearg.nonEmpty)
     {
       // Only the middle argument is rewritten; the first and last arguments pass through as they
       // are.
       mkap(moveautap,List(firstarg,optmiddlearg.get,lastarg))
     }
     else
     {
       System.err.println("Could not convert "+xpp(fct0)+args0.map(x => xpp(x)).mkString("(",",",")"))
       // The unchanged application is rebuilt so loading still succeeds.
       Ap(fct0,args0)
     }

   }

   def converttrace(fct0 : Expr, args0 : List[Expr]) : Expr =
   {
     val optconvarg = convertestream(args0.head)
     if (optconvarg.nonEmpty)
     {
       val arg = optconvarg.get
       val tracestaropli =   GlobalSig.all_sig_entries(Symbol("trace*"))
       if (tracestaropli.length!=1 || !tracestaropli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find trace* in signature"))
       val tracestarop = tracestaropli.head.asInstanceOf[Op]

       val traceomegaopli =   GlobalSig.all_sig_entries(Symbol("trace\u03c9"))
       if (traceomegaopli.length!=1 || !traceomegaopli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find trace\u03c9 in signature"))
       val traceomegaop = traceomegaopli.head.asInstanceOf[Op]

       if (arg.typ.funtypep) mkap(mkopap(traceomegaop,fct0.termlist),List(arg))
       else if (arg.typ.tyapp && arg.typ.tyco.tycosym.name=="list" ) mkap(mkopap(tracestarop,fct0.termlist),List(arg))
       else
       { if (!(fct0.fct.rawop.opsym.name=="trace")) System.out.println("Not converting "+xpp(Ap(fct0,args0)))
         Ap(fct0,args0) }
     }
     else
     { if (!(fct0.fct.rawop.opsym.name=="trace")) System.out.println("Not converting "+xpp(Ap(fct0,args0)))
       Ap(fct0,args0) }
   }
   def convertfrag(fct0 : Expr, args0 : List[Expr]) : Expr =
   {// can both arguments be converted?
          // Both arguments go through convertstream, not convertestream, so a (! args)(stream)
          // argument is not recognised here.
          val optarg1 = convertstream(args0(0))
          val optarg2 = convertstream(args0(1))
          if (optarg1.isDefined && optarg2.isDefined)
            { val fragstaropli =   GlobalSig.all_sig_entries(Symbol("frag*"))
              if (fragstaropli.length != 1 || !fragstaropli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find frag* in signature"))
              val fragstarop = fragstaropli.head.asInstanceOf[Op]
              val fragomegaopli =   GlobalSig.all_sig_entries(Symbol("frag\u03c9"))
              if (fragomegaopli.length != 1 || !fragomegaopli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find frag\u03c9 in signature"))
              val fragomegaop = fragomegaopli.head.asInstanceOf[Op]
              // Mixed results, one list and one function, reach the last branch and leave the
              // application unchanged.
              val args = List(optarg1.get,optarg2.get)
              // all arguments converted to function type -> use frag\u03c9
              if (args.forall(x => x.typ.funtypep))
                mkap(mkopap(fragomegaop,fct0.termlist),args)
              // all arguments converted to list type -> use frag*
              else if (args.forall(arg => arg.typ.tyapp && arg.typ.tyco.tycosym.name=="list" ))
                mkap(mkopap(fragstarop,fct0.termlist),args)
              else
              { if (!(fct0.fct.rawop.opsym.name=="frag")) System.out.println("Not converting "+xpp(Ap(fct0,args0)))
                Ap(fct0,args0) }
            }
          //could not convert
     else
     { if (!(fct0.fct.rawop.opsym.name=="frag")) System.out.println("Not converting "+xpp(Ap(fct0,args0)))
       Ap(fct0,args0) }
   }

   def convertexec(fct0 : Expr, args0 : List[Expr]) : Expr =
   {// can both arguments be converted?
          val optarg1 = convertstream(args0(0))
          val optarg2 = convertstream(args0(1))
          if (optarg1.isDefined && optarg2.isDefined)
            { val execstaropli =   GlobalSig.all_sig_entries(Symbol("exec*"))
              if (execstaropli.length != 1 || !execstaropli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find exec* in signature"))
              val execstarop = execstaropli.head.asInstanceOf[Op]
              val execomegaopli =   GlobalSig.all_sig_entries(Symbol("exec\u03c9"))
              if (execomegaopli.length != 1 || !execomegaopli.head.isInstanceOf[Op]) throw new Fileerror(List("could not find exec\u03c9 in signature"))
              val execomegaop = execomegaopli.head.asInstanceOf[Op]
              val args = List(optarg1.get,optarg2.get)
              // all arguments converted to function type -> use exec\u03c9
              if (args.forall(x => x.typ.funtypep))
                mkap(mkopap(execomegaop,fct0.termlist),args)
              // all arguments converted to list type -> use exec*
              else if (args.forall(arg => arg.typ.tyapp && arg.typ.tyco.tycosym.name=="list" ))
                mkap(mkopap(execstarop,fct0.termlist),args)
              else
              { if (!(fct0.fct.rawop.opsym.name=="exec")) System.out.println("Not converting "+xpp(Ap(fct0,args0)))
                Ap(fct0,args0) }
            }
          //could not convert
          else
     { if (!(fct0.fct.rawop.opsym.name=="exec")) System.out.println("Not converting "+xpp(Ap(fct0,args0)))
     Ap(fct0,args0) }
   }

   /* convert an exec, frag, trace or move application */
   def convertFragExecMove : (Int, Array[AnyRef]=>AnyRef) = (2, {
     fields =>
       // The two fields are the function part and argument list of an Ap.
       val fct0=fields(0).asInstanceOf[Expr]
       val args0=fields(1).asInstanceOf[List[Expr]]
       val res0 = Ap(fct0,args0)
       // Only a curried application op(t)(args) with exactly one inner term qualifies; e.g.
       // exec(t)(a, b) is examined, while exec(a, b) comes back unchanged.
       val res = if (fct0.app && fct0.fct.instopp && fct0.fct.rawop.opp && fct0.termlist.length == 1)
     {
       val fctop = fct0.fct.rawop
       val fcttl = fct0.termlist
       // convert exec|frag|trace to their \u03c9 / * variants, moveold to move
       val optconvexec =
         // Name and argument count must both match: two arguments for exec and frag, one for
         // trace, three for moveold.
         if (args0.length == 2 && Seq("exec","exec\u03c9old","exec*old").contains(fctop.opsym.name))
           Some(convertexec(fct0,args0))
         else if (args0.length == 2 && Seq("frag","frag\u03c9old","frag*old").contains(fctop.opsym.name))
           Some(convertfrag(fct0,args0))
         else if (args0.length == 1 && Seq("trace","trace\u03c9old","trace*old").contains(fctop.opsym.name))
           Some(converttrace(fct0,args0))
         else None
       optconvexec match
       {
         case Some(e) => e
         case None =>
         if (args0.length == 3 && fctop.opsym.name=="moveold")
           convertmove(fct0,args0)
         else
           res0
       }
     }
     else
       res0
       if (res == res0) res0
       else
       { val zz = 1; res }
   })

   /* move the last argument type of a function type to the front */
   def lasttofirstargty(ty : Type) : Type = {
     // Example: (a, b, c) → r becomes (c, a, b) → r; a non-function type throws a Fileerror.
     if (!ty.funtypep) throw new Fileerror(List("Trying to convert illegal non-function type"))
     Type.mkfuntype(ty.typelist.last :: ty.typelist.init,ty.typ)
   }

   val real_type : Type = Type.mktyap(GlobalSig.add_cached_entry(new TyCo('real,0)),List())
   /**
    * Conversion from int to the real sort, used by convertInstOp to replace the real constants.
    */
   val convtorealop : Op = GlobalSig.add_cached_entry(new Op(Symbol(".r"),Type.mkfuntype(List(GlobalSig.int_type),real_type),1,None))
   /**
    * Builds the integer numeral num as an instantiated constant of the int type.
    */
   def makenum(num : Int) : InstOp = InstOp(mknumint(num,GlobalSig.int_type),GlobalSig.int_type)

   def convertTyOv : (Int, Array[AnyRef]=>AnyRef) = (1, {fields =>
     // The single field is the type variable's symbol; it is renamed only while convertingload is
     // set and an entry matches.
     val sosym0=fields(0).asInstanceOf[Symbol]

     val sosym = {
     val optsoreplso = if (convertingload) {
       converttyovs.find(_._1==sosym0.name)
     } else None

     if(optsoreplso.isEmpty) sosym0
     else Symbol(optsoreplso.get._2) }
     if (!(sosym==sosym0)) System.out.println("Converted "+sosym0+" to "+sosym)
     Type.mktyov(sosym)
   })

   def convertSort : (Int, Array[AnyRef]=>AnyRef) = (2, {fields =>
     val sosym0=fields(0).asInstanceOf[Symbol]
     // The second field is the constructor's arity, passed through unchanged.
     val ty=fields(1).asInstanceOf[Int]

     val sosym = {
     val optsoreplso = if (convertingload) {
       convertsorts.find(_._1==sosym0.name)
     } else None

     if(optsoreplso.isEmpty) sosym0
     else Symbol(optsoreplso.get._2) }
     if (!(sosym==sosym0)) System.out.println("Converted "+sosym0+" to "+sosym)
     TyCo(sosym,ty)
   })

   def convertAp : (Int, Array[AnyRef]=>AnyRef) = (2, {fields =>
     // Only a plain Op function with exactly three arguments and one of the three names is
     // rewritten, reversing the order so (a, b, c) becomes (c, b, a).
     val fct=fields(0).asInstanceOf[Expr]
     val args=fields(1).asInstanceOf[List[Expr]]

    /* reverse the three arguments of colsorted, srowsorted and scolsorted */
    if (convertingload&&fct.opp&&args.length==3&&fct.rawop.opsym.name == "colsorted")
    { System.out.println("Reordered colsorted")
      (mkopap(fct.rawop,List(args(2),args(1),args(0)))) }
    else
    if (convertingload&&fct.opp&&args.length==3&&fct.rawop.opsym.name == "srowsorted")
    { System.out.println("Reordered srowsorted")
      (mkopap(fct.rawop,List(args(2),args(1),args(0)))) }
    else
    // scolsorted is reported on the error stream instead of standard output, but reordered the
    // same way.
    if (convertingload&&fct.opp&&args.length==3&&fct.rawop.opsym.name == "scolsorted")
    { System.err.println("Found scolsorted")
      (mkopap(fct.rawop,List(args(2),args(1),args(0)))) }
    else
     // Every other application, and every application while convertingload is off, is rebuilt as
     // it was.
     Ap(fct,args)
   })

   def convertOp : (Int, Array[AnyRef]=>AnyRef) = (4, {fields =>
     val opsym0=fields(0).asInstanceOf[Symbol]
     val ty=fields(1).asInstanceOf[Type]
     val prio=fields(2).asInstanceOf[Int]
     val optdom=fields(3).asInstanceOf[Option[Expr]]

     // find returns the first entry with this old name, so if its test rejects ty the name stays
     // even when a later entry with the same name would accept it.
     val opsym = {
     val optopreplop = if (convertingload) {
       convertops.find(_._1==opsym0.name)
     } else None
     // test if convertop is ok with the type
     if(optopreplop.isEmpty || !optopreplop.get._3(ty)) opsym0
     else Symbol(optopreplop.get._2)}
     if (!(opsym==opsym0)) System.out.println("Converted "+opsym0+":"+xpp(ty)+" to "+opsym)
     Op(opsym,ty,prio,optdom)
   })

   def convertInstOp : (Int, Array[AnyRef]=>AnyRef) = (2, {fields =>
     // Only NumOps that are Op instances are checked for the real constant names.
     val op    = fields(0).asInstanceOf[NumOp]
     val ty =    fields(1).asInstanceOf[Type]

     // Convert the real constants 0r, 1r, 2r to the expressions .r(0), .r(1), .r(2)
     if (op.isInstanceOf[Op])
     {
       // The rewritten term drops the loaded type ty and takes the type of .r applied to an int
       // numeral.
       if (op.opsym.name=="0r") OpAp(convtorealop,List(makenum(0)))
       else if (op.opsym.name=="1r") OpAp(convtorealop,List(makenum(1)))
       else if (op.opsym.name=="2r") OpAp(convtorealop,List(makenum(2)))
       else InstOp(op, ty)
     }
     else InstOp(op,ty)
   })

   def convertXov : (Int, Array[AnyRef]=>AnyRef) = (3, {fields =>
     val sym0=fields(0).asInstanceOf[Symbol]
     // The name part returned by trim_final_digits is the lookup key and the rest of the name is
     // appended to the new name; e.g. key x for x12 with an accepting entry (x, y, test) gives
     // y12.
     val prefixstr = trim_final_digits(sym0.name)
     val ty=fields(1).asInstanceOf[Type]
     val flex=fields(2).asInstanceOf[Boolean]

     val sym = {
     val optxreplx = if (convertingload) {
       convertxovs.find(_._1==prefixstr)
     } else None
     if(optxreplx.isEmpty || !optxreplx.get._3(ty)) sym0
     else Symbol(optxreplx.get._2+sym0.name.drop(prefixstr.length)) }
     if (!(sym==sym0)) System.out.println("Converted "+sym0+":"+xpp(ty)+" to "+sym)
     Xov(sym,ty,flex)
   })

   def convertProc : (Int, Array[AnyRef]=>AnyRef) = (3, {fields =>
     val procsym0=fields(0).asInstanceOf[Symbol]
     // Procedures are matched on name, and the entry's test sees the procedure type rather than an
     // expression type.
     val md=fields(1).asInstanceOf[ProcType]
     val determp=fields(2).asInstanceOf[Boolean]

     val procsym = {
     val proctoreplproc = if (convertingload) {
       convertprocs.find(_._1==procsym0.name)
     } else None
     if(proctoreplproc.isEmpty || !proctoreplproc.get._3(md)) procsym0
     else Symbol(proctoreplproc.get._2) }
     if (!(procsym==procsym0)) System.out.println("Converted "+procsym0+":"+xpp(md)+" to "+procsym)
     Proc(procsym,md,determp)
   })

   def convertrec(dir : String, depth : Int)
   {
     // Entries are names relative to dir, so every test and path prepends dir and a slash.
     val content = file.list_directory(dir)

     val (dirs,files) = content.partition(x => file.directory_p(dir+"/"+x))

     // filter for directories we want to convert
     val okdirs = dirs.filter(okdir)
     // filter for files we want to convert
     val okfiles = files.filter(okfile)

     val fullfiles = okfiles.map(x => dir+"/"+x)

     val subdirs = okdirs.map(x => dir+"/"+x)

     // At depth 0 subdirectories are only reported, never entered; with 10 from main this covers
     // the root and ten levels below it.
     if (depth==0 && subdirs.nonEmpty)
     {
       System.err.println("*****************************************************************")
       System.err.println("*****************************************************************")
       System.err.println("  Hitting maxdepth for directory "+dir)
       System.err.println("*****************************************************************")
       System.err.println("*****************************************************************")
     }

     // Files of a directory are converted before any of its subdirectories.
     fullfiles.foreach(convertfile)

     if (depth==0) return

     subdirs.foreach(x =>
     {
       System.out.println("Converting directory "+x)
       convertrec(x,depth-1)
     })
   }

   /**
    * Converts a single file: loads it, saves it (to the file itself or to dummyfile)
    * and loads the saved file again to compare it with the first result.
    * @param filename The full path of the file to convert.
    */
  def convertfile(filename : String) =
   {
     System.out.println("Converting file "+filename)

     val content : AnyRef =
       // Load failures never stop the walk: each handler returns null and the file is skipped.
       try{ Load.apply(file.true_filename(filename),None) } catch
       {
         case e : Fileerror => {
           val li = e.errorstringlist
           // Files that are not saved objects or are empty are skipped silently; version and other
           // errors are reported.
           if (li.length>1 && li.last=="not a saved object") { null }
           else if (li.length>1 && li.last=="Empty file") { null }
           else if (li.length>2 && li.last=="invalid version")
           {
             System.err.println("Loading "+filename+" not possible, version = "+li(2))
             null
           }
           else
           {
             System.err.println("Loading "+filename+" crashed with Fileerror: "+li)
             null
           }
         }
         case _ : Throwable =>
         {
           System.err.println("Loading "+filename+" crashed.")
           null
         }
       }

     if (content!=null)
     {
       // In a dry run every file is saved to the same scratch file, overwritten each time.
       val targetfile = if (doconvert) filename; else dummyfile

       // A failed save is rethrown and ends the whole directory walk, since convertrec does not
       // catch it.
       try { Save.apply(content, targetfile, force_p =true); }
       catch {
         case x : Throwable =>
         {
           System.err.println("Saving converted "+filename+" did not work.")
           throw x
         }
       }

       val oksave = true

       if (oksave)
       {

         val content2 : AnyRef = try {
          // Renaming is off for the reload, so the saved result is read back as is and compared
          // with the first load.
          convertingload = false;
          val res = Load.apply(targetfile,None);
          convertingload = true; res}
         catch
         {
           case x : Throwable =>
           {
             // Restored before rethrowing so later loads have renaming on again.
             convertingload = true
             System.err.println("Loading converted "+filename+" did not work.")
             throw x
           }
         }

         // Relies on the loaded objects' equality; any difference marks the file as failed.
         if (!(content==content2))
         {
           content match {
             case (d1 : Devgraph) =>
           {
             val d2 = content2.asInstanceOf[Devgraph]

             // Pairs specs by position; zip stops at the shorter list, so specs present in only
             // one graph are not compared.
             val diffs : List[(Devunit,Devunit)] = d1.devspeclist.zip(d2.devspeclist).filter(x => x._1!=x._2)
             val difftree = diffs.map(_._1.specname)

             if (diffs.nonEmpty)
             {
               // inspect the differing spec named bag-basic
               diffs.find(x => x._1.specname=="bag-basic").foreach {case (dsp1,dsp2) =>

               val sp1 = dsp1.specspec.get
               val sp2 = dsp2.specspec.get
               val zz = 1
               if (sp1.instantiatedspecp)
               {
                 val qq1 = sp1.mapping == sp2.mapping
                 val qq2 = sp1.actualspeclist == sp2.actualspeclist
                 val qq3 = sp1.parameterizedspec == sp2.parameterizedspec
                 val zz2 = 1
               }

             }}
           }
           case _ => Nil
         }
           val zz = 1

         // Reached for any mismatch, whether or not the content is a Devgraph.
         System.err.println("Converting "+filename+" failed")
         }
       }
     }
   }

   // directories in which no conversion takes place
   def okdir(dirname : String) : Boolean =
   {
     // Matches exact directory names, so a directory whose name merely contains one of these is
     // still converted.
     !(List[String]("src-c","src-c-reference","src-scala","src-scala-reference").contains(dirname))
   }

   // files which are not converted
   def okfile(filename : String) : Boolean =
   {
     // Rejects names ending with any listed suffix or equal to any listed name; every other file
     // is converted.
     if (List[String](".utf8",".utf8~",".xml",".xsl",".tex",".tex~",".pdf",
                      ".out",".ps",".tex",".aux",".log",".sty",".cls",".png",".txt").exists(x => string_ends_with(filename,x))) false
     else if (List[String]("config","config~","devgraph.status","declarations",
                           "devGraphHiddenNodes","HiddenSimpRules","libraries","libraries~",
                           "libraries.bak","heuristics").contains(filename)) false
     else true
   }

}
