/*
 * Loads two encrypted JSON model resources on demand and caches each in a field of one shared
 * instance reached through getInstance. Each getter reads its classpath resource fully into memory
 * in 4096-byte chunks, decrypts the text with a key from CipherUtil.deriveKey, and passes the
 * result to JsonModelLoader to build a GreedyPairModel. The two getters share no state beyond the
 * instance, and after a successful load each returns its cached model without touching the
 * resource again.
 */
package com.draradex.locationengine.lib.util;

import com.draradex.crypto.CipherUtil;
import com.draradex.locationengine.lib.json.JsonModelLoader;
import com.draradex.locationengine.lib.machineLearning.GreedyPairModel;
import com.draradex.logging.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Process-wide singleton that loads each bundled model lazily on its first request.
 */
public final class ModelLoader
{

    /**
     * Created when the class initializes, so getInstance never returns null.
     */
    static final ModelLoader INSTANCE = new ModelLoader();

    /**
     * Cached result of getArmModel; null until a load succeeds.
     */
    GreedyPairModel armModel;

    /**
     * Cached result of getArmaoModel; set only by that method.
     */
    GreedyPairModel armaoModel;

    public static ModelLoader getInstance()
    {
        return INSTANCE;
    }

    /**
     * Private, so INSTANCE is the only instance this class creates.
     */
    private ModelLoader()
    {
    }

    /**
     * If the resource is missing, or decryption or parsing fails, the exception is logged and null
     * is returned. Because armModel stays null, the next call tries to load again.
     */
    public final GreedyPairModel getArmModel()
    {
        // This check makes loading lazy: once armModel is set, later calls skip the read,
        // decryption and parsing.
        if (armModel == null)
        {
            try
            {
                InputStream input = null;
                ByteArrayOutputStream buffer = null;
                try
                {
                    input = getClass().getResourceAsStream("/model/arm.dat");
                    buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[4096];

                    // Reads until read returns -1 at end of stream, and each pass appends only the
                    // nRead bytes actually filled. Example: a 10000-byte resource arrives as 4096,
                    // 4096 and 1808 bytes.
                    nRead = input.read(data);
                    while (nRead != -1)
                    {
                        buffer.write(data, 0, nRead);
                        nRead = input.read(data);
                    }

                    buffer.flush();

                    // The bytes become text with the platform default charset, because decrypt
                    // takes and returns a String.
                    String model_str = new String(buffer.toByteArray());
                    model_str = CipherUtil.decrypt(model_str, CipherUtil.deriveKey("YOUR_MODEL_KEY__"));
                    // The field is assigned only after both decrypt and parse return, so a failure
                    // in either leaves it null.
                    armModel = JsonModelLoader.instance.parseModel(model_str);
                }
                finally
                {
                    // Closing in finally releases both streams whether the steps above succeed or
                    // throw; the null checks cover a failure before a stream was assigned.
                    if (buffer != null)
                    {
                        buffer.close();
                    }
                    if (input != null)
                    {
                        input.close();
                    }
                }

            }
            catch (final Exception e)
            {
                // Exceptions from reading, decryption, parsing or closing are all caught here and
                // logged under the "ResourceManager" tag, so the getter returns instead of
                // throwing.
                e.printStackTrace();
                ErrorLogger.log("ResourceManager", e);
            }
        }
        return armModel;
    }

    /**
     * Like getArmModel, but loads armao.dat into its own field.
     */
    public final GreedyPairModel getArmaoModel()
    {
        // Same lazy check as getArmModel, against armaoModel.
        if (armaoModel == null)
        {
            try
            {
                InputStream input = null;
                ByteArrayOutputStream buffer = null;
                try
                {
                    input = getClass().getResourceAsStream("/model/armao.dat");
                    buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[4096];

                    nRead = input.read(data);
                    while (nRead != -1)
                    {
                        buffer.write(data, 0, nRead);
                        nRead = input.read(data);
                    }

                    buffer.flush();

                    String model_str = new String(buffer.toByteArray());
                    // Uses the same key derivation as getArmModel.
                    model_str = CipherUtil.decrypt(model_str, CipherUtil.deriveKey("YOUR_MODEL_KEY__"));
                    armaoModel = JsonModelLoader.instance.parseModel(model_str);
                }
                finally
                {
                    if (buffer != null)
                    {
                        buffer.close();
                    }
                    if (input != null)
                    {
                        input.close();
                    }
                }

            }
            catch (final Exception e)
            {
                e.printStackTrace();
                ErrorLogger.log("ResourceManager", e);
            }
        }
        return armaoModel;
    }
}
