/*
 * Builds a JSON-RPC 2.0 request that asks the editor to open a file, such as method openEditor
 * with params {file: path}.
 */
package kiv.editor

import com.google.gson.JsonObject

object EditorServerJsonRequests {
  def openFileRequest(file: String): JsonObject = {
    val req = new JsonObject
    req.addProperty("jsonrpc", "2.0")
    req.addProperty("method", "openEditor")
    val paramsObject = new JsonObject
    paramsObject.addProperty("file", file)
    req.add("params", paramsObject)
    req
  }
}
