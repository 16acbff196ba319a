// Stand-in for the user's own dashboard backend (Settings.baseUrl), which can't be had here: a small
// MockWebServer that serves each data set as JSON from a data file (stubs/data/dashboard-backend.json
// by default, one key per endpoint path) and records what is posted to it, such as a push token.
package nl.quaveno.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class DashboardBackendStub(dataFile: File = File(stubsDir(), "data/dashboard-backend.json")) : Dispatcher() {
    private val server = MockWebServer()
    private val data = JSONObject(dataFile.readText())

    /** The path and query of each request received. */
    private val seen = CopyOnWriteArrayList<String>()
    fun requests(): List<String> = seen.toList()

    /** Each POST received: path and JSON body. */
    val posted = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): DashboardBackendStub {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        seen += request.path ?: path
        if (request.method == "POST") {
            posted += path to JSONObject(request.body.readUtf8().ifBlank { "{}" })
            return json(200, """{"ok":true}""")
        }
        var body = data.opt(path) ?: return json(404, """{"error":"not found"}""")
        // Station data is asked per station (?ids=EHLE), as the aviation weather service does.
        val ids = request.requestUrl?.queryParameter("ids")?.split(',')
        if (ids != null && body is JSONArray) body = JSONArray((0 until body.length()).map { body.getJSONObject(it) }
            .filter { it.optString("icaoId") in ids })
        return json(200, dated(body).toString())
    }

    /**
     * The data file's times are relative, so a run always has live data: a string "now+2.5h" (or
     * "now-1d", "now-20m") becomes epoch milliseconds, "unix+2h" epoch seconds, "today-3d" a
     * yyyy-MM-dd date; inside raw reports "{ddhhmm-20m}", "{ddhh+6h}" and "{yymmddhhmm+2d}" become
     * UTC day/time groups. All count from the start of the current hour.
     */
    private fun dated(v: Any): Any = when (v) {
        is JSONObject -> JSONObject().also { o -> v.keys().forEach { o.put(it, dated(v.get(it))) } }
        is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(dated(v.get(i))) }
        is String -> REL.matchEntire(v)?.destructured?.let { (base, sign, n, unit) ->
            val at = hourStart() + offset(sign, n, unit)
            when (base) {
                "now" -> at
                "unix" -> at / 1000
                else -> LocalDate.now().plusDays(offset(sign, n, unit) / 86_400_000).toString()
            }
        } ?: GROUP.replace(v) { m ->
            val (fmt, sign, n, unit) = m.destructured
            DateTimeFormatter.ofPattern(mapOf("ddhhmm" to "ddHHmm", "ddhh" to "ddHH", "yymmddhhmm" to "yyMMddHHmm").getValue(fmt))
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(hourStart() + offset(sign, n, unit)))
        }
        else -> v
    }

    private fun offset(sign: String, n: String, unit: String): Long =
        (n.toDouble() * (if (sign == "-") -1 else 1) * when (unit) { "m" -> 60_000; "h" -> 3_600_000; else -> 86_400_000 }).toLong()

    private fun hourStart() = System.currentTimeMillis() / 3_600_000 * 3_600_000

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        private val REL = Regex("(now|unix|today)([+-])([0-9.]+)([mhd])")
        private val GROUP = Regex("\\{(ddhhmm|ddhh|yymmddhhmm)([+-])([0-9.]+)([mhd])\\}")

        /** Runs by itself: port and data file; prints the URL and serves until stopped. */
        @JvmStatic fun main(args: Array<String>) {
            val stub = DashboardBackendStub(args.getOrNull(1)?.let(::File) ?: File(stubsDir(), "data/dashboard-backend.json"))
                .start(args.getOrElse(0) { "8080" }.toInt())
            println(stub.url)
            Thread.currentThread().join()
        }
    }
}
