package com.ge.dspmicro.machinegateway.types;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads {@link PDataValue}s in their JSON form.
 */
public class PDataUtil {

    private static final ObjectMapper _mapper = new ObjectMapper();

    static {
        // decimals keep every digit (a double would drop some)
        _mapper.configure(DeserializationConfig.Feature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    }

    /**
     * @param inputStream a JSON array of values as {@link PDataValue#toString()} writes them
     * @return the values
     * @throws IOException when the stream is not such an array
     */
    public static List<PDataValue> deserializeDataValue(InputStream inputStream) throws IOException {
        return _mapper.readValue(inputStream, new TypeReference<List<PDataValue>>() {
            // the list's element type
        });
    }
}
