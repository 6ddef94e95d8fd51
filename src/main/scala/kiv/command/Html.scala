/*
 * Turns proofs, lemma bases and specifications into XML for the HTML export, and copies the XSL
 * stylesheets next to it. The link builders turn a unit name and a nesting level into a relative
 * path: they prefix "../" steps and look up the unit's export path in the links table. Proof
 * export runs export_one_proof, then export_a_tree, which renders the tree without a window, saves
 * a PNG with node coordinates, and calls export_proofsteps. export_proofsteps writes one XML
 * fragment per node, joined to node numbers and sequents through two tables keyed by tree path.
 * The xml_* helpers build tuples and pass them with tag aliases to Prettyprint.xml_print.
 */
package kiv.command

import java.io.File
import java.net.URL
import java.nio.file.{Files, Path, Paths, StandardCopyOption}

import kiv.compat.CollectionConverters
import kiv.fileio.{Directory, file}
import kiv.fileio.Directory.concdir
import kiv.gui.{DialogFct, IOFunctions, PaintTree, PaintTreeBasic, Scaling}
import kiv.kivstate.{Extunitname, Options}
import kiv.latex.{Htmllink, NodeCoords}
import kiv.lemmabase.{Lemmabase, LemmainfoList}
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.{lformat, pp, xformat}
import kiv.project.{Specname, Unitname}
import kiv.proof.{Goalinfo, GoalinfoFct, Lemmagoaltype, Speclemmagoaltype, Tree}
import kiv.util.{HashFct, KivChar, KivFont, Primitive, Usererror}
import kiv.util.Basicfuns.{fail, kivdebug, orl, print_info}
import kiv.util.ListFct.{assocsnd, mapremove3, sort_strings}
import kiv.util.MoreStringFct.escape_lsgt
import kiv.util.Primitive.{find, make_list, mapremove}
import kiv.util.StringFct.{concat, printstacktrace}

//Html output

object Html {

  // Copies the xsl files, found on the classpath either in a jar or in a directory, to target
  def copy_xsl_files(target: Path) {
    target.toFile.mkdirs()
    val classLoader: ClassLoader = ClassLoader.getSystemClassLoader()
    val xslPackage: URL = classLoader.getResource("kiv/xsl")

    // getResource returns null when kiv/xsl is not on the classpath; this is reported as a
    // Usererror.
    if (xslPackage == null)
      throw Usererror("load-xsl: Directory kiv/xsl is missing or empty. Html generation will not work.")

    val rawURL = xslPackage.toString()
    var jarFile: java.util.jar.JarFile = null
    val files =
      // A jar URL is read as a JarFile; any other URL is taken as a directory on disk. Both
      // branches give a lazy iterator, so each stream opens only when the copy loop reaches it.
      if (rawURL.startsWith("jar")) {
        println(xslPackage.toString())

        // output looks something like jar:file:/path/to/kiv.jar!/kiv/xsl
        val path: String = new java.net.URI(rawURL.slice(4, rawURL.indexWhere(_ == '!'))).getPath
        jarFile = new java.util.jar.JarFile(new File(path))
        val filesiterator: Iterator[java.util.jar.JarEntry] = CollectionConverters.javaEnumerationToScalaIterator(jarFile.entries())
        // Nested files under kiv/xsl/ are kept, but since only getFileName is used below, they
        // land flat in target.
        val jarFiles: Iterator[java.util.jar.JarEntry] = filesiterator.filter { !_.isDirectory }.filter(_.getName.startsWith("kiv/xsl/"))

        jarFiles map { jarEntry =>
          val path = Paths.get(jarEntry.getName)
          val inputstream = jarFile.getInputStream(jarEntry)
          (path.getFileName, inputstream)
        }
      } else {
        val directory = new File(xslPackage.toURI)
        if (!directory.exists || !directory.isDirectory) {
          throw Usererror("kiv/xsl does not exist or is not a directory")
        }
        directory.listFiles.toList.filter(!_.isDirectory).iterator.map { (f: File) =>
          val inputstream = new java.io.FileInputStream(f)
          (f.toPath.getFileName, inputstream)
        }
      }
    // The jar must stay open until the lazy iterator is used up, so it is closed only in this
    // outer finally. Each stream is closed after its own copy even when that copy fails.
    try {
      files.foreach { case (filename, inputstream) =>
        val targetPath = target.resolve(filename)
        try Files.copy(inputstream, targetPath, StandardCopyOption.REPLACE_EXISTING) finally inputstream.close()
      }
    } finally {
      if (jarFile != null) jarFile.close()
    }
  }

