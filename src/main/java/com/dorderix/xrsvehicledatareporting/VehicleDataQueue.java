package com.dorderix.xrsvehicledatareporting;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.container.Logger;
import com.dorderix.xrsvehicledatareporting.data.model.VehicleData;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Iterator;

/**
 * Vehicle Data queue.
 */
public class VehicleDataQueue implements Closeable {

    private static final String LOG_TAG = VehicleDataQueue.class.getSimpleName();

    private final ObjectQueue<VehicleData> mQueue;
    /**
     * Serializes all queue access except iteration, since the underlying queue is not guarded
     * here.
     */
    private final Object mQueueSyncObject = new Object();

    /**
     * Constructor.
     * @param file the target file for this vehicle queue.
     * @throws IOException if there is an error creating or reading the queue file.
     */
    /*package*/ VehicleDataQueue(File file) throws IOException {
        // Checked before opening, because a damaged header would make the builder fail or read
        // garbage. Deleting the file loses all queued data.
        if (isVehicleDataQueueFileCorrupt(file) && file.exists()) {
            Logger.get().w(LOG_TAG, "Deleting existing queue file due to suspected file corruption");
            file.delete();
        }

        QueueFile queueFile = new QueueFile.Builder(file).build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with @Expose are persisted, and byte arrays are stored as Base64
        // strings instead of JSON number arrays.
        Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .create();

        mQueue = ObjectQueue.create(queueFile, new GsonObjectConverter<VehicleData>(gson, VehicleData.class));
    }

    /**
     * Gets the number of items currently stored in this queue.
     * @return the queue size.
     */
    public int size() {
        synchronized (mQueueSyncObject) {
            return mQueue.size();
        }
    }

    /**
     * Adds the supplied vehicle data instance to the queue.
     * @param vehicleData the vehicle data instance to add.
     * @throws IOException if an error occurs accessing the queue.
     */
    public void add(VehicleData vehicleData) throws IOException {
        synchronized (mQueueSyncObject) {
            mQueue.add(vehicleData);
        }
    }

    /**
     * Peeks at the next item in the queue, but does not remove it.
     * @return the next datapoint in the queue.
     * @throws IOException if an error occurs accessing the queue.
     */
    public VehicleData peek() throws IOException {
        synchronized (mQueueSyncObject) {
            return mQueue.peek();
        }
    }

    /**
     * Trims queue to the given max desired size.
     * @param maxSize         max allowable size.
     * @throws IOException    if a queue error occurs accessing the queue file.
     */
    public void trim(int maxSize) throws IOException {
        synchronized (mQueueSyncObject) {
            // Re-entering the same monitor from size and remove is allowed, since Java monitors
            // are reentrant.
            int currentSize = size();
            if (currentSize > maxSize) {
                // The oldest entries are dropped first. For example, a size of 120 with a maxSize
                // of 100 removes the 20 at the head.
                int elementsToRemove = currentSize - maxSize;
                Logger.get().w(LOG_TAG, "trim(): Queue is too large. Removing the " + elementsToRemove + " oldest items from queue.");
                remove(elementsToRemove);
            }
        }
    }

    /**
     * Removes n number of elements from the beginning of the queue.
     * @param numToRemove the number of oldest items to remove from the queue.
     * @throws IOException if an error occurs accessing the queue file.
     */
    public void remove(int numToRemove) throws IOException {
        synchronized (mQueueSyncObject) {
            mQueue.remove(numToRemove);
        }
    }

