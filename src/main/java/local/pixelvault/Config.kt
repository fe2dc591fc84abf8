package local.pixelvault

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pairing with the PC. certificate is the Base64 DER of the client certificate the PC issued,
 * empty until paired; alias names the key pair in AndroidKeyStore.
 */
data class Config(
    val endpoint: String,
    val locals: List<String>,
    val pin: String,
    val certificate: String,
    val alias: String,
)

/**
 * Keeps the Config in the app's private preferences; load gives null when none was saved.
 */
class ConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    fun load(): Config? {
        val json = JSONObject(prefs.getString("config", null) ?: return null)
        val locals = json.getJSONArray("locals")
        return Config(
            json.getString("endpoint"),
            List(locals.length()) { locals.getString(it) },
            json.getString("pin"),
            json.getString("certificate"),
            json.getString("alias")
        )
    }

    fun save(config: Config) {
        val json = JSONObject()
            .put("endpoint", config.endpoint)
            .put("locals", JSONArray(config.locals))
            .put("pin", config.pin)
            .put("certificate", config.certificate)
            .put("alias", config.alias)
        prefs.edit().putString("config", json.toString()).commit()
    }
}