  /**
   * Builds one symbol row: LaTeX name, the character, "#x" plus its hex code point, and its UTF-8
   * bytes in hex joined by "/". For U+00E9 this gives "#xE9" and "C3/A9"; the fold adds "/" only
   * once res is non-empty.
   */
  def ppKivChar(x: KivChar) = (x.latexname, Character.toString(x.unicode), "#x%X".format(x.unicode), Character.toString(x.unicode).getBytes("UTF8").foldLeft("") { case (res, x) => (if (res == "") res else res + "/") + "%X".format(x) })

  // Take the kivsymboltable and print it together with the unicode+UTF encoding
  def kivsymboltable2xml(): String = {
    val pptable = KivFont.getKivChars.toList.flatMap { x => if (x.latexname == "") Nil else List(ppKivChar(x)) }
    // Renames the printer's generic row and list tags; the four row fields become NAME, UTF8,
    // UNICODE and UTF8CHARS.
    val aliases = List(("QUAD", "ENTRY"), ("QUAD1", "NAME"), ("QUAD2", "UTF8"), ("QUAD3", "UNICODE"), ("QUAD4", "UTF8CHARS"), ("LE", ""), ("LIST", "KIVSYMS"))
    val str = Prettyprint.xml_print(pptable, aliases, Nil)
    str
  }

  /**
   * Links to a spec's unit.xml. Callers pass level 0 for files in the output root, 1 for a unit's
   * export directory and 2 for a theorem's subdirectory; other levels are an error. If the links
   * lookup fails, orl falls back to a kivdebug message. That message names unit and theorem when
   * in_unit_name is not anamep, and has a stack trace only when lockp is false.
   */
  def speclinkx(spec_name : String, level : Int, links : List[(Unitname,Extunitname)],in_unit_name : Unitname, lem_name : String, lockp : Boolean) : Htmllink =
  {val dir_level =
    level match
    {case 0 => 0 case 1 => 3 case 2 => 4 case _ => throw kivdebug(lformat("speclink: illegal level ~A.",level))}
   // Example: level 2 gives dir_level 4, so level_str is "../../../../".
   val level_str = concat(make_list(dir_level,"../"))
   val dir = orl(assocsnd(Specname(spec_name),links).extunitpath,
      kivdebug(lformat(if(lockp) "speclink: ~Aignoring lock for unknown specification #~A#~2%~A" else "speclink: ~Aunexpected failure for #~A#~2%~A",
                       if(in_unit_name.anamep) "" else lformat("In unit ~A, theorem ~A:~%",in_unit_name.pp_unitname,lem_name),
                       spec_name,if(lockp) "" else printstacktrace())))
   val dir1 = concdir(level_str,dir)
   Htmllink(concdir(dir1,"unit.xml"),spec_name)} 

  def speclink(spec_name : String, level : Int, links : List[(Unitname,Extunitname)]) : Htmllink =
    speclinkx(spec_name,level,links,Unitname.nounitname,"",false)

  def speclink_ext(spec_name : String, level : Int, links : List[(Unitname,Extunitname)], lockp : Boolean) : Htmllink =
    speclinkx(spec_name,level,links,Unitname.nounitname,"",lockp)

