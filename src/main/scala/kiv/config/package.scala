package kiv

import java.io.File

/**
 * The configuration of the prover from its environment.
 */
package object config {

  /** The names of the environment variables that the prover reads. */
  object environment {
    /** The JNI library of Z3's Java interface (libz3java). */
    val KIV_LIBZ3JAVA_PATH = "KIV_LIBZ3JAVA_PATH"
  }

  /** Switches of the translation to SMT solvers. */
  object smt {
    /** Translates arrays both ways and compares the results (for tests only). */
    var arrayConverterTest: Boolean = false
    /** Translates functions of one argument to unconstrained arrays. */
    var monadicFunctionToUnconstrainedArray: Boolean = false
  }

  /**
   * The JNI library of Z3's Java interface: the file that KIV_LIBZ3JAVA_PATH names, else the one
   * that Debian's libz3-java installs (in /usr/lib/<arch>/jni or /usr/lib/jni), if it exists.
   */
  lazy val LibZ3JavaPath: Option[File] = {
    val fromenv = Option(System.getenv(environment.KIV_LIBZ3JAVA_PATH)).filter(_.nonEmpty).map(new File(_))
    fromenv.orElse {
      val libdirs = Option(new File("/usr/lib").listFiles()).toList.flatten.map(dir => new File(dir, "jni")) :+ new File("/usr/lib/jni")
      libdirs.map(dir => new File(dir, "libz3java.so")).find(_.isFile)
    }
  }
}
