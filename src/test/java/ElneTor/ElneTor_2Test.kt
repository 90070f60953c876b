/*
 * Tests the ElneTor plugin under Robolectric by sending JSON argument arrays through exec and
 * checking the single result the plugin posts back. Each test builds its arguments with frame, and
 * assertBytes checks the status, type and bytes of successful results.
 */
package ElneTor

import android.util.Base64
import android.util.Xml
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy

// Calls the plugin as the Cordova bridge does: config.xml, then PluginManager.exec.
@RunWith(RobolectricTestRunner::class)
class ElneTor_2Test {
    private fun exec(action: String, args: String): PluginResult {
        val results = mutableListOf<PluginResult>()
        // The proxy records only sendPluginResult calls and returns null for any other webview
        // call.
        val webView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CordovaWebView::class.java)) { _, method, params ->
            if (method.name == "sendPluginResult") results.add(params[0] as PluginResult)
            null
        } as CordovaWebView
        val parser = ConfigXmlParser()
        parser.parse(Xml.newPullParser().apply { setInput(File("src/main/res/xml/config.xml").reader()) })
        PluginManager(webView, null, parser.pluginEntries).exec("ElneTor", action, "ElneTor0", args)
        // single() fails the test if the plugin sent no result or more than one.
        return results.single()
    }

    private fun frame(data: String) = """[{"data":$data,"deviceId":123,"frameId":7}]"""

    private fun assertBytes(expected: List<Int>, result: PluginResult) {
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, result.messageType)
        // Decoded bytes are signed, so masking with 0xFF maps -92 to 164 before comparing.
        assertEquals(expected, Base64.decode(result.message, Base64.DEFAULT).map { it.toInt() and 0xFF })
    }

    @Test fun encrypt() = assertBytes(listOf(164, 81, 127, 232, 5), exec("encrypt", frame("[1,2,3,4,5]")))

    /**
     * Feeds the encrypt output back in and expects the original five bytes.
     */
    @Test fun decrypt() = assertBytes(listOf(1, 2, 3, 4, 5), exec("decrypt", frame("[164,81,127,232,5]")))

    @Test fun errors() {
        val invalid = exec("sign", frame("[1,2]"))
        assertEquals(PluginResult.Status.ERROR.ordinal, invalid.status)
        assertEquals("Invalid action", invalid.strMessage)
        // Omits the data key, so reading it fails with a JSONException.
        val missing = exec("encrypt", """[{"deviceId":123,"frameId":7}]""")
        assertEquals(PluginResult.Status.ERROR.ordinal, missing.status)
        assertEquals("org.json.JSONException: No value for data", missing.strMessage)
    }
}
