package kiv.util

/**
 * A message with a type ("ok", "warning", "error"), a main line and further lines; lists of them
 * are sorted by type and main line (ListFct.sort_smessages).
 */
case class Structuredmessage(smstype: String, smsmainmessage: String, smsmessages: List[String])
