package com.midetia

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * The car state: one JSON object in a private no-backup file, encrypted with MentionEnvelope under
 * an Android Keystore key because it holds the scoped car credential.
 */
class MenshinCarStore(private val context: Context) {
  private val file = AtomicFile(File(context.noBackupFilesDir, "menshin-car-state"))

  fun snapshot(): JSONObject = synchronized(lock) { read() }

  fun <T> transaction(block: (JSONObject) -> T): T = synchronized(lock) {
    val state = read()
    val result = block(state)
    write(state)
    result
  }

  fun boot(): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

  fun active(session: JSONObject?): Boolean =
    session != null &&
      MenshinCarPolicy.active(
        System.currentTimeMillis(),
        session.optLong("expiresAt"),
        SystemClock.elapsedRealtime(),
        session.optLong("expiresElapsed"),
        session.optInt("boot", -1),
        boot(),
      )

  fun prune(state: JSONObject) {
    val journal = state.optJSONObject("journal") ?: JSONObject().also { state.put("journal", it) }
    val now = System.currentTimeMillis()
    journal.keys().asSequence().toList().forEach { id ->
      if (now - (journal.optJSONObject(id)?.optLong("at") ?: 0L) > MenshinCarPolicy.RETENTION_MS) {
        journal.remove(id)
      }
    }
  }

  /** Ends the session; the journal stays so saved replies survive a disable. */
  fun clearSession(): JSONObject? = transaction { state ->
    val old = state.optJSONObject("session")
    listOf("session", "inbox", "actions", "pushEvents", "detail", "error").forEach(state::remove)
    old
  }

  fun clearData() {
    synchronized(lock) { file.delete() }
  }

  fun pending(snapshot: JSONObject): Int {
    val journal = snapshot.optJSONObject("journal") ?: return 0
    return journal.keys().asSequence().map(journal::getJSONObject).count {
      it.optString("status") in setOf("queued", "submitting", "unknown") ||
        (it.optString("status") == "failed" && it.optBoolean("needsReview"))
    }
  }

  private fun read(): JSONObject {
    if (!file.baseFile.exists()) return JSONObject()
    val plain = MentionEnvelope.decrypt(file.readFully(), key(), DATA, MAXIMUM)
    return JSONObject(String(plain, Charsets.UTF_8))
  }

  private fun write(state: JSONObject) {
    file.replaceWith(MentionEnvelope.encrypt(state.toString().toByteArray(Charsets.UTF_8), key(), DATA, MAXIMUM))
  }

  private fun key() = keystoreKey(ALIAS)

  private companion object {
    const val ALIAS = "menshin-car-state"
    const val MAXIMUM = 8 * 1024 * 1024
    val DATA = ALIAS.toByteArray(Charsets.US_ASCII)
    /** One lock for the whole process, whichever instance is used. */
    val lock = Any()
  }
}
