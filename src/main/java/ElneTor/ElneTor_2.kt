/*
 * Encrypts or decrypts a list of byte values for a Cordova call, using a TEA-style cipher that
 * works on pairs of bytes. execute reads the first argument object and turns its data array into
 * unsigned bytes. It then builds an EncryptionKey whose delta is the deviceId and whose round
 * count comes from frameId, and passes it to encrypt or decrypt. The resulting bytes go back
 * through the callback. Any exception, such as a missing field, ends in an error callback and a
 * false return.
 */
package ElneTor

import android.util.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class ElneTor_2: CordovaPlugin() {
    /**
     * Set at the start of each execute call, so handleError reports to the callback of the current
     * request.
     */
    lateinit var context: CallbackContext

    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
        context = callbackContext
        try {
            val jsonObj = data.getJSONObject(0)
            val inputData = jsonObj.getJSONArray("data")
            val rawDataBytes = parseDataFromInputData(inputData)
            val encryptionKey = parseKeyFromInputData(jsonObj.getInt("deviceId").toUInt(), jsonObj.getInt("frameId").toUInt())
            
            when (action) {
                "encrypt" -> {
                    val encryptedBytes = encrypt(rawDataBytes, encryptionKey)
                    callbackContext.success(encryptedBytes.toByteArray())
                    return true
                }
                "decrypt" -> {
                    val decryptedBytes = decrypt(rawDataBytes, encryptionKey)
                    callbackContext.success(decryptedBytes.toByteArray())
                    return true
                }
                else -> {
                    handleError("Invalid action")
                    return false
                }
            }
        } catch (e: Exception) {
            handleException(e)
            return false
        }
    }

    private fun parseKeyFromInputData(deviceId: UInt, frameId: UInt): EncryptionKey {
        // Gives between 2 and 11 rounds; for example, frameId 27 gives 27 % 10 + 2 = 9 rounds.
        val iterations: UByte = (frameId%10u + 2u).toUByte()
        // key material (placeholder)
        val value = uintArrayOf(0u, 0u, 0u, 0u)
        // deviceId is passed in as the delta that is added to sum on every round.
        return EncryptionKey(value, deviceId, iterations)
    }

    private fun parseDataFromInputData(d: JSONArray): UByteArray {
        val bytes = UByteArray(d.length())
        for (i in 0 until d.length()) {
            // Keeps only the low 8 bits of each number, so 257 becomes 1 and -1 becomes 255.
            bytes[i] = (d.getInt(i) and 0xFF).toUByte()
        }
        return bytes
    }

    // TEA-like rounds over byte pairs; sum carries over from one pair to the next
    private fun encrypt(data: UByteArray, key: EncryptionKey): UByteArray {
        var i = 0
        // Rounds down to a whole number of pairs, so an odd trailing byte passes through
        // unchanged.
        val len = data.size - data.size % 2
        // sum carries over from one pair to the next instead of being reset, so the output for a
        // pair depends on its position in the data.
        var sum = 0u

        while (i < len) {
            var v0 = data[i]
            var v1 = data[i+1]
            var j:UByte = key.iterations
            while (j-->0u) {
                v0 = (v0 + ((((v1.toUInt() shl 4) xor (v1.toUInt() shr 5)) + v1) xor (v1 + key.value[(sum and 3u).toInt()]))).toUByte()
                sum += key.delta
                v1 = (v1 + ((((v0.toUInt() shl 4) xor (v0.toUInt() shr 5)) + v0) xor (key.value[((sum shr 11) and 3u).toInt()] + sum))).toUByte()
            }
            data[i] = v0
            data[i+1] = v1
            i += 2
        }
        // The input array is changed in place and then returned.
        return data
    }

    // Reverses encrypt, walking the pairs from the end with sum starting at its final value
    private fun decrypt(data: UByteArray, key: EncryptionKey): UByteArray {
        val len = data.size - data.size % 2
        // Starts from the sum that encrypt ends with, which is delta times rounds times pairs,
        // wrapping at 32 bits; for example, 3 pairs with 9 rounds start at 27 * delta.
        var sum:UInt = (key.delta * key.iterations.toUInt() * (len/2).toUInt())
        var i = len - 2
        while ( i >= 0 ) {
            var v0 = data[i]
            var v1 = data[i+1]
            var j = key.iterations
            while (j-- > 0u) {
                // Undoes the steps of encrypt in reverse order, restoring v1 before sum is stepped
                // back and v0 is restored.
                v1 = (v1 - ((((v0.toUInt() shl 4) xor (v0.toUInt() shr 5)) + v0) xor (key.value[((sum shr 11) and 3u).toInt()] + sum))).toUByte()
            	
                sum -= key.delta
                v0 = (v0 - ((v1 + key.value[(sum and 3u).toInt()]) xor (((v1.toUInt() shl 4) xor (v1.toUInt() shr 5)) + v1))).toUByte()
                
            }
            data[i] = v0
            data[i+1] = v1
            i -= 2
        }
        return data
    }

    private fun handleError(errorMsg: String) {
        try {
            Log.e(TAG, errorMsg)
            context.error(errorMsg)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun handleException(exception: Exception) {
        handleError(exception.toString())
    }

    companion object {
        protected val TAG = "ElneTor"
    }
}