  /**
   * Names that are anamep throw fail and give no link. Spec names go through speclink_ext with
   * lockp set. Module links are not looked up in links but built as mods/<name>/export/unit.xml
   * under the same prefix.
   */
  def unitlink[A,B](unit_name : Unitname, level : Int, links : List[(Unitname,Extunitname)], in_unit_name : A, lem_name : B) : Htmllink =
   {if(unit_name.anamep) throw fail
    if(unit_name.specnamep) return speclink_ext(unit_name.name,level,links,true)
    // mod_name = module-name.
  val dir_level =
    level match
    {case 0 => 0 case 1 => 3 case 2 => 4 case _ => throw kivdebug(lformat("unitlink: illegal level ~A.",level))}
   val level_str = concat(make_list(dir_level,"../"))
   val mod_name = unit_name.name
   val dir = lformat("mods/~A/export/",mod_name)
   val dir1 = concdir(level_str,dir)
  Htmllink(concdir(dir1,"unit.xml"),mod_name)}

  /**
   * Points to longlemmainfo.xml in a subdirectory named after the theorem inside the spec's export
   * path, the layout written by devinput_create_html_work_on_unit_arg.
   */
  def lemmalink(spec_name : String, lem_name : String, level : Int, links : List[(Unitname,Extunitname)]) : Htmllink =
    {val dir_level =
      level match
      {case 0 => 0 case 1 => 3 case 2 => 4 case _ => throw kivdebug(lformat("lemmalink: illegal level ~A.",level))}
     val level_str = concat(make_list(dir_level,"../"))
// have to add level_str before dir, since dir is a string like ../project-data/specs/..., and we want ../../project-data ...
     val dir = orl(assocsnd(Specname(spec_name),links).extunitpath,
      kivdebug(lformat("lemmalink: unexpected failure for #~A#~2%~A",spec_name,printstacktrace())))
     val dir1 = concdir(level_str,dir)
     Htmllink(concdir(dir1,concdir(lem_name,"longlemmainfo.xml")),lem_name)}

  /**
   * Saves the tree as proof-tree.png in dir/lem_name, then writes "proof" there. That file holds
   * the image size, the root's node number, each node's position, number and path, and the XML of
   * every step. Scaling is 1.0 during export; the finally block restores the tree scale even when
   * export fails.
   */
  def export_a_tree(tr : Tree, ginfos : List[Goalinfo], dir : File, lem_name : String, opts : Options,show_localp:Boolean)
  {
     try{PaintTreeBasic.Init_scaling(1.0f)
     val new_id = DialogFct.pptree(tr,0,"for export",false,0,ginfos,opts.set_tree_dont_open_windowp(true))
     val pro_dir = (file.FileOperations(dir)/lem_name)
     kiv.gui.file.create_dir_til_ok(new Directory(pro_dir.getAbsolutePath))

     val png_file = (file.FileOperations(pro_dir)/"proof-tree.png")
     DialogFct.dialog_export_tree(new_id, png_file.getAbsolutePath())
     val nod_file = (file.FileOperations(pro_dir)/"proof")
     val treecoords = PaintTree.get_tree_coordinates(new_id)
     val ((width,height),nodes) = treecoords
     // The root is the node with an empty path; if none exists, an info message is printed and 0
     // is used.
     val concl_num = orl(find((x: NodeCoords) => x.path.isEmpty,nodes).goalno,{print_info("export-a-tree",lformat("proof ~A: conclusion not found!",lem_name)); 0} )
     val outobj = (lem_name,concl_num,"proof-tree.png",width,height,nodes.map(nc => (nc.x,nc.y,nc.goalno,nc.path)))
     val aliases = List(("SEPT","COORDINATES"),("SEPT1","NAME"),("SEPT2","CONCLUSION"),("SEPT3","IMAGE"),("SEPT4","WIDTH"),("SEPT5","HEIGHT"),
                        ("SEPT6",""),("SEPT7","PROOF"),("LE",""),("QUAD","NODE"),("QUAD1","X"),("QUAD2","Y"),("QUAD3","NUM"))
     DialogFct.write_status(lformat("Exporting node coordinates to ~A ...",nod_file.getAbsolutePath()))
     DialogFct.close_treewin(new_id)
     DialogFct.write_status(lformat("Exporting proof steps for ~A ...",lem_name))
     val resstring = export_proofsteps(nodes,tr,ginfos,dir,lem_name,show_localp)
	 /**
	  * Rebuilt as a 7-tuple so the step strings print as the PROOF element (alias SEPT7).
	  */
	 val outobj2 = (outobj._1,outobj._2,outobj._3,outobj._4,outobj._5,outobj._6,resstring)
	 val str = Prettyprint.xml_print(outobj2,aliases,List("QUAD4"))
     // Level 2 is the level the link builders use for files in a theorem's subdirectory.
     kiv.gui.file.save_xml_file(2,str,nod_file)
}
  finally{
   PaintTreeBasic.Init_scaling(Scaling.treescale)
}
}

