/*
 * Errors never escape: writing logs the failure and still returns bytes, and reading gives null
 * for anything it can't restore.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns an object into bytes and back with Java serialization.
 */
public class MRGSArchive {
    private final Object object;

    private MRGSArchive(Object object) {
        this.object = object;
    }

    public static MRGSArchive archiveWithObject(Object object) {
        return new MRGSArchive(object);
    }

    public byte[] encodeObject() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // An object that isn't Serializable makes writeObject throw NotSerializableException,
            // an IOException, which lands in the catch below.
            out.writeObject(object);
        } catch (IOException e) {
            MRGSLog.error("MRGSArchive encodeObject error " + e);
        }
        // After a failure this returns whatever was written before it, which can be a partial
        // stream rather than an empty array.
        return bytes.toByteArray();
    }

    /**
     * Returns null when the bytes don't read back as an object.
     */
    public static Object unarchiveObjectWithData(byte[] data) {
        // Truncated or foreign bytes raise IOException and give null, but a null array fails in
        // the ByteArrayInputStream constructor with NullPointerException, which isn't caught.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
