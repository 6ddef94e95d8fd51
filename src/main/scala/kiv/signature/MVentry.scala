package kiv.signature

/**
 * A meta variable of the patterns ($phi, $vl, $alpha, ...). Matching binds meta variables, so
 * they are the keys of a match (HashMap[MVentry, Any]).
 */
trait MVentry extends Sigentry