  /**
   * getOrElse evaluates the kivdebug default only on a miss, formatting errmess with the path and
   * proof name.
   */
  def htlookuptp[A](ht : scala.collection.mutable.HashMap[List[Int],A],tp : List[Int],errmess : String,lem_name : String) : A =
    ht.getOrElse(tp,kivdebug(lformat(errmess,tp,lem_name)))

  /**
   * tr_nod pairs a node's tree path with (path, subtree, goal infos per premise, conclusion XML).
   * tp2nodeht gives each path's painted node number, and tp2treeht holds entries of tr_nod's
   * shape. Open goals become QUAD, rule steps with a history SEPT, other steps QUINT. Each is
   * tagged PROOFNODE with proofname and, except at the root, previous set to the parent's number.
   */
  def export_one_proofstep(tr_nod : (List[Int],(List[Int],Tree,List[List[Goalinfo]],String)),
                           tp2nodeht : scala.collection.mutable.HashMap[List[Int],NodeCoords],
                           tp2treeht : scala.collection.mutable.HashMap[List[Int],(List[Int],Tree,List[List[Goalinfo]],String)],
                           dir : File, lem_name : String,show_localp:Boolean) : String =
    {val (tp,(_,a_step,ginfosli,xseq)) = tr_nod
     val openp = a_step.seqp
     val a_node = htlookuptp(tp2nodeht,tp,"export-one-proofstep: can't find treepath ~A in proof ~A",lem_name)
     val num = a_node.goalno
     val nodfile = file.FileOperations(file.FileOperations(dir)/lem_name)/s"${num}.xml"
     var attr = lformat("PROOFNODE proofname=\"~A\"",lem_name)
     attr = if(tp.isEmpty) attr else lformat("~A previous=\"~A\"",attr,htlookuptp(tp2nodeht,tp.init,"export-one-proofstep: can't find parent path ~A in proof ~A",lem_name).goalno)
       if(openp)
         {val theginfo = ginfosli.head.head
          val gt = theginfo.goaltype
          val prooflemmaginfo = theginfo.goaltypeinfo
          // Lemma goals give "lemma", or "proof-lemma" when the info carries a path into this
          // proof. INFO then holds thelemmagtinfo, or the node number found at that path; other
          // goals repeat their type.
          val ty = if(gt == Lemmagoaltype)
	                 if(!prooflemmaginfo.prooflemmagoaltypeinfop) "lemma" else "proof-lemma"
                 else if(gt == Speclemmagoaltype) "spec-lemma" else "open"
          val li = if(gt == Lemmagoaltype)
                      if(!prooflemmaginfo.prooflemmagoaltypeinfop)
                        prooflemmaginfo.thelemmagtinfo 
                       else
                        {val nodeht = htlookuptp(tp2nodeht,prooflemmaginfo.thelempath,"export-one-proofstep: can't find parent path ~A in proof ~A",lem_name)
                        val proof_lemma_node_number   = nodeht.goalno
                        pp(proof_lemma_node_number,0)}                  
                      else if(gt == Speclemmagoaltype)
                        "spec-lemma"
                      else
                        "open"
          val info = (num,ty,li,xseq)
          val xstr = Prettyprint.xml_print(info,List(("QUAD",attr),("QUAD1","NUM"),("QUAD2","TYPE"),("QUAD3","INFO"),("QUAD4","")),Nil)
          return xstr
         }
       // Premise indices start at 1: premise 2 of the node at List(1) is looked up at List(1, 2).
       val subtrs = a_step.subtr
       val subgoalpremnos = List.range(1,subtrs.length+1) // really only for sequents
       val com = a_step.comment
       if(com.cosicommentp)
	     {val hist = com.comhist
		  val rule_name0 = hist.histrulename
		  val rule_args0 = hist.histrulearg
	          val (rule_name1,rule_args1) = PaintTree.real_rulename_and_arg(rule_name0,rule_args0)
                  // interactive_heu gives "User applied rule r", system_heu gives "System applied
                  // rule r", and any other heuristic h gives "Heuristic h applied rule r".
                  val rule_str = if(hist.histheuname == GoalinfoFct.interactive_heu) lformat("User applied rule ~A",rule_name1)
                                   else if(hist.histheuname == GoalinfoFct.system_heu) lformat("System applied rule ~A",rule_name1)
                                   else lformat("Heuristic ~A applied rule ~A",hist.histheuname,rule_name1)
		  val rule_args_str = Prettyprint.htmlpp(rule_args1)
		  val extras = hist.histextras
                  val add_str : String = Prettyprint.htmlpp(xformat("~{~A~^~%~}",extras map (_.pp_proofextra)))  
		  // Walks premise index, subtree and goal infos together. Sequent subgoals whose first
		  // goal info is a local simplifier rule throw fail unless show_localp is set. The others
		  // become (node number, conclusion XML).
		  val num_news =
		    mapremove3((x : Int, sub : Tree, gis : List[Goalinfo]) =>
                               if(sub.seqp && !show_localp && gis.head.is_local_simprule) throw fail
		               else
		                 {val tpx = tp:+x
		                 val numsub = htlookuptp(tp2nodeht,tpx,"export-one-proofstep: can't find prem path ~A in proof ~A",lem_name).goalno
				 val seqsub = htlookuptp(tp2treeht,tpx,"export-one-proofstep: can't find prem path ~A in proof ~A",lem_name)._4
			    (numsub,seqsub)},
			subgoalpremnos,subtrs,ginfosli)
            val xinfo = (num,"step",rule_str,xseq,num_news,rule_args_str,add_str)
            val xstr = Prettyprint.xml_print(xinfo,List(("SEPT",attr),("SEPT1","NUM"),("SEPT2","TYPE"),("SEPT3","INFO"),("SEPT4",""),("SEPT5","NEWGOALS"),("SEPT6","RULEARGS"),("SEPT7","EXTRAS")),Nil)
            return xstr
	   }
       else
         {val coms = if(com.textp) com.string else ""
          val num_news = subgoalpremnos map
              (x => {val tpx = tp:+x
                  val num = htlookuptp(tp2nodeht,tpx,"export-one-proofstep: can't find prem path ~A (textcase) in proof ~A",lem_name).goalno
                  val seq = htlookuptp(tp2treeht,tpx,"export-one-proofstep: can't find prem path ~A (textcase) in proof ~A",lem_name)._4
                  (num,seq)})
          val xinfo = (num,"special",escape_lsgt(coms),xseq,num_news)
          val xstr = Prettyprint.xml_print(xinfo,List(("QUINT",attr),("QUINT1","NUM"),("QUINT2","TYPE"),("QUINT3","INFO"),("QUINT4",""),("QUINT5","NEWGOALS")),Nil)
          return xstr
	      }
           }

