/*
 * Downloads a JSON update manifest, decodes it with Moshi, and returns an AppUpdateInfo only after
 * checking the version fields and the APK link. fetch runs the blocking OkHttp call on the IO
 * dispatcher and passes the body to parse. runCatching turns any failure from check, require or
 * URI parsing into a failed Result. parse needs the manifest URL because the APK link is accepted
 * only over HTTPS and on the same host as the manifest.
 */
package sbs.bluetech.lostguard.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and validates the app's update manifest.
 */
object AppUpdateChecker {
    /**
     * One client is shared by every fetch, and the 20-second call timeout limits the whole
     * request, including the connect and read phases.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    private val manifestAdapter = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()
        .adapter(AppUpdateManifest::class.java)

    /**
     * Callers get a Result instead of an exception, so network errors, non-2xx statuses and
     * validation failures all come back as failures.
     */
    suspend fun fetch(manifestUrl: String): Result<AppUpdateInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(manifestUrl)
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { resp ->
                check(resp.isSuccessful) { "Update manifest unavailable (${resp.code})" }
                // A missing body becomes an empty string, so parse gets text rather than null.
                parse(resp.body?.string().orEmpty(), manifestUrl)
            }
        }
    }

    /**
     * Parser that rejects malformed versions, non-HTTPS APK links and APK links
     * on a host other than the manifest's.
     */
    internal fun parse(payload: String, manifestUrl: String): AppUpdateInfo {
        val manifest = requireNotNull(manifestAdapter.fromJson(payload)) { "Empty update manifest" }
        require(manifest.versionCode > 0) { "Invalid versionCode" }
        val versionName = manifest.versionName.trim()
        require(versionName.isNotEmpty()) { "Invalid versionName" }

        val apkUrl = manifest.apkUrl.trim()
        val apkUri = URI.create(apkUrl)
        val manifestUri = URI.create(manifestUrl)
        require(apkUri.scheme.equals("https", ignoreCase = true)) { "APK URL must use HTTPS" }
        // The host comparison ignores case, and a manifest URL with no host rejects every APK
        // link.
        require(manifestUri.host != null && apkUri.host.equals(manifestUri.host, ignoreCase = true)) {
            "APK host is not trusted"
        }
        return AppUpdateInfo(
            versionCode = manifest.versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            sha256 = manifest.sha256?.trim()?.takeIf { it.isNotEmpty() },
            releaseNotes = manifest.releaseNotes?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    private data class AppUpdateManifest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String? = null,
        val releaseNotes: String? = null,
    )
}
