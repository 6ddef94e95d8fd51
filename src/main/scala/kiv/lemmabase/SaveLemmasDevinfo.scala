package kiv.lemmabase

import kiv.kivstate.Devinfo

trait SaveLemmasDevinfo { self: Devinfo =>
  /** Stores the current proof as the proof of its lemma (see Lemmabase.update_lemma) and saves the base. */
  def devinput_update_lemma: Devinfo = ???
}