  /**
   * Prints each subtree's conclusion to XML once, so a parent listing its premises reuses the same
   * string from trht. export_one_proofstep then runs over every tree2listplus entry.
   */
  def export_proofsteps(nodes : List[NodeCoords],tree : Tree,goalinfos : List[Goalinfo],dir : File,lem_name : String,show_localp:Boolean) : List[String] =
    {val htnods = nodes map (x => (x.path,x))
     val ht = HashFct.listtohashtable(htnods)
     val trli = tree.tree2listplus(lem_name,goalinfos,show_localp)
     val ptrli = trli map (tr => (tr._1,(tr._1,tr._2,tr._3,Prettyprint.xml_print(tr._2.concl_2,Nil,Nil)))) //Kopie der Sequents
     val trht = HashFct.listtohashtable(ptrli)
     val allstrs = Primitive.mapremove(x => export_one_proofstep(x,ht,trht,dir,lem_name,show_localp),ptrli)
     allstrs
    }
  
  /**
   * Theorems with neither an existing nor a stored proof throw fail; the callers wrap this call in
   * orl, so such a theorem is skipped.
   */
  def export_one_proof(lem_name : String, base : Lemmabase, dir : File, opts : Options) : Unit =
    {val linfo = LemmainfoList.toLemmainfoList(base.thelemmas).get_lemma(lem_name)
     val proofp = linfo.proofexistsp || linfo.proofstoredp 
     val show_localp = opts.showlocalsimprulesp
     if(!proofp) throw fail
     val pris = base.load_lemma_proof_til_ok(None,lem_name)
     val tree = pris._1
     val gis = pris._2.proofgoalinfos
     DialogFct.write_status(lformat("Exporting proof tree for ~A ...",lem_name))
     export_a_tree(tree,gis,dir,lem_name,opts,show_localp)
   }
 // spec hat keine lemmas, aber simplifier, usubsts, usubstp-list
  def xml_spec[A,B](spec_name : A,uninstalledp : Boolean,
                    body : B) : String =
    // An uninstalled spec gives an empty KIVSPEC with uninstalled="true". Otherwise body is
    // inserted unescaped, so it must already be XML.
    if(uninstalledp) 
      lformat("<KIVSPEC name=\"~A\" uninstalled=\"true\"></KIVSPEC>",spec_name)
    else
      lformat("<KIVSPEC name=\"~A\"><SPECBODY>~A</SPECBODY></KIVSPEC>",spec_name,body)

