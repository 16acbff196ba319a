// Stand-in for Home Assistant, which can't be had here: a small working server on okhttp's
// MockWebServer over a real state store loaded from a JSON data file (stubs/data/home-assistant.json
// by default). It checks the Bearer token, serves /api/states, applies service calls to the store,
// keeps every change for /api/history and /api/logbook, and speaks Home Assistant's websocket
// protocol (auth, subscribe_events state_changed, camera/stream). Not a copy of Home Assistant.
package nl.quaveno.stubs

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class HomeAssistantStub(val token: String, dataFile: File = File(stubsDir(), "data/home-assistant.json")) : Dispatcher() {
    private val server = MockWebServer()
    private val states = LinkedHashMap<String, JSONObject>()
    /** Every state an entity had, oldest first: the data file's past values, then each change. */
    private val changes = mutableListOf<JSONObject>()
    private val forecasts: JSONObject
    private val subscribers = CopyOnWriteArrayList<Pair<WebSocket, Int>>()

    /** Each service call received, as "domain.service" plus its JSON body. */
    val calls = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    init {
        val data = JSONObject(dataFile.readText())
        val list = data.getJSONArray("states")
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            o.put("last_changed", when (val lc = o.opt("last_changed")) {
                null -> Instant.now().minusSeconds(2 * 86_400).toString()
                is Number -> Instant.now().minusSeconds(lc.toLong() * 60).toString() // minutes ago
                else -> lc.toString()
            })
            if (!o.has("attributes")) o.put("attributes", JSONObject())
            // Values that only make sense relative to today: a Unix time some seconds ago (a
            // heartbeat) or a dd-MM-yyyy date some days ahead (a waste pickup).
            if (o.has("epoch_seconds_ago")) o.put("state", (System.currentTimeMillis() / 1000 - o.remove("epoch_seconds_ago").toString().toLong()).toString())
            if (o.has("date_in_days")) o.put("state", java.time.LocalDate.now().plusDays(o.remove("date_in_days").toString().toLong())
                .format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")))
            states[o.getString("entity_id")] = o
        }
        val past = data.optJSONArray("history") ?: JSONArray()
        for (i in 0 until past.length()) {
            val h = past.getJSONObject(i)
            val attrs = JSONObject()
            if (h.has("latitude")) attrs.put("latitude", h.getDouble("latitude")).put("longitude", h.getDouble("longitude"))
            changes += JSONObject().put("entity_id", h.getString("entity_id")).put("state", h.getString("state"))
                .put("last_changed", Instant.now().minusSeconds(h.getLong("minutes_ago") * 60).toString()).put("attributes", attrs)
        }
        states.values.forEach { changes += JSONObject().put("entity_id", it.getString("entity_id")).put("state", it.getString("state"))
            .put("last_changed", it.getString("last_changed")).put("attributes", it.getJSONObject("attributes")) }
        changes.sortBy { it.getString("last_changed") }
        forecasts = data.optJSONObject("forecasts") ?: JSONObject()
    }

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): HomeAssistantStub {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), port)
        return this
    }

    fun stop() {
        subscribers.forEach { it.first.close(1001, "stopping") }
        server.shutdown()
    }

    /** How many websockets follow state_changed now. */
    val subscriberCount: Int get() = subscribers.size

    fun state(eid: String): String? = synchronized(this) { states[eid]?.optString("state") }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        if (path == "/api/websocket") return MockResponse().withWebSocketUpgrade(socketListener)
        // Any path under /api/hls/ gets the same fixed playlist with no media segments, so a
        // player gets no video; Home Assistant serves the stream's own playlists and segments.
        if (path.startsWith("/api/hls/")) return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
            .setBody("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-ENDLIST\n")
        if (request.getHeader("Authorization") != "Bearer $token") return json(401, JSONObject().put("message", "401: Unauthorized"))
        val seg = path.removePrefix("/api/").split('/')
        return synchronized(this) {
            when {
                request.method == "GET" && path == "/api/states" -> json(200, JSONArray(states.values.toList()))
                request.method == "GET" && seg[0] == "states" && seg.size == 2 ->
                    states[seg[1]]?.let { json(200, it) } ?: json(404, JSONObject().put("message", "Entity not found."))
                request.method == "POST" && seg[0] == "services" && seg.size == 3 -> {
                    val body = request.body.readUtf8().ifBlank { "{}" }
                    service(seg[1], seg[2], JSONObject(body), request.requestUrl?.queryParameter("return_response") != null ||
                        request.requestUrl?.encodedQuery?.contains("return_response") == true)
                }
                // Any second path segment is accepted, the start-time segment is required and an
                // end_time query is ignored; Home Assistant serves only /api/history/period, takes
                // its start time as optional and limits rows to end_time.
                request.method == "GET" && seg[0] == "history" && seg.size == 3 ->
                    history(seg[2], request.requestUrl?.queryParameter("filter_entity_id"))
                request.method == "GET" && seg[0] == "logbook" && seg.size == 2 -> logbook(seg[1])
                else -> json(404, JSONObject().put("message", "Not found"))
            }
        }
    }

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun ids(data: JSONObject): List<String> = when (val e = data.opt("entity_id")) {
        is JSONArray -> (0 until e.length()).map { e.getString(it) }
        is String -> listOf(e)
        else -> emptyList()
    }

    private fun service(domain: String, service: String, data: JSONObject, returnResponse: Boolean): MockResponse {
        calls += "$domain.$service" to data
        // Forecasts are returned whether or not return_response was asked for, whereas Home
        // Assistant rejects a weather.get_forecasts call that asks for no response.
        if (domain == "weather" && service == "get_forecasts") {
            val type = data.optString("type", "daily")
            val resp = JSONObject()
            ids(data).forEach { eid -> resp.put(eid, JSONObject().put("forecast", forecast(eid, type))) }
            return json(200, JSONObject().put("changed_states", JSONArray()).put("service_response", resp))
        }
        // Script calls are only recorded: nothing runs and no changed states are reported, where
        // Home Assistant would run the script.
        if (domain == "script") return json(200, JSONArray())
        val changed = JSONArray()
        for (eid in ids(data)) {
            val cur = states[eid] ?: continue
            val old = cur.optString("state")
            val new = when (service) {
                "turn_on" -> "on"
                "turn_off" -> "off"
                "toggle" -> if (old == "on") "off" else "on"
                "lock" -> "locked"
                "unlock" -> "unlocked"
                "open_cover", "open_valve" -> "open"
                "close_cover", "close_valve" -> "closed"
                "select_option" -> data.optString("option", old)
                "press" -> Instant.now().toString()
                else -> old
            }
            if (new != old) changed.put(setState(eid, new))
        }
        return json(200, if (returnResponse) JSONObject().put("changed_states", changed) else changed)
    }

    /** Changes an entity's state as Home Assistant would, and tells every subscribed socket. */
    fun setState(eid: String, state: String): JSONObject = synchronized(this) {
        val old = states[eid] ?: JSONObject().put("entity_id", eid).put("attributes", JSONObject())
        val now = Instant.now().toString()
        val ns = JSONObject(old.toString()).put("state", state).put("last_changed", now)
        states[eid] = ns
        changes += JSONObject().put("entity_id", eid).put("state", state).put("last_changed", now).put("attributes", ns.getJSONObject("attributes"))
        for ((ws, id) in subscribers) ws.send(JSONObject().put("id", id).put("type", "event").put("event",
            JSONObject().put("event_type", "state_changed").put("time_fired", now)
                .put("data", JSONObject().put("entity_id", eid).put("old_state", old).put("new_state", ns))).toString())
        ns
    }

    /** Forecast entries of the data file, dated from now: "days"/"hours" from now stand for datetime. */
    private fun forecast(eid: String, type: String): JSONArray {
        val src = forecasts.optJSONObject(eid)?.optJSONArray(type) ?: JSONArray()
        val out = JSONArray()
        val base = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS)
        for (i in 0 until src.length()) {
            val f = JSONObject(src.getJSONObject(i).toString())
            val at = if (f.has("days")) base.plusSeconds(f.getLong("days") * 86_400) else base.plusSeconds(f.optLong("hours") * 3_600)
            f.remove("days"); f.remove("hours")
            out.put(f.put("datetime", at.toString()))
        }
        return out
    }

    private fun history(start: String, filter: String?): MockResponse {
        val from = parse(start) ?: return json(400, JSONObject().put("message", "Invalid datetime"))
        val out = JSONArray()
        for (eid in filter?.split(',') ?: states.keys.toList()) {
            val all = changes.filter { it.getString("entity_id") == eid }
            val rows = all.filter { (parse(it.getString("last_changed")) ?: 0) >= from }.map { JSONObject(it.toString()) }
            // As Home Assistant does, the state an entity had at the start comes first, dated at the start.
            val before = all.lastOrNull { (parse(it.getString("last_changed")) ?: 0) < from }
                ?.let { JSONObject(it.toString()).put("last_changed", Instant.ofEpochMilli(from).toString()) }
            val series = listOfNotNull(before) + rows
            if (series.isNotEmpty()) out.put(JSONArray(series))
        }
        return json(200, out)
    }

    private fun logbook(start: String): MockResponse {
        val from = parse(start) ?: return json(400, JSONObject().put("message", "Invalid datetime"))
        val out = JSONArray()
        for (c in changes) {
            val t = parse(c.getString("last_changed")) ?: continue
            if (t < from) continue
            val eid = c.getString("entity_id")
            val name = states[eid]?.optJSONObject("attributes")?.optString("friendly_name")?.ifBlank { null } ?: eid
            out.put(JSONObject().put("when", c.getString("last_changed")).put("entity_id", eid).put("name", name)
                .put("state", c.getString("state")).put("message", message(c.getString("state"))))
        }
        return json(200, out)
    }

    private fun message(state: String) = when (state) {
        "on" -> "turned on"; "off" -> "turned off"; "open" -> "was opened"; "closed" -> "was closed"
        "home" -> "is home"; "not_home" -> "is away"; else -> "changed to $state"
    }

    private fun parse(s: String): Long? = try { java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        catch (_: Exception) { try { Instant.parse(s).toEpochMilli() } catch (_: Exception) { null } }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(JSONObject().put("type", "auth_required").put("ha_version", "stub").toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val id = m.optInt("id")
            // Messages are answered whether or not the socket has authenticated, unlike Home
            // Assistant, which accepts nothing but auth before auth_ok.
            when (m.optString("type")) {
                "auth" -> if (m.optString("access_token") == token) webSocket.send("""{"type":"auth_ok","ha_version":"stub"}""")
                          else { webSocket.send("""{"type":"auth_invalid","message":"Invalid access token"}"""); webSocket.close(1000, null) }
                "subscribe_events" -> {
                    // Any event_type asked for is ignored, and only state_changed events are sent.
                    // Because unsubscribe_events falls to the failing branch below, a socket stays
                    // subscribed until it closes. Home Assistant honours both the requested event
                    // type and unsubscribing.
                    subscribers += webSocket to id
                    webSocket.send(JSONObject().put("id", id).put("type", "result").put("success", true).toString())
                }
                "camera/stream" -> {
                    val eid = m.optString("entity_id")
                    val ok = synchronized(this@HomeAssistantStub) { states.containsKey(eid) }
                    webSocket.send(JSONObject().put("id", id).put("type", "result").put("success", ok)
                        .put("result", JSONObject().put("url", "/api/hls/$eid/master_playlist.m3u8")).toString())
                }
                else -> webSocket.send(JSONObject().put("id", id).put("type", "result").put("success", false).toString())
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { subscribers.removeIf { it.first == webSocket } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { subscribers.removeIf { it.first == webSocket } }
    }

    companion object {
        /** Runs by itself: port, token and data file; prints the URL and serves until stopped. */
        @JvmStatic fun main(args: Array<String>) {
            val stub = HomeAssistantStub(args.getOrElse(1) { "dev-token" },
                args.getOrNull(2)?.let(::File) ?: File(stubsDir(), "data/home-assistant.json")).start(args.getOrElse(0) { "8123" }.toInt())
            println(stub.url)
            Thread.currentThread().join()
        }
    }
}

/** stubs/ of this checkout, found from the working directory (the project root or stubs/ itself). */
fun stubsDir(): File = listOf(File("stubs"), File(".")).first { File(it, "data").isDirectory }
