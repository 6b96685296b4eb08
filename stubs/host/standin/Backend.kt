// Stand-in for the app's backend, which cannot be had here: the GraphQL API of the app's
// ziveserver operations, the recording upload, the readings upload and the firmware folder, as
// paths on LocalServer. It keeps recordings with their uploaded ECG files, readings per device
// and PDF requests in memory, and works out statistics and recording runs from the files.
package standin

import com.alletro.zive.BuildConfig
import com.alletro.zive.bluetooth.ZiveBluetoothDriver
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    class Recording(val id: String, val email: String, val channelCount: Int) {
        @Volatile var fileName: String? = null
        @Volatile var bytes: ByteArray? = null
        @Volatile var uploadedAt = 0L
        /** The file name gives the start in seconds, its dots left out (as the app reads it). */
        val startedAt: Long? get() = fileName?.replace(".", "")?.toLongOrNull()?.times(1000)
        val endedAt: Long get() = startedAt!! + EcgFile.durationMillis(bytes!!, channelCount)
    }

    val recordings = CopyOnWriteArrayList<Recording>()
    /** Readings posted per device id, and the channel value posted with them. */
    val readings = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val readingChannels = ConcurrentHashMap<String, Int>()
    /** PDF requests: email, from, to. */
    val pdfRequests = CopyOnWriteArrayList<Triple<String, Long, Long>>()
    /** The firmware folder's files by name. */
    val firmware: MutableMap<String, ByteArray> = java.util.Collections.synchronizedMap(linkedMapOf())
    /** How long the GraphQL API takes to answer, as over a slow network. */
    @Volatile var answerMillis = 0L

    fun install() {
        if (firmware.isEmpty()) for (mode in listOf("1ch", "3ch")) firmware["zfw-2.1.0-$mode.zip"] = dfuPackage(mode)
        LocalServer.route(URI(BuildConfig.API_SERVER_URL).path) { graphql(it) }
        LocalServer.route(UPLOADS) { upload(it) }
        LocalServer.route(URI(BuildConfig.READINGS_UPLOAD_URL).path) { postReadings(it) }
        val folder = URI(BuildConfig.FIRMWARE_SERVER_URL).path
        LocalServer.route(folder) { firmwareFolder(it, it.requestURI.path.removePrefix(folder)) }
    }

    private const val UPLOADS = "/recordings/"

    private fun userRecordings(email: String) = recordings.filter { it.email == email && it.bytes != null && it.startedAt != null }

    private fun graphql(exchange: HttpExchange) {
        Thread.sleep(answerMillis)
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val variables = request.optJSONObject("variables") ?: JSONObject()
        val user = LocalServer.userOf(exchange)
            ?: return answer(exchange, null, "No user holds this access token.")
        val email = user.email
        when (val operation = request.optString("operationName")) {
            "CreateMyRecording" -> {
                val recording = Recording(UUID.randomUUID().toString().replace("-", "").take(24), email, variables.optInt("channelCount", 1))
                recordings.add(recording)
                answer(exchange, obj("createMyRecording" to obj("__typename" to "CreateRecordingResponse", "success" to true, "error" to null,
                    "recording" to obj("__typename" to "Recording", "id" to recording.id, "ecgRecordingUploadUrl" to LocalServer.address + UPLOADS + recording.id))))
            }
            "UpdateUser" -> {
                synchronized(user) {
                    if (variables.has("name")) user.name = variables.optString("name")
                    if (variables.has("surname")) user.surname = variables.optString("surname")
                    if (variables.has("sex")) user.sex = variables.optString("sex")
                    if (variables.has("dateOfBirth")) user.dateOfBirth = variables.optString("dateOfBirth")
                    if (variables.has("weight")) user.weight = variables.optInt("weight")
                    if (variables.has("height")) user.height = variables.optInt("height")
                }
                val born = user.dateOfBirth?.let { LocalDate.parse(it).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000 }
                answer(exchange, obj("updateUser" to obj("__typename" to "UpdateUserResponse", "success" to true, "error" to null,
                    "user" to obj("__typename" to "User", "name" to user.name, "surname" to user.surname, "dateOfBirth" to born,
                        "sex" to user.sex, "email" to email, "weight" to user.weight, "height" to user.height))))
            }
            "GetAnalysisStatisticsByInterval" -> {
                val from = variables.getLong("fromDate")
                val to = variables.getLong("toDate")
                val beats = userRecordings(email).filter { it.uploadedAt in from..to }.map { EcgFile.beats(it.bytes!!, it.channelCount) }
                val rates = beats.flatMap { times -> times.zipWithNext { a, b -> 60000.0 / (b - a) } }
                answer(exchange, obj("getAnalysisStatisticsByInterval" to if (rates.isEmpty()) null else obj(
                    "__typename" to "AnalysisStatistics", "minHeartrate" to rates.min(), "maxHeartrate" to rates.max(),
                    "avgHeartrate" to rates.average(), "beatCount" to beats.sumOf { it.size }.toDouble())))
            }
            "GetSequentialUserRecordings" -> {
                val span = variables.getLong("from")..variables.getLong("to")
                val runs = arrayListOf<MutableList<Recording>>()
                for (recording in userRecordings(email).filter { it.startedAt!! in span }.sortedBy { it.startedAt }) {
                    // back to back: starts within a few seconds of the end of the one before
                    if (runs.isNotEmpty() && recording.startedAt!! - runs.last().last().endedAt <= RUN_GAP_MILLIS) runs.last().add(recording)
                    else runs.add(arrayListOf(recording))
                }
                answer(exchange, obj("getSequentialUserRecordings" to obj("__typename" to "SequentialUserRecordingsResponse", "success" to true, "error" to null,
                    "sequences" to JSONArray(runs.map { run -> obj("__typename" to "RecordingsSequence",
                        "recordings" to JSONArray(run.map { obj("__typename" to "Recording", "id" to it.id, "recordingStartedAt" to it.startedAt) })) }))))
            }
            "GenerateRecordingSequencePdf" -> {
                val from = variables.getLong("from")
                val to = variables.getLong("to")
                val found = userRecordings(email).any { it.startedAt!! in from..to }
                if (found) pdfRequests.add(Triple(email, from, to))
                answer(exchange, obj("generateRecordingSequencePdf" to obj("__typename" to "GenericResponse", "success" to found,
                    "error" to if (found) null else "No recordings between $from and $to.")))
            }
            else -> answer(exchange, null, "Unknown operation $operation.")
        }
    }

    private const val RUN_GAP_MILLIS = 5000L

    private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { for ((key, value) in fields) put(key, value ?: JSONObject.NULL) }

    private fun answer(exchange: HttpExchange, data: JSONObject?, error: String? = null) {
        val body = obj("data" to data)
        if (error != null) body.put("errors", JSONArray().put(obj("message" to error)))
        LocalServer.reply(exchange, 200, body.toString())
    }

    /** The multipart body of uploadRecording: the file in part ECGRecordingFile, its name in part fileName. */
    private fun upload(exchange: HttpExchange) {
        val recording = recordings.find { it.id == exchange.requestURI.path.removePrefix(UPLOADS) }
            ?: return LocalServer.reply(exchange, 404, "No such recording.", "text/plain")
        if (LocalServer.userOf(exchange)?.email != recording.email) return LocalServer.reply(exchange, 401, "Not the owner of this recording.", "text/plain")
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return LocalServer.reply(exchange, 400, "No multipart boundary.", "text/plain")
        val parts = multipart(exchange.requestBody.readBytes(), boundary)
        val file = parts["ECGRecordingFile"]
        val fileName = parts["fileName"]?.decodeToString()
        if (file == null || fileName.isNullOrEmpty()) return LocalServer.reply(exchange, 400, "Parts ECGRecordingFile and fileName are required.", "text/plain")
        synchronized(recordings) {
            if (recordings.any { it.email == recording.email && it.fileName == fileName })
                return LocalServer.reply(exchange, 409, "A recording with file name $fileName already exists.", "text/plain")
            recording.bytes = file
            recording.uploadedAt = System.currentTimeMillis()
            recording.fileName = fileName
        }
        LocalServer.reply(exchange, 201, obj("id" to recording.id, "fileName" to fileName, "size" to file.size).toString())
    }

    /** The parts of a multipart body by name. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val data = "\r\n".toByteArray() + body
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = hashMapOf<String, ByteArray>()
        var start = indexOf(data, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size + 2 // after the delimiter's CRLF (or the closing "--")
            val end = indexOf(data, delimiter, partStart)
            if (end < 0) break
            val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), partStart)
            if (headerEnd in partStart until end) {
                val name = Regex("name=\"([^\"]*)\"").find(String(data, partStart, headerEnd - partStart))?.groupValues?.get(1)
                if (name != null) parts[name] = data.copyOfRange(headerEnd + 4, end)
            }
            start = end
        }
        return parts
    }

    private fun indexOf(data: ByteArray, what: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - what.size) {
            for (j in what.indices) if (data[i + j] != what[j]) continue@outer
            return i
        }
        return -1
    }

    /** The readings ServerStorageManager posts: {"id": device, "readings": [{"t","v","s"}...], "channels": n}. */
    private fun postReadings(exchange: HttpExchange) {
        val json = try { JSONObject(exchange.requestBody.readBytes().decodeToString()) } catch (e: Exception) { null }
        val device = json?.optString("id")
        val list = json?.optJSONArray("readings")
        if (exchange.requestMethod != "POST" || device.isNullOrEmpty() || list == null)
            return LocalServer.reply(exchange, 400, "Expected a JSON object with id and readings.", "text/plain")
        val stored = readings.getOrPut(device) { CopyOnWriteArrayList() }
        stored.addAll((0 until list.length()).map { list.getJSONObject(it) })
        readingChannels[device] = json.optInt("channels")
        LocalServer.reply(exchange, 200, obj("id" to device, "stored" to stored.size).toString())
    }

    /** The folder's HTML listing, or one of its files. */
    private fun firmwareFolder(exchange: HttpExchange, name: String) {
        if (name.isEmpty()) {
            val links = synchronized(firmware) { firmware.keys.joinToString("\n") { "<li><a href=\"$it\">$it</a></li>" } }
            return LocalServer.reply(exchange, 200, "<html><head><title>Firmware</title></head><body>\n<h1>Firmware</h1>\n<ul>\n$links\n</ul>\n</body></html>\n", "text/html")
        }
        val bytes = firmware[name] ?: return LocalServer.reply(exchange, 404, "Not found.", "text/plain")
        exchange.responseHeaders.set("Content-Type", "application/zip")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A placeholder DFU package: the manifest and an application image with its init packet. */
    private fun dfuPackage(mode: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun add(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            add("manifest.json", """{"manifest":{"application":{"bin_file":"application.bin","dat_file":"application.dat"}}}""".toByteArray())
            add("application.bin", ByteArray(4096) { (it * 31 + mode.hashCode()).toByte() })
            add("application.dat", "init packet for the $mode firmware".toByteArray())
        }
        return out.toByteArray()
    }
}

