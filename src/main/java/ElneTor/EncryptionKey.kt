/*
 * Holds the cipher's key words, the per-round delta and the round count.
 */
package ElneTor

class EncryptionKey (
    var value: UIntArray,
    var delta:UInt,
    var iterations:UByte
    )
