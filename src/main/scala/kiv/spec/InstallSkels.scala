/*
 * Builds the starter text for new specification, module, lemma, formula, declaration and
 * configuration files, each method filling one fixed template through lformat. The templates use
 * Lisp-style format directives: ~A inserts the next argument, ~% inserts a newline (~6% inserts
 * six), and ~{~A~^, ~} prints a list joined by commas. Most spec methods take a list of
 * specification names, and a name's position decides its role, such as head as parameter or
 * export, second as import and the rest as used specs. Methods share no state; each reads only its
 * arguments and, for the config skeleton, lists held by other objects.
 */
package kiv.spec

import kiv.printer.Prettyprint._
import kiv.util.Primitive
import kiv.command.HeuristicSets
import kiv.kivstate.{ConfigFct, Options}

/**
 * Holds the skeleton generators; every method only returns a String built from its arguments and
 * writes nothing.
 */
object InstallSkels {
 def get_skel_substituteddataasmspec(contextspec : String, substitutionrefinementspec : String) : String = 
  // The refinement spec fills the first ~A (after "substitute") and the context spec fills the
  // second (after "in"), the reverse of the parameter order.
  lformat("substituted data asm specification\n"+
	  "       ;; name\n\n"+
          "       substitute ~A in ~A\n\n"+
          "end substituted data asm specification~%",
	  substitutionrefinementspec, contextspec)

  // Expects at least one name: the head is the parameter spec and the rest become the using
  // clause; an empty list makes head throw.
  def get_skel_gendataspec(param_used_specs : List[String]) =
  {
    val param_spec = param_used_specs.head
    val used_specs = param_used_specs.tail
    // With no used specs the slot is the empty string, leaving only a blank indented line;
    // List("nat","list") instead yields a newline, "       using nat, list" and another newline.
    val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%",used_specs)

  lformat("generic data specification\n\n"+
          "       parameter ~A\n"+
          "       ~A\n\n"+
          ";; <sort defs>\n\n"+
          ";; variables ;\n\n"+
          ";; size functions ;\n\n"+
          ";; order predicates ;\n\n"+
          "end generic data specification~%",param_spec,using_string)}

  // All names go into the using clause, and an empty list still gives a complete skeleton with an
  // empty slot. Only "state variables", "declarations" and the init procedure are live text; the
  // other sections are ";;" placeholders.
  def get_skel_dataasmspec(used_specs : List[String]) =
  {
    val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%",used_specs)

  lformat("data asm specification\n\n"+
          "       ;; name\n\n"+
          "       ~A\n\n"+
          ";; sorts ;\n\n"+
          ";; constants ;\n\n"+
          ";; functions ;\n\n"+
          ";; predicates ;\n\n"+
          ";; procedures\n\n"+
          ";; variables\n\n"+
          ";; partial functions ;\n\n"+
          ";; partial predicates ;\n\n\n\n"+
          ";; options ;\n\n"+
          "state variables ;\n\n"+
          ";; ghost state variables ;\n\n"+
          ";; thread id ;\n\n"+
          ";; sequential/concurrent\n"+
          ";;   invariants ;\n"+
          ";;   rely condition\n"+
          ";;   idle predicate\n"+
          ";;   deadlock freedom | lock freedom\n"+
          ";;   ownership fields ;\n"+
          ";;   ownership hierarchy ;\n"+
          ";;   invariant expressions ;\n\n"+
          ";; crash predicate ;\n\n"+
          ";; synchronized predicate ;\n\n\n\n"+
          "declarations\n\n"+
          "init:\n"+
          "init#()\n"+
          "  initialization\n"+
          "{\n"+
          "  skip\n"+
          "};\n\n"+
          ";; recovery:\n"+
          ";; recovery#()\n"+
          ";;   recovery\n"+
          ";; {\n"+
          ";;   skip\n"+
          ";; };\n\n"+
          "end data asm specification~%",using_string)}

  // Needs at least two names: the first is the export spec, the second the import spec and the
  // remainder the using clause; fewer than two makes head or tail.head throw.
  def get_skel_asmrefinementspec(export_import_used_specs: List[String]) =
    {
      val export_spec = export_import_used_specs.head
      val import_spec = export_import_used_specs.tail.head
      val used_specs = export_import_used_specs.tail.tail
      val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%", used_specs)
  lformat("asm refinement\n\n"+
          "export ~A\n"+
          "import ~A\n"+
          "~A\n\n"+
          ";; variables\n\n"+
          ";; by mapping\n\n"+
	  "abstraction relation\n\n"+
          "end asm refinement~%", export_spec, import_spec, using_string)  }

