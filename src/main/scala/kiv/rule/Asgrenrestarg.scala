package kiv.rule

import kiv.expr.Xov

/** An assignment rule's position and the renaming it made (old variables, new variables). */
case class Asgrenrestarg(asgrenfmapos: Fmapos, asgren: (List[Xov], List[Xov])) extends Rulerestarg
