package kiv.smt

/** What a solver process printed, and its exit code if it terminated. */
case class ProcessResult(stdout: List[String], stderr: List[String], exitcode: Option[Int])