  def get_skel_asmreductionspec(dataasm_specs: List[String]) =
    {
      // Unlike the using strings elsewhere, the list is formatted even when empty, which then
      // leaves a newline, two spaces and a newline.
      val dataasm_specs_str = lformat("~%  ~{~A~^, ~}~%", dataasm_specs)

      // The ";;" lines with proc0# to proc3# and $alpha, $beta and $gamma are commented sample
      // mover declarations for the user to edit; lformat substitutes nothing into them.
      lformat(
        "asm reduction\n"+
        "~A\n\n"+
        ";; variables\n\n"+
        ";; inline calls\n"+
        ";;   proc0#\n\n"+
        ";; right mover proc1# ;\n"+
        ";; left mover proc2# ;\n"+
        ";; both mover proc3# ;\n\n"+
        ";; right mover atomic { $alpha } ;\n"+
        ";; left mover atomic { $beta } ;\n"+
        ";; both mover atomic { $gamma } ;\n\n"+
        "end asm reduction~%", dataasm_specs_str)
    }

  // Follows the reduction skeleton's layout: the reduction spec names go on their own indented
  // line, comma separated, with no emptiness check.
  def get_skel_reducedasmspec(reduction_specs:List[String]) =
  {
    val reduction_specs_str = lformat("~%  ~{~A~^, ~}~%", reduction_specs)

    lformat(
      "reduced data asm specification\n" +
      ";;  name\n" +
      "~A\n\n" +
      ";;  final\n" +
      ";;  sequential/concurrent\n" +
      ";;    invariants ;\n" +
      ";;    guarantee\n" +
      ";;    idle predicate\n" +
      ";;    ownership fields ;\n" +
      ";;    ownership hierarchy ;\n" +
      ";;    invariant expressions ;\n\n" +
      "end reduced data asm specification~%", reduction_specs_str)
  }

  def get_skel_asmrenamingspec(dataasm_specs:List[String]) =
    // The list is iterated directly inside the header line, so List("a","b") gives "rename data
    // asm specification ", a newline, then "  a, b". The arrow line is only a commented example.
    lformat("rename data asm specification ~%  ~{~A~^, ~}~%" +
      "by morphism\n\n" +
      ";; $oldAsmName [$oldState1, $oldState2, ...] → $newAsmName [$newState1, $newState2, ...];\n\n" +
      "end rename data asm specification~%", dataasm_specs)

  // n is the number of leading names that are parameters; the rest are used specs.
  // List("P","U1","U2") with n = 1 gives "parameter P" and "using U1, U2", while n = 0 gives no
  // parameter line. If n exceeds the list length, take keeps all names and drop keeps none, so
  // nothing throws.
  def get_skel_complexspec(param_used_specs : List[String], n : Int) =
  {
    val param_specs = param_used_specs.take(n)
    val used_specs = param_used_specs.drop(n)      
    val param_string = if (param_specs.isEmpty) "" else lformat("~%       parameter ~{~A~^, ~}~%",param_specs)    
    val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%",used_specs)

  // Either slot may be empty, which leaves a line holding only indentation.
  lformat("specification\n\n"+
          "       ~A\n"+
          "       ~A\n"+
          "\n"+";; data types\n\n"+
          ";; variables ;\n\n"+
          ";; size functions ;\n\n"+
          ";; order predicates ;\n\n"+
          ";; sorts ;\n\n"+
          ";; constants ;\n\n"+
          ";; functions ;\n\n"+
          ";; predicates ;\n\n"+
          ";; procedures\n\n"+
          ";; variables\n\n"+
	  ";; partial functions ;\n\n" +
          ";; partial predicates ;\n\n"+
          ";; induction ;\n\n"+
          ";; axioms\n\n"+
	  ";; declarations\n\n"+
          "end specification~%",param_string,using_string)}

  // Plain data specification; the using slot follows the same empty-or-clause rule as the other
  // skeletons.
  def get_skel_basicdataspec(used_specs : List[String]) =
  {
    val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%",used_specs)

  lformat("data specification\n\n"+
          "       ~A\n\n"+
          ";; <sort defs>\n\n"+
          ";; variables ;\n\n"+
          ";; size functions ;\n\n"+
          ";; order predicates ;\n\n"+
          "end data specification~%",using_string)}

