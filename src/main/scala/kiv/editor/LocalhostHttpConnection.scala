package kiv.editor

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets

import com.google.gson.JsonObject

/**
 * Sends JSON-RPC requests by HTTP POST to the IDE on this machine, at the port that the
 * environment variable KIV_EDITOR_PORT gives. Failures are reported through displayfun (title,
 * text).
 */
class LocalhostHttpConnection(displayfun: (String, String) => Unit) {

  private def port: Option[Int] =
    Option(System.getenv("KIV_EDITOR_PORT")).flatMap(p => scala.util.Try(p.trim.toInt).toOption)

  def sendRequest(request: JsonObject): Unit = port match {
    case None =>
      displayfun("Error", "No IDE connection: the environment variable KIV_EDITOR_PORT does not give a port.")
    case Some(p) =>
      try {
        val conn = new URL("http", "localhost", p, "/").openConnection().asInstanceOf[HttpURLConnection]
        conn.setRequestMethod("POST")
        conn.setDoOutput(true)
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val out = conn.getOutputStream
        try out.write(request.toString.getBytes(StandardCharsets.UTF_8)) finally out.close()
        val code = conn.getResponseCode
        conn.disconnect()
        if (code < 200 || code >= 300) displayfun("Error", "The IDE answered the request with HTTP status " + code + ".")
      } catch {
        case e: java.io.IOException => displayfun("Error", "The IDE could not be reached: " + e.getMessage)
      }
  }
}
