/*
 * Abstract base whose one method subclasses implement to return text from a key and two chars.
 */
package pcloud.codec;

/**
 * Base of the decoders that turn a hidden string back into text.
 */
public abstract class StringDecoder {
    public abstract String decryptWithKeys(String key, char iv1, char iv2);
}