  // Built by plain string concatenation without lformat, so no directives are interpreted and the
  // text ends with a literal newline.
  def get_skel_basicspec() =
  ("specification\n\n"+
   ";; sorts ;\n\n"+
   ";; constants ;\n\n"+
   ";; functions ;\n\n"+
   ";; predicates ;\n\n"+      
   ";; procedures ;\n\n"+
   ";; variables ;\n\n"+
   ";; partial functions ;\n\n"+
   ";; partial predicates ;\n\n"+
   "\n;; induction ;\n\n"+
   ";; axioms\n\nend specification\n") 

  // Uses the same head/tail split as the generic data skeleton: the first name is the parameter
  // and the others are used specs; an empty list throws on head. The "target" line is always
  // emitted.
  def get_skel_genspec(param_used_specs : List[String]) =
  {
    val param_spec = param_used_specs.head
    val used_specs = param_used_specs.tail
    val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%",used_specs)

  lformat("generic specification\n\n"+
          "       parameter ~A\n"+
          "       ~A\n"+
          "       target\n\n"+
          ";; sorts ;\n\n"+
          ";; constants ;\n\n"+
          ";; functions ;\n\n"+
          ";; predicates ;\n\n"+      
          ";; procedures ;\n\n"+
          ";; variables ;\n\n"+
	  ";; partial functions ;\n\n"+
          ";; partial predicates ;\n\n"+ 
          ";; induction ;\n\n"+
          ";; axioms\n\n"+
	  ";; declarations\n\n"+
          "end generic specification\n",param_spec,using_string)}

  def get_skel_enrichedspec(used_specs : List[String]) =
  // Every name in the list is placed after "enrich", comma separated; an empty list produces
  // "enrich  with".
  lformat("enrich ~{~A~^, ~} with\n\n"+
          ";; sorts ;\n\n"+
          ";; constants ;\n\n"+
          ";; functions ;\n\n"+
          ";; predicates ;\n\n"+      
          ";; procedures ;\n\n"+
          ";; variables ;\n\n"+
	  ";; partial functions ;\n\n"+
          ";; partial predicates ;\n\n"+ 
          ";; induction ;\n\n"+
          ";; axioms\n\n"+
	  ";; declarations\n\n"+
          "end enrich~%",used_specs)

  def get_skel_asmspec(used_specs : List[String]) =
  {
    val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%",used_specs)

  // The (: ... :) pairs are comment delimiters in the spec syntax, as the lemma skeleton explains,
  // so ASM#, RULE# and "signature" are shown to the user as placeholders.
  lformat("asm specification (: ASM# :)\n"+
          "   ~A\n"+
          "\n"+
          "   (: signature :)\n\n\n"+
          "   input variables ;\n"+
          "   state variables ;\n\n"+
          "   initial state ;\n\n"+
          "   asm rule (: RULE# :)\n\n" +
	  "   declarations\n\n\n\n"+
          "end asm specification\n",using_string)
  }

  // The element type is generic because lformat only prints the elements. The head is the spec
  // being actualized and the tail is listed after "with"; ~6% leaves six newlines for the morphism
  // to be typed. An empty list throws on head.
  def get_skel_actualizedspec[A](used_specs : List[A]) =
    lformat("actualize ~A with ~{~A~^, ~} by morphism~6%"+
	    "end actualize~%",used_specs.head,used_specs.tail)

  // The element at index n is the generic spec; the n names before it are parameters and the names
  // after it are the actual specs placed after "with".
  def get_skel_instantiatedspec(used_specs : List[String], n : Int) =
  {
    val spec_names = used_specs
    val use_string = lformat("~{~A~^, ~}",spec_names.drop(n + 1))

  // n + 1 - 1 is simply index n. List("P1","P2","G","A1","A2") with n = 2 gives "instantiate
  // parameter P1, P2 < G with A1, A2 by mapping", and with n = 0 List("G","A") gives "instantiate
  // G with A". The list must hold more than n elements or the index access throws.
  lformat("instantiate ~A with ~A by mapping~6%"+
          "end instantiate~%",
          if (n == 0) spec_names(n + 1 - 1) else lformat("parameter ~{~A~^, ~} < ~A",spec_names.take(n),spec_names(n + 1 - 1)),use_string)  
  }

  // Only the head of the list is used; further names are ignored, and an empty list throws.
  def get_skel_renamedspec(used_specs : List[String]) = 
    lformat("rename ~A by morphism~6%"+
	    "end rename~%",used_specs.head)

