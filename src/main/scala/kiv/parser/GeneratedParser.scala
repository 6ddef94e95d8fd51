package kiv.parser

/** The grammar's start symbols (goals): what a text is parsed as. */
object GeneratedParser {
  object AltGoals {
    val goal_expr = 1
    val goal_seq = 2
    val goal_patexpr = 3
    val goal_patprog = 4
    val goal_patseq = 5
    val goal_any = 6
    val goal_specification_file = 7
    val goal_prespecification_file = 8
    val goal_sequents_file = 9
    val goal_presequents_file = 10
    val goal_patterns_file = 11
    val goal_prepatterns_file = 12
    val goal_module_file = 13
    val goal_parserabbrevs_file = 14
  }
}
