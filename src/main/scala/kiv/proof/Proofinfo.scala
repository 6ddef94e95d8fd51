package kiv.proof

import kiv.util.KivType

/** What is stored with a proof besides its tree: the goalinfos of its premises and the extras. */
case class Proofinfo(proofgoalinfos: List[Goalinfo], proofextras: List[Proofextra]) extends KivType
