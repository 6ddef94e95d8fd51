/*
 * Rewrites a project's saved files by hooking into loading. Each convertX method returns a pair:
 * the number of stored field values its function reads, and a function that rebuilds the object
 * from those values. Along the way these functions rename sorts, type variables, operations,
 * variables, procedures and machines through the tables below, reorder some applications and
 * replace old real constants. main registers the procedure converter in Load.convtable and walks
 * the project tree through convertrec, which hands each accepted file to convertfile. convertfile
 * loads the file, saves it, reloads it with convertingload off and compares the two loads, so the
 * shared flags doconvert and convertingload steer the whole run.
 */
package kiv.fileio

import kiv.expr._
import kiv.lemmabase.LemmaVariant
import kiv.parser.Machine
import kiv.printer.Prettyprint.xpp
import kiv.prog.{Anydeclaration, Proc, ProcType}
import kiv.project.Devgraph
import kiv.signature.{Csignature, GlobalSig, Signature}
import kiv.spec._
import kiv.util.{Fileerror, Typeerror}
import kiv.util.Basicfuns.firstdiff


object convert {
  /**
   * Accepts every type, so a convertops or convertxovs entry that uses it renames its symbol
   * whatever the symbol's type is.
   */
  def notypetest(ty : Type) : Boolean = true
  /**
   * Accepts every procedure mode, so a convertprocs entry that uses it renames regardless of the
   * procedure's mode.
   */
  def nomodetest(mo : ProcType) : Boolean = true

