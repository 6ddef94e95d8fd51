package kiv.fileio

import java.io.{BufferedOutputStream, DataOutputStream, File, FileOutputStream}
import java.util.IdentityHashMap

import kiv.util.{Fileerror, KivType}

import scala.collection.mutable

/**
 * The object store: saves an object (a tree of case classes, lists, options, tuples, maps,
 * symbols, strings and numbers) in a file, from which Load reads it back. An object that occurs
 * several times (the same instance) is saved once and shared again when loaded.
 *
 * The file starts with Save.magic and the version it was written with; then comes the object.
 * Every value is a tag byte followed by its data; a case class instance is saved with its class
 * name and its fields (for the prover's data classes as their convertSave gives them), so Load
 * can build it with the class's constructor (or a conversion that the convert programs register
 * in Load.convtable).
 */
object Save {
  val magic = "KIVOBJ"

  /** The version written into new files. */
  var current_version: Int = 26
  /** The oldest version that Load still reads. */
  var minimal_version: Int = 25
  /**
   * The newest version that Load reads: 27, which kiv.fileio.convert2627 writes. Up to version 26
   * the name of a type constructor is saved after a mark character (tyco_mark), which version 27
   * leaves out.
   */
  val newest_version: Int = 27
  val tyco_mark: Char = 'x'

  // tags
  val NULL = 'N'.toByte
  val INT = 'I'.toByte
  val LONG = 'J'.toByte
  val DOUBLE = 'D'.toByte
  val FLOAT = 'F'.toByte
  val BOOLEAN = 'Z'.toByte
  val CHAR = 'C'.toByte
  val STRING = 'S'.toByte
  val SYMBOL = 'Y'.toByte
  val BIGINT = 'B'.toByte
  val NIL = 'n'.toByte
  val LIST = 'L'.toByte
  val VECTOR = 'V'.toByte
  val NONE = 'o'.toByte
  val SOME = 's'.toByte
  val TUPLE = 'T'.toByte
  val MAP = 'M'.toByte
  val SET = 'E'.toByte
  val HASHMAP = 'H'.toByte
  val ARRAY = 'A'.toByte
  val MODULE = 'K'.toByte
  val PRODUCT = 'P'.toByte
  val REF = 'R'.toByte

  /**
   * Saves obj in the file. An existing file is only replaced with force_p.
   */
  def apply(obj: Any, filename: String, force_p: Boolean = false): Unit = {
    val f = new File(file.true_filename(filename))
    if (f.exists && !force_p) throw Fileerror(List(filename, "file exists"))
    if (f.getParentFile != null) f.getParentFile.mkdirs()
    val out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))
    try {
      out.writeUTF(magic)
      out.writeInt(current_version)
      new Writer(out).write(obj)
    } catch {
      case e: Fileerror => throw e
      case e: Exception => throw Fileerror(List(filename, "could not be saved", e.toString), e)
    } finally out.close()
  }

  private class Writer(out: DataOutputStream) {
    private val shared = new IdentityHashMap[AnyRef, Integer]()

    def write(obj: Any): Unit = obj match {
      case null => out.writeByte(NULL)
      case x: Int => out.writeByte(INT); out.writeInt(x)
      case x: Long => out.writeByte(LONG); out.writeLong(x)
      case x: Double => out.writeByte(DOUBLE); out.writeDouble(x)
      case x: Float => out.writeByte(FLOAT); out.writeFloat(x)
      case x: Boolean => out.writeByte(BOOLEAN); out.writeBoolean(x)
      case x: Char => out.writeByte(CHAR); out.writeChar(x)
      case x: String => out.writeByte(STRING); writeString(x)
      case x: Symbol => out.writeByte(SYMBOL); writeString(x.name)
      case x: BigInt => out.writeByte(BIGINT); writeString(x.toString)
      case Nil => out.writeByte(NIL)
      case None => out.writeByte(NONE)
      // Every other object is saved once and referenced afterwards; Load numbers the objects in
      // the same order (after their parts).
      case x: AnyRef if shared.containsKey(x) =>
        out.writeByte(REF); out.writeInt(shared.get(x))
      case x: AnyRef =>
        writeNew(x)
        shared.put(x, shared.size)
    }

    private def writeNew(obj: AnyRef): Unit = obj match {
      case x: List[_] => out.writeByte(LIST); out.writeInt(x.length); x.foreach(write)
      case x: Vector[_] => out.writeByte(VECTOR); out.writeInt(x.length); x.foreach(write)
      case x: Some[_] => out.writeByte(SOME); write(x.get)
      case x: mutable.HashMap[_, _] =>
        out.writeByte(HASHMAP); out.writeInt(x.size); x.foreach { kv => write(kv._1); write(kv._2) }
      case x: scala.collection.immutable.Map[_, _] =>
        out.writeByte(MAP); out.writeInt(x.size); x.foreach { kv => write(kv._1); write(kv._2) }
      case x: scala.collection.immutable.Set[_] =>
        out.writeByte(SET); out.writeInt(x.size); x.foreach(write)
      case x: Array[_] => out.writeByte(ARRAY); out.writeInt(x.length); x.foreach(write)
      case x: Product if x.getClass.getName.startsWith("scala.Tuple") =>
        out.writeByte(TUPLE); out.writeInt(x.productArity); x.productIterator.foreach(write)
      case x: Product if x.getClass.getName.endsWith("$") =>
        out.writeByte(MODULE); writeString(x.getClass.getName)
      case x: kiv.expr.TyCo if current_version < 27 =>
        out.writeByte(PRODUCT); writeString(x.getClass.getName); out.writeInt(2)
        write(Symbol(tyco_mark + x.tycosym.name)); write(x.tycoarity)
      case x: KivType =>
        val (classname, fields) = x.convertSave
        out.writeByte(PRODUCT); writeString(classname); out.writeInt(fields.length)
        fields.foreach(write)
      case x: Product =>
        out.writeByte(PRODUCT); writeString(x.getClass.getName); out.writeInt(x.productArity)
        x.productIterator.foreach(write)
      case x => throw Fileerror(List("objects of class " + x.getClass.getName + " cannot be saved"))
    }

    /** Strings of any length (writeUTF allows only 64K bytes). */
    private def writeString(s: String): Unit = {
      val bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8)
      out.writeInt(bytes.length)
      out.write(bytes)
    }
  }
}
