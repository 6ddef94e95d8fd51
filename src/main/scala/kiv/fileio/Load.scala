package kiv.fileio

import java.io.{BufferedInputStream, DataInputStream, EOFException, File, FileInputStream}

import kiv.util.Fileerror

import scala.collection.mutable

/**
 * Reads an object that Save wrote (see there for the file's form).
 *
 * A saved case class instance is built by the constructor that constrtable holds for its class
 * name: the number of fields and a function from the fields to the object. Missing entries are
 * made from the class's constructor; but if convertpop is set and convtable holds an entry for
 * the class name, that conversion is used instead (this is how the convert programs change old
 * objects while loading). Removing a class name from constrtable makes the next load look again.
 */
object Load {
  val constrtable: mutable.HashMap[String, (Int, Nothing => Any)] = new mutable.HashMap
  val convtable: mutable.HashMap[String, (Int, Nothing => Any)] = new mutable.HashMap
  var convertpop: Boolean = false

  /** The object saved in the file; opt is not used by the object store itself. */
  def apply(filename: String, opt: Option[Any]): AnyRef = {
    val f = new File(filename)
    if (!f.exists) throw Fileerror(List(filename, "file does not exist"))
    if (f.length == 0) throw Fileerror(List(filename, "Empty file"))
    val in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))
    try {
      val head = try in.readUTF() catch { case _: Exception => "" }
      if (head != Save.magic) throw Fileerror(List(filename, "not a saved object"))
      val version = in.readInt()
      if (version < Save.minimal_version || version > Save.newest_version)
        throw Fileerror(List(filename, "invalid version", version.toString, "invalid version"))
      new Reader(in, version).read().asInstanceOf[AnyRef]
    } catch {
      case e: Fileerror => throw e
      case e: EOFException => throw Fileerror(List(filename, "is incomplete"), e)
      case e: Exception => throw Fileerror(List(filename, "could not be loaded", e.toString), e)
    } finally in.close()
  }

  /** The constructor for the class name, from constrtable or made and stored there. */
  private def constructor(classname: String): (Int, Array[AnyRef] => AnyRef) = {
    val entry = constrtable.getOrElseUpdate(classname,
      if (convertpop && convtable.contains(classname)) convtable(classname)
      else reflective_constructor(classname))
    entry.asInstanceOf[(Int, Array[AnyRef] => AnyRef)]
  }

  private def reflective_constructor(classname: String): (Int, Array[AnyRef] => AnyRef) = {
    val cls = Class.forName(classname)
    val constrs = cls.getConstructors
    if (constrs.isEmpty) throw Fileerror(List("class " + classname + " has no public constructor"))
    val constr = constrs.maxBy(_.getParameterCount)
    (constr.getParameterCount, (fields: Array[AnyRef]) => constr.newInstance(fields: _*).asInstanceOf[AnyRef])
  }

  private class Reader(in: DataInputStream, version: Int) {
    private val shared = new mutable.ArrayBuffer[Any]

    private def share(x: Any): Any = { shared += x; x }

    private def readString(): String = {
      val bytes = new Array[Byte](in.readInt())
      in.readFully(bytes)
      new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
    }

    /** Types and signature entries are replaced by their shared instances (see GlobalSig.add_cached_entry). */
    private def canonical(x: AnyRef): AnyRef = x match {
      case _: kiv.expr.Type | _: kiv.signature.Sigentry | _: kiv.expr.Xov => kiv.signature.Adjustsigentry(x, None, false)
      case _ => x
    }

    private def readN(n: Int): List[Any] = List.fill(n)(read())

    def read(): Any = in.readByte() match {
      case Save.NULL => null
      case Save.INT => in.readInt()
      case Save.LONG => in.readLong()
      case Save.DOUBLE => in.readDouble()
      case Save.FLOAT => in.readFloat()
      case Save.BOOLEAN => in.readBoolean()
      case Save.CHAR => in.readChar()
      case Save.STRING => readString()
      case Save.SYMBOL => Symbol(readString())
      case Save.BIGINT => BigInt(readString())
      case Save.NIL => Nil
      case Save.NONE => None
      case Save.REF => shared(in.readInt())
      case Save.LIST => share(readN(in.readInt()))
      case Save.VECTOR => share(readN(in.readInt()).toVector)
      case Save.SOME => share(Some(read()))
      case Save.HASHMAP =>
        val n = in.readInt()
        val map = new mutable.HashMap[Any, Any]
        for (_ <- 1 to n) { val k = read(); map(k) = read() }
        share(map)
      case Save.MAP =>
        val n = in.readInt()
        share(List.fill(n) { val k = read(); (k, read()) }.toMap)
      case Save.SET => share(readN(in.readInt()).toSet)
      case Save.ARRAY => share(readN(in.readInt()).toArray[Any])
      case Save.TUPLE =>
        val fields = readN(in.readInt())
        share(fields match {
          case List(a, b) => (a, b)
          case List(a, b, c) => (a, b, c)
          case List(a, b, c, d) => (a, b, c, d)
          case List(a, b, c, d, e) => (a, b, c, d, e)
          case List(a, b, c, d, e, f) => (a, b, c, d, e, f)
          case List(a, b, c, d, e, f, g) => (a, b, c, d, e, f, g)
          case List(a, b, c, d, e, f, g, h) => (a, b, c, d, e, f, g, h)
          case List(a) => Tuple1(a)
          case _ => throw Fileerror(List("tuples of " + fields.length + " elements cannot be loaded"))
        })
      case Save.MODULE =>
        val cls = Class.forName(readString())
        share(cls.getField("MODULE$").get(null))
      case Save.PRODUCT =>
        val classname = readString()
        val fields = readN(in.readInt()).map(_.asInstanceOf[AnyRef]).toArray
        val (arity, constr) = constructor(classname)
        // the mark before a type constructor's name up to version 26 (see Save.newest_version), unless a
        // conversion reads the name
        if (version < 27 && classname == "kiv.expr.TyCo" && !(convertpop && convtable.contains(classname)))
          fields(0) = Symbol(fields(0).asInstanceOf[Symbol].name.substring(1))
        if (arity != fields.length)
          throw Fileerror(List("class " + classname + " takes " + arity + " fields, the file gives " + fields.length))
        share(canonical(constr(fields)))
      case tag => throw Fileerror(List("illegal tag " + tag))
    }
  }
}