  /**
   * Collects a theorem's info, validity, simplifier features, history, the sorted theorems using
   * it directly, unit links from locks, its comment and its used properties. A theorem absent from
   * locks or th_uses_props gets an empty list or empty strings.
   */
  def xml_one_linfo_long(unit_name : Unitname,lem_name : String,locks : List[(String,List[List[Unitname]])],base : Lemmabase,links : List[(Unitname,Extunitname)],th_uses_props : List[(String,String,String)]) : String =
  {val linfo = LemmainfoList.toLemmainfoList(base.thelemmas).get_lemma(lem_name)
   val xlinfo = linfo.xml_linfo(true)
   val vali = IOFunctions.format_validstate(linfo.validity)
   val feats = linfo.simpfeatures
   val hist = linfo.histinfo
   val used_by = sort_strings(LemmainfoList.toLemmainfoList(base.thelemmas).directly_usedby_lemmas(List(lem_name)))
   val uby = orl(assocsnd(lem_name,locks),List())
   val uus = mapremove((us: List[Unitname]) => unitlink(us.head,2,links,unit_name,lem_name),uby)
   val xcom = escape_lsgt(linfo.lemmacomment)
   val head = lformat("LONGLEMMAINFO name=\"~A\"",lem_name)
   val used_props = th_uses_props.find(x => x._1 == lem_name).getOrElse((lem_name,"",""))
   val x_props = concat(List(used_props._2,used_props._3))
   val entry = (xlinfo,vali,feats,hist,used_by,uus,xcom,x_props)
   val xentry = Prettyprint.xml_print(entry,List(("OCT",head),("OCT1",""),("OCT2","VALIDITY"),("OCT3","FEATURES"),
                                                 ("OCT4","HISTORY"),("OCT5","USEDBY"),("OCT6","USEDBYUNITS"),
                                                 ("OCT7","COMMENT"),("OCT8","")),Nil)
   xentry}