/** Reads the ECG files the device stand-in records: the samples of the first channel, one each
 *  ZiveBluetoothDriver.ecgDataRate milliseconds, and the beats among them by a simple peak count. */
object EcgFile {
    private val SAMPLE_MILLIS = ZiveBluetoothDriver.ecgDataRate.toLong()

    /** 20-byte packets as the live ECG characteristic sends them: each sample a byte then 24 bits,
     *  five of one channel (ECG mode 0 or 1) or two of three channels (mode 3). */
    fun samples(bytes: ByteArray, ecgMode: Int): IntArray {
        val perPacket = if (ecgMode == 3) 2 else 5
        val stride = if (ecgMode == 3) 10 else 4
        return IntArray(bytes.size / 20 * perPacket) { i ->
            val at = i / perPacket * 20 + i % perPacket * stride + 1
            (bytes[at].toInt() and 0xff shl 16) or (bytes[at + 1].toInt() and 0xff shl 8) or (bytes[at + 2].toInt() and 0xff)
        }
    }

    fun durationMillis(bytes: ByteArray, ecgMode: Int) = samples(bytes, ecgMode).size * SAMPLE_MILLIS

    /** Times (ms from the file's start) where the signal rises over 60 % of its range, at most
     *  one each 250 ms. */
    fun beats(bytes: ByteArray, ecgMode: Int): List<Long> {
        val samples = samples(bytes, ecgMode)
        if (samples.isEmpty()) return emptyList()
        val low = samples.min()
        val threshold = low + (samples.max() - low) * 0.6
        val beats = arrayListOf<Long>()
        for (i in 1 until samples.size) {
            val time = i * SAMPLE_MILLIS
            if (samples[i - 1] < threshold && samples[i] >= threshold && (beats.isEmpty() || time - beats.last() >= 250)) beats.add(time)
        }
        return beats
    }
}
