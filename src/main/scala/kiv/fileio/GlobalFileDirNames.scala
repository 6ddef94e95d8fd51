/*
 * Collects fixed file and directory names as string constants in one stateless object, so callers
 * refer to them by member rather than repeating literals.
 */
package kiv.fileio

object GlobalFileDirNames
{
val empty_name =""

val cosi_projects_file_name = "?/projects"
val projects_file_name_file = "projectsfilename" 
val devgraph_file_name = "devgraph"
val devgraph_status_file_name = "devgraph.hidden"
val DevGraphHiddenNodesFileName = "devGraphHiddenNodes"

val	library_info_file_name = "libraries"

val	module_file_name             = "module.utf8"
val    patterns_file_name           = "patterns.utf8"
val	config_file_name             = "config"

val	parser_abbrevs_file_name = "abbreviations"

val	sequents_file_name           = "sequents.utf8"
val	fmas_file_name               = "formulas.utf8"
val	decls_file_name               = "declarations"
val intern_postfix   = "ppl"
val	specification_file_name      = "specification.utf8"  

/**
 * These subdirectory names end in a slash, unlike the plain file names above.
 */
val lemma_subdirectory = "proofs/"
val proofs_subdirectory = "doc/"
val export_subdirectory = "export/"
val intern_subdirectory = ""


val global_lemma_filename =	"Base"
val	hidden_simp_rules_filename = "HiddenSimpRules"

/**
 * These are hyphen-led suffixes rather than whole names; "-proof" is also a prefix of
 * "-proof-info", so prefix tests must try the longer one first.
 */
val	proof_string                 = "-proof"
val	proof_info_string            = "-proof-info"

// name of the directory lock file
val	directory_lock               ="lock"
/**
 * Both default directories end in a slash, while the lemma-config entry between them is a file
 * name.
 */
val default_specs_directory ="specs/"
  val config_lemmas_filename="config-lemmas.txt"
val default_module_directory ="mods/"

val doc_directory ="doc/"

val classdiagramdirectory ="classdiagram/"
}