  // Adapt here; these should be represented as List(("alpha","A"),("beta","B"),...),
  // if alpha and beta are converted
  val convertsorts : List[(String, String)] = List()
  /**
   * Same layout as convertsorts, but applied to type variable names by convertTyOv.
   */
  val converttyovs : List[(String,String)] = List()
  /**
   * Legacy option type constructor named Opt with one parameter, recognised next to the current
   * Option constructor by typetestforOpt and used to build oldsomety.
   */
  val oldopttyco = Type.mkrawtyco('Opt,1)

  /**
   * True when the type mentions either the new Option or the old Opt constructor anywhere among
   * its sorts.
   */
  def typetestforOpt(ty : Type) : Boolean =
    ty.sorts_of_type.contains(opttyco) || ty.sorts_of_type.contains(oldopttyco)
  
  /**
   * True when any constructor occurring in the type has the symbol Either, whatever its arity.
   */
  def typetestforEither(ty : Type) : Boolean = (ty.sorts_of_type.map(_.tycosym).contains('Either))

  /**
   * Accepts exactly binary predicates (a, T) => bool, where a is a type variable and T is a
   * two-parameter Proxytree or Bintree whose first type argument is that same a. For example, a
   * type (e, Bintree(e, k)) => bool passes, while (e, Bintree(k, e)) => bool fails the final
   * check.
   */
  def inelemtypetest(ty : Type) : Boolean =
    (ty.funtypep && ty.typ == GlobalSig.bool_type && ty.typelist.length == 2 &&
      ty.typelist.head.tyovp && ty.typelist.tail.head.tyapp &&
      (ty.typelist.tail.head.tyco.tycosym.name=="Proxytree"||
        ty.typelist.tail.head.tyco.tycosym.name=="Bintree") &&
      ty.typelist.tail.head.tyco.tycoarity==2 &&
      ty.typelist.tail.head.typeargs.head==ty.typelist.head)

  /**
   * Each entry is (old name, new name, type test); convertOp renames only when the name matches
   * and the test accepts the operation's type, so the membership symbol becomes ∈n only on tree
   * element tests.
   */
  val convertops : List[(String, String, Type => Boolean)] = List(
    ("∈","∈n", inelemtypetest _)
  )

  val convertprocs : List[(String, String, ProcType => Boolean)] = List()
  val convertxovs : List[(String, String, Type => Boolean)] = List()
  /**
   * When false, convertfile writes every converted object to dummyfile and leaves the original
   * files untouched.
   */
  var doconvert = false //true actually converts files
  val project_to_convert = "/home/projectuser/v10/projects/codegen-flashix-new/flashix"
  val dummyfile = "/home/devuser/mp"
  def main(args: Array[String]): Unit = {
    // Forces a dry run no matter what the field was initialised to.
    doconvert=false
    // Registers convertProcASM under the class name kiv.prog.Proc, so procedures get the
    // machine-prefix renaming and not the convertprocs table.
    Load.convtable.put("kiv.prog.Proc",convertProcASM())
    Load.convertpop = true
    Save.minimal_version=26
    // The devgraph is loaded first, through the converters already installed, before the directory
    // walk begins.
    val dvg = Load(file.true_filename(project_to_convert+"/devgraph"),None).asInstanceOf[Devgraph]
    // Depth 10 means files up to ten directory levels below the project root are converted.
    convertrec(project_to_convert, 10)
    println("Finished successfully")
  }

  /**
   * Read by every converter except convertMachineName. While false, they rebuild objects from the
   * loaded values unchanged; convertfile clears it only for the verification reload.
   */
  var convertingload = true

  /**
   * True only for an instantiated operation whose symbol name equals str.
   */
  def instopwithnamep(e : Expr, str : String) : Boolean = 
    e.instopp && e.rawop.opp && e.rawop.opsym.name ==str

  /**
   * Reads one value, the type variable symbol, and swaps it for its converttyovs replacement on a
   * match.
   */
  def convertTyOv(): (Int, Array[AnyRef] => AnyRef) = (1, (vals : Array[Object]) => {
    val sosym0 = vals(0).asInstanceOf[Symbol]
    val optsoreplso = if (convertingload) converttyovs.find(x => x._1==sosym0.name) else None
    val sosym = if (optsoreplso.isEmpty) sosym0 else Symbol(optsoreplso.get._2)
    if (sosym!=sosym0) println("Converted "+sosym0+" to "+sosym)
    Type.mktyov(sosym) })

  /**
   * Reads the constructor symbol and its arity, renaming the symbol through convertsorts while
   * keeping the arity.
   */
  def convertSort(): (Int, Array[AnyRef] => AnyRef) = (2, (vals : Array[Object]) => {
    val sosym0 = vals(0).asInstanceOf[Symbol]
    val ty = vals(1).asInstanceOf[Int]
    val optsoreplso = if (convertingload) convertsorts.find(x => x._1==sosym0.name) else None
    val sosym = if (optsoreplso.isEmpty) sosym0 else Symbol(optsoreplso.get._2)
    if (sosym!=sosym0) println("Converted "+sosym0+" to "+sosym)
    TyCo(sosym,ty)})

  // This is for transforming Set colsorted/srowsorted/scolsorted
  def convertAp(): (Int, Array[AnyRef] => AnyRef) = (2, (vals : Array[Object]) => {
    val fct = vals(0).asInstanceOf[Expr]
    val args = vals(1).asInstanceOf[List[Expr]]
    if (convertingload && fct.opp && args.length==3 && fct.rawop.opsym.name=="colsorted"){
      println("Reordered colsorted")
      ExprConstrs.mkopap(fct.rawop, List(args(2),args(1),args(0)))
    } else if (convertingload && fct.opp && args.length==3 && fct.rawop.opsym.name=="srowsorted"){
      println("Reordered srowsorted")
      ExprConstrs.mkopap(fct.rawop, List(args(2),args(1),args(0)))
    } else if (convertingload && fct.opp && args.length==3 && fct.rawop.opsym.name=="scolsorted"){
      System.err.println("Found scolsorted")
      ExprConstrs.mkopap(fct.rawop, List(args(2),args(1),args(0)))
    } else
      Ap(fct,args)})

  /**
   * Reads symbol, type, priority and optional domain; the type is needed here because each
   * convertops entry's test decides on it.
   */
  def convertOp(): (Int, Array[AnyRef] => AnyRef) = (4, (vals : Array[Object]) => {
    val opsym0 = vals(0).asInstanceOf[Symbol]
    val ty = vals(1).asInstanceOf[Type]
    val prio = vals(2).asInstanceOf[Int]
    val optdom = vals(3).asInstanceOf[Option[Expr]]
    val optopreplop = if (convertingload) convertops.find(x => x._1==opsym0.name) else None
    // With the ∈ entry, a name match whose type fails inelemtypetest keeps its old symbol.
    val opsym = if (!optopreplop.isEmpty && optopreplop.get._3(ty)) Symbol(optopreplop.get._2) else opsym0

    if (opsym!=opsym0) println("Converted "+opsym0+":"+xpp(ty)+" to "+opsym)
    Op(opsym,ty,prio,optdom)})

  /**
   * Current option constructor; optionty, noneop and optvar built from it feed newgetdom below.
   */
  val opttyco : TyCo = Type.mkrawtyco('Option,1)
  val optionty : Type = Type.mktyap(opttyco, List(GlobalSig.typevara))
  val typevare : TyOv = Type.mktyov('e)
  val oldsomety : Type = Type.mkfuntype(List(typevare), Type.mktyap(oldopttyco, List(typevare)))
  val newsomety : Type = Type.mkfuntype(List(GlobalSig.typevara), Type.mktyap(opttyco, List(GlobalSig.typevara)))
  /**
   * The None constant at the generic option type; the cached constructor is used for it.
   */
  val noneop : Op = OpXovConstrs.mkcachedop('None, optionty, 0, None)
  val optvar : Xov = OpXovConstrs.mkcachedxov('opt, optionty, false)
  // the domain of a partial function on options: all values except None
  val newgetdom : Option[Expr] =
    Some(Lambda(List(optvar), FormulaPattern.Neg(FormulaPattern.Eq(optvar, InstOp(noneop, optionty)))))
  val real_type : Type = Type.mktyap(GlobalSig.add_cached_entry(TyCo('real,0)), Nil)
  val convtorealop : Op =
    // Conversion from int to real named .r, used by convertInstOp to express old real literals as
    // converted integers.
    GlobalSig.add_cached_entry(Op(Symbol(".r"), Type.mkfuntype(List(GlobalSig.int_type), real_type), 1, None))

  // Replaces the old real constants 0r, 1r and 2r by the conversion of the integer constants
  def convertInstOp(): (Int, Array[AnyRef] => AnyRef) = (2, (vals : Array[Object]) => {
    // The pattern matches compare the symbol only, so 1r at any type becomes .r(1) with an integer
    // literal built by makenum.
    val op = vals(0).asInstanceOf[NumOp]
    val ty = vals(1).asInstanceOf[Type]
    op match {
      case Op(Symbol("0r"),_,_,_) => ExprConstrs.OpAp(convtorealop,List(makenum(0)))
      case Op(Symbol("1r"),_,_,_) => ExprConstrs.OpAp(convtorealop,List(makenum(1)))
      case Op(Symbol("2r"),_,_,_) => ExprConstrs.OpAp(convtorealop,List(makenum(2)))
      case _ => InstOp(op,ty)
    }
  })

  // Renames variables whose name without trailing digits is listed in convertxovs
  def convertXov(): (Int, Array[AnyRef] => AnyRef) = (3, (vals : Array[Object]) => {
    val sym0 = vals(0).asInstanceOf[Symbol]
    val prefixstr = kiv.util.StringFct.trim_final_digits(sym0.name)
    val ty = vals(1).asInstanceOf[Type]
    val flex = vals(2).asInstanceOf[Boolean]
    val optxreplx = if (convertingload) convertxovs.find(x => x._1==prefixstr) else None
    // The digits removed from the end are kept: a hypothetical entry (x, y, test) would turn x12
    // into y12 when the test accepts the type.
    val sym = if (!optxreplx.isEmpty && optxreplx.get._3(ty)) Symbol(optxreplx.get._2+sym0.name.drop(prefixstr.length)) else sym0

    if (sym!=sym0) println("Converted "+sym0+":"+xpp(ty)+" to "+sym)
    Xov(sym,ty,flex)})

   // Pairs of old and new machine names; later code relies on the derived lists, not on this
   // order.
   val machinerenaming0 = List(
    ("posix","posix"),
    ("vfs","vfs"),
    ("cvfs","cvfs"),
    ("locks","alocking_at"),
    ("alocking_","alocking_r"),
    ("alocking","alocking"),
    ("ofhlocks","ofh_alocking_at"),
    ("ofh-alocking_","ofh_alocking_r"),
    ("ofh-alocking" ,"ofh_alocking"),
    ("locking" ,"clocking_at"),
    ("clocking__" ,"clocking_r2"),
    ("clocking_" ,"clocking_r1"),
    ("clocking" ,"clocking"),
    ("cache","cache"),
    ("tcache" ,"tcache"),
    ("pcache","pcache"),
    ("dcache","dcache"),
    ("icache" ,"icache"),
    ("ccache__","ccache_at"),
    ("ccache_","ccache_r"),
    ("ccache","ccache"),
    ("afs" ,"afs"),
    ("cafs_","cafs_at"),
    ("cafs","cafs"),
    ("atafs__","atafs_at"),
    ("atafs_","atafs_r"),
    ("atafs" ,"atafs"),
    ("aubifs" ,"aubifs"),
    ("ffs" ,"caubifs_at"),
    ("caubifs-at2" ,"caubifs_r2"),
    ("caubifs-at" ,"caubifs_r1"),
    ("caubifs" ,"caubifs"),
    ("ffs-gcloop" ,"caubifs_gcl_at"),
    ("caubifs-at2-gcloop" ,"caubifs_gcl_r2"),
    ("caubifs-at-gcloop" ,"caubifs_gcl_r1"),
    ("caubifs-gcloop" ,"caubifs_gcl"),
    ("aubifs_core" ,"aubifs_core"),
    ("ffs_core" ,"caubifs_core_at"),
    ("caubifs_core" ,"caubifs_core"),
    ("gjournal" ,"journal"),
    ("journal" ,"cjournal_at"),
    ("cgjournal-at","cjournal_r"),
    ("cgjournal" ,"cjournal"),
    ("index" ,"index"),
    ("btree" ,"btree"),
    ("apersistence","apersistence"),
    ("persistence","persistence"),
    ("awbuf" ,"awbuf"),
    ("wbuf" ,"wbuf"),
    ("persistence_sio" ,"persistence_io"),
    ("apersistence_io" ,"apersistence_io"),
    ("persistence_io" ,"cpersistence_io"),
    ("ebm_avol" ,"cebm_avol_at"),
    ("ebm_avol_casm" ,"cebm_avol"),
    ("ebm_savol" ,"ebm_avol"),
    ("atomic-ebm-vol-casm","cebm_vol_at"),
    ("ebm-vol-casm","cebm_vol"),
    ("ebm_svol" ,"ebm_vol"),
    ("ebm" ,"cebm_at"),
    ("ebm_asm" ,"cebm_r"),
    ("ebm_casm" ,"cebm"),
    ("ebm_seq","ebm"),
    ("atomic_ubi_asm" ,"cubi_at"),
    ("atomic_ubi_casm" ,"cubi_r"),
    ("cubi" ,"cubi"),
    ("ubi_seq" ,"ubi"),
    ("ubi_awl" ,"cubi_awl_at"),
    ("ubi_awl_asm" ,"cubi_awl_r"),
    ("ubi_awl_casm" ,"cubi_awl"),
    ("ubi_wl" ,"cubi_wl_at"),
    ("ubi_cwl" ,"cubi_wl"),
    ("aubi_io" ,"caubi_io_at"),
    ("aubi_io_asm" ,"caubi_io_r"),
    ("aubi_io_casm" ,"caubi_io"),
    ("aubi_sio" ,"aubi_io"),
    ("ubi_io","cubi_io_at"),
    ("ubi_io_asm" ,"cubi_io"),
    ("ubi_sio" ,"ubi_io"),
    ("rbtree" ,"rbtree"),
    ("used_tree","used_tree"),
    ("free_tree" ,"free_tree"),
    ("mtd_sasm","mtd"),
    ("mtd_casm" ,"cmtd"),
    ("mtd","cmtd_at"))
  /**
   * Sorts in descending order of old name. Among names that are prefixes of one another the longer
   * sorts first, so the prefix search in convertProcASM finds the longest matching old name.
   */
  val machinerenaming = machinerenaming0.sortWith((pa1,pa2) => pa1._1>pa2._1)
  /**
   * Appending an underscore makes a prefix match only at a whole machine name followed by the
   * separator, e.g. ccache_ does not match a name starting ccachex.
   */
  val namemap = machinerenaming.map({case (oldna,newna)=>(oldna+"_",newna+"_")})
  // Renames the machine of a loaded DataASMSpec7 according to machinerenaming
  def convertMachineName(): (Int, Array[Any] => Any) = (33, (vals : Array[Any]) => {
    val specname = vals(0).asInstanceOf[String]
    val name0 = vals(1).asInstanceOf[Symbol].name
    // Exact match only; unlike procedure names, no prefix matching is done here.
    val name = Symbol(machinerenaming.find(x => x._1==name0).getOrElse(throw Typeerror("Machinename "+name0+" not in renaming"))._2)
    val speclist = vals(2).asInstanceOf[List[Spec]]
    val availablesubmachines_direct = vals(3).asInstanceOf[List[Machine]]
    val csignature = vals(4).asInstanceOf[Csignature]
    val axiomlist = vals(5).asInstanceOf[List[Theorem]]
    val theoremlist = vals(6).asInstanceOf[List[Theorem]]
    val options = vals(7).asInstanceOf[List[DataASMOption]]
    val threadid = vals(8).asInstanceOf[Option[Xov]]
    val state = vals(9).asInstanceOf[List[Xov]]
    val localstate = vals(10).asInstanceOf[List[Xov]]
    val ghoststate = vals(11).asInstanceOf[List[Xov]]
    val dataasmtype = vals(12).asInstanceOf[DataASMType]
    val crash = vals(13).asInstanceOf[CrashSpecification]
    val rawdeclswithassertionslist = vals(14).asInstanceOf[List[kiv.prog.OpdeclsWithAssertions]]
    val decllist = vals(15).asInstanceOf[List[Anydeclaration]]
    val annotations = vals(16).asInstanceOf[List[LabelAssertions2]]
    val speccomment = vals(17).asInstanceOf[String]
    val obligations = vals(18).asInstanceOf[List[Theorem]]
    val freeaxiomlist = vals(19).asInstanceOf[List[Theorem]]
    val genaxiomlist = vals(20).asInstanceOf[List[Theorem]]
    val gentheoremlist = vals(21).asInstanceOf[List[Theorem]]
    val lemmavariantlist = vals(22).asInstanceOf[List[LemmaVariant]]
    val contracttheoremlist = vals(23).asInstanceOf[List[ContractTheorem]]
    val derivedtheoremlist = vals(24).asInstanceOf[List[DerivedTheorem]]
    val specparamsignature = vals(25).asInstanceOf[Signature]
    val specparamaxioms = vals(26).asInstanceOf[List[kiv.proof.Seq]]
    val specparamdecls = vals(27).asInstanceOf[List[Anydeclaration]]
    val specsignature = vals(28).asInstanceOf[Signature]
    val specgens = vals(29).asInstanceOf[List[Gen]]
    val specaxioms = vals(30).asInstanceOf[List[kiv.proof.Seq]]
    val specdecls = vals(31).asInstanceOf[List[Anydeclaration]]
    val speclabels = vals(32).asInstanceOf[List[LabelVars1]]
    val used_submachines_names = List()
    new DataASMSpec7(specname,name,speclist,availablesubmachines_direct,used_submachines_names,csignature,axiomlist,theoremlist,options,threadid,state,localstate,ghoststate,dataasmtype,crash,rawdeclswithassertionslist,decllist,annotations,speccomment,obligations,freeaxiomlist,genaxiomlist,gentheoremlist,lemmavariantlist,contracttheoremlist,derivedtheoremlist,specparamsignature,specparamaxioms,specparamdecls,specsignature,specgens,specaxioms,specdecls,speclabels)})

  // Renames procedures whose names start with an old machine name prefix
  def convertProcASM(): (Int, Array[AnyRef] => AnyRef) = (3, (vals : Array[Object]) => {
    val procsym0 = vals(0).asInstanceOf[Symbol]
    val md = vals(1).asInstanceOf[ProcType]
    val determp = vals(2).asInstanceOf[Boolean]
    val origname = procsym0.name
    val mapping = if (convertingload) namemap.find(pa => kiv.util.MoreStringFct.string_begins_with(origname,pa._1)) else None
    val procsym = if (mapping.isEmpty) procsym0 else Symbol((mapping.get._2)+procsym0.name.drop(mapping.get._1.length))
    if (procsym!=procsym0) println("Converted "+procsym0+":"+xpp(md)+" to "+procsym)
    Proc(procsym,md,determp)})

  def convertProc(): (Int, Array[AnyRef] => AnyRef) = (3, (vals : Array[Object]) => {
    val procsym0 = vals(0).asInstanceOf[Symbol]
    val md = vals(1).asInstanceOf[ProcType]
    val determp = vals(2).asInstanceOf[Boolean]
    // convertprocs is looked up by exact name, and the entry's mode test has to accept md.
    val proctoreplproc = if (convertingload) convertprocs.find(x => x._1==procsym0.name) else None
    val procsym = if (!proctoreplproc.isEmpty && proctoreplproc.get._3(md)) Symbol(proctoreplproc.get._2) else procsym0

    if (procsym!=procsym0) println("Converted "+procsym0+":"+xpp(md)+" to "+procsym)
    Proc(procsym,md,determp)})

  /**
   * Converts all accepted files in dir, then recurses into accepted subdirectories with depth
   * reduced by one. At depth 0 it only warns when subdirectories exist and does not descend.
   */
  def convertrec(dir : String, depth : Int) : Unit = {
    val content = file.list_directory(dir)
    // Each entry is classified by its full path, while okdir and okfile see only the bare name.
    val (dirs,files) = content.partition(x => file.directory_p(dir+"/"+x))
    val okdirs = dirs.filter(dirname => okdir(dirname))
    val okfiles = files.filter(filename => okfile(filename))
    val fullfiles = for (x<-okfiles) yield (dir+"/"+x)
    val subdirs = for (x<-okdirs) yield (dir+"/"+x)
    if (depth==0 && subdirs.nonEmpty){
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir)
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }
    fullfiles.foreach(convertfile)
    if (depth!=0) subdirs.foreach(subdir =>
    {println("Converting directory "+subdir);convertrec(subdir,depth-1)})
  }

  /**
   * Integer literal num, instantiated at the int type, as needed for the argument of convtorealop.
   */
  def makenum(num : Int) : InstOp = InstOp(ExprConstrs.mknumint(num,GlobalSig.int_type), GlobalSig.int_type)

  /**
   * Loads, saves and reloads one file, reporting on stderr when the reloaded object differs from
   * the converted one.
   */
  def convertfile(filename : String) : Unit = {
    println("Converting file " + filename)
    val content = try {
      Load(file.true_filename(filename), None)
    } catch {
      // Files that are not saved objects, or are empty, are skipped silently. For an invalid
      // version the third message entry is printed as the version.
      case x : Fileerror => {x.errorstringlist match {
        case li if (li.length>1 && li.last=="not a saved object") => ()
        case li if (li.length>1 && li.last=="Empty file") => ()
        case li if (li.length>2 && li.last=="invalid version") => System.err.println("Loading "+filename+" not possible, version = "+li(2))
        case li => System.err.println("Loading "+filename+" crashed with Fileerror: "+li)
      }; null.asInstanceOf[Object]}
      case x: Throwable =>
        System.err.println("Loading " + filename + " crashed.")
        null.asInstanceOf[Object]
    }

    // Every failed load yields null, which fails the instance test, so nothing is saved for such
    // files.
    if (!content.isInstanceOf[AnyRef]) return ()

    val targetfile = if (doconvert) filename else dummyfile
    try {
      // A failed save is rethrown and ends the whole directory walk, not just this file.
      Save(content, targetfile,true)
    } catch {case x : Throwable => {
      System.err.println("Saving converted " + filename + " did not work.")
      throw(x)}}
    val oksave = true
    if (oksave) {
      val content2 = try {
        // The reload must see the saved data unconverted, because comparing it with content checks
        // that saving kept the converted object intact; the flag is restored on both the success
        // and the failure path.
        convertingload = false
        val x =Load(targetfile,None)
        convertingload = true
        x
      } catch {case x : Throwable => {
        convertingload = true
        System.err.println("Loading converted "+filename+" did not work.")
        throw x}}
      // Structural inequality of the two loads counts as failure.
      if (content != content2) {
        content match {
          case d1: Devgraph =>
            val d2 = content2.asInstanceOf[Devgraph]
            // Specs are paired by position; with lists of different length the extra specs are not
            // compared.
            val diffs = d1.devspeclist.zip(d2.devspeclist).filter(x => x._1 != x._2)
            val ii = diffs.map(x => x._1.specname)
            if (diffs.nonEmpty) {
              // Only the first differing spec is examined: its first difference and, for
              // instantiated specs, whether mapping, actual spec list and parameterized spec each
              // match. These results are only bound locally, and only the message below is
              // printed.
              val (dsp1,dsp2) = diffs.head
              val sp1 = dsp1.specspec.get
              val sp2 = dsp2.specspec.get
              val diff1 = firstdiff(sp1,sp2)
              val zz = 1
              if (sp1.instantiatedspecp) {
                val (mpa1, mpa2) = (sp1.mapping,sp2.mapping)
                val qq1 = mpa1==mpa2
                val (spa1,spa2) = (sp1.actualspeclist,sp2.actualspeclist)
                val qq2 = spa1==spa2
                val (spe1,spe2) = (sp1.parameterizedspec,sp2.parameterizedspec)
                val qq3 = spe1==spe2
                val zz2 =1
              }
            }
          case _ => ()
        }
        val zz = 1
        System.err.println("Converting " + filename + " failed")
      }
    }
  }

  // These two methods are for excluding directories or filenames from conversion
  def okdir(dirname : String) : Boolean =
    !List("src-c","src-c-reference","src-scala","src-scala-reference","src-c-liveness","src-c-liveness-reference","gitlab",
      "src-scala-iterator","src-c-iterator","src-c-iterator-reference").contains(dirname)

  /**
   * Rejects files by suffix (documents, images, logs, text, backups of some of them) or by exact
   * name (configuration and status files); everything else is passed to convertfile as a candidate
   * saved object.
   */
  def okfile(filename : String) : Boolean = {
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".utf8")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".utf8~")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".xml")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".xsl")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".tex")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".tex~")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".pdf")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".out")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".ps")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".tex")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".aux")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".log")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".sty")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".cls")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".png")) return false
    if (kiv.util.MoreStringFct.string_ends_with(filename, ".txt")) return false
    // From here on, comparison is with the whole file name, so config~ needs its own check next to
    // config.
    if (filename=="config") return false
    if (filename=="config~") return false
    if (filename=="devgraph.status") return false
    if (filename=="declarations") return false
    if (filename=="devGraphHiddenNodes") return false
    if (filename=="HiddenSimpRules") return false
    if (filename=="libraries") return false
    if (filename=="libraries~") return false
    if (filename=="libraries.bak") return false
    if (filename=="heuristics") return false
    true
  }
}