    /**
     * Removes the oldest item from the queue.
     * @throws IOException if an error occurs accessing the queue file.
     */
    public void remove() throws IOException {
        synchronized (mQueueSyncObject) {
            mQueue.remove();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (mQueueSyncObject) {
            mQueue.close();
        }
    }

    /**
     * Removes all items in the queue.
     * @throws IOException if an error occurs accessing the queue file.
     */
    public void clear() throws IOException {
        synchronized (mQueueSyncObject) {
            mQueue.clear();
        }
    }

    /**
     * Returns iterator to elements in the queue. Use only for read operations.
     * @return element iterator.
     */
    public Iterator<VehicleData> iterator() {
        // Not synchronized; changing the queue while iterating may cause the iterator to fail.
        return mQueue.iterator();
    }

    /**
     * Checks for corruption in local queue file by validating its header values and the head element length.
     *
     * @param file the queue file to check.
     * @return true if the local queue file looks corrupt or cannot be parsed.
     */
    private boolean isVehicleDataQueueFileCorrupt(File file) {
        if (!file.exists())
        {
            return false;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(fis);

            // Read the elementPos variable in QueueFile.java
            long elementPos;
            long fileLength;
            // The first header word is either a version marker with the high bit set or, in the
            // legacy layout, the file length itself.
            int version = dis.readInt();
            long totalFileLength = file.length();
            // A cleared high bit marks the legacy header with int fields.
            if (version >>> 31 == 0)
            {
                // Clears the high bit, which is already zero here, so the result is the int value
                // as a non-negative long.
                fileLength = (version << 1) >>> 1;
                dis.readInt(); // element count
                elementPos = dis.readInt();

            }
            else
            {
                // Versioned header with long fields.
                fileLength = dis.readLong();
                dis.readInt(); // element count
                elementPos = dis.readLong();
            }
            // Compare the element position to the actual file length.
            if (elementPos > totalFileLength)
            {
                Logger.get().w(LOG_TAG, "Head element position of " + elementPos + " is greater than actual file length of " + totalFileLength);
                return true;
            }

            // Check the total file length variable to make sure it is the right order of magnitude. A header file
            // length of more than 2 times the actual file length is treated as corrupt.
            if (totalFileLength * 2L < fileLength)
            {
                Logger.get().w(LOG_TAG, "Header stated file length of " + fileLength + " is much greater than actual file length of " + totalFileLength);
                return true;
            }

            // Try to skip to this location in the file.
            // The header is 12 or 24 bytes long depending on the file version. Remove the header length from the
            // element position offset, as we already skipped past those bytes when we read the header values.
            long bytesToSkip = elementPos - (version >>> 31 == 0 ? 12 : 24);
            long bytesSkipped;
            do
            {
                bytesSkipped = fis.skip(bytesToSkip);
                bytesToSkip -= bytesSkipped;
            }
            while (bytesSkipped > 0 && bytesToSkip > 0);

            // If we still have bytes left to skip, then our skipped would have taken us beyond the end of the file.
            // At this point, we know the file is corrupted.
            if (bytesToSkip > 0)
            {
                Logger.get().w(LOG_TAG, "Could not skip to the location of the head element with position " + elementPos + " offset " + bytesToSkip);
                return true;
            }

            // Read the length of the head element. If this value is larger than the entire file, there is a big problem.
            int elementLength = dis.readInt();
            if (elementLength > totalFileLength)
            {
                Logger.get().w(LOG_TAG, "Head element length of " + elementLength + " is greater than the file length of " + totalFileLength);
                return true;
            }
        } catch (Exception e) {
            Logger.get().w(LOG_TAG, "Error attempting to parse existing queue file for integrity.", e);
            // Any read failure, including a file shorter than the header, counts as corrupt so the
            // file is rebuilt.
            return true;
        }
        finally
        {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }
        return false;
    }

    /**
     * The type to use when serializing and deserializing byte arrays.
     */
    private class ByteArrayToBase64TypeAdapter implements
            JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

        @Override public byte[] deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // NO_WRAP must match serialize, so stored strings contain no line breaks.
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override public JsonElement serialize(
                byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }

    /**
     * Converter that enables queue implementation using Gson.
     */
    private class GsonObjectConverter<T> implements ObjectQueue.Converter<T> {
        private final Gson mGson;
        private final Class<T> mType;

        /*package*/ GsonObjectConverter(Gson gson, Class<T> type) {
            mGson = gson;
            mType = type;
        }

        /** {@inheritDoc} */
        @Override
        public T from(byte[] bytes) {
            // Uses the platform default charset, the same one toStream writes with.
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
            return mGson.fromJson(reader, mType);
        }

        /** {@inheritDoc} */
        @Override
        public void toStream(T value, OutputStream bytes) throws IOException {
            Writer writer = new OutputStreamWriter(bytes);
            mGson.toJson(value, writer);
            // Closing flushes the buffered JSON into the stream; without it the entry would be
            // empty or truncated.
            writer.close();
        }
    }
}