  // formats, for each theorem, the used spec lemmas and the used simplifier rules as xml

  def xml_theorems_use_properties[A,B,C,D,E](th_uses : (List[(A,List[(String,B,String,C)],List[(String,D,String,E)])]), links : List[(Unitname,Extunitname)]) :  List[(A,String,String)] =
    // Each use entry is (spec, instance, lemma, fourth field). Spec "???" gives "Unknown" links
    // with empty targets; other specs get spec and lemma links at level 2, since the result goes
    // into each theorem's long entry.
    th_uses map (x => (x._1,
                        Prettyprint.xml_print(mapremove((y: (String, B, String, C)) => orl(if(y._1 == "???") (Htmllink("","Unknown"),y._2,Htmllink("","Unknown"),y._4)
                                                                 else (speclink(y._1,2,links),y._2,lemmalink(y._1,y._3,2,links),y._4),
                                                                 kivdebug(lformat("xml-theorems-use-properties: failed first for entry ~A",x)))
                                                                , x._2),
                           List(("LIST","USED_SPECLEMS"),("LE",""),("QUAD","USED_SEQ"),("QUAD1","SPECNAME"),("QUAD2","INSTNAME"),("QUAD3","LEMNAME")),List("QUAD4")),
                        Prettyprint.xml_print(mapremove((y: (String, D, String, E)) => orl(if(y._1 == "???") (Htmllink("","Unknown"),y._2,Htmllink("","Unknown"),y._4)
                                                                 else (speclink(y._1,2,links),y._2,lemmalink(y._1,y._3,2,links),y._4),
                                                                 kivdebug(lformat("xml-theorems-use-properties: failed second for entry ~A",x)))
                                                                , x._3),
                           List(("LIST","USED_SIMPRULES"),("LE",""),("QUAD","USED_SEQ"),("QUAD1","SPECNAME"),("QUAD2","INSTNAME"),("QUAD3","LEMNAME")),List("QUAD4"))))

  
  /**
   * Groups used properties under a link to their source spec, as USED_IN pairs of (spec, instance,
   * lemma links, first field) with the third field. A non-empty spec name in sil needs at least
   * three elements; an empty one gives "Unknown" links. Level 1 matches the unit export directory.
   */
  def xml_used_props_by_spec[A,B](sus_all : List[(String,List[(A,List[String],B)])], links : List[(Unitname,Extunitname)]) : String =
  {val sus_sis = mapremove((x: (String, List[(A, List[String], B)])) => Prettyprint.xml_print((orl(if(x._1 == "") Htmllink("","Unknown") else speclink(x._1,1,links),
                                                           kivdebug(lformat("xml-used-props-by-spec: failed in outer lookup for entry ~A",x))),
                                                       mapremove((y: (A, List[String], B)) => {val sil = y._2
                                                                       val sil1 = orl(if("" == sil(0)) (Htmllink("","Unknown"),"",Htmllink("","Unknown"),y._1)
                                                                                      else (speclink(sil(0),1,links),sil(1),lemmalink(sil(0),sil(2),1,links),y._1),
                                                                                      kivdebug(lformat("xml-used-props-by-spec: failed in inner lookup for entry ~A",x)))
                                                                        Prettyprint.xml_print((sil1,y._3),List(("PAIR","USED_IN"),("FST",""),("SND",""),("QUAD","USED_SEQ"),("QUAD1","SPECNAME"),("QUAD2","INSTNAME"),("QUAD3","LEMNAME")),List("QUAD4"))}
                                                                       , x._2)),
                                  List(("PAIR","SPECUSEDBY"),("FST","SPECNAME"),("SND",""),("LIST",""),("LE","")),Nil),  sus_all)
   val sus_sisx = Prettyprint.xml_print(sus_sis,List(("LIST","USED_SIMPRULES_BY_SPEC"),("LE","")),Nil)
   sus_sisx}

}