  def get_skel_automatonspec(used_specs : List[String]) =
    {
      // Same using rule as the other skeletons; every name in the list is a used spec.
      val using_string = if (used_specs.isEmpty) "" else lformat("~%       using ~{~A~^, ~}~%", used_specs)

      lformat("automaton specification\n"  +
        "     ~A\n\n"+
		    ";; sorts ;\n\n"+
		    ";; constants ;\n\n"+
		    ";; functions ;\n\n"+
		    ";; predicates ;\n\n"+      
		    ";; procedures ;\n\n"+
		    ";; variables ;\n\n"+
		    ";; partial functions ;\n\n"+
		    ";; partial predicates ;\n\n"+ 
		    ";; induction ;\n\n"+
		    ";; axioms\n\n"+
		    "state variables;\n\n"+
		    "initial state ;\n\n"+
		    "declarations\n\n"+
        "end automaton specification~%", using_string)}

  def get_skel_automatonrefinement(used_specs : List[String]) =
  {
    // The first two names are export and import, and only a third or later name joins the using
    // clause, so size < 3 leaves the slot empty instead of taking tail.tail of a short list. Fewer
    // than two names makes the arguments below throw.
    val using_string = if (used_specs.size < 3) "" else lformat("~%       using ~{~A~^, ~}~%", used_specs.tail.tail)

    lformat("automaton refinement\n\n"  +
    "  export ~A\n\n"+
		"  import ~A\n\n"+
		"  ~A\n\n"+
		"  ;; functions\n\n"+
		"  ;; predicates\n\n"+
    "  ;; axioms\n\n"+
    "  ;; Formula in gs, lsf, and pcf of both automatons\n"+
    "  ;; abstraction relation\n\n"+
    "  ;; Formula using global and local state variables and pc of both automatons along with the threadid\n"+
    "  local abstraction relation\n\n"+
    "  action mapping\n\n"+
    "  ;; importAction(paramvars); -> exportAction1(paramvars, global state vars), exportAction2(paramvars, global state vars)\n\n"+
		"end automaton refinement\n", used_specs.head, used_specs.tail.head, using_string)}

  // Uses only the first two names, as export and import; later names are dropped and fewer than
  // two throw. The "by mapping" block lists, inside a (: :) comment, the mapping forms the user
  // may write.
  def module_skel(used_specs : List[String]) =
    lformat("module\n\n" +
      "  export ~A\n\n" +
      "  import ~A\n\n" +
      "  ;; sorts\n\n" +
      "  ;; constants\n\n" +
      "  ;; functions\n\n" +
      "  ;; predicates\n\n" +
      "  ;; procedures\n\n" +
      "  ;; partial functions\n\n" +
      "  ;; partial predicates\n\n" +
      "  ;;  declarations\n\n" +
      "   by mapping\n" +
      "       (: mappings of one of the forms\n" +
      "       : sort → sort1, ... sortn;\n" +
      "       op → exprorproc1, ... exororprocn;\n" +
      "       var → var1, ... , varn;\n" +
      "       :)\n\n\n" +
      "end module\n", used_specs.head, used_specs.tail.head)

  def patterns_skel[A](dir : A) =
    // The ";;;" header lines describe the syntax of a pattern entry; the text ends with a live
    // "patterns" keyword followed by commented pattern and rule placeholders.
    lformat("\n;;;****************************************************************************************\n"+
            ";;;\n"+
            ";;; This file contains rules for the 'use patterns' heuristic\n"+
            ";;;\n"+
            ";;; An entry to this list has the following form:\n"+
            ";;;\n"+
            ";;; pattern: <sequent> ;\n"+
            ";;; [forbidden: <sequent> ;]\n"+
            ";;; rule: <name> [rulearg];\n"+
            ";;; [apply rule: (1 | 11 | once | unique | always);]\n"+
            ";;;\n"+
            ";;; rulearg can be e.g.:\n"+
            ";;;\n"+
            ";;; for apply lemma: <lemmaname> with [<variables>] -> [substitution];\n"+
            ";;;                  <lemmaname> from specification <specname> with [<variables>] -> [substitution];\n"+
            ";;;                  <lemmaname> from specification <specname> [<instname>] with [<variables>] -> [substitution];\n"+
            ";;;\n"+
            ";;;****************************************************************************************\n\n"+
            "patterns\n\n"+
            ";; pattern:\n"+
            ";; rule:\n\n")

  def spec_sequents_skel[A,B](spec_name : A, dir : B) =

