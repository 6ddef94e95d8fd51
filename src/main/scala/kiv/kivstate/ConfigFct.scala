package kiv.kivstate

import kiv.printer.Prettyprint.lformat
import kiv.util.{Primitive, Usererror}

/**
 * The configuration of a project or unit (the config file): entries "heuristics", "options",
 * "simplifier" and "configs", each with its lines, a line being a list of words.
 */
object ConfigFct {
  type Configs = List[(String, List[List[String]])]

  val legal_configs: List[String] = List("heuristics", "options", "simplifier", "configs")

  private def get_config_lines(key: String, configs: Configs): List[List[String]] =
    configs.filter(_._1 == key).flatMap(_._2)

  /** the configured heuristics (or heuristic sets), one per line */
  def get_config_heus(configs: Configs): List[String] = get_config_lines("heuristics", configs).map(_.mkString(" "))
  /** the names of the options that are switched on */
  def get_config_opts(configs: Configs): List[String] = get_config_lines("options", configs).map(_.mkString(" "))
  /** the simplifier configs, each as its list of words (e.g. simp add feature) */
  def get_config_simp(configs: Configs): List[List[String]] = get_config_lines("simplifier", configs)
  /** the global configs (e.g. "no exit all", "top specification name") */
  def get_config_configs(configs: Configs): List[String] = get_config_lines("configs", configs).map(_.mkString(" "))

  /** The default options with the configured boolean options switched on. */
  def options_from_configs(configs: Configs): Options = {
    val names = get_config_opts(configs)
    Options(Options.default_options.theoptions.map {
      case bo: Booloption if names.contains(bo.optionname) => bo.copy(thebooloption = true)
      case o => o
    })
  }

  /**
   * The configs of the lines of a config file: a line "heuristics:" (a legal key with a colon)
   * begins the entry of that key; the lines up to the next such line belong to it.
   */
  def adjust_configs(lines: List[List[String]]): Configs = {
    def header(line: List[String]): Option[String] = line match {
      case List(w) if w.endsWith(":") => Some(w.dropRight(1))
      case _ => None
    }
    val (entries, _) = lines.foldLeft((List[(String, List[List[String]])](), Option.empty[String])) {
      case ((acc, cur), line) => header(line) match {
        case Some(key) =>
          if (!legal_configs.contains(key))
            throw Usererror(List(lformat("Illegal config entry ~A; legal are ~{~A~^, ~}.", key, legal_configs)))
          (acc, Some(key))
        case None => cur match {
          case None => throw Usererror(List(lformat("Config line ~{~A~^ ~} stands before any entry.", line)))
          case Some(key) => (acc :+ ((key, List(line))), cur)
        }
      }
    }
    legal_configs.flatMap(key => {
      val ls = entries.filter(_._1 == key).flatMap(_._2)
      if (ls.isEmpty) Nil else List((key, ls))
    })
  }
}
