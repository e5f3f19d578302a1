/*
 * Wraps Android TextToSpeech to speak German text with an installed offline voice, passing status
 * messages to report. The engine starts asynchronously: until a voice is set, say only remembers
 * the latest text, which is spoken once ready. silence drops pending text and stops speech; close
 * also shuts the engine down.
 */
package eu.belvinex.malichgo

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech

class OfflineSpeech(context: Context, private val report: (String) -> Unit) {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var waiting: String? = null

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            val engine = tts
            if (status != TextToSpeech.SUCCESS || engine == null) {
                report("Sprachausgabe nicht verfügbar")
                return@TextToSpeech
            }
            // Takes the first German voice that needs no network and is not flagged as not
            // installed.
            val voice = engine.voices
                ?.firstOrNull {
                    it.locale.language == "de" &&
                        !it.isNetworkConnectionRequired &&
                        "notInstalled" !in (it.features ?: emptySet())
                }
            if (voice == null) {
                report("Deutsche Offline-Stimme fehlt. Bitte in den Android-Spracheinstellungen herunterladen.")
                return@TextToSpeech
            }
            ready = engine.setVoice(voice) == TextToSpeech.SUCCESS
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            report(if (ready) "Deutsche Offline-Stimme bereit" else "Offline-Stimme nicht verfügbar")
            // Speaks text requested before readiness; only the last pending text survives.
            waiting?.let { say(it) }
            waiting = null
        }
    }

    fun say(text: String) {
        if (!ready) {
            // If the voice never becomes ready, the stored text is never spoken.
            waiting = text
            return
        }
        // QUEUE_FLUSH cuts off any current speech; the nanoTime suffix gives each utterance its
        // own ID.
        val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "malich-${System.nanoTime()}")
        if (result == TextToSpeech.ERROR) {
            report("Sprachansage fehlgeschlagen – prüfe die Android-Sprachausgabe")
        }
    }

    fun silence() {
        waiting = null
        tts?.stop()
    }

    fun close() {
        silence()
        tts?.shutdown()
        tts = null
    }
}
