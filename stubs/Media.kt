// Stand-in for the media server (https://files.example and https://catalogue-host.example,
// /panel/media.php): serves the files of stubs/media to a tablet the panel knows (its key in the
// X-Yooz-Key or X-Learn-Key header):
// - indexes with id, sha256 and bytes: ?index=1 (lesson videos, media/videos/<id>.mp4),
//   ?sindex=1 (stories' audio and pictures, media/stories), ?cindex=1 (cinema, media/cine);
// - the files: ?id=, ?sid=, ?cid=, a "Range: bytes=N-" request answered 206;
// - the cinema catalogue ?ccat=1 (media/catalogue.json) and ?cseen=<kid>&v=<ids> (kept in
//   target/stubs/data/cseen-<kid>.txt).
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object Media {
    val HOSTS = setOf("files.example", "catalogue-host.example")
    private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,80}")

    fun handle(ex: HttpExchange) {
        val q = StubServer.query(ex)
        val key = ex.requestHeaders.getFirst("X-Learn-Key") ?: ex.requestHeaders.getFirst("X-Yooz-Key")
        if (key == null || key !in Panel.keys()) return StubServer.send(ex, 403, "{\"ok\":false,\"error\":\"key\"}")
        val media = File(StubServer.dir, "media")
        fun file(shelf: String, name: String?) = File(media, "$shelf/" + (name?.takeIf { NAME.matches(it) } ?: ".none"))
        when {
            q["index"] == "1" -> StubServer.send(ex, 200, index(File(media, "videos"), "videos", ".mp4"))
            q["sindex"] == "1" -> StubServer.send(ex, 200, index(File(media, "stories"), "files", ""))
            q["cindex"] == "1" -> StubServer.send(ex, 200, index(File(media, "cine"), "files", ""))
            q["id"] != null -> StubServer.sendFile(ex, file("videos", q["id"] + ".mp4"))
            q["sid"] != null -> StubServer.sendFile(ex, file("stories", q["sid"]))
            q["cid"] != null -> StubServer.sendFile(ex, file("cine", q["cid"]))
            q["ccat"] == "1" -> StubServer.sendFile(ex, File(media, "catalogue.json"))
            q["cseen"] != null -> {
                File(StubServer.data, "cseen-${q["cseen"]!!.filter { it.isLetterOrDigit() }}.txt")
                    .appendText((q["v"] ?: "").split(',').joinToString("") { "$it\n" })
                StubServer.send(ex, 200, "{\"ok\":true}")
            }
            else -> StubServer.send(ex, 400, "{\"ok\":false,\"error\":\"bad_request\"}")
        }
    }

    /** The files of a shelf: id (the name less [ext]), sha256 and bytes. */
    private fun index(dir: File, list: String, ext: String): String {
        val a = JSONArray()
        for (f in dir.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(ext) }.sortedBy { it.name })
            a.put(JSONObject().put("id", f.name.removeSuffix(ext)).put("sha256", StubServer.sha256(f)).put("bytes", f.length()))
        return JSONObject().put(list, a).toString()
    }
}