 // The "lemmas" section and its ";;; END" marker come first because, as the text itself states,
 // reading stops after END, so the explanation that follows is never parsed as lemmas.
 lformat("\nlemmas\n\n"+
         ";; <name> : <sequent> ;\n"+
         ";; used for : <some_flags> ; comment : <some_comment> ;\n\n"+
         ";;; END\n\n"+
         ";;;****************************************************************************************\n"+
         ";;; This file is used to add additional theorems.\n"+
         ";;; 1. Two semicolons start a line comment\n"+
         ";;; 2. (: ... :) delimit a comment. They can be nested!\n"+
         ";;; 3. Reading stops after ;;; END\n"+
         ";;; 4. Theorems have the form\n\n"+
         "<name> : <sequent> ; used for : <some_flags> ; comment : <some_comment> ;\n\n"+
         "     'used for' and 'comment' are optional.\n"+
         "     <some_comment> may be any text not containing a ;\n"+
         "     <some_flags> is a comma separated list with information that the lemma should\n"+
         "     be used as a simplifier rule or something like that. Since you can add or delete\n"+
         "     simplifier rules etc. by menu commands, you can always omit 'used for' if you want.\n"+
         "     Note: changing the flags or the comment only works if the sequent is changed too!!!\n"+
         "     possible flags are:\n\n"+
         "     s (simplifier rule), ls (local simplifier rule), f (forward), lf (local forward),\n"+
         "     e (elimination), c (cut), lc (local cut)\n\n")

  def mod_sequents_skel[A,B](mod_name : A, dir : B) =
    // Same layout as the specification lemma skeleton but without the "used for" flags; each
    // theorem takes only an optional comment.
    lformat("\nlemmas\n\n"+
            ";; <name> : <sequent> ;\n"+
            ";; comment : <some_comment> ;\n\n"+
            ";;; END\n\n"+
            ";;;****************************************************************************************\n"+
            ";;; This file is used to add additional theorems.\n"+
            ";;; 1. Two semicolons start a line comment\n"+
            ";;; 2. (: ... :) delimit a comment. They can be nested!\n"+
            ";;; 3. Reading stops after ;;; END\n"+
            ";;; 4. Theorems have the form\n\n"+
            "<name> : <sequent> ; comment : <some_comment> ;\n\n"+
            "     'comment' is optional. <some_comment> may be any text not containing a ;\n"+
            "     Note: changing the comment only works if the sequent is changed too!!!\n")

  def fmas_skel() =
    // ~2% ends the file with two newlines after the END marker.
    lformat(";; This file is used to add additional formulas (e.g. invariants, cut formulas, etc.)\n"+
            ";; Two semicolons start a line comment\n"+
            ";; (: ... :) delimit a comment. They can be nested!\n\n\n"+
          ";;; END <- reading stops here~2%")

   def decls_skel() = 
       // A single header comment line followed by four newlines.
       lformat(";; This file is used to add declarations~4%")

  // Project and unit config files get identical text because both delegate to config_skel.
  def config_project_skel() = config_skel()

  def config_unit_skel() = config_skel()

  // The seven lists after the template fill the seven ~{;; ~A~^~%~} blocks in order: heuristic
  // sets, PL, DL, TL and basic-rule heuristics, then option names and legal configs. Each element
  // becomes its own ";; " line, so every entry is offered commented out; an empty list leaves its
  // heading followed only by blank lines.
  def config_skel() =
  lformat(";;; this is a comment\n\n"+
	  ";; heuristics:\n\n"+
	  ";; ### heuristic sets ###\n~{;; ~A~^~%~}\n\n"+
	  ";; ### heuristics for PL\n~{;; ~A~^~%~}\n\n"+
	  ";; ### heuristics for DL\n~{;; ~A~^~%~}\n\n"+
	  ";;   ###  heuristics for TL ###\n~{;; ~A~^~%~}\n\n"+
	  ";;   ### heuristics for basicrules (usebasicrules? options) = T ###\n~{;; ~A~^~%~}\n\n"+
	  ";; options:\n\n~{;; ~A~^~%~}\n\n"+
	  ";; simplifier:\n\n"+
	  ";;       simp add <feature>\n"+
	  ";;       simp delete <feature>\n"+
	  ";;       forward add <feature>\n"+
	  ";;       forward delete <feature>\n\n"+
	  "configs:\n\n"+
	  "~{;; ~A~^~%~}\n\n",
	  Primitive.fsts(HeuristicSets.all_heuristic_sets),
	  HeuristicSets.plgoals_heuristics,
	  HeuristicSets.dlgoals_heuristics,
	  HeuristicSets.tlgoals_heuristics,
	  HeuristicSets.basicrules_heuristics,
	  Options.default_options.theoptions.map(_.optionname),
	  ConfigFct.legal_configs)
}
