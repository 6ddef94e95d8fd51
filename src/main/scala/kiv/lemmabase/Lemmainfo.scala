package kiv.lemmabase

import kiv.proof.Seq

/** The empty lemma info that new lemma infos are copied from, and the naming of new lemmas. */
object Lemmainfo {
  val null_lemmainfo: Lemmainfo0 =
    Lemmainfo0("", Seqgoal(Seq.null_seq), Userlemma, "", Nil, Nil, Nil, Nil, 0, 0, 0,
               false, false, false, None, false, None, false)

  /**
   * One name per given name, in the same order. A name that is empty, already taken (ex_names) or
   * given before in the list is replaced by prefix followed by the first free number.
   */
  def new_udnames(prefix: String, names: List[String], ex_names: List[String]): List[String] = {
    var taken = ex_names.toSet
    var no = 1
    names.map { name =>
      val newname =
        if (name != "" && !taken.contains(name)) name
        else {
          val base = if (name == "") prefix else name + "-"
          while (taken.contains(base + no)) no += 1
          base + no
        }
      taken += newname
      newname
    }
  }

  def new_names_for_quad[A, B, C](prefix: String, quads: List[(String, A, B, C)],
                                  ex_names: List[String]): List[(String, A, B, C)] = {
    val names = new_udnames(prefix, quads.map(_._1), ex_names)
    names.zip(quads).map { case (na, (_, a, b, c)) => (na, a, b, c) }
  }
}
